/*
 * Carries one replication exchange over an SSL socket, taking the clone or master role that
 * ReplicationConfigValidator reports. On a clone, run() opens the socket and reads one framed
 * backup message from the master. It stores the message's fields in the shared ReplicationStatus,
 * writes the backup bytes to a jar in the restore directory and schedules a restore through
 * ReplicationScheduler, blocking until the restore ends when it runs at once. On a master, run()
 * reads the clone's short restore response, audits it, records the last successful replication
 * time in the replication config and may release keys. init must run before the thread starts, and
 * receive and send depend on the buffered streams that open creates.
 */
package com.ibm.tklm.server.replication.transport;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.config.ReplicationConfigValidator;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.mbeanclient.KeyCertManagement;
import com.ibm.tklm.server.api.spi.impl.ReplicationAuditCollector;
import com.ibm.tklm.server.replication.ReplicationProtocol;
import com.ibm.tklm.server.replication.ReplicationStatus;
import com.ibm.tklm.server.replication.scheduler.ReplicationScheduler;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLSocket;

/**
 * Runs as its own thread over the single socket handed to the constructor; the socket, streams and
 * config references are per instance, while the audit collector and key client are shared by all
 * instances.
 */
public class ReplicationSSLTransport extends Thread {
    
    private static String className = ReplicationSSLTransport.class.getSimpleName();
    
    /**
     * One collector shared by every instance; the master branch of run sends its success and
     * failure audit records through it.
     */
    private static ReplicationAuditCollector auditObject = new ReplicationAuditCollector();
    
    private boolean getFirstMsg;
    private boolean isClosed;
    /**
     * Created by open only after a successful handshake; receive and send lock on these, and
     * receive returns null while the input stream is still null.
     */
    private BufferedInputStream bis;
    private BufferedOutputStream bos;
    private Config config;
    private ReplicationConfig rconfig;
    /**
     * Static and filled lazily on the first key release, so every transport in the process reuses
     * the same KeyCertManagement instance once it has been obtained.
     */
    protected static KeyCertManagement client = null;
    private SSLSocket sslSock;
    private ReplicationTransportMessage firstMsg;
    private KMSDebug debug = KMSDebug.getDebug();
    private ReplicationSSLTransport transport;
    /**
     * Used by receive to check headers and by the master branch of run to decode the clone
     * response; the clone branch of run builds a separate instance for its own decoding.
     */
    private ReplicationProtocol rp = new ReplicationProtocol();
    /**
     * Both singletons are fetched by init and stay null if init was not called or returned early.
     */
    private ReplicationStatus rstat = null;
    private ReplicationScheduler rs = null;
    
    /**
     * Looks up the localized message texts, by key, that go into the audit records.
     */
    private PropertyResource resource = new PropertyResource("com.ibm.tklm.messages.");

    /**
     * Keeps the argument only when it is an SSLSocket; any other object leaves sslSock null, and
     * open, close and the address getters then have no socket to work with.
     */
    public ReplicationSSLTransport(Object connection) {
        debug.entry("transport", className, "ReplicationSSLTransport()");
        
        if(connection instanceof SSLSocket) {
            sslSock = (SSLSocket)connection;
        }

        debug.exit("transport", className, "ReplicationSSLTransport()");
    }

    public void open()
            throws KLMException
    {
        debug.entry("transport", className, "open()");
        
        // The key is tried as given and then without its first dotted segment, so a value under
        // either "TransportListener.ssl.timeout" or "ssl.timeout" is picked up.
        Object value = initProp(config, "TransportListener.ssl.timeout");
        int timeout = 0;

        debug.trace("transport", className, "open()", "Returned value being picked up as: " + value);

        // The config value is in minutes. For example, "2" becomes 2*60*1000 = 120000 ms, while a
        // blank or non-numeric value fails to parse and falls back to the default.
        if (value != null) try {
        	debug.trace("transport", className, "open()", "Timeout is not null");
        	Integer val = new Integer(((String)value).trim());
        	// Only 0 to 4 minutes are honoured, and 0 yields a zero socket timeout, which for
        	// Socket.setSoTimeout means reads wait without limit.
        	if (val.intValue() >= 0 && val.intValue() <= 4) {
				debug.trace("transport", className, "open()", "Timeout is null, defaulting");
				timeout = val.intValue()*60*1000;
			} else {
				debug.trace("transport", className, "open", "Time out value less than zero or greater that 4, default time used.");
				// 240 * 1000 ms is four minutes, the same default used for a bad or missing value.
				timeout = 240 * 1000;
			}
		}
		catch (NumberFormatException ex)
		{
			debug.trace("transport", className, "open", ex);
			debug.trace("transport", className, "open", "Invalid value for timeout, using default");
			timeout = 240 * 1000;
		}
		else {
            debug.trace("transport", className, "open", "No value specified for timeout, using default");
            timeout = 240 * 1000;
        }
        try {
            debug.trace("transport", className, "open()", "Set timeout for socket");
            // With this timeout set, a blocking read in receive(int) fails with a
            // SocketTimeoutException instead of waiting forever on a silent peer.
            sslSock.setSoTimeout(timeout);
            // Linger on with zero seconds makes a later close drop any unsent data and reset the
            // connection rather than wait for a graceful shutdown.
            sslSock.setSoLinger(true, 0);
        } catch (SocketException ex) {
            debug.trace("transport", className, "open", ex);
        } catch (IOException ex) {
            debug.trace("transport", className, "open", ex);
        } // try


        try {
        	debug.trace("transport", className, "open()", "Socket handshake");
        	// Starting the handshake explicitly makes certificate and protocol failures surface
        	// here, before the streams are wrapped, rather than on the first read.
        	sslSock.startHandshake();
            bis = new BufferedInputStream(sslSock.getInputStream());
            bos = new BufferedOutputStream(sslSock.getOutputStream());     	

        } catch (IOException ex) {
        	// Resets, timeouts and broken pipes are traced and swallowed, so open returns normally
        	// with bis and bos still null, and a later receive then returns null.
        	if (ex.getMessage().indexOf("reset")!=-1) debug.trace("transport", className, "open", "Connection reset as it was closed by replication master TKLM server.");
        	else if (ex.getMessage().indexOf("timeout")!=-1) debug.trace("transport", className, "open", "Existing connection with replication master TKLM server timed out."); 
        	else if (ex.getMessage().indexOf("Broken")!=-1) debug.trace("transport", className, "open", "Connection broken pipe as it was closed by replication master TKLM server.");
        	else {
        		debug.trace("transport", className, "open", ex);
        		debug.exit("transport", className, "open()");
        		// Any other I/O failure is rethrown as a KLMException whose cause is the original
        		// exception.
        		throw (KLMException) new KLMException().initCause(ex);	
        	}
        } // try

        debug.exit("transport", className, "open()");
    } // open

