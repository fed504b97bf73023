/*
 * Orders JSONObject elements in ascending order of an Integer-valued field named at construction.
 */
package com.ibm.tklm.server.api.rest;

import com.ibm.json.java.JSONObject;

import java.util.Comparator;

public class JSONListIntComparator implements Comparator {

	String field="name";
	
	public JSONListIntComparator(String compareField){
		field=compareField;
	}
    public int compare(Object obj1, Object obj2) { 
    	Integer d1=(Integer)((JSONObject) obj1).get(field);
    	Integer d2=(Integer)((JSONObject) obj2).get(field);
    	
        // Values must be Integer, not Long or another Number, or the cast fails. A missing field
        // gives null and a NullPointerException.
        return d1.compareTo(d2); }
}
