package allelio.dbexe.common;

import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * Time and phone number helpers shared by the engines.
 */
public class Common {

	private static final String TIME_FORMAT = "yyyyMMddHHmmss";

	public static String getNowTime(String format) {
		return beom.api.calendar.Date.getNowTime(format);
	}

	/**
	 * Moves a yyyyMMddHHmmss time by the given seconds (negative goes back) and returns the same
	 * form.
	 */
	public static String getAddTime(String time, int seconds) throws ParseException {
		SimpleDateFormat format = new SimpleDateFormat(TIME_FORMAT);
		format.setLenient(false);
		long millis = format.parse(time).getTime() + seconds * 1000L;
		return format.format(new java.util.Date(millis));
	}

	/**
	 * Keeps the digits alone: "010-1234-5678" gives "01012345678". null gives "".
	 */
	public static String getPhoneFormat(String phone) {
		return (phone == null) ? "" : phone.replaceAll("[^0-9]", "");
	}

	/**
	 * Splits digits into area code, middle and last four: "01012345678" gives 010/1234/5678,
	 * "0212345678" gives 02/1234/5678. Short input gives empty parts instead of throwing.
	 */
	public static String[] getPhoneFragment(String phone) {
		int first = phone.startsWith("02") ? 2 : Math.min(3, phone.length());
		int last = Math.max(first, phone.length() - 4);
		return new String[] { phone.substring(0, first), phone.substring(first, last), phone.substring(last) };
	}
}