    private Object initProp(Config config, String key)
            throws KLMException
    {
        debug.entry("transport", className, "initProp()");

        debug.trace("transport", className, "initProp()", "Get key");

        debug.trace("transport", className, "initProp()", "Value (before) of key is: " + key);

        Object value = null;
        try {
        	// A config read failure is traced and treated like a missing value, so the fallback
        	// lookup below still runs.
        	value = config.get(key);
        } catch (KLMException e) {
             debug.trace("transport", className, "initProp()", "exception reading from config", e);
        }
        debug.trace("transport", className, "initProp()", "Value (after) of key is: " + key);

        debug.trace("transport", className, "initProp()", "Value of value is: " + value);

        if (value == null) {
            // Strips everything up to the first dot, so "TransportListener.ssl.timeout" retries as
            // "ssl.timeout"; this second lookup is outside the try, so its KLMException reaches
            // the caller. A key without a dot is simply retried unchanged.
            value = config.get(key.substring(key.indexOf(".")+1));

            if (value == null) debug.trace("transport", getClass().getName(), "initProp", key+" value can not be found in config");
            else debug.trace("transport", getClass().getName(), "initProp", key+"="+value);
        }

        debug.trace("transport", className, "initProp()", "Returning value = " + value);

        debug.exit("transport", className, "initProp()");

        return value;
    } // initProp()

    public void init(ReplicationConfig rconfig, Config config) {
        debug.entry("transport", className, "init()");

        // Both configs are stored before the singleton lookups, so they are set even when one of
        // those lookups fails and init returns early.
        this.config = config;
        this.rconfig = rconfig;

        try {
        	// On failure init returns at once, leaving rstat and rs null; run then fails on first
        	// use and its catch traces the error.
        	rstat = ReplicationStatus.getInstance( );
        }
        catch(KLMException e) {
        	debug.trace("transport", className, "init()", "Error getting instance of ReplicationStatus", e);
        	debug.exit( "transport", className, "init()" );
        	return;
        }

        try {
        	rs = ReplicationScheduler.getInstance( );
        }
        catch(KLMException e) {
        	debug.trace("transport", className, "init()", "Error getting instance of ReplicationScheduler", e);
        	debug.exit( "transport", className, "init()" );
        	return;
        }

        debug.exit("transport", className, "init()");
        return;
    } // init

