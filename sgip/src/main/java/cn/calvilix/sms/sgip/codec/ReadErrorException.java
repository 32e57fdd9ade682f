/*
 * Checked exception the SGIP decoder throws when a length field is below the header size or decode
 * problems repeat on one session.
 */
package cn.calvilix.sms.sgip.codec;

/**
 * 解析Message的时候由于前面的字节非法而出现读取错误
 *
 */
public class ReadErrorException extends Exception {
	private static final long serialVersionUID = 1915669292177074242L;
	
	public ReadErrorException() {
		super();
	}

	public ReadErrorException(String message) {
		super(message);
	}

	public ReadErrorException(String message, Throwable cause) {
		super(message, cause);
	}

	public ReadErrorException(Throwable cause) {
		super(cause);
	}

}
