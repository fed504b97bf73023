/*
 * Copies an event XML file line by line into a temporary file while repairing it, then puts the
 * repaired copy in place of the original. Volume serial values that contain "&#0" are replaced
 * with zeros, an event that opens before the previous one was closed gets a closing tag added, and
 * the root closing tag is appended if it never appeared. After writing, the original is kept under
 * a timestamped backup name and the temporary file is copied over it. The output charset depends
 * on the operating system in MigrateComp.CURRENT_OS.
 */
package com.ibm.sklm.server.migrate.ekm21.backup.helper;

import com.ibm.sklm.server.migrate.ekm21.backup.util.MigrateUtil;
import com.ibm.sklm.server.migrate.ekm21.debug.EKM21Debug;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Calendar;

public class EKMFileFixer {

	public static final String START_TAG = "<KeyUsageEvent>";

	public static final String END_TAG = "</KeyUsageEvent>";

	public static final String ROOT_END_TAG = "</KeyUsageEvents>";

	private static final String CLASS = EKMFileFixer.class.getName();

	private static EKM21Debug debug = EKM21Debug.getInstance();

	/**
	 * Assumptions fix1: check for closing tag (root tag is 1st one);
	 * if a keyusage event has no closing tag, the next tag should be
	 * a keyusageevent(probably) fix2: check for ROOT TAG CLOSURE
	 *
	 * @param ekmEventFile
	 * @param ekmTmpFile
	 * @throws Exception
	 */
	public static void fixXMLFile(String ekmEventFile, String ekmTmpFile)
			throws Exception {
		String methodName = "fixXMLFile";
		debug.entry("all", CLASS, methodName, new Object[] { ekmEventFile, ekmTmpFile });
		BufferedReader bs = null;
		PrintWriter pw = null;
		try {

			File f = new File(ekmEventFile);
			// On z/OS and OS/390 the temporary file is written with an explicit charset; elsewhere
			// the platform default is used.
			if (MigrateComp.CURRENT_OS.equalsIgnoreCase("z/OS") || MigrateComp.CURRENT_OS.equalsIgnoreCase("OS/390")) {

				FileOutputStream fos = new FileOutputStream(new File(ekmTmpFile));
				OutputStreamWriter osw = new OutputStreamWriter(fos, "IBM-1047");
				pw = new PrintWriter(osw);
			} else {
				pw = new PrintWriter(new BufferedWriter(new FileWriter(ekmTmpFile)));
			}

			bs = new BufferedReader(new FileReader(f));

			try {
				String inputLine = null;
				boolean rootTagStateOK = false;
				// True while an opening event tag is expected next; it starts true so the first
				// event is accepted unchanged.
				boolean foundOpenTag = true;
				int lineNum = 0;
				while ((inputLine = bs.readLine()) != null) {
					++lineNum;
					int foundClose = 0;

					// fix vol serial
					// ex <volSer>99L31N </volSer>
					int volSerStart = inputLine.indexOf("<volSer>");
					if (volSerStart != -1) {
						int volSerEnd = inputLine.indexOf("</volSer>");
						if (volSerEnd != -1) {
							String volserval = inputLine.substring(volSerStart
									+ "<volSer>".length(), volSerEnd);
							debug.trace("all", CLASS, methodName, "volserval=" + volserval);
							// The whole line is replaced by just the fixed element, and continue
							// skips the tag checks for that line.
							if (volserval.contains("&#0")) {
								volserval = "000000";
								StringBuffer fixvoltmp = new StringBuffer();
								fixvoltmp.append("<volSer>");
								fixvoltmp.append(volserval);
								fixvoltmp.append("</volSer>");
								pw.println(fixvoltmp.toString());
								debug.trace("all", CLASS, methodName, "fixed volserval=" + volserval);
								continue;
							}
						}
					}

					int foundCloseInLine = 0;

					// A line holding a close tag directly followed by an open tag counts as
					// correctly closed, so its open tag is not treated as a mismatch.
					if (inputLine.contains(END_TAG + START_TAG)) {
						// the next tag should be an open tag
						foundOpenTag = true;
					}

					int foundOpen;
					if ((foundOpen = inputLine.indexOf(START_TAG)) != -1) {
						// just check if any mismatch above
						debug.trace("all", CLASS, methodName, "FOUND OPEN TAG at " + lineNum);
						// If the previous event was never closed, a closing tag is inserted before
						// the new open tag, so "  <KeyUsageEvent>" becomes "
						// </KeyUsageEvent><KeyUsageEvent>".
						if (foundOpenTag == true) {
							pw.println(inputLine);
							foundOpenTag = false;
						} else {
							debug.trace("all", CLASS, methodName, "FOUND MISMATCH TAG at line " + lineNum);
							debug.trace("all", CLASS, methodName, "line =" + inputLine);
							StringBuffer fixbuf = new StringBuffer();
							fixbuf.append(inputLine.substring(0, foundOpen));
							fixbuf.append(END_TAG);
							fixbuf.append(inputLine.substring(foundOpen,
									inputLine.length()));
							debug.trace("all", CLASS, methodName, "FIXING IT:" + fixbuf.toString());
							pw.println(fixbuf.toString());
							foundOpenTag = false;

						}

					} else if (inputLine.indexOf(END_TAG) != -1) {
						debug.trace("all", CLASS, methodName, "FOUND CLOSE TAG at " + lineNum);
						foundOpenTag = true;
						pw.println(inputLine);
					} else {
						pw.println(inputLine);
					}

					if (inputLine.contains(ROOT_END_TAG)) {
						rootTagStateOK = true;
						debug.trace("all", CLASS, methodName, "ROOT TAG CLOSE at " + lineNum);
					}
				}

				// The root closing tag is added only when no line contained it.
				if (rootTagStateOK == false) {
					pw.println(ROOT_END_TAG);
				}

				bs.close();
				pw.close();
				try {
					debug.trace("all", CLASS, methodName, "EKM XML file backup, backing up original and writing the fixes to EKM file");
					Calendar cal = Calendar.getInstance();
					// Timestamp fields are not zero-padded, so month three appears as "3" and the
					// backup name length varies.
					String ts = cal.get(Calendar.YEAR) + "_"
							+ (cal.get(Calendar.MONTH) + 1)
							+ "_" + cal.get(Calendar.DAY_OF_MONTH) + "_"
							+ cal.get(Calendar.HOUR_OF_DAY) + "_"
							+ cal.get(Calendar.MINUTE) + "_"
							+ cal.get(Calendar.SECOND);

					// The original is copied aside before the fixed temporary file is copied over
					// it; a failure here is logged and migration goes on with the file left as it
					// was.
					MigrateUtil.backupFile(ekmEventFile, ekmEventFile + ".backup.tklmMigration." + ts);
					MigrateUtil.backupFile(ekmTmpFile, ekmEventFile);

					debug.trace("all", CLASS, methodName, "EKM XML file backup done");
				} catch (Exception e) {
					debug.trace("all", CLASS, methodName, "EKM XML file fixed but cannot be overwritten. OK, continuing migration.");
					debug.trace("all", CLASS, methodName, e.getMessage());
				}
			} catch (Exception e) {
				// On a read or write error both streams are closed before the exception is
				// rethrown to the caller.
				bs.close();
				pw.close();
				debug.trace("all", CLASS, methodName, e);
				throw e;
			}
		} catch (Exception e) {
			debug.trace("all", CLASS, methodName, e);
			throw e;
		}

	}

	public static void main(String[] args) throws Exception {
		// Expects the event file path first and the temporary file path second.
		fixXMLFile(args[0], args[1]);
	}

}
