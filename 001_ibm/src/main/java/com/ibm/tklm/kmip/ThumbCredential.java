package com.ibm.tklm.kmip;

import com.ibm.misc.BASE64Encoder;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Holds a certificate together with the thumbprint string of its public key.
 */
public class ThumbCredential {
	/**
	 * Set once in the constructor and returned unchanged by both toString and getValueAsString.
	 */
	private String thumbprintS;
	private Certificate thisCert;

	public ThumbCredential(Certificate cert) {
		this.thisCert = cert;
		this.thumbprintS = CredBuilder.getCredsAsThumbString(cert);
	}

	@Override
	public String toString() {
		return thumbprintS;
	}

	/** Returns the thumbprint as a prefixed base64 string. **/
	public String getValueAsString() {
		return thumbprintS;
	}

	/** Returns the certificate the thumbprint was built from. **/
	public Certificate getValueAsCertificate() {
		return thisCert;
	}

	static class CredBuilder {
		public static final String EMPTY_S = "";
		public static final String DEFAULT_ALG = "SHA5";
		public static final String DEFAULT_PREFIX = "THUMB=";

		/**
		 * The object thumbprint generation is synchronized on.
		 */
		static Object SYNCH_OBJECT = new Object();

		public static String getCredsAsThumbString(SSLSocket sSocket,
				MessageDigest md) {
			return getCredsAsString(sSocket, md, DEFAULT_PREFIX);
		}

		public static String getCredsAsString(SSLSocket sSocket,
				MessageDigest md, String prefix) {
			String ans = EMPTY_S;
			// An invalid session gives the empty string.
			SSLSession session = sSocket.getSession();
			if (session.isValid()) {
				Certificate[] certs = null;
				try {
					certs = session.getPeerCertificates();
				} catch (Exception e) {
					// peer certificates are not available; return what we have
					return ans;
				}
				// Only the first peer certificate is used for the thumbprint.
				Certificate peerCert = certs[0];
				PublicKey pk = peerCert.getPublicKey();

				BASE64Encoder be = new BASE64Encoder();
				// The digest is reset first so that leftover input from earlier use does not
				// change the result.
				md.reset();
				byte[] thumbprint = md.digest(pk.getEncoded());
				// A null prefix yields the bare base64 digest.
				if (prefix != null) {
					ans = prefix;
				}
				ans = ans + be.encode(thumbprint);
			}
			return ans;
		}

		// get the MessageDigest instance for the algorithm.
		public static MessageDigest getCredDigester(String alg) {
			MessageDigest md = null;
			// A null algorithm falls back to DEFAULT_ALG.
			if (alg == null) {
				alg = DEFAULT_ALG;
			}
			try {
				md = MessageDigest.getInstance(alg); // get the instance for
														// this algorithm
			} catch (NoSuchAlgorithmException nsae) {
				// The algorithm is not supported; null is returned
			}
			// Returns null when the algorithm is unavailable, so callers that use the result
			// directly will fail.
			return md;
		}

		/**
		 * This generates the string representation of the thumbprint of a
		 * certificate.
		 */
		public static String getCredsAsString(Certificate peerCert,
				MessageDigest md, String prefix) {
			String ans = EMPTY_S;
			PublicKey pk = peerCert.getPublicKey();

			BASE64Encoder be = new BASE64Encoder();
			md.reset();
			byte[] thumbprint = md.digest(pk.getEncoded());
			if (prefix != null) {
				ans = prefix;
			}
			ans = ans + be.encode(thumbprint);
			return ans;
		}

		/**
		 * This generates the string representation of the thumbprint of a
		 * certificate, synchronized on SYNCH_OBJECT.
		 */
		public static String getCredsAsThumbString(Certificate cert) {
			String ans = null;
			// The digest is obtained and used while holding SYNCH_OBJECT, so callers run one at a
			// time.
			synchronized (SYNCH_OBJECT) {
				MessageDigest md = getCredDigester(DEFAULT_ALG);
				ans = getCredsAsString(cert, md, DEFAULT_PREFIX);
			}
			return ans;
		}

		private CredBuilder() {
			// To prevent instantiation
		}
	}

}
