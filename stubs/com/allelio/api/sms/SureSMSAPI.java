// Stand-in for the messaging gateway's client library (com.allelio.*): sends one SMS and answers
// its send report. The gateway's address is a setting: the system properties sms.api.ip and
// sms.api.port, 127.0.0.1 and the stand-in's SMS port 17001 when unset.
package com.allelio.api.sms;

import com.allelio.net.SendReport;
import com.allelio.net.sms.SureSMSConnection;
import com.allelio.net.sms.SureSMSDeliveryReport;

public abstract class SureSMSAPI {

	public abstract void report(SureSMSDeliveryReport report);

	/** Never throws: a failure is the status "F". */
	public SendReport sendMain(int member, String userCode, String deptCode, String reqName, String callPhone1,
			String callPhone2, String callPhone3, String callName, String reqPhone1, String reqPhone2,
			String reqPhone3, String msg, String reqDate, String reqTime) {
		SureSMSConnection connection = new SureSMSConnection("B", "C");
		try {
			connection.connect(System.getProperty("sms.api.ip", "127.0.0.1"),
					Integer.getInteger("sms.api.port", 17001));
			connection.sendMsg(member, userCode, reqName, callPhone1, callPhone2, callPhone3, msg, reqDate, reqTime,
					reqPhone1, reqPhone2, reqPhone3, callName, deptCode);
			return connection.ackMsg();
		} catch (Exception e) {
			return new SendReport(member, "F");
		} finally {
			connection.close();
		}
	}
}
