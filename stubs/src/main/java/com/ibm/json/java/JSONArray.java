// Stand-in for the JSON4J class com.ibm.json.java.JSONArray: an ArrayList of JSON values that
// serialises itself (JSONWriter in this package).
package com.ibm.json.java;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class JSONArray extends ArrayList implements JSONArtifact {

	private static final long serialVersionUID = 1L;

	public JSONArray() {
		super();
	}

	@Override
	public boolean add(Object o) {
		JSONObject.checkValue(o);
		return super.add(o);
	}

	@Override
	public void add(int index, Object o) {
		JSONObject.checkValue(o);
		super.add(index, o);
	}

	@Override
	public boolean addAll(Collection c) {
		for (Object o : c) {
			JSONObject.checkValue(o);
		}
		return super.addAll(c);
	}

	@Override
	public boolean addAll(int index, Collection c) {
		for (Object o : c) {
			JSONObject.checkValue(o);
		}
		return super.addAll(index, c);
	}

	@Override
	public Object set(int index, Object o) {
		JSONObject.checkValue(o);
		return super.set(index, o);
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
