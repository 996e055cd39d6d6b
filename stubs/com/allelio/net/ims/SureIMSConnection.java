// Stand-in for the messaging gateway's client library (com.allelio.*): the international link; the
// text goes in the charset it is given.
package com.allelio.net.ims;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import com.allelio.net.GatewayLink;

public class SureIMSConnection extends GatewayLink {

	public SureIMSConnection(String command, String type) {
		super("IMS", command, type);
	}

	public void sendMsg(int member, String userCode, String deptCode, String reqName, String country,
			String callPhone, String callName, String reqPhone1, String reqPhone2, String reqPhone3, String msg,
			String reqDate, String reqTime, String encoding) throws IOException {
		write("MSG", "member", member, "userCode", userCode, "deptCode", deptCode, "reqName", reqName,
				"country", country, "callPhone", callPhone, "callName", callName,
				"reqPhone", reqPhone1 + reqPhone2 + reqPhone3, "reqTime", reqDate + reqTime,
				"charset", encoding, "msg", msg.getBytes(encoding));
	}

	public SureIMSDeliveryReport ackRequest() throws IOException, TimeoutException {
		Map<String, String> frame = nextReport();
		return (frame == null) ? null : new SureIMSDeliveryReport(frame);
	}
}
