/*
 * Publishes shared, named read and write locks and defines the acquire-with-timeout contract that
 * KLMReadLock and KLMWriteLock implement. Each pair is backed by one fair ReentrantReadWriteLock
 * from KLMLockPair. The static block loads the configuration and the debug tracer before the
 * public lock fields are built, because each lock's constructor runs KLMLock(), which uses both.
 * tryLocks takes several locks in argument order and undoes partial progress on failure;
 * unlock(KLMLock...) releases a list and tolerates failures. Every acquisition waits up to
 * getTimeout() seconds, read from the "lock.timeout" setting.
 */
package com.ibm.tklm.server.api.lock;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.KLMLockException;

public abstract class KLMLock 
{
    /**
     * Tracer shared by this class and its subclasses. It is assigned in the static block before
     * any lock instance is constructed.
     */
    protected static KMSDebug debug = null;
    private static Config config = null;
    private static final String CONFIG_IMPL_CLASS = "com.ibm.tklm.common.config.ConfigImpl";

    private static final String TIMEOUT = "lock.timeout";
    /**
     * Used when the setting is absent, not a number, or negative.
     */
    private static final long   DEFAULT_TIMEOUT = 120; // in seconds

    private static final String CLASS_NAME = KLMLock.class.getName();

    /**
     * The pairs are built here, ahead of the static block, but they create no KLMLock objects yet;
     * the wrappers come from the getters in the fields below.
     */
    private static final KLMLockPair keyCertLockPair = new KLMLockPair("KeyCertLockPair");
    private static final KLMLockPair groupLockPair = new KLMLockPair("GroupLockPair");
    private static final KLMLockPair deviceLockPair = new KLMLockPair("DeviceLockPair");
    private static final KLMLockPair configLockPair = new KLMLockPair("ConfigLockPair");
    private static final KLMLockPair machineLockPair = new KLMLockPair("MachineLockPair");
    private static final KLMLockPair backupRestoreLockPair = new KLMLockPair("BakupRestoreLockPair");
    private static final KLMLockPair exportImportLockPair = new KLMLockPair("ExportImportLockPair");

    /**
     * Static initializers run in textual order, so this runs after the pair fields and before the
     * public lock fields. Exceptions from loading the configuration are swallowed. debug.init is
     * attempted only with a loaded config; otherwise a line is printed to standard out.
     */
    static 
    {
        if  (debug == null) 
        {
            try 
            {
                // need to instantiate the configuration
                config = Config.getInstance(CONFIG_IMPL_CLASS); 
                config.init();
            } catch (Exception e) {}

            debug = KMSDebug.getInstance();
            if (config != null) 
            {
                try 
                {
                    debug.init(config);
                } catch (Exception e) {}
            }
            else 
            {
                System.out.println ( "APIUtil.getDebug, config null!"); 
            }
        }
    }

    /**
     * Each pair hands out one read wrapper and one write wrapper over a single underlying lock. A
     * holder of the write lock therefore excludes both readers and other writers of the same pair.
     */
    public static final KLMLock keyCertReadLock = keyCertLockPair.getReadLock();
    public static final KLMLock keyCertWriteLock = keyCertLockPair.getWriteLock();
   
    public static final KLMLock groupReadLock = groupLockPair.getReadLock();
    public static final KLMLock groupWriteLock = groupLockPair.getWriteLock();
 
    public static final KLMLock deviceReadLock = deviceLockPair.getReadLock(); 
    public static final KLMLock deviceWriteLock = deviceLockPair.getWriteLock();
 
    public static final KLMLock configReadLock = configLockPair.getReadLock();
    public static final KLMLock configWriteLock = configLockPair.getWriteLock();
 
    public static final KLMLock machineReadLock = machineLockPair.getReadLock();
    public static final KLMLock machineWriteLock = machineLockPair.getWriteLock();
 
    public static final KLMLock backupRestoreReadLock = backupRestoreLockPair.getReadLock();
    public static final KLMLock backupRestoreWriteLock = backupRestoreLockPair.getWriteLock();

