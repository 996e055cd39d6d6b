// Stand-in for the messaging gateway's client library (com.allelio.*): a delivery report of the
// SMS service.
package com.allelio.net.sms;

import java.util.Map;

import com.allelio.net.DeliveryReport;

public class SureSMSDeliveryReport extends DeliveryReport {

	public SureSMSDeliveryReport(Map<String, String> frame) {
		super(frame);
	}
}
