/*
 * Shared helpers for building proxy frames: three-part flow ids, fixed-width byte fields, and
 * splitting long text into concatenated SMS parts. The flow-id counter is static state guarded by
 * the class lock, and the GBK and UCS-2 coders are static constants used by the message classes.
 */
package cn.calvilix.sms.sgip.mt.proxy.codec;

import cn.calvilix.sms.sgip.mt.proxy.client.ProxyClientConfig;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

public class MessageUtil {

	private static int sgipSeq = 0;
	
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("MMddHHmmss");
	public static final Charset gbkCharset = Charset.forName("GBK");
	public static final CharsetDecoder gbkDecoder 	 = gbkCharset.newDecoder();
	public static final CharsetEncoder gdkEncoder	 = gbkCharset.newEncoder();
	
	public static final Charset ucs2Charset = Charset.forName("UnicodeBigUnmarked");
	public static final CharsetDecoder ucs2Decoder 	 = ucs2Charset.newDecoder();
	public static final CharsetEncoder ucs2Encoder	 = ucs2Charset.newEncoder();
	
	/**
	 * Synchronized because both sgipSeq and the shared SimpleDateFormat are unsafe under
	 * concurrent use. The middle part is the time as MMddHHmmss, whose largest value 1231235959
	 * still fits in an int, and the sequence goes back to 0 after Integer.MAX_VALUE.
	 */
	public static synchronized int[] getFlowId(){
		int[] flowId = new int[3];
		flowId[0]	 = ProxyClientConfig.getConfig().getInt("sgip_proxy_client_id");
		flowId[1] 	 = Integer.parseInt(dateFormat.format(new Date()));
		flowId[2] 	 = sgipSeq;
		if(sgipSeq == Integer.MAX_VALUE){
			sgipSeq = 0;
		}else{
			sgipSeq++;
		}
		return flowId;
	}
	
	/**
	 * Returns exactly len bytes: shorter text is zero-padded, longer text is cut, and null gives
	 * len zeros. For example, "abc" with len 5 gives a,b,c,0,0, and an exact match returns the
	 * encoded array itself.
	 */
	public static byte[] getBytes(String str, int len) {
		byte[] b = null;
		if (str != null) {
			// The size check uses the default-charset byte count, the same bytes that are copied.
			byte[] bOld = str.getBytes();
			int oldlen = bOld.length;
			if (oldlen < len) {
				b = new byte[len];
				
				for (int i = 0; i < bOld.length; i++) {
					b[i] = bOld[i];
				}
				for (int i = bOld.length; i < b.length; i++) {
					b[i] = 0;
				}
			} else if( oldlen == len){
				b = bOld;
			}else {
				b = new byte[len];
				for (int i = 0; i < len; i++) {
					b[i] = bOld[i];
				}
			}
		} else {
			b = new byte[len];
			for (int i = 0; i < b.length; i++) {
				b[i] = 0;
			}
		}
		return b;
	}


	/**
	 * Returns null if the charset name is unsupported, and length must be greater than 6 because
	 * the part count divides by length - 6.
	 */
	public static byte[][] subMessage(String msg_Content, int length, String charset) {
		byte[][] msgContent = null;
		try {
			byte[] bMsgContent = msg_Content.getBytes(charset);
			
			// Each part holds length - 6 content bytes after a 6-byte header; for example 300 bytes
			// with length 140 give (299/134)+1 = 3 parts.
			int contentNum = ((bMsgContent.length - 1) / (length - 6)) + 1;
			// Empty text still yields one part: (0 - 1) / (length - 6) truncates to 0, so
			// contentNum is 1 and that part is only the 6-byte header.
			msgContent = new byte[contentNum][];
			int idx = 0;
			for (int i = 0; i < contentNum; i++) {
				byte[] bMsg = null;
				// Full parts are length bytes, and the last part is only as long as the remaining
				// content plus 6.
				if((idx + length - 6) <= bMsgContent.length)
					bMsg = new byte[length];
				else
					bMsg =  new byte[bMsgContent.length - idx + 6];
				// Concatenated-SMS header: header length 5, element id 0, element length 3, a
				// fixed reference 10, the total and the 1-based part number. For 300 bytes with
				// length 140, the parts are 140, 140 and 38 bytes.
				bMsg[0] = 5;
				bMsg[1] = 0;
				bMsg[2] = 3;
				bMsg[3] = 10;//消編號（共有256个变化）
				bMsg[4] = (byte) contentNum;// 总数
				bMsg[5] = (byte) (i + 1);// 序號
				for (int j = 6; j < bMsg.length; j++) {
					bMsg[j] = bMsgContent[idx];
					idx++;
				}
				msgContent[i] = bMsg;
			}
			
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return msgContent;
	}
}
