/*
 * Report response: head, one result byte and an 8-byte reserve, 29 bytes in all. It is built and
 * parsed with the same layout as the other responses, and RespCaller takes its result from
 * getOperateResult.
 */
package cn.calvilix.sms.sgip.message;

import cn.calvilix.sms.sgip.codec.MessageUtil;

import java.io.IOException;

import org.apache.mina.core.buffer.IoBuffer;

public class ReportResponseMessage extends SgipMessage {
    public static final int COMMAND_ID = 0x80000005;

    private byte operateResult;
    private String reserve;

    @Override
    public IoBuffer getBuffer() {
        if ( head == null ) {
            head = new Head( );
        }
        head.setCommandId( COMMAND_ID );
        // 20 + 1 + 8 = 29; stored in the head so that it agrees with the decoder's length check.
        int length = 20 + 1 + 8;
        head.setMessageLength( length );
        IoBuffer buffer = IoBuffer.allocate( length );
        buffer.put( head.getBuffer( ) );
        buffer.put( operateResult );
        int oldPosition = buffer.position( );
        if ( reserve != null ) {
            buffer.put( reserve.getBytes( ) );
        }
        // Stepping a fixed 8 bytes keeps the total at 29 even when reserve is null.
        buffer.position( oldPosition + 8 );
        return buffer.flip( );
    }

    @Override
    public void parseBody( IoBuffer ioBuffer ) throws IOException {
        operateResult = ioBuffer.get( );
        reserve = ioBuffer.getString( 8, MessageUtil.gbkDecoder );
    }

    public void setOperateResult( byte result ) {
        this.operateResult = result;
    }

    public byte getOperateResult() {
        return operateResult;
    }

    public String getReserve() {
        return reserve;
    }

    public void setReserve( String reserve ) {
        this.reserve = reserve;
    }

    @Override
    public String toString() {
        return "ReportResponseMessage [head=" + head + ",operateResult="
                + operateResult + ", reserve=" + reserve + "]";
    }

}
