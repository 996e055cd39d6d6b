package allelio.dbexe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;

import allelio.dbexe.common.Configure;
import allelio.dbexe.receiver.ReceiverEngine;
import allelio.dbexe.sender.SenderEngine;
import gateway.GatewayStandIn;

/**
 * Base of the tests: writes dbexe.properties into the working directory (the shipped file pointed
 * at the test database dbexe_test and at ports of the tests' own), loads it the way EntryPoint
 * does, empties the tables and runs a gateway stand-in; after each test every engine is closed.
 */
public abstract class TestSupport {

	protected static final int SMS_GW = 27001, MMS_GW = 27002, MMS_SUB_GW = 27003, INTL_GW = 27004,
			RESULT_SMS = 27011, RESULT_MMS = 27012, RESULT_INTL = 27013, UNUSED = 27099;
	protected GatewayStandIn gateway;

	@Before
	public void setUpSupport() throws Exception {
		configure();
		for (String table : new String[] { "DBEXE_DATA", "DBEXE_MMS_CONTENTS", "DBEXE_SMS_LOG", "DBEXE_MMS_LOG",
				"DBEXE_INTL_LOG" }) {
			update("TRUNCATE TABLE " + table);
		}
		gateway = GatewayStandIn.start(SMS_GW, MMS_GW, MMS_SUB_GW, INTL_GW, RESULT_SMS, RESULT_MMS, RESULT_INTL);
		System.setProperty("sms.api.port", String.valueOf(SMS_GW));
	}

	@After
	public void tearDownSupport() {
		SenderEngine.getInstance().closeSender();
		ReceiverEngine.getInstance().closeReceiver();
		allelio.dbexe.batch.Engine.getInstance().close();
		gateway.close();
	}

	/** Writes and loads dbexe.properties with the test settings and then the given KEY=VALUE pairs. */
	protected static void configure(String... overrides) throws Exception {
		Properties props = new Properties();
		File shipped = new File(System.getProperty("basedir", "../.."), "dbexe.properties");
		try (Reader reader = new InputStreamReader(new java.io.FileInputStream(shipped), StandardCharsets.UTF_8)) {
			props.load(reader);
		}
		String[] test = { "DB_DBNAME=dbexe_test", "SMSDST_PORT=" + SMS_GW, "MMSDST_PORT=" + MMS_GW,
				"MMSDST_SUB_PORT=" + MMS_SUB_GW, "INTLDST_PORT=" + INTL_GW, "RESULT_SMS_PORT=" + RESULT_SMS,
				"RESULT_MMS_PORT=" + RESULT_MMS, "RESULT_INTL_PORT=" + RESULT_INTL, "BATCH_PORT=27100",
				"SMS_PORT=27101", "MMS_PORT=27102", "INTL_PORT=27103", "MONITOR_SMS_CHECK_CYCLE=1000" };
		for (String[] pairs : new String[][] { test, overrides }) {
			for (String pair : pairs) {
				props.setProperty(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
			}
		}
		try (Writer writer = new OutputStreamWriter(new FileOutputStream(Configure.FILE_NAME), StandardCharsets.UTF_8)) {
			props.store(writer, null);
		}
		Configure.load();
	}

	protected static Connection db() throws Exception {
		return DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/dbexe_test", "dbexe", "dbexe");
	}

	/** Runs one statement with its parameters; returns the generated key of an insert, or the count. */
	protected static long update(String sql, Object... params) throws Exception {
		try (Connection c = db();
				PreparedStatement ps = c.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < params.length; i++) {
				ps.setObject(i + 1, params[i]);
			}
			int count = ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			return keys.next() ? keys.getLong(1) : count;
		}
	}

	/** Inserts a data row ready to send (RESULT '0') and returns its SEQNO. */
	protected static long insertRow(String kind, String userCode, String callPhone, String msg) throws Exception {
		return update("INSERT INTO DBEXE_DATA (KIND, USERCODE, REQNAME, REQPHONE, CALLNAME, CALLPHONE, COUNTRY, MSG)"
				+ " VALUES (?, ?, 'sender', '02-1234-5678', 'receiver', ?, '82', ?)", kind, userCode, callPhone, msg);
	}

	/** The columns of one row as text, or null when there is no such row. */
	protected static List<String> row(String table, long seqNo, String... columns) throws Exception {
		try (Connection c = db();
				PreparedStatement ps = c.prepareStatement(
						"SELECT " + String.join(", ", columns) + " FROM " + table + " WHERE SEQNO=?")) {
			ps.setLong(1, seqNo);
			ResultSet rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			List<String> values = new ArrayList<String>();
			for (int i = 1; i <= columns.length; i++) {
				values.add(rs.getString(i));
			}
			return values;
		}
	}

	/** RESULT and ERRCODE of a data row, as "Y/79". */
	protected static String result(long seqNo) throws Exception {
		List<String> values = row("DBEXE_DATA", seqNo, "RESULT", "ERRCODE");
		return values.get(0) + "/" + values.get(1);
	}

	/** Waits up to 20 seconds for the condition, then fails. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			if (condition.call()) {
				return;
			}
		}
		throw new AssertionError("Timed out waiting for " + what);
	}

	protected static String readLogs(String prefix) throws Exception {
		StringBuilder text = new StringBuilder();
		File[] files = new File("log").listFiles();
		for (File file : files == null ? new File[0] : files) {
			if (file.getName().startsWith(prefix)) {
				text.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			}
		}
		return text.toString();
	}
}
