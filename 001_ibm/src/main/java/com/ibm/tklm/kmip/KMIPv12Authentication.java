package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.baseobjects.KMIPCredential;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.KMIPBaseObjectParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Authentication that can hold several credentials; the header that parses it keeps only the first
 * one.
 */
public class KMIPv12Authentication extends KMIPAuthentication {
	private static Logger logger = Logger.getLogger(KMIPCredential.class
			.getName());

	protected KMIPCredential[] credentials;

	/**
	 * A null credential leaves the array null, so getCredential returns null and checkParsed
	 * throws.
	 */
	public KMIPv12Authentication(KMIPCredential aCredential) {
		if (aCredential != null) {
			credentials = new KMIPCredential[] { aCredential };
		}
	}

	/**
	 * The caller's array is stored as passed, so later changes to it show through here.
	 */
	public KMIPv12Authentication(KMIPCredential... aCredential) {
		credentials = aCredential;
	}

	/**
	 * Parses an authentication structure: credential entries are collected first, then parsed with
	 * the base object parser chosen for this context.
	 */
	public KMIPv12Authentication(ParsingContext context,
			KMIPDataStruct dataStruct) throws KMIPException {
		if (dataStruct == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					KMIPText.getErrorStructureIsNull("KMIPText.FIELD_CREDENTIAL"));
		}

		// A null value list counts as empty, which leaves credentials null for checkParsed to
		// report.
		ArrayList<KMIPDataTypeObject> values = dataStruct.getValue();
		int index = 0;
		int size = 0;
		if (values != null) {
			size = values.size();
		}

		KMIPDataTypeObject item;
		ArrayList<KMIPDataStruct> credentialsList = new ArrayList<KMIPDataStruct>();
		while (index < size) {
			item = values.get(index++);
			// Null entries are logged and skipped rather than failing the whole structure.
			if (item == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = item.getTag();

			switch (tag) {
			case KMIP.TAG_CREDENTIAL: // credential
				credentialsList.add(item.getDataStruct(tag));
				break;
			default:
				// Any tag other than credential goes to handleUnrecognized instead of being
				// dropped silently.
				handleUnrecognized(context, item);
				break;
			}
		}

		// With no credential entries the array stays null rather than empty.
		if (credentialsList.size() > 0) {
			this.credentials = new KMIPCredential[credentialsList.size()];

			KMIPBaseObjectParser baseObjectParser = KMIPConfig.getInstance()
					.getBaseObjectParser(context);

			for (int i = 0; i < credentialsList.size(); i++) {
				credentials[i] = baseObjectParser.parseCredential(context,
						credentialsList.get(i));
			}
		}
	}

	/**
	 * @return the first KMIPCredential (if any)
	 */
	@Override
	public KMIPCredential getCredential() {
		// An empty array passed to the varargs constructor would make this index throw; only null
		// is checked.
		if (credentials != null) {
			return credentials[0];
		}
		return null;
	}
	
	/**
	 * @return the credentials (if any)
	 */
	public KMIPCredential[] getCredentials() {
		return credentials;
	}
	

	/**
	 * @return the KMIPDataTypeObject that corresponds to this
	 *         KMIPAuthentication, holding one entry per credential
	 */
	@Override
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		// Builds the authentication structure with one child per credential, in array order.
		KMIPDataStruct s = new KMIPDataStruct(KMIP.TAG_AUTHENTICATION); // authentication
		if (credentials != null) {
			for (int i = 0; i < credentials.length; i++) {
				// A null element in the array would throw here.
				s.add(credentials[i].getKMIPDataTypeObject());
			}
		}
		return s;
	}

	/**
	 * @return a KMIP template formatted string representing this
	 *         KMIPAuthentication
	 */
	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();

		sb.append("KMIPAuthentication");
		sb.append(" { ");
		if (credentials != null) {
			for (int i = 0; i < credentials.length; i++) {
				// Every credential after the first is prefixed with " - " as a separator.
				sb.append(Utilities.getVariableValueAsString(
						KMIP.TAG_CREDENTIAL,
						credentials[i].getKMIPDataTypeObject(), i == 0 ? "" : " - "));
			}
		}
		sb.append(" } ");

		return sb.toString();
	}

	/**
	 * @return a KMIP template formatted string representing this
	 *         KMIPAuthentication
	 */
	@Override
	public String toString() {
		return toString(0);
	}

	/**
	 * @return a KMIP template formatted string representing this
	 *         KMIPAuthentication
	 */
	@Override
	public String toString(int level) {
		// If formatting fails, the error is logged and the one-line form is returned, so toString
		// itself does not throw.
		try {
			return Utilities.formatKMIPDataTypeObjectOutput(
					getKMIPDataTypeObject(), level);
		} catch (Exception e) {
			logger.error("Error in KMIPv12Authentication.toString()", e);
			return toOnelineString();
		}
	}

	/**
	 * Checks the fields within this authentication to verify they are valid. If
	 * one or more of the fields are not valid an IllegalArgumentException is
	 * thrown
	 * 
	 * @throws IllegalArgumentException
	 */
	@Override
	public void checkInput() throws IllegalArgumentException {
		try {
			checkParsed();
		} catch (KMIPException e) {
			// Converts the KMIPException into an IllegalArgumentException, keeping only its
			// message.
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Checks the fields within this authentication to verify they are valid. If
	 * one or more of the fields are not valid an KMIPException is thrown
	 * 
	 * @throws KMIPException
	 */
	@Override
	public void checkParsed() throws KMIPException {
		// At least one credential is required; null and empty both fail with code 4.
		if (credentials == null || credentials.length == 0) { // credential is a
																// mandatory
			// input
			throw new KMIPException(KMIP.REASON_INVALID_MESSAGE,
					KMIPText.getErrorFieldIsNull("KMIPText.FIELD_CREDENTIAL"));
		}

	}
	
}
