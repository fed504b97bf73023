/*
 * Holds one KMIP managed object in memory: its identifier, a name-keyed, insertion-ordered map of
 * attributes, and owner, key format and client fields kept outside that map. Every typed getter
 * and setter goes through get or set, which look up the map by the name of an Attribute.Types
 * constant, so a typed accessor reads the same entry a generic caller sees in getAttributeMap or
 * getAttributeNames. Single-valued attributes are replaced by set and removed when set to null;
 * multi-valued ones pass through add, which appends instances to the entry already held. merge
 * routes whole attribute arrays or another object's attributes the same way, and setUUID keeps the
 * uuid field and the Unique Identifier attribute in step.
 */
package com.ibm.tklm.common.vobjects.kmip;

import com.ibm.tklm.common.vobjects.KLMClient;
import com.ibm.tklm.common.vobjects.kmip.attributes.AlternativeName;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.ContactInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.OperationPolicyName;
import com.ibm.tklm.common.vobjects.kmip.attributes.UniqueIdentifier;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.LeaseTime;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.RevocationReason;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.State;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.CertificateLength;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.DigitalSignatureAlgorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Type;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.X509CertificateIdentifier;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Archive;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Destroy;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Initial;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.LastChanged;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.OriginalCreation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Activation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Compromise;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.CompromiseOccurrence;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Deactivation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProcessStart;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProtectStop;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A KMIP managed object as the server keeps it: its unique identifier, its attributes (one
 * entry per attribute name; a multi-valued attribute holds all its instances) and the server's
 * own bookkeeping (owner, key format, client).
 */
