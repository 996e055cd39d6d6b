/*
 * Writes timestamped lines to a daily log file through DailyLogManager and echoes them to standard
 * output. A constructor derives the file name and console prefixes, and init then stores them and
 * opens the file, so the logger can write as soon as it is built. info obeys the two flags given
 * at construction. warning, error and system always write to both the console and the file.
 * Console lines carry the program and type prefixes, while file lines hold only the timestamp and
 * the message.
 */
package allelio.dbexe.common;

import beom.api.calendar.Date;
import beom.api.fileio.logging.DailyLogManager;

import java.io.IOException;

public class SURELogger extends DailyLogManager {

	private static final String DEFAULT_TIME_FORMAT = "[yyyy-MM-dd HH:mm:ss]";
	
	private String timeFormat;
	private String exe;
	private String type;
	private boolean infoLog;
	private boolean infoPrint;
	
	public SURELogger(String filePath, String exe, String type, boolean infoLog, boolean infoPrint) throws IOException {
		// Example: exe "Recv" and type "Sms" give the file name "recv_sms.log" and the console
		// prefix "[RECV] [SMS] ".
		super(filePath, exe.toLowerCase() + "_" + type.toLowerCase() + ".log");
		init("[" + exe.toUpperCase() + "] ", "[" + type.toUpperCase() + "] ", infoLog, infoPrint);
	}
	
	public SURELogger(String filePath, String exe, boolean infoLog, boolean infoPrint) throws IOException {
		super(filePath, exe.toLowerCase() + ".log");
		init("[" + exe.toUpperCase() + "] ", "", infoLog, infoPrint);
	}
	
	private void init(String exe, String type, boolean infoLog, boolean infoPrint) throws IOException {
		this.timeFormat = DEFAULT_TIME_FORMAT;
		this.exe = exe;
		this.type = type;
		this.infoLog = infoLog;
		this.infoPrint = infoPrint;
		open();
	}
	
	public void setTimelineFormat(String format) {
		this.timeFormat = format;
	}
	
	/**
	 * infoPrint controls the console copy and infoLog controls the file copy, each on its own, so
	 * a line may appear in either, both or neither.
	 */
	public void info(String message) {
		String logTime = Date.getNowTime(timeFormat);
		if (infoPrint) {
			System.out.println(logTime + "\t" + exe + type + message);
		}
		if (infoLog) {
			writeLine(logTime + "\t" + message);
		}
	}
	
	public void warning(String message) {
		message = "[WARNING] " + message;
		String logTime = Date.getNowTime(timeFormat);
		System.out.println(logTime + "\t" + exe + type + message);
		writeLine(logTime + "\t" + message);
	}

	public void error(Exception e) {
		String message = "[ERROR]" + e.toString();
		String logTime = Date.getNowTime(timeFormat);
		System.out.println(logTime + "\t" + exe + type + message);
		// The stack trace goes only to the file, one frame per line, each line starting with CRLF
		// and a tab; the console gets just the exception text.
		for (StackTraceElement ste : e.getStackTrace()) {
			message += "\r\n\t" + ste;
		}
		writeLine(logTime + "\t" + message);
	}

	public void system(String message) {
		message = "[SYSTEM] " + message;
		String logTime = Date.getNowTime(timeFormat);
		System.out.println(logTime + "\t" + exe + type + message);
		writeLine(logTime + "\t" + message);
	}
	
	@Override
	public void writeLine(String str) {
		super.writeLine(str);
	}
	
}
