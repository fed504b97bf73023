package com.ibm.sklm.server.migrate.v2v.backup;

import com.ibm.sklm.server.migrate.backup.JarFileUtils;
import com.ibm.sklm.server.migrate.v2v.manifest.schema.FileType;
import com.ibm.tklm.common.exception.KLMException;

import java.io.File;
import java.security.Key;
import java.util.List;
import java.util.jar.JarFile;

/**
 * The backup jar and database archive of a migration backup: the same format as the in-version
 * backup (JarFileUtils), over the v2v manifest model.
 */
public class JarFileUtilsV2V {

	public static void extract(JarFile jarFile, FileType item, String destinationPath, char[] password,
			File tempDirFile, String algorithm, Key key) throws KLMException {
		// A null destination falls back to the path recorded in the manifest item. The entry then
		// restores to the path stored for it in the manifest.
		if (destinationPath == null) {
			destinationPath = item.getPath();
		}
		// The jar entry name, backup type and item type come from the manifest item. Password,
		// algorithm and key pass through unchanged.
		JarFileUtils.extractEntry(jarFile, item.getName(), item.getBackupType(), item.getType(), destinationPath,
				password, tempDirFile, algorithm, key);
	}

	public static List<String> readDBArchive(String dbbackupDir, String archiveFile) throws KLMException {
		return JarFileUtils.readDBArchive(dbbackupDir, archiveFile);
	}

	public static String writeDBArchive(List<String> filePaths, File dbbackupDir) throws KLMException {
		return JarFileUtils.writeDBArchive(filePaths, dbbackupDir);
	}
}
