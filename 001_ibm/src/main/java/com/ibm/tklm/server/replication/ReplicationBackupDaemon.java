/*
 * Takes a backup of the key server's data, packs it into a replication message and sends it over
 * SSL to each clone server listed in the replication configuration, then waits for each clone to
 * answer once its restore is done. replicationNow drives the whole run: it sets the shared status
 * flag, checks that a backup is needed and that the configuration is valid, picks the backup
 * directories and password, runs the backup handler, and reads the newest backup file into memory.
 * It then calls replicateClone once per clone. replicateClone reuses the encoded message held in
 * an instance field, records each clone's reported success time in the configuration, and may
 * release cached keys depending on three settings. Static fields keep a lazily built instance, the
 * key-management client and the command-line targets and results, so they are shared by every
 * caller.
 */
package com.ibm.tklm.server.replication;

import com.ibm.sklm.server.migrate.backup.BackupHandler;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.config.ReplicationConfigValidator;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.HSMUtil;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.mbeanclient.KeyCertManagement;
import com.ibm.tklm.server.api.spi.impl.BackupServiceImpl;
import com.ibm.tklm.server.api.spi.impl.ReplicationAuditCollector;
import com.ibm.tklm.server.db.DataStoreConfig;
import com.ibm.tklm.server.replication.scheduler.ReplicationScheduler;
import com.ibm.tklm.server.replication.transport.CreateSocket;
import com.ibm.tklm.server.replication.transport.ReplicationSSLTransport;
import com.ibm.tklm.server.replication.transport.ReplicationTransportMessage;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;

import javax.net.ssl.SSLSocket;

/**
 * Takes replication backups and sends them to the configured clone servers.
 */
public class ReplicationBackupDaemon 
{
    /**
     * Shared replication status, obtained in the constructor; it holds the running and
     * replicating-now flags, the clone count that bounds the clone loops, and the last success
     * time. It stays null if an earlier step in the constructor throws.
     */
    ReplicationStatus rstat=null;
    ReplicationScheduler rsched=null;
    /**
     * Replication settings: the backup directory, the backup password, the numbered clone host and
     * port keys and the key release mode. The code also writes it back, through replace and sync,
     * after a clone confirms a restore.
     */
    ReplicationConfig replicationConfig=null;
    private static ReplicationAuditCollector auditObject = new ReplicationAuditCollector();
    /**
     * General server settings, read only for the key release switches enableKeyRelease and
     * backup.keycert.before.serving.
     */
    Config config = null;
    private static KMSDebug debug = KMSDebug.getDebug();
    /**
     * Set by replicateClone from the clone's host string on every call, so it only holds the
     * address of the most recent clone.
     */
    InetAddress host = null;
    int port=0;
    /**
     * Built once per replicationNow run and then sent unchanged to every clone by replicateClone,
     * so it must be assigned before replicateClone is called.
     */
    byte[] encodedmessage = null;
    ReplicationProtocol rp = new ReplicationProtocol();
    /**
     * Lazily created instance returned by getInstance; once set it is never replaced.
     */
    private static ReplicationBackupDaemon RBDInstance = null;
    private PropertyResource resource = new PropertyResource("com.ibm.tklm.messages.");
    
    /**
     * Command-line targets set by InitializeReplicationNowCLI. Because they are static, they stay
     * in effect for every later replicationNow call on any instance until they are set again.
     */
    private static boolean CLI_isSingleReplication = false;
    private static String CLI_ReplicationNowIP = null;
    protected static KeyCertManagement client;
    private static int CLI_ReplicationNowPort = -1;
    /**
     * Flat list of command-line results, three entries per clone in the order host, port, return
     * code. For example, two clones give six entries, with clone k starting at index 3k.
     */
    private static ArrayList<Object> CLI_ReplicationSuccessStatus = new ArrayList<Object>();

    
    /**
     * Return codes used by replicationNow and replicateClone. The initial value only marks that no
     * clone has been tried yet, and it is never returned.
     */
    private final int REP_INITIALIZEDVALUE = -6;
    private final int REP_SUCCESS = 0;
    private final int REP_BACKUP_NOT_REQUIRED = 1;
    private final int REP_BACKUP_FAILED = -1;
    private final int REP_TRANSPORT_ERROR = -2;
    private final int REP_VALIDATION_ERROR = -3;
    private final int REP_CLONE_RESPONSE_TIMEOUT = -4;
    private final int REP_OTHER_ERROR = -5;
    private static final String REPBKPDAEMONCLASS = "com.ibm.tklm.server.replication.ReplicationBackupDaemon";

    /**
     * Loads and initializes the replication and general configuration, gets the status object and
     * creates the scheduler. If any of these steps throws a KLMException, the remaining steps of
     * that block are skipped and the error is only traced, so some fields may stay null. The
     * static key-management client is created once and then shared by all instances.
     */
    public ReplicationBackupDaemon() {
        final String METHOD_NAME = "ReplicationBackupDaemon()";
        debug.entry("replication", REPBKPDAEMONCLASS, METHOD_NAME);
        
        try {
            // Each configuration singleton is checked for null before init so that a missing
            // instance does not stop the remaining setup.
            replicationConfig = ReplicationConfig.getInstance();
            if (replicationConfig != null) replicationConfig.init();
            config = Config.getInstance();
            if (config != null) config.init();
            rstat = ReplicationStatus.getInstance();
            rsched = new ReplicationScheduler();
            
        } catch (KLMException e) {
            debug.trace("replication", REPBKPDAEMONCLASS, "replicationStart()", "Could not get instance for config files or ReplicationStatus or ReplicationScheduler.", e);
        }
        
        // The client is only fetched while it is still null; a failure leaves it null, and the
        // next constructor call will try again.
        if (client == null) {
            try {
                /* 
                 * initialize keycertmgmt MBean client 
                 */
                client = KeyCertManagement.getInstance();
            } catch (KLMException e) {
                debug.trace("replication", REPBKPDAEMONCLASS, "replicationStart()", "Could not get instance for KeyCertManagement.", e);
            }
            debug.exit("replication", REPBKPDAEMONCLASS, "replicationStart()");
        }
    }
    
    /**
     * Hands off to the status object and returns its code unchanged; replicationNow also calls
     * this when replication is not yet running.
     */
    public int replicationStart() {
        final String METHOD_NAME = "replicationStart()";
        debug.entry("replication", REPBKPDAEMONCLASS, METHOD_NAME);
        
        debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Replication Service Started.");
        
        int rc = rstat.startReplication();
 
        debug.exit("replication", REPBKPDAEMONCLASS, METHOD_NAME);
        return rc;
    }
    
