/*
 * Runs a background thread that checks the replication config file once a minute. When the file
 * has changed and validates, it reloads the configuration and starts the replication SSL listener
 * on its own thread if rstat does not report it running. For a master it then schedules the next
 * backup. The constructor binds the shared status, both configs and the listener, held in static
 * fields. run hands control to the polling loop, which keeps going while the shared
 * ReplicationStatus reports replication running. Instances are built by reflection: getInstance
 * caches one, and replaceExistingInstance swaps it.
 */
package com.ibm.tklm.server.replication;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.config.ReplicationConfigValidator;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.replication.scheduler.ReplicationScheduler;
import com.ibm.tklm.server.replication.transport.ReplicationSSLListener;
import com.ibm.tklm.server.replication.transport.ReplicationTransportUndefinedException;

import java.util.Calendar;

public class ReplicationConfigPoller extends Thread {

	private final static String REPCONFPOLL_CLASS = "com.ibm.tklm.server.replication.ReplicationConfigPoller" ;
	/**
	 * These last-modified values are kept only through the accessors below; the polling loop
	 * relies on the validator's change check instead.
	 */
	private long replicationConfigPrevLastModified =  0 ;
	private long replicationConfigCurrLastModified =  0 ;
	/**
	 * Seconds until the next backup, as last reported by the scheduler; -1 means none is
	 * scheduled, and 0 or any other negative value stops the loop.
	 */
	int timeTillNextBackup = -1 ;
	ReplicationStatus rstat = null;
	
	private static KMSDebug debug = KMSDebug.getDebug();
	/**
	 * Static, so every construction rebinds these four, and all instances share one listener, its
	 * thread and both configs.
	 */
	private static Thread replicationSSLListenerThread = null;
	private static ReplicationSSLListener replicationSSLListener = null;
    private static ReplicationConfig rconfig = null;
    private static Config config = null;

	/**
	 * Cached poller returned by getInstance; replaceExistingInstance overwrites it.
	 */
	private static ReplicationConfigPoller replicationConfigPollerInstance = null ;
		
	public ReplicationConfigPoller() {
		debug.entry("replication", REPCONFPOLL_CLASS, "ReplicationConfigPoller()");
		
		// A KLMException from any step is only traced, and the remaining steps in the try are
		// skipped.
		try {
			rstat = ReplicationStatus.getInstance();
	           
		    rconfig = ReplicationConfig.getInstance(); 
	        if (rconfig != null)
	        	rconfig.init();

	        config = Config.getInstance(); 
	        if (config != null)
	        	config.init();

			
	        replicationSSLListener = ReplicationSSLListener.getInstance();
		} catch (KLMException e) {
			debug.trace("replication", REPCONFPOLL_CLASS, "ReplicationConfigPoller()", "Error getting instance of ReplicationStatus.", e);
		}
        // Sets the flag the polling loop tests, so a new poller loops as soon as run is called.
        rstat.setReplicationRunningTrue();
		
		debug.exit("replication", REPCONFPOLL_CLASS, "ReplicationConfigPoller()");
	}
	
