/*
 * MINA encoder that serialises an outgoing SgipMessage with its own getBuffer and flushes it at
 * once; any other object type fails the cast with ClassCastException.
 */
package cn.calvilix.sms.sgip.codec;

import cn.calvilix.sms.sgip.message.SgipMessage;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class SgipMessageEncoder extends ProtocolEncoderAdapter {

	@Override
	public void encode(IoSession session, Object object,
		ProtocolEncoderOutput out) throws Exception {
		SgipMessage message = (SgipMessage)object;
		IoBuffer buffer = message.getBuffer();
		out.write(buffer);
		out.flush();
	}

}
