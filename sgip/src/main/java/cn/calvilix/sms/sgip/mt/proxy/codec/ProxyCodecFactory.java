/*
 * Gives MINA the proxy-protocol encoder and decoder. Each factory creates one encoder and one
 * decoder when it is built, and returns the same two objects for every session that asks.
 */
package cn.calvilix.sms.sgip.mt.proxy.codec;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

/**
 * 代理报文的编解码工厂
 */
public class ProxyCodecFactory implements ProtocolCodecFactory {

	private final ProtocolEncoder encoder = new ProxyMessageEncoder();
	private final ProtocolDecoder decoder = new ProxyMessageDecoder();

	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		return encoder;
	}

	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		return decoder;
	}

}
