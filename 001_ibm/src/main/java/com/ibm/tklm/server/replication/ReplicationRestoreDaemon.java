/*
 * Runs a replication restore on a clone server from a backup whose file name, identifier and
 * password are held in the ReplicationStatus singleton, then reports the outcome to the master and
 * restarts the server on success. restoreNow sets the restoring-now flag, refuses backups stamped
 * more than an hour ahead of the local GMT clock, hands the file to RestoreHandler and polls until
 * it finishes. A successful restore records the replication time in ReplicationStatus and the
 * replication config file, deletes the backup file, adjusts one server config key and updates the
 * stored last-backup date. When clone-restore-immediately is on, restoreNow calls
 * sendRestoreResponse up to three times to deliver a success or failure message over an SSL
 * transport. That transport is either the master transport kept by ReplicationStatus or a new one
 * opened here. The restoring-now flag in ReplicationStatus is the state shared with other code,
 * and both methods clear it on many of their exit paths.
 */
package com.ibm.tklm.server.replication;

import com.ibm.sklm.server.migrate.backup.RestoreHandler;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.RestartWebSphereServer;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.api.spi.impl.ReplicationAuditCollector;
import com.ibm.tklm.server.replication.transport.CreateSocket;
import com.ibm.tklm.server.replication.transport.ReplicationSSLTransport;
import com.ibm.tklm.server.replication.transport.ReplicationTransportMessage;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import javax.net.ssl.SSLSocket;

/**
 * Each instance reads its collaborators once in the constructor, and restoreNow then drives the
 * whole restore, response and restart sequence on the calling thread.
 */
public class ReplicationRestoreDaemon {

	/**
	 * Static, so every new instance reassigns and re-initialises the one shared replication config
	 * that restoreNow and sendRestoreResponse both read and write.
	 */
	private static ReplicationConfig rconfig = null;
	/**
	 * Shared by all instances; each audit event below is written twice, once as a general
	 * resource-management record and once as a replication record.
	 */
	private static ReplicationAuditCollector auditObject = new ReplicationAuditCollector();
	/**
	 * Source of the backup file name, identifier and password, and holder of the restoring-now,
	 * last-replication and listener flags that this class updates.
	 */
	ReplicationStatus rstat = null;
	private Config config = null;
    private static KMSDebug debug = KMSDebug.getDebug();
    private static final String debugComponent = "replication";
    private static final String repRestoreDaemonClass = "com.ibm.tklm.server.replication.ReplicationRestoreDaemon";
	
    /**
     * Looks up the message texts by key for the audit records written below.
     */
    private PropertyResource resource = new PropertyResource("com.ibm.tklm.messages.");
    
	// no-arg constructor
	public ReplicationRestoreDaemon() {
		debug.entry(debugComponent, repRestoreDaemonClass, "ReplicationRestoreDaemon()");
		// Any KLMException here is only traced, so fields not yet assigned when it is thrown stay
		// null.
		try {
			rstat = ReplicationStatus.getInstance();
			config = Config.getInstance();
			rconfig = ReplicationConfig.getInstance();
			// init is called on every construction, so the shared config is reloaded each time an
			// instance is made.
			if (rconfig != null) rconfig.init();
		} catch (KLMException e) {
			debug.trace(debugComponent, repRestoreDaemonClass, "ReplicationRestoreDaemon()",
					"Error getting instance of ReplicationStatus or ReplicationConfig.", e);
		}
		debug.exit(debugComponent, repRestoreDaemonClass, "ReplicationRestoreDaemon()");
	}
	
