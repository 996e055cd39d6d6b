// Stand-in for the beom.api library (served by no registry): appends lines to a log file under a
// folder, one file a day ("sms_send.log" is written as "sms_send.log.20261217").
package beom.api.fileio.logging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import beom.api.calendar.Date;

public class DailyLogManager {

	private final File dir;
	private final String fileName;
	private Writer writer = null;
	private String day = null;

	public DailyLogManager(String path, String fileName) {
		this.dir = new File(path);
		this.fileName = fileName;
	}

	public synchronized void open() throws IOException {
		day = Date.getNowTime("yyyyMMdd");
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create log folder : " + dir);
		}
		writer = new OutputStreamWriter(
				new FileOutputStream(new File(dir, fileName + "." + day), true), StandardCharsets.UTF_8);
	}

	public synchronized void writeLine(String line) {
		if (writer == null) {
			return;
		}
		try {
			if (!day.equals(Date.getNowTime("yyyyMMdd"))) {
				writer.close();
				open();
			}
			writer.write(line + System.lineSeparator());
			writer.flush();
		} catch (IOException e) {
			System.err.println("LOG WRITE FAIL : " + e);
		}
	}

	public synchronized void close() {
		try { writer.close(); } catch (Exception ignore) {}
		writer = null;
	}
}
