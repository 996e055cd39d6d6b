package allelio.dbexe.common;

import java.io.IOException;

/**
 * Builds the engines' loggers: "Sms" and "Recv" give log/sms_recv.log, the batch gives batch.log.
 */
public class LoggerManager {

	/** Logger for failures at start, when even the configuration may be missing. */
	public static SURELogger systemLogger() throws IOException {
		return new SURELogger("log", "System", true, true);
	}

	/** Whether info lines are written to the file and printed to the console ("Y" or "N"). */
	public static class LogPrintType {
		private final boolean infoLog;
		private final boolean infoPrint;

		private LogPrintType(boolean infoLog, boolean infoPrint) {
			this.infoLog = infoLog;
			this.infoPrint = infoPrint;
		}

		public static LogPrintType by(String logFlag, String printFlag) {
			return new LogPrintType("Y".equalsIgnoreCase(logFlag), "Y".equalsIgnoreCase(printFlag));
		}
	}

	public static class Builder {
		private String path = "log";
		private EngineType engineType = EngineType.BATCH;
		private MessagingServiceType serviceType = null;
		private LogPrintType printType = LogPrintType.by("Y", "Y");

		public Builder() {
		}

		public Builder(EngineType engineType) {
			this.engineType = engineType;
		}

		public Builder setPath(String path) {
			this.path = path;
			return this;
		}

		public Builder setEngineType(EngineType engineType) {
			this.engineType = engineType;
			return this;
		}

		public Builder setMessagingServiceType(MessagingServiceType serviceType) {
			this.serviceType = serviceType;
			return this;
		}

		public Builder setLogPrintType(LogPrintType printType) {
			this.printType = printType;
			return this;
		}

		public SURELogger build() throws IOException {
			if (serviceType == null) {
				return new SURELogger(path, engineType.getLogName(), printType.infoLog, printType.infoPrint);
			}
			return new SURELogger(path, serviceType.getLogName(), engineType.getLogName(),
					printType.infoLog, printType.infoPrint);
		}
	}
}
