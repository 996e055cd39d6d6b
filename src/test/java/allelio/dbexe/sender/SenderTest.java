package allelio.dbexe.sender;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.junit.Test;

import allelio.dbexe.TestSupport;
import allelio.dbexe.common.Common;
import gateway.GatewayStandIn.Message;

public class SenderTest extends TestSupport {

	@Test
	public void smsRowsAreSentAndTheirOutcomesStored() throws Exception {
		// Dashes must be stripped from the number, while the newline and the Hangul text must
		// arrive unchanged.
		long sent = insertRow("S", "u1", "010-1111-2222", "hello\n안녕");
		// A two-digit number is expected to end as N/69 without being sent.
		long rejected = insertRow("S", "u1", "12", "bad number");
		long notSms = insertRow("M", "u1", "010-1111-2222", "mms");
		long shortTime = insertRow("S", "u1", "010-1111-2222", "short REQTIME");
		// A four-character REQTIME is expected to end as N/75.
		update("UPDATE DBEXE_DATA SET REQTIME='2026' WHERE SEQNO=?", shortTime);
		// This SEQNO exceeds int's maximum of 2147483647, and the gateway's member is an int, so
		// the row is expected to end as N/75 unsent.
		update("INSERT INTO DBEXE_DATA (SEQNO, KIND, USERCODE, CALLPHONE, MSG) VALUES (3000000000, 'S', 'u1', '01011112222', 'x')");

		allelio.dbexe.sender.sms.Engine.getInstance().startEngine();

		waitFor("the SMS outcomes", () -> result(sent).equals("Y/79") && result(rejected).equals("N/69")
				&& result(shortTime).equals("N/75") && result(3000000000L).equals("N/75"));
		// The SMS sender leaves an MMS row untouched, still 0/null.
		assertEquals("0/null", result(notSms));
		assertEquals(1, gateway.messages().size());
		Message message = gateway.messages().get(0);
		assertEquals("SMS", message.service);
		// The gateway's member field carries the row's SEQNO.
		assertEquals((int) sent, message.member);
		assertEquals("01011112222", message.callPhone);
		assertEquals("hello\n안녕", message.text);
	}

	@Test
	public void rowsOlderThanSendLimitDateAreNotSent() throws Exception {
		// With a limit of 3, rows whose INTIME or REQTIME is four days back must stay 0/null while
		// the fresh row is sent.
		configure("SEND_LIMIT_DATE=3");
		long old = insertRow("S", "u1", "01011112222", "old");
		String now = Common.getNowTime("yyyyMMddHHmmss");
		update("UPDATE DBEXE_DATA SET INTIME=? WHERE SEQNO=?", Common.getAddTime(now, -4 * 86400), old);
		long scheduledOld = insertRow("S", "u1", "01011112222", "scheduled old");
		update("UPDATE DBEXE_DATA SET REQTIME=? WHERE SEQNO=?", Common.getAddTime(now, -4 * 86400), scheduledOld);
		long fresh = insertRow("S", "u1", "01011112222", "fresh");

		allelio.dbexe.sender.sms.Engine.getInstance().startEngine();

		waitFor("the fresh row", () -> result(fresh).equals("Y/79"));
		assertEquals("0/null", result(old));
		assertEquals("0/null", result(scheduledOld));
	}

	@Test
	public void mmsGoesWithItsAttachmentThroughTheSecondAddress() throws Exception {
		// Nothing listens on this first MMS port, so the row's success shows the send goes through
		// MMSDST_SUB_PORT.
		configure("MMSDST_PORT=" + UNUSED);
		File picture = File.createTempFile("picture", ".jpg");
		picture.deleteOnExit();
		Files.write(picture.toPath(), new byte[] { 1, 2, 3 });
		long content = update("INSERT INTO DBEXE_MMS_CONTENTS (FILECNT, FILEPATH1) VALUES (1, ?)", picture.getPath());
		// This content row points at a file that does not exist, and its data row is expected to
		// end as N/-2.
		long missing = update("INSERT INTO DBEXE_MMS_CONTENTS (FILECNT, FILEPATH1) VALUES (1, ?)", picture.getPath() + ".gone");
		long sent = insertRow("M", "u1", "010-3333-4444", "with picture");
		long notSent = insertRow("M", "u1", "010-3333-4444", "missing picture");
		update("UPDATE DBEXE_DATA SET FKCONTENT=? WHERE SEQNO=?", content, sent);
		update("UPDATE DBEXE_DATA SET FKCONTENT=? WHERE SEQNO=?", missing, notSent);

		allelio.dbexe.sender.mms.Engine.getInstance().startEngine();

		waitFor("the MMS outcomes", () -> result(sent).equals("Y/79") && result(notSent).equals("N/-2"));
		Message message = gateway.messages().get(0);
		assertEquals("MMS", message.service);
		assertEquals("01033334444", message.callPhone);
		// Attachments arrive keyed by file name, with their bytes unchanged.
		assertArrayEquals(new byte[] { 1, 2, 3 }, message.files.get(picture.getName()));
	}

	@Test
	public void mmsWithoutUserCodeIsRefusedAtAuthAndNotSent() throws Exception {
		// An empty USERCODE is expected to fail auth with N/-1 without blocking the next row; only
		// that next row reaches the gateway.
		long refused = insertRow("M", "", "010-3333-4444", "no user");
		long next = insertRow("M", "u1", "010-3333-4444", "next");

		allelio.dbexe.sender.mms.Engine.getInstance().startEngine();

		waitFor("the next row", () -> result(next).equals("Y/79"));
		assertEquals("N/-1", result(refused));
		assertEquals(1, gateway.messages().size());
	}

	@Test
	public void mmsWhoseAuthGoesUnansweredIsMarkedFailed() throws Exception {
		// The listener accepts connections but never answers. The login waits out GatewayLink's
		// 10000 ms read timeout, which fits inside waitFor's 20 seconds, and the row is expected
		// to end as N/-1.
		try (ServerSocket silent = new ServerSocket(UNUSED, 50, InetAddress.getLoopbackAddress())) {
			configure("MMSDST_PORT=" + UNUSED);
			long unanswered = insertRow("M", "u1", "010-3333-4444", "no auth answer");

			allelio.dbexe.sender.mms.Engine.getInstance().startEngine();

			waitFor("the auth timeout", () -> result(unanswered).equals("N/-1"));
		}
	}

	@Test
	public void internationalTextGoesInItsEncoding() throws Exception {
		// With EUC-KR set, the Korean text must still arrive intact, under the service name "IMS".
		configure("INTL_ENCODING=EUC-KR");
		// International rows get the same N/75 for a four-character REQTIME as SMS rows.
		long shortTime = insertRow("I", "u1", "2025550100", "short REQTIME");
		update("UPDATE DBEXE_DATA SET REQTIME='2026' WHERE SEQNO=?", shortTime);
		long sent = insertRow("I", "u1", "2025550100", "국제 문자");

		allelio.dbexe.sender.intl.Engine.getInstance().startEngine();

		waitFor("the international rows", () -> result(sent).equals("Y/79") && result(shortTime).equals("N/75"));
		Message message = gateway.messages().get(0);
		assertEquals("IMS", message.service);
		assertEquals("2025550100", message.callPhone);
		assertEquals("국제 문자", message.text);
	}
}
