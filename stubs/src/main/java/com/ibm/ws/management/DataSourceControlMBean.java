// Stand-in for the management interface of the host's data sources (pause/resume handing out
// connections), driven by the restore through AdminService.invoke.
package com.ibm.ws.management;

public interface DataSourceControlMBean {

	void pause();

	void resume();

	boolean isPaused();
}
