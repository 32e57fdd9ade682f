/*
 * Turns a MINA byte stream into ProxyMessage objects by cutting it into length-prefixed frames and
 * picking the message class from each frame's command id. Partial frames stay in the cumulative
 * buffer for the next call, and unknown commands still become UnknowMessage objects so that later
 * frames stay aligned.
 */
package cn.calvilix.sms.sgip.mt.proxy.codec;

import cn.calvilix.sms.sgip.mt.proxy.message.Head;
import cn.calvilix.sms.sgip.mt.proxy.message.ProxyMessage;
import cn.calvilix.sms.sgip.mt.proxy.message.SmsMessage;
import cn.calvilix.sms.sgip.mt.proxy.message.SmsResponseMessage;
import cn.calvilix.sms.sgip.mt.proxy.message.UnknowMessage;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderException;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class ProxyMessageDecoder extends CumulativeProtocolDecoder {
	private static final Logger log = Logger.getLogger(ProxyMessageDecoder.class);
	@Override
	protected boolean doDecode(IoSession session, IoBuffer buffer,
			ProtocolDecoderOutput out) throws Exception {
		int oldPosition = 0;
        while (buffer.hasRemaining()) {
        	oldPosition = buffer.position();
            // Returning false with the position unchanged tells CumulativeProtocolDecoder to keep
            // these bytes and call again when more data arrives.
            if (buffer.remaining() < 4) {
               return false;
            }
            int msgLen = buffer.getInt(); // 这里是先读取整个包的长度
            // The length counts the whole frame including the 20-byte head, so any value under 20
            // cannot be a frame.
            if (msgLen < 20) {
               buffer.position(oldPosition);
               throw new ProtocolDecoderException("invalid message length: " + msgLen);
            }
            if (buffer.remaining() < msgLen - 4) { //如果整个包的长度超过了limit，那么说明包是不完整的
            	log.info("read less");
               buffer.position(oldPosition); //重置position
               return false;
            } else {
            	// The position goes back to the frame start because the length is read again as
            	// the first field of the head.
            	buffer.position(oldPosition); //重置position
            	
               	//开始构建包
   				Head head = new Head();
   				head.parse(buffer);
   				ProxyMessage message = null;
   				switch(head.getCommandId()){
   					case SmsMessage.COMMAND_ID:
   						message = new SmsMessage();
   						break;
   					case SmsResponseMessage.COMMAND_ID:
   						message = new SmsResponseMessage();
   						break;
   					default:
   						message = new UnknowMessage();
   						break;
   				}
   				message.parse(head, buffer);
               out.write(message);
            }
        }
        
        return true;
	}

}
