/*
 * Handles the outbound SGIP connection opened by SmsSender and matches gateway responses to
 * pending work through session attributes keyed by flow id. A bind response completes the
 * FutureTask that SmsSender.connect is waiting on. A submit response becomes an SmsResponseMessage
 * written back to the proxy client recorded in a ProxyRequestInfo. An unbind response closes the
 * session. Idle sessions are sent an unbind, and each sent message refreshes the sender's last-use
 * time.
 */
package cn.calvilix.sms.sgip.mt.proxy;

import cn.calvilix.sms.sgip.RespCaller;
import cn.calvilix.sms.sgip.message.BindResponseMessage;
import cn.calvilix.sms.sgip.message.SgipMessage;
import cn.calvilix.sms.sgip.message.SubmitResponseMessage;
import cn.calvilix.sms.sgip.message.UnBindMessage;
import cn.calvilix.sms.sgip.message.UnBindResponseMessage;
import cn.calvilix.sms.sgip.mt.proxy.message.Head;
import cn.calvilix.sms.sgip.mt.proxy.message.SmsResponseMessage;

import java.util.concurrent.FutureTask;

import org.apache.log4j.Logger;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class ProxysSgipClientHandler extends IoHandlerAdapter {

	private static final Logger log = Logger
			.getLogger(ProxysSgipClientHandler.class);

	private SmsSender client;

	@Override
	public void sessionOpened(IoSession session) {
		// The sender is set here, and messageSent depends on it, so it must run before any write.
		client = SmsSender.getInstance();
		client.setLastUseTime(System.currentTimeMillis());
		log.info("Remote:" + session.getRemoteAddress());
	}

	public void sessionClosed(IoSession session)
			throws Exception {
		log.info("Remote:" + session.getRemoteAddress());
	}

	@Override
	public void messageSent(IoSession session, Object object) throws Exception {
	    client.setLastUseTime(System.currentTimeMillis());
	}

	@Override
	public void messageReceived(IoSession session, Object object)
			throws Exception {
		SgipMessage message = (SgipMessage) object;
		log.info(message);

		switch (message.getHead().getCommandId()) {
		// Bind 应答
		case BindResponseMessage.COMMAND_ID: {
			String flowId = message.getHead().getStrFlowId();
			// SmsSender.connect stores these attributes only after the bind write completes, so
			// the response can arrive first. One 100 ms retry covers that race.
			RespCaller caller = (RespCaller) session.removeAttribute("Call"
					+ flowId);
			if (caller == null) {
				Thread.sleep(100);
				caller = (RespCaller) session.removeAttribute("Call" + flowId);
			}
			@SuppressWarnings("unchecked")
			FutureTask<Byte> task = (FutureTask<Byte>) session
					.removeAttribute("Future" + flowId);
			if (caller != null && task != null) {
				caller.setRespMessage(message);
				// Running the task on this thread completes the future that connect() is blocked
				// on in task.get.
				task.run();
			} else {
				log.warn("Fail to get caller." + message);
			}
			break;
		}
		// Unbind 应答
		case UnBindResponseMessage.COMMAND_ID:
			try {
				// close(true) closes at once without flushing pending writes, and this thread
				// waits for the close to finish.
				CloseFuture closeFuture = session.close(true);
				closeFuture.awaitUninterruptibly();
			} catch (Exception e) {
				log.error("", e);
			}
			log.info("Session closed!" + !session.isConnected());
			break;
		// Submit 应答
		case SubmitResponseMessage.COMMAND_ID: {
			String strFlowId = message.getHead().getStrFlowId();
			ProxyRequestInfo info = (ProxyRequestInfo) session
					.removeAttribute(strFlowId);
			if (info != null && info.getClientSession() != null) {
				IoSession clientSession = info.getClientSession();
				SubmitResponseMessage resp = (SubmitResponseMessage) message;
				SmsResponseMessage smsResp = new SmsResponseMessage();
				Head head = new Head();
				// The reply carries the client's original flow id, not the SGIP one, so the client
				// can match it.
				head.setFlowId(info.getProxyFlowId());
				smsResp.setHead(head);
				smsResp.setOperateResult(resp.getOperateResult());
				if (!clientSession.isConnected() || clientSession.isClosing()) {
					log.warn("ClientSession is close!" + smsResp);
				} else {
					clientSession.write(smsResp);
					log.info("Write to client:" + smsResp);
					// close(false) lets the queued response flush first, so each client connection
					// receives one reply and is then closed.
					clientSession.close(false);
				}

			} else {
				log.info("Not requestInfo!FlowId=" + strFlowId);
			}
			break;
		}
		default:
			log.warn(message);
			break;
		}

	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
		UnBindMessage unBind = new UnBindMessage();
		session.write(unBind);
		log.info("Write:" + unBind);
	}
}
