/*
 * Adapts the shared read side of a KLMLockPair to KLMLock. tryLock waits up to getTimeout()
 * seconds and turns a timeout or an interruption into KLMLockException; unlock releases one hold
 * and only traces a failure.
 */
package com.ibm.tklm.server.api.lock;

import com.ibm.tklm.common.exception.KLMLockException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class KLMReadLock extends KLMLock
{
    private ReentrantReadWriteLock.ReadLock readLock;
    private static final String CLASS_NAME = KLMReadLock.class.getName();
    private String name;

    public KLMReadLock (ReentrantReadWriteLock.ReadLock readLock, String name)
    {
        this.readLock = readLock;
        this.name = name;
    }

    /**
     * Many threads may hold the read lock at once, and one thread may take it again reentrantly,
     * so each successful call needs its own unlock. An interruption while waiting is rethrown with
     * the interruption's message; running out of time throws with message id CTGKM3101E.
     */
    public void tryLock() throws KLMLockException
    {
        debug.entry("KLMLOCKS", CLASS_NAME,"tryLock on "+name);
        boolean getLock = false;
        long time = getTimeout();
        try {
            getLock = readLock.tryLock(time, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            debug.trace("KLMLOCKS", CLASS_NAME,"tryLock", e);
            throw new KLMLockException(e.getLocalizedMessage());
        }

        if (!getLock)
        {
            KLMLockException e = new KLMLockException("CTGKM3101E");
            debug.trace("KLMLOCKS", CLASS_NAME,"tryLock", e);
            throw e;
        }

        debug.exit("KLMLOCKS", CLASS_NAME,"tryLock on "+name);
    } 
 
    public void unlock()
    {
        debug.entry ("KLMLOCKS", CLASS_NAME,"unlock "+name);
        try {
            // If the calling thread holds no read hold, ReentrantReadWriteLock throws
            // IllegalMonitorStateException. That is caught below as a RuntimeException and traced
            // instead of propagated.
            readLock.unlock();
        } catch (RuntimeException e) {
          debug.trace("KLMLOCKS", CLASS_NAME,"unlock",e);
        }
        debug.exit("KLMLOCKS", CLASS_NAME,"unlock "+name);
    }

    public String toString()
    {
        return name;
    }
}
