// Stand-in for the JSON4J class com.ibm.json.java.JSONObject: a HashMap of JSON values that parses
// and serialises itself (JSONParser, JSONWriter in this package).
package com.ibm.json.java;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class JSONObject extends HashMap implements JSONArtifact {

	private static final long serialVersionUID = 1L;

	public JSONObject() {
		super();
	}

	public static JSONObject parse(Reader reader) throws IOException {
		return new JSONParser(reader, false).parseTop();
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

	/** True for the types a JSON value may have: null, String, Boolean, Number, JSONObject, JSONArray. */
	public static boolean isValidObject(Object o) {
		return o == null || o instanceof String || o instanceof Boolean || o instanceof Number
				|| o instanceof JSONObject || o instanceof JSONArray;
	}

	static void checkValue(Object value) {
		if (!isValidObject(value)) {
			throw new IllegalArgumentException("Invalid type of value. Type: [" + value.getClass().getName()
					+ "] with value: [" + value + "]");
		}
	}

	@Override
	public Object put(Object key, Object value) {
		if (!(key instanceof String)) {
			throw new IllegalArgumentException("Key is not a String: [" + key + "]");
		}
		checkValue(value);
		return super.put(key, value);
	}

	@Override
	public void putAll(Map map) {
		for (Object o : map.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			put(e.getKey(), e.getValue());
		}
	}

	@Override
	public void serialize(OutputStream os) throws IOException {
		Writer w = new BufferedWriter(new OutputStreamWriter(os, StandardCharsets.UTF_8));
		new JSONWriter(w, false).write(this);
		w.flush();
	}

	@Override
	public String serialize() throws IOException {
		return serialize(false);
	}

	@Override
	public String serialize(boolean verbose) throws IOException {
		StringWriter sw = new StringWriter();
		new JSONWriter(sw, verbose).write(this);
		return sw.toString();
	}

	@Override
	public String toString() {
		try {
			return serialize(false);
		} catch (IOException e) {
			return "JSON Generation Error: [" + e + "]";
		}
	}
}
