/*
 * Records which query functions a Query request asks for, using four flags that are either null or
 * true. The boolean constructor sets a flag only for a true argument. The parsing constructor
 * compares each Query Function enumeration with four shared constants and sets the matching flag.
 * checkParsed requires at least one flag, and getKMIPDataTypeObjects and toOnelineString emit the
 * shared constant for each set flag in a fixed order: operations, objects, server information,
 * application namespaces.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Request for Query operation
 */
public class KMIPQueryRequest extends KMIPRequestPayload {

	private static Logger logger = Logger.getLogger(KMIPQueryRequest.class
			.getName());

	// OPTIONAL
	private final static KMIPDataEnumeration QUERY_OPERATIONS = new KMIPDataEnumeration(
			KMIP.TAG_QUERY_FUNCTION, KMIP.QUERY_OPERATIONS);
	/**
	 * These shared enumerations have two roles. The parser compares incoming objects with them
	 * through equals, and getKMIPDataTypeObjects adds these same instances to outgoing lists, so
	 * every request emits identical objects.
	 */
	private final static KMIPDataEnumeration QUERY_OBJECTS = new KMIPDataEnumeration(
			KMIP.TAG_QUERY_FUNCTION, KMIP.QUERY_OBJECTS);
	private final static KMIPDataEnumeration QUERY_SERVER_INFORMATION = new KMIPDataEnumeration(
			KMIP.TAG_QUERY_FUNCTION,
			KMIP.QUERY_SERVER_INFORMATION);
	private final static KMIPDataEnumeration QUERY_APPLICATION_NAMESPACES = new KMIPDataEnumeration(
			KMIP.TAG_QUERY_FUNCTION,
			KMIP.QUERY_APPLICATION_NAMESPACES);

	/**
	 * The flags are Boolean so that null can mean "never set". Nothing in this class stores false,
	 * so each flag is either null or true, and the getters map null to false.
	 */
	protected Boolean queryOperations;
	protected Boolean queryObjects;
	protected Boolean queryServerInformation;
	protected Boolean queryApplicationNamespaces;

	/**
	 * For use by subclasses
	 */
	protected KMIPQueryRequest() {
		// Every flag stays null, so checkParsed throws until a subclass sets at least one of them.
		;
	}

	/**
	 * Constructor for Query Request
	 *
	 * @param aQueryOperations
	 * @param aQueryObjects
	 * @param aQueryServerInformation
	 * @param aQueryApplicationNamespaces
	 */
	public KMIPQueryRequest(boolean aQueryOperations, boolean aQueryObjects,
			boolean aQueryServerInformation, boolean aQueryApplicationNamespaces) {

		// A false argument leaves its flag null rather than false. For example, (true, false,
		// false, true) sets only operations and application namespaces.
		if (aQueryOperations) {
			this.queryOperations = true;
		}

		if (aQueryObjects) {
			this.queryObjects = true;
		}

		if (aQueryServerInformation) {
			this.queryServerInformation = true;
		}

		if (aQueryApplicationNamespaces) {
			this.queryApplicationNamespaces = true;
		}
	}

