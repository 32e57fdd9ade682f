/*
 * Action callback that logs the content of delivered messages and ignores every other SgipMessage
 * type.
 */
package com.neusoft.sms.sgip.examples.action;

import cn.calvilix.sms.sgip.message.DeliverMessage;
import cn.calvilix.sms.sgip.message.SgipMessage;
import cn.calvilix.sms.sgip.mo.server.Action;

import org.apache.log4j.Logger;

public class DeliverAction implements Action {
	private static final Logger log = Logger.getLogger(DeliverAction.class);

	public void execute(SgipMessage message) {
		// Any other message type, and null, fails this check and has no effect.
		if (message instanceof DeliverMessage) {
			DeliverMessage dMessage = (DeliverMessage) message;
			log.info("收到上行消息。内容为：" + dMessage.getMessageContent());
		}
	}

}
