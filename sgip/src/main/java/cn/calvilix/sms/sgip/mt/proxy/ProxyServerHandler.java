/*
 * Receives decoded client requests on the proxy's inbound sessions and forwards each SmsMessage to
 * the shared SmsSender together with the client's session. The submit response is later written
 * back to that session. Other events are only logged.
 */
package cn.calvilix.sms.sgip.mt.proxy;

import cn.calvilix.sms.sgip.mt.proxy.message.SmsMessage;

import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class ProxyServerHandler extends IoHandlerAdapter {

	private static final Logger log = Logger
			.getLogger(ProxyServerHandler.class);

	private SmsSender sender = SmsSender.getInstance();

	@Override
	public void sessionOpened(IoSession session) {
		log.info("Remote:" + session.getRemoteAddress());
	}

	public void sessionClosed(IoSession session)
			throws Exception {
		log.info("Remote:" + session.getRemoteAddress());
	}

	@Override
	public void messageSent(IoSession session, Object message) throws Exception {

	}

	@Override
	public void messageReceived(IoSession session, Object object)
			throws Exception {
		log.info(object);
		// Any other decoded object is logged and dropped.
		if (object instanceof SmsMessage) {
			SmsMessage message = (SmsMessage) object;
			sender.sendMessage(message, session);
		}

	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
		log.debug(session.isConnected());
	}
}
