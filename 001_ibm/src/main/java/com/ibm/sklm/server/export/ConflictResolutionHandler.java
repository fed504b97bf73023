/*
 * Renames certificate aliases, key aliases, UUIDs and device names through the data store. Each
 * method checks its preconditions first and throws KLMException with a message id when one fails,
 * tracing the message formatted from a US-locale resource. Each public method fetches the data
 * store again from BackupRestoreUtils into the shared ds field, so the methods can be called in
 * any order. getInstance creates the single instance lazily and returns it.
 */
package com.ibm.sklm.server.export;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.server.backup.BackupRestoreUtils;
import com.ibm.tklm.server.db.dao.jdbc.AliasFactory;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import com.ibm.tklm.server.db.vobjects.ConflictChange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class ConflictResolutionHandler {

	private static final String CLASS_NAME = ConflictResolutionHandler.class
			.getName();

	private static KMSDebug debug = KMSDebug.getDebug();

	private static ConflictResolutionHandler theInstance = null;

	private static PropertyResource resource = null;

	/**
	 * Overwritten at the start of every public method, so it holds whichever data store was
	 * fetched last.
	 */
	private DataStoreLocal ds = null;

	static {
		resource = new PropertyResource("com.ibm.tklm.messages.");
		resource.setLocale(Locale.US);
	}

	private ConflictResolutionHandler() {

	}

	public static ConflictResolutionHandler getInstance() {

		if (theInstance == null) {
			theInstance = new ConflictResolutionHandler();
		}
		return theInstance;
	}

	/**
	 * Renames only if the old alias exists as a certificate alias and the new alias is taken by
	 * neither a certificate nor a key. The checks run in that order, so the first one that fails
	 * decides the message id.
	 */
	public void changeCertificateAlias(String oldAlias, String newAlias)
			throws KLMException {

		final String METHOD_NAME = "changeCertificateAlias";
		debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
				"changeCertificateAlias called");

		ds = BackupRestoreUtils.getDataStore();
		String messageId = null;
		Object[] args = null;

		boolean oldAliasExist = ds.checkCertAliasExists(oldAlias);
		if (oldAliasExist == false) {
			messageId = "CTGKM2918E";
			args = new Object[] { oldAlias };
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, resource
					.getFormattedString(messageId, args));
			throw new KLMException(messageId, args);
		}

		boolean newAliasExist = ds.checkCertAliasExists(newAlias);
		if (newAliasExist == true) {
			messageId = "CTGKM2919E";
			args = new Object[] { newAlias };
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, resource
					.getFormattedString(messageId, args));
			throw new KLMException(messageId, args);
		}
		
		// Check against key alias too
		newAliasExist = ds.checkKeyAliasExists(newAlias);
		if (newAliasExist == true) {
			messageId = "CTGKM2920E";
			args = new Object[] { newAlias };
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, resource
					.getFormattedString(messageId, args));
			throw new KLMException(messageId, args);
		}
		
		ds.changeCertificateAlias(oldAlias, newAlias);
	}

	/**
	 * The caller gives only a prefix for the new alias. AliasFactory composes one full alias from
	 * it, and that alias replaces the old key alias in the data store.
	 */
	public void renewKeyAlias(String oldAlias, String newAliasPrefix) throws KLMException {
		final String METHOD_NAME = "renewKeyAlias";
		debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
				"renewKeyAlias called");

		ds = BackupRestoreUtils.getDataStore();
		String messageId = null;
		Object[] args = null;

		// The old alias is checked among key aliases here, not certificate aliases, yet it shares
		// message id CTGKM2918E with changeCertificateAlias.
		boolean oldAliasExist = ds.checkKeyAliasExists(oldAlias);
		if (oldAliasExist == false) {
			messageId = "CTGKM2918E";
			args = new Object[] { oldAlias };
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, resource
					.getFormattedString(messageId, args));
			throw new KLMException(messageId, args);
		}
		
		String newAlias = null;
		String[] aliases = AliasFactory.getInstance()
				.composeAliasesForPrefix(newAliasPrefix, 1);
		// A null or empty array means no alias could be composed, so the method fails before the
		// data store is changed.
		if (aliases != null && aliases.length != 0) {
			newAlias = aliases[0];
		} else {
			throw new KLMException("Failed to get the alias for the prefix="
					+ newAliasPrefix);
		}

		ds.renewKeyAlias(oldAlias, newAlias);
	}

	/**
	 * Passes type and oldUUID straight to the data store without checking them here.
	 */
	public void renewUUID(String type, String oldUUID) throws KLMException {
		final String METHOD_NAME = "renewUUID";
		debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
				"renewUUID called");
		ds = BackupRestoreUtils.getDataStore();
		ds.renewUUID(type, oldUUID);
	}

	/**
	 * Only the type "device", in any letter case, is handled; any other type returns without a
	 * change and without an error. The old serial number must match at least one device and the
	 * new serial number none.
	 */
	public void changeName(String type, String oldName, String newName)
			throws KLMException {
		final String METHOD_NAME = "changeName";
		debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
				"changeName called");

		ds = BackupRestoreUtils.getDataStore();

		if (type.equalsIgnoreCase("device")) {
			KLMDevice searchTemplate = new KLMDevice();
			// A single template with only the serial number set serves both searches; its serial
			// number is replaced before the second search.
			searchTemplate.setSerialNumber(oldName);
			Collection<KLMDevice> result = ds.searchDevicesMeta(searchTemplate);
			if (result != null && result.size() != 0) {
				searchTemplate.setSerialNumber(newName);
				result = ds.searchDevicesMeta(searchTemplate);
				if ((result != null) && result.size() > 0) {
					// throw an exception
					String messageId = "CTGKM2923E";
					Object[] args = new Object[] { newName };
					debug.trace("klmapi", CLASS_NAME, METHOD_NAME, resource
							.getFormattedString(messageId, args));
					throw new KLMException(messageId, args);

				}
				ds.changeName(type, oldName, newName);
			} else {
				String messageId = "CTGKM2922E";
				Object[] args = new Object[] { oldName };
				debug.trace("klmapi", CLASS_NAME, METHOD_NAME, resource
						.getFormattedString(messageId, args));
				throw new KLMException(messageId, args);
			}
		}

	}

	/**
	 * Copies the data store's conflict changes into a new ArrayList, so the caller gets its own
	 * list.
	 */
	public List<ConflictChange> getChangeHistory() throws KLMException {

		final String METHOD_NAME = "getChangeHistory";
		debug.trace("klmapi", CLASS_NAME, METHOD_NAME,
				"getChangeHistory called");

		ds = BackupRestoreUtils.getDataStore();
		return new ArrayList<ConflictChange>(ds.getConflictChanges());

	}

}
