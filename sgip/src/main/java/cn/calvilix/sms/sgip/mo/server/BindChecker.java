/*
 * Checks a bind request's login name and password against configured values, returning 0 on a
 * match and 1 otherwise.
 */
package cn.calvilix.sms.sgip.mo.server;

import cn.calvilix.sms.sgip.SgipConfig;
import cn.calvilix.sms.sgip.message.BindMessage;

import org.apache.log4j.Logger;

public class BindChecker {
	
	private static final Logger log = Logger.getLogger(BindChecker.class);
	
	/**
	 * 验证客户机发过来的bind请求.
	 * @param message
	 * @return
	 */
	public static byte checkBindMessage(BindMessage message)
	{
		byte result = -1;
		String loginName = SgipConfig.getConfig().getString("sgip_mo_login_name","");
		String loginPasswd = SgipConfig.getConfig().getString("sgip_mo_login_password","");
		log.debug("[Config:loginName="+loginName+",loginPasswd=******]");

		// Both values must match exactly; the initial -1 is always overwritten, so only 0 or 1 is
		// returned.
		if(loginName.equals(message.getLoginName())&&loginPasswd.equals(message.getLoginPassword()))
		{
			result=0;
		}else{
			log.warn(message+".[Config:loginName="+loginName+",loginPasswd=******]");
			result=1;
		}
		return result;
	}
	
	
}
