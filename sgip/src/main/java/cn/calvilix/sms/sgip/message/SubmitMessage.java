/*
 * Encodes and decodes the SGIP Submit body, which sends one text to one or more user numbers.
 * getBuffer writes a head with the Submit command id, then writes each field at its fixed width
 * into a buffer whose size is computed first. parseBody reads the fields back in exactly that
 * order. The content is held as raw bytes, so the caller chooses its encoding and any header
 * bytes; the coding byte is only passed along. userCount decides how many numbers are written or
 * read, so it must agree with the userNumber array.
 */
package cn.calvilix.sms.sgip.message;

import cn.calvilix.sms.sgip.codec.MessageUtil;

import java.io.IOException;
import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * SGIP Submit body: SPNumber 21, ChargeNumber 21, UserCount 1, UserNumber 21 each, CorpId 5,
 * ServiceType 10, FeeType 1, FeeValue 6, GivenValue 6, AgentFlag 1, MorelatetoMTFlag 1, Priority 1,
 * ExpireTime 16, ScheduleTime 16, ReportFlag 1, TP_pid 1, TP_udhi 1, MessageCoding 1, MessageType 1,
 * MessageLength 4, MessageContent, Reserve 8. Text fields are zero-padded.
 */
public class SubmitMessage extends SgipMessage {
	public static final int COMMAND_ID = 0x00000003;

	private String spNumber;
	private String chargeNumber;
	/**
	 * Count of entries taken from userNumber. Nothing derives it from the array; it is set
	 * separately.
	 */
	private byte userCount;
	private String[] userNumber;
	private String corpId;
	private String serviceType;
	private byte feeType;
	private String feeValue;
	private String givenValue;
	private byte agentFlag;
	private byte morelatetoMTFlag;
	private byte priority;
	/**
	 * This field has no setter. A Submit built by hand leaves it null, and only parseBody fills
	 * it.
	 */
	private String expireTime;
	private String scheduleTime;
	private byte reportFlag;
	private byte tppid;
	private byte tpudhi;
	private byte messageCoding;
	private byte messageType;
	/**
	 * Raw bytes, written as they are, with their count sent in the 4-byte MessageLength field.
	 */
	private byte[] messageContent;
	private String reserve;

	@Override
	public IoBuffer getBuffer() {
		// Only a hand-built message lacks a head; a decoded one keeps its own.
		if (head == null) {
			head = new Head();
		}
		head.setCommandId(COMMAND_ID);
		// 固定长度字段共123字节，另加每个号码21字节和短信内容
		int length = 20 + 123 + 21 * userCount + messageContent.length;
		head.setMessageLength(length);
		IoBuffer buffer = IoBuffer.allocate(length);
		buffer.put(head.getBuffer());
		buffer.put(MessageUtil.getBytes(spNumber, 21));
		buffer.put(MessageUtil.getBytes(chargeNumber, 21));
		buffer.put(userCount);
		// Writes userNumber[0] through userNumber[userCount-1]. An array shorter than userCount
		// throws; extra entries are not written.
		for (int i = 0; i < userCount; i++) {
			buffer.put(MessageUtil.getBytes(userNumber[i], 21));
		}
		buffer.put(MessageUtil.getBytes(corpId, 5));
		buffer.put(MessageUtil.getBytes(serviceType, 10));
		buffer.put(feeType);
		buffer.put(MessageUtil.getBytes(feeValue, 6));
		buffer.put(MessageUtil.getBytes(givenValue, 6));
		buffer.put(agentFlag);
		buffer.put(morelatetoMTFlag);
		buffer.put(priority);
		buffer.put(MessageUtil.getBytes(expireTime, 16));
		buffer.put(MessageUtil.getBytes(scheduleTime, 16));
		buffer.put(reportFlag);
		buffer.put(tppid);
		buffer.put(tpudhi);
		buffer.put(messageCoding);
		buffer.put(messageType);
		// The length field is the byte count of the content array.
		buffer.putInt(messageContent.length);
		buffer.put(messageContent);
		buffer.put(MessageUtil.getBytes(reserve, 8));
		return buffer.flip();
	}

