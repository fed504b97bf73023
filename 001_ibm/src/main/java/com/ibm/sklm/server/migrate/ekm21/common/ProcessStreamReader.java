/*
 * Thread that copies a text stream line by line into a log file, prefixing each line with a
 * millisecond timestamp. Start it with the stream to drain; run returns once the stream reports
 * end of input.
 */
package com.ibm.sklm.server.migrate.ekm21.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ProcessStreamReader extends Thread {

	private InputStream inputStream;
	private String logFilePath;

	private SimpleDateFormat sdf;

	public ProcessStreamReader(InputStream inputStream, String aLogFilePath) {

		// Each reader has its own formatter, used only on its own thread, since SimpleDateFormat
		// is not thread-safe.
		this.sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		this.inputStream = inputStream;
		this.logFilePath = aLogFilePath;
		
	}
	public void run() {

		InputStreamReader reader;

		try {
			File migLog = new File(logFilePath);
			File parentDir = migLog.getParentFile();
			if (parentDir != null) {
				// Creates any missing directories so the FileOutputStream can open the file; a
				// bare file name has no parent and skips this step.
				parentDir.mkdirs();
			}
			// Writes to a stream owned by this reader; the log file is appended to.
			PrintStream logOut = new PrintStream(new FileOutputStream(migLog, true));
			reader = new InputStreamReader(this.inputStream);
			BufferedReader buffOut = new BufferedReader(reader);
			String line = "";
			while ((line = buffOut.readLine()) != null) {
				logOut.print(getTimeStamp() + " " + line + System.lineSeparator());
				// Flushing after each line keeps the file current while the source is still
				// writing.
				logOut.flush();
			}
			logOut.close();
		} catch (IOException e) {
			// Open and read failures are printed and end the thread; nothing is rethrown to the
			// code that started it.
			e.printStackTrace();
		}
	}

	private String getTimeStamp() {
		return sdf.format(new Date());
	}

}
