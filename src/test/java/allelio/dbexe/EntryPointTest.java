/*
 * Checks the program's entry point end to end, using the configuration and empty tables that
 * TestSupport prepares before each test. Main must start every engine, and a second JVM must
 * refuse to start another copy. Without a properties file, main must only write to the system log.
 * Closing the sender, receiver and batch engines must end their threads and free their UDP ports.
 */
package allelio.dbexe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.junit.Test;

import allelio.dbexe.common.Configure;
import allelio.dbexe.receiver.ReceiverEngine;
import allelio.dbexe.sender.SenderEngine;

public class EntryPointTest extends TestSupport {

	@Test
	public void startsEveryEngineAndRefusesASecondStart() throws Exception {
		EntryPoint.main(new String[0]);

		// Each engine logs under its own file prefix, and waiting for every "ENGINE START" line
		// keeps the second launch from racing engines that are still starting.
		for (String log : new String[] { "batch.log", "sms_send", "mms_send", "intl_send", "sms_recv", "mms_recv",
				"intl_recv" }) {
			waitFor(log + " to start", () -> readLogs(log).contains("ENGINE START"));
		}
		// A new JVM shares no static state with this one, so its refusal can only come from the
		// running engines; surefire.test.class.path carries the class path under Maven,
		// java.class.path otherwise.
		Process second = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
				System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
				"allelio.dbexe.EntryPoint").redirectErrorStream(true).start();
		String printed;
		// The "\A" delimiter makes the whole output one token; with no output hasNext is false and
		// printed becomes "".
		try (Scanner scanner = new Scanner(second.getInputStream(), StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
			printed = scanner.hasNext() ? scanner.next() : "";
		}
		// The refusing launch is still expected to exit with status 0.
		assertEquals(0, second.waitFor());
		for (String engine : new String[] { "Batch Engine", "SMS Sender", "MMS Sender", "INTL Sender" }) {
			assertTrue(printed, printed.contains(engine + " is already activated."));
		}
		assertFalse(printed, printed.contains("ENGINE START..."));
	}

	@Test
	public void failsToTheSystemLogWithoutConfiguration() throws Exception {
		String libraryPath = System.getProperty("java.library.path");
		// The file was written by setUpSupport, so delete must succeed; the assertion catches a
		// missing file.
		assertTrue(new File(Configure.FILE_NAME).delete());
		try {
			// The trailing "-path" has no value; the assertion below expects the earlier "lib" to
			// stand, resolved against the working directory.
			EntryPoint.main(new String[] { "-path", "lib", "-rpath", "lib", "-path" });
			assertEquals(System.getProperty("user.dir") + File.separator + "lib", System.getProperty("java.library.path"));
		} finally {
			// Main changes a JVM-wide property, so it is restored for the tests that follow.
			System.setProperty("java.library.path", libraryPath);
		}
		assertTrue(readLogs("system.log").contains("FileNotFoundException: dbexe.properties"));
		assertFalse(allelio.dbexe.batch.Engine.getInstance().isAlive());
	}

	@Test
	public void stopEndsEveryEngineAndFreesItsPort() throws Exception {
		// Under this ACTIVE_EXE value the test waits on the batch engine and both international
		// engines.
		configure("ACTIVE_EXE=3");
		EntryPoint.main(new String[0]);
		Thread[] engines = { allelio.dbexe.batch.Engine.getInstance(), allelio.dbexe.sender.intl.Engine.getInstance(),
				allelio.dbexe.receiver.intl.Engine.getInstance() };
		waitFor("the engines", () -> engines[0].isAlive() && engines[1].isAlive() && engines[2].isAlive());

		// IsAlive is asserted right after these calls without waiting, so each close must end its
		// threads before returning.
		SenderEngine.getInstance().closeSender();
		ReceiverEngine.getInstance().closeReceiver();
		allelio.dbexe.batch.Engine.getInstance().close();

		for (Thread engine : engines) {
			assertFalse(engine.isAlive());
		}
		// Binding throws if an engine still holds the port; each socket is closed at once to free
		// it again.
		new DatagramSocket(Configure.BATCH_PORT).close();
		new DatagramSocket(Configure.INTL_PORT).close();
	}
}
