/*
 * Starts a single SGIP receiving server on a configured port with an NIO acceptor. The constructor
 * sets the read buffer size and idle time, builds the filter chain (logging filter, SGIP codec, a
 * second logger, then an ordered thread pool), installs the handler and binds. A bind failure
 * disposes everything; dispose stops the acceptor and then the pool's threads.
 */
package cn.calvilix.sms.sgip.mo.server;

import cn.calvilix.sms.sgip.SgipConfig;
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
import org.apache.mina.filter.executor.OrderedThreadPoolExecutor;
import org.apache.mina.filter.logging.LogLevel;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class MOServer {

	private static final Logger log = Logger.getLogger(MOServer.class);

	private CompositeConfiguration config = SgipConfig.getConfig();

	private IoAcceptor acceptor = new NioSocketAcceptor();

	private static MOServer moserver;
	
	/**
	 * Creates the one instance on first call; synchronized so concurrent first calls build only
	 * one server, as construction binds the port.
	 */
	public static synchronized MOServer getInstance()
	{
		if(moserver==null)
		{
			moserver = new MOServer();
		}
		return moserver;
	}

	private MOServer() {
		acceptor.getSessionConfig().setReadBufferSize(2048);
		int idleTime = config.getInt("sgip_mo_socket_timeout", 30);
		// A session idle in both directions for this many seconds, 30 by default, triggers the
		// handler's sessionIdle, which closes it.
		acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, idleTime);
		try {
			int coreThread = config.getInt(
					"sgip_mo_threadpool_code_thread", 2);
			int maxThread = config.getInt(
					"sgip_mo_threadpool_max_thread", 4);

			IoFilter coderFilter = new ProtocolCodecFilter(
					new SgipCodecFactory());

			SGIPLoggingFilter logFilter = new SGIPLoggingFilter();
			// Only received messages are logged, at debug level; the other events are silenced.
			logFilter.setExceptionCaughtLogLevel(LogLevel.NONE);
			logFilter.setSessionCreatedLogLevel(LogLevel.NONE);
			logFilter.setSessionOpenedLogLevel(LogLevel.NONE);
			logFilter.setSessionIdleLogLevel(LogLevel.NONE);
			logFilter.setMessageSentLogLevel(LogLevel.NONE);
			logFilter.setMessageReceivedLogLevel(LogLevel.DEBUG);
			logFilter.setSessionClosedLogLevel(LogLevel.NONE);
			acceptor.getFilterChain().addLast("logFilter1", logFilter);

			acceptor.getFilterChain().addLast("coderFilter", coderFilter);
			acceptor.getFilterChain().addLast("logger", new LoggingFilter());

			acceptor.setHandler(new MOServerHandler());
			// Added after the codec, so decoding runs on the I/O thread and handler calls run in
			// the pool; the ordered pool keeps each session's events in sequence.
			acceptor.getFilterChain().addLast(
					"executor",
					new ExecutorFilter(new OrderedThreadPoolExecutor(
							coreThread, maxThread)));

			// No default here, so a missing port key makes getInt throw.
			int port = config.getInt("sgip_mo_port");
			acceptor.bind(new InetSocketAddress(port));
			log.info("Bind port=" + port);

		} catch (IOException e) {
			log.error("", e);
			dispose();
		}
	}

	public void dispose() {
		ExecutorFilter executor = (ExecutorFilter) acceptor.getFilterChain()
				.get("executor");
		acceptor.dispose();
		if (executor != null) {
			try {
				// Gives running tasks a moment before shutdownNow interrupts them.
				Thread.sleep(100);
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
		getInstance();
	}
	
}
