/*
 * Callback that the server handler gives each received deliver or report message.
 */
package cn.calvilix.sms.sgip.mo.server;

import cn.calvilix.sms.sgip.message.SgipMessage;

public interface Action {
	public void execute(SgipMessage message);
}
