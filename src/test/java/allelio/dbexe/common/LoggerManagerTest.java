/*
 * Writes through two loggers into a temporary folder and reads back the day-suffixed files they
 * produce. Info lines follow the logger's print flags, while warnings are written regardless.
 */
package allelio.dbexe.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Test;

public class LoggerManagerTest {

	@Test
	public void infoFollowsTheLogFlagWhileWarningsAlwaysWrite() throws Exception {
		File dir = Files.createTempDirectory("logs").toFile();
		// LogPrintType.by("N", "N") turns info output off; the file name still comes from the
		// receiver type and the SMS service.
		SURELogger quiet = new LoggerManager.Builder().setPath(dir.getPath()).setEngineType(EngineType.RECEIVER)
				.setMessagingServiceType(MessagingServiceType.SMS).setLogPrintType(LoggerManager.LogPrintType.by("N", "N"))
				.build();
		quiet.info("quiet info");
		quiet.warning("quiet warning");
		quiet.close();
		// The batch builder takes its engine type in the constructor and needs no service type.
		SURELogger batch = new LoggerManager.Builder(EngineType.BATCH).setPath(dir.getPath())
				.setLogPrintType(LoggerManager.LogPrintType.by("Y", "N")).build();
		batch.info("batch info");
		batch.close();

		String today = Common.getNowTime("yyyyMMdd");
		// Log files carry the day as a suffix, as in sms_recv.log.yyyyMMdd.
		String recv = new String(Files.readAllBytes(new File(dir, "sms_recv.log." + today).toPath()), StandardCharsets.UTF_8);
		assertFalse(recv.contains("quiet info"));
		assertTrue(recv.contains("[WARNING] quiet warning"));
		assertTrue(new String(Files.readAllBytes(new File(dir, "batch.log." + today).toPath()), StandardCharsets.UTF_8)
				.contains("batch info"));
	}
}