	@Override
	public void parseBody(IoBuffer ioBuffer) throws IOException {
		// MINA's getString(width, decoder) consumes the full width and ends the text at the first
		// zero byte, so the zero padding is dropped.
		spNumber = ioBuffer.getString(21, MessageUtil.gbkDecoder);
		chargeNumber = ioBuffer.getString(21, MessageUtil.gbkDecoder);
		// The count read here sizes the array, and the next userCount 21-byte slots are read as
		// numbers.
		userCount = ioBuffer.get();
		userNumber = new String[userCount];
		for (int i = 0; i < userCount; i++) {
			userNumber[i] = ioBuffer.getString(21, MessageUtil.gbkDecoder);
		}
		corpId = ioBuffer.getString(5, MessageUtil.gbkDecoder);
		serviceType = ioBuffer.getString(10, MessageUtil.gbkDecoder);
		feeType = ioBuffer.get();
		feeValue = ioBuffer.getString(6, MessageUtil.gbkDecoder);
		givenValue = ioBuffer.getString(6, MessageUtil.gbkDecoder);
		agentFlag = ioBuffer.get();
		morelatetoMTFlag = ioBuffer.get();
		priority = ioBuffer.get();
		expireTime = ioBuffer.getString(16, MessageUtil.gbkDecoder);
		scheduleTime = ioBuffer.getString(16, MessageUtil.gbkDecoder);
		reportFlag = ioBuffer.get();
		tppid = ioBuffer.get();
		tpudhi = ioBuffer.get();
		messageCoding = ioBuffer.get();
		messageType = ioBuffer.get();
		// The length taken from the frame decides how many content bytes are read; the 8-byte
		// Reserve follows them.
		messageContent = new byte[ioBuffer.getInt()];
		ioBuffer.get(messageContent);
		reserve = ioBuffer.getString(8, MessageUtil.gbkDecoder);
	}

	public void setSpNumber(String spNumber) {
		this.spNumber = spNumber;
	}

	public void setChargeNumber(String chargeNumber) {
		this.chargeNumber = chargeNumber;
	}

	public void setUserCount(byte userCount) {
		this.userCount = userCount;
	}

	/**
	 * Returns the stored array itself.
	 */
	public String[] getUserNumber() {
		return userNumber;
	}

	/**
	 * Does not change userCount; setUserCount must be called to match.
	 */
	public void setUserNumber(String[] userNumber) {
		this.userNumber = userNumber;
	}

	public void setCorpId(String corpId) {
		this.corpId = corpId;
	}

	public void setServiceType(String serviceType) {
		this.serviceType = serviceType;
	}

	public void setFeeType(byte feeType) {
		this.feeType = feeType;
	}

	public void setFeeValue(String feeValue) {
		this.feeValue = feeValue;
	}

	public void setGivenValue(String givenValue) {
		this.givenValue = givenValue;
	}

	public void setAgentFlag(byte agentFlag) {
		this.agentFlag = agentFlag;
	}

	public void setMorelatetoMTFlag(byte morelatetoMTFlag) {
		this.morelatetoMTFlag = morelatetoMTFlag;
	}

	public void setPriority(byte priority) {
		this.priority = priority;
	}

	public void setScheduleTime(String scheduleTime) {
		this.scheduleTime = scheduleTime;
	}

	public byte getReportFlag() {
		return reportFlag;
	}

	public void setReportFlag(byte reportFlag) {
		this.reportFlag = reportFlag;
	}

	public void setTppid(byte tppid) {
		this.tppid = tppid;
	}

	public void setTpudhi(byte tpudhi) {
		this.tpudhi = tpudhi;
	}

	public void setMessageCoding(byte messageCoding) {
		this.messageCoding = messageCoding;
	}

	public void setMessageType(byte messageType) {
		this.messageType = messageType;
	}

	/**
	 * Stored without copying, so later changes to the array change what getBuffer writes.
	 */
	public void setMessageContent(byte[] messageContent) {
		this.messageContent = messageContent;
	}

	/**
	 * Content is shown as signed byte values, since its encoding is not known here.
	 */
	@Override
	public String toString() {
		return "SubmitMessage [head=" + head + ",spNumber=" + spNumber
				+ ",chargeNumber=" + chargeNumber + ",userCount=" + userCount
				+ ",userNumber=" + Arrays.toString(userNumber) + ",corpId="
				+ corpId + ",serviceType=" + serviceType + ",feeType="
				+ feeType + ",feeValue=" + feeValue + ",givenValue="
				+ givenValue + ",agentFlag=" + agentFlag
				+ ",morelatetoMTFlag=" + morelatetoMTFlag + ",priority="
				+ priority + ",expireTime=" + expireTime + ",scheduleTime="
				+ scheduleTime + ",reportFlag=" + reportFlag + ",tppid="
				+ tppid + ",tpudhi=" + tpudhi + ",messageCoding="
				+ messageCoding + ",messageType=" + messageType
				+ ",messageContent=" + Arrays.toString(messageContent)
				+ ",reserve=" + reserve + "]";
	}

}
