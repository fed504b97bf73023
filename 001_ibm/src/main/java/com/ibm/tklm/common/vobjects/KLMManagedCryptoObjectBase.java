package com.ibm.tklm.common.vobjects;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.State;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Archive;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Destroy;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Initial;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Activation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Compromise;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Deactivation;

/**
 * What keys and certificates share on top of the KMIP object: the server's own metadata (alias,
 * key store, device type, version, pending flag, hash, SKIs ...) and plain views (dates, state,
 * algorithm, length) of the KMIP attributes the object carries. The views read and write those
 * attributes, so both sides always agree.
 */
public class KLMManagedCryptoObjectBase extends KMIPObject {

	private static final long serialVersionUID = -2516047853624195841L;

	private String alias = null;
	/**
	 * Starts as an empty list, not null; first() copes with both.
	 */
	private List<String> aliases = new ArrayList<String>();
	private String description = null;
	/**
	 * -1 means not set; the same holds for previousState, pending and version.
	 */
	private int deviceType = -1;
	/**
	 * null means no list was set, which lets getDeviceTypes fall back to the single device type.
	 */
	private List<Integer> deviceTypes = null;
	private int previousState = -1;
	private int pending = -1;
	private int version = -1;
	private byte[] hashValue = null;
	private String keyStoreName = null;
	private String keyStoreUuid = null;
	private List<String> keyStoreNames = null;
	private List<String> keyStoreUuids = null;
	private String sha1PubKeySKI = null;
	private String x509ExtSKI = null;
	private boolean emptyKeyData = false;
	private boolean fresh = false;
	/**
	 * Starts true; only setKeyValuePresent turns it off.
	 */
	private boolean keyValuePresent = true;
	private String keyValueLocation = null;

	/**
	 * The alias set on the object, else the first of the key store relations' aliases (a key read
	 * back by UUID carries only the lists); the same holds for the key store name and UUID.
	 */
	public String getAlias() {
		return alias == null ? first(aliases) : alias;
	}

