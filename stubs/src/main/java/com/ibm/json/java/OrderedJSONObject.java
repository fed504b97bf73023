// Stand-in for the JSON4J class com.ibm.json.java.OrderedJSONObject: a JSONObject that remembers the
// order its keys were put in and serialises them in that order.
package com.ibm.json.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class OrderedJSONObject extends JSONObject {

	private static final long serialVersionUID = 1L;

	private final List order = new ArrayList();

	public OrderedJSONObject() {
		super();
	}

	public static JSONObject parse(Reader reader) throws IOException {
		return new JSONParser(reader, true).parseTop();
	}

	public static JSONObject parse(String str) throws IOException {
		if (str == null) {
			throw new IOException("JSON text is null");
		}
		return parse(new StringReader(str));
	}

	public static JSONObject parse(InputStream is) throws IOException {
		return parse(new InputStreamReader(is, StandardCharsets.UTF_8));
	}

	@Override
	public Object put(Object key, Object value) {
		Object old = super.put(key, value);
		if (!order.contains(key)) {
			order.add(key);
		}
		return old;
	}

	@Override
	public Object remove(Object key) {
		order.remove(key);
		return super.remove(key);
	}

	@Override
	public void clear() {
		order.clear();
		super.clear();
	}

	/** The keys in the order they were first put. */
	public Iterator getOrder() {
		return new ArrayList(order).iterator();
	}

	List keyOrder() {
		return order;
	}
}
