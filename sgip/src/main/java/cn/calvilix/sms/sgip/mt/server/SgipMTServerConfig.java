/*
 * Loads /sgipMTServer.properties once at class initialization and gives the same configuration
 * object to every caller.
 */
package cn.calvilix.sms.sgip.mt.server;

import cn.calvilix.sms.sgip.SgipConfig;

import org.apache.commons.configuration.CompositeConfiguration;

/**
 * Server调用的配置读取
 * 
 */
public class SgipMTServerConfig {
	private static CompositeConfiguration config = SgipConfig
			.load("/sgipMTServer.properties");

	public static CompositeConfiguration getConfig() {
		return config;
	}

}
