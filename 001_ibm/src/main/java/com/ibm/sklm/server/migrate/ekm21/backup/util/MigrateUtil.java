package com.ibm.sklm.server.migrate.ekm21.backup.util;

/**
 * File helpers of the tape-key 2.1 migration (checkFile, getFullPath, backupFile): the same
 * helpers as the older in-place migration (com.ibm.tklm.migration.ekm21.MigrateUtil), whose
 * static members it inherits.
 */
public class MigrateUtil extends com.ibm.tklm.migration.ekm21.MigrateUtil {
}
