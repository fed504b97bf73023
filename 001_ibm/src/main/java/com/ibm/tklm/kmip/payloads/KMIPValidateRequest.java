/*
 * Holds a validate request with three optional fields: a list of certificates, a list of
 * certificate identifiers and a validity date. The building constructor wraps X509 certificates,
 * identifier strings and a Date into tagged KMIP objects, turning construction failures into
 * IllegalArgumentException. The parsing constructor accepts repeated certificate and identifier
 * tags, appending each to its list, while the date is single-valued. getKMIPDataTypeObjects emits
 * certificates, then identifiers, then the date. The getters return the certificate list as held,
 * the identifiers as strings and the date as a Long.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataDateTime;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.managedobjects.KMIPCertificate;
import com.ibm.tklm.kmip.parser.KMIPManagedObjectParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

public class KMIPValidateRequest extends KMIPRequestPayload {

	private static Logger logger = Logger.getLogger(KMIPValidateRequest.class.getName());
	
	// Optional
	private ArrayList<KMIPCertificate> certificates;
	// Optional
	private ArrayList<KMIPDataTextString> uniqueIDs; 
	// Optional
	private KMIPDataDateTime validityDate;
	
	/**
	 * KMIPValidateRequest constructor method
	 * 
	 * @param aCertificates - the certificates to validate
	 * @param aUniqueIDs - unique IDs of the certificates to validate
	 * @param aValidityDate - the date for which certificates shall be validated
	 */
	public KMIPValidateRequest(final X509Certificate[] aCertificates, final String[] aUniqueIDs, final Date aValidityDate) {
		// Any exception from wrapping a certificate is rethrown as IllegalArgumentException,
		// carrying the cause and a localized message, so the constructor reports bad input without
		// a checked exception.
		try {
			// A null or empty array leaves certificates null rather than an empty list. Null
			// entries are skipped, so the list may be shorter than the array.
			if (aCertificates != null && aCertificates.length>0) {
				certificates = new ArrayList<KMIPCertificate>(aCertificates.length);
				for (int i=0; i<aCertificates.length;i++) {
					if (aCertificates[i] != null) {
						certificates.add(new KMIPCertificate(aCertificates[i]));
					}
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException(MessageFormat.format(Messages.getString("KMIPValidateRequest.2"), e.getMessage()), e); //$NON-NLS-1$
		}
		// The same rule holds for identifiers: null or empty input leaves the list null, null
		// elements are dropped, and each kept string is tagged as a unique identifier.
		if (aUniqueIDs != null && aUniqueIDs.length>0) {
			uniqueIDs = new ArrayList<KMIPDataTextString>(aUniqueIDs.length);
			for (int i=0; i<aUniqueIDs.length; i++) {
				if (aUniqueIDs[i] != null) {
					uniqueIDs.add(new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER, aUniqueIDs[i]));
				}
			}
		}
		if (aValidityDate != null) {
			try {
				validityDate = new KMIPDataDateTime(KMIP.TAG_VALIDITY_DATE, aValidityDate);
			} catch (KMIPException e) {
				throw new IllegalArgumentException(MessageFormat.format("Error constructing KMIP Date-Time object: {0}", e.getMessage()), e); //$NON-NLS-1$
			}
		}
	}
	
	/**
	 * Reads objects from index to size. Certificates and identifiers may repeat and are appended
	 * in arrival order, while the date is taken only when writeValue allows it for the current
	 * value.
	 */
	public KMIPValidateRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index, int size) 
			throws KMIPException {
		logger.debug(KMIPText.getPayloadParsingLogText(this.getOperation(), isRequest()));
		
		KMIPManagedObjectParser managedObjectParser = null;
		for (; index < size; ) {
			KMIPDataTypeObject object = objects.get(index++);
			if (object == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				
				continue;
			}
			
			int tag = object.getTag();
			switch (tag) {
				case KMIP.TAG_CERTIFICATE: // Certificate
					// The managed object parser is fetched once, together with the list, on the
					// first certificate. Later certificates reuse it, since within this loop
					// managedObjectParser is non-null whenever certificates is non-null.
					if (certificates == null) {
						certificates = new ArrayList<KMIPCertificate>();
						managedObjectParser = KMIPConfig.getInstance().getManagedObjectParser(context);
					}
					// Each certificate structure is parsed as a managed object of certificate type
					// and cast to KMIPCertificate; if the parser returns any other type, the cast
					// fails.
					certificates.add((KMIPCertificate)managedObjectParser.parseManagedObject(context, 
									Integer.valueOf(KMIP.OBJECT_TYPE_CERTIFICATE), null, object.getDataStruct(tag)));
				break;
			
				case KMIP.TAG_UNIQUE_IDENTIFIER: // Unique Identifier
					if (uniqueIDs == null) { 
						uniqueIDs = new ArrayList<KMIPDataTextString>(); 
					}
					uniqueIDs.add(object.getDataTextString(tag));
				break;

				case KMIP.TAG_VALIDITY_DATE: // Validity Date
					if (writeValue(validityDate, tag)) {
						validityDate = object.getDataDateTime(tag);
					} 
				break;
				
				default: 
					handleUnrecognized(context, object);
			}
		}
	}

	/**
	 * retrieve certificates submitted for validation
	 * 
	 * @return ArrayList<KMIPCertificate> certificates
	 */
	public ArrayList<KMIPCertificate> getCertificates() throws KMIPException { 
		return certificates;
	}
	
	/**
	 * retrieve the unique identifiers of certificates submitted for validation
	 * 
	 * @return ArrayList<String> identifiers
	 */
	public ArrayList<String> getUniqueIdentifiers() {
		// Returns null when no identifier list exists. Otherwise it returns a new list of the
		// string values, dropping any entry whose value is null.
		if (uniqueIDs == null) return null;
		
		final int size = uniqueIDs.size();
		final ArrayList<String> names = new ArrayList<String>(size);
		for (int i = 0; i < size; i++) {
			final String name = uniqueIDs.get(i).getValue();
			if (name != null) { names.add(name); }
		}
		return names;
	}
	
	/**
	 * retrieve the validity date for checking the certificates
	 * 
	 * @return Long validity date
	 */
	public Long getValidityDate() { 
		// Returns the date as the Long held by the date-time object, or null when none was set.
		if (validityDate == null) return null;
		return validityDate.getValue(); 
	}

	public int getOperation() { return KMIP.OPERATION_VALIDATE; }
	
	/**
	 * Each certificate is written back through its own tagged object, one entry apiece, ahead of
	 * the identifiers and the date.
	 */
	public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
		ArrayList<KMIPDataTypeObject> result = new ArrayList<KMIPDataTypeObject>();
		
		if (certificates != null) {
			for (int i=0;i<certificates.size();i++) {
				result.add(certificates.get(i).getKMIPDataTypeObject());
			}
		}
		if (uniqueIDs != null) {
			for (int i=0;i<uniqueIDs.size(); i++) {
				result.add(uniqueIDs.get(i));
			}
		}
		if (validityDate != null) { result.add(validityDate); }
		
		return result;
	}
	
	public String toOnelineString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(KMIPValidateRequest.class.getSimpleName());
		sb.append(" { ");
		// Unlike the other payloads, null or empty fields are still rendered by passing null to
		// the formatter, so the string names all three tags. The first certificate uses the
		// three-argument form with an empty string, and the rest use the two-argument form.
		if (certificates == null || certificates.size() == 0) { 
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CERTIFICATE, null, ""));
		} else {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CERTIFICATE, certificates.get(0).getKMIPDataTypeObject(), ""));
			for (int i=1;i<certificates.size();i++) {
				sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CERTIFICATE, certificates.get(i).getKMIPDataTypeObject()));
			}
		}
		if (uniqueIDs == null) { 
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, null));
		} else {
			for (int i=0;i<uniqueIDs.size();i++) {
				sb.append(Utilities.getVariableValueAsString(KMIP.TAG_UNIQUE_IDENTIFIER, uniqueIDs.get(i)));
			}
		}
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_VALIDITY_DATE, validityDate));
		sb.append(" } ");
		return sb.toString();
	}

}
