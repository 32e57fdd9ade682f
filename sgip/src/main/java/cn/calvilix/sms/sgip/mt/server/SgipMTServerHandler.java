/*
 * Answers SGIP requests on the server side: Bind and Submit get a response that carries the
 * request's flow id and result 0, and UnBind gets a response that reuses the request's head. When
 * send_report is 1 and a submission asks for a report, a status report goes back through the
 * shared MOClient, blocking this thread until that call returns. Idle and failing sessions are
 * closed.
 */
package cn.calvilix.sms.sgip.mt.server;

import cn.calvilix.sms.sgip.message.BindMessage;
import cn.calvilix.sms.sgip.message.BindResponseMessage;
import cn.calvilix.sms.sgip.message.Head;
import cn.calvilix.sms.sgip.message.SubmitMessage;
import cn.calvilix.sms.sgip.message.SubmitResponseMessage;
import cn.calvilix.sms.sgip.message.UnBindMessage;
import cn.calvilix.sms.sgip.message.UnBindResponseMessage;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.log4j.Logger;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;

/**
 * MT消息接收处理器<br>
 * 收到消息后回复响应报文，并可按配置通过MO客户端回复状态报告
 */
public class SgipMTServerHandler extends IoHandlerAdapter {

	private static final Logger log = Logger
			.getLogger(SgipMTServerHandler.class);
	/**
	 * Getting the singleton builds MOClient's connector when this handler is created; no gateway
	 * connection opens until the first report.
	 */
	private MOClient moClient = MOClient.getInstance();
	private CompositeConfiguration config = SgipMTServerConfig.getConfig();

	public void sessionOpened(IoSession session) {
		log.info("Remote:" + session.getRemoteAddress());
	}

	public void sessionClosed(IoSession session)
			throws Exception {
		log.info("Remote:" + session.getRemoteAddress());
	}

	public void exceptionCaught(IoSession session, Throwable cause)
			throws Exception {
		log.error("Remote:" + session.getRemoteAddress(), cause);
		session.close(true);
	}

	public void messageSent(IoSession session, Object message) throws Exception {
	}

	public void messageReceived(IoSession session, Object message)
			throws Exception {
		// 操作结果报文标识
		byte result = 0;
		// Every Bind and Submit is accepted with result 0; other message types get no reply.
		if (message instanceof BindMessage) {
			BindResponseMessage resp = new BindResponseMessage();
			Head head = new Head();
			BindMessage bindMsg = (BindMessage) message;
			head.setFlowId(bindMsg.getHead().getFlowId());
			resp.setHead(head);
			resp.setOperateResult(result);
			session.write(resp);
		} else if (message instanceof SubmitMessage) {
			// 收到短信发送包
			SubmitResponseMessage resp = new SubmitResponseMessage();
			Head head = new Head();
			head.setFlowId(((SubmitMessage) message).getHead().getFlowId());
			resp.setHead(head);
			resp.setOperateResult(result);
			// The response is written before the report, so the submitter is answered even while
			// the report call waits up to its timeout.
			session.write(resp);
			SubmitMessage submitMessage = (SubmitMessage) message;
			// 是否回复状态报告
			if (config.getInt("send_report", 0) == 1
					&& submitMessage.getReportFlag() == 1) {
				// The submission's flow id is sent as submitSN, with type, state and error code
				// all 0 and only the first user number; an empty number array throws, and
				// exceptionCaught then closes the session.
				moClient.sendReportMessage(submitMessage.getHead().getFlowId(),
						0, submitMessage.getUserNumber()[0], 0, 0);
			}
		} else if (message instanceof UnBindMessage) {
			UnBindResponseMessage resp = new UnBindResponseMessage();
			resp.setHead(((UnBindMessage) message).getHead());
			session.write(resp);
		}
	}

	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {
		// Reached after 20 s of inactivity, the idle time set in SgipMTServer.work.
		session.close(true);
		log.debug(session.isConnected());
	}
}
