/*
 * Owns one fair ReentrantReadWriteLock and hands out a single KLMReadLock and a single
 * KLMWriteLock over its two sides. Each wrapper is created on the first getter call and the same
 * one is returned afterwards; the pair name plus ".readLock" or ".writeLock" becomes its toString.
 */
package com.ibm.tklm.server.api.lock;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class KLMLockPair 
{
    /**
     * Fair mode grants the lock to the longest-waiting thread, so a waiting writer is not held off
     * by a stream of newly arriving readers.
     */
    private ReentrantReadWriteLock lockPair = new ReentrantReadWriteLock(true);
    private KLMReadLock readLock = null;
    private KLMWriteLock writeLock = null;
    private String name;

    public KLMLockPair(String name) 
    {
        this.name = name;
    }

    public KLMLock getReadLock()
    {
        if (readLock == null)
        { 
           readLock = new KLMReadLock(lockPair.readLock(), name+".readLock");
        }
        return readLock;
    } 

    public KLMLock getWriteLock()
    {
        if (writeLock == null)
        {
           writeLock = new KLMWriteLock(lockPair.writeLock(), name+".writeLock");
        }
        return writeLock;
    }
}
