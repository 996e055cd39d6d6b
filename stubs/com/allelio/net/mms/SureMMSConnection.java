// Stand-in for the messaging gateway's client library (com.allelio.*): the MMS link, with the auth
// that comes before each message, and the attachments read from their files.
package com.allelio.net.mms;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import com.allelio.net.GatewayLink;

public class SureMMSConnection extends GatewayLink {

	public SureMMSConnection(String command, String type) {
		super("MMS", command, type);
	}

	public void doAuth(String userCode, String deptCode) throws IOException {
		write("AUTH", "userCode", userCode, "deptCode", deptCode);
	}

	/** "1" when the gateway accepted the auth. */
	public String ackAuth() throws IOException, TimeoutException {
		return read("AUTH").get("status");
	}

	/** Sends one MMS with the content of each file named by a non-empty path. */
	public void sendMsg(int member, String userCode, String deptCode, String callPhone, String reqPhone,
			String reqTime, String subject, String msg, String filePath1, String filePath2, String filePath3)
			throws IOException {
		List<Object> fields = new ArrayList<Object>(Arrays.<Object>asList("member", member, "userCode", userCode,
				"deptCode", deptCode, "callPhone", callPhone, "reqPhone", reqPhone, "reqTime", reqTime,
				"subject", subject, "msg", msg));
		for (String path : new String[] { filePath1, filePath2, filePath3 }) {
			if (path != null && !path.isEmpty()) {
				fields.add("file:" + new File(path).getName());
				fields.add(Files.readAllBytes(new File(path).toPath()));
			}
		}
		write("MSG", fields.toArray());
	}

	public SureMMSDeliveryReport ackRequest() throws IOException, TimeoutException {
		Map<String, String> frame = nextReport();
		return (frame == null) ? null : new SureMMSDeliveryReport(frame);
	}
}
