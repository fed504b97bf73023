// Part of the JSON4J stand-in (com.ibm.json.java): writes JSONObject/JSONArray values as JSON text,
// compact, or verbose (indented, keys sorted unless the object keeps its own order).
package com.ibm.json.java;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

@SuppressWarnings({ "rawtypes", "unchecked" })
class JSONWriter {

	private static final String INDENT = "    ";

	private final Writer out;
	private final boolean verbose;
	private int depth;

	JSONWriter(Writer out, boolean verbose) {
		this.out = out;
		this.verbose = verbose;
	}

	void write(Object value) throws IOException {
		if (value == null) {
			out.write("null");
		} else if (value instanceof JSONObject) {
			writeObject((JSONObject) value);
		} else if (value instanceof JSONArray) {
			writeArray((JSONArray) value);
		} else if (value instanceof String) {
			writeString((String) value);
		} else if (value instanceof Boolean) {
			out.write(value.toString());
		} else if (value instanceof Number) {
			writeNumber((Number) value);
		} else {
			throw new IOException("Attempting to serialize unserializable object: [" + value.getClass().getName() + "]");
		}
	}

	private void newLine() throws IOException {
		if (verbose) {
			out.write('\n');
			for (int i = 0; i < depth; i++) {
				out.write(INDENT);
			}
		}
	}

	private void writeObject(JSONObject o) throws IOException {
		List keys;
		if (o instanceof OrderedJSONObject) {
			keys = new ArrayList(((OrderedJSONObject) o).keyOrder());
		} else {
			keys = new ArrayList(o.keySet());
			if (verbose) {
				Collections.sort(keys);
			}
		}
		out.write('{');
		depth++;
		for (Iterator it = keys.iterator(); it.hasNext();) {
			Object key = it.next();
			newLine();
			writeString((String) key);
			out.write(verbose ? ": " : ":");
			write(o.get(key));
			if (it.hasNext()) {
				out.write(',');
			}
		}
		depth--;
		if (!keys.isEmpty()) {
			newLine();
		}
		out.write('}');
	}

	private void writeArray(JSONArray a) throws IOException {
		out.write('[');
		depth++;
		for (Iterator it = a.iterator(); it.hasNext();) {
			newLine();
			write(it.next());
			if (it.hasNext()) {
				out.write(',');
			}
		}
		depth--;
		if (!a.isEmpty()) {
			newLine();
		}
		out.write(']');
	}

	private void writeNumber(Number n) throws IOException {
		if ((n instanceof Double && (((Double) n).isNaN() || ((Double) n).isInfinite()))
				|| (n instanceof Float && (((Float) n).isNaN() || ((Float) n).isInfinite()))) {
			out.write("null");
		} else {
			out.write(n.toString());
		}
	}

	private void writeString(String s) throws IOException {
		out.write('"');
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '"': out.write("\\\""); break;
			case '\\': out.write("\\\\"); break;
			case '/': out.write("\\/"); break;
			case '\b': out.write("\\b"); break;
			case '\t': out.write("\\t"); break;
			case '\n': out.write("\\n"); break;
			case '\f': out.write("\\f"); break;
			case '\r': out.write("\\r"); break;
			case '\0': out.write("\\0"); break;
			default:
				if (c < 0x20 || c > 0x7E) {
					out.write(String.format("\\u%04X", (int) c));
				} else {
					out.write(c);
				}
			}
		}
		out.write('"');
	}
}
