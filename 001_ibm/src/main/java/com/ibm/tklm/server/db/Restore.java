/*
 * Restores the database from a backup by running an external restore script as a child process.
 * Three public restore overloads take a backup item, a manifest file entry or plain strings, and
 * the first two pass their fields to the string overload. That overload reads database settings
 * from the tip properties and checks each required value in a fixed order. It then resolves the
 * backup directory and builds an argument array that differs between Windows and other systems.
 * Finally it runs the script and requires both a zero exit code and a success marker in the
 * script's output; each failure throws a RestoreException with a message id and a distinct
 * exception type.
 */
package com.ibm.tklm.server.db;

import com.ibm.sklm.server.migrate.manifest.schema.FileType;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.RestoreException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMBackupDatabaseItem;
import com.ibm.tklm.server.backup.BackupRestoreUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Properties;

public class Restore {

	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static Restore theInstance = null;

	/**
	 * Keys looked up in the tip properties; the missing key is also passed as the message token
	 * when a value is absent.
	 */
	private static String TKLM_DB_NAME = "TKLM_DB_NAME";
	private static String TKLM_DB_ADMIN = "TKLM_DB_ADMIN";
	private static String TKLM_DB_INSTALL_DIR = "DB2_INSTALL_DIRECTORY";
	private static String TKLM_DB_HOME = "TKLM_DB_HOME";

	private Restore() {
	}

	public static Restore getInstance() {
		if (theInstance == null) {
			theInstance = new Restore();
		}

		return theInstance;
	}

	private static final String className = Restore.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();

	public void restore(KLMBackupDatabaseItem backupDatabaseItem)
			throws RestoreException {
		// Copies the item's directory, timestamp and rollforward stop time into the string
		// overload.
		restore(backupDatabaseItem.getBackupDirectoryPath(),
				backupDatabaseItem.getBackupTimestamp(),
				backupDatabaseItem.getRollforwardStopTime());

	}

