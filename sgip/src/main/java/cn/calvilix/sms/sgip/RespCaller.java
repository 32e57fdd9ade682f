/*
 * Turns a decoded SGIP response into a byte result code for a caller that runs it as a Callable.
 * setRespMessage must be called before call(). call() then switches on the header's command id and
 * casts the message to the matching response class, so the id and the object's class have to
 * agree.
 */
package cn.calvilix.sms.sgip;

import cn.calvilix.sms.sgip.message.BindResponseMessage;
import cn.calvilix.sms.sgip.message.DeliverResponseMessage;
import cn.calvilix.sms.sgip.message.Head;
import cn.calvilix.sms.sgip.message.ReportResponseMessage;
import cn.calvilix.sms.sgip.message.SgipMessage;
import cn.calvilix.sms.sgip.message.SubmitResponseMessage;
import cn.calvilix.sms.sgip.message.UnBindResponseMessage;

import java.util.concurrent.Callable;

import org.apache.log4j.Logger;

public class RespCaller implements Callable<Byte> {
	private static final Logger log = Logger.getLogger(RespCaller.class);
	private SgipMessage respMessage;
	
	@Override
	public Byte call() throws Exception {
		//结果码
		byte result = -99;
		Head head = respMessage.getHead();
		switch (head.getCommandId()) {
		case BindResponseMessage.COMMAND_ID:
			result = ((BindResponseMessage)respMessage).getOperateResult();
			break;
		case UnBindResponseMessage.COMMAND_ID://UnBind响应
			// This branch reads no field from the message and yields -100, the same code as an
			// unknown command id.
			result = -100;
			break;
		case SubmitResponseMessage.COMMAND_ID://Submit响应
			result = ((SubmitResponseMessage)respMessage).getOperateResult();
			break;
		case DeliverResponseMessage.COMMAND_ID:
			result = ((DeliverResponseMessage)respMessage).getOperateResult();
			break;
		case ReportResponseMessage.COMMAND_ID:
			result = ((ReportResponseMessage)respMessage).getOperateResult();
			break;
		default:
			result = -100;
			break;
		}
		log.trace("result="+result);
		return result;
	}

	public void setRespMessage(SgipMessage respMessage) {
		this.respMessage = respMessage;
	}
	
	
}
