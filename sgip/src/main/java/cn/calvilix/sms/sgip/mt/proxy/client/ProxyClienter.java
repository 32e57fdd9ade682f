/*
 * Sends one SMS request to a proxy over a new blocking socket and returns the proxy's result byte.
 * Each call reads the proxy address, port and read timeout from the shared configuration. It
 * encodes the request with SmsMessage.getBytes, then reads a fixed 29-byte reply and decodes it
 * with Head and the ByteBuffer overload of SmsResponseMessage.parseBody. Network failures are
 * returned as negative codes instead of being thrown.
 */
package cn.calvilix.sms.sgip.mt.proxy.client;

import cn.calvilix.sms.sgip.mt.proxy.message.Head;
import cn.calvilix.sms.sgip.mt.proxy.message.SmsMessage;
import cn.calvilix.sms.sgip.mt.proxy.message.SmsResponseMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.log4j.Logger;

public class ProxyClienter {

	private static final Logger log = Logger.getLogger(ProxyClienter.class);
	/**
	 * Fetched once when the class loads, but the keys themselves are read again on each send.
	 */
	private static CompositeConfiguration config = ProxyClientConfig.getConfig();
	/**
	 * The pattern appends a literal "032+" after the 12-digit yyMMddHHmmss time, giving the
	 * 16-character schedule field written by SmsMessage. It is shared, so each use locks it.
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss032+");
	
	/**
	 * 
	 *	返回值 
	   -1 访问代理客户端配置错误
       -2 访问代理服务错误。连接错误
       -3 访问代理服务错误。超时错误
       -99 发送失败。（具体原因未知）。
       其他值为代理服务返回的结果
	 *	
	 * @param extendPort 接入号
	 * @param userNumber	电话号码
	 * @param content		发送内容
	 * @param scheduleTime	定时发送时间，null为立即发送
	 * @return 返回信息
	 */
	public byte semdMessage(String extendPort,String[] userNumber,String content,Date scheduleTime){
		String proxyIp = config.getString("sgip_proxy_ip",null);
		int proxyPort = config.getInt("sgip_proxy_port",-1);
		int timeOut = config.getInt("sgip_proxy_client_timeout",5000);
		byte result = -99;
		// Both address and port must be set; if either is missing, -1 is returned before any
		// socket is opened.
		if(proxyIp == null || proxyPort == -1){
			log.info("sgip_proxy_ip or sgip_proxy_port is not config!");
			return -1;
		}
		// try-with-resources closes the socket on every exit, including the error paths below.
		try (Socket socket = new Socket(proxyIp, proxyPort)) {
			//读取超时时间，默认5秒
			socket.setSoTimeout(timeOut);
			SmsMessage sms = new SmsMessage();
			sms.setExtendPort(extendPort);
			sms.setUserNumber(userNumber);
			sms.setMessageContent(content.getBytes("GBK"));
			if(scheduleTime != null){
				synchronized (dateFormat) {
					sms.setScheduleTime(dateFormat.format(scheduleTime));
				}
			}
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			out.write(sms.getBytes());
			
			DataInputStream in = new DataInputStream(socket.getInputStream());
			// The reply is 29 bytes: a 20-byte head, one result byte and an 8-byte reserve field.
			// readFully blocks until all of them arrive, and a stream that ends early throws an
			// IOException, which gives -2.
			byte[] bytes = new byte[29];
			in.readFully(bytes);
			ByteBuffer buffer = ByteBuffer.allocate(29);
			buffer.put(bytes);
			buffer.position(0);
			SmsResponseMessage resp = new SmsResponseMessage();
			Head head = new Head();
			head.parse(buffer);
			resp.setHead(head);
			resp.parseBody(buffer);
			log.info(resp);
			result = resp.getOperateResult();
		} catch (SocketTimeoutException e) {
			result = -3;
			log.error("",e);
		} catch (UnknownHostException e) {
			result = -2;
			log.error("",e);
		} catch (IOException e) {
			result = -2;
			log.error("",e);
		}
		return result;
	}

	public static void main(String[] args) {
		ProxyClienter clienter = new ProxyClienter();
		clienter.semdMessage("11", new String[]{"861234568"}, "中文索尼年底内地的你多年的斯诺克的三年困难到底三年来的能力的思念到农历但是你死了你迪斯尼的塑料袋三年来的三年了的三年了的速度那你了三年了你发了你发", null);

	}

}
