/*
 * Deliver inserts a row of the tested kind plus a sent row of another kind. It runs the sender
 * until the row is Y/79, then the receiver until it is 1/0. The receiver must stamp a RECVTIME on
 * the sender's date and leave the other kind's row at Y/null.
 */
package allelio.dbexe.receiver;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;

import allelio.dbexe.TestSupport;
import allelio.dbexe.common.Common;

/**
 * Each receiver turns its own kind's sent rows ('Y') into the gateway's delivery result.
 */
public class ReceiverTest extends TestSupport {

	/**
	 * Unlike Runnable, lets the start lambdas throw checked exceptions.
	 */
	private interface Start {
		void run() throws Exception;
	}

	private void deliver(String kind, String callPhone, Start sender, Start receiver) throws Exception {
		long row = insertRow(kind, "u1", callPhone, "report me");
		// The decoy row's kind always differs from the tested one: "I" for SMS, "S" for the
		// others.
		long otherKind = insertRow(kind.equals("S") ? "I" : "S", "u1", callPhone, "not mine");
		update("UPDATE DBEXE_DATA SET RESULT='Y', SENTTIME=? WHERE SEQNO=?", Common.getNowTime("yyyyMMddHHmmss"), otherKind);
		sender.run();
		waitFor("the row to be sent", () -> result(row).equals("Y/79"));

		receiver.run();

		waitFor("the delivery report", () -> result(row).equals("1/0"));
		// LEFT(SENTTIME, 8) is the yyyyMMdd date, compared with the first eight characters of
		// RECVTIME.
		List<String> recvTime = row("DBEXE_DATA", row, "RECVTIME", "LEFT(SENTTIME, 8)");
		assertEquals(recvTime.get(1), recvTime.get(0).substring(0, 8));
		assertEquals("Y/null", result(otherKind));
	}

	@Test
	public void smsReportsAreWrittenBack() throws Exception {
		deliver("S", "01011112222", () -> allelio.dbexe.sender.sms.Engine.getInstance().startEngine(),
				() -> allelio.dbexe.receiver.sms.Engine.getInstance().startEngine());
	}

	@Test
	public void mmsReportsAreWrittenBack() throws Exception {
		deliver("M", "01011112222", () -> allelio.dbexe.sender.mms.Engine.getInstance().startEngine(),
				() -> allelio.dbexe.receiver.mms.Engine.getInstance().startEngine());
	}

	@Test
	public void internationalReportsAreWrittenBack() throws Exception {
		deliver("I", "2025550100", () -> allelio.dbexe.sender.intl.Engine.getInstance().startEngine(),
				() -> allelio.dbexe.receiver.intl.Engine.getInstance().startEngine());
	}
}
