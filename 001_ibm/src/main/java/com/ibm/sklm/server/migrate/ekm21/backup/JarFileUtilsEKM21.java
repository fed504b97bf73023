/*
 * Adapts the ekm21 manifest model to the shared backup writer in JarFileUtils. Each file entry is
 * flattened into a string array, and the writer's KLMException is rewrapped as
 * KeyManagerException, so callers in this package handle only one exception type.
 */
package com.ibm.sklm.server.migrate.ekm21.backup;

import com.ibm.keymanager.KeyManagerException;
import com.ibm.sklm.server.migrate.backup.JarFileUtils;
import com.ibm.sklm.server.migrate.ekm21.manifest.schema.Backup;
import com.ibm.sklm.server.migrate.ekm21.manifest.schema.FileType;
import com.ibm.tklm.common.exception.KLMException;

import java.io.File;
import java.security.Key;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Manifest;

/**
 * Writes the tape-key migration backup jar and its database archive in the format the server's
 * restore reads (JarFileUtils), over the ekm21 manifest model.
 */
public class JarFileUtilsEKM21 {

	public static void write(Backup backup, Manifest man, char[] password, Key key, File tempDirFile)
			throws KeyManagerException {
		List<String[]> items = new ArrayList<String[]>();
		for (FileType fileItem : backup.getFiles()) {
			// The array order (name, path, backup type, type) is the only thing that ties each
			// value to its meaning, so it must stay in this order.
			items.add(new String[] { fileItem.getName(), fileItem.getPath(), fileItem.getBackupType(), fileItem.getType() });
		}
		try {
			JarFileUtils.writeJar(backup.getInfo().getPath(), man, items, password, key, tempDirFile,
					backup.getInfo().getAlgorithm());
		} catch (KLMException e) {
			throw new KeyManagerException(e);
		}
	}

	public static String writeDBArchive(List<String> filePaths, File dbbackupDir) throws KeyManagerException {
		try {
			return JarFileUtils.writeDBArchive(filePaths, dbbackupDir);
		} catch (KLMException e) {
			throw new KeyManagerException(e);
		}
	}
}
