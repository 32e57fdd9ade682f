/*
 * Bind response: the 20-byte head, one result byte and an 8-byte reserve, 29 bytes in all.
 * getBuffer and parseBody share this layout, and RespCaller reads the result byte through
 * getOperateResult.
 */
package cn.calvilix.sms.sgip.message;

import cn.calvilix.sms.sgip.codec.MessageUtil;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

public class BindResponseMessage extends SgipMessage {
	public static final int COMMAND_ID = 0x80000001;
	
	private byte operateResult;
	private String reserve;
	
	
	@Override
	public IoBuffer getBuffer() {
		if (head == null) {
			head = new Head();
		}
		head.setCommandId(COMMAND_ID);
		int length = 20+1 + 8;
		head.setMessageLength(length);
		IoBuffer buffer = IoBuffer.allocate(length);
		buffer.put(head.getBuffer());
		buffer.put(operateResult);
		int oldPosition = buffer.position();
		if (reserve != null) {
			buffer.put(reserve.getBytes());
		}
		// Advancing a fixed 8 bytes pads or skips the reserve, so the length stays 29 whether or
		// not reserve is set.
		buffer.position(oldPosition+8);
		return buffer.flip();
	}

	@Override
	public void parseBody(IoBuffer ioBuffer) throws IOException {
		operateResult = ioBuffer.get();
		reserve = ioBuffer.getString(8, MessageUtil.gbkDecoder);
	}
	
	public byte getOperateResult() {
		return operateResult;
	}
	public void setOperateResult(byte operateResult) {
		this.operateResult = operateResult;
	}
	public String getReserve() {
		return reserve;
	}
	public void setReserve(String reserve) {
		this.reserve = reserve;
	}

	@Override
	public String toString() {
		return "BindResponseMessage [head=" + head
				+ ", operateResult=" + operateResult + ", reserve=" + reserve
				+ "]";
	}
	
	

}
