// Part of the JSON4J stand-in (com.ibm.json.java): reads JSON text into JSONObject/JSONArray values;
// integers become Long (also 0x.. hex and 0.. octal forms), other numbers Double.
package com.ibm.json.java;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;

@SuppressWarnings("unchecked")
class JSONParser {

	private final PushbackReader in;
	private final boolean ordered;

	JSONParser(Reader reader, boolean ordered) {
		this.in = new PushbackReader(reader, 2);
		this.ordered = ordered;
	}

	JSONObject parseTop() throws IOException {
		int c = skipSpace();
		if (c != '{') {
			throw error("Expecting '{' at start of JSON text", c);
		}
		JSONObject o = readObject();
		c = skipSpace();
		if (c != -1) {
			throw error("Unexpected text after the JSON object", c);
		}
		return o;
	}

	private IOException error(String msg, int c) {
		return new IOException(msg + (c == -1 ? " (end of text)" : " (found '" + (char) c + "')"));
	}

	private int skipSpace() throws IOException {
		int c;
		do {
			c = in.read();
		} while (c != -1 && Character.isWhitespace(c));
		return c;
	}

	/** Reads the members of an object whose '{' has been read. */
	private JSONObject readObject() throws IOException {
		JSONObject o = ordered ? new OrderedJSONObject() : new JSONObject();
		int c = skipSpace();
		if (c == '}') {
			return o;
		}
		while (true) {
			if (c != '"' && c != '\'') {
				throw error("Expecting a string key", c);
			}
			String key = readString(c);
			c = skipSpace();
			if (c != ':') {
				throw error("Expecting ':' after key", c);
			}
			o.put(key, readValue(skipSpace()));
			c = skipSpace();
			if (c == '}') {
				return o;
			}
			if (c != ',') {
				throw error("Expecting ',' or '}'", c);
			}
			c = skipSpace();
		}
	}

	/** Reads the elements of an array whose '[' has been read. */
	private JSONArray readArray() throws IOException {
		JSONArray a = new JSONArray();
		int c = skipSpace();
		if (c == ']') {
			return a;
		}
		while (true) {
			a.add(readValue(c));
			c = skipSpace();
			if (c == ']') {
				return a;
			}
			if (c != ',') {
				throw error("Expecting ',' or ']'", c);
			}
			c = skipSpace();
		}
	}

	private Object readValue(int c) throws IOException {
		switch (c) {
		case '{':
			return readObject();
		case '[':
			return readArray();
		case '"':
		case '\'':
			return readString(c);
		case -1:
			throw error("Unexpected end of JSON text", c);
		default:
			if (c == '-' || c == '+' || c == '.' || (c >= '0' && c <= '9')) {
				return readNumber(c);
			}
			String word = readWord(c);
			if ("true".equals(word)) {
				return Boolean.TRUE;
			}
			if ("false".equals(word)) {
				return Boolean.FALSE;
			}
			if ("null".equals(word)) {
				return null;
			}
			throw new IOException("Unexpected token: [" + word + "]");
		}
	}

	private String readWord(int c) throws IOException {
		StringBuilder sb = new StringBuilder();
		while (c != -1 && Character.isLetterOrDigit(c)) {
			sb.append((char) c);
			c = in.read();
		}
		if (c != -1) {
			in.unread(c);
		}
		if (sb.length() == 0) {
			throw error("Unexpected character", c);
		}
		return sb.toString();
	}

	private Number readNumber(int c) throws IOException {
		StringBuilder sb = new StringBuilder();
		while (c != -1 && (Character.isLetterOrDigit(c) || c == '-' || c == '+' || c == '.')) {
			sb.append((char) c);
			c = in.read();
		}
		if (c != -1) {
			in.unread(c);
		}
		String s = sb.toString();
		try {
			boolean neg = s.startsWith("-");
			String digits = (neg || s.startsWith("+")) ? s.substring(1) : s;
			if (digits.startsWith("0x") || digits.startsWith("0X")) {
				long v = Long.parseLong(digits.substring(2), 16);
				return Long.valueOf(neg ? -v : v);
			}
			if (digits.indexOf('.') >= 0 || digits.indexOf('e') >= 0 || digits.indexOf('E') >= 0) {
				return Double.valueOf(s);
			}
			if (digits.length() > 1 && digits.startsWith("0")) {
				long v = Long.parseLong(digits.substring(1), 8);
				return Long.valueOf(neg ? -v : v);
			}
			return Long.valueOf(Long.parseLong(digits) * (neg ? -1 : 1));
		} catch (NumberFormatException e) {
			throw new IOException("Invalid number: [" + s + "]", e);
		}
	}

	private String readString(int quote) throws IOException {
		StringBuilder sb = new StringBuilder();
		while (true) {
			int c = in.read();
			if (c == -1) {
				throw error("Unterminated string", c);
			}
			if (c == quote) {
				return sb.toString();
			}
			if (c != '\\') {
				sb.append((char) c);
				continue;
			}
			c = in.read();
			switch (c) {
			case 'b': sb.append('\b'); break;
			case 't': sb.append('\t'); break;
			case 'n': sb.append('\n'); break;
			case 'f': sb.append('\f'); break;
			case 'r': sb.append('\r'); break;
			case '0': sb.append('\0'); break;
			case 'u':
				char[] hex = new char[4];
				for (int i = 0; i < 4; i++) {
					int h = in.read();
					if (h == -1) {
						throw error("Bad \\u escape", h);
					}
					hex[i] = (char) h;
				}
				try {
					sb.append((char) Integer.parseInt(new String(hex), 16));
				} catch (NumberFormatException e) {
					throw new IOException("Bad \\u escape: [" + new String(hex) + "]", e);
				}
				break;
			case -1:
				throw error("Unterminated string", c);
			default:
				sb.append((char) c); // \" \\ \/ \'
			}
		}
	}
}