    /**
     * Returns the stop code from the status object unchanged after tracing it.
     */
    public int replicationStop() {
        final String METHOD_NAME = "replicationStop()";
        debug.entry("replication", REPBKPDAEMONCLASS, METHOD_NAME);
        
        int rc = rstat.stopReplication();
        
        debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Replication stop return code is: " + rc + ".");
        
        debug.exit("replication", REPBKPDAEMONCLASS, METHOD_NAME);
        return rc;
    }
    
    /**
     * The scheduled entry point. Passing false means a backup is only taken when some key or
     * certificate has not been backed up yet.
     */
    public int replicationNow() {
    	return replicationNow(false);
    }
    
    /**
     * Runs one full replication. The flag is true for a command-line request, which forces a
     * backup and records each clone's result in the shared list. With several clones, the return
     * value is the code of the last clone that failed; for example, results -2, 0, -4 for clones 1
     * to 3 give -4, and 0 is returned only if no clone failed.
     */
    public int replicationNow(boolean isTKLMReplicationNowCLI) {
        /*
         * Takes a replication backup and sends it to the clone(s).
         * 
         * returnCode will be set to the following:
         * 
         * 0 - Success 
         * 1 - Not run because a replication was already running or no backup was required
         * -1 - Backup failed, so no replication executed, or a clone response failed validation
         * -2 - TCP transport error
         * -3 - Config file validation failed, so no replication will occur
         * -4 - Clone response timeout
         * -5 - Other error has occured
         */
        final String METHOD_NAME = "replicationNow()";
        String cloneHost = null;
        int clonePort = -1;

        // Holds the code of the clone just processed; it is compared with REP_SUCCESS only inside
        // the loop over all clones.
        int replicationResult = REP_INITIALIZEDVALUE;
        // Starts at success and is replaced by each failing clone's code, so a later success does
        // not reset it.
        int overallReplicationResult = REP_SUCCESS; 
        
        debug.entry("replication", REPBKPDAEMONCLASS, METHOD_NAME);
        if(isTKLMReplicationNowCLI){
        	debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Clear CLI_ReplicationSuccessStatus");
        	// Results from an earlier command-line run are dropped before the busy check, so the
        	// list is emptied even when this call returns at once.
        	CLI_ReplicationSuccessStatus.clear();
        }
        //get true if a backup is running
        boolean backuprunning = rstat.getReplicatingNow();

        //Return immediately if a prior replication hasn't completed
        if (backuprunning == true) {
            // A second run would overwrite the shared encoded message and backup files while the
            // first is still sending, so the call leaves without touching the flag, which the
            // running call still owns.
            debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "A replication backup is already in progress. Returning back to main replication loop without replicating again.");
            
            debug.exit("replication", REPBKPDAEMONCLASS, METHOD_NAME);
            return REP_BACKUP_NOT_REQUIRED;
        }

        // From here on, each return statement in this method clears the replicating-now flag
        // first, so that the next run is not rejected as busy.
        rstat.setReplicatingNowTrue();
        
