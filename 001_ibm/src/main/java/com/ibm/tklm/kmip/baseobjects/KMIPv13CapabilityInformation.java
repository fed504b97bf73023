/*
 * Holds seven server capability fields, three booleans and four enumerations, and converts them to
 * and from a KMIP structure. A new instance starts from defaults, while the parsing constructor
 * starts with every field null and fills only those whose tags appear in the input, routing any
 * other tag to KMIPConfig. Setters replace a field with a freshly tagged wrapper or clear it on
 * null, and getters unwrap it, returning null when absent. getKMIPDataTypeObject and both text
 * forms read the same fields, and toString falls back to the one-line form if formatting fails.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPProtocolObject;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataBoolean;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPv13CapabilityInformation implements KMIPProtocolObject {
	private static Logger logger = Logger.getLogger(KMIPv13CapabilityInformation.class.getName());

	protected KMIPDataBoolean streamingCapability;	
	protected KMIPDataBoolean asynchronousCapability;
	protected KMIPDataBoolean attestationCapability;
	protected KMIPDataEnumeration unwrapMode;
	protected KMIPDataEnumeration destroyAction;
	protected KMIPDataEnumeration shreddingAlgorithm;
	protected KMIPDataEnumeration rngMode;
	
	public KMIPv13CapabilityInformation() {
		// Defaults: every boolean is false and every enumeration holds 1; each wrapper carries its
		// own tag, 4325615 through 4325621 in field order.
		streamingCapability = new KMIPDataBoolean(4325615, false);
		asynchronousCapability = new KMIPDataBoolean(4325616, false);
		attestationCapability = new KMIPDataBoolean(4325617, false);
		unwrapMode = new KMIPDataEnumeration(4325618, 1);
		destroyAction = new KMIPDataEnumeration(4325619, 1);
		shreddingAlgorithm = new KMIPDataEnumeration(4325620, 1);
		rngMode = new KMIPDataEnumeration(4325621, 1);
	}
	
	/**
	 * Does not run the no-argument constructor, so any capability missing from the input stays
	 * null rather than taking its default.
	 */
	public KMIPv13CapabilityInformation(ParsingContext context, KMIPDataTypeObject c) throws KMIPException {
		
		// A null or non-structure input fails with REASON_INVALID_FIELD before any field is
		// touched.
		if (c == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorStructureIsNull("Profile Information"));
		}
		if (c.getType() != KMIPDataTypeObject.TYPE_STRUCTURE) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Profile Information is not of type structure");
		}
		
		KMIPDataStruct s = (KMIPDataStruct) c;
		ArrayList<KMIPDataTypeObject> v = s.getValue();
		int index = 0;
		int size = 0;
		KMIPDataTypeObject o;
		// A structure whose child list is null is treated as empty: size stays 0, the loop never
		// runs and all fields remain null.
		if (v != null)
			size = v.size();
		while (index < size) {
			o = v.get(index++);
			// Null children are logged and skipped instead of failing the whole structure.
			if (o == null) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}
			int tag = o.getTag();
			switch (tag) {
			case 4325615: 
				// Each known tag is stored only when Utilities.writeValue allows it for the
				// field's current value and that tag, and the value is read with the getter
				// matching the field's type.
				if (Utilities.writeValue(streamingCapability, tag)) {
					streamingCapability = o.getDataBoolean(tag);
				}
				break;
			case 4325616: 
				if (Utilities.writeValue(asynchronousCapability, tag)) {
					asynchronousCapability  = o.getDataBoolean(tag);
				}
				break;						
			case 4325617: 
				if (Utilities.writeValue(attestationCapability, tag)) {
					attestationCapability = o.getDataBoolean(tag);
				}
				break;
			case 4325618: 
				if (Utilities.writeValue(unwrapMode, tag)) {
					unwrapMode = o.getDataEnum(tag);
				}
				break;			
			case 4325619: 
				if (Utilities.writeValue(destroyAction, tag)) {
					destroyAction = o.getDataEnum(tag);
				}
				break;					
			case 4325620: 
				if (Utilities.writeValue(shreddingAlgorithm, tag)) {
					shreddingAlgorithm = o.getDataEnum(tag);
				}
				break;							
			case 4325621: 
				if (Utilities.writeValue(rngMode, tag)) {
					rngMode = o.getDataEnum(tag);
				}
				break;					
			default: 
				// Any other tag is passed, with the label Capability Information, to
				// KMIPConfig.ignoreUnknownFields, and whatever that throws propagates out of this
				// constructor.
				handleUnrecognized(context, o);
			}
		}

	}

	/**
	 * Each setter rebuilds the wrapper with its fixed tag; null clears the field, so the getter
	 * returns null and equals no longer checks that field on this side.
	 */
	public void setStreamingCapability(Boolean aStreamingCapability) {
		if (aStreamingCapability == null) {
			streamingCapability = null;
		} else {
			streamingCapability = new KMIPDataBoolean(4325615, aStreamingCapability);
		}
	}

	public Boolean getStreamingCapability() {
		if (streamingCapability != null)
			return streamingCapability.getValue();
		return null;
	}	
	public void setAsynchronousCapability(Boolean aAsynchronousCapability) {
		if (aAsynchronousCapability == null) {
			asynchronousCapability = null;
		} else {
			asynchronousCapability = new KMIPDataBoolean(4325616, aAsynchronousCapability);
		}
	}

	public Boolean getAsynchronousCapability() {
		if (asynchronousCapability != null)
			return asynchronousCapability.getValue();
		return null;
	}
	public void setAttestationCapability(Boolean aAttestationCapability) {
		if (aAttestationCapability == null) {
			attestationCapability = null;
		} else {
			attestationCapability = new KMIPDataBoolean(4325617, aAttestationCapability);
		}
	}

	public Boolean getAttestationCapability() {
		if (attestationCapability != null)
			return attestationCapability.getValue();
		return null;
	}
	public void setUnwrapMode(Integer aUnwrapMode) {
		if (aUnwrapMode == null) {
			unwrapMode = null;
		} else {
			unwrapMode = new KMIPDataEnumeration(4325618,aUnwrapMode);
		}
	}

	public Integer getUnwrapMode() {
		if (unwrapMode != null)
			return unwrapMode.getValue();
		return null;
	}
	public void setDestroyAction(Integer aDestroyAction) {
		if (aDestroyAction == null) {
			destroyAction = null;
		} else {
			destroyAction = new KMIPDataEnumeration(4325619,aDestroyAction);
		}
	}

	public Integer getDestroyAction() {
		if (destroyAction != null)
			return destroyAction.getValue();
		return null;
	}
	public void setShreddingAlgorithm(Integer aShreddingAlgorithm) {
		if (aShreddingAlgorithm == null) {
			shreddingAlgorithm = null;
		} else {
			shreddingAlgorithm = new KMIPDataEnumeration(4325620,aShreddingAlgorithm);
		}
	}

	public Integer getShreddingAlgorithm() {
		if (shreddingAlgorithm != null)
			return shreddingAlgorithm.getValue();
		return null;
	}
	public void setRngMode(Integer aRngMode) {
		if (aRngMode == null) {
			rngMode = null;
		} else {
			rngMode = new KMIPDataEnumeration(4325621,aRngMode);
		}
	}

	public Integer getRngMode() {
		if (rngMode != null)
			return rngMode.getValue();
		return null;
	}

	/**
	 * Builds structure 4325623 with the seven children in a fixed order: streaming, asynchronous,
	 * attestation, unwrap mode, destroy action, shredding algorithm, RNG mode. Each field is
	 * passed to add whether or not it is null.
	 */
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		
		KMIPDataStruct s = new KMIPDataStruct(4325623);
		s.add(streamingCapability);
		s.add(asynchronousCapability);
		s.add(attestationCapability);
		s.add(unwrapMode);
		s.add(destroyAction);
		s.add(shreddingAlgorithm);
		s.add(rngMode);

		return s;

	}

	/**
	 * Two absent octet strings count as equal, and one absent with one present as unequal;
	 * otherwise the byte contents are compared by Utilities.compareByteArray.
	 */
	protected boolean equals(KMIPDataOctetString o, KMIPDataOctetString a) {
		if (o == null)
			return a == null;
		if (a == null)
			return false;
		return Utilities.compareByteArray(o.getValue(), a.getValue());
	}

	protected boolean equals(KMIPDataEnumeration o, KMIPDataEnumeration a) {
		if (o == null)
			return a == null;
		if (a == null)
			return false;

		return o.getValue() == a.getValue();
	}

	/**
	 * Only fields that are non-null on this side are compared, so a null field here matches
	 * anything. Example: if this has rngMode null and every other field equals c's, the result is
	 * true whatever c.rngMode holds. Objects of any other type give false.
	 */
	public boolean equals(Object o) {
		if (o == null)
			return false;
		boolean eq = false;
		if (o instanceof KMIPv13CapabilityInformation) {
			KMIPv13CapabilityInformation c = (KMIPv13CapabilityInformation) o;
			if (streamingCapability != null) {
				if (!streamingCapability.equals(c.streamingCapability))
					return false;
			}
			if (asynchronousCapability != null) {
				if (!asynchronousCapability.equals(c.asynchronousCapability))
					return false;
			}
			if (attestationCapability != null) {
				if (!attestationCapability.equals(c.attestationCapability))
					return false;
			}
			if (unwrapMode != null) {
				if (! unwrapMode.equals(c.unwrapMode))
					return false;
			}	
			if (destroyAction != null) {
				if (! destroyAction.equals(c.destroyAction))
					return false;
			}
			if (shreddingAlgorithm != null) {
				if (! shreddingAlgorithm.equals(c.shreddingAlgorithm))
					return false;
			}						
			if (rngMode != null) {
				if (! rngMode.equals(c.rngMode))
					return false;
			}						
			eq = true;
		}
		return eq;

	}

	/**
	 * Built straight from the fields without building the structure, which is why toString can use
	 * it when formatting fails.
	 */
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();

		sb.append(KMIPv13CapabilityInformation.class.getSimpleName());
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(4325615,streamingCapability));
		sb.append(Utilities.getVariableValueAsString(4325616, asynchronousCapability));
		sb.append(Utilities.getVariableValueAsString(4325617, attestationCapability));
		sb.append(Utilities.getVariableValueAsString(4325618, unwrapMode));
		sb.append(Utilities.getVariableValueAsString(4325619, destroyAction));
		sb.append(Utilities.getVariableValueAsString(4325620, shreddingAlgorithm));
		sb.append(Utilities.getVariableValueAsString(4325621, rngMode));
		sb.append(" } ");

		return sb.toString();
	}

	public String toString() {
		return toString(0);
	}

	/**
	 * The level and the structure from getKMIPDataTypeObject go to
	 * Utilities.formatKMIPDataTypeObjectOutput. Any exception there is logged and the one-line
	 * text is returned instead, so formatting errors never escape toString.
	 */
	public String toString(int level) {
		try {
			return Utilities.formatKMIPDataTypeObjectOutput(
					this.getKMIPDataTypeObject(), level);
		} catch (Exception e) {
			logger.error("Error in KMIPv13CapabilityInformation.toString()", e);
			return this.toOnelineString();
		}
	}

	/**
	 * No field is required, so this check passes for any content, including all fields null.
	 */
	public void checkParsed() throws KMIPException {

	}

	protected void handleUnrecognized(ParsingContext context,
			KMIPDataTypeObject unknown) throws KMIPException {
		this.handleUnrecognized(context, unknown, "Capability Information");
	}

	public void checkInput() throws IllegalArgumentException {
		// KMIP exceptions from the check are reported as IllegalArgumentException
		try {
			// With checkParsed as written in this class, nothing is thrown here.
			checkParsed();
		} catch (KMIPException e) {
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * Every unrecognized element goes to the shared KMIPConfig instance together with the object
	 * label; no field of this object is changed.
	 */
	public void handleUnrecognized(ParsingContext context, KMIPDataTypeObject unknown, String object) throws KMIPException {
		KMIPConfig config = KMIPConfig.getInstance();
		config.ignoreUnknownFields(context, unknown, object);
	}
}
