package allelio.dbexe.common;

/**
 * Kind of engine; its name goes into the log file name and the console prefix.
 */
public enum EngineType {
	BATCH("Batch"), SENDER("Send"), RECEIVER("Recv");

	private final String logName;

	EngineType(String logName) {
		this.logName = logName;
	}

	public String getLogName() {
		return logName;
	}
}
