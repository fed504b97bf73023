/*
 * Models a capability-information structure that adds two boolean capabilities to those inherited
 * from the parent class, and converts between this model and a generic tagged data tree. The
 * parsing constructor walks the children of a structure and stores each one in the field whose tag
 * it carries. Any tag it does not handle goes to handleUnrecognized. getKMIPDataTypeObject
 * rebuilds a structure from the fields, and equals and toOnelineString read the same nine fields.
 * The tag used for each field must match across the parsing switch, the setters, the default
 * constructor and toOnelineString.
 */
package com.ibm.tklm.kmip.baseobjects;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataBoolean;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.util.ArrayList;

import org.apache.log4j.Logger;

public class KMIPv14CapabilityInformation extends KMIPv13CapabilityInformation {
	private static Logger logger = Logger.getLogger(KMIPv14CapabilityInformation.class.getName());
 
	/**
	 * A null field means the capability is absent. getKMIPDataTypeObject then leaves it out,
	 * because KMIPDataStruct.add ignores nulls.
	 */
	protected KMIPDataBoolean batchUndoCapability;
	protected KMIPDataBoolean batchContinueCapability;

	/**
	 * A fresh object serializes both new capabilities as present with the value false. The
	 * inherited fields are left to the parent's no-argument constructor.
	 */
	public KMIPv14CapabilityInformation() {
		this.batchUndoCapability = new KMIPDataBoolean(4325625, false);
		this.batchContinueCapability = new KMIPDataBoolean(4325626, false);
	}