public class KMIPObject implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Lease time in seconds reported when an object has none.
	 */
	public static final int defaultLeaseTime = 3600;

	/**
	 * Ready-made Object Type attributes for certificate, public key and template; each is one
	 * static instance, so every object given one through setObjectType holds that same instance.
	 */
	public static final ObjectType ATTRIBUTE_OBJECT_TYPE_CERTIFICATE = new ObjectType(
			new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.CERTIFICATE));
	public static final ObjectType ATTRIBUTE_OBJECT_TYPE_PUBLIC_KEY = new ObjectType(
			new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.PUBLIC_KEY));
	public static final ObjectType ATTRIBUTE_OBJECT_TYPE_TEMPLATE = new ObjectType(
			new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.TEMPLATE));

	/**
	 * Kept in step with the Unique Identifier entry in attributes by setUUID; merge routes an
	 * incoming Unique Identifier through setUUID rather than storing it directly.
	 */
	private String uuid;
	/**
	 * owner, keyFormat and client live outside the attribute map, so getAttributeMap and merge
	 * never carry them over.
	 */
	private String owner;
	private KeyFormat keyFormat;
	private KLMClient client;
	/**
	 * Keyed by attribute name; LinkedHashMap keeps insertion order, so getAttributeNames,
	 * getCustoms and toString list attributes in the order they were first stored, and replacing
	 * the value under an existing key keeps its place.
	 */
	private final LinkedHashMap<String, Attribute> attributes = new LinkedHashMap<String, Attribute>();

	public KMIPObject() {
	}

	// ----- generic access ----- //

	/**
	 * A copy of the attributes, keyed by attribute name.
	 */
	public Map<String, Attribute> getAttributeMap() {
		// A new map, so callers may add or remove entries without touching this object, though the
		// Attribute instances in it are the ones held here.
		return new LinkedHashMap<String, Attribute>(this.attributes);
	}

	public String[] getAttributeNames() {
		// Names in insertion order; an empty array when no attribute is held.
		return this.attributes.keySet().toArray(new String[this.attributes.size()]);
	}

	/**
	 * The attribute with that name, or null. The index is that of the requested instance; the
	 * whole attribute is returned.
	 */
	public Attribute getAttribute(String name, int index) {
		return this.attributes.get(name);
	}

	/**
	 * Takes over the given attributes: a single-valued one replaces the one held, the instances
	 * of a multi-valued one are added to those held. Null entries are skipped.
	 */
	public void merge(Attribute[] attrs) {
		if (attrs == null) {
			return;
		}
		for (Attribute a : attrs) {
			if (a == null) {
				continue;
			}
			// The identifier goes through setUUID so the uuid field and the map agree; merging a
			// Unique Identifier of "k1" makes getUUID() return "k1" and replaces any earlier
			// identifier entry.
			if (a.getType() == Attribute.Types.UNIQUE_IDENTIFIER) {
				setUUID(((UniqueIdentifier) a).getValue().getValue());
			} else if (a instanceof MultiValuedAttribute) {
				// Multi-valued attributes append their instances instead of replacing what is
				// held, so merging two Name attributes of one instance each leaves one Name entry
				// with two instances.
				add((MultiValuedAttribute) a);
			} else {
				// Any other attribute is stored under its getAttributeName(), replacing an earlier
				// entry of that name.
				put(a);
			}
		}
	}

	/**
	 * Takes over all attributes of the other object, as merge(Attribute[]).
	 */
	public void merge(KMIPObject other) {
		if (other != null) {
			// Only the other object's attribute values are used; its owner, key format and client
			// are not copied. Its Unique Identifier is among those values, so merging also takes
			// over its uuid.
			merge(other.attributes.values().toArray(new Attribute[other.attributes.size()]));
		}
	}

	/**
	 * Looks up by the Types constant's name, so the entry is found only when the stored
	 * attribute's getAttributeName() matches that name.
	 */
	private Attribute get(Attribute.Types type) {
		return this.attributes.get(type.getName());
	}

	private void put(Attribute a) {
		this.attributes.put(a.getAttributeName(), a);
	}

	/**
	 * A null attribute removes the entry, so each typed setter doubles as a clear: setState(null)
	 * makes getState2() return null and drops the State name from getAttributeNames().
	 */
	private void set(Attribute.Types type, Attribute a) {
		if (a == null) {
			this.attributes.remove(type.getName());
		} else {
			this.attributes.put(type.getName(), a);
		}
	}

	/**
	 * Adds the instances of a multi-valued attribute to those held under its name. The first one
	 * is held as a copy, so that instances added later leave the given attribute as it is.
	 */
	private void add(MultiValuedAttribute a) {
		if (a == null) {
			return;
		}
		// Looked up by name, so instances of the same kind arriving from different objects collect
		// under one entry.
		Attribute held = this.attributes.get(a.getAttributeName());
		if (held == null) {
			// A copy is stored so that later addEntry calls on the held entry change only this
			// object's list, not the caller's attribute.
			this.attributes.put(a.getAttributeName(), a.copy());
		} else if (held != a) {
			Iterator<IndexedAttributeValue> it = a.getIterator();
			// Instances are appended with their indexes as given; nothing here checks for an
			// instance already held under the same index, so merging the same attribute twice
			// holds its instances twice.
			while (it.hasNext()) {
				((MultiValuedAttribute) held).addEntry(it.next());
			}
		}
	}

	// ----- identity and bookkeeping ----- //

	public String getUUID() {
		return this.uuid;
	}

	public void setUUID(String uuid) {
		// The field is set first, then the map entry, so both always agree; a null uuid clears the
		// field and removes the Unique Identifier entry.
		this.uuid = uuid;
		set(Attribute.Types.UNIQUE_IDENTIFIER, uuid == null ? null : new UniqueIdentifier(uuid));
	}

	public String getUniqueIdentifier() {
		return this.uuid;
	}

	public String getOwner() {
		return this.owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public KeyFormat getKeyFormat() {
		return this.keyFormat;
	}

	public void setKeyFormat(KeyFormat keyFormat) {
		this.keyFormat = keyFormat;
	}

	public KLMClient getClient() {
		return this.client;
	}

	public void setClient(KLMClient client) {
		this.client = client;
	}

	/**
	 * The text of the first Name, or null.
	 */
	public String getFirstName() {
		Name names = getNames();
		// An entry that exists but holds no instance is treated like a missing one.
		if (names == null || names.size() == 0) {
			return null;
		}
		// Takes the first instance in insertion order, not the one whose attribute index is 0, and
		// casts its value to Name.NameValue.
		return ((Name.NameValue) names.getEntryAt(0).getAVI()).getName();
	}

	// ----- single-valued attributes ----- //

	public ObjectType getObjectType() {
		// Each typed getter casts the entry found under its Types name and returns null when none
		// is stored.
		return (ObjectType) get(Attribute.Types.OBJECT_TYPE);
	}

	public void setObjectType(ObjectType objectType) {
		set(Attribute.Types.OBJECT_TYPE, objectType);
	}

	public Algorithm getAlgorithm2() {
		return (Algorithm) get(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM);
	}

	public void setAlgorithm(Algorithm algorithm) {
		set(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM, algorithm);
	}

	public Length getLength2() {
		return (Length) get(Attribute.Types.CRYPTOGRAPHIC_LENGTH);
	}

	public void setLength(Length length) {
		set(Attribute.Types.CRYPTOGRAPHIC_LENGTH, length);
	}

	public State getState2() {
		return (State) get(Attribute.Types.STATE);
	}

	public void setState(State state) {
		set(Attribute.Types.STATE, state);
	}

	public UsageMask getUsageMask() {
		return (UsageMask) get(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK);
	}

	public void setUsageMask(UsageMask usageMask) {
		set(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK, usageMask);
	}

	public UsageLimits getUsageLimits() {
		return (UsageLimits) get(Attribute.Types.USAGE_LIMITS);
	}

	public void setUsageLimits(UsageLimits usageLimits) {
		set(Attribute.Types.USAGE_LIMITS, usageLimits);
	}

	public RevocationReason getRevokeReason() {
		return (RevocationReason) get(Attribute.Types.REVOCATION_REASON);
	}

	public void setRevokeReason(RevocationReason revokeReason) {
		set(Attribute.Types.REVOCATION_REASON, revokeReason);
	}

	public LeaseTime getLeaseTime() {
		// Returns only a stored Lease Time; defaultLeaseTime is not applied here, so a missing
		// attribute gives null.
		return (LeaseTime) get(Attribute.Types.LEASE_TIME);
	}

	public void setLeaseTime(LeaseTime leaseTime) {
		set(Attribute.Types.LEASE_TIME, leaseTime);
	}

	public ContactInformation getContactInformation() {
		return (ContactInformation) get(Attribute.Types.CONTACT_INFORMATION);
	}

	public void setContactInformation(ContactInformation contactInformation) {
		set(Attribute.Types.CONTACT_INFORMATION, contactInformation);
	}

	public OperationPolicyName getOperationPolicyName() {
		return (OperationPolicyName) get(Attribute.Types.OPERATION_POLICY_NAME);
	}

	public void setOperationPolicyName(OperationPolicyName operationPolicyName) {
		set(Attribute.Types.OPERATION_POLICY_NAME, operationPolicyName);
	}

	public Activation getActivation() {
		return (Activation) get(Attribute.Types.ACTIVATION_DATE);
	}

	public void setActivation(Activation activation) {
		set(Attribute.Types.ACTIVATION_DATE, activation);
	}

	public Deactivation getDeactivation() {
		return (Deactivation) get(Attribute.Types.DEACTIVATION_DATE);
	}

	public void setDeactivation(Deactivation deactivation) {
		set(Attribute.Types.DEACTIVATION_DATE, deactivation);
	}

	public Initial getInitial() {
		return (Initial) get(Attribute.Types.INITIAL_DATE);
	}

	public void setInitial(Initial initial) {
		set(Attribute.Types.INITIAL_DATE, initial);
	}

	public ProcessStart getProcessStart() {
		return (ProcessStart) get(Attribute.Types.PROCESS_START_DATE);
	}

	public void setProcessStart(ProcessStart processStart) {
		set(Attribute.Types.PROCESS_START_DATE, processStart);
	}

	public ProtectStop getProtectStop() {
		return (ProtectStop) get(Attribute.Types.PROTECT_STOP_DATE);
	}

	public void setProtectStop(ProtectStop protectStop) {
		set(Attribute.Types.PROTECT_STOP_DATE, protectStop);
	}

	public Destroy getDestroy() {
		return (Destroy) get(Attribute.Types.DESTROY_DATE);
	}

	public void setDestroy(Destroy destroy) {
		set(Attribute.Types.DESTROY_DATE, destroy);
	}

	public Compromise getCompromise() {
		return (Compromise) get(Attribute.Types.COMPROMISE_DATE);
	}

	public void setCompromise(Compromise compromise) {
		set(Attribute.Types.COMPROMISE_DATE, compromise);
	}

	public CompromiseOccurrence getCompromiseOccurrence() {
		return (CompromiseOccurrence) get(Attribute.Types.COMPROMISE_OCCURRENCE_DATE);
	}

	public void setCompromiseOccurrence(CompromiseOccurrence compromiseOccurrence) {
		set(Attribute.Types.COMPROMISE_OCCURRENCE_DATE, compromiseOccurrence);
	}

	public Archive getArchive() {
		return (Archive) get(Attribute.Types.ARCHIVE_DATE);
	}

	public void setArchive(Archive archive) {
		set(Attribute.Types.ARCHIVE_DATE, archive);
	}

	public LastChanged getLastChanged() {
		return (LastChanged) get(Attribute.Types.LAST_CHANGED_DATE);
	}

	public void setLastChanged(LastChanged lastChanged) {
		set(Attribute.Types.LAST_CHANGED_DATE, lastChanged);
	}

	public OriginalCreation getOriginalCreation() {
		return (OriginalCreation) get(Attribute.Types.ORIGINAL_CREATION_DATE);
	}

	public void setOriginalCreation(OriginalCreation originalCreation) {
		set(Attribute.Types.ORIGINAL_CREATION_DATE, originalCreation);
	}

	public Type getCertificateType() {
		return (Type) get(Attribute.Types.CERTIFICATE_TYPE);
	}

	public void setCertificateType(Type certificateType) {
		set(Attribute.Types.CERTIFICATE_TYPE, certificateType);
	}

	public Subject getSubject() {
		return (Subject) get(Attribute.Types.CERTIFICATE_SUBJECT);
	}

	public void setSubject(Subject subject) {
		set(Attribute.Types.CERTIFICATE_SUBJECT, subject);
	}

	public Issuer getIssuer() {
		return (Issuer) get(Attribute.Types.CERTIFICATE_ISSUER);
	}

	public void setIssuer(Issuer issuer) {
		set(Attribute.Types.CERTIFICATE_ISSUER, issuer);
	}

	public DigitalSignatureAlgorithm getDigitalSignatureAlgorithm2() {
		return (DigitalSignatureAlgorithm) get(Attribute.Types.DIGITAL_SIGNATURE_ALGORITHM);
	}

	public void setDigitalSignatureAlgorithm(DigitalSignatureAlgorithm digitalSignatureAlgorithm) {
		set(Attribute.Types.DIGITAL_SIGNATURE_ALGORITHM, digitalSignatureAlgorithm);
	}

	public CertificateLength getCertificateLength2() {
		return (CertificateLength) get(Attribute.Types.CERTIFICATE_LENGTH);
	}

	public void setCertificateLength(CertificateLength certificateLength) {
		set(Attribute.Types.CERTIFICATE_LENGTH, certificateLength);
	}

	public X509CertificateIdentifier getX509CertificateIdentifier() {
		return (X509CertificateIdentifier) get(Attribute.Types.X509_CERTIFICATE_IDENTIFIER);
	}

	public void setX509CertificateIdentifier(X509CertificateIdentifier x509CertificateIdentifier) {
		set(Attribute.Types.X509_CERTIFICATE_IDENTIFIER, x509CertificateIdentifier);
	}

	// ----- multi-valued attributes ----- //

	public Name getNames() {
		// Multi-valued getters return the held entry itself, not a copy, so adding instances to
		// the result changes this object.
		return (Name) get(Attribute.Types.NAME);
	}

	public void addName(Name name) {
		// Each add method appends through add, so calling addName twice with different names keeps
		// both under one Name entry.
		add(name);
	}

	public AlternativeName getAlternativeNames() {
		return (AlternativeName) get(Attribute.Types.ALTERNATIVE_NAME);
	}

	public void addAlternativeName(AlternativeName alternativeName) {
		add(alternativeName);
	}

	public ObjectGroup getObjectGroups() {
		return (ObjectGroup) get(Attribute.Types.OBJECT_GROUP);
	}

	public void addObjectGroup(ObjectGroup objectGroup) {
		add(objectGroup);
	}

	public Link getLink() {
		return (Link) get(Attribute.Types.LINK);
	}

	public void addLink(Link link) {
		add(link);
	}

	public ApplicationSpecificInformation getApplicationSpecificInformation() {
		return (ApplicationSpecificInformation) get(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION);
	}

	public void addApplicationSpecificInformation(ApplicationSpecificInformation info) {
		add(info);
	}

	public Parameters getParameters() {
		return (Parameters) get(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS);
	}

	public void addParameters(Parameters parameters) {
		add(parameters);
	}

	public Digest getDigest() {
		return (Digest) get(Attribute.Types.DIGEST);
	}

	public void addDigest(Digest digest) {
		add(digest);
	}

	/**
	 * The custom attributes, keyed by their names; null when the object has none (the callers
	 * test for null).
	 */
	public HashMap<String, Custom> getCustoms() {
		// Custom entries are found by type, not by name, so every Custom is collected whatever its
		// name; the LinkedHashMap keeps their stored order though the method's return type is
		// HashMap.
		LinkedHashMap<String, Custom> customs = new LinkedHashMap<String, Custom>();
		for (Attribute a : this.attributes.values()) {
			if (a instanceof Custom) {
				// Keys are the same attribute names that key the attribute map, so each name
				// appears at most once.
				customs.put(a.getAttributeName(), (Custom) a);
			}
		}
		return customs.isEmpty() ? null : customs;
	}

	/**
	 * Custom attributes go through add, so a second Custom with the same name adds its instances
	 * to the first one held.
	 */
	public void addCustom(Custom custom) {
		add(custom);
	}

	public String toString() {
		// client is left out of the text; the attributes appear through each attribute's own
		// toString, in insertion order.
		return getClass().getSimpleName() + "[uuid=" + this.uuid + ", owner=" + this.owner + ", keyFormat=" + this.keyFormat
				+ ", attributes=" + this.attributes.values() + "]";
	}
}
