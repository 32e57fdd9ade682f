/*
 * Base for SGIP messages: parse attaches an already decoded head and then lets each subclass read
 * its own body, while getBuffer encodes the whole message.
 */
package cn.calvilix.sms.sgip.message;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

public abstract class SgipMessage{
	protected Head head;

	public abstract IoBuffer getBuffer();

	/***
	 * 解析报文消息，这里不解析head
	 * @param head
	 * @param msg
	 * @throws IOException 
	 */
	public void parse(Head head, IoBuffer msg) throws IOException
	{
		this.setHead(head);
		this.parseBody(msg);
	}
	
	public void setHead(Head head) {
		this.head = head;
	}

	public Head getHead() {
		return head;
	}
	
	public abstract void parseBody(IoBuffer msg) throws IOException;
	
	
}
