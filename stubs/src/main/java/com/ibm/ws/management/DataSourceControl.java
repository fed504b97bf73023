// Stand-in for the host's data-source MBean: holds the paused state of one named data source; the
// connection provider asks DataSourceControl.isPaused(name) before handing out a connection.
package com.ibm.ws.management;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DataSourceControl implements DataSourceControlMBean {

	private static final Map<String, DataSourceControl> CONTROLS = new ConcurrentHashMap<String, DataSourceControl>();

	private volatile boolean paused;

	static DataSourceControl get(String name) {
		return CONTROLS.computeIfAbsent(name, n -> new DataSourceControl());
	}

	/** True while the named data source is paused by a restore. */
	public static boolean isPaused(String name) {
		DataSourceControl c = CONTROLS.get(name);
		return c != null && c.paused;
	}

	public void pause() {
		paused = true;
	}

	public void resume() {
		paused = false;
	}

	public boolean isPaused() {
		return paused;
	}
}
