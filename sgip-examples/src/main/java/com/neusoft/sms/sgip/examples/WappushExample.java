/*
 * Starts the MO server and MT client singletons, sends one WAP push through sendWapush, logs the
 * flow id and result of each returned SendResult, waits ten seconds, then disposes both
 * singletons.
 */
package com.neusoft.sms.sgip.examples;

import cn.calvilix.sms.sgip.message.SendResult;
import cn.calvilix.sms.sgip.mo.server.MOServer;
import cn.calvilix.sms.sgip.mt.client.MTClient;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class WappushExample {
	private static final Logger log = Logger.getLogger(WappushExample.class);

	public static void main(String[] args) {
		// Obtaining the instance starts the MO server
		MOServer.getInstance();
		MTClient client = MTClient.getInstance();

		SendResult[] results = client.sendWapush(null, "8613000000002", "www.baidu.com", "wappush测试", null);
		for (SendResult result : results) {
			log.info("发送短信，短信序号为：" + Arrays.toString(result.getFlowId()) + "发送结果:" + result.getResult());
		}

		try {
			// The 10000 ms pause comes before disposal, and an interrupt is only printed, so
			// disposal still runs.
			Thread.sleep(10000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		MOServer.getInstance().dispose();
		MTClient.getInstance().dispose();
	}

}
