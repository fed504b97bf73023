// Stand-in for the vendor JDK's com.ibm.crypto.provider.PBMParameterSpec (CMP password-based MAC parameters);
// holds its fields only: its one caller is not used by the program.
package com.ibm.crypto.provider;

import java.security.spec.AlgorithmParameterSpec;

import com.ibm.security.x509.AlgorithmId;

public class PBMParameterSpec implements AlgorithmParameterSpec {

	private final byte[] salt;
	private final AlgorithmId owf;
	private final int iterationCount;
	private final AlgorithmId mac;

	public PBMParameterSpec(byte[] salt, AlgorithmId owf, int iterationCount, AlgorithmId mac) {
		this.salt = salt.clone();
		this.owf = owf;
		this.iterationCount = iterationCount;
		this.mac = mac;
	}

	public byte[] getSalt() {
		return salt.clone();
	}

	public AlgorithmId getOwf() {
		return owf;
	}

	public int getIterationCount() {
		return iterationCount;
	}

	public AlgorithmId getMac() {
		return mac;
	}
}
