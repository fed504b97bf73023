package com.ibm.tklm.keyserver.ekm.datacollection;

/**
 * Helpers for the key store information of the tape-drive key server.
 */
public class EKMKeyStoreInfoProvider {

	private EKMKeyStoreInfoProvider() {
	}

	/**
	 * The value as length big-endian bytes; the high bytes are dropped when the value needs more.
	 */
	public static byte[] LongToByteArray(long value, int length) {
		// A negative length throws NegativeArraySizeException. Length 0 gives an empty array.
		byte[] result = new byte[length];
		// For example, (0x1234, 3) gives {0x00, 0x12, 0x34}. The unsigned shift means lengths over
		// 8 are padded with leading zeros, even for negative values.
		for (int i = length - 1; i >= 0; i--) {
			result[i] = (byte) (value & 0xFF);
			value >>>= 8;
		}
		return result;
	}
}
