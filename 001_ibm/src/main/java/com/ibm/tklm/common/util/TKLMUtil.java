package com.ibm.tklm.common.util;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.websphere.security.auth.WSSubject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Principal;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.RSAKey;
import java.util.Properties;

import javax.security.auth.Subject;

/**
 * Where the server keeps its files, and small helpers used across the server. The config location
 * (the server root) is the system property tklm.config.root; under it are config/ (the properties
 * files), keystore/, data/ and logs/.
 */
public class TKLMUtil extends BaseTKLMUtil {

	public static final String CONFIG_ROOT_PROPERTY = "tklm.config.root";

	/** The server root: the config location. */
	public static final String TKLM_ROOT = getConfigLocation();

	/** The server configuration file, relative to the config location. */
	public static final String CONFIG_FILE = File.separator + "config" + File.separator + "SKLMConfig.properties";

	/** The replication configuration file, relative to the config location. */
	public static final String REPLICATION_CONFIG_FILE = File.separator + "config" + File.separator
			+ "ReplicationSKLMConfig.properties";

	public static final String TIP_PROPERTIES_FILE = File.separator + "config" + File.separator + "tip.properties";

	public static final String DATA_FOLDER = "data";

	public static final String LINE_SEP = System.getProperty("line.separator");

	private TKLMUtil() {
	}

	/**
	 * The config location: the system property tklm.config.root (the working directory when unset).
	 */
	public static String getConfigLocation() {
		// An empty property counts as unset.
		String root = System.getProperty(CONFIG_ROOT_PROPERTY);
		if (root == null || root.length() == 0) {
			root = System.getProperty("user.dir");
		}
		return root;
	}

	public static String getConfigFile() {
		// The location is read again on each call, so a later change to the system property shows
		// here but not in TKLM_ROOT, which is fixed when the class loads.
		return getConfigLocation() + CONFIG_FILE;
	}

	public static String getReplicationConfigFile() {
		return getConfigLocation() + REPLICATION_CONFIG_FILE;
	}

	/** The server configuration, initialized. */
	public static Config getConfig() throws KLMException {
		return Config.getInstance();
	}

	public static KMSDebug getDebug() {
		return KMSDebug.getDebug();
	}

	/**
	 * The installation properties (database name, instance, home) in config/tip.properties.
	 */
	public static Properties getTipProperties() throws IOException {
		Properties props = new Properties();
		// Throws FileNotFoundException when the file is absent. The stream is closed even when
		// loading fails.
		InputStream in = new FileInputStream(getConfigLocation() + TIP_PROPERTIES_FILE);
		try {
			props.load(in);
		} finally {
			in.close();
		}
		return props;
	}

	/**
	 * The user of the current request: the names of the caller subject's principals, else of the
	 * run-as subject's; null when there is neither.
	 */
	public static String getCallerId() throws KLMException {
		try {
			Subject subject = WSSubject.getCallerSubject();
			if (subject == null) {
				subject = WSSubject.getRunAsSubject();
			}
			if (subject == null) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			// Names are joined with no separator, in the set's iteration order. An empty principal
			// set gives an empty string, not null.
			for (Principal p : subject.getPrincipals()) {
				sb.append(p.getName());
			}
			return sb.toString();
		} catch (Exception e) {
			// Any failure, including one from the WebSphere security API, surfaces as a
			// KLMException.
			throw new KLMException(e);
		}
	}

	/** The folder under the config location that file paths given by users must lie in. */
	public static String getDataFolderPath() throws IOException {
		// The path is canonical so it can be compared with the canonical paths in
		// isFileWithinDataFolderPath.
		return new File(getConfigLocation(), DATA_FOLDER).getCanonicalPath();
	}

	/**
	 * True when the file is the data folder or lies below it, after resolving "..", links and
	 * relative paths.
	 */
	public static boolean isFileWithinDataFolderPath(File file) throws IOException {
		if (file == null) {
			return false;
		}
		String dataFolder = getDataFolderPath();
		String path = file.getCanonicalPath();
		// The separator check keeps a sibling such as "data2" from passing as being inside "data".
		return path.equals(dataFolder) || path.startsWith(dataFolder + File.separator);
	}

	public static String byteArrayToHexString(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		// Gives lower-case digits: {0x0A, (byte) 0xFF} gives "0aff". The 0xF masks drop the sign
		// extension of negative bytes.
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			sb.append(Character.forDigit((b >> 4) & 0xF, 16));
			sb.append(Character.forDigit(b & 0xF, 16));
		}
		return sb.toString();
	}

	public static byte[] hexStringToByteArray(String hex) {
		if (hex == null) {
			return null;
		}
		// An odd trailing digit is ignored, so "abc" gives the single byte 0xab. A pair that is
		// not hex throws NumberFormatException.
		int len = hex.length() / 2;
		byte[] bytes = new byte[len];
		for (int i = 0; i < len; i++) {
			// The cast keeps the low 8 bits, so "ff" becomes -1.
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return bytes;
	}

	/**
	 * Sets the certificate's algorithm from its public key (EC as ECDSA) and its length in bits:
	 * the modulus for RSA, the public value for DSA, the field size for EC.
	 */
	public static void setCertAlgAndLength(KLMCertificate klmCert, PublicKey pubKey) {
		// Nothing is set when either argument is null. For key types other than RSA, DSA and EC,
		// only the algorithm is set.
		if (klmCert == null || pubKey == null) {
			return;
		}
		String alg = pubKey.getAlgorithm();
		if ("EC".equals(alg)) {
			alg = "ECDSA";
		}
		klmCert.setAlgorithm(alg);
		if (pubKey instanceof RSAKey) {
			klmCert.setLength(Integer.valueOf(((RSAKey) pubKey).getModulus().bitLength()));
		} else if (pubKey instanceof DSAPublicKey) {
			klmCert.setLength(Integer.valueOf(((DSAPublicKey) pubKey).getY().bitLength()));
		} else if (pubKey instanceof ECKey) {
			// A P-256 key gives 256.
			klmCert.setLength(Integer.valueOf(((ECKey) pubKey).getParams().getCurve().getField().getFieldSize()));
		}
	}

	/**
	 * The KMIP cryptographic usage mask matching the certificate's key usage extension, or null when
	 * it has none.
	 */
	public static UsageMask computeUsageMask(X509Certificate cert) {
		// The indexes follow the X.509 KeyUsage bit order (0 is digitalSignature, 6 is cRLSign).
		// Bits 7 and 8 are not mapped, and the length checks allow a shorter array.
		boolean[] ku = cert == null ? null : cert.getKeyUsage();
		if (ku == null) {
			return null;
		}
		int mask = 0;
		if (ku.length > 0 && ku[0]) {
			mask |= 0x01 | 0x02; // digitalSignature: sign, verify
		}
		if (ku.length > 1 && ku[1]) {
			mask |= 0x400; // nonRepudiation: content commitment
		}
		if (ku.length > 2 && ku[2]) {
			mask |= 0x10 | 0x20; // keyEncipherment: wrap, unwrap key
		}
		if (ku.length > 3 && ku[3]) {
			mask |= 0x04 | 0x08; // dataEncipherment: encrypt, decrypt
		}
		if (ku.length > 4 && ku[4]) {
			mask |= 0x800; // keyAgreement
		}
		if (ku.length > 5 && ku[5]) {
			mask |= 0x1000; // keyCertSign: certificate sign
		}
		if (ku.length > 6 && ku[6]) {
			mask |= 0x2000; // cRLSign
		}
		return new UsageMask(new UsageMask.UsageMaskValue(mask));
	}
}