	/**
	 * Throws an invalid-field KMIPException when the input is null or is not a structure. A null
	 * child list leaves size at zero, so the loop is skipped. This constructor does not default
	 * the two new fields to false, so they stay null unless the input carries them.
	 */
	public KMIPv14CapabilityInformation(ParsingContext context, KMIPDataTypeObject information) throws KMIPException {

		if ( information == null ) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, KMIPText.getErrorStructureIsNull("Profile Information"));
		}

		if ( information.getType() != KMIPDataTypeObject.TYPE_STRUCTURE ){
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,"Profile Information is not of type structure");
		}

		KMIPDataStruct struct = (KMIPDataStruct)information;

		ArrayList<KMIPDataTypeObject> values = struct.getValue();

		KMIPDataTypeObject item;
		int tag;
		int i = 0,size = 0;

		if ( values != null ) size = values.size();

		while ( i < size ) {
			// The index advances before the null check, so a null child is skipped with a debug
			// log and does not stall the loop.
			item = values.get(i++);
			
			if ( item == null ) {
				logger.debug(KMIPText.getParsedObjectIsNullText());
				continue;
			}

			tag = item.getTag();

			// For example, a child tagged 4325625 is read with getDataBoolean into
			// batchUndoCapability. Each assignment happens only when Utilities.writeValue returns
			// true for the current field and tag, so that call decides whether a repeated tag
			// replaces an earlier value.
			switch (tag) {
			case 4325615: 
				if ( Utilities.writeValue(streamingCapability,tag) ) 
					streamingCapability = item.getDataBoolean(tag);
				break;
			case 4325616: 
				if ( Utilities.writeValue(asynchronousCapability,tag) )
					asynchronousCapability = item.getDataBoolean(tag);
				break;
			case 4325617: 
				if ( Utilities.writeValue(attestationCapability,tag) )
					attestationCapability = item.getDataBoolean(tag);	
				break;
			case 4325618: 
				if ( Utilities.writeValue(unwrapMode,tag) )
					unwrapMode = item.getDataEnum(tag);
				break;
			case 4325619: 
				if ( Utilities.writeValue(destroyAction,tag) )
					destroyAction = item.getDataEnum(tag);
				break;
			case 4325620: 
				if ( Utilities.writeValue(shreddingAlgorithm,tag) )
					shreddingAlgorithm = item.getDataEnum(tag);
				break;
			case 4325621: 
				if ( Utilities.writeValue(rngMode,tag) )
					rngMode = item.getDataEnum(tag);
				break;
			case 4325625: 
				if ( Utilities.writeValue(batchUndoCapability,tag) )
					batchUndoCapability = item.getDataBoolean(tag);
				break;
			case 4325626: 
				if ( Utilities.writeValue(batchContinueCapability,tag) )
					batchContinueCapability = item.getDataBoolean(tag);
				break;
			default:
				handleUnrecognized(context,item); 
				break;
			}
		}// while
	}

	/**
	 * A null argument clears the field, so the capability is dropped from the serialized structure
	 * and the getter returns null rather than false.
	 */
	public void setBatchUndoCapability(Boolean aBatchUndoCapability) {
		if ( aBatchUndoCapability == null ) this.batchUndoCapability = null;
		else this.batchUndoCapability = new KMIPDataBoolean( 4325625,aBatchUndoCapability);
	}

	public Boolean getBatchUndoCapability() {
		if ( batchUndoCapability != null ) return batchUndoCapability.getValue();
		return null;
	}

	public void setBatchContinueCapability(Boolean aBatchContinueCapability) {
		if ( aBatchContinueCapability == null ) this.batchContinueCapability = null;
		else this.batchContinueCapability = new KMIPDataBoolean( 4325626,aBatchContinueCapability);
	}

	public Boolean getBatchContinueCapability() {
		if ( batchContinueCapability != null ) return batchContinueCapability.getValue();
		return null;
	}

	@Override
	public KMIPDataTypeObject getKMIPDataTypeObject() {
		// Children are added in a fixed order, with the two new booleans before the enumerations,
		// which differs from the parser's tag order. Null fields are dropped by add, so the result
		// can hold fewer than nine children.
		KMIPDataStruct s = new KMIPDataStruct( 4325623 );

		s.add(streamingCapability);
		s.add(asynchronousCapability);
		s.add(attestationCapability);
		s.add(batchUndoCapability);
		s.add(batchContinueCapability);
		s.add(unwrapMode);
		s.add(destroyAction);
		s.add(shreddingAlgorithm);
		s.add(rngMode);

		return s;
	}

	/**
	 * Each of the nine fields is compared only when it is non-null on this object. A field that is
	 * null here is not checked against the other side.
	 */
	@Override
	public boolean equals(Object o) {
		if ( o == null ) return false;

		if ( o instanceof KMIPv14CapabilityInformation ) {
			KMIPv14CapabilityInformation other = (KMIPv14CapabilityInformation)o;

			if ( (this.streamingCapability != null) && !(this.streamingCapability.equals(other.streamingCapability)) ) 
				return false;
			if ( (this.asynchronousCapability != null) && !(this.asynchronousCapability.equals(other.asynchronousCapability)) ) 
				return false;
			if ( (this.attestationCapability != null) && !(this.attestationCapability.equals(other.attestationCapability)) ) 
				return false;
			if ( (this.unwrapMode != null) && !(this.unwrapMode.equals(other.unwrapMode)) ) 
				return false;
			if ( (this.destroyAction != null ) && !(this.destroyAction.equals(other.destroyAction)) ) 
				return false;
			if ( (this.shreddingAlgorithm != null) && !(this.shreddingAlgorithm.equals(other.shreddingAlgorithm)) ) 
				return false;
			if ( (this.rngMode != null) && !(this.rngMode.equals(other.rngMode)) ) 
				return false;
			if ( (this.batchUndoCapability != null) && !(this.batchUndoCapability.equals(other.batchUndoCapability)) ) 
				return false;
			if ( (this.batchContinueCapability != null) && !(this.batchContinueCapability.equals(other.batchContinueCapability)) ) 
				return false;
			return true;
		} 

		return false;
	}

	@Override
	public String toOnelineString() {
		StringBuilder sb = new StringBuilder();

		sb.append("KMIPv14CapabilityInformation");
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(4325615, streamingCapability));
		sb.append(Utilities.getVariableValueAsString(4325616, asynchronousCapability));
		sb.append(Utilities.getVariableValueAsString(4325617, attestationCapability));
		sb.append(Utilities.getVariableValueAsString(4325625, batchUndoCapability));
		sb.append(Utilities.getVariableValueAsString(4325626, batchContinueCapability));
		sb.append(Utilities.getVariableValueAsString(4325618, unwrapMode));
		sb.append(Utilities.getVariableValueAsString(4325619, destroyAction));
		sb.append(Utilities.getVariableValueAsString(4325620, shreddingAlgorithm));
		sb.append(Utilities.getVariableValueAsString(4325621, rngMode));
		sb.append(" } ");

		return sb.toString();
	}	
}
