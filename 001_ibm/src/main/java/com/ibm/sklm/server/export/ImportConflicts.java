/*
 * Gathers IDs, names and aliases that callers report, together with the matching objects found by
 * searching the data store, for devices, keys, certificates and key groups. It also keeps
 * device-type flags that callers set directly. Each nested collector creates its lists lazily on
 * the first add, so a null list means nothing was added, and the hasConflicts checks rely on that.
 * Within one collector, the ID path and the name path share a set of UUIDs, so a stored object
 * found both ways is listed once. The outer hasConflicts combines the four collectors only; the
 * device-type flags are reported separately.
 */
package com.ibm.sklm.server.export;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class ImportConflicts {

	/**
	 * These flags are plain values set by callers; nothing in this class computes them.
	 */
	private boolean deviceTypeNameConflict = false;
	private boolean deviceTypeIdConflict = false;
	private boolean deviceTypeHasAnyKey = false;
	private boolean deviceTypeHasAnyDevices = false;
	private boolean deviceTypeUserDefined = false;

	/**
	 * True if either flag is set; for example, no keys but some devices gives true.
	 */
	public boolean isDeviceTypeHasAnyKeyOrDevices() {
		return deviceTypeHasAnyKey || deviceTypeHasAnyDevices;
	}

	public boolean isDeviceTypeHasAnyKey() {
		return deviceTypeHasAnyKey;
	}

	public void setDeviceTypeHasAnyKey( boolean deviceTypeHasAnyKey ) {
		this.deviceTypeHasAnyKey = deviceTypeHasAnyKey;
	}

	public boolean isDeviceTypeNameConflict() {
		return deviceTypeNameConflict;
	}

	public void setDeviceTypeNameConflict( boolean deviceTypeConflict ) {
		this.deviceTypeNameConflict = deviceTypeConflict;
	}

	public boolean isDeviceTypeIdConflict() {
		return deviceTypeIdConflict;
	}

	public void setDeviceTypeIdConflict( boolean deviceTypeIdConflict ) {
		this.deviceTypeIdConflict = deviceTypeIdConflict;
	}

	/**
	 * The collectors are created eagerly, so their getters never return null, although each
	 * collector's own lists may.
	 */
	private DeviceConflicts deviceConflicts = new DeviceConflicts();
	private KeyConflicts keyConflicts = new KeyConflicts();
	private CertificateConflicts certificateConflicts = new CertificateConflicts();
	private KeyGroupConflicts keyGroupConflicts = new KeyGroupConflicts();

	public DeviceConflicts getDeviceConflicts() {
		return deviceConflicts;
	}

	public KeyConflicts getKeyConflicts() {
		return keyConflicts;
	}

	public CertificateConflicts getCertificateConflicts() {
		return certificateConflicts;
	}

	public KeyGroupConflicts getKeyGroupConflicts() {
		return keyGroupConflicts;
	}

	/**
	 * Device conflicts, keyed by device UUID for de-duplication.
	 */
	public static class DeviceConflicts {
		private List<String> deviceIDList;
		private List<String> deviceNameList;
		/**
		 * Holds the UUIDs of devices already in klmDevice, whether they were added through
		 * addDeviceId or addDeviceName.
		 */
		private HashSet<String> klmDeviceIDList = new HashSet<String>();
		private List<KLMDevice> klmDevice;

		public void addDeviceId( String deviceId ) throws TklmDataStoreException, KLMException {
			if (deviceIDList == null) {
				deviceIDList = new ArrayList<String>();
			}

			if (klmDevice == null) {
				klmDevice = new ArrayList<KLMDevice>();
			}

			// A repeated ID is ignored entirely. If an earlier addDeviceName already found a
			// device with UUID X, a later addDeviceId("X") is skipped and X never enters
			// deviceIDList.
			if (!klmDeviceIDList.contains( deviceId )) {

				KLMDevice devicetosearch = new KLMDevice();
				devicetosearch.setDeviceUuid( deviceId );
				Collection<KLMDevice> klmDevices = APIUtil.getDataStore().searchDevicesMeta( devicetosearch );
				if (klmDevices != null) {
					// Results from the UUID search are added without a per-result check; only the
					// searched ID goes into the set.
					for (KLMDevice dev : klmDevices) {
						klmDevice.add( dev );
					}
				}

				deviceIDList.add( deviceId );
				klmDeviceIDList.add( deviceId );
			}
		}

		public void addDeviceName( String deviceName ) throws TklmDataStoreException, KLMException {
			if (deviceNameList == null) {
				deviceNameList = new ArrayList<String>();
			}
			if (klmDevice == null) {
				klmDevice = new ArrayList<KLMDevice>();
			}

			KLMDevice devicetosearch = new KLMDevice();
			devicetosearch.setSymAlias( deviceName );
			Collection<KLMDevice> klmDevices = APIUtil.getDataStore().searchDevicesMeta( devicetosearch );
			if (klmDevices != null) {
				for (KLMDevice dev : klmDevices) {
					// Only devices whose UUID is not yet in the set are added, so one device is
					// never stored twice.
					if (!klmDeviceIDList.contains( dev.getDeviceUuid() )) {
						klmDevice.add( dev );
						klmDeviceIDList.add( dev.getDeviceUuid() );
					}
				}
			}
			// The name is recorded on every call, even when it repeats or matches nothing;
			// addDeviceName("a") twice leaves ["a", "a"].
			deviceNameList.add( deviceName );
		}

		/**
		 * Returns the live list, or null before the first addDeviceId.
		 */
		public List<String> getDeviceIDList() {
			return deviceIDList;
		}

		public List<String> getDeviceNameList() {
			return deviceNameList;
		}

		/**
		 * Returns the live list, or null before either add method has run.
		 */
		public List<KLMDevice> getDeviceList() {
			return klmDevice;
		}

		/**
		 * Only name additions count here. A collector filled solely through addDeviceId reports no
		 * conflicts.
		 */
		public boolean hasConflicts() {
			return deviceNameList != null;
		}
	}

	/**
	 * Key conflicts, using the same ID/alias scheme as devices, keyed by key UUID.
	 */
	public static class KeyConflicts {
		private List<String> keyIDList;
		private List<String> keyAliasList;
		private HashSet<String> klmKeyIDList = new HashSet<String>();
		private List<KLMKey> klmKeyList;

		public void addKeyId( String s ) throws TklmDataStoreException, KLMException {
			if (keyIDList == null) {
				keyIDList = new ArrayList<String>();
			}
			if (klmKeyList == null) {
				klmKeyList = new ArrayList<KLMKey>();
			}
			// Skips the search and both list updates when this UUID was already seen, including
			// through an earlier alias search.
			if (!klmKeyIDList.contains( s )) {

				KLMKey klmkeytosearch = new KLMKey();
				klmkeytosearch.setUUID( s );
				Collection<KLMKey> klmKeys = APIUtil.getDataStore().searchKeysMeta( klmkeytosearch );
				if (klmKeys != null) {
					for (KLMKey klmKey : klmKeys) {
						klmKeyList.add( klmKey );
					}
				}
				keyIDList.add( s );
				klmKeyIDList.add( s );
			}
		}

		public void addKeyAlias( String s ) throws TklmDataStoreException, KLMException {
			if (keyAliasList == null) {
				keyAliasList = new ArrayList<String>();
			}
			if (klmKeyList == null) {
				klmKeyList = new ArrayList<KLMKey>();
			}

			KLMKey klmkeytosearch = new KLMKey();
			klmkeytosearch.setAlias( s );
			Collection<KLMKey> klmKeys = APIUtil.getDataStore().searchKeysMeta( klmkeytosearch );
			if (klmKeys != null) {
				for (KLMKey klmKey : klmKeys) {
					if (!klmKeyIDList.contains( klmKey.getUUID() )) {
						klmKeyList.add( klmKey );
						klmKeyIDList.add( klmKey.getUUID() );
					}
				}
			}
			// The alias is always appended, whether or not the search found anything.
			keyAliasList.add( s );
		}

		public List<String> getKeyIDList() {
			return keyIDList;
		}

		public List<String> getKeyAliasList() {
			return keyAliasList;
		}

		public List<KLMKey> getKlmKeyList() {
			return klmKeyList;
		}

		/**
		 * Unlike devices, either an ID or an alias addition counts.
		 */
		public boolean hasConflicts() {
			return keyIDList != null || keyAliasList != null;
		}
	}

	/**
	 * Certificate conflicts, using the same ID/alias scheme, keyed by certificate UUID.
	 */
	public static class CertificateConflicts {
		private List<String> certificateIDList;
		private List<String> certificateAliasList;
		private HashSet<String> klmCertIDList = new HashSet<String>();
		private List<KLMCertificate> klmCertList;

		public void addCertificateId( String s ) throws TklmDataStoreException, KLMException {
			if (certificateIDList == null) {
				certificateIDList = new ArrayList<String>();
			}
			if (klmCertList == null) {
				klmCertList = new ArrayList<KLMCertificate>();
			}
			if (!klmCertIDList.contains( s )) {

				KLMCertificate certToSearch = new KLMCertificate();
				certToSearch.setUUID( s );
				Collection<KLMCertificate> certificate = APIUtil.getDataStore().searchCertificatesMeta( certToSearch );
				if (certificate != null) {
					for (KLMCertificate cert : certificate) {
						klmCertList.add( cert );
					}
				}
				certificateIDList.add( s );
				klmCertIDList.add( s );
			}
		}

		public void addCertificateAlias( String s ) throws TklmDataStoreException, KLMException {
			if (certificateAliasList == null) {
				certificateAliasList = new ArrayList<String>();
			}
			if (klmCertList == null) {
				klmCertList = new ArrayList<KLMCertificate>();
			}

			KLMCertificate certToSearch = new KLMCertificate();
			certToSearch.setAlias( s );
			Collection<KLMCertificate> certificate = APIUtil.getDataStore().searchCertificatesMeta( certToSearch );
			// The alias is recorded before the results are scanned, so it is listed even when no
			// stored certificate matches.
			certificateAliasList.add( s );
			if (certificate != null) {
				for (KLMCertificate cert : certificate) {
					if (!klmCertIDList.contains( cert.getUUID() )) {
						klmCertList.add( cert );
						klmCertIDList.add( cert.getUUID() );
					}
				}
			}
		}

		public List<String> getCertificateIDList() {
			return certificateIDList;
		}

		public List<String> getCertificateAliasList() {
			return certificateAliasList;
		}

		public List<KLMCertificate> getCertificateList() {
			return klmCertList;
		}

		public boolean hasConflicts() {
			// Either an ID or an alias addition counts.
			return certificateIDList != null || certificateAliasList != null;
		}
	}

	/**
	 * Key group conflicts, keyed by group UUID.
	 */
	public static class KeyGroupConflicts {
		private List<String> keyGroupIDList;
		private List<String> keyGroupNameList;
		private HashSet<String> klmGroupIDList = new HashSet<String>();
		private List<KLMGroup> klmGroupList;

		public void addKeyGroupId( String s ) throws TklmDataStoreException, KLMException {
			if (keyGroupIDList == null) {
				keyGroupIDList = new ArrayList<String>();
			}
			if (klmGroupList == null) {
				klmGroupList = new ArrayList<KLMGroup>();
			}
			if (!klmGroupIDList.contains( s )) {
				// A single lookup by UUID; whatever it returns is added as one entry.
				KLMGroup kg = APIUtil.getDataStore().lookupGroup( s );
				klmGroupList.add( kg );
				keyGroupIDList.add( s );
				klmGroupIDList.add( s );
			}
		}

		public void addKeyGroupName( String keyGroupName ) throws TklmDataStoreException, KLMException {
			if (keyGroupNameList == null) {
				keyGroupNameList = new ArrayList<String>();
			}
			if (klmGroupList == null) {
				klmGroupList = new ArrayList<KLMGroup>();
			}
			KLMGroup klmGroup = new KLMGroup();
			klmGroup.setGroupName( keyGroupName );
			// A search by group name; only groups whose UUID is not already in the set are added.
			Collection<KLMGroup> klmGroups = APIUtil.getDataStore().searchGroups( klmGroup, true );
			if (klmGroups != null) {
				for (KLMGroup kg : klmGroups) {
					if (!klmGroupIDList.contains( kg.getUuid() )) {
						klmGroupList.add( kg );
						klmGroupIDList.add( kg.getUuid() );
					}
				}
			}
			keyGroupNameList.add( keyGroupName );
		}

		public List<String> getKeyGroupIDList() {
			return keyGroupIDList;
		}

		public List<String> getKeyGroupNameList() {
			return keyGroupNameList;
		}

		public List<KLMGroup> getKeyGroupList() {
			return klmGroupList;
		}

		/**
		 * Only name additions count, as with devices.
		 */
		public boolean hasConflicts() {
			return keyGroupNameList != null;

		}
	}

	/**
	 * True if any collector has recorded a counted addition; the device-type flags are not
	 * consulted here.
	 */
	public boolean hasConflicts() {
		return deviceConflicts.hasConflicts() ||
				keyConflicts.hasConflicts() ||
				certificateConflicts.hasConflicts() ||
				keyGroupConflicts.hasConflicts();

	}

	public boolean hasDeviceTypeConflicts() {
		// Combines only the ID and name conflict flags; the user-defined, has-keys and has-devices
		// flags are left out.
		return deviceTypeIdConflict || deviceTypeNameConflict;
	}

	public boolean isDeviceTypeUserDefined() {
		return deviceTypeUserDefined;
	}

	public void setDeviceTypeUserDefined( boolean deviceTypeUserDefined ) {
		this.deviceTypeUserDefined = deviceTypeUserDefined;
	}

	public boolean isDeviceTypeHasAnyDevices() {
		return deviceTypeHasAnyDevices;
	}

	public void setDeviceTypeHasAnyDevices( boolean deviceTypeHasAnyDevices ) {
		this.deviceTypeHasAnyDevices = deviceTypeHasAnyDevices;
	}

}
