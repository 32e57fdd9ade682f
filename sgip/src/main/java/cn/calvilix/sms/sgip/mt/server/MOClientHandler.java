/*
 * Handles events on MOClient's gateway session: it records activity time, closes the session on an
 * UnBind response and hands every other response to the waiting sender. A response is matched by
 * flow id to the RespCaller and FutureTask that MOClient stored as session attributes, and running
 * the task completes the sender's blocked get. On idle it asks the gateway to unbind, and the
 * gateway's reply then closes the session.
 */
package cn.calvilix.sms.sgip.mt.server;

import cn.calvilix.sms.sgip.RespCaller;
import cn.calvilix.sms.sgip.message.SgipMessage;
import cn.calvilix.sms.sgip.message.UnBindMessage;
import cn.calvilix.sms.sgip.message.UnBindResponseMessage;

import java.util.concurrent.FutureTask;

import org.apache.log4j.Logger;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 * 客户端消息处理器
 */
public class MOClientHandler extends IoHandlerAdapter {

	private static final Logger log = Logger.getLogger(MOClientHandler.class);
	private MOClient client;

	public void sessionOpened(IoSession session) {
		// client is set only here, so messageSent relies on sessionOpened having run first.
		client = MOClient.getInstance();
		client.setLastUseTime(System.currentTimeMillis());
		log.info("Remote:" + session.getRemoteAddress() + ",id="
				+ session.getId());
	}

	public void sessionClosed(IoSession session)
			throws Exception {
		log.info("Remote:" + session.getRemoteAddress() + ",id="
				+ session.getId());
	}

	public void messageSent(IoSession session, Object object) throws Exception {
		client.setLastUseTime(System.currentTimeMillis());
	}

	public void messageReceived(IoSession session, Object object)
			throws Exception {
		// 收到服务器发来的消息
		SgipMessage message = (SgipMessage) object;
		// 如果是服务器要求断开
		if (message.getHead().getCommandId() == UnBindResponseMessage.COMMAND_ID) {
			// Waits for the close to finish, so a later getSession sees the session disconnected
			// and reconnects.
			try {
				CloseFuture closeFuture = session.close(true);
				closeFuture.awaitUninterruptibly();
			} catch (Exception e) {
				log.error("", e);
			}
			log.info("Session closed!" + !session.isConnected() + ",id="
					+ session.getId());
			return;
		}
		String flowId = message.getHead().getStrFlowId();
		RespCaller call = (RespCaller) session
				.removeAttribute("Call" + flowId);
		// A response can arrive before MOClient registers its caller, which happens only after the
		// write completes, so the lookup is retried once after 100 ms.
		if (call == null) {
			Thread.sleep(100);
			call = (RespCaller) session.removeAttribute("Call" + flowId);
		}
		@SuppressWarnings("unchecked")
		FutureTask<Byte> f = (FutureTask<Byte>) session.removeAttribute("Future"
				+ flowId);
		if ((call == null) || (f == null)) {
			log.warn("Fail to get caller." + message);
		} else {
			call.setRespMessage(message);
			// Running the task on this thread computes the result from the response and wakes the
			// sender's get.
			f.run();
		}
	}

	public void sessionIdle(IoSession session, IdleStatus idleStatus)
			throws Exception {
		UnBindMessage unBind = new UnBindMessage();
		session.write(unBind);
		log.info("Write:" + unBind + ",id=" + session.getId());
	}

}
