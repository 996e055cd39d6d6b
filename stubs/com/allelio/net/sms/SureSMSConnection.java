// Stand-in for the messaging gateway's client library (com.allelio.*): the SMS link, one message
// or one result request per connection.
package com.allelio.net.sms;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import com.allelio.net.GatewayLink;

public class SureSMSConnection extends GatewayLink {

	public SureSMSConnection(String command, String type) {
		super("SMS", command, type);
	}

	/** Sends one SMS; the destination and the origin come in three parts each. */
	public void sendMsg(int member, String userCode, String reqName, String callPhone1, String callPhone2,
			String callPhone3, String msg, String reqDate, String reqTime, String reqPhone1, String reqPhone2,
			String reqPhone3, String callName, String deptCode) throws IOException {
		write("MSG", "member", member, "userCode", userCode, "deptCode", deptCode, "reqName", reqName,
				"callName", callName, "callPhone", callPhone1 + callPhone2 + callPhone3,
				"reqPhone", reqPhone1 + reqPhone2 + reqPhone3, "reqTime", reqDate + reqTime, "msg", msg);
	}

	public SureSMSDeliveryReport ackRequest() throws IOException, TimeoutException {
		Map<String, String> frame = nextReport();
		return (frame == null) ? null : new SureSMSDeliveryReport(frame);
	}
}
