/*
 * Encodes and decodes the SGIP Deliver body, which carries a user's text, choosing the text's
 * charset from the coding byte. getBuffer writes the head and then the fields into one buffer
 * whose size is worked out first. parseBody reads the same fields back in the same order once the
 * head is consumed. The coding byte must be set before getBuffer is called, and parseBody reads it
 * before the content, because both steps need it to pick the charset.
 */
package cn.calvilix.sms.sgip.message;

import cn.calvilix.sms.sgip.codec.MessageUtil;

import java.io.IOException;
import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * SGIP Deliver body: UserNumber 21, SPNumber 21, TP_pid 1, TP_udhi 1, MessageCoding 1,
 * MessageLength 4, MessageContent, Reserve 8. The text is encoded by MessageCoding: 8 is UCS-2,
 * any other value (15 for instance) is GBK.
 */
public class DeliverMessage extends SgipMessage {
	public static final int COMMAND_ID = 0x00000004;

	private String userNumber;
	private String spNumber;
	private byte tppid;
	private byte tpudhi;
	private byte messageCoding;
	private String messageContent;
	private String reserve;

	@Override
	public IoBuffer getBuffer() {
		// Only a message built by hand lacks a head. A parsed message keeps the head it arrived
		// with.
		if (head == null) {
			head = new Head();
		}
		head.setCommandId(COMMAND_ID);
		// The length counts bytes of the encoded text, not characters. In GBK, "测试短信 GBK" is 4*2 +
		// 4 = 12 bytes, so the frame is 20 + 57 + 12 = 89.
		byte[] content = messageContent.getBytes(getCharset());
		// 20 head + 21 + 21 + 1 + 1 + 1 + 4 + content + 8
		int length = 20 + 57 + content.length;
		head.setMessageLength(length);
		IoBuffer buffer = IoBuffer.allocate(length);
		buffer.put(head.getBuffer());
		buffer.put(MessageUtil.getBytes(userNumber, 21));
		buffer.put(MessageUtil.getBytes(spNumber, 21));
		buffer.put(tppid);
		buffer.put(tpudhi);
		buffer.put(messageCoding);
		buffer.putInt(content.length);
		buffer.put(content);
		buffer.put(MessageUtil.getBytes(reserve, 8));
		return buffer.flip();
	}

	@Override
	public void parseBody(IoBuffer ioBuffer) throws IOException {
		userNumber = ioBuffer.getString(21, MessageUtil.gbkDecoder);
		spNumber = ioBuffer.getString(21, MessageUtil.gbkDecoder);
		tppid = ioBuffer.get();
		tpudhi = ioBuffer.get();
		messageCoding = ioBuffer.get();
		// The 4-byte count read here decides how many content bytes are consumed before the 8-byte
		// Reserve.
		byte[] content = new byte[ioBuffer.getInt()];
		ioBuffer.get(content);
		// Decoded with the coding byte read just above, so the order of these reads matters.
		messageContent = new String(content, getCharset());
		reserve = ioBuffer.getString(8, MessageUtil.gbkDecoder);
	}

	private Charset getCharset() {
		// Only coding 8 selects UCS-2. Any other value, including 0 or 15, uses GBK.
		return messageCoding == 8 ? MessageUtil.ucs2Charset
				: MessageUtil.gbkCharset;
	}

	public void setUserNumber(String userNumber) {
		this.userNumber = userNumber;
	}

	public void setSpNumber(String spNumber) {
		this.spNumber = spNumber;
	}

	public void setMessageCoding(byte messageCoding) {
		this.messageCoding = messageCoding;
	}

	public String getMessageContent() {
		return messageContent;
	}

	public void setMessageContent(String messageContent) {
		this.messageContent = messageContent;
	}

	@Override
	public String toString() {
		return "DeliverMessage [head=" + head + ",userNumber=" + userNumber
				+ ",spNumber=" + spNumber + ",tppid=" + tppid + ",tpudhi="
				+ tpudhi + ",messageCoding=" + messageCoding
				+ ",messageContent=" + messageContent + ",reserve=" + reserve
				+ "]";
	}

}