	/**
	 * Constructor used for parsing a Query Request
	 *
	 * @param context
	 * @param objects
	 * @param index
	 * @param size
	 * @throws KMIPException
	 */
	public KMIPQueryRequest(ParsingContext context,
			ArrayList<KMIPDataTypeObject> objects, int index, int size)
					throws KMIPException {

		logger.debug(KMIPText.getPayloadParsingLogText(this.getOperation(),
				this.isRequest()));

		while (index < size) {
			KMIPDataTypeObject object = objects.get(index++);
			if (object == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			int tag = object.getTag();
			switch (tag) {
			case KMIP.TAG_QUERY_FUNCTION:
				// Matching uses the parsed object's equals against each constant. A Query Function
				// value that matches none of the four constants goes to handleUnrecognized, the
				// same as an unknown tag.
				if (object.equals(QUERY_OPERATIONS)) {
					// A repeated function is written only when writeValue allows it. Either way,
					// the flag can only ever become true.
					if (writeValue(this.queryOperations, tag)) {
						this.queryOperations = true;
					}
				} else if (object.equals(QUERY_OBJECTS)) {
					if (writeValue(this.queryObjects, tag)) {
						this.queryObjects = true;
					}
				} else if (object.equals(QUERY_SERVER_INFORMATION)) {
					if (writeValue(this.queryServerInformation, tag)) {
						this.queryServerInformation = true;
					}
				} else if (object.equals(QUERY_APPLICATION_NAMESPACES)) {
					if (writeValue(this.queryApplicationNamespaces, tag)) {
						this.queryApplicationNamespaces = true;
					}
				} else {
					this.handleUnrecognized(context, object);
				}
				break;
			default:
				this.handleUnrecognized(context, object);
				break;
			}
		}

	}

	@Override
	public void checkParsed() throws KMIPException {
		// All four flags being null means no known function was given, for example when a parsed
		// request carries only unrecognized tags.
		if (this.queryOperations == null && this.queryObjects == null
				&& this.queryServerInformation == null
				&& this.queryApplicationNamespaces == null) {
			throw new KMIPException(KMIP.REASON_INVALID_MESSAGE,
					"At least one Query Function must be specified");
		}
	}

	/**
	 * An unset flag reads as false. The same applies to the other three getters below.
	 */
	public boolean queryOperations() {
		if (this.queryOperations == null) {
			return false;
		}
		return this.queryOperations;
	}

	public boolean queryObjects() {
		if (this.queryObjects == null) {
			return false;
		}
		return this.queryObjects;
	}

	public boolean queryServerInformation() {
		if (this.queryServerInformation == null) {
			return false;
		}
		return this.queryServerInformation;
	}

	public boolean queryApplicationNamespaces() {
		if (this.queryApplicationNamespaces == null) {
			return false;
		}
		return this.queryApplicationNamespaces;
	}

	@Override
	public int getOperation() {
		return KMIP.OPERATION_QUERY;
	}

	@Override
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
		ArrayList<KMIPDataTypeObject> result = new ArrayList<KMIPDataTypeObject>();

		// The null check comes first because unboxing a null Boolean would throw
		// NullPointerException.
		if (this.queryOperations != null && this.queryOperations) {
			result.add(QUERY_OPERATIONS);
		}
		if (this.queryObjects != null && this.queryObjects) {
			result.add(QUERY_OBJECTS);
		}

		if (this.queryServerInformation != null
				&& this.queryServerInformation) {
			result.add(QUERY_SERVER_INFORMATION);
		}
		if (this.queryApplicationNamespaces != null
				&& this.queryApplicationNamespaces) {
			result.add(QUERY_APPLICATION_NAMESPACES);
		}

		return result;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPQueryRequest");
		sb.append(" { ");

		// The order matches getKMIPDataTypeObjects, so log lines list functions in the same order
		// as the encoded payload.
		if (this.queryOperations != null && this.queryOperations) {
			sb.append(Utilities.getVariableValueAsString(
					KMIP.TAG_QUERY_FUNCTION, QUERY_OPERATIONS));
		}
		if (this.queryObjects != null && this.queryObjects) {
			sb.append(Utilities.getVariableValueAsString(
					KMIP.TAG_QUERY_FUNCTION, QUERY_OBJECTS));
		}
		if (this.queryServerInformation != null
				&& this.queryServerInformation) {
			sb.append(Utilities.getVariableValueAsString(
					KMIP.TAG_QUERY_FUNCTION, QUERY_SERVER_INFORMATION));
		}
		if (this.queryApplicationNamespaces != null
				&& this.queryApplicationNamespaces) {
			sb.append(Utilities.getVariableValueAsString(
					KMIP.TAG_QUERY_FUNCTION, QUERY_APPLICATION_NAMESPACES));
		}

		sb.append(" } ");
		return sb.toString();
	}

}
