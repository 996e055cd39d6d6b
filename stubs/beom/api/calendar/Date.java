// Stand-in for the beom.api library (served by no registry): the current time as text.
package beom.api.calendar;

import java.text.SimpleDateFormat;

public class Date {

	public static String getNowTime(String format) {
		return new SimpleDateFormat(format).format(new java.util.Date());
	}
}
