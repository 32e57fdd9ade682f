/*
 * Static helpers shared by the SGIP message classes: the three-int flow id stamped into headers,
 * fixed-width field padding, GBK and UCS-2 charsets, and splitting long payloads into multipart
 * SMS bodies. getFlowId and getSmsSeq keep process-wide counters behind synchronized methods, so
 * every message in the JVM draws from the same sequences. setNodeId should run before the first
 * header is encoded, because getFlowId copies nodeId into each id it returns.
 */
package cn.calvilix.sms.sgip.codec;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.mina.core.buffer.IoBuffer;

public class MessageUtil {
	/**
	 * 平台节点代码
	 */
	private static int nodeId;
	/**
	 * 每次SN号加1
	 */
	private static int sgipSeq;
	/**
	 * 用于获取当前时间（月日时分秒）
	 */
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMddHHmmss");
	
	public static final Charset gbkCharset = Charset.forName("GBK");
	public static final CharsetDecoder gbkDecoder = gbkCharset.newDecoder();
	public static final CharsetEncoder gdkEncoder = gbkCharset.newEncoder();
	
	/**
	 * UnicodeBigUnmarked is UTF-16 big-endian with no byte-order mark, two bytes per BMP
	 * character.
	 */
	public static final Charset ucs2Charset = Charset.forName("UnicodeBigUnmarked");
	public static final CharsetDecoder ucs2Decoder = ucs2Charset.newDecoder();
	public static final CharsetEncoder ucs2Encoder = ucs2Charset.newEncoder(); 
	
	/**
	 * 数据分包的时候，本地端口号和远程端口号
	 */
	public static final byte[] IE_PORT_APP = {0x05,0x04,0X0B,(byte) 0X84,0X23,(byte) 0XF0};
	
	/**
	 * WAP PDU的头
	 */
	public static final byte[] WBXML_HEADER = {0x29, 0x06,0x06, 0x03,(byte) 0xAE, (byte) 0x81, (byte) 0xEA, (byte) 0x8D, (byte) 0xCA,
        0x02, 0x05, 0x6A, 0x00, 0x45, (byte) 0xC6, 0x08, 0x0C, 0x03};

	/**
	 * WAP PDU的内容之间字节
	 */
	public static final byte[] END1 = {0x00,0x01,0x03};
	
	/**
	 * WAP PDU的内容结尾字节
	 */
	public static final byte[] END2 = {0x00,0x01,0x01};
	
	/**
	 * 设置平台节点代码
	 * @param nodeId
	 */
	public static void setNodeId(int nodeId){
		MessageUtil.nodeId = nodeId;
	}
	
	/**
	 * 获取流水号
	 * @return 返回值长度为3的int数组。
	 * 第一位是平台节点代码
	 * 第二位是当前时间的月日时分秒
	 * 第三位是从0开始的序列号
	 */
	public static synchronized int[] getFlowId(){
		int[] flowId = new int[3];
		flowId[0] = nodeId;
		// "MMddHHmmss" parses as an int because the largest value, 1231235959, is below
		// Integer.MAX_VALUE. The formatter and the counter are shared, so the method is synchronized.
		flowId[1] = Integer.parseInt(dateFormat.format(new Date()));
		// The counter runs 0, 1, … up to Integer.MAX_VALUE and then restarts at 0, so it never
		// goes negative.
		flowId[2] = sgipSeq;
		if(sgipSeq == Integer.MAX_VALUE){//达到最大值时，从0重新计数
			sgipSeq = 0;
		}else{
			sgipSeq ++;
		}
		return flowId;
	}
	
	/**
	 * 用于格式化一个字符串到固定字节,不足用0补足
	 * @param str
	 * @param len
	 * @return
	 */
	public static byte[] getBytes(String str,int len){
		// Example: ("abc", 5) gives a,b,c,0,0; ("abc", 3) returns the array from getBytes itself;
		// ("abcdef", 3) keeps a,b,c; null gives len zero bytes.
		byte[]bytes = null;
		if(str != null){
			// The branch is chosen on the byte count of the platform-default encoding, which the
			// copy works on.
			byte[]b = str.getBytes();
			int strLen = b.length;
			
			if(strLen < len){//字符串的长度少于字段的长度
				bytes = new byte[len];
				for (int i = 0; i < b.length && i < len; i++) {
					bytes[i] = b[i];
				}
				for (int i = b.length; i < bytes.length; i++) {
					bytes[i] =0;
				}
			}else if(strLen == len){//字符串的长度和字段的长度相同
				bytes = b;
			}else{//字符串的长度大于字段的长度
				bytes = new byte[len];
				for (int i = 0; i < len; i++) {
					bytes[i] = b[i];
				}
			}
		}else{
			bytes = new byte[len];
			for (int i = 0; i < bytes.length; i++) {
				bytes[i] =0;
			}
		}
		return bytes;
	}
	
