/*
 * Tracks a backup's table page threads so a caller can limit how many run at once and tell when
 * all have finished. Each registered thread goes into a list of all threads and a map of running
 * threads keyed by name. canStartNewThread and isProcessingComplete first poll each running
 * thread's progress state, dropping successful ones and throwing KLMException on a failure.
 */
package com.ibm.sklm.server.migrate.db.backup;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BackupStatusTracker {

    private static final String CLASS_NAME = BackupStatusTracker.class.getName();
	private static KMSDebug debug = KMSDebug.getInstance();

	// Maximum number of table page threads running at the same time.
	private static int numberOfThreads = 4;

	List<TablePageThread> allThreads = new ArrayList<TablePageThread>();
	/**
	 * Keyed by thread name, so a second thread with the same name replaces the first entry.
	 */
	Map<String, TablePageThread> runningThreads = new ConcurrentHashMap<String, TablePageThread>();

	public void registerThread(TablePageThread tablePageThread){
		allThreads.add(tablePageThread);
		runningThreads.put(tablePageThread.getName(), tablePageThread);
	}

	public void deRegisterThread(TablePageThread tablePageThread){
		runningThreads.remove(tablePageThread.getName());
	}

	public boolean canStartNewThread() throws KLMException{

		updateRunningThreadStatus();

		// For example, with three threads still running after pruning, 3 < 4 and a new thread may
		// start.
		if(runningThreads.size()<numberOfThreads){
			return true;
		}

		return false;
	}

	private void updateRunningThreadStatus() throws KLMException{

		Set<String> runningThreadNames = runningThreads.keySet();

		Iterator<String> itRunningThreadNames = runningThreadNames.iterator();

		while(itRunningThreadNames.hasNext()){
			TablePageThread tablePageThread = runningThreads.get(itRunningThreadNames.next());

			IProgress.State state = tablePageThread.getProgress();

			if(state.equals(IProgress.State.FAILED)){
				// Removing through the key-set iterator also removes the map entry; the first
				// failure found throws at once, and the remaining threads are not checked in that
				// call.
				itRunningThreadNames.remove();
				throw new KLMException("Error while taking the backup.");
			}

			if(state.equals(IProgress.State.SUCESSFUL)){
				itRunningThreadNames.remove();
			}
		}
	}

	public void printStatus(){
		debug.trace("all", CLASS_NAME, "printStatus", "allThreads="+allThreads);
		debug.trace("all", CLASS_NAME, "printStatus", "runningThreads="+runningThreads);
	}

	public boolean isProcessingComplete() throws KLMException{
		updateRunningThreadStatus();
		printStatus();
		// True only once every registered thread has been pruned as successful or deregistered.
		if(runningThreads.size()==0){
			return true;
		}

		return false;
	}
}
