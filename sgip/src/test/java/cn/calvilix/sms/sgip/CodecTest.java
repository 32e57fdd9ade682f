/*
 * Checks both wire codecs the way MINA would drive them, with no sockets. encode runs an encoder
 * against a fresh ProtocolCodecSession and takes the buffer it queued. decode feeds one or more
 * buffers into a single decoder session and returns every message that session emitted. The tests
 * compare encoded bytes, decoded fields and re-encoded bytes, so a field dropped on either side
 * shows up as a mismatch. They also cover frames split across reads, unknown command ids, a length
 * shorter than the head, and fixed-width fields holding multibyte text.
 */
package cn.calvilix.sms.sgip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.calvilix.sms.sgip.codec.MessageUtil;
import cn.calvilix.sms.sgip.codec.ReadErrorException;
import cn.calvilix.sms.sgip.codec.SgipCodecFactory;
import cn.calvilix.sms.sgip.message.BindMessage;
import cn.calvilix.sms.sgip.message.DeliverMessage;
import cn.calvilix.sms.sgip.message.SubmitMessage;
import cn.calvilix.sms.sgip.message.UnBindMessage;
import cn.calvilix.sms.sgip.message.UnknowMessage;
import cn.calvilix.sms.sgip.mt.proxy.codec.ProxyCodecFactory;
import cn.calvilix.sms.sgip.mt.proxy.message.SmsMessage;
import cn.calvilix.sms.sgip.mt.proxy.message.SmsResponseMessage;

import java.net.SocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.junit.Test;

/**
 * SGIP and proxy frames through the codec factories that the programs put in their filter chains.
 */
public class CodecTest {

	/** A stream session, so that the cumulative decoders keep partial frames. */
	private static ProtocolCodecSession session() {
		ProtocolCodecSession session = new ProtocolCodecSession();
		// connectionless is false and fragmentation is true, which marks the session as a stream
		// transport.
		session.setTransportMetadata(new DefaultTransportMetadata("test", "stream", false, true,
				SocketAddress.class, IoSessionConfig.class, Object.class));
		return session;
	}

	private static IoBuffer encode(ProtocolCodecFactory factory, Object message) throws Exception {
		ProtocolCodecSession session = session();
		factory.getEncoder(session).encode(session, message, session.getEncoderOutput());
		// Takes only the first queued output, so a message is expected to encode to one buffer.
		return (IoBuffer) session.getEncoderOutputQueue().poll();
	}

	private static Object[] decode(ProtocolCodecFactory factory, IoBuffer... parts) throws Exception {
		ProtocolCodecSession session = session();
		// Every part goes to the same session, so bytes left over from one part are joined to the
		// next.
		for (IoBuffer part : parts) {
			factory.getDecoder(session).decode(session, part, session.getDecoderOutput());
		}
		return session.getDecoderOutputQueue().toArray();
	}

	private static byte[] bytes(IoBuffer buffer) {
		byte[] bytes = new byte[buffer.remaining()];
		// duplicate() reads without moving the original buffer's position.
		buffer.duplicate().get(bytes);
		return bytes;
	}

	@Test
	public void submitAndDeliverComeBackWithEveryField() throws Exception {
		SgipCodecFactory factory = new SgipCodecFactory();
		SubmitMessage submit = new SubmitMessage();
		submit.setSpNumber("106551234");
		// Twenty-one characters fill the ChargeNumber width exactly.
		submit.setChargeNumber("000000000000000000000");
		submit.setUserCount((byte) 2);
		submit.setUserNumber(new String[] { "8613000000001", "8613000000002" });
		submit.setCorpId("12345");
		submit.setServiceType("TEST");
		submit.setFeeType((byte) 1);
		submit.setFeeValue("100");
		submit.setGivenValue("5");
		submit.setAgentFlag((byte) 1);
		submit.setMorelatetoMTFlag((byte) 2);
		submit.setPriority((byte) 3);
		// Sixteen characters fill the ScheduleTime width exactly.
		submit.setScheduleTime("261212101010032+");
		submit.setReportFlag((byte) 1);
		submit.setTppid((byte) 4);
		submit.setTpudhi((byte) 1);
		submit.setMessageCoding((byte) 4);
		submit.setMessageType((byte) 5);
		submit.setMessageContent(new byte[] { 0x0B, 0, -1, 0x7F, -128, 6 });
		// The content bytes include -1 and -128, which check that signed bytes pass through
		// unchanged.
		byte[] sent = bytes(encode(factory, submit));
		// 20 head + 123 fixed + 2 numbers * 21 + 6 content = 191.
		assertEquals(20 + 123 + 2 * 21 + 6, sent.length);

		SubmitMessage got = (SubmitMessage) decode(factory, IoBuffer.wrap(sent))[0];
		assertArrayEquals(new String[] { "8613000000001", "8613000000002" }, got.getUserNumber());
		assertEquals(1, got.getReportFlag());
		// the decoded message encodes to the same bytes: every field came back
		assertArrayEquals(sent, bytes(got.getBuffer()));

		DeliverMessage deliver = new DeliverMessage();
		deliver.setSpNumber("1065512");
		deliver.setUserNumber("13112345678");
		deliver.setMessageContent("测试短信 GBK");
		// Coding 15 is not 8, so the text is encoded in GBK.
		deliver.setMessageCoding((byte) 15);
		byte[] sentDeliver = bytes(encode(factory, deliver));
		// In GBK, "测试短信 GBK" is 4 Chinese characters at 2 bytes plus 4 ASCII bytes, which is 12.
		assertEquals(20 + 57 + 12, sentDeliver.length);
		DeliverMessage gotDeliver = (DeliverMessage) decode(factory, IoBuffer.wrap(sentDeliver))[0];
		assertEquals("测试短信 GBK", gotDeliver.getMessageContent());
		assertArrayEquals(sentDeliver, bytes(gotDeliver.getBuffer()));
	}

