/*
 * Holds one process-wide set of version strings behind a private constructor and getInstance.
 * setVersions writes all five values together and also marks the object complete; before that
 * every getter returns null.
 */
package com.ibm.tklm.common.vobjects;

import java.io.Serializable;

/**
 * The versions of the database, Java, this product (and its build) and the application server.
 * One shared object, complete once the versions have been set.
 */
public class Versions implements Serializable {

	private static final long serialVersionUID = -1404386935036652770L;

	private static final Versions INSTANCE = new Versions();

	private String dbVersion = null;
	private String javaVersion = null;
	private String productVersion = null;
	private String productBuild = null;
	private String appServerVersion = null;
	private boolean complete = false;

	private Versions() {
	}

	public static Versions getInstance() {
		return INSTANCE;
	}

	/**
	 * Static so callers can test readiness without fetching the instance first.
	 */
	public static boolean isComplete() {
		return INSTANCE.complete;
	}

	/**
	 * Marks the object complete even when some arguments are null; a later call overwrites all
	 * five values.
	 */
	public synchronized void setVersions(String dbVersion, String javaVersion, String productVersion, String productBuild,
			String appServerVersion) {
		this.dbVersion = dbVersion;
		this.javaVersion = javaVersion;
		this.productVersion = productVersion;
		this.productBuild = productBuild;
		this.appServerVersion = appServerVersion;
		this.complete = true;
	}

	public String getDBVersion() {
		return dbVersion;
	}

	public String getJavaVersion() {
		return javaVersion;
	}

	public String getProductVersion() {
		return productVersion;
	}

	public String getProductBuild() {
		return productBuild;
	}

	public String getAppServerVersion() {
		return appServerVersion;
	}

	/**
	 * Prints null for any version not yet set.
	 */
	public String toString() {
		return "Versions [db=" + dbVersion + ", java=" + javaVersion + ", product=" + productVersion + ", build=" + productBuild
				+ ", appServer=" + appServerVersion + "]";
	}
}
