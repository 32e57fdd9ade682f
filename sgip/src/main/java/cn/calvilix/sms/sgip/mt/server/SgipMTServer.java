/*
 * Listens on the configured port for SGIP connections and passes decoded messages to
 * SgipMTServerHandler. work builds the acceptor with its logging, codec and executor filters and
 * binds it; dispose stops the acceptor and then the executor's threads. getInstance keeps one
 * shared server, but nothing listens until work is called, and dispose needs the acceptor that
 * work creates.
 */
package cn.calvilix.sms.sgip.mt.server;

import cn.calvilix.sms.sgip.codec.SgipCodecFactory;
import cn.calvilix.sms.sgip.filter.SGIPLoggingFilter;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.log4j.Logger;
import org.apache.mina.core.filterchain.IoFilter;
import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.executor.ExecutorFilter;
import org.apache.mina.filter.executor.UnorderedThreadPoolExecutor;
import org.apache.mina.filter.logging.LogLevel;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

/**
 * Server程序<br>
 * 主要功能是监听指定端口，接受消息的提交
 */
public class SgipMTServer {

	private final static Logger log = Logger.getLogger(SgipMTServer.class);

	private CompositeConfiguration config = SgipMTServerConfig.getConfig();
	private IoAcceptor acceptor;
	private static SgipMTServer sgipAcceptServer;

	public synchronized static SgipMTServer getInstance() {
		if (SgipMTServer.sgipAcceptServer == null) {
			SgipMTServer.sgipAcceptServer = new SgipMTServer();
		}
		return SgipMTServer.sgipAcceptServer;
	}

	private SgipMTServer() {
	}

	public void work() {
		this.acceptor = new NioSocketAcceptor();
		// Each session gets a 10 MB read buffer.
		this.acceptor.getSessionConfig().setReadBufferSize(10 * 1024 * 1024);
		// A session idle for 20 s in both directions triggers SgipMTServerHandler.sessionIdle,
		// which closes it.
		this.acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 20);
		try {
			IoFilter coderFilter = new ProtocolCodecFilter(
					new SgipCodecFactory());
			SGIPLoggingFilter logFilter = new SGIPLoggingFilter();
			logFilter.setExceptionCaughtLogLevel(LogLevel.NONE);
			logFilter.setSessionCreatedLogLevel(LogLevel.NONE);
			logFilter.setSessionOpenedLogLevel(LogLevel.NONE);
			logFilter.setSessionIdleLogLevel(LogLevel.NONE);
			logFilter.setMessageSentLogLevel(LogLevel.NONE);
			logFilter.setMessageReceivedLogLevel(LogLevel.DEBUG);
			logFilter.setSessionClosedLogLevel(LogLevel.NONE);
			// Add 'log' filter
			this.acceptor.getFilterChain().addLast("logFilter1", logFilter);
			// Add 'coder' filter
			this.acceptor.getFilterChain().addLast("coderFilter", coderFilter);
			this.acceptor.getFilterChain().addLast("logFilter",
					new LoggingFilter());
			// Add 'handler'
			this.acceptor.setHandler(new SgipMTServerHandler());

			// Set after the handler but still last in the chain, so handler events run on 8 to 16
			// pool threads with no per-session ordering.
			this.acceptor.getFilterChain().addLast(
					"executor",
					new ExecutorFilter(new UnorderedThreadPoolExecutor(8, 16)));

			// Defaults to port 8801; a bind failure throws IOException, which leads to dispose.
			this.acceptor.bind(new InetSocketAddress(config.getInt(
					"mt_server_port", 8801)));
			log.info("Bind port=" + config.getInt("mt_server_port", 8801));
		} catch (IOException e) {
			log.error("Start Error", e);
			dispose();
		}
	}

	public void dispose() {
		// Read before the acceptor is disposed; after a 10 ms pause its pool is stopped with
		// shutdownNow, which interrupts running tasks.
		ExecutorFilter executor = (ExecutorFilter) this.acceptor
				.getFilterChain().get("executor");
		this.acceptor.dispose();
		if (executor != null) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				log.error("", e);
			}
			ThreadPoolExecutor service = (ThreadPoolExecutor) executor
					.getExecutor();
			service.shutdownNow();
		}

		log.info("Disposed!");
	}

	public static void main(String[] args) {
		// Creates a separate instance, not the one getInstance returns.
		SgipMTServer server = new SgipMTServer();
		server.work();
	}

}
