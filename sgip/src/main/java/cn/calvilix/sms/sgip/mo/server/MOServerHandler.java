/*
 * Handles each SGIP session on the receiving side. A bind is checked against configured
 * credentials and answered with the result; success marks the session bound, failure closes it
 * once the response is flushed. Deliver and report messages on an unbound session close it at
 * once; on a bound one they are acknowledged with result 0 and then passed to the Action classes
 * named in config. An unbind is answered and the session closed; idle sessions and exceptions
 * close it immediately.
 */
package cn.calvilix.sms.sgip.mo.server;

import cn.calvilix.sms.sgip.SgipConfig;
import cn.calvilix.sms.sgip.message.BindMessage;
import cn.calvilix.sms.sgip.message.BindResponseMessage;
import cn.calvilix.sms.sgip.message.DeliverMessage;
import cn.calvilix.sms.sgip.message.DeliverResponseMessage;
import cn.calvilix.sms.sgip.message.Head;
import cn.calvilix.sms.sgip.message.ReportMessage;
import cn.calvilix.sms.sgip.message.ReportResponseMessage;
import cn.calvilix.sms.sgip.message.UnBindMessage;
import cn.calvilix.sms.sgip.message.UnBindResponseMessage;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.log4j.Logger;
import org.apache.mina.core.future.CloseFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.AttributeKey;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

public class MOServerHandler extends IoHandlerAdapter {

	private static final Logger log = Logger.getLogger(MOServerHandler.class);

	/**
	 * Session attribute set to TRUE only after a successful bind; isBound reads it.
	 */
	private static final AttributeKey BOUND = new AttributeKey(MOServerHandler.class, "bound");

	private CompositeConfiguration config = SgipConfig.getConfig();

	private Action deliverAction;
	private Action reportAction;

	public MOServerHandler() {
		String deliverActionClass = config.getString("sgip_mo_deliver_action_class");
		String reportActionClass = config.getString("sgip_mo_report_action_class");

		try {
			// Actions are loaded by class name and built with a no-arg constructor; a blank or
			// missing key leaves that action null, and a load failure is only logged, so messages
			// are still acknowledged but not passed on. Both share one try, so a failure on the
			// deliver class also skips the report class.
			if (deliverActionClass != null && !"".equals(deliverActionClass)) {
				Class deliverClass = Class.forName(deliverActionClass);
				deliverAction = (Action) deliverClass.newInstance();
			}
			if (reportActionClass != null && !"".equals(reportActionClass)) {
				Class reportClass = Class.forName(reportActionClass);
				reportAction = (Action) reportClass.newInstance();
			}

		} catch (ClassNotFoundException e) {
			log.info("", e);
		} catch (InstantiationException e) {
			log.info("", e);
		} catch (IllegalAccessException e) {
			log.info("", e);
		}

		if (deliverAction != null) {
			log.info("DeliverActionClass=" + deliverAction.getClass());
		} else {
			log.warn("DeliverActionClass=null");
		}
		if (reportAction != null) {
			log.info("ReportActionClass=" + reportAction.getClass());
		} else {
			log.warn("ReportActionClass=null");
		}
	}

	@Override
	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		log.error("Remote:" + session.getRemoteAddress(), cause);
		// close(true) drops the session without flushing pending writes.
		session.close(true);
	}

	@Override
	public void sessionOpened(IoSession session) {
		log.info("Remote:" + session.getRemoteAddress());
	}

	public void sessionClosed(IoSession session)
			throws Exception {
		log.info("Remote:" + session.getRemoteAddress());
	}

	@Override
	public void messageSent(IoSession session, Object object) throws Exception {

	}

	@Override
	public void messageReceived(IoSession session, Object object)
			throws Exception {
		if (object instanceof BindMessage) {
			BindMessage message = (BindMessage) object;
			// The response reuses the request's flow id so it pairs with that bind.
			byte operateResult = BindChecker.checkBindMessage(message);
			BindResponseMessage bindResp = new BindResponseMessage();
			Head head = new Head();
			head.setFlowId(message.getHead().getFlowId());
			bindResp.setHead(head);
			bindResp.setOperateResult(operateResult);
			session.write(bindResp);
			log.info("write:" + bindResp);

			if (operateResult != 0) {
				// A failed bind on an already bound session also clears its bound mark.
				session.removeAttribute(BOUND);
				log.warn("CheckBindMessage fail!OperateResult=" + operateResult);
				// close(false) lets the queued bind response be written first; the wait blocks
				// this pool thread until the close completes.
				CloseFuture closeFuture = session.close(false);
				closeFuture.awaitUninterruptibly();
				log.info("Session closed!" + (!session.isConnected()));
			} else {
				session.setAttribute(BOUND, Boolean.TRUE);
			}

		} else if ((object instanceof DeliverMessage || object instanceof ReportMessage)
				&& !isBound(session)) {
			// A deliver or report before a successful bind closes the session at once with no
			// response.
			log.warn("Message before bind, Remote:" + session.getRemoteAddress() + " " + object);
			CloseFuture closeFuture = session.close(true);
			closeFuture.awaitUninterruptibly();
			log.info("Session closed!" + (!session.isConnected()));

		} else if (object instanceof DeliverMessage) {
			DeliverMessage message = (DeliverMessage) object;
			DeliverResponseMessage deliverResp = new DeliverResponseMessage();
			Head head = new Head();
			head.setFlowId(message.getHead().getFlowId());
			deliverResp.setHead(head);
			// The success reply is written before the action runs, so it never depends on the
			// action's outcome.
			deliverResp.setOperateResult((byte) 0);
			session.write(deliverResp);

			if (deliverAction != null) {
				deliverAction.execute(message);
			}

		} else if (object instanceof ReportMessage) {
			ReportMessage message = (ReportMessage) object;
			ReportResponseMessage reportResp = new ReportResponseMessage();
			Head head = new Head();
			head.setFlowId(message.getHead().getFlowId());
			reportResp.setHead(head);
			reportResp.setOperateResult((byte) 0);
			session.write(reportResp);

			if (reportAction != null) {
				reportAction.execute(message);
			}

		} else if (object instanceof UnBindMessage) {
			// Unbind is accepted whether or not the session is bound.
			UnBindMessage message = (UnBindMessage) object;
			UnBindResponseMessage unBindResp = new UnBindResponseMessage();
			Head head = new Head();
			head.setFlowId(message.getHead().getFlowId());
			unBindResp.setHead(head);
			session.write(unBindResp);

			// Graceful close so the unbind response is flushed first.
			CloseFuture closeFuture = session.close(false);
			closeFuture.awaitUninterruptibly();
			log.info("Session closed!" + (!session.isConnected()));
		}
	}

	private static boolean isBound(IoSession session) {
		// A missing attribute gives null, which is not TRUE, so the session counts as unbound.
		return Boolean.TRUE.equals(session.getAttribute(BOUND));
	}

	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
		// Fires after the idle time set in the server's session config.
		session.close(true);
		log.info("Closeing!");
	}

}