	/**
	 * Null or empty gives null. A null first element is returned as null too.
	 */
	private static String first(List<String> values) {
		return values == null || values.isEmpty() ? null : values.get(0);
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public List<String> getAliases() {
		return aliases;
	}

	public void setAliases(List<String> aliases) {
		this.aliases = aliases;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * The device type set on the object, else the first of the key store relations' device types.
	 */
	public int getDeviceType() {
		// Falls back only while deviceType is -1 and the list's first element is not null. For
		// example, deviceType -1 with deviceTypes [5, 7] gives 5; with [null, 7] it gives -1.
		return deviceType == -1 && deviceTypes != null && !deviceTypes.isEmpty() && deviceTypes.get(0) != null
				? deviceTypes.get(0).intValue() : deviceType;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * The device types set, else the one device type (searches take the list).
	 */
	public List<Integer> getDeviceTypes() {
		// When built from the single type, this is a new list on each call, so changes to it do
		// not reach the object. A stored list is returned as is. For example, deviceType 3 and no
		// list gives [3].
		return deviceTypes == null && deviceType != -1 ? new ArrayList<Integer>(Arrays.asList(Integer.valueOf(deviceType))) : deviceTypes;
	}

	public void setDeviceTypes(List<Integer> deviceTypes) {
		this.deviceTypes = deviceTypes;
	}

	public int getPreviousState() {
		return previousState;
	}

	public void setPreviousState(int previousState) {
		this.previousState = previousState;
	}

	/**
	 * 1 when pending, 0 when not, -1 when never set.
	 */
	public int getPending() {
		return pending;
	}

	/**
	 * Only 0 or 1 can be set, so -1 lasts only until the first call.
	 */
	public void setPending(boolean pending) {
		this.pending = pending ? 1 : 0;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public byte[] getHashValue() {
		return hashValue;
	}

	public void setHashValue(byte[] hashValue) {
		this.hashValue = hashValue;
	}

	public String getKeyStoreName() {
		return keyStoreName == null ? first(keyStoreNames) : keyStoreName;
	}

	public void setKeyStoreName(String keyStoreName) {
		this.keyStoreName = keyStoreName;
	}

	public String getKeyStoreUuid() {
		return keyStoreUuid == null ? first(keyStoreUuids) : keyStoreUuid;
	}

	public void setKeyStoreUuid(String keyStoreUuid) {
		this.keyStoreUuid = keyStoreUuid;
	}

	public List<String> getKeyStoreNames() {
		return keyStoreNames;
	}

	public void setKeyStoreNames(List<String> keyStoreNames) {
		this.keyStoreNames = keyStoreNames;
	}

	public List<String> getKeyStoreUuids() {
		return keyStoreUuids;
	}

	public void setKeyStoreUuids(List<String> keyStoreUuids) {
		this.keyStoreUuids = keyStoreUuids;
	}

	public String getSha1PubKeySKI() {
		return sha1PubKeySKI;
	}

	public void setSha1PubKeySKI(String sha1PubKeySKI) {
		this.sha1PubKeySKI = sha1PubKeySKI;
	}

	public String getX509ExtSKI() {
		return x509ExtSKI;
	}

	public void setX509ExtSKI(String x509ExtSKI) {
		this.x509ExtSKI = x509ExtSKI;
	}

	/**
	 * True when an update should clear the stored key data.
	 */
	public boolean getEmptyKeyData() {
		return emptyKeyData;
	}

	public void setEmptyKeyData(boolean emptyKeyData) {
		this.emptyKeyData = emptyKeyData;
	}

	/**
	 * The "fresh" simulation flag: true until the object has been handed out once.
	 */
	public boolean getFreshYesNo() {
		return fresh;
	}

	public void setFresh(boolean fresh) {
		this.fresh = fresh;
	}

	public boolean getKeyValuePresent() {
		return keyValuePresent;
	}

	public void setKeyValuePresent(boolean keyValuePresent) {
		this.keyValuePresent = keyValuePresent;
	}

	public String getKeyValueLocation() {
		return keyValueLocation;
	}

	public void setKeyValueLocation(String keyValueLocation) {
		this.keyValueLocation = keyValueLocation;
	}

	/**
	 * Merges the other object's KMIP attributes and, from another key or certificate, the
	 * metadata it has set (description, device type(s), pending and previous state).
	 */
	public void merge(KMIPObject other) {
		// The KMIP attributes are merged first, then the metadata. Only values the other object
		// has set (not null, not -1) win. Alias, hash, version, key store and SKI fields are never
		// merged. The other object's deviceTypes list is shared, not copied.
		super.merge(other);
		if (other instanceof KLMManagedCryptoObjectBase) {
			KLMManagedCryptoObjectBase o = (KLMManagedCryptoObjectBase) other;
			if (o.description != null) {
				description = o.description;
			}
			if (o.deviceType != -1) {
				deviceType = o.deviceType;
			}
			if (o.deviceTypes != null) {
				deviceTypes = o.deviceTypes;
			}
			if (o.pending != -1) {
				pending = o.pending;
			}
			if (o.previousState != -1) {
				previousState = o.previousState;
			}
		}
	}

	// ---- plain views of the KMIP attributes ----

	protected static Date dateOf(AttributeDate attribute) {
		if (attribute == null) {
			return null;
		}
		// An attribute holding a value of another type throws ClassCastException here.
		return ((AttributeDate.AttributeDateValue) (Object) attribute.getValue()).getDate();
	}

	public Date getInitialDate() {
		return dateOf(getInitial());
	}

	public void setInitialDate(Date date) {
		// A null date removes the attribute rather than storing an empty one; the other date
		// setters do the same.
		setInitial(date == null ? null : new Initial(date));
	}

	public Date getActivationDate() {
		return dateOf(getActivation());
	}

	public void setActivationDate(Date date) {
		setActivation(date == null ? null : new Activation(date));
	}

	public Date getDeactivationDate() {
		return dateOf(getDeactivation());
	}

	public void setDeactivationDate(Date date) {
		setDeactivation(date == null ? null : new Deactivation(date));
	}

	public Date getDestroyDate() {
		return dateOf(getDestroy());
	}

	public void setDestroyDate(Date date) {
		setDestroy(date == null ? null : new Destroy(date));
	}

	public Date getCompromiseDate() {
		return dateOf(getCompromise());
	}

	public void setCompromiseDate(Date date) {
		setCompromise(date == null ? null : new Compromise(date));
	}

	public Date getArchiveDate() {
		return dateOf(getArchive());
	}

	public void setArchiveDate(Date date) {
		setArchive(date == null ? null : new Archive(date));
	}

	/**
	 * The state (a KeyState value) from the KMIP State attribute, or -1 when the object has none.
	 */
	public int getState() {
		State state = getState2();
		if (state == null) {
			return -1;
		}
		return ((State.StateValue) (Object) state.getValue()).getIntValue();
	}

	public void setState(int state) {
		// This always stores a State attribute. No int clears it, unlike the date setters.
		setState(new State(new State.StateValue(state)));
	}

	/**
	 * The state's name ("active", "compromised" ...), or null when there is none.
	 */
	public String getStateName() {
		return KeyState.getName(getState());
	}

	public String getAlgorithm() {
		Algorithm algorithm = getAlgorithm2();
		if (algorithm == null) {
			return null;
		}
		return ((Algorithm.AlgorithmValue) (Object) algorithm.getValue()).getValue();
	}

	public void setAlgorithm(String algorithm) {
		// A null name clears the attribute.
		setAlgorithm(algorithm == null ? (Algorithm) null : new Algorithm(algorithm));
	}

	/**
	 * The cryptographic length, or -1 when it is not set.
	 */
	public int getLength() {
		Length length = getLength2();
		if (length == null) {
			return -1;
		}
		return ((Length.LengthValue) (Object) length.getValue()).getValue();
	}

	public void setLength(int length) {
		// Every int is stored, -1 included. After setLength(-1) the attribute exists, although
		// getLength reads the same as when none is set.
		setLength(new Length(length));
	}
}
