package cn.calvilix.sms.sgip.mt.proxy.message;

import java.io.IOException;
import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;

public class UnknowMessage extends ProxyMessage{

	private byte[] body;
	@Override
	public IoBuffer getBuffer() {
		return null;
	}

	@Override
	public void parseBody(IoBuffer ioBuffer) throws IOException {
		// The head length covers the whole frame, and the head is already read, so the body is
		// the rest of it; it must fit within the remaining bytes or parsing is rejected.
		int length = head.getMessageLength() - 20;
		if (length < 0 || length > ioBuffer.remaining()) {
			throw new IOException("invalid message length: " + length);
		}
		body = new byte[length];
		ioBuffer.get(body);
	}
	
	public String toString(){
		return "UnknowCommand [body="+Arrays.toString(body)+", head="+head+"]";
	}

}
