/*
 * A MINA LoggingFilter under its own type, built with either the default logger name or a given
 * one.
 */
package cn.calvilix.sms.sgip.filter;

import org.apache.mina.filter.logging.LoggingFilter;

/**
 * SGIP会话的日志过滤器，各事件的日志级别由调用方设置
 */
public class SGIPLoggingFilter extends LoggingFilter {

	public SGIPLoggingFilter() {
		super();
	}

	public SGIPLoggingFilter(String name) {
		super(name);
	}

}
