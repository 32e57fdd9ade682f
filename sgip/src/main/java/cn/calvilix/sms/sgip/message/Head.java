/*
 * The 20-byte SGIP header shared by every message: length, command id and a three-int flow id,
 * each written as a big-endian int by IoBuffer's default order.
 */
package cn.calvilix.sms.sgip.message;

import cn.calvilix.sms.sgip.codec.MessageUtil;

import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;

public class Head {
	private int messageLength;
	private int commandId;
	private int[] flowId;
	
	public IoBuffer getBuffer(){
		// 消息头固定20字节
		IoBuffer ioBuffer = IoBuffer.allocate(20);
		ioBuffer.putInt(messageLength);
		ioBuffer.putInt(commandId);
		// A head without a flow id gets a fresh one on first encode and keeps it, so encoding the
		// same message twice reuses the id.
		if (flowId == null) {
			flowId = MessageUtil.getFlowId();
		}
		ioBuffer.putInt(flowId[0]);
		ioBuffer.putInt(flowId[1]);
		ioBuffer.putInt(flowId[2]);
		return ioBuffer.flip();
	}
	
	public void parse(IoBuffer ioBuffer){
		messageLength = ioBuffer.getInt();
		commandId = ioBuffer.getInt();
		flowId = new int[3];
		flowId[0] = ioBuffer.getInt();
		flowId[1] = ioBuffer.getInt();
		flowId[2] = ioBuffer.getInt();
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

	@Override
	public String toString() {
		return "Head [messageLength=" + messageLength + ",commandId=0x"
				+ Integer.toHexString(commandId) + ",flowId=" + Arrays.toString(flowId) + "]";
	}
	
	/**
	 * 把流水号以字符串的格式返回。该字符串长度不固定
	 * @return
	 */
	public String getStrFlowId(){
		if (flowId != null && flowId.length == 3) {
			// Digits are joined without separators, so [3000, 1231235959, 7] becomes
			// "300012312359597" and the length varies with the values.
			StringBuilder sb = new StringBuilder(12);
			sb.append(flowId[0]);
			sb.append(flowId[1]);
			sb.append(flowId[2]);
			return sb.toString();
		}else{
			return null;
		}
	}
	
}