        if (!isTKLMReplicationNowCLI) {
	        try {
	        	//only back up if some key or certificate has not been backed up yet
				debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Checking if a backup is required.");
				// Only the scheduled path asks the backup service whether any key or certificate
				// is still unbacked. A false answer ends the run with code 1, and an exception
				// ends it with -5.
				BackupServiceImpl bsi = new BackupServiceImpl();
				boolean backuprequired = bsi.replicationExistKeyCertWithNoBackup();
				debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Backup required is set to: " + backuprequired);
				if (backuprequired == false) {
		            	debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "All keys already replicated. Backup not required.");
		            	rstat.setReplicatingNowFalse();
		            	
		                debug.exit("replication", REPBKPDAEMONCLASS, METHOD_NAME);
		                return REP_BACKUP_NOT_REQUIRED;
				}
			} catch (KLMException e2) {		
	            debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Exception when checking if any unreplicated keys exist.", e2);
	            rstat.setReplicatingNowFalse();
				return REP_OTHER_ERROR; 
			}
        } else {
        	debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "ReplicationNow() called from CLI, so take a backup regardless if one isn't required.");
        }
     
        
        //validate the replication config file values before initiating a replication backup
        debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Validate config file.");
        // Validation runs before any backup is taken, so an invalid configuration costs no disk
        // work and returns -3. Both outcomes are written to the general audit and to the
        // replication audit.
        ReplicationConfigValidator repliConfig = new ReplicationConfigValidator();
        boolean invalidconfigfile = !repliConfig.validateConfigFileValues();
        if (invalidconfigfile) {
        	auditObject.auditFailure_ConfigMng(this, "retrieve", "replicationNow(). ", resource.getFormattedString("CTGKM2223I", null));
        	auditObject.auditFailure_Replication_ConfigMng(this, "retrieve", "replicationNow(). ", resource.getFormattedString("CTGKM2223I", null));

            debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Replication config file did not validate.");
            rstat.setReplicatingNowFalse();
            
            debug.exit("replication", REPBKPDAEMONCLASS, METHOD_NAME);
            return REP_VALIDATION_ERROR;
        }
        debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Replication config file validated successfully.");
    	auditObject.auditSuccess_ConfigMng(this, "retrieve", "replicationNow(). ", resource.getFormattedString("CTGKM2223I", null));
    	auditObject.auditSuccess_Replication_ConfigMng(this, "retrieve", "replicationNow(). ", resource.getFormattedString("CTGKM2223I", null));

        //In case the method is called without replication running, enable the engine. 
        //this happens if replication NOW is invoked while the replication engine is not running.
        if (rstat.isReplicationRunning() == false) {
            debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Start running replication server from previously non-running state.");
            replicationStart();
        }


        //Backup to disk
        String backupId = "replication";
        String description = "Replication Backup";
        String password = null;
        String backupDir = null; //directory where backup is written
        String databaseBackupDirectory = null; //directory where database backup is written

       try {
    	 	//Get parameters from the replication configuration file
    		debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Validate BackupDestDir.");
    		// The configured directory is used only if it exists and is a directory. A missing
    		// path, a path that is not a directory, a null value or an empty value all fall back
    		// to the data folder under the product root.
    		backupDir = (String)replicationConfig.get("replication.BackupDestDir");
            if (backupDir != null){
                boolean exists = (new File(backupDir)).exists();
                if (exists) {
                	File backupDirFile = new File(backupDir);
                	if (backupDirFile.isDirectory()) {
                		debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "replication.BackupDestDir is : " + backupDir);
                	} else {
                		backupDir = TKLMUtil.TKLM_ROOT + "/data/";
                		debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "replication.BackupDestDir. Defaulting to: " + backupDir);
                	}
                }     
                if (!exists) {
                	debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "replication.BackupDestDir: " + backupDir + " in the config file does not exist.");
                	backupDir = TKLMUtil.TKLM_ROOT + "/data/";
                	debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Defaulting to backup destination directory to: " + backupDir);
                }
            }
            
            if (backupDir == null){
                backupDir = TKLMUtil.TKLM_ROOT + "/data/";
                debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "replication.BackupDestDir in the config file is not valid. Defaulting to: " + backupDir);
            }
            if (backupDir.equalsIgnoreCase("")) {
                backupDir = TKLMUtil.TKLM_ROOT + "/data/";
                debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "replication.BackupDestDir in the config file is not valid. Defaulting to: " + backupDir);          	
            }
            
            // This value is replaced by the database setting read a few steps later, on every path
            // that goes on to run the backup.
            databaseBackupDirectory = (String)replicationConfig.get("replication.BackupDestDir");
        } catch (KLMException e3) {
            debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Error reading replication.BackupDestDir from replication config file.", e3);
        }
        
        int backupSuccess = 0;
        // The description carries the current time, so each backup gets a different label.
        description = "Replication " + (new Date()).toString();
        password = null;
        // When HSM is enabled no password is read, and null is passed on to the backup and to the
        // message encoder. Otherwise a missing or empty password, or a read error, ends the run
        // with -5.
        if (!isHSMEnabled()){
            try {  
                password = (String)replicationConfig.get("backup.ObfuscatedEncryptionPassword");
                if (password == null){
                    debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Error! backup.ObfuscatedEncryptionPassword in replication config file is null.");
                    rstat.setReplicatingNowFalse();
                    
                    debug.exit("replication", REPBKPDAEMONCLASS, METHOD_NAME);
                    return REP_OTHER_ERROR;
                }
                
                if (password.equalsIgnoreCase("")) {
                    debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Error! No backup.ObfuscatedEncryptionPassword found in replication config file.");
                    rstat.setReplicatingNowFalse();
                    
                    debug.exit("replication", REPBKPDAEMONCLASS, METHOD_NAME);
                    return REP_OTHER_ERROR;
                }
            } catch (KLMException e1) {
                debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Error reading password from replication config file", e1);
                rstat.setReplicatingNowFalse();
                
                debug.exit("replication", REPBKPDAEMONCLASS, METHOD_NAME);
                return REP_OTHER_ERROR;
            }           
        }
        
        //Get DB2 backup directory
        try {
            // A read error here ends the run with -5. A configured value that is not an existing
            // directory is only traced and is still used, while a null value falls back to
            // backupDir.
            databaseBackupDirectory = (String)DataStoreConfig.getInstance().get("tklm.backup.db2.dir");
            debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "DB2 backup directory set to " + databaseBackupDirectory);
        } catch (KLMException e) {
            debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Error obtaining DB2 backup directory name", e);
            rstat.setReplicatingNowFalse();
            
            debug.exit("replication", REPBKPDAEMONCLASS, METHOD_NAME);
            return REP_OTHER_ERROR;
        }

        if (databaseBackupDirectory != null) {
            //test the directory, only a bad one is traced
            debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "DB2 backup directory is not null, testing good directory");
            File testFile = new File(databaseBackupDirectory);
            if (!testFile.isDirectory() || !testFile.exists()) {//bad directory
                debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Bad value in tklm.backup.db2.dir");
            }
        } else { //not configured, so go with backupDir specified above
            databaseBackupDirectory = backupDir;
            debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "DB2 backup directory is null, default to backupDir");
        }
        
        // Run the backup
        BackupHandler bh = BackupHandler.getInstance();
        try
        {
            debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Invoking replication backup handler code.");
            // The final argument is passed as true; a KLMException from backup or getResult is
            // audited as a failure and ends the run with -1.
            bh.backup(backupId, description, backupDir, databaseBackupDirectory, password, true);
            backupSuccess = bh.getResult(backupId);
        } catch (KLMException e1) {
        	auditObject.auditFailure_ResourceMng(this, "execute", "replicationNow(). ", resource.getFormattedString("CTGKM2224I", null), e1);
        	auditObject.auditFailure_Replication_ResourceMng(this, "execute", "replicationNow(). ", resource.getFormattedString("CTGKM2224I", null), e1);
        	debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Error performing replication backup.", e1);
            
            rstat.setReplicatingNowFalse();
            
            debug.exit("replication", REPBKPDAEMONCLASS, METHOD_NAME);
            return REP_BACKUP_FAILED;
        }
        //Wait for it to finish
        while (bh.isRunning())
            try {
                Thread.sleep(1000);
                //Just ignore and retry
            } catch (InterruptedException e) {
            	debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Error occurred when performing sleep().", e);
            }

        // Any nonzero result from the handler is treated as a failed backup, is audited, and ends
        // the run with -1.
        if (backupSuccess != 0) {
        	auditObject.auditFailure_ResourceMng(this, "execute", "replicationNow(). ", resource.getFormattedString("CTGKM2224I", null));
        	auditObject.auditFailure_Replication_ResourceMng(this, "execute", "replicationNow(). ", resource.getFormattedString("CTGKM2224I", null));
        	debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Replication backup failed.");
            debug.exit("replication", REPBKPDAEMONCLASS, METHOD_NAME);
            rstat.setReplicatingNowFalse();
            
            debug.exit("replication", REPBKPDAEMONCLASS, METHOD_NAME);
            return REP_BACKUP_FAILED;
        }
    	auditObject.auditSuccess_ResourceMng(this, "execute", "replicationNow(). ", resource.getFormattedString("CTGKM2224I", null));
    	auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "replicationNow(). ", resource.getFormattedString("CTGKM2224I", null));
        debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Replication backup succeeded."); 

        
        //find the last backup file
        File replicationBkp = BackupHandler.getLastUpdatedFile(backupDir);
        if (replicationBkp == null) {
            debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Replication backup files could not be found.");
            debug.exit("replication", REPBKPDAEMONCLASS, METHOD_NAME);
            rstat.setReplicatingNowFalse();
            
            debug.exit("replication", REPBKPDAEMONCLASS, METHOD_NAME);
            return REP_BACKUP_FAILED;
        }
        
        if (replicationBkp.exists() == false){
            debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Replication backup file does not exist. Missing file is: " + replicationBkp.getAbsolutePath());
            debug.exit("replication", REPBKPDAEMONCLASS, METHOD_NAME);
            rstat.setReplicatingNowFalse();
            
            debug.exit("replication", REPBKPDAEMONCLASS, METHOD_NAME);
            return REP_BACKUP_FAILED;
        }

        /*
         * Check the value of the keys before releasing them from cache.
         */
        if (replicationBkp != null && replicationBkp.exists()) {
	        debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Checking if the keys have to be released after backup or not.");
        	
        	String ReleaseKeysEnable = null;
        	String backupKeycertBeforeServing = null;
        	String bkpReleaseKeys = null;
        	
    		try {
    			ReleaseKeysEnable = (String) config.get("enableKeyRelease");
    			backupKeycertBeforeServing = (String) config.get("backup.keycert.before.serving");
    			bkpReleaseKeys = (String) replicationConfig.get("backup.ReleaseKeys");
    			
    			if (backupKeycertBeforeServing == null) backupKeycertBeforeServing = "true";
    			if (backupKeycertBeforeServing.equalsIgnoreCase("")) backupKeycertBeforeServing = "true";
    			
    			if (ReleaseKeysEnable != null) {
        			if (bkpReleaseKeys != null) {
        				if(backupKeycertBeforeServing.equalsIgnoreCase("true") && ReleaseKeysEnable.equalsIgnoreCase("true") && bkpReleaseKeys.equalsIgnoreCase("backup")){
        					debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "keys are set to be released after taking backup.");
        					debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Release the keys");
        					try {
	            				client.releaseKeys();
	            				debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "all the keys have been released.");
        					} catch (KLMException ex) {
        						debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Error releasing the keys!." + ex);
        					}
        				} else {
        					debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Either enableKeyRelase or backup.keycert.before.serving is not set to true or backup.ReleaseKeys was not 'backup'.");
        				}
        			} else {
        				debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "backup.ReleaseKeys was null.");
        			}
        		} else {
        			debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "enableKeyRelease was null.");
        		}
    		} catch (KLMException e2) {
            debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Exception when reading backup.ReleaseKeys from replication config file.", e2);
    		}
        } else {
            debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Replication backup file:" + replicationBkp.getAbsolutePath() + " not found.");
        }
        
        //read file into a byte array
        debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Replication backup file exists. Preparing to send backup to clone(s).");
        debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Read backup file into a byte array.");
        // The whole backup file is loaded into memory in one array, because the encoder takes the
        // data as bytes. A read error ends the run with -5.
        RandomAccessFile f = null;
        byte[] backupData = null;
        try {
            // Open the backup file as a random access file.
            f = new RandomAccessFile(replicationBkp.getAbsoluteFile(), "r");
            // Read the data
            backupData = new byte[(int) f.length()];
            f.read(backupData);
            f.close();
        } catch (IOException e) {
            debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Error reading backup file into a byte array.", e);
            rstat.setReplicatingNowFalse();
            
            debug.exit("replication", REPBKPDAEMONCLASS, METHOD_NAME);
            return REP_OTHER_ERROR;
        }
        //retrieve the backup identification number
        String backupIdent = replicationBkp.getName().substring(18, 46);
        debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Successfully read backup file into a byte array.");
        
        //create the clone encoded message
        debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Create a valid replication protocol encoded message for clone.");
        // restores at the clone are serialized
        boolean serializeRestores = true; 
        encodedmessage = rp.encodeBackupMessage(backupData, backupIdent, password, serializeRestores);
        // The trace prints the first five bytes of the encoded message as hex, so the message must
        // be at least five bytes long.
        debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "encodedmessage header is: " + String.format("%02X", encodedmessage[0]) + " " + String.format("%02X", encodedmessage[1]) + " " + String.format("%02X", encodedmessage[2])  + " " + String.format("%02X", encodedmessage[3]) + " " + String.format("%02X", encodedmessage[4]) + ".");
        debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Successfully created a valid replication protocol encoded message for clone.");
        
        // While single mode is set, only the stored command-line host and port are tried, whether
        // this call came from the command line or from the scheduler.
        if (CLI_isSingleReplication) { //if backup now is invoked from the command line, then take a backup and send it immediately to the specified clone
            debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Process a single specified clone.");
            //invoke file transfer to clone
            debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Invoke file transfer to clone.");
            replicationResult = replicateClone(CLI_ReplicationNowIP, CLI_ReplicationNowPort, isTKLMReplicationNowCLI);
            debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "After invoking file transfer to clone.");
        	if(isTKLMReplicationNowCLI){
        		debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Save replication result.");
        		AddReplicationNowCLIResult(CLI_ReplicationNowIP, CLI_ReplicationNowPort, replicationResult);
        	}
        } else {
            debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Process all clones.");
            
            debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Loop to send backup to all clones.");
            // Clone keys are numbered from 1, so the loop runs up to and including getMaxclones();
            // for example, a count of 3 reads backup.ClientIP1 to backup.ClientIP3.
            for (int i = 1; i < rstat.getMaxclones()+1; i++) {
                try {             
                    //Test for good values of Host and Port from clone config entries
                    //host
                    debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Read backup.ClientIP from config file.");
                    // A read error skips this clone. A null host is not caught here; it is passed
                    // on to replicateClone.
                    cloneHost = (String)replicationConfig.get("backup.ClientIP"+String.valueOf(i));                        
                } catch (KLMException e) {
                    debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Exception reading backup.ClientIP" + cloneHost + " from replication config file. Skipping to next clone", e);
                    continue;
                }
                try {
                    //port
                    debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Reading in port from config file for backup.ClientPort" + String.valueOf(i));
                    // A missing port, or a port that is not a number, skips that clone.
                    String clientport = (String)replicationConfig.get("backup.ClientPort"+String.valueOf(i));
                    if (clientport != null) {
                        // A port value such as "abc" throws NumberFormatException and skips the
                        // clone, while a null value skips it directly.
                        clonePort = Integer.parseInt(clientport);
                    } else {
                        debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Null value for port from config file for backup.ClientPort" + String.valueOf(i) + ". Skipping to next clone.");
                        continue;
                    }
                } catch (KLMException e1) {
                    debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Exception when reading in port from config file for backup.ClientPort" + String.valueOf(i) + ". Skipping to next clone.", e1);
                    continue;
                } catch (NumberFormatException e1) {
                    debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Port from config file for backup.ClientPort" + String.valueOf(i) + " is not a number. Skipping to next clone.", e1);
                    continue;
                }

                debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Invoke replication for clone host: " + cloneHost + " and port: " + clonePort + ".");
                replicationResult = replicateClone(cloneHost, clonePort, isTKLMReplicationNowCLI);
                debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "After invoking replication to clone.");
                if(isTKLMReplicationNowCLI){
                	debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Save replication result.");
                	// Only command-line runs record per-clone results, so scheduled runs leave the
                	// shared list as it was.
                	AddReplicationNowCLIResult(cloneHost, clonePort, replicationResult);
                }
                if (replicationResult != REP_SUCCESS) {
                	debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Replication result is not successful.");
                	overallReplicationResult = replicationResult;
                } else {
                	debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Replication result is a success.");
                }
            }
        }
        
        
        // Reached after all clones have been tried, whatever their results.
        rstat.setReplicatingNowFalse();
        
        debug.exit("replication", REPBKPDAEMONCLASS, METHOD_NAME);
        return overallReplicationResult;
    }

    /**
     * Any KLMException from the HSM check is traced and treated as HSM disabled, which then
     * requires the backup password.
     */
    private boolean isHSMEnabled(){
    	final String METHOD_NAME = "isHSMEnabled()";
    	debug.entry("replication", REPBKPDAEMONCLASS, METHOD_NAME);
        
        boolean isHSMEnabled = false;
        try {
            isHSMEnabled = HSMUtil.isHSMEnabled();
        } catch (KLMException e) {
            debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, e.getMessage(), e);
        }
        debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "isHSMEnabled=" + isHSMEnabled);

        return isHSMEnabled;
    }
    
    /**
     * Sends the shared encoded message to one clone and turns the outcome into a return code: -2
     * if the host cannot be resolved or the socket, transport, message or send fails; -4 if no
     * reply arrives or reading it fails; -1 if the reply decodes as unsuccessful; 0 if it decodes
     * as successful. Each stage writes a pair of audit records.
     */
    private int replicateClone(String cloneHost, int clonePort, boolean isTKLMReplicationNowCLI) {
        //this method is called for each clone when any clone is to have a backup sent
        final String METHOD_NAME = "replicateClone()";
        debug.entry("replication", REPBKPDAEMONCLASS, METHOD_NAME);
        // This text is appended to audit messages to identify the clone.
        String cloneInfo = cloneHost + ", port: "  + clonePort;

        debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Send the encoded backup to clones");
        
        //validate the host and port entries from the config file
        try {
            // A host that cannot be resolved is audited and returns -2 before any socket is
            // opened.
            host = InetAddress.getByName(cloneHost);
        } catch (UnknownHostException e1) {
            auditObject.auditFailure_ResourceMng(this, "execute", "replicateClone(). ", resource.getFormattedString("CTGKM2226I", null), e1);
            auditObject.auditFailure_Replication_ResourceMng(this, "execute", "replicateClone(). ", resource.getFormattedString("CTGKM2226I", null), e1);
            
            debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Unknown host exception for when validating host backup.ClientIP" + cloneHost + ". Skipping to next clone.", e1);
            
            debug.exit("replication", REPBKPDAEMONCLASS, METHOD_NAME);
            return REP_TRANSPORT_ERROR;
        }
        
        //open a connection to the clone specified in the config entries
        debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Establish connect to clone");
        CreateSocket cs = new CreateSocket();
        debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Open socket to clone.");
        // CreateSocket reports failure by returning null instead of throwing, hence the explicit
        // null check.
        SSLSocket ssl_sock = cs.openSocket(clonePort, host);
        if (ssl_sock == null) {
            auditObject.auditFailure_ResourceMng(this, "execute", "replicateClone(). ", resource.getFormattedString("CTGKM2226I", null));
            auditObject.auditFailure_Replication_ResourceMng(this, "execute", "replicateClone(). ", resource.getFormattedString("CTGKM2226I", null));
            
            debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Unable to open socket to clone: " + cloneHost + " backup.ClientPort" + clonePort + " " + port + ". Skipping to next clone.");
        
            debug.exit("replication", REPBKPDAEMONCLASS, METHOD_NAME);
            return REP_TRANSPORT_ERROR;
        }
        //Get a new instance of the SSL transport object for this new outbound connection.
        ReplicationSSLTransport rst = new ReplicationSSLTransport(ssl_sock);

        //initialize the transport with the ssl socket passed in to it
            try {
                // A KLMException from init or open is audited with the clone's host and port and
                // returns -2.
                rst.init(replicationConfig, config);
            
                //open a connection to clone server
    			debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Open connection to clone server.");
                rst.open();
            } catch (KLMException e1) {
	            auditObject.auditFailure_ResourceMng(this, "execute", "replicateClone().", resource.getFormattedString("CTGKM2226I", null)+cloneInfo, e1);
	            auditObject.auditFailure_Replication_ResourceMng(this, "execute", "replicateClone().", resource.getFormattedString("CTGKM2226I", null)+cloneInfo, e1);
	        	debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Exception opening socket to clone. Skipping to next clone.", e1);

	            debug.exit("replication", REPBKPDAEMONCLASS, METHOD_NAME);
            	return REP_TRANSPORT_ERROR;
            }
            auditObject.auditSuccess_ResourceMng(this, "execute", "replicateClone(). " + resource.getFormattedString("CTGKM2226I", null), cloneInfo);
            auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "replicateClone(). " + resource.getFormattedString("CTGKM2226I", null), cloneInfo);
    
            //send backup to clone
            //create transport message
            debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Send backup to clone");
	        ReplicationTransportMessage tm = null;
	        try {
    			debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Create a transport message.");
	            // The transport message wraps the shared bytes built in replicationNow. The header
	            // is fetched at once so that a problem building the message shows up before
	            // anything is sent, returning -2.
	            tm = new ReplicationTransportMessage(encodedmessage);
	            tm.getMessageHeader().getHeader();
	            
                debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Successfully created a transport message.");
	        } catch (KLMException e1) {
	    		debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Exception creating a transport message to send to clone. Failing replication.", e1);
	            debug.exit("replication", REPBKPDAEMONCLASS, METHOD_NAME);
            	return REP_TRANSPORT_ERROR;
	        }
	        //send the message
	        try {
    			debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Send transport message to clone.");
	            // An IOException while sending is audited and returns -2; a successful send is
	            // audited before any reply is read.
	            rst.send(tm);
    			debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Successfully sent transport message to clone.");

	            auditObject.auditSuccess_ResourceMng(this, "execute", "replicateClone(). " + resource.getFormattedString("CTGKM2225I", null), cloneInfo);
	            auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "replicateClone(). " + resource.getFormattedString("CTGKM2225I", null), cloneInfo);
	        } catch (IOException e) {
	            auditObject.auditFailure_ResourceMng(this, "execute", "replicateClone(). ", resource.getFormattedString("CTGKM2225I", null)+cloneInfo, e);
	            auditObject.auditFailure_Replication_ResourceMng(this, "execute", "replicateClone(). ", resource.getFormattedString("CTGKM2225I", null)+cloneInfo, e);
	        	debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "IOException when sending transport message to clone. Skipping to next clone.", e);
	            debug.exit("replication", REPBKPDAEMONCLASS, METHOD_NAME);
	            return REP_TRANSPORT_ERROR;
	        }

	        //Deal with the option to serialize restores
	        boolean serializeRestores = true;
	        if (serializeRestores == false) {
    			debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Backup was sent successfully.");
       		
	            debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Sleep to allow clone to completely receive the backup.");
	            try {
	                Thread.sleep(120000); //wait 2 minutes
	            } catch (InterruptedException e) {
	       			debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "InterruptedException when waiting for backup to be received.", e);
	                e.printStackTrace();
	            }
	            
	    		debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Replication will be completed at the time specified by" +
	    				"restore.DailyStartReplicationRestoreTime on the clone system:" + cloneInfo);
	    		            
	            //Record the time of this successful replication
	            Date date = new Date();
	            // The status object stores the time as milliseconds and then gives it back as the
	            // string written to the configuration.
	            rstat.setLastSuccessfulReplication(date.getTime());
	            //Update the replication configuration file with the last successful replication date
	    		debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Update the replication config file with the last successful replication date.");
	            String lastSuccessDate = rstat.getLastSuccessfulReplication();
	            try {
	                replicationConfig.replace(
	                        "lastSuccessfulReplicationDate", lastSuccessDate);
	                replicationConfig.sync();
	            } catch (KLMException e) {
	    			debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "KLMException updating the replication config file with the lastSuccessfulReplicationDate.", e);
	            }
	    		debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "The replication config file updated with the last successful replication date.");	
	    		
	    		/*
	             * Check the value of the keys before releasing them from cache.
	             */
	            String ReleaseKeysEnable = null;
	        	String backupKeycertBeforeServing = null;
	        	String bkpReleaseKeys = null;
	        	
	    		try {
	    			ReleaseKeysEnable = (String) config.get("enableKeyRelease");
	    			backupKeycertBeforeServing = (String) config.get("backup.keycert.before.serving");
	    			bkpReleaseKeys = (String) replicationConfig.get("backup.ReleaseKeys");
	    			
	    			if (backupKeycertBeforeServing == null) backupKeycertBeforeServing = "true";
	    			if (backupKeycertBeforeServing.equalsIgnoreCase("")) backupKeycertBeforeServing = "true";
	    			
	    			if (ReleaseKeysEnable != null) {
	        			if (bkpReleaseKeys != null) {
	        				// In this path, key release is tied to the value "restore", not
	        				// "backup".
	        				if(backupKeycertBeforeServing.equalsIgnoreCase("true") && ReleaseKeysEnable.equalsIgnoreCase("true") && bkpReleaseKeys.equalsIgnoreCase("restore")){
	        					debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "keys are set to be released after restore.");
	        					debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Release the keys");
	        					try {
	        						client.releaseKeys();
	        						debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "all the keys have been released.");
	        					} catch (KLMException ex) {
	        						debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Error releasing the keys!." + ex);
	        					}
	        				} else {
	        					debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Either enableKeyRelase or backup.keycert.before.serving is not set to true or backup.ReleaseKeys was not 'backup'.");
	        				}
	        			} else {
	        				debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "backup.ReleaseKeys was null.");
	        			}
	        		} else {
	        			debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "enableKeyRelease was null.");
	        		}
	    		} catch (KLMException e) {
	            	debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Exception when reading backup.ReleaseKeys from replication config file.", e);
	    		}
	    		
	    		
	            //close the connection to the clone
	            try {
	                // A failure to close is audited and traced, but the clone still counts as a
	                // success.
	                rst.close();
	    			debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Connection to clone closed.");
	            } catch (IOException e) {
	            	auditObject.auditFailure_ResourceMng(this, "execute", "replicateClone(). " + resource.getFormattedString("CTGKM2228I", null), cloneInfo, e);
	            	auditObject.auditFailure_Replication_ResourceMng(this, "execute", "replicateClone(). " + resource.getFormattedString("CTGKM2228I", null), cloneInfo, e);
	                debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "IOException when closing connection with clone.", e);
	            }

	            debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME,"Transfer of replication backup to clone system was successful. Not listening for clone response immediately.");
	            
	            debug.exit("replication", REPBKPDAEMONCLASS, METHOD_NAME);
	            auditObject.auditSuccess_ResourceMng(this, "execute", "replicateClone(). ", resource.getFormattedString("CTGKM2228I", null)+cloneInfo);
	            auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "replicateClone(). ", resource.getFormattedString("CTGKM2228I", null)+cloneInfo);
	            auditObject.auditSuccess_ResourceMng(this, "execute", "replicateClone()." + resource.getFormattedString("CTGKM2236I", null), ssl_sock.getInetAddress().getHostAddress());
	            auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "replicateClone()." + resource.getFormattedString("CTGKM2236I", null), ssl_sock.getInetAddress().getHostAddress());
	            return REP_SUCCESS;
	        }
	        
	        //Should sync with clone restore status before finishing.
    		debug.trace("replication", REPBKPDAEMONCLASS,METHOD_NAME,"Backup was sent successfully. Waiting for clone response. Should be immediately after restore has completed.");
	    	
	    	//Wait for the clone's reply
	        ReplicationTransportMessage tm2 = null;
	        boolean exceptionWhenReceiving = false;
	        // receive blocks until the clone answers. A KLMException or IOException is audited and
	        // leads to code -4, just as a null reply does.
	        debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Listen for clone response.");
	        try {
    			debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Checking for response from clone.");
                tm2 = rst.receive();
    			debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Successfully read response from clone.");
    			// The status flag is cleared as soon as any clone's reply is read; the caller
    			// clears it again after the loop.
    			rstat.setReplicatingNowFalse();
        		auditObject.auditSuccess_ResourceMng(this, "execute", "replicateClone(). " + resource.getFormattedString("CTGKM2229I", null), ssl_sock.getInetAddress().getHostAddress());
        		auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "replicateClone(). " + resource.getFormattedString("CTGKM2229I", null), ssl_sock.getInetAddress().getHostAddress());
        	} catch (KLMException e) {
    			exceptionWhenReceiving = true;
        		auditObject.auditFailure_ResourceMng(this, "execute", "replicateClone(). " + resource.getFormattedString("CTGKM2229I", null), ssl_sock.getInetAddress().getHostAddress(), e);
        		auditObject.auditFailure_Replication_ResourceMng(this, "execute", "replicateClone(). " + resource.getFormattedString("CTGKM2229I", null), ssl_sock.getInetAddress().getHostAddress(), e);
    			debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Data format Exception on clone's response to backup. Clone IP: " + ssl_sock.getInetAddress().getHostAddress(), e);
	        } catch (IOException e) {
    			exceptionWhenReceiving = true;
        		auditObject.auditFailure_ResourceMng(this, "execute", "replicateClone(). " + resource.getFormattedString("CTGKM2229I", null), ssl_sock.getInetAddress().getHostAddress(), e);
        		auditObject.auditFailure_Replication_ResourceMng(this, "execute", "replicateClone(). " + resource.getFormattedString("CTGKM2229I", null), ssl_sock.getInetAddress().getHostAddress(), e);
    			debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Error reading data from clone response. Clone IP: " + ssl_sock.getInetAddress().getHostAddress(), e);
	        }
	        
	        // No reply, whether or not an exception occurred, closes the transport and returns -4.
	        // A failure to close is audited but does not change that code.
	        if (tm2 == null) {
    			if (exceptionWhenReceiving) {
    				debug.trace("replication", REPBKPDAEMONCLASS,METHOD_NAME, "Problems occurred when receiving response from clone. Clone IP: " + ssl_sock.getInetAddress().getHostAddress());
    			} else {
    	    		debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "No response from clone after sending backup. Clone IP: " + ssl_sock.getInetAddress().getHostAddress());
    			}
	    		
                //close the connection to the clone
                try {
                    rst.close();
	    			debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Connection to clone closed.");
                } catch (IOException e) {
                		auditObject.auditFailure_ResourceMng(this, "execute", "replicateClone()." + resource.getFormattedString("CTGKM2228I", null), ssl_sock.getInetAddress().getHostAddress(), e);
                		auditObject.auditFailure_Replication_ResourceMng(this, "execute", "replicateClone()." + resource.getFormattedString("CTGKM2228I", null), ssl_sock.getInetAddress().getHostAddress(), e);
               			debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "IOException when closing connection with clone.", e);
                }
                auditObject.auditSuccess_ResourceMng(this, "execute", "replicateClone()." + resource.getFormattedString("CTGKM2228I", null), ssl_sock.getInetAddress().getHostAddress());
                auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "replicateClone()." + resource.getFormattedString("CTGKM2228I", null), ssl_sock.getInetAddress().getHostAddress());

	    		debug.exit("replication", REPBKPDAEMONCLASS, METHOD_NAME);   		    		

	    		return REP_CLONE_RESPONSE_TIMEOUT;
	        }
	        
	        //validate the response sent from clone
	        ReplicationProtocol.CloneResponse cloneResponse = rp.decodeCloneRestoreMessage(tm2.getMessage());
	        
	        if (cloneResponse.success){
	    	    	
    			auditObject.auditSuccess_ResourceMng(this, "execute", "replicateClone()." + resource.getFormattedString("CTGKM2236I", null), ssl_sock.getInetAddress().getHostAddress());
    			auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "replicateClone()." + resource.getFormattedString("CTGKM2236I", null), ssl_sock.getInetAddress().getHostAddress());
	    		
	    		debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Clone replication response validated. Clone IP: " + ssl_sock.getInetAddress().getHostAddress());
	    		
	            //Record the time of this successful replication
	            Date date = new Date();
	            // The local success time is stored for the whole server, while the time the clone
	            // reports is stored under that clone's own ClientStatus key.
	            rstat.setLastSuccessfulReplication(date.getTime());
	            //Update the replication configuration file with the last successful replication date
	    		debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Update the replication config file with the last successful replication date.");
	            String lastSuccessDate = rstat.getLastSuccessfulReplication();
	            try {
	                replicationConfig.replace(
	                        "lastSuccessfulReplicationDate", lastSuccessDate);
		            // The clone number is found by matching the socket's address and host name
		            // against the configured clone hosts. When nothing matches, only the global
		            // date is updated, and sync still writes it.
		            int cloneNumber = getCloneNumber(replicationConfig, ssl_sock.getInetAddress().getHostAddress(), ssl_sock.getInetAddress().getHostName());
		            if (cloneNumber != -1) { //remember the read data starts at 1
		    	        Date lastrep = new Date();
		    	        lastrep.setTime(cloneResponse.lastSuccessfulReplicationTime);
		                // The clone's reported time, in milliseconds, is written in Date's default
		                // text form, for example "Mon Jan 05 10:00:00 UTC 2015".
		                replicationConfig.replace("backup.ClientStatus"+cloneNumber, lastrep.toString());
		            } else {
		            	debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Unable to find cloneNumber for clone with host address=" + ssl_sock.getInetAddress().getHostAddress() + ", host name=" + ssl_sock.getInetAddress().getHostName());
		            }	            
	                // A KLMException from replace or sync is only traced, so a clone that
	                // confirmed its restore still returns 0.
	                replicationConfig.sync();
	            } catch (KLMException e) {
	    			debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "KLMException updating the replication config file with the lastSuccessfulReplicationDate.", e);
	            }
	    		debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "The replication config file updated with the last successful replication date.");	
	        
	    		/*
	             * Check the value of the keys before releasing them from cache.
	             */
	            String ReleaseKeysEnable = null;
	        	String backupKeycertBeforeServing = null;
	        	String bkpReleaseKeys = null;
	        	
	    		try {
	    			ReleaseKeysEnable = (String) config.get("enableKeyRelease");
	    			backupKeycertBeforeServing = (String) config.get("backup.keycert.before.serving");
	    			bkpReleaseKeys = (String) replicationConfig.get("backup.ReleaseKeys");
	    			
	    			if (backupKeycertBeforeServing == null) backupKeycertBeforeServing = "true";
	    			if (backupKeycertBeforeServing.equalsIgnoreCase("")) backupKeycertBeforeServing = "true";
	    			
	    			if (ReleaseKeysEnable != null) {
	        			if (bkpReleaseKeys != null) {
	        				// Key release after a confirmed restore needs the same three settings
	        				// as after the backup, except that backup.ReleaseKeys must be
	        				// "restore".
	        				if(backupKeycertBeforeServing.equalsIgnoreCase("true") && ReleaseKeysEnable.equalsIgnoreCase("true") && bkpReleaseKeys.equalsIgnoreCase("restore")){
	        					debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "keys are set to be released after restore.");
	        					debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Release the keys");
	        					try {
	        						client.releaseKeys();
	        						debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "all the keys have been released.");
	        					} catch (KLMException ex) {
	        						debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Error releasing the keys!." + ex);
	        					}
	        				} else {
	        					debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Either enableKeyRelase or backup.keycert.before.serving is not set to true or backup.ReleaseKeys was not 'backup'.");
	        				}
	        			} else {
	        				debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "backup.ReleaseKeys was null.");
	        			}
	        		} else {
	        			debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "enableKeyRelease was null.");
	        		}
	    		} catch (KLMException e) {
	            	debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Exception when reading backup.ReleaseKeys from replication config file.", e);
	    		}
	            
	           //close the connection to the clone
	            try {
	                rst.close();
	    			debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Connection to clone closed.");
	            } catch (IOException e) {
	            	auditObject.auditFailure_ResourceMng(this, "execute", "replicateClone()." + resource.getFormattedString("CTGKM2228I", null), cloneInfo, e);
	            	auditObject.auditFailure_Replication_ResourceMng(this, "execute", "replicateClone()." + resource.getFormattedString("CTGKM2228I", null), cloneInfo, e);
	                debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "IOException when closing connection with clone.", e);
	            }	

	    		debug.exit("replication", REPBKPDAEMONCLASS, METHOD_NAME);   		
	    		auditObject.auditSuccess_ResourceMng(this, "execute", "replicateClone()." + resource.getFormattedString("CTGKM2228I", null), cloneInfo);
	    		auditObject.auditSuccess_Replication_ResourceMng(this, "execute", "replicateClone()." + resource.getFormattedString("CTGKM2228I", null), cloneInfo);
	    		return REP_SUCCESS;
	        }
	        
			// The reply arrived but did not decode as a success: the failure is audited, the
			// connection closed, and -1 returned.
			auditObject.auditFailure_ResourceMng(this, "execute", "replicateClone()." + resource.getFormattedString("CTGKM2237E", null), ssl_sock.getInetAddress().getHostAddress());
			auditObject.auditFailure_Replication_ResourceMng(this, "execute", "replicateClone()." + resource.getFormattedString("CTGKM2237E", null), ssl_sock.getInetAddress().getHostAddress());
			debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Clone replication response failed validation. Clone IP: " + ssl_sock.getInetAddress().getHostAddress());

	    	
	        //close the connection to the clone
	        try {
	            rst.close();
	            debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Connection to clone closed.");
	        } catch (IOException e) {
	        	auditObject.auditFailure_ResourceMng(this, "execute", "replicateClone()." + resource.getFormattedString("CTGKM2228I", null), cloneInfo, e);
	        	auditObject.auditFailure_Replication_ResourceMng(this, "execute", "replicateClone()." + resource.getFormattedString("CTGKM2228I", null), cloneInfo, e);
	            debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "IOException when closing connection with clone.", e);
	        }	
	        
	        debug.exit("replication", REPBKPDAEMONCLASS, METHOD_NAME);
	        return REP_BACKUP_FAILED;
    }
    
    private int getCloneNumber(ReplicationConfig repConfig, String hostAddress, String hostName) {
    	final String METHOD_NAME = "getCloneNumber";
    	for (int i = 1;i < rstat.getMaxclones()+1;i++) {
    		try {
				//Get parameters from the replication configuration file
	  			debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Read backup.ClientIP from config file.");
	            String cloneHost = (String)repConfig.get("backup.ClientIP"+String.valueOf(i));    
	            if (hostAddress.equalsIgnoreCase(cloneHost)) {
	            	return i;
	            } else if (hostName.equalsIgnoreCase(cloneHost)) {
	            	return i;
	            }
	        } catch (KLMException e) {
	            debug.trace("replication", REPBKPDAEMONCLASS, METHOD_NAME, "Exception reading backup.ClientIP" + i + " from replication config file. Skipping to next clone", e);
	            continue;
	        }    		
    	}
    	return -1;
    	
    }
    
    /**
     * Sets the static command-line targets used by replicationNow. A port or host set here stays
     * in place for every later run until this method is called again.
     */
    public void InitializeReplicationNowCLI(boolean isSingleReplication, String ip, int port){
    	CLI_isSingleReplication = isSingleReplication;
    	CLI_ReplicationNowIP = ip;
    	CLI_ReplicationNowPort = port;
    }
    
    /**
     * Appends one clone's result as three separate list entries, host, port and code, so readers
     * must walk the list in steps of three.
     */
    private void AddReplicationNowCLIResult(String ip, Integer port, Integer returncode){
		debug.trace("replication", REPBKPDAEMONCLASS, "replicationNow()", "Write to CLI_ReplicationSuccessStatus");
    	CLI_ReplicationSuccessStatus.add((Object)ip);
    	CLI_ReplicationSuccessStatus.add((Object)port);
    	CLI_ReplicationSuccessStatus.add((Object)returncode);
    }
    
    /**
     * Returns the shared static list itself, which the next command-line run clears.
     */
    public ArrayList<Object> getReplicationNowCLIResults(){
    	return CLI_ReplicationSuccessStatus;
    }
    
    /**
     * Builds the single instance on first use by loading the named class by reflection and calling
     * its no-argument constructor, so a subclass can be supplied by name. Later calls return that
     * same instance and ignore the argument. A class that cannot be found, is abstract or has no
     * accessible constructor is wrapped in a KLMException.
     */
    public static ReplicationBackupDaemon getInstance(String configClass) throws KLMException {
        if (RBDInstance == null) {
            try {
                Class c = Class.forName(configClass);
                RBDInstance = (ReplicationBackupDaemon) c.newInstance();
            } catch (ClassNotFoundException e) {
                throw new KLMException(e);
            } catch (InstantiationException e) {
                throw new KLMException(e);
            } catch (IllegalAccessException e) {
                throw new KLMException(e);
            }
        }
        return RBDInstance;
    }      

    /**
     * Uses this class's own name, so the plain daemon is built when no other class has been
     * requested first.
     */
    public static ReplicationBackupDaemon getInstance() throws KLMException {
        return getInstance(REPBKPDAEMONCLASS);
    }

}
