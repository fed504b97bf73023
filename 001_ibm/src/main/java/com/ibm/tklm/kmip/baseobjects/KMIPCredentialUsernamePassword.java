/*
 * Holds the username-and-password form of a credential value as two text strings, built from plain
 * strings or by parsing a credential-value item. The parsing constructor checks the item's data
 * type before treating it as a structure. It then picks out the username and password children and
 * passes any other tag to the inherited handleUnrecognized. checkParsed requires only the
 * username, so getPassword, encoding, equality and printing all treat the password as optional.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPCredentialUsernamePassword extends KMIPCredentialValue {
	private static Logger logger = Logger.getLogger(KMIPCredentialUsernamePassword.class.getName());
	
	protected KMIPDataTextString username;
	protected KMIPDataTextString password;
	
	/**
	 * A null argument leaves that field unset, so a missing username is caught only by
	 * checkParsed.
	 */
	public KMIPCredentialUsernamePassword(String aUsername, String aPassword) {
		if (aUsername != null) this.username = new KMIPDataTextString(KMIP.TAG_USERNAME, aUsername);
		if (aPassword != null) this.password = new KMIPDataTextString(KMIP.TAG_PASSWORD, aPassword);
	}
	
	public KMIPCredentialUsernamePassword(ParsingContext context, KMIPDataTypeObject credential) throws KMIPException {
		super();
		if (credential == null) throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorStructureIsNull("KMIPText.FIELD_CREDENTIAL_VALUE"));
		// type 1 is a structure
		if (credential.getType() != KMIP.CREDENTIAL_USERNAME_PASSWORD) throw new KMIPException(KMIP.REASON_INVALID_FIELD, Messages.getString("KMIPCredentialUsernamePassword.1")); //$NON-NLS-1$
		
		// The cast relies on the data-type check above.
		KMIPDataStruct struct = (KMIPDataStruct) credential;
		
		ArrayList<KMIPDataTypeObject> values = struct.getValue();
		int index = 0;
		int size = 0;
		if (values != null) size = values.size();
		
		while (index < size) {			
			KMIPDataTypeObject item = values.get(index++);

			if (item == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			int tag = item.getTag();
			switch (tag) {
			case KMIP.TAG_USERNAME:
				// Each field is assigned only when Utilities.writeValue accepts the current value
				// for this tag.
				if (Utilities.writeValue(this.username, tag)) {
					this.username = item.getDataTextString(tag);
				}
				break;
				
			case KMIP.TAG_PASSWORD:
				if (Utilities.writeValue(this.password, tag)) {
					this.password = item.getDataTextString(tag);
				}
				break;

			default:
				handleUnrecognized(context, item);
			}
		}
	}
	
	@Override
	public void checkParsed() throws KMIPException {
		if (this.username == null) throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_USERNAME"));
	}
	
	/**
	 * Throws NullPointerException when no username was set, so call checkParsed first.
	 */
	public String getUsername() {
		return this.username.getValue();
	}
	
	public String getPassword() {
		if (this.password != null) return this.password.getValue();
		return null;
	}
	
	@Override
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		KMIPDataStruct struct = new KMIPDataStruct(KMIP.TAG_CREDENTIAL_VALUE);
		
		// The username is added without a null check, which relies on it being set as checkParsed
		// requires.
		struct.add(this.username);
		if (this.password != null) struct.add(this.password);
		
		return struct;
	}
	
	@Override
	public boolean equals(Object o) {
		 if (o == null) {
			 return false;
		 } else if (o instanceof KMIPCredentialUsernamePassword) {
			 KMIPCredentialUsernamePassword credential = (KMIPCredentialUsernamePassword) o;
			 // A null username on this side throws NullPointerException. Passwords match when both
			 // are null or when they are equal.
			 if (!this.username.equals(credential.username)) return false;
			 if (this.password == null) return (credential.password == null);
			 return (this.password.equals(credential.password));
		 } else {
			 return false;
		 }
	}

	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPCredentialUsernamePassword");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_USERNAME, this.username, ""));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_PASSWORD, this.password));
		sb.append(" } ");

		return sb.toString();
	}
	
	@Override
	public String toString() {
		return toString(0);
	}
	
	public String toString(int level) {
		try {
			return Utilities.formatKMIPDataTypeObjectOutput(getKMIPDataTypeObject(), level);
		} catch (Exception e) {
			logger.error(Messages.getString("KMIPCredentialUsernamePassword.2"), e); //$NON-NLS-1$
		}
		return toOnelineString();
	}

	
}
