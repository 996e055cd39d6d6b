// Stand-in for the messaging gateway's client library (com.allelio.*): a delivery report of the
// IMS service.
package com.allelio.net.ims;

import java.util.Map;

import com.allelio.net.DeliveryReport;

public class SureIMSDeliveryReport extends DeliveryReport {

	public SureIMSDeliveryReport(Map<String, String> frame) {
		super(frame);
	}
}
