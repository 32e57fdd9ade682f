/*
 * Checks the helper rules that the sending and receiving paths rely on. These are: long content
 * split into concatenated parts, flow ids that stay unique under concurrent calls, WAP push parts
 * with port and concatenation headers, RespCaller's result for each response type, and
 * BindChecker's login check against sgip.properties. Each test calls the helper directly, with no
 * network.
 */
package cn.calvilix.sms.sgip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.calvilix.sms.sgip.codec.MessageUtil;
import cn.calvilix.sms.sgip.message.BindMessage;
import cn.calvilix.sms.sgip.message.BindResponseMessage;
import cn.calvilix.sms.sgip.message.DeliverResponseMessage;
import cn.calvilix.sms.sgip.message.Head;
import cn.calvilix.sms.sgip.message.ReportResponseMessage;
import cn.calvilix.sms.sgip.message.SgipMessage;
import cn.calvilix.sms.sgip.message.SubmitResponseMessage;
import cn.calvilix.sms.sgip.message.UnBindResponseMessage;
import cn.calvilix.sms.sgip.message.UnknowMessage;
import cn.calvilix.sms.sgip.mo.server.BindChecker;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The content, response and login rules that the programs rest on.
 */
public class RulesTest {

	@Test
	public void subMessageSplitsInto140BytePartsWithUdh() {
		// Bytes 0 to 299, wrapping as signed, let each part's body be matched against its place in
		// the source.
		byte[] content = new byte[300];
		for (int i = 0; i < content.length; i++) {
			content[i] = (byte) i;
		}
		byte[][] parts = MessageUtil.subMessage(content, 140);
		// Each part carries a 6-byte header, leaving 134 payload bytes. 134 + 134 + 32 = 300 gives
		// parts of 140, 140 and 38.
		int[] lengths = { 140, 140, 38 };
		assertEquals(3, parts.length);
		int offset = 0;
		for (int i = 0; i < 3; i++) {
			assertEquals(lengths[i], parts[i].length);
			// The header is 5, 0, 3, a reference byte shared by all parts, the total 3, and the
			// part's 1-based index.
			assertArrayEquals(new byte[] { 5, 0, 3, parts[0][3], 3, (byte) (i + 1) },
					Arrays.copyOf(parts[i], 6));
			byte[] body = Arrays.copyOfRange(parts[i], 6, parts[i].length);
			assertArrayEquals(Arrays.copyOfRange(content, offset, offset + body.length), body);
			offset += body.length;
		}
		assertEquals(300, offset);
	}

	@Test
	public void flowIdsStayDistinctAcrossThreads() throws Exception {
		final Set<String> ids = Collections.synchronizedSet(new HashSet<String>());
		Thread[] threads = new Thread[4];
		for (int t = 0; t < threads.length; t++) {
			threads[t] = new Thread(() -> {
				// 4 threads * 20000 calls = 80000. The set ends up smaller if any two calls return
				// the same id.
				for (int i = 0; i < 20000; i++) {
					ids.add(Arrays.toString(MessageUtil.getFlowId()));
				}
			});
			threads[t].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		assertEquals(80000, ids.size());
	}

	@Test
	public void wapPushPartsCarryPortAndConcatenationHeaders() throws Exception {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 30; i++) {
			text.append("wap推送");
		}
		// Thirty repeats make the text too long for one part.
		byte[][] parts = MessageUtil.buildWAPPush(text.toString(), "http://127.0.0.1/a");
		assertTrue(parts.length > 1);
		for (int i = 0; i < parts.length; i++) {
			assertTrue(parts[i].length <= 140);
			// 0x0B is the header length: the 6-byte port element checked against IE_PORT_APP plus
			// the 5-byte concatenation element.
			assertEquals(0x0B, parts[i][0]);
			assertArrayEquals(MessageUtil.IE_PORT_APP, Arrays.copyOfRange(parts[i], 1, 7));
			// Bytes 7 to 11 are element id 0, length 3, the reference shared by all parts (index 9
			// of part 0), the part count, and the 1-based index.
			assertArrayEquals(new byte[] { 0, 3, parts[0][9], (byte) parts.length, (byte) (i + 1) },
					Arrays.copyOfRange(parts[i], 7, 12));
		}
	}

	/**
	 * Gives RespCaller a response whose head holds commandId, then returns what call() yields.
	 */
	private static byte call(SgipMessage response, int commandId) throws Exception {
		Head head = new Head();
		head.setCommandId(commandId);
		response.setHead(head);
		RespCaller caller = new RespCaller();
		caller.setRespMessage(response);
		return caller.call();
	}

	@Test
	public void respCallerGivesEachResponsesResult() throws Exception {
		BindResponseMessage bind = new BindResponseMessage();
		bind.setOperateResult((byte) 1);
		assertEquals(1, call(bind, BindResponseMessage.COMMAND_ID));
		SubmitResponseMessage submit = new SubmitResponseMessage();
		submit.setOperateResult((byte) 2);
		assertEquals(2, call(submit, SubmitResponseMessage.COMMAND_ID));
		DeliverResponseMessage deliver = new DeliverResponseMessage();
		deliver.setOperateResult((byte) 3);
		assertEquals(3, call(deliver, DeliverResponseMessage.COMMAND_ID));
		ReportResponseMessage report = new ReportResponseMessage();
		report.setOperateResult((byte) 4);
		assertEquals(4, call(report, ReportResponseMessage.COMMAND_ID));
		// An UnBind response and an unknown command carry no result byte, and RespCaller gives
		// -100 for both.
		assertEquals(-100, call(new UnBindResponseMessage(), UnBindResponseMessage.COMMAND_ID));
		assertEquals(-100, call(new UnknowMessage(), 0x1000));
	}

	@Test
	public void bindCheckerAcceptsOnlyTheConfiguredLogin() {
		BindMessage bind = new BindMessage();
		bind.setLoginName(SgipConfig.getConfig().getString("sgip_mo_login_name"));
		bind.setLoginPassword(SgipConfig.getConfig().getString("sgip_mo_login_password"));
		assertEquals(0, BindChecker.checkBindMessage(bind));
		bind.setLoginPassword("wrong");
		assertEquals(1, BindChecker.checkBindMessage(bind));
		bind.setLoginName("other");
		bind.setLoginPassword(SgipConfig.getConfig().getString("sgip_mo_login_password"));
		assertEquals(1, BindChecker.checkBindMessage(bind));
	}
}
