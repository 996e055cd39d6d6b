package allelio.dbexe.common;

/**
 * Messaging service of a sender or receiver; its name goes into the log file name and the console
 * prefix.
 */
public enum MessagingServiceType {
	SMS("Sms"), MMS("Mms"), INTL("Intl");

	private final String logName;

	MessagingServiceType(String logName) {
		this.logName = logName;
	}

	public String getLogName() {
		return logName;
	}
}
