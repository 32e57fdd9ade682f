/*
 * Holds the 20-byte frame head shared by all proxy messages: total frame length, command id and a
 * three-int flow id. It writes itself to a MINA IoBuffer or a byte array and parses from either
 * buffer type, so the socket client and the MINA codec use one layout.
 */
package cn.calvilix.sms.sgip.mt.proxy.message;

import cn.calvilix.sms.sgip.mt.proxy.codec.MessageUtil;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;

public class Head {

	private int messageLength;
	private int commandId;
	
	private int[] flowId;
	
	public IoBuffer getBuffer(){
		IoBuffer ioBuffer = IoBuffer.allocate(20);
		ioBuffer.putInt(messageLength);
		ioBuffer.putInt(commandId);
		// A flow id is drawn only when none is set, so a head keeps the same id across repeated
		// writes, and a parsed head writes back the id it received.
		if(flowId == null)
			flowId = MessageUtil.getFlowId();
		ioBuffer.putInt(flowId[0]);
		ioBuffer.putInt(flowId[1]);
		ioBuffer.putInt(flowId[2]);
		// Flipped so the caller can copy the 20 written bytes straight into a frame.
		return ioBuffer.flip();
	}
	
	public byte[] getBytes(){
		ByteBuffer ioBuffer = ByteBuffer.allocate(20);
		ioBuffer.putInt(messageLength);
		ioBuffer.putInt(commandId);
		if(flowId == null)
			flowId = MessageUtil.getFlowId();
		ioBuffer.putInt(flowId[0]);
		ioBuffer.putInt(flowId[1]);
		ioBuffer.putInt(flowId[2]);
		return ioBuffer.array();
	}
	
	public void parse(IoBuffer ioBuffer){
		messageLength 	= ioBuffer.getInt();
		commandId 		= ioBuffer.getInt();
		flowId = new int[3];
		flowId[0] = ioBuffer.getInt();
		flowId[1] = ioBuffer.getInt();
		flowId[2] = ioBuffer.getInt();
	}
	
	public void parse(ByteBuffer byteBuffer){
		messageLength 	= byteBuffer.getInt();
		commandId 		= byteBuffer.getInt();
		flowId = new int[3];
		flowId[0] = byteBuffer.getInt();
		flowId[1] = byteBuffer.getInt();
		flowId[2] = byteBuffer.getInt();
	}
	
	public int getMessageLength() {
		return messageLength;
	}
	public void setMessageLength(int messageLength) {
		this.messageLength = messageLength;
	}
	public int getCommandId() {
		return commandId;
	}
	public void setCommandId(int commandId) {
		this.commandId = commandId;
	}
	public int[] getFlowId() {
		return flowId;
	}
	public void setFlowId(int[] flowId) {
		this.flowId = flowId;
	}
	public String toString(){
		return "Head [messageLength="+messageLength+",commandId=0x"+Integer.toHexString(commandId)+",flowId="+Arrays.toString(flowId)+"]";
	}
	
	/**
	 * Joins the three parts as decimal text with no separators, so [3, 1231235959, 7] gives
	 * "312312359597"; returns null unless exactly three parts are set.
	 */
	public String getStrFlowId(){
		if(flowId != null && flowId.length == 3){
			StringBuilder sb = new StringBuilder(12);
			sb.append(flowId[0]);
			sb.append(flowId[1]);
			sb.append(flowId[2]);
			return sb.toString();
		}
		return null;
	}
}
