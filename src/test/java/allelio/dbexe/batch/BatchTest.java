package allelio.dbexe.batch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

import allelio.dbexe.TestSupport;
import allelio.dbexe.common.Common;

public class BatchTest extends TestSupport {

	/**
	 * Builds the timestamp by shifting the current yyyyMMddHHmmss back by secondsAgo through
	 * Common.getAddTime (7200 gives two hours earlier). The column name is spliced into the SQL
	 * text, so only the column names the tests pass belong here.
	 */
	private static long insert(String kind, String result, String column, int secondsAgo) throws Exception {
		long seqNo = insertRow(kind, "u1", "01011112222", "batch");
		String time = Common.getAddTime(Common.getNowTime("yyyyMMddHHmmss"), -secondsAgo);
		update("UPDATE DBEXE_DATA SET RESULT=?, " + column + "=? WHERE SEQNO=?", result, time, seqNo);
		return seqNo;
	}

	@Test
	public void onePassResetsMarksAndArchivesRows() throws Exception {
		// A reservation from two hours ago is expected to be reset to "0"; one from two days ago
		// keeps "R".
		long reservedToday = insert("S", "R", "REQTIME", 7200);
		long reservedOld = insert("S", "R", "REQTIME", 2 * 86400);
		// A sent row with no report after four days is expected in DBEXE_SMS_LOG with RESULT "6";
		// one sent an hour ago stays "Y" in place.
		long noReport = insert("S", "Y", "SENTTIME", 4 * 86400);
		long waiting = insert("S", "Y", "SENTTIME", 3600);
		long deliveredMms = insert("M", "1", "SENTTIME", 60);
		long failedIntl = insert("I", "N", "SENTTIME", 60);
		long held = insert("S", "H", "SENTTIME", 60);

		Engine.getInstance().startEngine();

		// The wait joins the INTL archive and the reset, so the assertions below see the same
		// completed pass.
		waitFor("one batch pass", () -> row("DBEXE_DATA", failedIntl, "SEQNO") == null
				&& row("DBEXE_DATA", reservedToday, "RESULT").get(0).equals("0"));
		assertEquals("R", row("DBEXE_DATA", reservedOld, "RESULT").get(0));
		assertEquals("Y", row("DBEXE_DATA", waiting, "RESULT").get(0));
		assertEquals("H", row("DBEXE_DATA", held, "RESULT").get(0));
		assertNull(row("DBEXE_DATA", noReport, "SEQNO"));
		assertNull(row("DBEXE_DATA", deliveredMms, "SEQNO"));
		// Each log table is chosen by KIND (S, M, I), keeps the kind and has BATCHFLAG "1".
		assertEquals(Arrays.asList("6", "1", "S"), row("DBEXE_SMS_LOG", noReport, "RESULT", "BATCHFLAG", "KIND"));
		assertEquals(Arrays.asList("1", "1", "M"), row("DBEXE_MMS_LOG", deliveredMms, "RESULT", "BATCHFLAG", "KIND"));
		assertEquals(Arrays.asList("N", "1", "I"), row("DBEXE_INTL_LOG", failedIntl, "RESULT", "BATCHFLAG", "KIND"));
		assertNull(row("DBEXE_SMS_LOG", waiting, "SEQNO"));
	}

	@Test
	public void rowsStayWhenTheirLogTableIsTheDataTableOrTheirKindIsNotActive() throws Exception {
		// With the SMS log table set to the data table itself, the SMS and INTL rows are expected
		// to stay marked, with BATCHFLAG "1", while the MMS row is archived. The wait on the MMS
		// row marks the end of the pass.
		configure("SMS_LOG_TABLE=DBEXE_DATA", "ACTIVE_EXE=12");
		long sms = insert("S", "1", "SENTTIME", 60);
		long intl = insert("I", "1", "SENTTIME", 60);
		long mms = insert("M", "1", "SENTTIME", 60);

		Engine.getInstance().startEngine();

		waitFor("one batch pass", () -> row("DBEXE_DATA", mms, "SEQNO") == null);
		assertEquals(Arrays.asList("1", "1"), row("DBEXE_DATA", sms, "RESULT", "BATCHFLAG"));
		assertEquals(Arrays.asList("1", "1"), row("DBEXE_DATA", intl, "RESULT", "BATCHFLAG"));
		assertNull(row("DBEXE_SMS_LOG", sms, "SEQNO"));
		assertNull(row("DBEXE_INTL_LOG", intl, "SEQNO"));
	}

	@Test
	public void stoppedEnginesAreStartedAgainWithAnAlertSms() throws Exception {
		// Exactly two alerts are awaited, one for each restarted engine and both addressed to the
		// first number. @name@ is replaced by the engine's display name, as the texts asserted
		// below show.
		configure("ACTIVE_EXE=1", "MONITOR_SMS_CHECK_CYCLE=0", "MONITOR_SMS_CALLPHONE1=01099998888",
				"MONITOR_SMS_CALLPHONE2=0109999", "MONITOR_SMS_MESSAGE=@name@ restarted");

		Engine.getInstance().startEngine();

		waitFor("the restarts", () -> allelio.dbexe.sender.sms.Engine.getInstance().isAlive()
				&& allelio.dbexe.receiver.sms.Engine.getInstance().isAlive() && gateway.messages().size() == 2);
		assertEquals("01099998888", gateway.messages().get(0).callPhone);
		assertEquals("SMS Sender restarted", gateway.messages().get(0).text);
		assertEquals("SMS Receiver restarted", gateway.messages().get(1).text);
		// The MMS sender must stay stopped under this ACTIVE_EXE value.
		assertTrue(!allelio.dbexe.sender.mms.Engine.getInstance().isAlive());
	}
}
