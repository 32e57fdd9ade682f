/*
 * Frames SGIP messages out of MINA's accumulated input: it peeks at the 4-byte length, waits until
 * the whole message has arrived, parses the 20-byte Head, picks a message class by command id and
 * hands that class the body. A per-session byte attribute counts consecutive decode problems. A
 * successful decode clears it, and once it has reached 2 the next problem throws
 * ReadErrorException.
 */
package cn.calvilix.sms.sgip.codec;

import cn.calvilix.sms.sgip.message.BindMessage;
import cn.calvilix.sms.sgip.message.BindResponseMessage;
import cn.calvilix.sms.sgip.message.DeliverMessage;
import cn.calvilix.sms.sgip.message.DeliverResponseMessage;
import cn.calvilix.sms.sgip.message.Head;
import cn.calvilix.sms.sgip.message.ReportMessage;
import cn.calvilix.sms.sgip.message.ReportResponseMessage;
import cn.calvilix.sms.sgip.message.SgipMessage;
import cn.calvilix.sms.sgip.message.SubmitMessage;
import cn.calvilix.sms.sgip.message.SubmitResponseMessage;
import cn.calvilix.sms.sgip.message.UnBindMessage;
import cn.calvilix.sms.sgip.message.UnBindResponseMessage;
import cn.calvilix.sms.sgip.message.UnknowMessage;

import org.apache.log4j.Logger;
import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;

public class SgipMessageDecoder extends CumulativeProtocolDecoder {

    /**
     * Session attribute key under which the consecutive-problem count is kept as a Byte.
     */
    private static final String READ_ERROR_COUNT_KEY = "readErrorCount";

    // 消息头固定20字节
    private static final int HEAD_SIZE = 20;

    private static final int HEAD_LENGTH_FIELD_SIZE = 4;

    private static final Logger log = Logger.getLogger(SgipMessageDecoder.class);

    protected boolean doDecode(IoSession session, IoBuffer buffer,
            ProtocolDecoderOutput out) throws Exception {
        // Saved so every path can rewind: Head.parse reads the length field again, and
        // CumulativeProtocolDecoder keeps unconsumed bytes for the next call only when false is
        // returned with the position back at the start.
        int oldPosition = buffer.position();
        if (buffer.remaining() < HEAD_LENGTH_FIELD_SIZE) {
            // 长度字段尚未完整到达
            return false;
        }
        int msgLen = buffer.getInt();
        // A length below the header size can never frame a message, so the input is rejected at
        // once rather than waited on.
        if (msgLen < HEAD_SIZE) {
            buffer.position(oldPosition);
            throw new ReadErrorException("MessageLength=" + msgLen
                    + ",buffer.remaining=" + buffer.remaining());
        }
        // The length counts its own 4 bytes, so only msgLen-4 more are needed; e.g. a 29-byte
        // response needs 25 bytes after the length field.
        if (buffer.remaining() >= (msgLen - HEAD_LENGTH_FIELD_SIZE)) {
            // 数据满足一条完整的消息
            buffer.position(oldPosition);
            Head head = new Head();
            head.parse(buffer);
            SgipMessage message = null;
            // 根据命令字创建对应的消息
            switch (head.getCommandId()) {
            case BindResponseMessage.COMMAND_ID:
                message = new BindResponseMessage();
                break;
            case UnBindResponseMessage.COMMAND_ID:
                message = new UnBindResponseMessage();
                break;
            case SubmitResponseMessage.COMMAND_ID:
                message = new SubmitResponseMessage();
                break;
            case DeliverResponseMessage.COMMAND_ID:
                message = new DeliverResponseMessage();
                break;
            case ReportResponseMessage.COMMAND_ID:
                message = new ReportResponseMessage();
                break;
            case BindMessage.COMMAND_ID:
                message = new BindMessage();
                break;
            case UnBindMessage.COMMAND_ID:
                message = new UnBindMessage();
                break;
            case SubmitMessage.COMMAND_ID:
                message = new SubmitMessage();
                break;
            case DeliverMessage.COMMAND_ID:
                message = new DeliverMessage();
                break;
            case ReportMessage.COMMAND_ID:
                message = new ReportMessage();
                break;
            default:
                // Unknown command ids still produce an UnknowMessage that is written downstream,
                // but they bump the problem count first.
                message = new UnknowMessage();
                // A new session has no count stored yet, so it starts at 0.
                byte count = (Byte) session.getAttribute(READ_ERROR_COUNT_KEY, (byte) 0);
                // count++ compares the stored value before incrementing: stored counts 0 and 1
                // become 1 and 2, and a stored 2 throws.
                if (count++ >= 2) {// 已连续出错两次，再次出错就抛出异常
                    throw new ReadErrorException("MessageLength=" + msgLen
                            + ",buffer.remaining=" + buffer.remaining());
                }
                session.setAttribute(READ_ERROR_COUNT_KEY, count);
                break;
            }
            // 解析消息体
            message.parse(head, buffer);
            out.write(message);
            session.setAttribute(READ_ERROR_COUNT_KEY, (byte) 0);
            // Returning true lets the base decoder call again while bytes remain, so several
            // messages arriving in one read are all delivered.
            return true;
        }
        buffer.position(oldPosition);//重置position到最开始
        // Not enough data yet: with the position rewound, the partial message stays buffered until
        // more bytes arrive.
        log.warn("MessageLength=" + msgLen + ",buffer.remaining="
                + buffer.remaining() + ",HexDump=" + buffer.getHexDump());
        // Waiting for more data also raises the count, so a third consecutive short read on a
        // session throws.
        byte count = (Byte) session.getAttribute(READ_ERROR_COUNT_KEY, (byte) 0);
        if (count++ >= 2) {// 已连续出错两次，再次出错就抛出异常
            throw new ReadErrorException("MessageLength=" + msgLen + ",buffer.remaining=" + buffer.remaining());
        }
        session.setAttribute(READ_ERROR_COUNT_KEY, count);
        return false;
    }

}
