/*
 * Models the request that carries an SMS through the proxy and converts it to and from its binary
 * frame. Both writers place the same fields after a 20-byte head: a 21-byte access number, a
 * one-byte count, 21 bytes per phone number, a 16-byte schedule time, a 4-byte content length, the
 * content and an 8-byte reserve. The head is written last, once the total length is known.
 * parseBody reads the same widths back after the decoder has parsed the head.
 */
package cn.calvilix.sms.sgip.mt.proxy.message;

import cn.calvilix.sms.sgip.codec.MessageUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.apache.mina.core.buffer.IoBuffer;

public class SmsMessage extends ProxyMessage{
	public static final int COMMAND_ID = 0x10000001;
	
	private String extendPort;
	private byte userCount;
	private String[] userNumber;
	private String scheduleTime;
	private int messageLength;
	private byte[] messageContent;
	private String reserve;
	
	public IoBuffer getBuffer(){
		// Starts at 200 bytes and grows as needed, since the frame size depends on the number
		// count and the content length.
		IoBuffer buffer = IoBuffer.allocate(200).setAutoExpand(true);
		// The first 20 bytes are left empty for the head, which is filled in at the end.
		buffer.position(20);
		int oldPosition = buffer.position();
		buffer.put(extendPort.getBytes());
		// Strings are written in the platform default charset, and moving to the field start plus
		// 21 leaves short values zero-padded.
		buffer.position(oldPosition+21);
		
		// The count is always taken from the array, so any value given to setUserCount is replaced
		// before writing.
		userCount = (byte) userNumber.length;
		buffer.put(userCount);
		for(int i=0;i<userNumber.length;i++){
			oldPosition = buffer.position();
			buffer.put(userNumber[i].getBytes());
			buffer.position(oldPosition+21);
		}
		
		oldPosition = buffer.position();
		if(scheduleTime != null)
			buffer.put(scheduleTime.getBytes());
		buffer.position(oldPosition+16);
		
		messageLength = messageContent.length;
		buffer.putInt(messageLength);
		buffer.put(messageContent);
		
		oldPosition = buffer.position();
		if(reserve != null)
			buffer.put(reserve.getBytes());
		buffer.position(oldPosition+8);
		
		oldPosition = buffer.position();
		if(head == null) head = new Head();
		head.setCommandId(COMMAND_ID);
		// The end position is the whole frame size, head included, and it becomes the head's
		// length field.
		head.setMessageLength(oldPosition);
		buffer.position(0);
		buffer.put(head.getBuffer());
		buffer.position(oldPosition);
		
		return buffer.flip();
	}
	
	public byte[] getBytes(){
		userCount = (byte) userNumber.length;
		// Exact frame size: 20 head + 21 access number + 1 count + 16 schedule + 4 length + 8
		// reserve = 70, plus 21 per number and the content. One number and 10 content bytes give
		// 101.
		int length = 70+userCount*21+messageContent.length;
		ByteBuffer buffer = ByteBuffer.allocate(length);
		buffer.position(20);
		int oldPosition = buffer.position();
		buffer.put(extendPort.getBytes());
		buffer.position(oldPosition+21);
		
		buffer.put(userCount);
		for(int i=0;i<userNumber.length;i++){
			oldPosition = buffer.position();
			buffer.put(userNumber[i].getBytes());
			buffer.position(oldPosition+21);
		}
		
		oldPosition = buffer.position();
		if(scheduleTime != null)
			buffer.put(scheduleTime.getBytes());
		buffer.position(oldPosition+16);
		
		messageLength = messageContent.length;
		buffer.putInt(messageLength);
		buffer.put(messageContent);
		
		oldPosition = buffer.position();
		if(reserve != null)
			buffer.put(reserve.getBytes());
		buffer.position(oldPosition+8);
		
		oldPosition = buffer.position();
		if(head == null) head = new Head();
		head.setCommandId(COMMAND_ID);
		head.setMessageLength(oldPosition);
		buffer.position(0);
		buffer.put(head.getBytes());
		buffer.position(oldPosition);
		
		return buffer.array();
	}
	
	public void parseBody(IoBuffer ioBuffer) throws IOException{
		extendPort = ioBuffer.getString(21,MessageUtil.gbkDecoder);
		
		userCount = ioBuffer.get();
		// The count byte is signed, so values over 127 arrive negative and are rejected, as are
		// counts whose numbers would not fit in the remaining bytes.
		if (userCount < 0 || userCount * 21 > ioBuffer.remaining()) {
			throw new IOException("invalid user count: " + userCount);
		}
		userNumber = new String[userCount];
		for(int i=0;i<userCount;i++){
			userNumber[i] = ioBuffer.getString(21,MessageUtil.gbkDecoder);
		}
		
		scheduleTime = ioBuffer.getString(16,MessageUtil.gbkDecoder);
		messageLength = ioBuffer.getInt();
		// The declared content length must fit in the buffer before an array of that size is
		// allocated.
		if (messageLength < 0 || messageLength > ioBuffer.remaining()) {
			throw new IOException("invalid message length: " + messageLength);
		}
		messageContent = new byte[messageLength];
		ioBuffer.get(messageContent);
		
		reserve = ioBuffer.getString(8,MessageUtil.gbkDecoder);
	}
	public String getExtendPort() {
		return extendPort;
	}
	public void setExtendPort(String extendPort) {
		this.extendPort = extendPort;
	}
	public byte getUserCount() {
		return userCount;
	}
	public void setUserCount(byte userCount) {
		this.userCount = userCount;
	}
	public String[] getUserNumber() {
		return userNumber;
	}
	public void setUserNumber(String[] userNumber) {
		this.userNumber = userNumber;
	}
	public String getScheduleTime() {
		return scheduleTime;
	}
	public void setScheduleTime(String scheduleTime) {
		this.scheduleTime = scheduleTime;
	}
	public int getMessageLength() {
		return messageLength;
	}
	public void setMessageLength(int messageLength) {
		this.messageLength = messageLength;
	}
	public byte[] getMessageContent() {
		return messageContent;
	}
	public void setMessageContent(byte[] messageContent) {
		this.messageContent = messageContent;
	}
	public String getReserve() {
		return reserve;
	}
	public void setReserve(String reserve) {
		this.reserve = reserve;
	}
	public String toString(){
		try{
			return "SmsMessage [head="+head+",extendPort="+extendPort+",messageLength="+messageLength+",messageContent="+new String(messageContent,"GBK")+",reserve="+reserve+"]";
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		return null;
	}
}
