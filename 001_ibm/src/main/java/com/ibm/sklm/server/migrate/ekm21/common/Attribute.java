/*
 * Base for named, typed attributes that hold a list of indexed values. A constructor records the
 * name, resolves its type through the nested Types lookup and stores four capability flags.
 * Subclasses add values through their own setValue, and getValue reads the first one. Static
 * helpers format single attributes, arrays and ranges of arrays for logging. Types builds a
 * name-to-constant map once when the enum loads, and getType consults it before falling back to
 * the custom prefixes.
 */
package com.ibm.sklm.server.migrate.ekm21.common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public abstract class Attribute implements Serializable {

	private static final long serialVersionUID = 692262066217835178L;
	protected String attributeName = null;
	private Types attrType = null;
	private boolean isServerModifiable = false;
	private boolean isClientModifiable = false;
	private boolean isClientDeletable = false;
	private boolean isMultiValue = false;
	/**
	 * Holds the values in insertion order; the base class only reads it, and each subclass decides
	 * how many entries it may hold.
	 */
	protected ArrayList<IndexedAttributeValue> values = new ArrayList<IndexedAttributeValue>();
	/**
	 * Prefixes that mark custom attribute names: getType maps any unknown name starting with x- to
	 * CUSTOMCLIENT and any starting with y- to CUSTOMSERVER.
	 */
	private static final String CLIENT_PREFIX = "x-";
	private static final String SERVER_PREFIX = "y-";

	protected Attribute(String aName, boolean isMultiValue, boolean isSrvrModifiable, boolean isClientModifiable, boolean isClientDeletable) {

		this.attributeName = aName;
		// The type comes from an exact match on the display name, with names carrying the
		// custom prefixes mapped to the custom client or server type.
		this.attrType = Types.getType(aName);
		this.isMultiValue = isMultiValue;
		this.isServerModifiable = isSrvrModifiable;
		this.isClientModifiable = isClientModifiable;
		this.isClientDeletable = isClientDeletable;
	}

	protected Attribute(String aName) {
		// A name-only attribute is single-valued, and neither the server nor the client may modify
		// it or delete it.
		this(aName, false, false, false, false);
	}

	/**
	 * Get the attribute name
	 * 
	 * @return attribute name
	 */

	public String getAttributeName() {
		return this.attributeName;
	}

	public Types getType() {
		return this.attrType;
	}

	public AttributeValueInterface getValue() {
		// Returns the first stored value; on an empty list ArrayList.get throws
		// IndexOutOfBoundsException, so a value must be set first.
		return this.values.get(0).getAVI();
	}

	public Iterator<IndexedAttributeValue> getIterator() {
		return this.values.iterator();
	}

	public abstract void setValue(AttributeValueInterface value);

	/**
	 * Changes only the name; the type resolved in the constructor stays as it was.
	 */
	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public boolean isMultiValued() {
		return this.isMultiValue;
	}

	public boolean isServerModifiable() {
		return this.isServerModifiable;
	}

	public boolean isClientModifiable() {
		return this.isClientModifiable;
	}

	public boolean isClientDeletable() {
		return this.isClientDeletable;
	}

	/**
	 * Get object string
	 * 
	 * @return object string
	 */
	public String toString() {
		// Subclasses may override this, and the static formatters call whatever toString the
		// runtime class provides.
		return "Attribute Name:" + attributeName.toString();
	}

	/**
	 * Returns the number of values
	 */
	public int size() {
		return this.values.size();
	}

	/**
	 * A string representation of the supplied attributes.
	 * 
	 * @param attrs
	 *            Collection of attribute objects.
	 * 
	 * @return the string representation of the attributes supplied.
	 */
	public static String toString(Collection<Attribute> attrs) {
		// A null or empty collection gives the text "null", while the array overload returns a
		// null reference for the same case.
		if (attrs != null && attrs.size() > 0)
			return toString(attrs.toArray(new Attribute[attrs.size()]));
		else
			return "null";
	}

	/**
	 * A string representation of the supplied attributes.
	 * 
	 * @param attrs
	 *            Attributes object.
	 * 
	 * @return the string representation of the attributes supplied.
	 */
	public static String toString(Attribute[] attrs) {
		Attribute anAttr;
		StringBuffer sb = new StringBuffer();

		if (attrs != null && attrs.length > 0) {
			// Example with attributes a and b: a newline, then [[ATTRIBUTE NAME a]: followed by
			// a's text, a newline, [ATTRIBUTE NAME b]: followed by b's text, and a closing
			// bracket; no newline follows the last entry.
			sb.append("\n[");
			for (int i = 0; i < attrs.length; i++) {
				anAttr = attrs[i];
				sb.append("[ATTRIBUTE NAME " + anAttr.getAttributeName() + "]: " + anAttr.toString());

				if (i + 1 < attrs.length)
					sb.append('\n');
			}
			sb.append(']');

			return sb.toString();
		} else
			return null;
	}

	public static String rangeToString(Collection<Attribute[]> range) {
		int ndx = 0;
		StringBuffer sb = new StringBuffer();

		// Each array is wrapped in braces, and the next one opens after }\n{, so two arrays give
		// \n{first}\n{second}; a null or empty inner array appends the text null because its
		// formatter returns a null reference.
		if (range != null && range.size() > 0) {
			sb.append("\n{");
			for (final Attribute[] attrs : range) {
				sb.append(Attribute.toString(attrs));
				ndx++;
				if (ndx < range.size()) {
					sb.append("}\n{");
				}
			}
			sb.append("}");
			return sb.toString();
		} else
			return "null";
	}

	/**
	 * KMIP Attribute types
	 */
	public enum Types {
		STATE("State"), INITIAL_DATE("Initial Date"), ACTIVATION_DATE("Activation Date"), PROCESS_START_DATE(
				"Process Start Date"), PROTECT_STOP_DATE("Protect Stop Date"), DEACTIVATION_DATE("Deactivation Date"), DESTROY_DATE(
				"Destroy Date"), COMPROMISE_OCCURRENCE_DATE("Compromise Occurrence Date"), COMPROMISE_DATE(
				"Compromise Date"), REVOCATION_REASON("Revocation Reason"), UNIQUE_IDENTIFIER("Unique Identifier"), USAGE_LIMITS(
				"Usage Limits"), CRYPTOGRAPHIC_LENGTH("Cryptographic Length"), NAME("Name"), OBJECT_GROUP("Object Group"), LINK(
				"Link"), APPLICATION_SPECIFIC_INFORMATION("Application Specific Information"), CRYPTOGRAPHIC_ALGORITHM(
				"Cryptographic Algorithm"), CRYPTOGRAPHIC_USAGE_MASK("Cryptographic Usage Mask"), OBJECT_TYPE("Object Type"), CERTIFICATE_ISSUER(
				"X.509 Certificate Issuer"), CERTIFICATE_SUBJECT("X.509 Certificate Subject"), X509_CERTIFICATE_IDENTIFIER(
				"X.509 Certificate Identifier"), OLD_CERTIFICATE_ISSUER("Certificate Issuer"), OLD_CERTIFICATE_SUBJECT("Certificate Subject"), OLD_CERTIFICATE_IDENTIFIER(
				"Certificate Identifier"), DIGEST("Digest"), CERTIFICATE_TYPE("Certificate Type"), CRYPTOGRAPHIC_PARAMETERS(
				"Cryptographic Parameters"), CONTACT_INFORMATION("Contact Information"), ARCHIVE_DATE("Archive Date"), OPERATION_POLICY_NAME(
				"Operation Policy Name"), CUSTOMCLIENT("CustomClient"), CUSTOMSERVER("CustomServer"), LAST_CHANGED_DATE("Last Change Date"),
		LEASE_TIME("Lease Time"), FRESH_SIMULATION(SERVER_PREFIX + "Fresh"), KEY_VALUE_PRESENT_SIMULATION(
				SERVER_PREFIX + "KeyValuePresent"), KEY_VALUE_LOCATION_SIMULATION(SERVER_PREFIX + "KeyValueLocation"), KEY_VALUE_PRESENT(
				"Key Value Present"), KEY_VALUE_LOCATION("Key Value Location"), CUSTOM_ATTRIBUTES("Custom Attributes"), CERTIFICATE_LENGTH(
				"Certificate Length"), DIGITAL_SIGNATURE_ALGORITHM("Digital Signature Algorithm"), ORIGINAL_CREATION_DATE(
				"Original Creation Date"), ALTERNATIVE_NAME("Alternative Name"), RNG_SIMULATION(SERVER_PREFIX + "RNGSimulation");

		private final String attrTypeName;
		/**
		 * Sized to the constant count and filled by the static block below, which runs after every
		 * constant has been constructed.
		 */
		private static Map<String, Types> attributeNameTypeMap = new HashMap<String, Types>(values().length);

		// Maps each type name to its type once the enum constants exist.
		static {
			for (final Types attType : values()) {
				attributeNameTypeMap.put(attType.getName(), attType);
			}
		}

		/**
		 * Creates an Attribute Type object of specified type.
		 * 
		 * @param typeName
		 *            the name of the attribute type
		 */
		Types(String typeName) {
			this.attrTypeName = typeName;
		}

		/**
		 * Get the Attribute object's type name.
		 * 
		 * @return Attribute object's type name.
		 */
		public String getName() {
			return this.attrTypeName;
		}

		public static Types getType(String aAttributeName) {

			// An exact name is looked up before the prefixes are tried, so y-Fresh maps to
			// FRESH_SIMULATION rather than CUSTOMSERVER; a null name, or an unknown name without a
			// prefix, returns null.
			Types aType = attributeNameTypeMap.get(aAttributeName);

			if ((aType == null) && (aAttributeName != null)) {

				if (aAttributeName.startsWith(CLIENT_PREFIX)) {
					aType = CUSTOMCLIENT;
				} else if (aAttributeName.startsWith(SERVER_PREFIX)) {
					aType = CUSTOMSERVER;
				}
			}
			return aType;
		}
	}

	public enum ValueTypes {

		INTEGER, LONG, BIGINTEGER, ENUMERATION, BOOLEAN, STRING, OCTETSTRING, DATETIME, INTERVAL, STRUCTURE
	};
}
