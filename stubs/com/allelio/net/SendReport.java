// Stand-in for the messaging gateway's client library (com.allelio.*): the gateway's answer to one
// message, "O" when it accepted it.
package com.allelio.net;

public class SendReport {

	private final int member;
	private final String status;

	public SendReport(int member, String status) {
		this.member = member;
		this.status = status;
	}

	public int getMember() {
		return member;
	}

	public String getStatus() {
		return status;
	}
}
