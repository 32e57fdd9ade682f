/*
 * Runs the proxy's inbound listener: a MINA socket acceptor that decodes client requests with
 * ProxyCodecFactory and passes them to ProxyServerHandler on a worker pool. work() builds the
 * filter chain, codec first and executor second, then binds the configured port. dispose() stops
 * the acceptor, shuts down its pool and clears the shared instance so getInstance() builds a new
 * one.
 */
package cn.calvilix.sms.sgip.mt.proxy;

import cn.calvilix.sms.sgip.SgipConfig;
import cn.calvilix.sms.sgip.mt.proxy.codec.ProxyCodecFactory;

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
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

public class ProxyServer {

	private static final Logger log = Logger.getLogger(ProxyServer.class);

	private CompositeConfiguration config = SgipConfig.getConfig();

	private IoAcceptor acceptor;

	private static ProxyServer proxyServer;

	public static synchronized ProxyServer getInstance() {
		if (proxyServer == null)
			proxyServer = new ProxyServer();
		return proxyServer;
	}

	public void work() {
		acceptor = new NioSocketAcceptor();
		// After 60 seconds with no reads or writes, the handler's sessionIdle fires, and it only
		// logs.
		acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 60);
		try {
			// 设置编码解码
			IoFilter coderFilter = new ProtocolCodecFilter(
					new ProxyCodecFactory());
			acceptor.getFilterChain().addLast("coderFilter", coderFilter);

			acceptor.setHandler(new ProxyServerHandler());

			// 设置任务池
			int coreThread = config
					.getInt("sgip_proxy_threadpool_code_thread", 4);
			int maxThread = config
					.getInt("sgip_proxy_threadpool_max_thread", 8);
			UnorderedThreadPoolExecutor executor = new UnorderedThreadPoolExecutor(
					coreThread, maxThread);
			// Because this filter comes after the codec, decoding stays on the I/O thread and the
			// handler runs on pool threads. The unordered pool may handle one session's messages
			// concurrently.
			acceptor.getFilterChain().addLast("executor",
					new ExecutorFilter(executor));

			// 绑定端口
			int port = config.getInt("sgip_proxy_port");
			acceptor.bind(new InetSocketAddress(port));
			log.info("Bind port=" + port);
			log.info("Inited!");
		} catch (IOException e) {
			log.error("", e);
			dispose();
		}
	}

	public void dispose() {
		// The executor filter is taken from the chain before the acceptor is disposed so that its
		// pool can still be shut down afterwards.
		ExecutorFilter executor = (ExecutorFilter) acceptor.getFilterChain()
				.get("executor");
		acceptor.dispose();
		// 销毁任务池
		if (executor != null) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				log.error("", e);
			}
			ThreadPoolExecutor service = (ThreadPoolExecutor) executor
					.getExecutor();
			// shutdownNow interrupts any tasks still running after the short pause.
			service.shutdownNow();
		}

		proxyServer = null;
		log.info("Disposed!");
	}

	public static void main(String[] args) {
		ProxyServer server = new ProxyServer();
		server.work();
	}
}
