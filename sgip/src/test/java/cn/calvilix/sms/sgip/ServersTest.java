/*
 * Runs the programs together on loopback. startServers picks free ports and writes them into each
 * shared configuration, attaches a log appender to the two action classes, and then starts the MT
 * gateway server, the MO server and the proxy server once for the whole class. Tests send through
 * MTClient, MOClient, ProxyClienter and raw sockets, then check the returned result codes or the
 * lines the actions log. withPort points one port setting at another port for a single send and
 * restores it afterwards. Order by name matters, because the a_ tests must run before any real
 * connection is made.
 */
package cn.calvilix.sms.sgip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.calvilix.sms.sgip.message.BindMessage;
import cn.calvilix.sms.sgip.message.DeliverMessage;
import cn.calvilix.sms.sgip.message.SendResult;
import cn.calvilix.sms.sgip.message.SgipMessage;
import cn.calvilix.sms.sgip.message.UnBindMessage;
import cn.calvilix.sms.sgip.message.UnBindResponseMessage;
import cn.calvilix.sms.sgip.mo.server.DeliverTestAction;
import cn.calvilix.sms.sgip.mo.server.LogAction;
import cn.calvilix.sms.sgip.mo.server.MOServer;
import cn.calvilix.sms.sgip.mt.client.MTClient;
import cn.calvilix.sms.sgip.mt.proxy.ProxyServer;
import cn.calvilix.sms.sgip.mt.proxy.SmsSender;
import cn.calvilix.sms.sgip.mt.proxy.client.ProxyClientConfig;
import cn.calvilix.sms.sgip.mt.proxy.client.ProxyClienter;
import cn.calvilix.sms.sgip.mt.proxy.message.SmsResponseMessage;
import cn.calvilix.sms.sgip.mt.server.MOClient;
import cn.calvilix.sms.sgip.mt.server.SgipMTServer;
import cn.calvilix.sms.sgip.mt.server.SgipMTServerConfig;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.commons.configuration.Configuration;
import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The programs joined as they run: SgipMTServer (with its MOClient), MOServer and ProxyServer,
 * started once on free loopback ports. Methods run by name, so that MOClient's first connect is
 * the one made with nothing listening.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServersTest {

	/** Lines logged by the actions that the MO server's settings name. */
	private static final BlockingQueue<String> actionLines = new LinkedBlockingQueue<String>();

	/**
	 * MO server port, kept for the raw-socket test.
	 */
	private static int moPort;

	private static int freePort() throws IOException {
		// Binding to port 0 makes the system pick a free port; closing the socket leaves that port
		// for a server to bind.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		return socket.getLocalPort();
	}

	@BeforeClass
	public static void startServers() throws Exception {
		int mtPort = freePort();
		int proxyPort = freePort();
		moPort = freePort();
		Configuration sgip = SgipConfig.getConfig();
		// These Configuration objects are the ones the servers and clients read, so the ports
		// reach them through shared state.
		sgip.setProperty("sgip_mt_server_port", mtPort);
		sgip.setProperty("sgip_mo_port", moPort);
		sgip.setProperty("sgip_proxy_port", proxyPort);
		SgipMTServerConfig.getConfig().setProperty("mt_server_port", mtPort);
		SgipMTServerConfig.getConfig().setProperty("mo_server_port", moPort);
		ProxyClientConfig.getConfig().setProperty("sgip_proxy_port", proxyPort);

		// Collects the rendered message of every event the action classes log, so tests can wait
		// for a given line.
		AppenderSkeleton capture = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				actionLines.add(event.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger(DeliverTestAction.class).addAppender(capture);
		Logger.getLogger(LogAction.class).addAppender(capture);

		// Started only after the port settings and the appender are in place.
		SgipMTServer.getInstance().work();
		MOServer.getInstance();
		ProxyServer.getInstance().work();
	}

	private static void awaitActionLine(String part) throws InterruptedException {
		// Waits at most 10 seconds in total and drops lines that do not match. poll returns null
		// once the remaining time has run out.
		long end = System.currentTimeMillis() + 10000;
		for (String line; (line = actionLines.poll(end - System.currentTimeMillis(),
				TimeUnit.MILLISECONDS)) != null;) {
			if (line.contains(part)) {
				return;
			}
		}
		throw new AssertionError("no action logged " + part);
	}

	/** Sends with the port setting pointed at the given port, then sets it back. */
	private static byte withPort(Configuration config, String portKey, int port, Callable<Byte> send)
			throws Exception {
		// The old value is restored in finally, so a failing send does not leave the port pointing
		// elsewhere for later tests.
		Object old = config.getProperty(portKey);
		config.setProperty(portKey, port);
		try {
			return send.call();
		} finally {
			config.setProperty(portKey, old);
		}
	}

	private static byte withNothingListening(Configuration config, String portKey, Callable<Byte> send)
			throws Exception {
		// The port was freed just before, so a connect to it is refused.
		return withPort(config, portKey, freePort(), send);
	}

	@Test
	public void a_moClientWithNothingListeningGivesMinus13() throws Exception {
		// The test expects -13 from MOClient when it cannot connect.
		assertEquals(-13, withNothingListening(SgipMTServerConfig.getConfig(), "mo_server_port",
				() -> MOClient.getInstance().sendDeliverMessage("1234", "13112345678", "x")));
	}

	@Test
	public void a_mtClientWithNothingListeningGivesMinus13() throws Exception {
		assertEquals(-13, withNothingListening(SgipConfig.getConfig(), "sgip_mt_server_port",
				() -> MTClient.getInstance().sendMessage("8613000000001", "x")[0].getResult()));
	}

	@Test
	public void a_unBindWithNothingListeningSendsNothing() throws Exception {
		// Both port settings point at dead ports at once. The three unbind calls must return
		// without throwing even though no connection exists.
		withNothingListening(SgipConfig.getConfig(), "sgip_mt_server_port",
				() -> withNothingListening(SgipMTServerConfig.getConfig(), "mo_server_port", () -> {
					MOClient.getInstance().sendUnBindMessage();
					MTClient.getInstance().sendUnBindMessage();
					SmsSender.getInstance().sendUnBindMessage();
					return (byte) 0;
				}));
	}

	@Test
	public void b_mtClientSubmitsThroughTheGatewayAndReportsReachTheReportAction() throws Exception {
		// "短信" fits in one part, so one result is expected. Its flow id must then appear in a line
		// logged by a captured action.
		SendResult[] results = MTClient.getInstance().sendMessage("8613000000001", "短信");
		assertEquals(1, results.length);
		assertEquals(0, results[0].getResult());
		awaitActionLine("submitSN=" + Arrays.toString(results[0].getFlowId()));

		StringBuilder text = new StringBuilder();
		// Fifteen repeats make the text long enough to go out as several Submits.
		for (int i = 0; i < 15; i++) {
			text.append("长短信测试");
		}
		SendResult[] all = MTClient.getInstance().sendMessage("8613000000001", text.toString());
		assertTrue(all.length > 1);
		// Passes null for the first and last arguments.
		SendResult[] wap = MTClient.getInstance().sendWapush(null, "8613000000002",
				"http://127.0.0.1/push", text.toString(), null);
		assertTrue(wap.length > 1);
		// Every part of both sends must report 0.
		for (SendResult[] sent : new SendResult[][] { all, wap }) {
			for (SendResult result : sent) {
				assertEquals(0, result.getResult());
			}
		}
	}

	@Test
	public void c_moClientDeliverReachesTheDeliverAction() throws Exception {
		// 0 means the Deliver was accepted. The line awaited below matches the messageContent=
		// part of DeliverMessage.toString.
		assertEquals(0, MOClient.getInstance().sendDeliverMessage("1234", "13112345678", "测试短信"));
		awaitActionLine("messageContent=测试短信");
	}

	private static byte[] send(Socket socket, SgipMessage message, int answerLength) throws IOException {
		// getBuffer allocates exactly the frame length, so the whole backing array is the frame.
		socket.getOutputStream().write(message.getBuffer().array());
		byte[] answer = new byte[answerLength];
		// readFully blocks until answerLength bytes arrive, and throws on end of stream or when
		// the 5-second timeout runs out.
		new DataInputStream(socket.getInputStream()).readFully(answer);
		return answer;
	}

	private static BindMessage bind(String password) {
		BindMessage bind = new BindMessage();
		bind.setLoginType((byte) 1);
		bind.setLoginName(SgipConfig.getConfig().getString("sgip_mo_login_name"));
		bind.setLoginPassword(password);
		return bind;
	}

	@Test
	public void d_moServerChecksTheBindAndAnswersUnBind() throws Exception {
		Socket socket = new Socket("127.0.0.1", moPort);
		socket.setSoTimeout(5000);
		// A Bind response is 29 bytes. Byte 20, just after the 20-byte head, is the result, and 1
		// means the password was refused.
		assertEquals(1, send(socket, bind("wrong"), 29)[20]);
		// -1 shows the server closed the connection after refusing the bind.
		assertEquals(-1, socket.getInputStream().read());
		socket.close();

		socket = new Socket("127.0.0.1", moPort);
		socket.setSoTimeout(5000);
		DeliverMessage deliver = new DeliverMessage();
		deliver.setMessageContent("unbound");
		// A Deliver sent before any Bind gets no answer, and the connection is closed.
		socket.getOutputStream().write(deliver.getBuffer().array());
		assertEquals(-1, socket.getInputStream().read());
		socket.close();

		socket = new Socket("127.0.0.1", moPort);
		socket.setSoTimeout(5000);
		String password = SgipConfig.getConfig().getString("sgip_mo_login_password");
		assertEquals(0, send(socket, bind(password), 29)[20]);
		// Bytes 4 to 7 of the 20-byte UnBind response hold its command id.
		assertEquals(UnBindResponseMessage.COMMAND_ID, ByteBuffer.wrap(send(socket, new UnBindMessage(), 20)).getInt(4));
		socket.close();
	}

	@Test
	public void e_proxyClienterGetsTheGatewaysResult() throws Exception {
		ProxyClienter clienter = new ProxyClienter();
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 15; i++) {
			text.append("代理长短信测");
		}
		// 0 is expected both for a short text and for one long enough to split.
		assertEquals(0, clienter.semdMessage("11", new String[] { "8613000000003" }, "代理短信", null));
		assertEquals(0, clienter.semdMessage("11", new String[] { "8613000000003" }, text.toString(), null));

		// -2 is expected when nothing listens on the proxy port.
		assertEquals(-2, withNothingListening(ProxyClientConfig.getConfig(), "sgip_proxy_port",
				() -> clienter.semdMessage("11", new String[] { "8613000000003" }, "x", null)));

		// the client closes its connection once it has the answer
		try (ServerSocket proxy = new ServerSocket(0)) {
			// The send runs on its own thread because it blocks until this test's fake proxy
			// answers.
			FutureTask<Byte> sent = new FutureTask<Byte>(() -> withPort(ProxyClientConfig.getConfig(),
					"sgip_proxy_port", proxy.getLocalPort(),
					() -> clienter.semdMessage("11", new String[] { "8613000000003" }, "x", null)));
			new Thread(sent).start();
			try (Socket socket = proxy.accept()) {
				socket.setSoTimeout(5000);
				DataInputStream in = new DataInputStream(socket.getInputStream());
				// The first int is the frame length, including its own 4 bytes; the rest of the
				// frame is read and ignored.
				in.readFully(new byte[in.readInt() - 4]);
				SmsResponseMessage response = new SmsResponseMessage();
				response.setOperateResult((byte) 5);
				socket.getOutputStream().write(response.getBuffer().array());
				// The client returns the result byte from the fake proxy's response.
				assertEquals(5, (byte) sent.get());
				// End of stream shows that the client closed its connection once it had the
				// answer.
				assertEquals(-1, in.read());
			}
		}
	}
}
