/*
 * Compares raw Objects that must be JSONObject instances. Each call fetches the configured field,
 * casts it to String, and compares lower-cased copies.
 */
package com.ibm.tklm.server.api.rest;

import com.ibm.json.java.JSONObject;

import java.util.Comparator;

// sorts JSON objects by the given string field, ignoring case
public class JSONListComparator implements Comparator {

	/**
	 * Overwritten by the only constructor, so this "name" default is never used.
	 */
	String field="name";
	
	public JSONListComparator(String compareField){
		field=compareField;
	}
    public int compare(Object obj1, Object obj2) { 
    	String d1=(String)((JSONObject) obj1).get(field);
    	String d2=(String)((JSONObject) obj2).get(field);
    	
        // A missing field yields null and throws NullPointerException. "Beta" sorts after "alpha"
        // because both sides are lower-cased first.
        return d1.toLowerCase().compareTo(d2.toLowerCase()); }
}
