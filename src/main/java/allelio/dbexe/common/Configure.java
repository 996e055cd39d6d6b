/*
 * Holds every engine's settings in public static fields that load fills from the properties file.
 * load reads the whole file, then walks the class's public fields. For each key that matches a
 * field name, it parses the trimmed value into that field's type: int, boolean or String. The
 * engines' database handlers copy these values into their own final fields when they are built, so
 * load has to run before any handler is created.
 */
package allelio.dbexe.common;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Settings of every engine, loaded from dbexe.properties in the working directory. Each key is
 * named as its field; a key that is left out keeps the default below.
 */
public class Configure {

	/**
	 * Final, so load skips it even if the file holds a key with this name.
	 */
	public static final String FILE_NAME = "dbexe.properties";

	// Database: DB_TYPE 1 MS SQL, 2 MySQL/MariaDB, 3 Oracle, 4 Tibero
	public static int DB_TYPE = 2;
	public static String DB_HOST = "";
	public static String DB_HOST_RAC = "";
	/**
	 * This default suits the default DB_TYPE 2, so choosing another database also needs this port
	 * set.
	 */
	public static int DB_PORT = 3306;
	public static String DB_DBNAME = "";
	public static String DB_USER = "";
	public static String DB_PASSWORD = "";
	public static String DB_DATA_TABLE = "";
	/**
	 * Only "Y", in any case, switches the Oracle URL to the RAC form, and ORACLE_RAC_LB_FLAG goes
	 * in as the LOAD_BALANCE value as written.
	 */
	public static String ORACLE_RAC_FLAG = "N";
	public static String ORACLE_RAC_LB_FLAG = "OFF";
	public static String SMS_LOG_TABLE = "";
	public static String MMS_LOG_TABLE = "";
	public static String INTL_LOG_TABLE = "";
	public static String MMS_CONTENTS_TABLE = "";

	// Engines: "1" SMS, "2" MMS, "3" international; each engine's UDP lock port
	public static String ACTIVE_EXE = "";
	public static String DEPTCODE = "";
	/**
	 * Port fields with no initializer stay 0 unless the file sets them.
	 */
	public static int BATCH_PORT;
	public static int SMS_PORT;
	public static int MMS_PORT;
	public static int INTL_PORT;
	public static int SEND_LIMIT_DATE = 0;

	// Logs: the flags are "Y" or "N"
	public static String BATCH_LOG_DIR = "log";
	public static String SMS_LOG_DIR = "log";
	public static String MMS_LOG_DIR = "log";
	public static String INTL_LOG_DIR = "log";
	public static String BATCH_LOG_FLAG = "Y";
	public static String SMS_LOG_FLAG = "Y";
	public static String MMS_LOG_FLAG = "Y";
	public static String INTL_LOG_FLAG = "Y";
	public static String BATCH_PRINT_FLAG = "Y";
	public static String SMS_PRINT_FLAG = "Y";
	public static String MMS_PRINT_FLAG = "Y";
	public static String INTL_PRINT_FLAG = "Y";

	// Encrypted columns
	public static boolean ENCODE_FLAG = false;
	public static String ENCODE_TYPE = "";
	public static String ENCODE_COLUMN = "";
	public static String DECODE_KEY = "";

	// Messaging gateway
	public static String SMSDST_IP = "";
	public static int SMSDST_PORT;
	public static String MMSDST_IP = "";
	public static int MMSDST_PORT;
	public static String MMSDST_SUB_IP = "";
	public static int MMSDST_SUB_PORT;
	public static String INTLDST_IP = "";
	public static int INTLDST_PORT;
	public static String INTL_ENCODING = "UTF-8";
	public static String RESULT_IP = "";
	public static int RESULT_SMS_PORT;
	public static int RESULT_MMS_PORT;
	public static int RESULT_INTL_PORT;

	// Batch and engine watch
	public static int BATCH_CYCLE_TERM = 6;
	public static int MONITOR_SMS_CHECK_CYCLE = 5;
	public static String MONITOR_SMS_MESSAGE = "";
	public static String MONITOR_SMS_USERCODE = "";
	public static String MONITOR_SMS_CALLPHONE1 = "";
	public static String MONITOR_SMS_CALLPHONE2 = "";
	public static String MONITOR_SMS_CALLPHONE3 = "";
	public static String MONITOR_SMS_CALLPHONE4 = "";
	public static String MONITOR_SMS_CALLPHONE5 = "";
	public static String MONITOR_SMS_REQPHONE1 = "";
	public static String MONITOR_SMS_REQPHONE2 = "";
	public static String MONITOR_SMS_REQPHONE3 = "";

	/**
	 * Reads dbexe.properties (UTF-8). A missing file or a malformed number throws.
	 */
	public static void load() throws IOException, IllegalAccessException {
		Properties props = new Properties();
		// The UTF-8 reader is used because Properties.load on an InputStream reads ISO-8859-1; a
		// missing file throws FileNotFoundException here.
		try (Reader reader = new InputStreamReader(new FileInputStream(FILE_NAME), StandardCharsets.UTF_8)) {
			props.load(reader);
		}
		// getFields returns public fields only, so a non-public field could never be set from the
		// file.
		for (Field field : Configure.class.getFields()) {
			String value = props.getProperty(field.getName());
			// Final fields are skipped because setting them by reflection throws
			// IllegalAccessException.
			if (value == null || java.lang.reflect.Modifier.isFinal(field.getModifiers())) {
				continue;
			}
			// Properties keeps trailing spaces at a line end, and Integer.parseInt would reject
			// "3306 ".
			value = value.trim();
			if (field.getType() == int.class) {
				// A non-numeric value throws NumberFormatException and ends load, but fields
				// visited earlier keep their new values.
				field.setInt(null, Integer.parseInt(value));
			} else if (field.getType() == boolean.class) {
				// "Y", "y" or "true" in any case give true; any other value, such as "N" or "1",
				// gives false.
				field.setBoolean(null, value.equalsIgnoreCase("Y") || Boolean.parseBoolean(value));
			} else {
				field.set(null, value);
			}
		}
	}
}
