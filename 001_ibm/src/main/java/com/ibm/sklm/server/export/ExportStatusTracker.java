/*
 * Tracks an export's table page threads so the caller can limit how many run at once and notice
 * failures. Registration adds a thread to both the full list and the running map. Each status
 * check polls every running thread's progress: a successful thread is dropped from the map, and a
 * failed one is dropped and turned into a KLMException. canStartNewThread and isProcessingComplete
 * both refresh the status first, so callers poll them to throttle thread starts and to detect the
 * end.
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

public class ExportStatusTracker {

	private static final String CLASS_NAME = ExportStatusTracker.class
			.getName();

	private static KMSDebug debug = KMSDebug.getInstance();

	/**
	 * Compared by canStartNewThread after the refresh: with 3 threads running it returns true,
	 * with 4 it returns false.
	 */
	private static int numberOfThreads = 4;

	/**
	 * Keeps every registered thread, finished ones included, for printStatus; only runningThreads
	 * shrinks.
	 */
	List<TablePageThread> allThreads = new ArrayList<TablePageThread>();

	/**
	 * Keyed by thread name, so a second thread registered under the same name replaces the first.
	 * The map's key-set iterator allows removal while looping.
	 */
	Map<String, TablePageThread> runningThreads = new ConcurrentHashMap<String, TablePageThread>();

	public void registerThread(TablePageThread tablePageThread) {
		allThreads.add(tablePageThread);
		runningThreads.put(tablePageThread.getName(), tablePageThread);
	}

	public void deRegisterThread(TablePageThread tablePageThread) {
		runningThreads.remove(tablePageThread.getName());
	}

	public boolean canStartNewThread() throws KLMException {
		// Check if the limit on number of Threads reached.
		updateRunningThreadStatus();
		if (runningThreads.size() < numberOfThreads) {
			return true;
		}
		return false;
	}

	private void updateRunningThreadStatus() throws KLMException {

		Set<String> runningThreadNames = runningThreads.keySet();
		Iterator<String> itRunningThreadNames = runningThreadNames.iterator();
		while (itRunningThreadNames.hasNext()) {
			TablePageThread tablePageThread = runningThreads
					.get(itRunningThreadNames.next());
			IProgress.State state = tablePageThread.getProgress();
			// The failed thread is removed before the throw, so the next check does not report the
			// same failure again. Threads after it in iteration order go unchecked on this call.
			if (state.equals(IProgress.State.FAILED)) {
				// Got an exception in one of the threads.
				itRunningThreadNames.remove();
				throw new KLMException("Error while taking the export.");
			}
			if (state.equals(IProgress.State.SUCESSFUL)) {
				// Removing through the key set iterator also removes the entry
				// from runningThreads.
				itRunningThreadNames.remove();
			}
		}
	}

	public void printStatus() {
		debug.trace("all", CLASS_NAME, "printStatus", "allThreads="
				+ allThreads);
		debug.trace("all", CLASS_NAME, "printStatus", "runningThreads="
				+ runningThreads);
	}

	public boolean isProcessingComplete() throws KLMException {
		// Update the runningThreads
		updateRunningThreadStatus();
		printStatus();
		if (runningThreads.size() == 0) {
			return true;
		}
		return false;
	}

}