	/**
	 * Batch number shared by subMessage and buildWAPPush, so all parts of one split message carry
	 * the same value.
	 */
	private static byte smsSeq = 0;
	
	/**
	 * Hands out 0, 1, …, 126, 127 and then wraps to 0, so the value always fits a non-negative
	 * byte; synchronized so two concurrent splits never read the same value.
	 */
	private synchronized static byte getSmsSeq(){
		if(smsSeq >= 127){
			smsSeq = 0;
			return 127;
		}else{
			return smsSeq++;
		}
	}
	
	/**
	 * 根据消息的总长度分条
	 * @param strByte 需要发送的消息内容（必须已经被转码）
	 * @param length 每条消息最大的字节长度
	 * @return  数组中的每个元素是被包装成SMS格式的一条消息。可以直接被发送
	 */
	public static byte[][] subMessage(byte[]strByte,int length){
		if (strByte == null) {
			return null;
		}
		byte[][] result = null;
		// Each part spends 6 bytes on its header, leaving length-6 for payload, and the count is a
		// ceiling division; length must exceed 6 or the division fails or goes negative. Example:
		// 300 bytes with length 140 gives 299/134+1 = 3 parts of 140, 140 and 38 bytes.
		int count = (strByte.length - 1)/ (length - 6) + 1;
		result = new byte[count][];
		int index = 0;
		byte smsSeq = getSmsSeq();
		for (int i = 0; i < count; i++) {
			byte[] b = null;
			// Full parts get the whole length; the last part is sized to the bytes left plus its
			// 6-byte header.
			if (index + (length - 6) <= strByte.length) {
				b = new byte[length];
			}else{
				b = new byte[strByte.length - index + 6];
			}
			
			//设置前6个字节标识数据包头
			b[0] = 0x05;
			b[1] = 0x00;
			b[2] = 0x03;
			// Bytes 3 to 5 carry the batch number, the total part count and the 1-based part
			// index.
			b[3] = smsSeq;
			b[4] = (byte) count;
			b[5] = (byte) (i + 1);
			
			//把消息内容填写到后面的字节中
			for (int j = 6; j < b.length; j++) {
				b[j] = strByte[index];
				index ++;
			}
			result[i] = b;
		}
		return result;
	}
	
	
	/**
	 * 构建WAP消息
	 * @param message 消息内容
	 * @param url 服务链接地址
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static byte[][] buildWAPPush(String message,String url) throws UnsupportedEncodingException {

		byte[] urlBytes = url.getBytes("UTF-8");
		byte[] messageBytes = message.getBytes("UTF-8");
		// The payload is WBXML_HEADER, URL, END1, message text and END2, all UTF-8, assembled in
		// an auto-expanding buffer and then cut into slices of at most 128 bytes.
		IoBuffer buffer = IoBuffer.allocate(140).setAutoExpand(true);
		buffer.put(WBXML_HEADER);
		buffer.put(urlBytes);
		buffer.put(END1);
		buffer.put(messageBytes);
		buffer.put(END2);
		buffer.flip();
		int contentLength = buffer.limit();
		// Ceiling division by 128: 300 content bytes give 2 full parts plus one of 44 bytes.
		int submitCount = (contentLength) / 128;
		if (contentLength % 128 != 0) {
			// 有余数的话在增加一个包
			submitCount++;
		}
		byte[][] result = new byte[submitCount][];
		byte smsSeq = getSmsSeq();
		for(int i=0;i<submitCount;i++) {
			//取出符合此条消息的最大长度
			int readLength = contentLength - buffer.position();
			if(readLength > 128) {
				readLength = 128;
			}
			// Each part holds 12 header bytes (the 0x0B byte, IE_PORT_APP's 6 bytes and the 5
			// split bytes) plus its slice, so the allocated array is exactly the part.
			IoBuffer buf1 = IoBuffer.allocate(12+readLength);
			buf1.put((byte)(0xB));
			//数据协议端口
			buf1.put(IE_PORT_APP);
			//分包信息：批次序号、总条数、当前条序号
			byte[] ip = {0, 0x03,smsSeq, (byte) submitCount,(byte)(i + 1)};
			buf1.put(ip);
			// getSlice advances the source buffer's position by readLength, which is how the next
			// iteration finds its start and its remaining length.
			buf1.put(buffer.getSlice(readLength));
			result[i] = buf1.array();
		}
		return result;
	}
}