    @Override
    public void run() {
    	debug.entry("transport", getClass().getName(), "run");

    	// A clone receives a backup and restores it, and a master only reads the clone's response;
    	// if neither role applies, run does nothing.
    	if(ReplicationConfigValidator.isClone())
		{
			try {

				// The clone branch opens the socket itself, so the handshake and stream setup
				// happen on this thread.
				open();

		    	debug.trace("transport", className, "run()", "Message incoming from master replication server.");

		    	debug.trace("transport", className, "run()", "Receive the message.");
				// receive already validates the header and stores the restore flag, backup
				// identifier and password in rstat; the decoding below sets those same fields
				// again from the joined message bytes.
				ReplicationTransportMessage tm = receive();

		    	debug.trace("transport", className, "run()", "Get the message header.");
				ReplicationMessageHeader mh = tm.getMessageHeader();

		    	debug.trace("transport", className, "run()", "Validate and parse message.");
				ReplicationProtocol rp = new ReplicationProtocol();
				// Only a header from a master is accepted here, although receive itself also
				// accepts a clone header.
				boolean validated = rp.validateHeaderFromReplicationMaster(mh.getHeader());

				if (validated) {
					debug.trace("transport", className, "run()", "Message was validated successfully.");

					rstat.setCloneRestoreImmediately(rp.decodeCloneRestoreImmediatelyFromMessage(tm.getMessage()));
					debug.trace("transport", className, "run()", "Parsed setCloneRestoreImmediately. Value is: "+ rstat.getCloneRestoreImmediately());

					rstat.setBackupIdent(rp.decodeBackupIdentifierFromMessage(tm.getMessage()));
					debug.trace("transport", className, "run()", "Parsed backupIdentifier. Value is: "+rstat.getBackupIdent());

					rstat.setBackupPW(rp.decodeBackupPasswordFromMessage(tm.getMessage()));
					debug.trace("transport", className, "run()", "Parsed backup password.");
					
					debug.trace("transport", className, "run()", "Writing received backup to file.");
					byte[] backupData = rp.decodeBackupDataFromMessage(tm.getMessage());

					debug.trace("transport", className, "run()", "Decoding received backup from message.");
					String path = null;
					  try{
				        	debug.trace("transport", className, "run()", "extracting the dir name from the config file to restore the restore file.");
				            // The configured directory is used only when it exists and is a
				            // directory; a missing, empty, non-directory or null value falls back
				            // to the restore folder under the install root.
				            path = (String) rconfig.get("replication.BackupDestDir");    
				            if (path != null) {
				           	 	boolean exists = (new File(path)).exists(); 
				           	 	if(exists){
				           	 	 	File restoreDirFile = new File (path);
				           	 	 	if ( restoreDirFile.isDirectory()) {
				           	 	 		debug.trace("transport", className, "run()", "replication.BackupDestDir is : "+path );

				           	 	 	} else {
					           	 		debug.trace("transport", className, "run()", "Default value for the replication.BackupDestDir is using." );
					           	 		path = TKLMUtil.TKLM_ROOT+"/restore/" ;
				           	 	 	}
				           	 	}
				            	if (!exists) 
				            	{
					           	 	 debug.trace("transport", className, "run()", "replication.BackupDestDir: "+path + " in the config file does not exit. Default value is using." );
					           	 	 path = TKLMUtil.TKLM_ROOT+"/restore/" ;
				            	}
				            }
				            if (path == null) 
			           	 	{
				           	 	 debug.trace("transport", className, "run()", "replication.BackupDestDir in the config file is not valid. Default value is using." );
				           	 	 path = TKLMUtil.TKLM_ROOT+"/restore/" ;
			           	 	}
				            if(path.equalsIgnoreCase("")){
				           	 debug.trace("transport", className, "run()", "replication.BackupDestDir in the config file is not valid. Default value is using." );
				           	 path = TKLMUtil.TKLM_ROOT+"/restore/" ;
				            }
				       } catch (KLMException e1) {
							debug.trace("transport", className, "run()", "Error reading replication.BackupDestDir from replication config file.", e1 );
				       }
					// For a backup identifier "B1" this yields <dir>/restore_B1.jar, so the
					// identifier sent by the master becomes part of the file path.
					String strFileName = path+"/"+"restore_"+rstat.getBackupIdent()+".jar";
					// Compares canonical paths, so an identifier whose ".." segments would resolve
					// the jar outside the restore directory stops processing with a KLMException.
					if (!isInsideDirectory(new File(path), new File(strFileName)))
					{
						debug.trace("transport", className, "run()", "Backup file name does not resolve inside the restore directory.");
						throw new KLMException("invalid backup identifier");
					}
					BufferedOutputStream bos = null;
					boolean written = false;

					try
					{
						File pathDirectory = new File(path);
						// Creates the directory and any missing parents, which covers the default
						// restore folder on a first run.
						if (!pathDirectory.exists()) {
							pathDirectory.mkdirs();
						}

						FileOutputStream fos = new FileOutputStream(new File(strFileName));
						bos = new BufferedOutputStream(fos);
						// written becomes true only after the whole backup array has been handed
						// to the stream; any exception before that leaves it false.
						bos.write(backupData);
						written = true;
						debug.trace("transport", className, "run()", "Successfully wrote received backup to file as: " + strFileName);
					}
					catch (FileNotFoundException e)
					{
						debug.trace("transport", className, "run()", "Specified file not found.", e);
					}
					catch (IOException e)
					{
						debug.trace("transport", className, "run()", "Error while writing file.", e);
					}

					// Flush and close run even after a write failure, and a failure here also
					// clears written, since buffered bytes may not have reached the file.
					if (bos != null)
					{
						try
						{
							bos.flush();
							bos.close();
						}
						catch (Exception e) {
							debug.trace("transport", className, "run()", "Error while closing file.", e);
							written = false;
						}
					}

					// Clears the restoring flag so nothing waits on a restore that cannot start,
					// then throws into the outer catch, which only traces.
					if (!written)
					{
						rstat.setRestoringNowFalse();
						throw new KLMException("backup file could not be written");
					}

					debug.trace("transport", className, "run()", "Backup as received and written to file.");
					// The restore job finds the file through this status field, so it must be set
					// before scheduling.
					rstat.setBackupFilename(strFileName);

					debug.trace("transport", className, "run()", "Schedule restore.");

					int secs = -2;

					// When set, the clone imports the backup as soon as it is received.
					if (rstat.getCloneRestoreImmediately())
					{
						debug.trace("transport", className, "run()", "Restore from replication backup immediately.");

						// begin restore immediately
						secs = 1;
						// The flag is raised before scheduling so the wait loop below cannot see
						// it false before the restore starts; this thread then polls once a second
						// until something else clears the flag.
						rstat.setRestoringNowTrue();
			        	rs.scheduleRestore(secs);
			        	while(rstat.getRestoringNow())
			        	{
							Thread.sleep(1000);
						}
					}
					else
					{
						debug.trace("transport", className, "run()", "Schedule restore from replication backup.");
						// Schedule the restore on the replication clone
						secs = rs.getRestoreTimeUntilNextScheduledEvent();
						Calendar cal = Calendar.getInstance();

						// If the restore time is specified in the replication config file, schedule the restore for that time.
						if (secs != -1)
			        	{
							// secs = seconds from the time the replication config file says the next restore should occur
							cal.add(Calendar.SECOND,secs);
							debug.trace("transport", className, "run()", "Restoring in: " + secs + " secs.");
							rs.scheduleRestore(secs);
						}
						else
			        	{
							debug.trace("transport", className, "run()", "Restore time not specified in replication config file. "
									+ "Defaulting to immediate replication upon receiving a backup.");
							cal.add(Calendar.SECOND,secs);
							rstat.setRestoringNowTrue();
				        	// With no configured time the restore is scheduled one second out,
				        	// exactly as in the immediate case, and this thread blocks until it
				        	// finishes.
				        	rs.scheduleRestore(1);

				        	// Block from continuing processing until restore has completed.
				        	while(rstat.getRestoringNow())
				        	{
								Thread.sleep(1000);
				        	}
						}
					}
				}
				else
					debug.trace("transport", className, "run()", "Message was not valid.");

			} catch (Exception ex) {
				// Every failure in the clone branch, including a null message, an invalid
				// identifier or a failed file write, ends here: it is traced and the thread ends.
				debug.trace("transport", className, "run", ex);
			} // try
		}
		else if(ReplicationConfigValidator.isMaster())
        {
	    	// The master branch does not call open, so receive works only if the streams were
	    	// created on this instance before the thread started; otherwise it returns null.
	    	debug.trace("replication", className, "run()", "Backup was sent successfully. Waiting for clone response. Should be immediately after restore has completed.");

	    	ReplicationTransportMessage tm = null;

	        try
			{
	        	debug.trace("replication", className, "run()", "Checking for response from clone.");
				// Reads the 5-byte header, 8-byte length and 9-byte result block from the clone; a
				// bad header raises a KLMException and is audited below as a failure.
				tm = receive();
				debug.trace("replication", className, "run()", "Successfully read response from clone.");
				auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "run() " + resource.getFormattedString("CTGKM2229I", null), sslSock.getInetAddress().getHostAddress());
				auditObject.auditSuccess_ResourceMng(this, "execute", "run() " + resource.getFormattedString("CTGKM2229I", null), sslSock.getInetAddress().getHostAddress());
				// The replicating flag is cleared only when a response was read; read failures
				// leave it as it was.
				rstat.setReplicatingNowFalse();
			}
			catch (KLMException e)
			{
				auditObject.auditFailure_ResourceMng(this, "execute", "run(). " + resource.getFormattedString("CTGKM2229I", null), sslSock.getInetAddress().getHostAddress(), e);
				auditObject.auditFailure_Replication_ResourceMng(this, "execute", "run(). " + resource.getFormattedString("CTGKM2229I", null), sslSock.getInetAddress().getHostAddress(), e);
				debug.trace("replication", className, "run()", "Data format Exception on clone's response to backup."
						+ " Clone IP: " + sslSock.getInetAddress().getHostAddress(),e);
			}
			catch (IOException e)
			{
				auditObject.auditFailure_ResourceMng(this, "execute", "run(). " + resource.getFormattedString("CTGKM2229I", null), sslSock.getInetAddress().getHostAddress(), e);
				auditObject.auditFailure_Replication_ResourceMng(this, "execute", "run(). " + resource.getFormattedString("CTGKM2229I", null),sslSock.getInetAddress().getHostAddress(), e);
				debug.trace("replication", className, "run()", "Error reading data from clone response."
						+ " Clone IP: " + sslSock.getInetAddress().getHostAddress(),e);
			}

	        // A null message comes either from receive returning null or from a caught exception;
	        // the replication is then treated as complete, with the clone restoring later at its
	        // scheduled time.
	        if (tm == null)
	        {
	        	// Nothing more to do here when the clone restores immediately.
	        	if (ReplicationStatus.getCloneRestoreImmediately())
	        	{ } // do nothing.
	        	else
		        {
	        		// The clone restores at the time given by restore.DailyStartReplicationRestoreTime.
	        		// Record the last successful replication date/time and release the keys if configured to do so.
	        		debug.trace("replication", className, "run()", "Replication will be completed at the time specified by" +
	        				"restore.DailyStartReplicationRestoreTime on the clone system:");
		        	// Update the last successful replication date/time in replication status.
			    	Date date = new Date();
					// The time is stored in status and read back as a formatted string, which is
					// what gets written to the config.
					rstat.setLastSuccessfulReplication(date.getTime());

			    	debug.trace("replication", className, "run()", "Update the replication config file with the last successful replication date.");

			    	// Update the replication config file with the last successful replication date and time.
			    	String lastSuccessDate = rstat.getLastSuccessfulReplication();
					try
					{
						// sync writes the config out; a failed replace throws before sync, so
						// neither change is saved.
						rconfig.replace("lastSuccessfulReplicationDate", lastSuccessDate);
						rconfig.sync();
					}
					catch (KLMException e)
					{
						debug.trace("replication", className, "run()", "KLMException updating the replication config file"
								+ " with the lastSuccessfulReplicationDate.",e);
					}

					debug.trace("replication", className, "run()", "The replication config file updated with the last successful replication date.");

					// Release the keys after restore if key release is enabled and configured for restore.
				    try {
				           // Keys are released only when enableKeyRelease is "true",
				           // backup.keycert.before.serving is "true" (missing or empty counts as
				           // "true") and backup.ReleaseKeys is "restore", all compared
				           // case-insensitively.
				           String ReleaseKeysEnable = (String) config.get("enableKeyRelease");
						   String backupKeycertBeforeServing = (String) config.get("backup.keycert.before.serving");
						   String bkpReleaseKeys = (String)  rconfig.get("backup.ReleaseKeys");
						   if (backupKeycertBeforeServing == null) {
							   backupKeycertBeforeServing = "true";
						   }
						   if(backupKeycertBeforeServing.equalsIgnoreCase("")){
							   backupKeycertBeforeServing = "true";
						   }

						   if(!(ReleaseKeysEnable == null)){
							   if(!(bkpReleaseKeys ==null)){
								   if(backupKeycertBeforeServing.equalsIgnoreCase("true")
										   && ReleaseKeysEnable.equalsIgnoreCase("true")
										   && bkpReleaseKeys.equalsIgnoreCase("restore")) {
									   debug.trace("replication", className, "run()", "keys are set to be released after restore.");
									   // The shared client is fetched only once; a failed fetch is
									   // traced, leaving it null for the release call below.
									   if (client == null)
									   {
										   try
										   {
											   client = KeyCertManagement.getInstance();
										   }
										   catch (KLMException e)
										   {
											   debug.trace("replication", className, "run()", "Could not get instance for KeyCertManagement in order to release the keys.",e);
										   }
									   }
									   debug.trace("replication", className, "run()", "Release the keys");
									   try{
										   client.releaseKeys();
										   debug.trace("replication", className, "run()", "all the keys have been released.");
									   }
									   catch(KLMException ex){
										   debug.trace("replication", className, "run()", "Error releasing the keys!."+ex);
									   }
								   }
								   else{
									   debug.trace("replication", className, "run()", "Either enableKeyRelease or backup.keycert.before.serving is not set to true or backup.ReleaseKeys was not 'backup'.");
								   }
							   }
							   else{
								   debug.trace("replication", className, "run()", "backup.ReleaseKeys was null.");
							   }
						   }
						   else{
							   debug.trace("replication", className, "run()", "enableKeyRelease was null.");
						   }

				      } catch (KLMException e1) {
				    	  debug.trace("replication", className, "run()", "Exception when reading backup.ReleaseKeys from replication config file.",e1);
				      }

		        }
		    	// Processing stops here for the null case, so the decode below always has a
		    	// message to work on.
		    	debug.trace("replication", className, "run()", "Message from clone is null.");
				debug.exit("replication", className, "run()");
			    return;
	        }

	        // The clone's result is decoded from the joined header, length and 9-byte result block
	        // that receive built.
	        ReplicationProtocol.CloneResponse cloneResponse = rp.decodeCloneRestoreMessage(tm.getMessage());

	        if (cloneResponse.success)
	        {
	        	// On success the clone is audited twice, once as a general resource event and once
	        	// as a replication event.
	        	auditObject.auditSuccess_ResourceMng(this, "execute", "run(). " + resource.getFormattedString("CTGKM2236I", null), sslSock.getInetAddress().getHostAddress());
	        	auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "run(). " + resource.getFormattedString("CTGKM2236I", null), sslSock.getInetAddress().getHostAddress());
	        	debug.trace("replication", className, "run()", "Clone replication response validated."
	        			+ " Clone IP: " + sslSock.getInetAddress().getHostAddress());

				// Update the last successful replication date/time in replication status.
				Date date = new Date();
				rstat.setLastSuccessfulReplication(date.getTime());

				debug.trace("replication", className, "run()", "Update the replication config file with the last successful replication date.");

				// Update the replication config file with the last successful replication date and time.
				String lastSuccessDate = rstat.getLastSuccessfulReplication();
				try
				{
					rconfig.replace("lastSuccessfulReplicationDate", lastSuccessDate);
			    	// Finds the clone's index by matching its address or host name against the
			    	// backup.ClientIP entries, so its status entry can be updated.
			    	int cloneNumber = getCloneNumber(rconfig, sslSock.getInetAddress().getHostAddress(), sslSock.getInetAddress().getHostName());

					if (cloneNumber != -1)
					{
						Date lastrep = new Date();
						lastrep.setTime(cloneResponse.lastSuccessfulReplicationTime);
						// Writes the clone-reported replication time, not the master's clock, as
						// Date.toString() under backup.ClientStatusN, where N is the clone index.
						rconfig.replace("backup.ClientStatus" + cloneNumber, lastrep.toString());
					}
					else
					{
				        debug.trace("replication", className, "run()",
			        		                         "Unable to find cloneNumber for clone with host address="
			        		                         + sslSock.getInetAddress().getHostAddress() + ", host name="
							                         + sslSock.getInetAddress().getHostName());
					}

					// A single sync saves both replaced entries; if either replace throws, sync is
					// skipped and neither change is saved.
					rconfig.sync();
				}
				catch (KLMException e)
				{
					debug.trace("replication", className, "run()", "KLMException updating the"
							+ " replication config file with the lastSuccessfulReplicationDate.",e);
				}

				debug.trace("replication", className, "run()", "The replication config file updated with the last successful replication date.");
				// Release the keys after restore if key release is enabled and configured for restore.
			    try {
		           // Same release conditions as in the null-response case above: both settings
		           // "true" (the keycert setting defaulting to "true") and backup.ReleaseKeys
		           // "restore".
		           String ReleaseKeysEnable = (String) config.get("enableKeyRelease");
				   String backupKeycertBeforeServing = (String) config.get("backup.keycert.before.serving");
				   String bkpReleaseKeys = (String)  rconfig.get("backup.ReleaseKeys");
				   if (backupKeycertBeforeServing == null) {
					   backupKeycertBeforeServing = "true";
				   }
				   if(backupKeycertBeforeServing.equalsIgnoreCase("")){
					   backupKeycertBeforeServing = "true";
				   }

				   if(!(ReleaseKeysEnable == null)){
					   if(!(bkpReleaseKeys ==null)){
						   if(backupKeycertBeforeServing.equalsIgnoreCase("true")
								   && ReleaseKeysEnable.equalsIgnoreCase("true")
								   && bkpReleaseKeys.equalsIgnoreCase("restore")) {
							   debug.trace("replication", className, "run()", "keys are set to be released after restore.");
							   if (client == null)
							   {
								   try
								   {
									   client = KeyCertManagement.getInstance();
								   }
								   catch (KLMException e)
								   {
									   debug.trace("replication", className, "run()", "Could not get instance for KeyCertManagement in order to release the keys.",e);
								   }
							   }
							   debug.trace("replication", className, "run()", "Release the keys");
							   try{
								   client.releaseKeys();
								   debug.trace("replication", className, "run()", "all the keys have been released.");
							   }
							   catch(KLMException ex){
								   debug.trace("replication", className, "run()", "Error releasing the keys!."+ex);
							   }

						   } else {
							   debug.trace("replication", className, "run()", "Either enableKeyRelease or backup.keycert.before.serving is not set to true or backup.ReleaseKeys was not 'backup'.");
						   }
					   } else {
						   debug.trace("replication", className, "run()", "backup.ReleaseKeys was null.");
					   }
				   } else {
					   debug.trace("replication", className, "run()", "enableKeyRelease was null.");
				   }


		      } catch (KLMException e1) {
		    	  debug.trace("replication", className, "run()", "Exception when reading backup.ReleaseKeys from replication config file.",e1);
		      }
	        }
	        else
	        {
	        	// A failed clone result is audited but leaves the config and the replicating flag
	        	// unchanged.
	        	auditObject.auditFailure_ResourceMng(this, "execute", "run(). " + resource.getFormattedString("CTGKM2237E", null), sslSock.getInetAddress().getHostAddress());
	        	auditObject.auditFailure_Replication_ResourceMng(this, "execute", "run(). " + resource.getFormattedString("CTGKM2237E", null), sslSock.getInetAddress().getHostAddress());
				debug.trace("replication", className, "run()", "Clone replication response failed validation."
						+ " Clone IP: " + sslSock.getInetAddress().getHostAddress());
	        }

