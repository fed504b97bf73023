/*
 * Holds the parameters of a KMIP key derivation: cryptographic parameters, initialization vector,
 * derivation data, salt and iteration count. An object is built either from plain Java values or
 * by parsing a received Derivation Parameters structure. getKMIPDataTypeObject turns the held
 * fields back into a tagged structure, and toString formats that structure, falling back to
 * toOnelineString if formatting fails. Unknown elements met while parsing go to
 * handleUnrecognized, which defers to the shared KMIPConfig.
 */
package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * DerivationParameters Structure
 */
public class KMIPDerivationParameters implements KMIPProtocolObject {

	private static Logger logger = Logger.getLogger(KMIPDerivationParameters.class.getName());
	
	
	/**
	 * Each field stays null when it was not supplied or not found in the parsed structure. Values
	 * are kept as tagged KMIP data objects so they can be added to an output structure without
	 * conversion.
	 */
	private KMIPDataInteger iterationCount;
	private KMIPDataOctetString initializationVector;
	private KMIPDataOctetString derivationData;
	private KMIPDataOctetString salt;
	private CryptographicParameters cryptographicParameters;
	
	/**
	 * Constructor. Only non-null values are stored.
	 * @param aCryptographicParameters
	 * @param aInitializationVector
	 * @param aDerivationData
	 * @param aSalt
	 * @param aIterationCount
	 */
	public KMIPDerivationParameters(CryptographicParameters aCryptographicParameters, byte[] aInitializationVector, byte[] aDerivationData, byte[] aSalt, Integer aIterationCount) {
		// Cryptographic parameters are stored as given, even when null. Each remaining value is
		// wrapped with its own tag only when it is non-null.
		this.cryptographicParameters = aCryptographicParameters;
		if (aInitializationVector != null) this.initializationVector = new KMIPDataOctetString(KMIP.TAG_INITIALIZATION_VECTOR, aInitializationVector);
		if (aDerivationData != null) this.derivationData = new KMIPDataOctetString(KMIP.TAG_DERIVATION_DATA, aDerivationData);
		if (aSalt != null) this.salt = new KMIPDataOctetString(KMIP.TAG_SALT, aSalt);
		if (aIterationCount != null) this.iterationCount = new KMIPDataInteger(KMIP.TAG_ITERATION_COUNT, aIterationCount);
		
	}
	
	
	/**
	 * Constructor
	 * @param s KMIP structure. Must not be null
	 * @throws KMIPException If structure is null or does not have any elements or if any of the elements of the structure are unrecognized when ignoreUnknownFields is false
	 */
	public KMIPDerivationParameters(ParsingContext context, KMIPDataStruct s) throws KMIPException {
		// A null structure is rejected before any element is read, with an invalid-field reason.
		if (s == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorFieldIsNull("KMIPText.FIELD_DERIVATION_PARAMETERS"));
		}
		
