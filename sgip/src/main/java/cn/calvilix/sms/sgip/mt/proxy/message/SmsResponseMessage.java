/*
 * Represents the proxy's reply, a fixed 29-byte frame made of a 20-byte head, one result byte and
 * an 8-byte reserve field. It can be written for MINA and parsed from either a MINA IoBuffer or a
 * plain ByteBuffer.
 */
package cn.calvilix.sms.sgip.mt.proxy.message;

import cn.calvilix.sms.sgip.codec.MessageUtil;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

public class SmsResponseMessage extends ProxyMessage{
	public static final int COMMAND_ID = 0x90000001;
	
	private byte operateResult;
	private String reserve;
	
	public IoBuffer getBuffer(){
		if(head == null) head = new Head();
		head.setCommandId(COMMAND_ID);
		head.setMessageLength(29);
		IoBuffer buffer = IoBuffer.allocate(29);
		buffer.put(head.getBuffer());
		buffer.put(operateResult);
		int oldPosition = buffer.position();
		if(reserve != null)
			buffer.put(reserve.getBytes());
		// Moving 8 bytes past the result leaves the reserve zero-padded, so the flipped buffer is
		// exactly 29 bytes.
		buffer.position(oldPosition+8);
		return buffer.flip();
	}
	
	public void parseBody(IoBuffer ioBuffer) throws IOException{
		operateResult = ioBuffer.get();
		reserve = ioBuffer.getString(8,MessageUtil.gbkDecoder);
	}
	
	public void parseBody(ByteBuffer byteBuffer) throws IOException{
		operateResult = byteBuffer.get();
		byte[] bytes = new byte[8];
		byteBuffer.get(bytes);
		// Decoded with the platform default charset; trim drops the trailing NUL padding.
		reserve = new String(bytes).trim();
	}
	public void setOperateResult(byte result){
		operateResult = result;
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
	
	public String toString(){
		return "SmsResponseMessage [head="+head+", operateResult="+operateResult+", reserve="+reserve+"]";
	}

}
