/*
 * Sends SGIP messages to a gateway over one lazily opened MINA connection and blocks each caller
 * until the matching response arrives or a timeout expires. getSession reuses the current session
 * or reconnects through connect, which binds with the configured login name and password.
 * sendMessage then writes the message and parks a RespCaller and a FutureTask in session
 * attributes keyed by the head's flow id. MOClientHandler removes that pair when a response with
 * the same flow id comes back, hands it the response and runs the task, which releases the waiting
 * get. MOClientHandler also refreshes lastUseTime, which getSession reads to decide when a
 * connection is too old to reuse.
 */
package cn.calvilix.sms.sgip.mt.server;

import cn.calvilix.sms.sgip.RespCaller;
import cn.calvilix.sms.sgip.codec.MessageUtil;
import cn.calvilix.sms.sgip.codec.SgipCodecFactory;
import cn.calvilix.sms.sgip.filter.SGIPLoggingFilter;
import cn.calvilix.sms.sgip.message.BindMessage;
import cn.calvilix.sms.sgip.message.DeliverMessage;
import cn.calvilix.sms.sgip.message.ReportMessage;
import cn.calvilix.sms.sgip.message.SgipMessage;
import cn.calvilix.sms.sgip.message.UnBindMessage;

import java.net.InetSocketAddress;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.log4j.Logger;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.executor.UnorderedThreadPoolExecutor;
import org.apache.mina.filter.logging.LogLevel;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * 点对点MO短信发送客户端<br>
 * 内部采用单实例模式
 */
public class MOClient {

	private static final Logger log = Logger.getLogger(MOClient.class);

	private IoConnector connector;
	private CompositeConfiguration config = SgipMTServerConfig.getConfig();
	/**
	 * Shared instance; dispose clears it so the next getInstance builds a fresh connector.
	 */
	private static MOClient sgipClient;
	/**
	 * Current gateway session; connect replaces it, and getSession sets it to null when every
	 * reconnect attempt fails.
	 */
	private IoSession session;
	/**
	 * Milliseconds of the last session open or sent message, written by MOClientHandler; starting
	 * at zero makes the first getSession reconnect, since the idle time then equals the current
	 * clock.
	 */
	private long lastUseTime = 0;

	public synchronized static MOClient getInstance() {
		if (MOClient.sgipClient == null) {
			MOClient.sgipClient = new MOClient();
		}
		return MOClient.sgipClient;
	}

	private MOClient() {
		this.connector = new NioSocketConnector();
		// Set the connect timeout to 20s.
		this.connector.setConnectTimeoutMillis(1000 * 20);
		// When the session has neither read nor written for this many seconds (59 by default),
		// MOClientHandler.sessionIdle writes an UnBind.
		this.connector.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE,
				config.getInt("mo_client_max_idle_time", 59));
		IoFilter coderFilter = new ProtocolCodecFilter(new SgipCodecFactory());
		SGIPLoggingFilter logFilter = new SGIPLoggingFilter();

		logFilter.setExceptionCaughtLogLevel(LogLevel.NONE);
		logFilter.setSessionCreatedLogLevel(LogLevel.NONE);
		logFilter.setSessionOpenedLogLevel(LogLevel.NONE);
		logFilter.setSessionIdleLogLevel(LogLevel.NONE);
		logFilter.setMessageSentLogLevel(LogLevel.NONE);
		logFilter.setMessageReceivedLogLevel(LogLevel.DEBUG);
		logFilter.setSessionClosedLogLevel(LogLevel.NONE);

		// Added first, this logger sees incoming data before the codec decodes it; the
		// LoggingFilter added after the codec sees decoded messages.
		this.connector.getFilterChain().addLast("logFilter1", logFilter);
		this.connector.getFilterChain().addLast("coderFilter", coderFilter);
		this.connector.getFilterChain().addLast("logFilter",
				new LoggingFilter());
		this.connector.setHandler(new MOClientHandler());

		// Handler events run on 2 to 4 pool threads with no per-session ordering, so a response
		// can be handled while the sending thread is still registering its caller.
		UnorderedThreadPoolExecutor executor = new UnorderedThreadPoolExecutor(
				2, 4);

		this.connector.getFilterChain().addLast("executor",
				new ExecutorFilter(executor));

