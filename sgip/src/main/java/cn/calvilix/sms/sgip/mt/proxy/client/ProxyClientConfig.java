/*
 * Holds the proxy client's settings, read once through SgipConfig.load from
 * sgipProxyClient.properties, with the same reload-on-change behaviour.
 */
package cn.calvilix.sms.sgip.mt.proxy.client;

import cn.calvilix.sms.sgip.SgipConfig;

import org.apache.commons.configuration.CompositeConfiguration;

/**
 * 代理客户端调用的配置读取
 * 
 */
public class ProxyClientConfig {
	private static CompositeConfiguration config = SgipConfig
			.load("/sgipProxyClient.properties");

	public static CompositeConfiguration getConfig() {
		return config;
	}

}
