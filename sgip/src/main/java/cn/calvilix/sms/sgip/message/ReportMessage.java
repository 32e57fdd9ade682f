/*
 * Report message: after the head come a three-int submit sequence number, a report type byte, a
 * 21-byte user number, state and error-code bytes and an 8-byte reserve. getBuffer lays these out
 * at fixed offsets and parseBody reads them in the same order. submitSN has the same three-int
 * shape as Head's flow id.
 */
package cn.calvilix.sms.sgip.message;

import cn.calvilix.sms.sgip.codec.MessageUtil;

import java.io.IOException;
import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;

public class ReportMessage extends SgipMessage {
    public static final int COMMAND_ID = 0x00000005;

    /**
     * Must hold three ints before getBuffer, which reads indexes 0 to 2.
     */
    private int[ ] submitSN;
    private byte reportType;
    private String userNumber;
    private byte state;
    private byte errorCode;
    private String reserve;

    @Override
    public IoBuffer getBuffer() {
        if ( head == null ) {
            head = new Head( );
        }
        head.setCommandId( COMMAND_ID );
        // 20 head + 12 submit number + 1 type + 21 user number + 1 state + 1 error code + 8
        // reserve = 64 bytes.
        int length = 20 + 3 * 4 + 1 + 21 + 1 + 1 + 8;
        head.setMessageLength( length );
        IoBuffer buffer = IoBuffer.allocate( length );
        buffer.put( head.getBuffer( ) );
        buffer.putInt( submitSN[ 0 ] );
        buffer.putInt( submitSN[ 1 ] );
        buffer.putInt( submitSN[ 2 ] );
        buffer.put( reportType );
        int oldPosition = buffer.position( );
        buffer.put( userNumber.getBytes( ) );
        // The user number is padded with zeros to 21 bytes by jumping past the field instead of
        // writing filler.
        buffer.position( oldPosition + 21 );
        buffer.put( state );
        buffer.put( errorCode );
        oldPosition = buffer.position( );
        if ( reserve != null ) {
            buffer.put( reserve.getBytes( ) );
        }
        buffer.position( oldPosition + 8 );
        return buffer.flip( );
    }

    @Override
    public void parseBody( IoBuffer ioBuffer ) throws IOException {
        // A new array is made on every parse, so an array returned earlier by getSubmitSN is not
        // overwritten.
        submitSN = new int[ 3 ];
        submitSN[ 0 ] = ioBuffer.getInt( );
        submitSN[ 1 ] = ioBuffer.getInt( );
        submitSN[ 2 ] = ioBuffer.getInt( );
        reportType = ioBuffer.get( );
        userNumber = ioBuffer.getString( 21, MessageUtil.gbkDecoder );
        state = ioBuffer.get( );
        errorCode = ioBuffer.get( );
        reserve = ioBuffer.getString( 8, MessageUtil.gbkDecoder );
    }

    public int[ ] getSubmitSN() {
        return submitSN;
    }

    public void setSubmitSN( int[ ] submitSN ) {
        this.submitSN = submitSN;
    }

    /**
     * The byte fields are widened to int here, so a stored byte above 127 comes back negative;
     * e.g. (byte)0x80 gives -128.
     */
    public int getReportType() {
        return reportType;
    }

    public void setReportType( byte reportType ) {
        this.reportType = reportType;
    }

    public String getUserNumber() {
        return userNumber;
    }

    public void setUserNumber( String userNumber ) {
        this.userNumber = userNumber;
    }

    public int getState() {
        return state;
    }

    public void setState( byte state ) {
        this.state = state;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode( byte errorCode ) {
        this.errorCode = errorCode;
    }

    public String getReserve() {
        return reserve;
    }

    public void setReserve( String reserve ) {
        this.reserve = reserve;
    }

    @Override
    public String toString() {
        return "ReportMessage [head=" + head + ",reportType=" + reportType
                + ",reserve=" + reserve + ",state=" + state + ",submitSN="
                + Arrays.toString( submitSN ) + ",userNumber=" + userNumber
                + ",errorCode=" + errorCode + "]";
    }

}