		// getInt without a default throws when node_id is missing, so construction fails without
		// it.
		MessageUtil.setNodeId(config.getInt("node_id"));
		log.info("Inited!");
	}

	/**
	 * 得到最新的Session<br>
	 * 连接不可用或空闲过久时重新连接
	 */
	private synchronized IoSession getSession() {
		long receivedTimeOut = config.getLong("mo_received_time_out", 20);// 最大等待返回时间，默认20s
		long maxIdleTime = config.getInt("mo_client_max_idle_time", 59);
		long idleTime = System.currentTimeMillis() - lastUseTime;
		byte r = -1;
		// With the defaults the limit is (59 - 20) * 1000 - 10 = 38990 ms, so a session unused for
		// about 39 s is replaced before the 59 s idle UnBind could end it while a caller still
		// waits up to 20 s for a response.
		if (this.session == null
				|| !this.session.isConnected()
				|| this.session.isClosing()
				// 距上次使用超过服务器最大可等待返回时间则重新连接
				|| idleTime > (maxIdleTime - receivedTimeOut) * 1000 - 10) {
			// idleTime单位为毫秒，maxIdleTime为秒
			r = this.connect();
			// On failure the held session is closed, then up to four more attempts follow at 2 s
			// intervals, about 8 s in all.
			if (r != 0) {
				if (this.session != null) {
					this.session.close(true);
				}
				log.warn("Fail to connect!");
				// 尝试再次连接
				for (int i = 0; i < 4; i++) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
						// Restores the interrupt flag and stops retrying; r keeps its failing
						// value.
						Thread.currentThread().interrupt();
						break;
					}
					r = this.connect();
					if (r == 0) {
						break;
					}
				}
			}
			// 不能连接上
			if (r != 0 && this.session != null) {
				this.session.close(true);
				this.session = null;
			}
		}
		if (this.session != null) {
			log.debug("Session id=" + session.getId() + ",session count="
					+ connector.getManagedSessionCount());
		}
		return this.session;
	}

	/**
	 * 尝试建立短信网关连接
	 * 
	 */
	public byte connect() {
		// 操作结果报文标识
		byte r = -99;
		// Returns -1 when no connection is made within 5 s, -2 when no bind response comes within
		// 5 s, -99 on interruption or a failing task, and otherwise the byte the RespCaller
		// derives from the response.
		String ip = this.config.getString("mo_server_ip", "127.0.0.1");
		int port = this.config.getInt("mo_server_port", 9999);
		boolean flag = false;
		ConnectFuture connectFuture = this.connector
				.connect(new InetSocketAddress(ip, port));
		flag = connectFuture.awaitUninterruptibly(5, TimeUnit.SECONDS);
		if (flag && connectFuture.isConnected()) {
			// The field is replaced before the bind succeeds, so after a failed bind getSession
			// still finds this session and closes it.
			this.session = connectFuture.getSession();
			log.debug("Session id=" + this.session.getId());
			// 发送一个短信网关连接请求报文
			BindMessage bind = new BindMessage();
			bind.setLoginType((byte) 1);
			bind.setLoginName(config.getString("mo_login_name", ""));
			bind.setLoginPassword(this.config.getString("mo_login_password", ""));

			WriteFuture write = this.session.write(bind);
			// The caller is registered only after the write completes; MOClientHandler retries its
			// lookup once after 100 ms to cover a response that arrives first.
			write.awaitUninterruptibly(); // 等待消息写入完成
			log.info("Write:" + bind);
			RespCaller caller = new RespCaller();
			FutureTask<Byte> f = new FutureTask<Byte>(caller);
			String flowId = bind.getHead().getStrFlowId();
			// The prefix plus flow id keeps the entries of requests in flight on one session
			// apart.
			this.session.setAttribute("Call" + flowId, caller);
			this.session.setAttribute("Future" + flowId, f);

			try {
				r = f.get(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				// Each failure path removes both attributes, so a late response finds no caller
				// and is only logged.
				this.session.removeAttribute("Call" + flowId);
				this.session.removeAttribute("Future" + flowId);
				log.error("", e);
			} catch (ExecutionException e) {
				this.session.removeAttribute("Call" + flowId);
				this.session.removeAttribute("Future" + flowId);
				log.error("", e);
			} catch (TimeoutException e) {
				this.session.removeAttribute("Call" + flowId);
				this.session.removeAttribute("Future" + flowId);
				log.error("", e);
				r = -2;
			}
		} else {
			r = -1;
		}

		log.info("result=" + r);
		return r;
	}

	/**
	 * 向Gateway发送消息
	 * 
	 * @param message
	 *            要发送的消息
	 * @return 返回消息标志值
	 */
	public byte sendMessage(SgipMessage message) {
		// 操作结果报文标识
		byte r = -99;
		// Returns -13 when no session can be had, -2 on timeout, -99 on interruption or task
		// failure, and otherwise the byte the RespCaller derives from the response.
		IoSession session = this.getSession();
		if (session == null) {
			r = -13;
			log.error("Fail to get session!");
		} else {
			// The write is not awaited here; the response wait below also covers a write that
			// never completes.
			session.write(message);
			log.info(message);
			RespCaller caller = new RespCaller();
			FutureTask<Byte> f = new FutureTask<Byte>(caller);
			String flowId = message.getHead().getStrFlowId();
			session.setAttribute("Call" + flowId, caller);
			session.setAttribute("Future" + flowId, f);

			try {
				// Waits up to mo_received_time_out seconds, 20 by default, the same margin
				// getSession subtracts from the idle limit.
				r = f.get(config.getLong("mo_received_time_out", 20),
						TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				session.removeAttribute("Call" + flowId);
				session.removeAttribute("Future" + flowId);
				log.error("", e);
			} catch (ExecutionException e) {
				session.removeAttribute("Call" + flowId);
				session.removeAttribute("Future" + flowId);
				log.error("", e);
			} catch (TimeoutException e) {
				session.removeAttribute("Call" + flowId);
				session.removeAttribute("Future" + flowId);
				log.error("", e);
				r = -2;
			}
		}

		log.info(message.getHead() + ",result=" + r);
		return r;
	}

	/**
	 * 发送MO消息<br>
	 * 自动采用GB编码
	 * 
	 * @see 函数完全同步，阻塞发送，返回发送结果
	 * 
	 * @param spNumber
	 * @param userNumber
	 * @param content
	 * @return 发送结果
	 */
	public byte sendDeliverMessage(String spNumber, String userNumber,
			String content) {
		DeliverMessage message = new DeliverMessage();
		message.setSpNumber(spNumber);
		message.setUserNumber(userNumber);
		message.setMessageContent(content);
		message.setMessageCoding((byte) 15);
		log.debug(message);
		return sendMessage(message);
	}

	/**
	 * 发送状态报告<br>
	 * 
	 * @see 函数完全同步，阻塞发送，返回发送结果
	 * @param submitSN
	 *            （发送时的SN）
	 * @param reportType
	 *            （报告类型）
	 * @param userNumber
	 *            （对应userNumber）
	 * @param state
	 *            （短信状态）
	 * @param errorCode
	 *            （错误代码）
	 * @return 发送结果
	 */

	public byte sendReportMessage(int[] submitSN, int reportType,
			String userNumber, int state, int errorCode) {
		ReportMessage message = new ReportMessage();
		message.setSubmitSN(submitSN);
		// Each int is narrowed to a byte by keeping its low 8 bits, so a state of 200 is sent as
		// -56.
		message.setReportType((byte) reportType);
		message.setUserNumber(userNumber);
		message.setState((byte) state);
		message.setErrorCode((byte) errorCode);
		log.debug(message);
		return sendMessage(message);
	}

	/**
	 * 完全释放资源,实例可被GC
	 */
	public void dispose() {
		// The executor filter is looked up before the connector is disposed; after a 100 ms pause
		// its pool is stopped with shutdownNow, which interrupts running tasks.
		ExecutorFilter executor = (ExecutorFilter) this.connector
				.getFilterChain().get("executor");
		this.connector.dispose();
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			log.error("", e);
		}
		if (executor != null) {
			ThreadPoolExecutor service = (ThreadPoolExecutor) executor
					.getExecutor();
			service.shutdownNow();
		}
		// Clearing the singleton lets getInstance create a new client with its own connector.
		sgipClient = null;
		log.info("Disposed!");
	}

	/**
	 * 显式发送断开消息，断开短信网关连接
	 * 
	 */
	public void sendUnBindMessage() {
		// This may first reconnect and bind just to send the UnBind; the write is not awaited and
		// no reply is waited for.
		IoSession session = this.getSession();
		if (session != null) {
			session.write(new UnBindMessage());
		}
	}

	public void setLastUseTime(long lastUseTime) {
		this.lastUseTime = lastUseTime;
	}

	public static void main(String[] args) {
		// Sends one delivery with sample numbers, then disposes so the executor threads stop.
		MOClient.getInstance().sendDeliverMessage("1234", "13112345678",
				"测试短信");
		MOClient.getInstance().dispose();
	}
}
