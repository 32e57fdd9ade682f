/*
 * Holds what one Submit produced: the flow id array that names it and the result byte. The tests
 * expect 0 on success and -13 when nothing is listening.
 */
package cn.calvilix.sms.sgip.message;

import java.util.Arrays;

/**
 * 一条Submit的发送结果：流水号及网关返回的结果码（0为成功）
 */
public class SendResult {
	private int[] flowId;
	private byte result;

	public SendResult(int[] flowId, byte result) {
		this.flowId = flowId;
		this.result = result;
	}

	public int[] getFlowId() {
		return flowId;
	}

	public byte getResult() {
		return result;
	}

	@Override
	public String toString() {
		return "SendResult [flowId=" + Arrays.toString(flowId) + ", result="
				+ result + "]";
	}

}
