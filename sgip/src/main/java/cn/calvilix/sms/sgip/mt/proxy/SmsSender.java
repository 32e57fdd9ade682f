/*
 * Maintains a single outbound SGIP connection and submits the proxy's SMS requests over it.
 * getSession() reconnects on demand: when there is no session, when it is closed or closing, or
 * when it has been unused too long. connect() opens the socket, writes a bind and blocks until
 * ProxysSgipClientHandler completes the response future or a timeout expires. sendMessage() builds
 * a submit from the request and the configuration, splits content longer than 140 bytes, and
 * records a ProxyRequestInfo so the handler can route the response to the client. lastUseTime is
 * updated by the handler.
 */
package cn.calvilix.sms.sgip.mt.proxy;

import cn.calvilix.sms.sgip.RespCaller;
import cn.calvilix.sms.sgip.SgipConfig;
import cn.calvilix.sms.sgip.codec.MessageUtil;
import cn.calvilix.sms.sgip.codec.SgipCodecFactory;
import cn.calvilix.sms.sgip.message.BindMessage;
import cn.calvilix.sms.sgip.message.SubmitMessage;
import cn.calvilix.sms.sgip.message.UnBindMessage;
import cn.calvilix.sms.sgip.mt.proxy.message.SmsMessage;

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
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class SmsSender {

	private static final Logger log = Logger.getLogger(SmsSender.class);

	private IoConnector connector;

	private CompositeConfiguration config = SgipConfig.getConfig();

	private static SmsSender sgipClient;

	private IoSession session;
	
	/**
	 * Starting at 0 makes the first getSession see a huge idle time and connect.
	 */
	private long lastUseTime = 0L;

	public static synchronized SmsSender getInstance() {
		if (sgipClient == null)
			sgipClient = new SmsSender();
		return sgipClient;
	}

	private SmsSender() {
		connector = new NioSocketConnector();
		// The same key and default bound the reuse window in getSession, which keeps reconnection
		// ahead of the idle unbind.
		connector.getSessionConfig().setIdleTime(
				IdleStatus.BOTH_IDLE,
				config.getInt("sgip_mt_client_max_idle_time", 59));
		IoFilter coderFilter = new ProtocolCodecFilter(new SgipCodecFactory());
		connector.getFilterChain().addLast("coderFilter", coderFilter);

		connector.setHandler(new ProxysSgipClientHandler());
		// Two core and eight maximum threads run ProxysSgipClientHandler off the I/O thread.
		UnorderedThreadPoolExecutor executor = new UnorderedThreadPoolExecutor(
				2, 8);
		connector.getFilterChain().addLast("executor",
				new ExecutorFilter(executor));

		log.info("Inited!");
	}

	private IoSession getSession() {
		long receivedTimeOut = SgipConfig.getConfig()
				.getLong("sgip_mt_received_time_out", 20L);
		long maxIdleTime = config
				.getInt("sgip_mt_client_max_idle_time", 59);
		long idleTime = System.currentTimeMillis() - lastUseTime;

		// With the defaults of 59 and 20, the threshold is (59 - 20) * 1000 - 10 = 38990 ms, so a
		// session unused for longer is replaced by a new connection.
		if (session == null
				|| !session.isConnected()
				|| session.isClosing()
				|| (idleTime > ((maxIdleTime - receivedTimeOut) * 1000L - 10L))) {
			// Only a connect result of 0 counts as success. A failed socket (-1), a bind timeout
			// (-2) or any other value gives null.
			if (connect() != 0)
				return null;
		}
		return session;
	}

	private byte connect() {
		// -99 remains if the wait is interrupted or the task fails.
		byte result = -99;
		String ip = config.getString("sgip_mt_server_ip", "127.0.0.1");
		int port = config.getInt("sgip_mt_server_port", 9999);
		log.info("SGIP address=" + ip + ":" + port);

		boolean connectResult = false;

		ConnectFuture connectFuture = connector.connect(new InetSocketAddress(
				ip, port));
		// Connection counts only if it finishes within 5 seconds and the future reports a
		// connected session.
		connectResult = connectFuture.awaitUninterruptibly(5L,
				TimeUnit.SECONDS) && connectFuture.isConnected();

		if (connectResult) {
			// The session field is replaced before the bind is confirmed.
			session = connectFuture.getSession();
			BindMessage bind = new BindMessage();
			bind.setLoginType((byte) 1);
			bind.setLoginName(SgipConfig.getConfig().getString(
					"sgip_mt_login_name", ""));
			bind.setLoginPassword(SgipConfig.getConfig().getString(
					"sgip_mt_login_password", ""));

			WriteFuture write = session.write(bind);
			write.awaitUninterruptibly();
			log.info("Write:" + bind);

			RespCaller caller = new RespCaller();
			FutureTask<Byte> task = new FutureTask<Byte>(caller);

			String flowId = bind.getHead().getStrFlowId();
			// These keys are what ProxysSgipClientHandler removes when the bind response arrives.
			session.setAttribute("Call" + flowId, caller);
			session.setAttribute("Future" + flowId, task);

			try {
				// Here the default timeout for this key is 5 seconds, while getSession uses 20 for
				// the same key.
				result = task.get(
						SgipConfig.getConfig().getLong(
								"sgip_mt_received_time_out", 5L),
						TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				log.error("", e);
			} catch (ExecutionException e) {
				log.error("", e);
			} catch (TimeoutException e) {
				// Removing the entries makes a late bind response find no caller, so it is only
				// logged.
				session.removeAttribute("Call" + flowId);
				session.removeAttribute("Future" + flowId);
				log.error("", e);
				result = -2;
			}
		} else {
			result = -1;
		}

		log.info("result=" + result);
		return result;
	}

	public byte sendMessage(SmsMessage smsMessage, IoSession clientSession) {

		// 扩展号码
		String extendPort = smsMessage.getExtendPort();
		// 目的号码
		String[] userNumber = smsMessage.getUserNumber();
		// 短信内容
		byte[] messageContent = smsMessage.getMessageContent();
		// 计划发送时间
		String strScheduleTime = smsMessage.getScheduleTime();

		SubmitMessage message = new SubmitMessage();

		// 设置提交参数
		message.setSpNumber(config.getString("sgip_mt_sp_number") + extendPort);
		message.setChargeNumber(config.getString("sgip_mt_charge_number"));
		// The count is narrowed to a byte, so the recipient list must fit in one byte.
		message.setUserCount((byte) userNumber.length);
		message.setUserNumber(userNumber);
		message.setCorpId(config.getString("sgip_mt_corp_id"));
		message.setServiceType(config.getString("sgip_mt_service_type"));
		message.setFeeType(config.getByte("sgip_mt_fee_type"));
		message.setFeeValue(config.getString("sgip_mt_fee_value"));
		message.setGivenValue(config.getString("sgip_mt_given_value"));
		message.setAgentFlag(config.getByte("sgip_mt_agen_flag"));
		message.setMorelatetoMTFlag(config.getByte("sgip_mt_morelateto_mt_flag"));
		message.setPriority(config.getByte("sgip_mt_priority"));
		message.setReportFlag(config.getByte("sgip_mt_report_flag"));
		message.setTppid(config.getByte("sgip_mt_tppid"));
		message.setMessageType(config.getByte("sgip_mt_message_type"));
		message.setScheduleTime(strScheduleTime);
		// UCS-2编码
		message.setMessageCoding((byte) 0x08);

		IoSession session = getSession();
		byte result = -99;
		if (session == null) {
			log.warn("No SGIP session available!");
			return result;
		}
		// Content of up to 140 bytes goes out as one submit without a user data header.
		if (messageContent.length <= 140) {
			message.setTpudhi((byte) 0);
			message.setMessageContent(messageContent);
			session.write(message);
			ProxyRequestInfo info = new ProxyRequestInfo();
			info.setClientSession(clientSession);
			info.setProxyFlowId(smsMessage.getHead().getFlowId());
			// Stored under the submit's SGIP flow id so the submit response can be routed to
			// clientSession.
			session.setAttribute(message.getHead().getStrFlowId(), info);
			log.info("Write:" + message);
		} else {
			// A user data header flag is set, and the content is cut by MessageUtil.subMessage
			// with a 140 limit.
			message.setTpudhi((byte) 1);
			byte[][] bytes = MessageUtil.subMessage(messageContent, 140);
			for (int i = 0; i < bytes.length; i++) {
				// Clearing the head before each part stops a part from being written with the
				// previous part's head.
				message.setHead(null);
				message.setMessageContent(bytes[i]);
				session.write(message);
				// Only the last part is registered, so only its response reaches the client.
				if (i == bytes.length - 1) {
					ProxyRequestInfo info = new ProxyRequestInfo();
					info.setClientSession(clientSession);
					info.setProxyFlowId(smsMessage.getHead().getFlowId());
					session.setAttribute(message.getHead().getStrFlowId(), info);
				}
				log.info("Write:" + message);
			}
		}
		return result;
	}

	public void dispose() {
		// Same teardown order as ProxyServer.dispose: take the executor filter, dispose the
		// connector, then shut down the pool.
		ExecutorFilter executor = (ExecutorFilter) connector.getFilterChain()
				.get("executor");
		connector.dispose();
		if (executor != null) {
			try {
				Thread.sleep(10L);
			} catch (InterruptedException e) {
				log.error("", e);
			}
			ThreadPoolExecutor service = (ThreadPoolExecutor) executor
					.getExecutor();
			service.shutdownNow();
		}

		// Clears the shared instance so the next getInstance builds a new connector.
		sgipClient = null;
		log.info("Disposed!");
	}

	public void sendUnBindMessage() {
		// Going through getSession means this may first connect and bind before the unbind is
		// sent.
		IoSession clientSession = getSession();
		if (clientSession != null)
			clientSession.write(new UnBindMessage());
	}

	/**
	 * 更新最后使用时间
	 * @param lastUseTime
	 */
	public void setLastUseTime(long lastUseTime) {
		// The handler calls this when the session opens and after every sent message, and
		// getSession measures idle time from it.
		this.lastUseTime = lastUseTime;
	}


	public static void main(String[] args) {

	}
}