		ArrayList<KMIPDataTypeObject> a = s.getValue();
		
		
		// A null element list and a zero-length list are both treated as an empty structure and
		// rejected.
		if (a == null || a.size() == 0) {				
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorStructureIsEmpty("KMIPText.FIELD_DERIVATION_PARAMETERS"));				
		}
		else {
			for (int i = 0; i < a.size(); i++) {
				KMIPDataTypeObject o = a.get(i);
				// A null element is logged at debug level and skipped rather than failing the
				// parse.
				if(o == null) {
					logger.debug(KMIPText.getParsedObjectIsNullText());
				}
				else {
					
					int tag = o.getTag();
					
					// Elements are matched by tag, so their order in the structure does not
					// matter. For each tag, Utilities.writeValue is given the field's current
					// value and decides whether this element is stored, which governs what happens
					// when a tag repeats.
					switch (tag) {
						
					case KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS: // Cryptographic Parameters
						if (Utilities.writeValue(this.cryptographicParameters, tag)) {
							// The nested structure is parsed with the same context as this one.
							this.cryptographicParameters = new CryptographicParameters(context, o.getDataStruct(tag));
						}
						break;					
					case KMIP.TAG_INITIALIZATION_VECTOR: // Initialization Vector
						if (Utilities.writeValue(this.initializationVector, tag)) {
							this.initializationVector = o.getDataOctetString(tag);
						}
						break;	
					case KMIP.TAG_DERIVATION_DATA: // Derivation Data
						if (Utilities.writeValue(this.derivationData, tag)) {
							this.derivationData = o.getDataOctetString(tag);
						}
						break;	
					case KMIP.TAG_SALT: // Salt
						if (Utilities.writeValue(this.salt, tag)) {
							this.salt = o.getDataOctetString(tag);
						}
						break;	
					case KMIP.TAG_ITERATION_COUNT: // Iteration Count
						if (Utilities.writeValue(this.iterationCount, tag)) {
							this.iterationCount = o.getDataInteger(tag);
						}
						break;			
					default:
						// Any tag not listed above is reported under the Derivation Parameters
						// field name, so its handling follows the configuration.
						handleUnrecognized(context, o, KMIPText.getFieldName("KMIPText.FIELD_DERIVATION_PARAMETERS"));
						break;
					}
					
					
				}
			}
		}		
	}

	/**
	 * Get this DerivationParameters element as a KMIP structure. This method is used by the KMIP engine to get the
	 * binary representation of this element. Only non-null parameters will be inserted into the returned KMIP structure.
	 */
	public KMIPDataStruct getKMIPDataTypeObject() {
		KMIPDataStruct s = new KMIPDataStruct(KMIP.TAG_DERIVATION_PARAMETERS);
		if (this.cryptographicParameters != null) {
			KMIPDataStruct cryptoStruct = cryptographicParameters.getKMIPData();
			// The structure from getKMIPData is re-tagged so that it appears as Cryptographic
			// Parameters inside this structure.
			cryptoStruct.setTag(KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS);
			s.add(cryptoStruct);
		}
		// The fields are added in a fixed order after the cryptographic parameters: initialization
		// vector, derivation data, salt, iteration count.
		s.add(this.initializationVector);
		s.add(this.derivationData);
		s.add(this.salt);
		s.add(this.iterationCount);
		return s;
	}
	
	/**
	 * Get this DerivationParameters element string representation.
	 */
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();
		sb.append("KMIPDerivationParameters"); 
		sb.append(" { ");
		if (this.cryptographicParameters != null) {
			sb.append(Utilities.getVariableValueAsString(KMIP.TAG_CRYPTOGRAPHIC_PARAMETERS,cryptographicParameters.getKMIPData(),""));
		}
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_INITIALIZATION_VECTOR,this.initializationVector));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_DERIVATION_DATA,this.derivationData));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_SALT,this.salt));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_ITERATION_COUNT,this.iterationCount));
		
		sb.append(" } ");
		return sb.toString();
	}
	
	// *******************************************************
	// * GETTERS
	// *******************************************************
	
	/**
	 * @return the iterationCount
	 */
	public KMIPDataInteger getIterationCount() {
		return iterationCount;
	}

	/**
	 * @return the initializationVector
	 */
	public KMIPDataOctetString getInitializationVector() {
		return initializationVector;
	}

	/**
	 * @return the derivationData
	 */
	public KMIPDataOctetString getDerivationData() {
		return derivationData;
	}

	/**
	 * @return the salt
	 */
	public KMIPDataOctetString getSalt() {
		return salt;
	}

	/**
	 * @return the cryptographicParameters
	 */
	public CryptographicParameters getCryptographicParameters() {
		return cryptographicParameters;
	}

	// *******************************************************
	// * OVERRIDDEN OBJECT METHODS
	// *******************************************************
	
	public String toString(int level) {

		try {
			// Renders the full structure at the given indentation level. On any exception, the
			// error is logged and the one-line form is returned instead, so toString itself does
			// not throw.
			return Utilities.formatKMIPDataTypeObjectOutput(getKMIPDataTypeObject(), level);
		}
		catch (Exception e) {
			logger.error(Messages.getString("KMIPDerivationParameters.0"), e); //$NON-NLS-1$
			return this.toOnelineString();
		}
		
	}
	
	@Override
	public String toString() {
		// Level 0 is the outermost indentation.
		return toString(0);
	}

	
	// *******************************************************
	// * START KMIPPROTOCOLOBJECT IMPLEMENTATION
	// *******************************************************

	@Override
	public void checkInput() throws IllegalArgumentException {
	
	}

	@Override
	public void checkParsed() throws KMIPException {
	}

	@Override
	public void handleUnrecognized(ParsingContext context, KMIPDataTypeObject unknown, String object) throws KMIPException {
		// Passes the unknown element and the parent field name to ignoreUnknownFields on the
		// shared KMIPConfig instance. A KMIPException thrown there propagates out of the parsing
		// constructor.
		KMIPConfig config = KMIPConfig.getInstance();
		config.ignoreUnknownFields(context, unknown, object);
	}

	// *******************************************************
	// * END KMIPPROTOCOLOBJECT IMPLEMENTATION
	// *******************************************************
}
