/*
 * Keeps a message body as raw bytes; it cannot be encoded, since getBuffer returns null.
 */
package cn.calvilix.sms.sgip.message;

import java.io.IOException;
import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;

public class UnknowMessage extends SgipMessage
{
	private byte[] body;
	
	@Override
	public IoBuffer getBuffer() {
		return null;
	}

	@Override
	public void parseBody(IoBuffer msg) throws IOException {
		// Body size is the total length minus the 20-byte head, so 29 gives 9; parse must set the
		// head first.
		body = new byte[head.getMessageLength() - 20];
		msg.get(body);
	}

	@Override
	public String toString() {
		return "UnknowCommand [body=" + Arrays.toString(body) + ", head="
				+ head + "]";
	}
	
	
	
}
