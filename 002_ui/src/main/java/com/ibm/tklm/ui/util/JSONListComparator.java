/*
 * Orders JSON objects by a chosen string field, comparing the two values after lowercasing both.
 */
package com.ibm.tklm.ui.util;

import com.ibm.json.java.JSONObject;

import java.util.Comparator;

public class JSONListComparator implements Comparator {
    
    /**
     * Defaults to "name", but the only constructor always overwrites it with its argument.
     */
    String field = "name";
    
    public JSONListComparator(String compareField) {
        this.field = compareField;
    }
    
    public int compare(Object o1, Object o2) {
        String d1 = (String) (((JSONObject) o1).get(this.field));
        String d2 = (String) (((JSONObject) o2).get(this.field));
        return d1.toLowerCase().compareTo(d2.toLowerCase());
    }
    
}
