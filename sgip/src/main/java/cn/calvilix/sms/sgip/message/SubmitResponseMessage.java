/*
 * Submit response: encodes the 20-byte head, a one-byte result and an 8-byte reserve field into a
 * 29-byte buffer, and decodes the same body.
 */
package cn.calvilix.sms.sgip.message;

import cn.calvilix.sms.sgip.codec.MessageUtil;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

public class SubmitResponseMessage extends SgipMessage
{
	public static final int COMMAND_ID = 0x80000003;
	/**
	 * 操作结果.
	 */
	private byte operateResult;
	/**
	 * 保留值.
	 */
	private String reserve;
	
	@Override
	public IoBuffer getBuffer()
	{
		if(head==null) head = new Head();
		head.setCommandId(COMMAND_ID);
		// 20 head bytes plus 1 result byte plus 8 reserve bytes gives 29, the size allocated
		// below.
		head.setMessageLength(20+1+8);
		IoBuffer buffer = IoBuffer.allocate(29);
		buffer.put(head.getBuffer());
		buffer.put(operateResult);
		
		int p = buffer.position();
		if(reserve!=null)buffer.put(reserve.getBytes());
		// Jumps to exactly 8 bytes past the result, so a null or short reserve still yields 29
		// bytes; the reserve must encode to at most 8 bytes to fit the capacity.
		buffer.position(p+8);
		return buffer.flip();
	}

	@Override
	public void parseBody(IoBuffer msg) throws IOException {
		operateResult = msg.get();
		reserve = msg.getString(8,MessageUtil.gbkDecoder);
	}

	public void setOperateResult(byte operateResult) {
		this.operateResult = operateResult;
	}

	public byte getOperateResult() {
		return operateResult;
	}

	public String getReserve() {
		return reserve;
	}

	public void setReserve(String reserve) {
		this.reserve = reserve;
	}

	@Override
	public String toString() {
		return "SubmitResponseMessage [head=" + head + ", operateResult="
				+ operateResult + ", reserve=" + reserve + "]";
	}
	
	
}
