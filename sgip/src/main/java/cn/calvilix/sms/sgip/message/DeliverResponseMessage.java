/*
 * Deliver response with the same 29-byte layout as the other responses: head, result byte and
 * 8-byte reserve. The sender sets operateResult (0 for success) before getBuffer, and on receipt
 * parseBody fills it for RespCaller.
 */
package cn.calvilix.sms.sgip.message;

import cn.calvilix.sms.sgip.codec.MessageUtil;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

public class DeliverResponseMessage extends SgipMessage {
	public static final int COMMAND_ID = 0x80000004;
	/**
	 * 0：正确，其他值为错误码
	 */
	private byte operateResult;
	private String reserve;
	
	
	@Override
	public IoBuffer getBuffer() {
		if (head == null) {
			head = new Head();
		}
		head.setCommandId(COMMAND_ID);
		// 20 + 1 + 8 = 29; this value is also copied into the head's length field for the peer's
		// framing.
		int length = 20+1 + 8;
		head.setMessageLength(length);
		IoBuffer buffer = IoBuffer.allocate(length);
		buffer.put(head.getBuffer());
		buffer.put(operateResult);
		int oldPosition = buffer.position();
		if (reserve != null) {
			buffer.put(reserve.getBytes());
		}
		// Stepping a fixed 8 bytes keeps the total at 29 even when reserve is null.
		buffer.position(oldPosition+8);
		return buffer.flip();
	}

	@Override
	public void parseBody(IoBuffer ioBuffer) throws IOException {
		operateResult = ioBuffer.get();
		reserve = ioBuffer.getString(8, MessageUtil.gbkDecoder);
	}
	
	public void setOperateResult(byte result){
		this.operateResult = result;
	}
	
	public byte getOperateResult(){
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
		return "DeliverResponseMessage [head=" + head + ",operateResult="+operateResult+", reserve=" + reserve
				+ "]";
	}
	
	

}
