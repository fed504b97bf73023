// Stand-in for the JSON4J type com.ibm.json.java.JSONArtifact (the common type of JSONObject and
// JSONArray); the serialising work is done by JSONWriter in this package.
package com.ibm.json.java;

import java.io.IOException;
import java.io.OutputStream;

public interface JSONArtifact {

	void serialize(OutputStream os) throws IOException;

	String serialize() throws IOException;

	String serialize(boolean verbose) throws IOException;
}
