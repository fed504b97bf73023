/*
 * Collects named SQL parameter values together with the order they were added, for package code
 * that binds them into prepared statements. Each addParam overload and addNullParam puts the value
 * into a HashMap keyed by name and appends the name to a list, so the map keeps one value per name
 * while the list keeps every add, duplicates included. The ordered iterators walk that list and
 * look each value up in the map, so binding order follows insertion order. Trace output and
 * toString mask values whose name Utils.isSecret flags.
 */
package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NamedParameters {
	private final static String className = NamedParameters.class.getName();
	private final  KMSDebug  debug = KMSDebug.getDebug();
	private final String category = "klmstoreapi";
	
	/**
	 * One entry per name; adding the same name again replaces the value here but still appends to
	 * orderedParamNames.
	 */
	Map<String, Object> params = null;  //parameter values by name
	/**
	 * Records every add in call order and drives both ordered iterators, getOrderedParameterNames
	 * and size().
	 */
	List<String> orderedParamNames = null; //to preserve the item ordering
	public NamedParameters() {
		params = new HashMap<String, Object>();
		orderedParamNames = new ArrayList<String>();
	}
	
	public void addParam(String columnName, String paramValue ) {
		final String methodName = "addParam(String, String)";
		// The value is replaced by asterisks in the trace when the column name is flagged secret,
		// so secrets stay out of debug logs.
		debug.entry(category, className, methodName, new Object[] { columnName, Utils.isSecret(columnName)?"******": paramValue});
		
		params.put(columnName, paramValue);
		orderedParamNames.add(columnName);
		
		debug.exit(category, className, methodName);
	}
	
	public void addParam(String columnName, BigDecimal paramValue) {
		final String methodName = "addParam(String, BigInteger)";
		debug.entry(category, className, methodName, new Object[]{columnName, paramValue });
		params.put(columnName, paramValue);
		orderedParamNames.add(columnName);
		
		debug.exit(category, className, methodName);
	}
	
	public void addParam(String columnName, int paramValue) {
		final String methodName = "addParam(String, int)";
		debug.entry(category, className, methodName, new Object[]{ columnName, paramValue } );
		params.put(columnName, paramValue);
		orderedParamNames.add(columnName);
		debug.exit(category, className, methodName);
	}
	
	public void addParam(String columnName, long paramValue) {
		final String methodName = "addParam(String, long)";
		debug.entry(category, className, methodName, new Object[]{columnName, paramValue });
		params.put(columnName, paramValue);
		orderedParamNames.add(columnName);
		debug.exit(category, className, methodName);
	}
	
	public void addParam(String columnName, Timestamp paramValue) {
		final String methodName = "addParam(String,  java.sql.Timestamp)";
		debug.entry(category, className, methodName, new Object[]{columnName, 
			paramValue});
		params.put(columnName, paramValue);
		orderedParamNames.add(columnName);
		debug.exit(category, className, methodName);
	}
	
	public void addParam(String columnName, boolean paramValue) {
		final String methodName = "addParam(String,  boolean)";
		debug.entry(category, className, methodName, new Object[]{columnName, paramValue });
		params.put(columnName, paramValue);
		orderedParamNames.add(columnName);
		debug.exit(category, className, methodName);
		
	}
	
	public void addParam(String columnName, char[] paramValue) {
		final String methodName = "addParam(String,  char[])";
		debug.entry(category, className, methodName, 
				new Object[]{ columnName, Utils.isSecret(columnName) ? "******":  paramValue});
		params.put(columnName, paramValue);
		orderedParamNames.add(columnName);
		debug.exit(category, className, methodName);
	}
	
	public void addParam(String columnName, byte[] paramValue) {
		final String methodName = "addParam(String,  byte[])";
		debug.entry(category, className, methodName, 
				new Object[]{ columnName, Utils.isSecret(columnName)? "******": paramValue});
		params.put(columnName, paramValue);
		orderedParamNames.add(columnName);
		debug.exit(category, className, methodName);
	}
	
	public void addNullParam(String columnName) {
		final String methodName = "addNullParam(String)";
		debug.entry(category, className, methodName, 
				new Object[]{ columnName});
		// A null value is stored under the name, so getParamValue returns null for it just as for
		// an absent name; contains tells the two apart.
		params.put(columnName, null);
		orderedParamNames.add(columnName);
		debug.exit(category, className, methodName);
		
	}
	
	public Object getParamValue (String paramName) {
		final String methodName = "getParamValue (String)";
		debug.entry(category, className, methodName, new Object[]{ paramName});
		// The exit trace looks the value up separately from the return below and masks it for
		// secret names.
		debug.exit(category, className, methodName, new Object[]{Utils.isSecret(paramName) ? "******" : params.get(paramName)} );
		
		return params.get(paramName);
	}
	
	public int getSize(){
		final String methodName = "getSize";
		debug.entry(category, className, methodName);
		debug.exit(category, className, methodName, "param size="+params.size());
		
		return params.size();
	}
	
	//consumers of this class should not have access to the internal map from the outside
	//so, make this package private
	Map getMap() {
		// Returns the live map itself, so a put through it changes values without adding the name
		// to the ordered list.
		return params;
	}
	
	Iterator getOrderedNameIterator() {
		return new OrderedNameIterator();
	}

	public class OrderedNameIterator implements Iterator {
		/**
		 * The list iterator is taken when this object is created; adding a parameter while it is
		 * in use makes the fail-fast ArrayList iterator throw ConcurrentModificationException on
		 * the next call.
		 */
		private final java.util.Iterator iter = orderedParamNames.iterator();
		
		@Override
		public boolean hasNext() {
			return iter.hasNext();
		}

		@Override
		public String next() {
			return (String)iter.next();
		}
		
		@Override
		public void remove() {
			// Removal is not supported, so names and values stay exactly as added.
			throw new UnsupportedOperationException();
		}
	}
	
	Iterator getOrderedValueIterator() {
		return new OrderedValueIterator();
	}
	
	public class OrderedValueIterator implements Iterator {
		private final java.util.Iterator iter = orderedParamNames.iterator();
		
		@Override
		public boolean hasNext() {
			return iter.hasNext();
		}

		@Override
		public Object next() {
			String paramName = (String)iter.next();
			// For a name added twice, both positions return the latest value, because the map
			// holds only one value per name.
			return params.get(paramName);
		}
		
		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}
	}
	
	@Override
	public String toString() {
		StringBuffer buff = new StringBuffer();
		// Walks the map's keys in HashMap order, not insertion order, and lists each name once
		// even if it was added twice.
		java.util.Iterator iter = params.keySet().iterator();
		while (iter.hasNext()) {
			String paramName = (String)iter.next();
			Object paramValue = params.get(paramName);
			buff.append(paramName + ": ");
			if(Utils.isSecret(paramName)){   //secret values are not exposed in the string
				buff.append("******");
			}else{
				buff.append(paramValue);
			}
			if (iter.hasNext()) {
				buff.append("\n");
			}
		}
		
		return buff.toString();
	}
	
	/**
	 * Joins the ordered names with colons, for example UUID then VERSION gives "UUID:VERSION", and
	 * an empty list gives an empty string; SearchSQLFactory appends this to its SQL cache key, so
	 * the same names in a different order make a different key.
	 */
	public String getOrderedParameterNames() {
		final String methodName = "getOrdereParameterNames()";
		debug.entry(category, className, methodName);
		StringBuffer buff = new StringBuffer();
		java.util.Iterator iter = orderedParamNames.iterator();
		while (iter.hasNext()) {
			String paramName = (String)iter.next();
			buff.append(paramName);
			if (iter.hasNext()) {
				buff.append(":");
			}
		}
		debug.exit(category, className, methodName, buff.toString());
		return buff.toString();
	}
	
	/**
	 * Counts adds rather than distinct names: adding "A" twice makes size() return 2 while
	 * getSize() returns 1.
	 */
	public int size() {
		int size = 0;
		if (orderedParamNames != null) {
			size = orderedParamNames.size();
		}
		return size;
	}
	

	/**
	 * True also for names added through addNullParam.
	 */
	public boolean contains(String paramName) {
		return params.containsKey(paramName);
	}
}