	@Test
	public void splitFramesAndUnknownCommandsDecode() throws Exception {
		SgipCodecFactory factory = new SgipCodecFactory();
		BindMessage bind = new BindMessage();
		bind.setLoginName("sp");
		bind.setLoginPassword("secret");
		byte[] frame = bytes(encode(factory, bind));
		// The first 10 bytes hold only part of the 20-byte head, so no Bind may come out until the
		// second part arrives.
		Object[] split = decode(factory, IoBuffer.wrap(frame, 0, 10), IoBuffer.wrap(frame, 10, frame.length - 10));
		assertEquals(1, split.length);
		assertEquals("secret", ((BindMessage) split[0]).getLoginPassword());

		// Trace (0x1000) with a 4-byte body, between two known frames
		IoBuffer stream = IoBuffer.allocate(200);
		stream.put(frame);
		// Length 24 is a 20-byte head plus a 4-byte body. The three ints after the command id fill
		// the rest of the head, and 0x01020304 is the body.
		stream.putInt(24).putInt(0x1000).putInt(1).putInt(2).putInt(3).putInt(0x01020304);
		stream.put(encode(factory, new UnBindMessage()));
		Object[] messages = decode(factory, stream.flip());
		assertEquals(3, messages.length);
		assertTrue(messages[0] instanceof BindMessage);
		// The unknown frame is consumed by its length field, so the UnBind after it still decodes
		// in step.
		assertEquals(0x1000, ((UnknowMessage) messages[1]).getHead().getCommandId());
		assertTrue(messages[1].toString().contains("body=[1, 2, 3, 4]"));
		assertTrue(messages[2] instanceof UnBindMessage);
	}

	@Test(expected = ReadErrorException.class)
	public void lengthBelowHeadSizeAborts() throws Exception {
		// After flip only 8 bytes remain: length 19 and command 1. The test expects a throw from
		// the length alone, before a full head has arrived.
		decode(new SgipCodecFactory(), IoBuffer.allocate(24).putInt(19).putInt(1).flip());
	}

	@Test
	public void proxyMessagesComeBack() throws Exception {
		ProxyCodecFactory factory = new ProxyCodecFactory();
		SmsResponseMessage response = new SmsResponseMessage();
		response.setOperateResult((byte) 7);
		Object[] got = decode(factory, encode(factory, response));
		assertEquals(7, ((SmsResponseMessage) got[0]).getOperateResult());
		// an unknown command with a 4-byte body, ahead of the response
		IoBuffer stream = IoBuffer.allocate(53).putInt(24).putInt(0x1000).putInt(1).putInt(2).putInt(3).putInt(9);
		got = decode(factory, stream.put(encode(factory, response)).flip());
		// The proxy codec has its own UnknowMessage type, separate from the SGIP one.
		assertTrue(got[0] instanceof cn.calvilix.sms.sgip.mt.proxy.message.UnknowMessage);
		assertEquals(7, ((SmsResponseMessage) got[1]).getOperateResult());

		SmsMessage sms = new SmsMessage();
		sms.setExtendPort("11");
		sms.setUserNumber(new String[] { "8613000000001", "8613000000002" });
		sms.setScheduleTime("261212101010032+");
		sms.setMessageContent("代理短信".getBytes("GBK"));
		sms.setReserve("r");
		SmsMessage gotSms = (SmsMessage) decode(factory, encode(factory, sms))[0];
		assertArrayEquals(sms.getUserNumber(), gotSms.getUserNumber());
		assertEquals(2, gotSms.getUserCount());
		assertEquals("261212101010032+", gotSms.getScheduleTime());
		assertArrayEquals(sms.getMessageContent(), gotSms.getMessageContent());
		// Equal toString output compares every field at once, including fields that have no
		// getter.
		assertEquals(sms.toString(), gotSms.toString());
	}

	@Test
	public void fixedWidthFieldsKeepTheirWidthWithMultibyteText() {
		// Text longer than the width in bytes comes out cut to the width, so the fields after it
		// stay in place.
		assertEquals(2, MessageUtil.getBytes("中文", 2).length);
		assertEquals(4, cn.calvilix.sms.sgip.mt.proxy.codec.MessageUtil.getBytes("中文", 4).length);
	}
}
