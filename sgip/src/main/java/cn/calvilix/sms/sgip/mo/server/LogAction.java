/*
 * Action that logs any message it receives at info level, prefixed with Rec.
 */
package cn.calvilix.sms.sgip.mo.server;

import cn.calvilix.sms.sgip.message.SgipMessage;

import org.apache.log4j.Logger;

public class LogAction implements Action
{
	private static final Logger log = Logger.getLogger(LogAction.class);
	
	public void execute(SgipMessage message)
	{
		log.info("Rec "+message);
	}
}
