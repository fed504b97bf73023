package com.ibm.sklm.server.migrate.ekm21.backup.helper;

/**
 * A step of the tape-key 2.1 migration (init, migrate, dumpStat, rollback) with its device
 * counters and the current operating system: the same component as the older in-place migration
 * (com.ibm.tklm.migration.ekm21.MigrateComp), whose members it inherits.
 */
public abstract class MigrateComp extends com.ibm.tklm.migration.ekm21.MigrateComp {

	/** The operating system this tool runs on (EKMFileFixer writes IBM-1047 on z/OS). */
	public static String CURRENT_OS = System.getProperty("os.name");
}
