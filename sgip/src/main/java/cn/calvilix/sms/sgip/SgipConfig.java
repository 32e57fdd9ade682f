/*
 * Loads a classpath properties file into a composite configuration that rereads the file when it
 * changes. It keeps the one built from sgip.properties for every caller to share.
 */
package cn.calvilix.sms.sgip;

import java.net.URLDecoder;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.reloading.FileChangedReloadingStrategy;
import org.apache.log4j.Logger;

/**
 * MO服务端、MT客户端及代理服务调用的配置读取
 * 
 */
public class SgipConfig {
	private static final Logger log = Logger.getLogger(SgipConfig.class);
	/**
	 * Built once, when the class is first used. Every getConfig caller shares this same object and
	 * may change it.
	 */
	private static CompositeConfiguration config = load("/sgip.properties");

	/**
	 * 读取classpath下的属性文件，文件修改后自动重新加载
	 * @param resource 属性文件名，如"/sgip.properties"
	 */
	public static CompositeConfiguration load(String resource) {
		CompositeConfiguration config = new CompositeConfiguration();
		try {
			// If the resource is absent, getResource returns null and this call throws. The error
			// is then logged and an empty composite is returned.
			String propsFileName = SgipConfig.class.getResource(resource)
					.getFile();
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
			log.error(resource, ex);
		}
		return config;
	}

	public static CompositeConfiguration getConfig() {
		return config;
	}

}
