/*
 * Unbind response carried by the head alone: the encoded form is the 20-byte head with the
 * response command id, and parseBody consumes no bytes.
 */
package cn.calvilix.sms.sgip.message;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

public class UnBindResponseMessage extends SgipMessage
{
	public static final int COMMAND_ID = 0x80000002;
	
	@Override
	public IoBuffer getBuffer()
	{
		if(head==null) head = new Head();
		head.setCommandId(COMMAND_ID);
		head.setMessageLength(20);
		return head.getBuffer();
	}

	@Override
	public void parseBody(IoBuffer msg) throws IOException {
		
	}

	@Override
	public String toString() {
		return "UnBindResponseMessage [head=" + head + "]";
	}
	
	
}
