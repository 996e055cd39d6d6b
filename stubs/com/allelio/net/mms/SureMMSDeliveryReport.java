// Stand-in for the messaging gateway's client library (com.allelio.*): a delivery report of the
// MMS service.
package com.allelio.net.mms;

import java.util.Map;

import com.allelio.net.DeliveryReport;

public class SureMMSDeliveryReport extends DeliveryReport {

	public SureMMSDeliveryReport(Map<String, String> frame) {
		super(frame);
	}
}
