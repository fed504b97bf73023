/*
 * Drives one export-and-reimport round through the service layer, all inside runAsSystem, so every
 * service call runs as the server subject. A new device group gets one generated key, and the
 * group is exported to a temp directory. The import check on that file must flag the key, because
 * the key still exists on this server. The CSV report, new aliases and new UUIDs must then clear
 * every conflict before the file imports under a second group name.
 */
package com.ibm.tklm.server.api.spi.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;

import org.junit.jupiter.api.Test;

import com.ibm.sklm.server.export.ImportConflicts;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.server.api.ConflictResolutionService;
import com.ibm.tklm.server.api.ExportService;
import com.ibm.tklm.server.api.ImportService;
import com.ibm.tklm.server.api.KeyStoreService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.ws.security.core.ContextManagerFactory;

/**
 * A device group exported and checked for import on the same server: its keys are conflicts, listed
 * in the CSV report beside the file, and none remain once they are renamed and given new identifiers;
 * the file then imports into a new group of the same family.
 */
class ExportServiceImplTest {

	@Test
	void exportedDeviceGroupConflictsAreReportedAndResolved() throws Exception {
		// Set only when absent, so a config root given on the command line or by an earlier test
		// in the same JVM is kept.
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		// Registers the JCE provider before any service touches key stores or generates keys.
		com.ibm.crypto.provider.IBMJCE.install();
		ContextManagerFactory.getInstance().runAsSystem((PrivilegedExceptionAction<Object>) () -> {
			ServiceFactory.getInstanceService().getSKLMInstance("TIMESTAMP", 5);
			KeyStoreService kss = ServiceFactory.getKeyStoreService();
			Collection<KLMKeyStore> stores = kss.listKeyStores(null);
			// A store is added only on a fresh config; later runs find the existing store and skip
			// this.
			if (stores == null || stores.isEmpty()) {
				File ks = new File(System.getProperty("tklm.config.root"), "defaultKeyStore.jceks");
				kss.addKeyStore(null, ks.getAbsolutePath(), "jceks", "passw0rd".toCharArray(), "defaultKeyStore", null);
			}
			// A bare value object carrying only the store name, telling generateKeys and
			// searchKeys which store to work in.
			KLMKeyStore keyStore = new KLMKeyStore();
			keyStore.setKeyStoreName("defaultKeyStore");
			KLMDeviceType group = new KLMDeviceType();
			// The nanoTime hex suffix gives each run a fresh group name, so createDeviceType does
			// not meet a name left by an earlier run.
			group.setName("DG" + Long.toHexString(System.nanoTime()).toUpperCase());
			group.setBaseDeviceFamily(KLMDeviceType.BaseDeviceFamily.LTO.ordinal());
			ServiceFactory.getDeviceService().createDeviceType(null, group);
			// Asks for one key; taking element 0 of the successful aliases throws an index error
			// if none was made.
			String alias = ServiceFactory.getKeyOperationService().generateKeys(null, group.getName(), null, "dge", 1, keyStore)
					.getSuccessfulAliasList().get(0);
			String uuid = ((KLMKey) ServiceFactory.getKeyOperationService().searchKeys(null, alias, keyStore).iterator().next()).getUUID();

			File dir = Files.createTempDirectory("exp").toFile();
			ExportService exportService = ServiceFactory.getExportService();
			// A return of 0 is success; export does not hand back the file name, so it is read
			// from the service right after.
			assertEquals(0, exportService.export(null, group.getName(), dir.getAbsolutePath(), "Passw0rd123", "test"));
			String file = exportService.getExportFileName(null);

			ImportService importService = ServiceFactory.getImportService();
			ImportConflicts conflicts = importService.getImportKeyGroupConflicts(null, file, "Passw0rd123");
			assertTrue(conflicts.getKeyConflicts().getKeyAliasList().contains(alias));
			assertEquals(0, importService.exportImportConflictsToCSVFile(null, file, "Passw0rd123"));
			// The report path is the export path minus its last four characters plus a suffix; for
			// a path ending in x.abc the report is x_conflict_report.csv.
			String csv = new String(Files.readAllBytes(new File(file.substring(0, file.length() - 4) + "_conflict_report.csv").toPath()), "UTF-8");
			// Each conflict row must hold the key's UUID followed by its alias, comma-separated.
			assertTrue(csv.contains(uuid + "," + alias), csv);

			ConflictResolutionService resolution = ServiceFactory.getConflictResolutionService();
			// Walks the key list from the first conflict check, made before the report was
			// written.
			for (KLMKey key : conflicts.getKeyConflicts().getKlmKeyList()) {
				// Both the alias and the UUID are renewed, since the later check must find no
				// conflict of either kind.
				resolution.renewKeyAlias(null, key.getAlias(), "dgr");
				resolution.renewUUID(null, "key", key.getUUID());
			}
			assertFalse(importService.getImportKeyGroupConflicts(null, file, "Passw0rd123").hasConflicts());
			// The name comes from the UUID's hash in upper-case hex; a hash of 255, for example,
			// gives DGFF.
			String newGroup = "DG" + Integer.toHexString(uuid.hashCode()).toUpperCase();
			assertEquals(0, importService.importKeyGroupWithNewDeviceGroupName(null, file, "Passw0rd123", newGroup));
			// Read straight from the data store, the imported group must carry the same base
			// device family as the exported one.
			assertEquals(group.getBaseDeviceFamily(), APIUtil.getDataStore().lookupDeviceType(newGroup).getBaseDeviceFamily());
			// A PrivilegedExceptionAction must return a value, and null is enough here.
			return null;
		});
	}
}
