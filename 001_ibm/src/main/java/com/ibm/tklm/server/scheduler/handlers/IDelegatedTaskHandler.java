/*
 * Contract for delegated task handlers; both rollover handlers implement process.
 */
package com.ibm.tklm.server.scheduler.handlers;

import com.ibm.tklm.common.exception.KLMException;

public interface IDelegatedTaskHandler {
	public void process(String id, String type, String handlerID, String details) throws KLMException;
}
