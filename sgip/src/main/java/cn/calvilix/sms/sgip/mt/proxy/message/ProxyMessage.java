/*
 * Base of the proxy messages: parse stores the already-read head before parseBody runs, so
 * subclasses can use head fields such as the frame length while reading the body.
 */
package cn.calvilix.sms.sgip.mt.proxy.message;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

public abstract class ProxyMessage {
	protected Head head;

	public abstract IoBuffer getBuffer();
	
	public void parse(Head head, IoBuffer ioBuffer) throws IOException {
			this.setHead(head);
			this.parseBody(ioBuffer);
	}
	
	public void setHead(Head head) {
		this.head = head;
	}
	 
	public Head getHead() {
		return head;
	}
	
	public abstract void parseBody(IoBuffer ioBuffer) throws IOException;
}