	/**
	 * Runs until rstat stops reporting replication running or a schedule or role error breaks out.
	 * A pass does real work only when the validator reports the file changed, so an unchanged file
	 * costs an existence check and a change check per minute.
	 */
	public void pollReplicationConfigLoop() {
		debug.entry("replication", REPCONFPOLL_CLASS, "pollRelicationConfigLoop()");
		
		// One validator is kept across passes because checkForChangedConfigFile compares against
		// it; replacing it makes the next pass treat the file as changed.
		ReplicationConfigValidator rcv = new ReplicationConfigValidator();
		ReplicationScheduler rs = new ReplicationScheduler();
		boolean validconfig = false ;
				
		while (rstat.isReplicationRunning()) {
			
			debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "Polling if replication config file has changed.");

			// Skipped while a replication or restore runs, so the config is not reloaded
			// underneath it.
			if (!rstat.getReplicatingNow() && !rstat.getRestoringNow()) {
				
				if (isSSLCertDefined()) {
					
					if (ReplicationConfigValidator.existsConfigFile()) {
						
						if (rcv.checkForChangedConfigFile()) {
							debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "Replication Config file was modified/read...processing...");
							
							debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "Validating the replication config file.");
							validconfig = rcv.validateConfigFileValues();	
						
							if (validconfig) {
								
								debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "Replication config file is valid.");						
								debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "Reloading the replication config file to find any changes.");
								
								try {
									// Reload is followed by init so the re-read values are
									// applied; on failure the pass sleeps here and continues,
									// skipping the shared sleep at the bottom.
									rconfig.reload(); 
									rconfig.init();
								}
								catch (KLMException e) {
									debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "Error reloading or initializing the replication config file.");
									sleepForAMin();
									continue ;										
								}
								
								if (!rstat.getListenerRunning()) {
							    	try {
							            // set up the replication listener for this server's role
										replicationSSLListener.init(config, rconfig, rcv.isMaster());
										// Started only once init succeeded; skipped when rstat already
										// reports the listener running, so it is started at most once
										// per running flag.
										replicationSSLListenerThread = new Thread(replicationSSLListener);
										replicationSSLListenerThread.start(); 
										rstat.setListenerRunning(true);										
										
									} catch (ReplicationTransportUndefinedException e) {
										debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "ReplicationTransportUndefinedException when initializing SSLListener", e);
							        	debug.exit("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()");	
										// a new validator sees the file as changed, so the next pass tries again
										rcv = new ReplicationConfigValidator();
								} catch (KLMException e) {
									debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "KLMException when initializing SSLListener", e);
					        		debug.exit("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()");	
									rcv = new ReplicationConfigValidator();
								}
								}
								
								// The role comes from the validator: a master reschedules its
								// backup each time a valid changed file is processed, a clone does
								// nothing, and neither role stops the loop.
								if (rcv.isMaster()) {									
									debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "Scheduling replication backup.");
										
									// For example, 90 cancels any earlier schedule, raises the
									// scheduled-backup flag and schedules a backup 90 seconds out;
									// 0 or -5 break out of the loop; -1 leaves nothing scheduled
									// and polling continues.
									timeTillNextBackup = rs.getBackupTimeUntilNextScheduledEvent();
										 
									if (timeTillNextBackup > 0) {	
										Calendar cal = Calendar.getInstance();
										cal.add(Calendar.SECOND, timeTillNextBackup);
											 
										// The earlier schedule is dropped before the flag is
										// raised and the new one is registered.
										rs.cancelReplicationBackupSchedule();
										ReplicationStatus.setScheduledBackup(true);
											 
										// The loop below then holds this thread with one-second
										// checks until the flag is cleared elsewhere; the running
										// flag is not tested inside that wait.
										rs.scheduleBackup(timeTillNextBackup);
											 
										// wait until the scheduled backup has been cleared
										while (ReplicationStatus.isScheduledBackup()) {
												try {
													Thread.sleep(1000);
												}
												catch (InterruptedException e) {
													// An interrupt does not end the wait; the flag is
													// simply tested again.
													debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "ReplicationConfigPoller thread interrupted.");
													e.printStackTrace();										
												}
										}
									} 
									else if (timeTillNextBackup != -1) {
										//-1 means no backup is scheduled; keep polling for config file changes.
										debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "Invalid replication backup schedule time or interval specified. Check the value specified in the replication config file. Terminating replication.");
										break ; //break out of replication loop
									}
								} else if (ReplicationConfigValidator.isClone()) {
									// a clone needs no backup scheduling
								} else {
									// Neither master nor clone: replicating-now is cleared and the
									// loop exits.
									debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "Error determining replication role.  Replication loop stopped. Correct the config file and restart TKLM to reenable replication.");
									rstat.setReplicatingNowFalse();
									break ; //break out of replication loop.
								}
							}
							else {
								// An invalid file clears replicating-now but, unlike the role
								// error, does not break, so the loop keeps polling.
								debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "Replication config file was invalid. Replication loop stopped. " +
												"Correct the config file and restart TKLM to reenable replication.");
								rstat.setReplicatingNowFalse();
							}
						}
						else {
							debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "Replication Config file was not modified... continue monitoring...");
						}
					}
					else {
						debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "Replication config file was not found.");
					}
				}
				else {
					debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "SSL Certificate was not found in config file. Please create one to enable the TKLM replication.");
				}
			}
			else {
				debug.trace("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()", "Replication is currently running. Waiting until replication has completed.");
			}
			// The one-minute pause between passes, also taken when a pass did nothing.
			sleepForAMin();
		}
		// Reached both when the running flag drops and after either break.
		rstat.setReplicationExitFinished(true);
		
		debug.exit("replication", REPCONFPOLL_CLASS, "pollReplicationConfigLoop()");
	}
	
	/**
	 * An interrupt ends the pause early and is only traced, so the next pass starts sooner and the
	 * loop keeps running.
	 */
	private void sleepForAMin() {		
		debug.entry("replication", REPCONFPOLL_CLASS, "sleepForAMin()");
		
		try {
			debug.trace("replication", REPCONFPOLL_CLASS, "sleepForAMin()", "Sleep for 1 minute.");
		Thread.sleep(60000);
		}
		catch (InterruptedException e) {
			debug.trace("replication", REPCONFPOLL_CLASS, "sleepForAMin()", "ReplicationConfigPoller thread interrupted.", e);
		}		
		
		debug.exit("replication", REPCONFPOLL_CLASS, "sleepForAMin()");
	}
	
	/**
	 * Thread entry point; the call blocks for the life of the polling loop.
	 */
	public void run() {
		debug.entry("replication", REPCONFPOLL_CLASS, "run()");
		pollReplicationConfigLoop();
		debug.exit("replication", REPCONFPOLL_CLASS, "run()");
	}
	
    /**
     * The loop notices only at the top of its next pass, which can be up to a minute later, or
     * later still while it waits on a scheduled backup.
     */
    public void stopReplication() {
    	debug.entry("replication", REPCONFPOLL_CLASS, "stopReplication()");
    	rstat.stopReplication();    	
    	debug.exit("replication", REPCONFPOLL_CLASS, "stopReplication()");
    }
	
	
	/**
	 * Lazily builds the cached poller from the named class through its no-argument constructor;
	 * after the first success the argument is ignored. Reflection failures are wrapped in
	 * KLMException and leave the cache empty.
	 */
	public static ReplicationConfigPoller getInstance(String replicationConfigPollerClass) throws KLMException {
		debug.entry("replication", REPCONFPOLL_CLASS, "getInstance()", 
				new Object[] {"receiving parameter: " + replicationConfigPollerClass});
		
		if (replicationConfigPollerInstance == null) {
			
			try {
				Class clazz = Class.forName(replicationConfigPollerClass) ;
				replicationConfigPollerInstance = (ReplicationConfigPoller)clazz.newInstance() ;
				
			} catch (ClassNotFoundException e) {
				throw new KLMException(e);				
			} catch (InstantiationException e) {
				throw new KLMException(e);				
			} catch (IllegalAccessException e) {
				throw new KLMException(e);
			}		
		}
		
		debug.exit("replication", REPCONFPOLL_CLASS, "getInstance()");
		
		return replicationConfigPollerInstance ;		
	}
	
	/**
	 * Always builds a new poller from this class and overwrites the cache; its constructor
	 * re-fetches and re-initialises the shared configs and listener and sets the running flag
	 * again. The previous poller is not stopped here.
	 */
	public static ReplicationConfigPoller replaceExistingInstance() throws KLMException {
		debug.entry("replication", REPCONFPOLL_CLASS, "replaceExistingInstance()");

		try {
			Class clazz = Class.forName(REPCONFPOLL_CLASS) ;
			replicationConfigPollerInstance = (ReplicationConfigPoller)clazz.newInstance() ;
			
		} catch (ClassNotFoundException e) {
			throw new KLMException(e);				
		} catch (InstantiationException e) {
			throw new KLMException(e);				
		} catch (IllegalAccessException e) {
			throw new KLMException(e);
		}				
		
		debug.exit("replication", REPCONFPOLL_CLASS, "replaceExistingInstance()");

		return replicationConfigPollerInstance ;		
	}
	
	/**
	 * Passes this class's own name, so it yields the base poller unless the cache already holds
	 * another.
	 */
	public static ReplicationConfigPoller getInstance() throws KLMException {
		debug.entry("replication", REPCONFPOLL_CLASS, "getInstance()");
		debug.exit("replication", REPCONFPOLL_CLASS, "getInstance()");

		return getInstance(REPCONFPOLL_CLASS);
	}
	
	public long getReplicationConfigPrevLastModified() { 
		debug.entry("replication", REPCONFPOLL_CLASS, "getReplicationConfigPrevLastModified()");	
		debug.exit("replication", REPCONFPOLL_CLASS, "getReplicationConfigPrevLastModified()");
        return replicationConfigPrevLastModified;
    }

    public void setReplicationConfigPrevLastModified(long replicationConfigPrevLastModified) { 
    	debug.entry("replication", REPCONFPOLL_CLASS, "setReplicationConfigPrevLastModified()", 
    				new Object[] {"receiving parameter: " + replicationConfigPrevLastModified});		
    	
    	debug.exit("replication", REPCONFPOLL_CLASS, "setReplicationConfigPrevLastModified()");
        this.replicationConfigPrevLastModified = replicationConfigPrevLastModified;
    }
	
    public long getReplicationConfigCurrLastModified() { 
    	debug.entry("replication", REPCONFPOLL_CLASS, "getReplicationConfigCurrLastModified()");
    	debug.exit("replication", REPCONFPOLL_CLASS, "getReplicationConfigCurrLastModified()");
        return replicationConfigCurrLastModified;
    }

    public void setReplicationConfigCurrLastModified(long replicationConfigCurrLastModified) { 
    	debug.entry("replication", REPCONFPOLL_CLASS, "setReplicationConfigCurrLastModified()",    				
				new Object[] {"receiving parameter: " + replicationConfigCurrLastModified});		
    	
    	debug.exit("replication", REPCONFPOLL_CLASS, "setReplicationConfigCurrLastModified()");
        this.replicationConfigCurrLastModified = replicationConfigCurrLastModified;
    }
    
    /**
     * Only a non-null alias counts: an empty string passes, while a lookup error is traced and
     * treated as undefined, which skips the pass.
     */
    private boolean isSSLCertDefined() {
    	debug.entry("replication", REPCONFPOLL_CLASS, "isSSLCertDefined()");    	
    	
    	String SSL_CERT_ALIAS = "config.keystore.ssl.certalias";
    	String certAlias = null ;

    	try {
			certAlias = (String)config.get("config.keystore.ssl.certalias");
		} catch (KLMException e) {
			debug.trace("replication", REPCONFPOLL_CLASS, "isSSLCertDefined()", "Error retreiving SSL_CERT_ALIAS from config file", e);
		}
    	
    	if (certAlias == null) {
    		debug.exit("replication", REPCONFPOLL_CLASS, "isSSLCertDefined()");
    		return false ;
    	}
  
    	debug.exit("replication", REPCONFPOLL_CLASS, "isSSLCertDefined()");
    	return true;    	
    }
}