	        debug.exit("transport", className, "run");
        } // if(ReplicationConfigValidator.isMaster()
    } // run

    /**
     * This method returns the index used to access replication config file keys for a particular clone. The index
     * is appended to replication config file key names, such as backup.ClientIP1, backup.ClientStatus1,
     * etc. The clone is matched by either its host address or its host name.
     *
     * @param repConfig
     * @param hostAddressString
     * @param hostNameString
     * @return Returns the clone number, i.e. the X in backup.ClientStatusX if found, otherwise -1 is returned.
     */
    private int getCloneNumber(ReplicationConfig repConfig, String hostAddressString, String hostNameString)
    {
    	// Checks indexes 1 through getMaxclones() inclusive. With a maximum of 3, and
    	// backup.ClientIP2 holding the clone's address, it returns 2 on the second pass.
    	for (int i = 1; i < ReplicationStatus.getMaxclones()+1; i++)
    	{
    		try
			{
    			debug.trace("replication", className, "getCloneNumber", "Read backup.ClientIP from config file.");
				String cloneHost = (String) repConfig.get("backup.ClientIP" + String.valueOf(i));


	    		// The address is compared before the host name; a missing entry gives null, and
	    		// equalsIgnoreCase(null) is false, so that index is skipped.
	    		if (hostAddressString.equalsIgnoreCase(cloneHost))
	    			return i;

	    		if (hostNameString.equalsIgnoreCase(cloneHost))
		    			return i;
			}
			catch (KLMException e)
			{
				// A read failure skips only this index, so a later index can still match.
				debug.trace("replication", className, "getCloneNumber", "Exception reading backup.ClientIP"
						+ i + " from replication config file. Skipping to next clone", e);
			}
    	}

    	return -1;
    }

    private boolean isInsideDirectory(File dir, File file)
            throws IOException
    {
        // Canonical paths resolve "." and ".." segments and symbolic links, so the comparison is
        // done on where the paths really point.
        String base = dir.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            // The trailing separator makes "/x/restore" reject "/x/restore2/a.jar", which shares
            // the prefix but is not inside it.
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    private byte[] receive(int size)
            throws IOException
    {
        byte[] result;

        // Locking the stream keeps a multi-part read from interleaving with another thread reading
        // on the same transport.
        synchronized (bis) {
            debug.entry("transport", className, "receive(int)");

            result = new byte[size];
            if (sslSock.isClosed()) {
                debug.trace("transport", className, "received(int)", "socket is closed");
                throw new IOException("Socket is closed");
            } // if
            int num = 0, offset = 0;
            // Reads until size bytes have arrived. For size 8, a first read of 3 sets offset 3 and
            // asks for 5 more; if those come, num reaches 8 and the loop ends.
            num = bis.read(result);
            if (num != -1 && num != size)
            {
                while (num < size)
                {
                    offset = num;
                    num = bis.read(result, offset, size - offset);
                    // End of stream stops the loop with num short of size, which the check below
                    // turns into an IOException.
                    if (num == -1) break;
                    num += offset;
                } // while
            } 
            // Also catches a first read that returned -1, so callers never get a partly filled
            // array.
            if (num < size) {
                debug.trace("transport", className, "received(int)", "connection closed before all bytes were received");
                throw new IOException("Connection closed before the full message was received");
            } // if
            debug.exit("transport", className, "receive(int)");
        }
        return result;
    } // receive

    public int available()
    {
        debug.entry("transport", className, "available()");
        try {
            debug.exit("transport", className, "available()");
            // Reports only what is already buffered without blocking; any IOException is traced
            // and reported as 0.
            return bis.available();
        } catch (IOException ex) {
            debug.trace("transport", className, "available", ex);
        } // try

        debug.exit("transport", className, "available()");

        return 0;
    } // available

    public ReplicationTransportMessage receive()
            throws KLMException, IOException
    {
        debug.entry("transport", className, "receive()");

        // On the wire, flag byte 0 means restore immediately and 1 means restore at the scheduled
        // time; any other value is rejected.
        Byte cloneRestoreImmediatelyTrue = (byte) 0;
        Byte cloneRestoreImmediatelyFalse = (byte) 1;
        ReplicationTransportMessage result=null;

        ArrayList<byte[]> readInBytes = new ArrayList<byte[]>();

        if(bis == null)
        {
        	debug.trace("transport", className, "receive()", "Message header is null.");
        	result = null;
        }
        else
        {

	        synchronized(bis)
	        {
	            debug.trace("transport", className, "receive()", "Receiving the message header.");
				ReplicationMessageHeader mh;

				// Every message starts with a 5-byte header, read before the role-specific fields.
				mh = new ReplicationMessageHeader(receive(5));


				debug.trace("transport", className, "receive()", "Validate the message header.");
				// A header is accepted if it is valid as coming from either a master or a clone;
				// otherwise the read stops with a KLMException.
				if (!rp.validateHeaderFromReplicationMaster(mh.getHeader()) && !rp.validateHeaderFromReplicationClone(mh.getHeader()))
				{
			    	debug.trace("transport", className, "receive()", "Invalid message header.");
			    	throw new KLMException("invalid header");
				}
				else
				{
					// Every piece read is kept, in order, so the joined bytes reproduce the full
					// message for the decoders.
					readInBytes.add(mh.getHeader());

					// Clone frame: header, 1 flag byte, 8-byte data length, 4-byte identifier
					// count, identifier, 4-byte password count, password, then the backup data.
					if(ReplicationConfigValidator.isClone()) {
						debug.trace("transport", className, "receive()", "Receive the cloneRestoreImmediately flag.");
						byte [] byteCloneRestoreImmediately = receive(1);
						if(byteCloneRestoreImmediately[0] == cloneRestoreImmediatelyTrue) {
							debug.trace("transport", className, "receive()", "Setting clone restore now to true.");
							rstat.setCloneRestoreImmediately(true);
							// The flag is applied to shared status here, before the rest of the
							// frame is read.
							rstat.setRestoringNowTrue();
						}
						else if (byteCloneRestoreImmediately[0] == cloneRestoreImmediatelyFalse) {
							debug.trace("transport", className, "receive()", "Setting clone restore now to false.");
							rstat.setCloneRestoreImmediately(false);
							rstat.setRestoringNowFalse();
						}
						else {
							debug.trace("transport", className, "receive()", "Invalid cloneRestoreImmediately value parsed from message.");
							throw new KLMException("invalid cloneRestoreImmediately value");
						}
						readInBytes.add(byteCloneRestoreImmediately);

				        byte[] length = receive(8);

				        // Big-endian decode: bytes 00 00 00 00 00 00 01 00 give 256.
				        long msgsize = (((long)(0xff & length[0]) << 56) |
				            ((long)(0xff & length[1]) << 48) |
				            ((long)(0xff & length[2]) << 40) |
				            ((long)(0xff & length[3]) << 32) |
				            ((long)(0xff & length[4]) << 24) |
				            ((long)(0xff & length[5]) << 16) |
				            ((long)(0xff & length[6]) <<  8) |
				            ((long)(0xff & length[7]) <<  0));
				        debug.trace("transport", className, "receive()", "Received length of the message: " + msgsize + ".");
				        readInBytes.add(length);

				        byte[] backupidlength = receive(4);

				        readInBytes.add(backupidlength);
				        ByteArrayInputStream bis = new ByteArrayInputStream(backupidlength);
				        DataInputStream dis = new DataInputStream(bis);
				        // The 4-byte big-endian count is doubled to get the byte length, so a
				        // count of 10 reads 20 bytes.
				        int backupidentifierLength = dis.readInt() * 2;
				        debug.trace("transport", className, "receive()", "Received backupidentifier length: " + backupidentifierLength);
				        byte[] backupid = receive(backupidentifierLength);

				        readInBytes.add(backupid);

				        // These bytes are decoded with the platform default charset.
				        String backupIdentifier = new String(backupid);
				        debug.trace("transport", className, "receive()", "Received Backup Identifier: " + backupIdentifier);
				        rstat.setBackupIdent(backupIdentifier);
					    debug.trace("transport", className, "receive()", "Receiving the password length.");
					    byte[] passwordlengthbytearray = receive(4);
					    readInBytes.add(passwordlengthbytearray);

					    bis = new ByteArrayInputStream(passwordlengthbytearray);
				        dis = new DataInputStream(bis);
				        int passwordLength = dis.readInt()*2;
				        debug.trace("transport", className, "receive()", "Receiving the password.");
				        byte[] passwordbytearray = receive(passwordLength);
					    readInBytes.add(passwordbytearray);

				        // The password goes straight into shared status; it is not written to any
				        // trace.
				        rstat.setBackupPW(new String(passwordbytearray));


						// The 64-bit length is narrowed to int because array sizes in Java are
						// int; all the backup bytes are read in one call.
						int intMsgSize = (int)(msgsize);
						byte[] bkpdata = receive(intMsgSize);
						readInBytes.add(bkpdata);

					    debug.trace("transport",className,"receive()","Received the rest of the data.");

						byte[] entiremsg = joinByteArrays(readInBytes);

						debug.trace("transport",className,"receive()","Setting replication master transport for sending clone response.");
						// So we can send the results of the restore when it is complete.
						rstat.setMasterSSLTransport(this);
						rstat.setMasterAddress(sslSock.getInetAddress().getHostAddress());

						debug.trace("transport",className,"receive()","Save the all the data received as a replication transport message.");
						result = new ReplicationTransportMessage(entiremsg);
					}
					else if(ReplicationConfigValidator.isMaster())
					{
						// Master frame: header, 8-byte length, then a fixed 9-byte restore result.
						debug.trace("transport", className, "receive()", "Receiving the next 8 bytes which is the length of the message.");

						byte[] length = receive(8);

				        long msgsize = (((long)(0xff & length[0]) << 56) |
				            ((long)(0xff & length[1]) << 48) |
				            ((long)(0xff & length[2]) << 40) |
				            ((long)(0xff & length[3]) << 32) |
				            ((long)(0xff & length[4]) << 24) |
				            ((long)(0xff & length[5]) << 16) |
				            ((long)(0xff & length[6]) <<  8) |
				            ((long)(0xff & length[7]) <<  0));

				        debug.trace("transport", className, "receive()", "length of the message is" + msgsize + ".");

				        debug.trace("transport", className, "receive()", "Copy in bytes for msg length.");
				        readInBytes.add(length);

				        // The result block is always read as 9 bytes; the decoded length is only
				        // traced.
				        byte[] restoreresults = receive(9);

				        readInBytes.add(restoreresults);

						byte[] entiremsg = joinByteArrays(readInBytes);

						result = new ReplicationTransportMessage(entiremsg);
					}
				} // if
	        }//synchronized
        }//else

        debug.trace("transport", className, "receive()", "Returning the transport message.");
        debug.exit("transport", className, "receive()");
        return result;
    } // receive

    public void send(ReplicationTransportMessage message)
            throws IOException
    {
        debug.entry("transport", className, "send()");

        debug.trace("transport", className, "send", "Synchronize bos");
        // Locking the output stream keeps concurrent sends from interleaving their bytes.
        synchronized (bos)
        {
            byte[] data = null;

            debug.trace("transport", className, "send", "Get message data");
            data = message.getMessage();
            debug.trace("transport", className, "send", "Write data with bos");
            try
			{
				// A write failure is only traced, but flush still runs and may throw its own
				// IOException to the caller.
				bos.write(data);
			}
			catch (Exception e)
			{
				debug.trace("transport", className, "send", "IO exception doing write"+e);
			}
            debug.trace("transport", className, "send", "Flush data with bos");
            bos.flush();
        }
        debug.exit("transport", className, "send()");
    } // send

    public void close()
            throws IOException
    {
        debug.entry("transport", className, "close()");
        debug.trace("transport", className, "close()","Closing ReplicationSSLTransport.");
        // Streams are closed before the socket; a close failure here throws before isClosed is
        // set.
        if (bis != null)
        {
            bis.close();
        } // if
        if (bos != null)
        {
            bos.close();
        } // if
        if (sslSock != null)
        {
            sslSock.close();
        } // if

        // Any exception from the shutdown calls after close is traced and ignored, so isClosed is
        // still set.
        try
        {
            if (sslSock != null)
            {
                sslSock.shutdownInput();
            } // if
            if (sslSock != null)
            {
                sslSock.shutdownOutput();
            } // if
        }
        catch (Exception e)
        {
            debug.trace("transport", className, "close()", "Ignoring Exception... " + e.getLocalizedMessage());
        } // try
        isClosed = true;

        debug.exit("transport", className, "close()");
    } // close

    public boolean isClosed()
    {
        debug.entry("transport", className, "isClosed()");

        debug.exit("transport", className, "isClosed()");

        return isClosed;
    } // isClosed

    public int getPort()
    {
        debug.entry("transport", className, "getPort()");

        debug.exit("transport", className, "getPort()");

        // The remote peer's port, not the local one.
        return sslSock.getPort();
    } // getPort

    public String getInetAddress()
    {
        debug.entry("transport", className, "getInetAddress()");

        debug.exit("transport", className, "getInetAddress()");

        // Uses InetAddress.toString(), which gives "hostname/address", with an empty host name
        // part if none is known.
        return sslSock.getInetAddress().toString();
    } // getInetAddress

    public byte[] joinByteArrays(List<byte []> bytes ){
	    // Concatenates the arrays in list order; an empty list gives an empty array.
	    ByteArrayOutputStream os = new ByteArrayOutputStream( );

	    for(byte[] b : bytes )
	    	os.write(b, 0, b.length);

	    return os.toByteArray();
	}

} // ReplicationSSLTransport
