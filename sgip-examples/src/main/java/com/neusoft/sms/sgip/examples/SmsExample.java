/*
 * Starts the MO server and MT client singletons, sends one text message, logs the flow id and
 * result of each returned SendResult, waits ten seconds, then disposes both singletons.
 */
package com.neusoft.sms.sgip.examples;

import cn.calvilix.sms.sgip.message.SendResult;
import cn.calvilix.sms.sgip.mo.server.MOServer;
import cn.calvilix.sms.sgip.mt.client.MTClient;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class SmsExample {
	private static final Logger log = Logger.getLogger(SmsExample.class);

	public static void main(String[] args) {
		// Obtaining the instance starts the MO server
		MOServer.getInstance();
		MTClient client = MTClient.getInstance();

		SendResult[] results = client.sendMessage("8613000000001", "再来一条测试短信 888 666");
		for (SendResult result : results) {
			log.info("发送短信，短信序号为：" + Arrays.toString(result.getFlowId()) + "发送结果:" + result.getResult());
		}

		try {
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			// An interrupt is only printed, so both dispose calls still run afterwards.
			e.printStackTrace();
		}
		MOServer.getInstance().dispose();
		MTClient.getInstance().dispose();
	}

}
