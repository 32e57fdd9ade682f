/*
 * Bind request: the 20-byte head plus a login type byte, a 16-byte name, a 16-byte password and an
 * 8-byte reserve. getBuffer writes these fixed-width fields and parseBody reads them back in the
 * same order. main round-trips one instance through both.
 */
package cn.calvilix.sms.sgip.message;

import cn.calvilix.sms.sgip.codec.MessageUtil;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

public class BindMessage extends SgipMessage {
	public static final int COMMAND_ID = 0x00000001;
	
	private byte loginType;
	private String loginName;
	private String loginPassword;
	private String reserve;
	
	@Override
	public IoBuffer getBuffer() {
		if (head == null) {
			head = new Head();
		}
		head.setCommandId(COMMAND_ID);
		// 20 head + 1 type + 2×16 + 8 reserve = 61 bytes; the same value goes into the head so the
		// decoder can frame it.
		int length = 20+1 + 16*2 + 8;
		head.setMessageLength(length);
		IoBuffer buffer = IoBuffer.allocate(length);
		buffer.put(head.getBuffer());
		buffer.put(loginType);
		int oldPosition = buffer.position();
		buffer.put(loginName.getBytes());
		// Jumping to oldPosition+16 leaves the unwritten bytes of the freshly allocated buffer as
		// zeros, padding a short name such as "aaa" to 16 bytes.
		buffer.position(oldPosition+16);
		oldPosition = buffer.position();
		buffer.put(loginPassword.getBytes());
		buffer.position(oldPosition+16);
		oldPosition = buffer.position();
		if (reserve != null) {
			buffer.put(reserve.getBytes());
		}
		// The reserve field is stepped over even when null, so the buffer always reaches 61 bytes
		// before flip.
		buffer.position(oldPosition+8);
		return buffer.flip();
	}


	@Override
	public void parseBody(IoBuffer ioBuffer) throws IOException {
		loginType = ioBuffer.get();
		loginName = ioBuffer.getString(16, MessageUtil.gbkDecoder);
		loginPassword = ioBuffer.getString(16, MessageUtil.gbkDecoder);
		reserve = ioBuffer.getString(8, MessageUtil.gbkDecoder);
	}

	public byte getLoginType() {
		return loginType;
	}

	public void setLoginType(byte loginType) {
		this.loginType = loginType;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getLoginPassword() {
		return loginPassword;
	}

	public void setLoginPassword(String loginPassword) {
		this.loginPassword = loginPassword;
	}

	public String getReserve() {
		return reserve;
	}

	public void setReserve(String reserve) {
		this.reserve = reserve;
	}

	@Override
	public String toString() {
		return "BindMessage [head=" + head + ", loginName=" + loginName
				+ ", loginPassword=" + loginPassword + ", loginType="
				+ loginType + ", reserve=" + reserve + "]";
	}
	
	public static void main(String[] args) {
		BindMessage message = new BindMessage();
		message.setLoginName("aaa");
		message.setLoginPassword("bbb");
		message.setLoginType((byte) 1);
		IoBuffer buffer = message.getBuffer();
		// Prints 61; Head.parse then consumes the 20 head bytes so parse starts at the body.
		System.out.println(buffer.limit());
		
		BindMessage message2 = new BindMessage();
		Head head = new Head();
		head.parse(buffer);
		try {
			message2.parse(head, buffer);
		} catch (IOException e) {
			e.printStackTrace();
		}
		System.out.println(message2);
	}

}
