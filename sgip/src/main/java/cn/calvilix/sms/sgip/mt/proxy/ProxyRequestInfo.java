/*
 * Holds what is needed to route one SGIP submit response back to a proxy client: the client's
 * session, the flow id from its request, and the creation time in milliseconds.
 */
package cn.calvilix.sms.sgip.mt.proxy;

import org.apache.mina.core.session.IoSession;

public class ProxyRequestInfo {

	private long bulidTime = System.currentTimeMillis();
	
	private int[] proxyFlowId;

	private IoSession clientSession;

	public int[] getProxyFlowId() {
		return proxyFlowId;
	}

	public void setProxyFlowId(int[] proxyFlowId) {
		this.proxyFlowId = proxyFlowId;
	}

	public IoSession getClientSession() {
		return clientSession;
	}

	public void setClientSession(IoSession clientSession) {
		this.clientSession = clientSession;
	}

	public long getBulidTime() {
		return bulidTime;
	}

}
