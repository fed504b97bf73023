package com.ibm.sklm.server.migrate.v2v.common;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class includes implementation of Thread, which reads live stream from external process 
 * and appends it, timestamped, to a log file
 */
public class ProcessStreamReader extends Thread {

	private InputStream is;
	private String logFilePath;
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	public ProcessStreamReader(InputStream is, String logFilePath) {
		this.is = is;
		this.logFilePath = logFilePath;
	}
		
	public void run() {
		try {
			// A path with no parent directory makes getParentFile() return null, so the next line
			// throws a NullPointerException that the IOException handler does not catch.
			File logFile = new File(logFilePath);
			logFile.getParentFile().mkdirs();
			
			// Each reader appends to the log through its own stream; System.out stays with the
			// caller's log.
			PrintStream ps = new PrintStream(new FileOutputStream(logFile, true), true);
			
			InputStreamReader isr = new InputStreamReader(is);
			BufferedReader br = new BufferedReader(isr);
		    
			String line = "";
	        // The loop ends only when the process closes its stream; readLine() blocks until then.
	        while ((line = br.readLine()) != null) {
	        	ps.println(getTimeStamp() + " " + line);
	        }	
	        ps.close();
	        
		} catch(IOException ioe) {
            ioe.printStackTrace();
        } 
	}
	
	/**
	 * @return timestamp - String representing current time  
	 */
	private String getTimeStamp() {
		// Each call formats the current time, for example "2000-01-31 09:05:07.042".
		// SimpleDateFormat is not thread safe, so this instance stays with this thread.
		return sdf.format(new Date());
	}
}
