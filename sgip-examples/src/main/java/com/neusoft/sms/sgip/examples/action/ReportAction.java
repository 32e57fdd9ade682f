/*
 * Action callback that logs report messages by their string form and ignores all other message
 * types.
 */
package com.neusoft.sms.sgip.examples.action;

import cn.calvilix.sms.sgip.message.ReportMessage;
import cn.calvilix.sms.sgip.message.SgipMessage;
import cn.calvilix.sms.sgip.mo.server.Action;

import org.apache.log4j.Logger;

public class ReportAction implements Action {
	private static final Logger log = Logger.getLogger(ReportAction.class);

	public void execute(SgipMessage message) {
		// A null message fails instanceof and is skipped.
		if (message instanceof ReportMessage) {
			log.info("收到Report." + message);
		}
	}

}
