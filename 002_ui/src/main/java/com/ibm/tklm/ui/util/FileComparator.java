/*
 * Orders JSON objects by their "name" string, lowercasing both; a missing name throws
 * NullPointerException.
 */
package com.ibm.tklm.ui.util;

import com.ibm.json.java.JSONObject;

import java.util.Comparator;

public class FileComparator implements Comparator {

  public int compare(Object o1, Object o2) {
    String d1 = (String)(((JSONObject) o1).get("name"));
    String d2 = (String)(((JSONObject) o2).get("name"));
    return d1.toLowerCase().compareTo(d2.toLowerCase());
  }
}