	public void restore(String backupDirectoryPath, String backupTimeStamp,
			String rollforwardStoptime) throws RestoreException {
		String methodName = "restore";

		debug.entry("klmstoreapi", className, methodName);

		String databaseName = null;
		String dbInstance = null;
		String dbInstallDir = null;
		String dbInstanceHome = null;

		String dbInstallDirFixed = null;

		try {

			Properties props = TKLMUtil.getTipProperties();
			databaseName = props.getProperty(TKLM_DB_NAME);

			dbInstance = props.getProperty(TKLM_DB_ADMIN);
			dbInstallDir = props.getProperty(TKLM_DB_INSTALL_DIR);
			dbInstanceHome = props.getProperty(TKLM_DB_HOME);

		} catch (Exception Ex) {
			RestoreException re = new RestoreException("CTGKM0806E");
			re.setExceptionType(5);
		}

		// Passed to the script as its first argument after the script path.
		String logFile = "db2restore.log";
		// The first missing value aborts the restore: database name gives type 0, admin instance
		// gives type 4, then Windows install directory gives type 7 or, elsewhere, instance home
		// gives type 8.
		if (databaseName == null) {
			RestoreException re = new RestoreException("CTGKM0807E",
					new Object[] { Restore.TKLM_DB_NAME });
			re.setExceptionType(0);
			throw re;
		} else {
			debug.trace("klmstoreapi", className, methodName,
					"databaseName=" + databaseName);
		}

		if (dbInstance == null) {
			RestoreException re = new RestoreException("CTGKM0807E",
					new Object[] { Restore.TKLM_DB_ADMIN });
			re.setExceptionType(4);
			throw re;
		} else {
			debug.trace("klmstoreapi", className, methodName,
					"dbInstance=" + dbInstance);
		}

		// Only one of the two system-specific settings is required, so the other may stay null.
		if (System.getProperty("os.name").startsWith("Windows")) {
			if (dbInstallDir == null) {
				RestoreException re = new RestoreException("CTGKM0807E",
						new Object[] { Restore.TKLM_DB_INSTALL_DIR });
				re.setExceptionType(7);
				throw re;
			} else {
				// For example, an install directory of C:\X becomes C:\X\BIN, the folder where the
				// launcher below is found.
				dbInstallDirFixed = dbInstallDir + "\\BIN";
				debug.trace("klmstoreapi", className,
						methodName, "dbInstallDirFixed=" + dbInstallDirFixed);
			}
		} else {
			if (dbInstanceHome == null) {
				RestoreException re = new RestoreException("CTGKM0807E",
						new Object[] { Restore.TKLM_DB_HOME });
				re.setExceptionType(8);
				throw re;
			} else {
				debug.trace("klmstoreapi", className,
						methodName, "dbInstanceHome=" + dbInstanceHome);
			}
		}

		String backupFilePath = null;

		try {
			backupFilePath = BackupRestoreUtils
					.resolveDatabaseBackupDirectoryPath(backupDirectoryPath);
		} catch (TklmDataStoreException e1) {
			// Keeps the resolver's message id and tokens, so the caller sees the underlying cause.
			throw new RestoreException(e1.getMessageID(), e1.getTokens());
		}

		if (backupFilePath == null) {
			RestoreException re = new RestoreException("CTGKM0808E");
			re.setExceptionType(1);
			throw re;
		} else {
			debug.trace("klmstoreapi", className, methodName,
					"Restore files from backupFilePath=" + backupFilePath);
		}

		if (backupTimeStamp == null) {
			RestoreException re = new RestoreException("CTGKM0809E");
			re.setExceptionType(9);
			throw re;
		}

		String scriptExtension = null;
		String scriptToExecute = null;
		String cmdToExecute = null;

		// On Windows cmdToExecute is only the launcher path; elsewhere it is a full command line
		// built for tracing, while the process itself runs cmdArray.
		if (System.getProperty("os.name").startsWith("Windows")) {
			scriptExtension = ".bat";
			scriptToExecute = TKLMUtil.TKLM_ROOT + "\\BIN\\DB\\"
					+ "dbtklmrestore" + scriptExtension;

			cmdToExecute = dbInstallDirFixed + "\\" + "db2cmd";
			debug.trace("klmstoreapi", className, methodName,
					"cmdToExecute(Windows) =" + cmdToExecute);
		} else {
			scriptExtension = ".sh";
			scriptToExecute = TKLMUtil.TKLM_ROOT + "/bin/db/"
					+ "dbtklmrestore" + scriptExtension;

			cmdToExecute = scriptToExecute + " " + logFile + " " + dbInstance
					+ " " + databaseName + " " + dbInstanceHome + " "
					+ backupFilePath + " " + backupTimeStamp + " "
					+ rollforwardStoptime;
			debug.trace("klmstoreapi", className, methodName,
					"cmdToExecute(Unix) =" + cmdToExecute);
		}

		BufferedReader br = null;
		String outputString = null;
		StringBuffer outputBuff = new StringBuffer("");
		String newline = System.getProperty("line.separator");
		// On other systems the array has eight elements, with the script path first;
		// String.valueOf turns a null stop time into the text "null".
		String[] cmdArray = new String[] { scriptToExecute, logFile,
				dbInstance, databaseName, dbInstanceHome, backupFilePath,
				backupTimeStamp, String.valueOf(rollforwardStoptime) };
		if (System.getProperty("os.name").startsWith("Windows")) {
			// Windows prepends the launcher and its switches and leaves out the instance home.
			cmdArray = new String[] { cmdToExecute, "/w", "/c", "/i",
					scriptToExecute, logFile, dbInstance, databaseName,
					backupFilePath, backupTimeStamp,
					String.valueOf(rollforwardStoptime) };
		}
		// A blank stop time removes the last element, so on other systems 8 arguments become 7; a
		// null stop time is not removed.
		if (rollforwardStoptime != null
				&& rollforwardStoptime.trim().length() == 0) {
			cmdArray = Arrays.copyOf(cmdArray, cmdArray.length - 1);
		}

		// Both values start at -1, so success needs the process to exit with 0 and at least one
		// output line to carry "Return=0".
		int retValFromScript = -1;
		int retValFromProcess = -1;

		try {
			File workingDir = new File(TKLMUtil.TKLM_ROOT
					+ "/restore/");
			Process proc = null;
			// The error output joins the standard output, so a child that fills its error pipe
			// does not block while the output below is read to its end.
			if (System.getProperty("os.name").startsWith("Windows")) {
				proc = new ProcessBuilder(cmdArray).redirectErrorStream(true).start();
			} else {
				// The working directory is the restore folder under the root on non-Windows
				// systems only.
				proc = new ProcessBuilder(cmdArray).directory(workingDir).redirectErrorStream(true).start();
			}

			InputStream in = proc.getInputStream();
			InputStream err = proc.getErrorStream();

			br = new BufferedReader(new InputStreamReader(in));
			outputString = br.readLine();
			while (outputString != null) {
				// The marker counts wherever it appears in a line, and any one matching line is
				// enough.
				if (outputString.contains("Return=0")) {
					retValFromScript = 0;
				}

				outputBuff = outputBuff.append(newline + outputString);
				outputString = br.readLine();
			}
			br.close();

			outputBuff = new StringBuffer("");
			br = new BufferedReader(new InputStreamReader(err));
			outputString = br.readLine();
			while (outputString != null) {
				outputBuff = outputBuff.append(newline + outputString);
				outputString = br.readLine();
			}
			br.close();

			// Waits for the exit code only after both streams have been read to their end.
			retValFromProcess = proc.waitFor();

		} catch (Exception e) {
			// A failure to launch, read or wait gets the same id and type 3 as a failed restore,
			// with the cause attached.
			RestoreException re = new RestoreException("CTGKM0850E", e);
			re.setExceptionType(3);
			throw re;
		}

		if ((retValFromProcess != 0) || (retValFromScript != 0)) {
			RestoreException re = new RestoreException("CTGKM0850E");
			re.setExceptionType(3);
			throw re;
		} else {
			debug.exit("klmstoreapi", className, methodName,
					"Restore done successfully.");
		}
	}

	public void restore(FileType metadataItem) throws RestoreException {
		// Maps the manifest entry's path, backup timestamp and rollforward stop timestamp onto the
		// string overload.
		restore(metadataItem.getPath(), metadataItem.getBackupTimestamp(),
				metadataItem.getRollforwardStopTimestamp());
	}
}