	/**
	 * Keeps control until the restore ends; after a failure it returns, but after a success it
	 * restarts the server and then sleeps forever, so the caller never regains control.
	 */
	public void restoreNow () {
		
		debug.entry(debugComponent, repRestoreDaemonClass, "restoreNow()");

		// Set before any checks so other code sees a restore in progress; the skip, failure and
		// success paths below each clear it again.
		rstat.setRestoringNowTrue();
		// Run the restore code
		
		// Use the backup file name and path to the file to perform the
		// restore
		boolean skipRestore = false;
		// All three values come from ReplicationStatus and must be stored there before this call;
		// the identifier has to contain the markers parsed below.
		String filename = rstat.getBackupFilename();
		String backupIdent = rstat.getBackupIdent();
		String password = rstat.getBackupPW();
		
		// check the backup and current date
        debug.trace(debugComponent, repRestoreDaemonClass, "ReplicationRestoreDaemon()", "Checking backup and current date.");
        
		String repBkUpStr = "restore_";
		// Takes the text between "restore_" and "_sklm_", expected to be a yyyyMMddHHmmss
		// timestamp written by the master when it made the backup.
		String backupDate = backupIdent.substring(backupIdent.indexOf(repBkUpStr) + repBkUpStr.length(), backupIdent.indexOf("_sklm_"));
		long backupDateLong = 0;
		try {
			// If parsing fails the value stays 0, which is never greater than the current date, so
			// the clock check passes and the restore goes ahead.
			backupDateLong = Long.parseLong(backupDate);
		} catch (NumberFormatException e) {
            // The backup date part of backupIdent contains non-digit data.
			debug.trace(debugComponent, repRestoreDaemonClass, "ReplicationRestoreDaemon()",
					"Number format exception when parsing backup date from backupIdent. String is: " + backupIdent, e);
		}
		
		debug.trace(debugComponent, repRestoreDaemonClass, "ReplicationRestoreDaemon()", "Backup date is: " + backupDateLong);
		
		Calendar calendar = Calendar.getInstance();

		// Get current date and time
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		// Current time is rendered in GMT in the same yyyyMMddHHmmss form, so both values compare
		// as plain longs; fixed width with the largest field first keeps numeric order the same as
		// time order.
		formatter.setTimeZone(TimeZone.getTimeZone("GMT:00"));

		String strCurrentDate = formatter.format(calendar.getTime());
		// Add 1 hour to current date and store as leeway current date.
		calendar.add(Calendar.HOUR, 1);
		// Calendar.add also carries over the date, so an hour added late in the day still yields a
		// valid later stamp.
		String strLeewayCurrentDate = formatter.format(calendar.getTime());
		long currentDateLong = 0;
		long currentLeewayDateLong = 0;
		try {
			currentDateLong = Long.parseLong(strCurrentDate);
			currentLeewayDateLong = Long.parseLong(strLeewayCurrentDate);
		} catch (NumberFormatException e) {
			debug.trace(debugComponent, repRestoreDaemonClass, "ReplicationRestoreDaemon()",
					"Number format exception when parsing current date. String is: " + strCurrentDate, e);
		}

		debug.trace(debugComponent, repRestoreDaemonClass, "ReplicationRestoreDaemon()", "Current date is: " + currentDateLong);
		debug.trace(debugComponent, repRestoreDaemonClass, "ReplicationRestoreDaemon()", "Current leeway date is: " + currentLeewayDateLong);
		
		// Check backup date with current date and leeway current date.
		// If backup date is more than current date + 1 hrs, clock not synced
		if (backupDateLong > currentDateLong) {
			// With the clone at 10:00 GMT, a backup stamped 10:40 is ahead but inside the leeway
			// and proceeds, while one stamped 11:20 exceeds the leeway and is skipped.
			if (backupDateLong > currentLeewayDateLong) {
				debug.trace(debugComponent, repRestoreDaemonClass, "ReplicationRestoreDaemon()",
						"Backup date on master server is more than 1 hr ahead of the current date on clone server. Please sync the clocks of the servers. Failing restore.");
				auditObject.auditSuccess_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM0906I", null));
				auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM0906I", null));
				rstat.setRestoringNowFalse();
				// Skipping leaves restoreresult false, so the failure audit, the optional response
				// to the master and the early return below still run.
				skipRestore = true;
			} else {
				debug.trace(debugComponent, repRestoreDaemonClass, "ReplicationRestoreDaemon()",
						"Backup date on master server is newer than current date on clone server but is not more than 1 hr ahead. Please sync the clocks of the servers. Allowing restore to proceed.");

			}

		}
		
        // restoreId stays null and is passed to both restore and getResult, so the handler's own
        // default for a null id governs which restore is started and queried.
        RestoreHandler restoreHandler = RestoreHandler.getInstance();
        String restoreId = null;
        Date backuptimestamp = null;
        boolean restoreresult = false;
        
        if (skipRestore != true) {
			try {
				// start the restore
	            debug.trace(debugComponent, repRestoreDaemonClass, "ReplicationRestoreDaemon()", "Replication restore is starting.");
				// The restore runs in the background; this call only starts it, and the timestamp
				// read next comes from the backup being restored.
				restoreHandler.restore(restoreId, filename, password);
				backuptimestamp = restoreHandler.getBackupTimeStamp();
				debug.trace(debugComponent, repRestoreDaemonClass, "ReplicationRestoreDaemon()", "backuptimestamp=" + backuptimestamp);
	
			} catch (KLMException e) {
				auditObject.auditFailure_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM2230I", null), e);
				auditObject.auditFailure_Replication_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM2230I", null), e);
				debug.trace(debugComponent, repRestoreDaemonClass, "restoreNow()",
					"KLMException when performing TKLM Replication Restore.", e);     
				rstat.setRestoringNowFalse();
				debug.exit(debugComponent, repRestoreDaemonClass, "restoreNow()");
				return;
			}
			auditObject.auditSuccess_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM2230I", null));
	    	auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM2230I", null));
	        // Wait for the restore to finish
	        while (restoreHandler.isRunning()) {
	            // Sleep for 1 second
	            try {
	                // Polls once a second; an interrupt is only traced and the loop keeps waiting
	                // until isRunning turns false.
	                Thread.sleep(1000);
	            } catch (InterruptedException e) {
	            	debug.trace(debugComponent, repRestoreDaemonClass, "ReplicationRestoreDaemon()",
							"InterruptedException when sleeping waiting for restore to finish.", e);
	            }
	        }
	
			// A result of 0 is the only value counted as success; any other code is treated as a
			// failed restore.
			int result = restoreHandler.getResult(restoreId);
			if (result == 0) {
				restoreresult = true;
			} else {
				restoreresult = false;
			}
        } else {
        	restoreresult = false;
        }
		
		if (restoreresult == true) {
			Date date = new Date();
		
			// Record the time of this successful replication in ReplicationStatus
			rstat.setLastSuccessfulReplication(date.getTime());
			
			// Update the Replication Config file with the date of the last successful Replication
			
			debug.trace(debugComponent, repRestoreDaemonClass, "restoreNow()",
					"Update the replication config file with the last successful replication date.");
			
			// Reads back the time just recorded in the form ReplicationStatus gives it, so the
			// config file and the status object hold the same value.
			String lastSuccessDate = rstat.getLastSuccessfulReplication();
			
			try {
	        	
				// replace followed by sync writes the value to disk; a failure is only traced and
				// does not stop the rest of the success path.
				rconfig.replace("lastSuccessfulReplicationDate", lastSuccessDate);
				rconfig.sync();
	                
	        } catch (KLMException e) {
	            debug.trace(debugComponent, repRestoreDaemonClass, "restoreNow()", "KLMException updating the replication config file with the lastSuccessfulReplicationDate.", e);
	        } 
			
	        debug.trace(debugComponent, repRestoreDaemonClass, "restoreNow()", "The replication config file updated with the last successful replication date.");
	        
	        debug.trace(debugComponent, repRestoreDaemonClass, "restoreNow()", "RestoringNow now set to false.");
	        
			// If this is a successful restore set isRestoring to false.
			rstat.setRestoringNowFalse();
			auditObject.auditSuccess_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM2231I", null));
			auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM2231I", null));
			debug.trace(debugComponent, repRestoreDaemonClass, "restoreNow()", "Restore was successful. Deleting backup file: " + filename);
			
			//delete the backup file now
			File backupFile = new File(filename);
			// Stays false when the file is already gone, so a missing file is handled the same as
			// a failed delete.
			boolean deletesuccess = false;
			if (backupFile.exists()) {
				deletesuccess = backupFile.delete();
			}
			
			// The stored password, identifier and file name are cleared only after the file is
			// removed; otherwise they remain set for a later attempt.
			if (deletesuccess == true) {
				debug.trace(debugComponent, repRestoreDaemonClass, "restoreNow()", "Backup file was successfully removed.");
                // Clear the stored backup password, ident and file name.
				rstat.clearBackupPW();
				rstat.setBackupIdent("");
				rstat.setBackupFilename("");
			} else {
				debug.trace(debugComponent, repRestoreDaemonClass, "restoreNow()", "Backup file was not removed as restore failed.");
			}
			
			// Set "backup.keycert.before.serving=false" on the clone server if it is unset or true.
			try {
				String backupKeycertBeforeServing = (String) config.get("backup.keycert.before.serving");		
				// Null, empty and any casing of "true" are all rewritten to "false"; any other
				// existing value, such as "false" itself, is left alone.
				if (backupKeycertBeforeServing == null || backupKeycertBeforeServing.equalsIgnoreCase("true") || backupKeycertBeforeServing.equalsIgnoreCase("")) {
					config.add("backup.keycert.before.serving", "false");
					debug.trace(debugComponent, repRestoreDaemonClass, "restoreNow()", 
							"Since this is Clone server..Putting backup.keycert.before.serving=false. ");
				}
			} catch (KLMException e) {
				debug.trace(debugComponent, repRestoreDaemonClass, "restoreNow()", e.getMessage(), e);
			}
			
			//Update KMT_BACKUP Table
			debug.trace(debugComponent, repRestoreDaemonClass, "restoreNow()", "Update KMT_BACKUP table data");
			try {
				// Uses the timestamp read from RestoreHandler right after the restore started; it
				// stays null if that call returned null.
				APIUtil.getDataStore().updateLastBackupDate(backuptimestamp);
				debug.trace(debugComponent, repRestoreDaemonClass, "restoreNow()", "updated timestamp to " + backuptimestamp);
			} catch (KLMException e) {
				debug.trace(debugComponent, repRestoreDaemonClass, "restoreNow()", e.getMessage());
			}
		}

		// Whether the restore succeeded or failed, if cloneRestoreImmediately is turned on, send the restoreresult back to master server.
		if (rstat.getCloneRestoreImmediately()) {

			debug.trace(debugComponent, repRestoreDaemonClass, "restoreNow()", "Send response back to master server.");
				
			// responded ends the loop on success, and responsecount together with sendresult ends
			// it after failures.
			boolean responded = false;
			boolean sendresult = false;
			int responsecount = 0;
			
			// The failure check runs at the top, so attempts 1, 2 and 3 raise the count to 3 and
			// the fourth pass gives up; worst case is three sends with 2 plus 1 minutes of sleep
			// after each, about nine minutes.
			while (!responded) {
				// give up after three failed attempts
				if (sendresult == false && responsecount > 2) {
					auditObject.auditFailure_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM2232I", null));
					auditObject.auditFailure_Replication_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM2232I", null));
					debug.trace(debugComponent, repRestoreDaemonClass, "restoreNow()", "Error sending clone response to master.");
					break;
				}
	
				// send response via sendRestoreResponse.
				sendresult = sendRestoreResponse(restoreresult, ReplicationStatus.getMasterAddress(), ReplicationStatus.getMasterSSLTransport());
				
				// Wait for 2 mins.
				debug.trace(debugComponent, repRestoreDaemonClass, "restoreNow()", "Sleep to allow master to completely receive the restore.");            	
				try {
					// The two-minute wait follows every send, including a successful one, before
					// the result is examined.
					Thread.sleep(1000 * 60 * 2);
				} catch (InterruptedException e) {
					debug.trace(debugComponent, repRestoreDaemonClass, "restoreNow()", "InterruptedException when waiting for restore to be received.", e);
					e.printStackTrace();
				}
				
				if (sendresult == true) {
					auditObject.auditSuccess_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM2232I", null));
					auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM2232I", null));
					debug.trace(debugComponent, repRestoreDaemonClass, "restoreNow()", "Successfully sent clone response to master.");                    
					responded = true;
				} else {
					debug.trace(debugComponent, repRestoreDaemonClass, "restoreNow()", "Error sending clone response to master. Trying again.");
					
					try {
						// A failed send adds one more minute before the next attempt, on top of
						// the two-minute wait.
						Thread.sleep(1000 * 60 * 1);
					} catch (InterruptedException e) {
						debug.trace(debugComponent, repRestoreDaemonClass, "restoreNow()", "Interrupted Exception when sleeping for a minute.", e);
					}
				}
				// Counted after every attempt, successful or not; it only matters while sends keep
				// failing.
				responsecount++;
			}
		}
		
		// Reached for a skipped restore, a non-zero result or a KLM failure after restore started;
		// clearing the flag again is harmless when the skip path already cleared it.
		if (restoreresult == false) {
			auditObject.auditFailure_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM2231I", null));
			auditObject.auditFailure_Replication_ResourceMng(this, "execute", "restoreNow(). ", resource.getFormattedString("CTGKM2231I", null));
			
			//Set restoringNow false on failing.
			rstat.setRestoringNowFalse();
			debug.exit(debugComponent, repRestoreDaemonClass, "restoreNow()");
			return;
		}
		
		// Set the listenerRunning to false to stop the clone listener
        debug.trace(debugComponent, repRestoreDaemonClass, "sendRestoreResponse()", "Stop clone listener since TKLM will be restarting.");
		// Stops the clone listener before the restart so it does not accept new replication
		// traffic while the server goes down.
		rstat.setListenerRunning(false);

		// Restart the server
		debug.trace(debugComponent, repRestoreDaemonClass, "restoreNow()", "Restarting Websphere server after successful restore.");
		debug.exit(debugComponent, repRestoreDaemonClass, "restoreNow()");

        try {

        	// A failed restart is audited and traced, and execution still falls through to the
        	// endless sleep below.
        	RestartWebSphereServer.restart();
        	auditObject.auditSuccess_ResourceMng(repRestoreDaemonClass, "retrieve", "RestartWebSphereServer. ", resource.getFormattedString("CTGKM2235I", null));
        	auditObject.auditSuccess_Replication_ResourceMng(repRestoreDaemonClass, "retrieve", "RestartWebSphereServer. ", resource.getFormattedString("CTGKM2235I", null));

        } catch (KLMException e) {
        	auditObject.auditFailure_ResourceMng(repRestoreDaemonClass, "execute", "RestartWebSphereServer. ", resource.getFormattedString("CTGKM2235I", null), e);
        	auditObject.auditFailure_Replication_ResourceMng(repRestoreDaemonClass, "execute", "RestartWebSphereServer. ", resource.getFormattedString("CTGKM2235I", null), e);
            debug.trace("klmcli", repRestoreDaemonClass, "restoreNow()", "Error restrating server. " + e.getMessage());
        }
	
		// Block forever.
		while (true) {
			// Keeps this thread alive, one-second sleeps at a time, until the server restart ends
			// the process; interrupts are only traced.
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				debug.trace(debugComponent, repRestoreDaemonClass, "restoreNow()", "Interrupted exception for sleep.", e);
			}
		}
	}
	
	/**
	 * Returns true once the message is sent, or when the send fails with a message containing
	 * "reset", "timeout" or "Broken"; returns false for config, socket, transport or encoding
	 * errors and for other send failures.
	 */
	private boolean sendRestoreResponse (boolean restoreresult, String masterAddress, ReplicationSSLTransport replicationssltransport) {
		debug.entry(debugComponent, repRestoreDaemonClass, "sendRestoreResponse()");
		
		// Check the outcome (restoreresult) of the restore and send it to the master,
		// opening a new connection first if the existing transport is not valid.
			
		debug.trace(debugComponent, repRestoreDaemonClass, "sendRestoreResponse()", "Check that socket is still valid."); 
		boolean isSocketValid = false;
        // A null transport and a closed transport both lead to opening a new connection below;
        // only an open one is reused.
        if (replicationssltransport != null) {
        	debug.trace(debugComponent, repRestoreDaemonClass, "sendRestoreResponse()", "replicationssltransport is not null.");
            isSocketValid = !replicationssltransport.isClosed();
        } else {
        	debug.trace(debugComponent, repRestoreDaemonClass, "sendRestoreResponse()", "replicationssltransport is null.");
        }
		
		debug.trace(debugComponent, repRestoreDaemonClass, "sendRestoreResponse()", "isSocketValid is: " + isSocketValid); 
		debug.trace(debugComponent, repRestoreDaemonClass, "sendRestoreResponse()", "getCloneRestoreImmediately is: " + rstat.getCloneRestoreImmediately());
		// A new transport is assigned to the parameter only, so the caller's reference and the one
		// held by ReplicationStatus are not replaced, and the next call starts again from
		// ReplicationStatus.
		if (isSocketValid == false) {
			// if socket was not valid, establish a connection to the master replication server.
	        debug.trace(debugComponent, repRestoreDaemonClass, "sendRestoreResponse()", "Socket is not valid or clone was set to not restore immediately. Establishing a new connection to master replication server.");
	        debug.trace(debugComponent, repRestoreDaemonClass, "sendRestoreResponse()", "Read replication master port from replication config file.");
            int port = 0;
            try {
            	// Get the master's listen port from the replication config file            	
				String replicationMasterPort = (String) rconfig.get("replication.MasterListenPort");
				 
				// must retrieve port otherwise fail
				if (replicationMasterPort == null || replicationMasterPort.equalsIgnoreCase("")) {
					debug.trace(debugComponent, repRestoreDaemonClass, "sendRestoreResponse()", 
							"Error! The value for the replication.MasterListenPort in the replication config file is not valid.");
					return false;
				}		
				// The regex admits only digits, so "8a" is rejected here, while an empty string
				// already failed the check above.
				if (!replicationMasterPort.matches("[0-9]*") || replicationMasterPort == null || replicationMasterPort.equalsIgnoreCase("")) {
					debug.trace(debugComponent, repRestoreDaemonClass, "sendRestoreResponse()", 
							"Error! The value for the replication.MasterListenPort from Replication config file is not valid!");
					return false;
				}
							
				// A digit string too large for an int, such as eleven digits, throws
				// NumberFormatException, which the catch below turns into false.
				port = Integer.valueOf(replicationMasterPort);
					        	
	            // A numeric but out-of-range value such as 70000 is rejected here; 0 itself passes
	            // this check.
	            if ((port < 0) || (port > 65535)) {
					debug.trace(debugComponent, repRestoreDaemonClass, "sendRestoreResponse()", 
							"Error! The value for the replication.MasterListenPort from Replication config file is not valid! A valid value should be a digit number between 0 and 65535." );
					return false;
	            }
              
           } catch (NumberFormatException e) {
               // The configured port is not a valid number
                debug.trace(debugComponent, repRestoreDaemonClass, "sendRestoreResponse()",
                        "NumberFormatException when reading replication.MasterListenPort from Replication config file.", e);
                // These config-read failures return false without clearing the restoring-now flag,
                // unlike the socket and transport failures below.
                return false;
            } catch (KLMException e) {
                debug.trace(debugComponent, repRestoreDaemonClass, "sendRestoreResponse()",
                        "KLMException when reading replication.MasterListenPort from Replication config file.", e);
        		return false;
            }    	
            
            // Open a socket to the master server
            
            debug.trace(debugComponent, repRestoreDaemonClass, "sendRestoreResponse()", "Read the keystore and create a server socket.");
 
            CreateSocket createSocket = new CreateSocket();
            SSLSocket socket = null;
            
			try {
	            debug.trace(debugComponent, repRestoreDaemonClass, "sendRestoreResponse()", "Open socket to replication master server: " + masterAddress + " on port: " + port);
				// Host name resolution happens here, so a master address that cannot be resolved
				// fails fast with UnknownHostException.
				socket = createSocket.openSocket(port, InetAddress.getByName(masterAddress));
			} catch (UnknownHostException e) {
				debug.trace(debugComponent, repRestoreDaemonClass, "sendRestoreResponse()", "Unknown host exception: Host: " + masterAddress + " Port: " + port + ".", e);
	    		// Set isRestoringNow to false:
				rstat.setRestoringNowFalse();
				return false;
			}
            // openSocket can return null instead of throwing, so a null socket is treated as a
            // failed connection.
            if (socket == null) {
  	            debug.trace(debugComponent, repRestoreDaemonClass, "sendRestoreResponse()", "Unable to open socket to master: Host: " + masterAddress + " Port: " + port + ".");
  	            // Set isRestoringNow to false:
  				rstat.setRestoringNowFalse();
                return false;
            }
            	
            debug.trace(debugComponent, repRestoreDaemonClass, "sendRestoreResponse()", "Create a new replication transport.");

            // create the replication transport
            replicationssltransport = new ReplicationSSLTransport(socket);
            
            try {
				debug.trace(debugComponent, repRestoreDaemonClass, "sendRestoreResponse()", "Open transport connection to replication master server.");
				// Configures the transport from both the replication config and the server config
				// before open is called; open must follow init.
				replicationssltransport.init(rconfig, Config.getInstance());
                replicationssltransport.open();
			} catch (KLMException e) {
				 debug.trace(debugComponent, repRestoreDaemonClass, "sendRestoreResponse()",
                  		"Exception opening socket to replication master server.", e);
				 rstat.setRestoringNowFalse();
	             auditObject.auditFailure_ResourceMng(this, "execute", "sendRestoreResponse() ", resource.getFormattedString("CTGKM2233I", null), e);
	             auditObject.auditFailure_Replication_ResourceMng(this, "execute", "sendRestoreResponse() ", resource.getFormattedString("CTGKM2233I", null), e);
                 return false;
			}
			auditObject.auditSuccess_ResourceMng(this, "execute", "sendRestoreResponse() ", resource.getFormattedString("CTGKM2233I", null));
	        auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "sendRestoreResponse() ", resource.getFormattedString("CTGKM2233I", null));
		}   

        
        // Create a clone response replication protocol encoded message
        debug.trace(debugComponent, repRestoreDaemonClass, "sendRestoreResponse()", "Create a clone response replication protocol encoded message.");
        // The protocol object encodes the outcome together with the last successful replication
        // time, so the master receives both in one message.
        ReplicationProtocol protocol = new ReplicationProtocol();
        
        // Setup the repliction transport message with output from protocol

		ReplicationTransportMessage transportMessage = null;

		try {
			if (restoreresult == true) {
				debug.trace(debugComponent, repRestoreDaemonClass, "sendRestoreResponse()", "Encoding successful restore message.");
				// The same time value from ReplicationStatus is sent in both outcomes; after a
				// failure it is whatever the last successful replication recorded.
				transportMessage = new ReplicationTransportMessage(protocol.encodeSuccessfulRestoreMessage(rstat.getLastSuccessfulReplicationTime()));
			} else {
				debug.trace(debugComponent, repRestoreDaemonClass, "sendRestoreResponse()", "Encoding unsuccessful restore message.");
				transportMessage = new ReplicationTransportMessage(protocol.encodeUnsuccessfulRestoreMessage(rstat.getLastSuccessfulReplicationTime()));
			}

		} catch (KLMException e) {
			debug.trace(debugComponent, repRestoreDaemonClass, "sendRestoreResponse()",
					"Exception creating a transport message to send to master.", e);
			// Set restoringNow to false:
			rstat.setRestoringNowFalse();

			return false;
		}
		try {
            debug.trace(debugComponent, repRestoreDaemonClass, "sendRestoreResponse()", "Send restore response to replication master server.");
			// Send errors are sorted by their message text: reset, timeout and broken-pipe errors
			// are only traced and fall through to the success path below.
			replicationssltransport.send(transportMessage);
		} catch (IOException e) {
			// Only messages that contain none of the three phrases reach the final branch, which
			// clears the flag, audits a failure and returns false.
			if (e.getMessage().indexOf("reset") != -1) {
				debug.trace("transport", repRestoreDaemonClass,
						"sendRestoreResponse", "Connection reset as it was closed by replication master TKLM server.");
			} else if (e.getMessage().indexOf("timeout") != -1) {
				debug.trace("transport", repRestoreDaemonClass,
						"sendRestoreResponse", "Existing connection with replication master TKLM server timed out.");
			} else if (e.getMessage().indexOf("Broken") != -1) {
				debug.trace("transport", repRestoreDaemonClass,
						"sendRestoreResponse", "Connection broken pipe as it was closed by replication master TKLM server.");
			} else {
				debug.trace(debugComponent, repRestoreDaemonClass, "sendRestoreResponse()", "IOException when sending transport message to master.", e);
				// Set isRestoringNow to false:
				rstat.setRestoringNowFalse();
				
				auditObject.auditFailure_ResourceMng(this, "execute", "sendRestoreResponse() ", resource.getFormattedString("CTGKM2232I", null), e);
				auditObject.auditFailure_Replication_ResourceMng(this, "execute", "sendRestoreResponse() ", resource.getFormattedString("CTGKM2232I", null), e);

				debug.exit("transport", repRestoreDaemonClass, "sendRestoreResponse()");
				return false;
			}
		}
		// Set isRestoringNow to false:
		rstat.setRestoringNowFalse();
				
		// Reached after a completed send and after the three tolerated errors, so both are audited
		// as a delivered response.
		auditObject.auditSuccess_ResourceMng(this, "execute", "sendRestoreResponse() ", resource.getFormattedString("CTGKM2232I", null));
        auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "sendRestoreResponse() ", resource.getFormattedString("CTGKM2232I", null));
		debug.exit(debugComponent, repRestoreDaemonClass, "sendRestoreResponse()");
		return true;
	}
}
