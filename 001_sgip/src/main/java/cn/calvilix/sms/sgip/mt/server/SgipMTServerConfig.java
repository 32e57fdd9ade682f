package cn.calvilix.sms.sgip.mt.server;

import java.net.URLDecoder;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.apache.log4j.Logger;

/**
 * Server调用的配置读取
 * 
 */
public class SgipMTServerConfig {
	private static final Logger log = Logger
			.getLogger(SgipMTServerConfig.class);
	private static CompositeConfiguration config;

	static {
		try {
			config = new CompositeConfiguration();
			String propsFileName = SgipMTServerConfig.class
					.getResource("/sgipMTServer.properties").getFile();
			// 解码文件路径中的转义字符
			propsFileName = URLDecoder.decode(propsFileName, "utf-8");
			PropertiesConfiguration propsConfig = new PropertiesConfiguration();
			propsConfig.load(propsFileName);
			// 设置自动加载策略
			FileChangedReloadingStrategy propsReload = new FileChangedReloadingStrategy();
			// 设置加载间隔
			propsReload.setRefreshDelay(1000 * 10);
			propsConfig.setReloadingStrategy(propsReload);
			config.addConfiguration(propsConfig);
		} catch (Exception ex) {
			log.error("", ex);
		}
	}

	public static CompositeConfiguration getConfig() {
		return config;
	}

}
