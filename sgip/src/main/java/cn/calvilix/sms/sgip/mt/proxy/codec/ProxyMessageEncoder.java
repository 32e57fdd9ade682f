/*
 * Serializes each outgoing ProxyMessage into its own wire buffer and writes it to the MINA encoder
 * output, flushing after every message.
 */
package cn.calvilix.sms.sgip.mt.proxy.codec;

import cn.calvilix.sms.sgip.mt.proxy.message.ProxyMessage;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class ProxyMessageEncoder extends ProtocolEncoderAdapter {
	public void encode(IoSession session,Object object, ProtocolEncoderOutput out) throws Exception {
		// Any object that is not a ProxyMessage fails here with a ClassCastException.
		ProxyMessage message = (ProxyMessage) object;
		IoBuffer buffer = message.getBuffer();
		
		out.write(buffer);
        out.flush();
	}
}
