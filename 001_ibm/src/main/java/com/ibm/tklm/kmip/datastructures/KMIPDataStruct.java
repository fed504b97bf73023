/*
 * Holds a tagged structure whose value is an ordered list of child data objects, forming the tree
 * that parsers and serializers build and walk. The list may be null: the list and varargs
 * constructors turn empty input into null, and add creates the list on first use and ignores null
 * children. equals and hashCode treat a null list and an empty list alike, and children are
 * compared by position. clone copies the tree by cloning each child.
 */
package com.ibm.tklm.kmip.datastructures;

import java.util.ArrayList;

public class KMIPDataStruct extends KMIPDataTypeObject {
	public static final byte TYPE = TYPE_STRUCTURE;
	private ArrayList<KMIPDataTypeObject> value;
	
	public KMIPDataStruct(int tag){
		super(tag);
	}
	
	public KMIPDataStruct(int tag,int size){
		super(tag);
		// The list starts empty but non-null, unlike the tag-only constructor. It still compares
		// equal to a null list.
		value = new ArrayList<KMIPDataTypeObject>(size);
	}
	
	//Be careful to use a deep clone of the list of objects if
	//this object might be modified because of this constructor
	public KMIPDataStruct(int tag, ArrayList<KMIPDataTypeObject> value){
		super(tag);
		// Empty input is stored as null, so getValue returns null rather than an empty list.
		if(value == null || value.size() == 0) {
			this.value = null;
		} else {
			this.value = value;
		}
	}
	
	public KMIPDataStruct(int tag, KMIPDataTypeObject... args){
		super(tag);
		if (args == null || args.length == 0) {
			this.value = null;
		} else {
			this.value = new ArrayList<KMIPDataTypeObject>();
			// Null arguments are dropped, and if every argument is null the value reverts to null.
			// For example, (tag, null, x) gives a one-child list holding x.
			for(int i = 0; i < args.length; i++) {
				if(args[i] != null)
					this.value.add(args[i]);
			}
			if(this.value.size() == 0) {
				this.value = null;
			}
		}
		
	}
	
	public void add(KMIPDataTypeObject dto) {
		if(dto != null) {
			if(this.value == null) {
				this.value = new ArrayList<KMIPDataTypeObject>();
			}
			this.value.add(dto);
		}
	}
	
	/**
	 * Accepts a list of any element type and keeps only the KMIPDataTypeObject elements, silently
	 * skipping nulls and other types. Capacity is reserved for the whole input even when some
	 * elements are skipped.
	 */
	public void addAll(ArrayList<?> dtos) {
		if(dtos != null) {
			int size = dtos.size();
			if(size > 0) {
				if(this.value == null) {
					this.value = new ArrayList<KMIPDataTypeObject>(size);
				} else {
					this.value.ensureCapacity(this.value.size() + size);
				}
				for(int i = 0; i < size; i++) {
					Object o = dtos.get(i);
					if(o instanceof KMIPDataTypeObject) {
						this.add((KMIPDataTypeObject)o);
					}
				}
			}
		}
	}
	
	@Override
	public byte getType() {
		return TYPE_STRUCTURE;
	}
	
	/**
	 * Returns the live list, or null when there are no children, so callers must handle null.
	 */
	public ArrayList<KMIPDataTypeObject> getValue() {
		return value;
	}
	
	@Override
	public int hashCode() {
		int hash = 3761 * this.tag; //prime
		// A null or empty list hashes to the tag part alone, since equals treats both as empty.
		if(value == null || value.isEmpty()) return hash;
		// ArrayList.hashCode combines the children's hashes in order, so reordering the children
		// changes the hash, matching the ordered comparison in equals.
		return hash + this.value.hashCode();
	}
	
	@Override
	public boolean equals(Object o) {
		if (super.equals(o) == false) {
			return false;
		}
		
		if (o == null || o instanceof KMIPDataStruct == false) {
			return false;
		}
		
		final KMIPDataStruct od = (KMIPDataStruct)o;
		
		//By contract an empty list as the value of a structure is treated the same as null
		if ((value == null || value.size() == 0) && (od.getValue() == null || od.getValue().size() == 0)) {
			return true;
		}
		
		final ArrayList<KMIPDataTypeObject> odAl = od.getValue();
		
		// After the both-empty case, a null list on either side or a length mismatch means
		// unequal.
		if (value == null || odAl == null || value.size() != odAl.size()) {
			return false;
		}
		
		// Children are compared by position, so the same children in a different order are
		// unequal.
		for(int i = 0; i < value.size(); i++) {
			if(value.get(i).equals(odAl.get(i)) == false) {
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public String getValueAsString() {
		// A null list prints as "Null", while an empty list prints as " {  } ".
		if (value == null) {
			return "Null";
		}
		
		StringBuilder buf = new StringBuilder();
		buf.append(" { "); //$NON-NLS-1$
		int size = value.size();
		for (int i = 0;i < size; i++) {
			if(i != 0)
				buf.append(" - "); //$NON-NLS-1$
			buf.append(value.get(i).toString());
		}
		buf.append(" } "); //$NON-NLS-1$
		return buf.toString();
	}

	@Override
	public KMIPDataStruct clone() {
		// Each child is cloned, so changes to the copy do not reach this structure. A structure
		// with no children clones to one with an empty non-null list, which still equals the
		// original. Null entries passed to add are dropped.
		int size = 0;
		if (value != null) size = value.size();
		
		KMIPDataStruct clone = new KMIPDataStruct(this.tag,size);

		KMIPDataTypeObject val;
		if (size > 0) {
			for(int i = 0; i < size; i++) {
				val = value.get(i);
				if (val != null) {
					clone.add(val.clone());
				} else {
					clone.add(null);
				}
			}
		} 
		
		return clone;
	}

}
