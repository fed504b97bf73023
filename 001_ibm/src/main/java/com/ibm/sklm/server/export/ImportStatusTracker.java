/*
 * Limits and watches a set of import threads. Callers register each thread, poll canStartNewThread
 * before starting another one, and poll isProcessingComplete to wait for the end. Both polls first
 * remove finished threads from the running map, and a FAILED thread is removed and reported as a
 * KLMException. Every public method is synchronized on the tracker.
 */
package com.ibm.sklm.server.export;

import com.ibm.sklm.server.migrate.db.backup.IProgress;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ImportStatusTracker {
    private static final String CLASS_NAME = ImportStatusTracker.class.getName();
    private static KMSDebug debug = KMSDebug.getInstance();
    
	/**
	 * canStartNewThread returns false once this many registered threads have not yet reached
	 * SUCESSFUL or FAILED.
	 */
	private static int numberOfThreads = 4;

	/**
	 * Keeps every registered thread, finished or not, and is read only by printStatus.
	 */
	List<ImportFileThread> allThreads = new ArrayList<ImportFileThread>();
	Map<String, ImportFileThread> runningThreads = new ConcurrentHashMap<String, ImportFileThread>();

	public ImportStatusTracker() {
		super();
	}

	/**
	 * A thread counts against the limit from the moment it is registered until its state becomes
	 * SUCESSFUL or FAILED, even if it has not been started yet.
	 */
	public synchronized void registerThread(ImportFileThread importFileThread) {
		allThreads.add(importFileThread);
		runningThreads.put(importFileThread.getName(), importFileThread);
	}

	public synchronized void deRegisterThread(ImportFileThread importFileThread) {
		runningThreads.remove(importFileThread.getName());
	}

	public synchronized boolean canStartNewThread() throws KLMException {
		updateRunningThreadStatus();
		if (runningThreads.size() < numberOfThreads) {
			return true;
		}
		return false;
	}

	/**
	 * Removing through the key-set iterator also removes the map entry. The first FAILED thread
	 * found throws at once, so later entries stay unchecked until the next call.
	 */
	private synchronized void updateRunningThreadStatus() throws KLMException {
		Set<String> runningThreadNames = runningThreads.keySet();
		for (Iterator<String> itRunningThreadNames = runningThreadNames.iterator(); itRunningThreadNames.hasNext();) {
			ImportFileThread importFileThread = runningThreads.get(itRunningThreadNames.next());
			IProgress.State state = importFileThread.getProgress();
			if (state.equals(IProgress.State.FAILED)) {
				itRunningThreadNames.remove();
				throw new KLMException("Error while importing.." + importFileThread.getName());
			} else if (state.equals(IProgress.State.SUCESSFUL)) {
				itRunningThreadNames.remove();
			}
		}
	}

	public synchronized void printStatus() {
		debug.trace("all", CLASS_NAME, "printStatus", "allThreads="+this.allThreads);
		debug.trace("all", CLASS_NAME, "printStatus", "runningThreads="+this.runningThreads);
	}

	public synchronized boolean isProcessingComplete() throws KLMException {
		updateRunningThreadStatus();
		printStatus();
		if (runningThreads.size() == 0) {
			return true;
		}
		return false;
	}

}