    /**
     * Only the write side of the export/import pair is published.
     */
    public static final KLMLock exportImportWriteLock = exportImportLockPair.getWriteLock();	

    /**
     * Loads the configuration if the static block could not. A KLMException is traced and config
     * stays null, and getTimeout then falls back to the default.
     */
    public KLMLock()
    {
        if (config == null) 
        {
            try 
            {
                // need to instantiate the configuration
                config = Config.getInstance(CONFIG_IMPL_CLASS); 
                config.init();
            } catch (KLMException e) {
                debug.trace ("KLMLOCKS", CLASS_NAME, "KLMLock()", e);
            }
        }
    }

    /**
     * Implementations block for at most getTimeout() seconds and throw KLMLockException when the
     * lock is not granted.
     */
    public abstract void tryLock() throws KLMLockException;
    public abstract void unlock();
    
    /**
     * i is declared outside the loop so the catch knows how many locks were taken. If the third of
     * three fails (i = 2), locks[1] and then locks[0] are released in reverse order and the
     * original exception is rethrown. The failed lock was never acquired, so it is not unlocked.
     * An empty argument list does nothing.
     */
    public static void tryLocks(KLMLock... locks) throws KLMLockException 
    {
        debug.entry ("KLMLOCKS", CLASS_NAME, "tryLocks");
        int i = 0;
        try {
            for (i=0; i<locks.length; i++) 
                locks[i].tryLock();
        } catch (KLMLockException e) {
            debug.trace ("KLMLOCKS", CLASS_NAME, "tryLocks", "release previously acquired locks");
            if (i>0) {
               for (int k=i-1; k >=0; k--) {
                 locks[k].unlock();
               }
            }
            throw e;
        }
        debug.exit ("KLMLOCKS", CLASS_NAME, "tryLocks");
    } 

    /**
     * Releases each given lock in argument order. A failure on one is traced and the loop
     * continues, so later locks are still released.
     */
    public static void unlock(KLMLock... locks) 
    {
        debug.entry ("KLMLOCKS", CLASS_NAME, "unlock");
        for (int i=0; i<locks.length; i++) 
        {
            try 
            {
               locks[i].unlock();
            } catch (Exception e) {
               debug.trace ("KLMLOCKS", CLASS_NAME, "unlock", e);
            }
        }
        debug.exit ("KLMLOCKS", CLASS_NAME, "unlock");
    }

    /**
     * Resolves the wait in seconds for each tryLock by parsing "lock.timeout" as a long. "30"
     * gives 30, "abc" or "-5" give 120, and 0 is kept. A missing config, a KLMException from
     * config.get, or a null value all give 120. The value is read again on every call.
     */
    public long getTimeout()
    {
        debug.entry ("KLMLOCKS", CLASS_NAME, "getTimeout");
        
        long timeout = DEFAULT_TIMEOUT;

        if (config != null)
        {
            String timeoutStr = null; 
            try
            {
                timeoutStr = (String) config.get(TIMEOUT);
            } catch (KLMException e) {
                debug.trace ("KLMLOCKS", CLASS_NAME, "getTimeOut", e); 
            }

            if (timeoutStr != null)
            {
                debug.trace ("KLMLOCKS", CLASS_NAME, "getTimeOut", "timeout value is "+timeout+" seconds");
                try {
                    timeout = Long.parseLong(timeoutStr);
                } catch (NumberFormatException e)
                {
                    debug.trace ("KLMLOCKS", CLASS_NAME, "getTimeOut()", e);
                    timeout = DEFAULT_TIMEOUT;
                }
                if (timeout < 0) 
                {
                    debug.trace ("KLMLOCKS", CLASS_NAME, "getTimeOut()", "reset to be the default");
                    timeout = DEFAULT_TIMEOUT;
                }
            }
        }

        debug.exit ("KLMLOCKS", CLASS_NAME, "getTimeout");
        return timeout;
    }
}
