// Stand-in for the vendor JDK's com.ibm.security.util.DerOutputStream: collects DER output.
package com.ibm.security.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class DerOutputStream extends ByteArrayOutputStream {

	public DerOutputStream() {
		super();
	}

	/** Writes a SEQUENCE whose members are the given values. */
	public void putSequence(DerValue[] seq) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (DerValue v : seq)
			body.write(v.toByteArray());
		write(DerValue.tag_Sequence);
		DerValue.writeLength(this, body.size());
		body.writeTo(this);
	}
}
