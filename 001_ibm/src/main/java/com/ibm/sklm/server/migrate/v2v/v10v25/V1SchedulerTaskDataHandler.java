/*
 * Handles scheduler tasks exactly as the version-2 handler does, adding nothing.
 */
package com.ibm.sklm.server.migrate.v2v.v10v25;

import com.ibm.sklm.server.migrate.v2v.v20v25.V2SchedulerTaskDataHandler;

public class V1SchedulerTaskDataHandler extends V2SchedulerTaskDataHandler {

}
