// Stand-in for the messaging gateway's client library (com.allelio.*): one delivery report, as the
// SMS, MMS and international reports carry it.
package com.allelio.net;

import java.util.Map;

public class DeliveryReport {

	private final Map<String, String> frame;

	protected DeliveryReport(Map<String, String> frame) {
		this.frame = frame;
	}

	public int getMember() {
		return Integer.parseInt(frame.get("member"));
	}

	public String getResult() {
		return frame.get("result");
	}

	public int getErrorCode() {
		return Integer.parseInt(frame.get("errorCode"));
	}

	public String getRecvDate() {
		return frame.get("recvDate");
	}

	public String getRecvTime() {
		return frame.get("recvTime");
	}
}
