/*
 * Adds KMIP 1.3 handling on top of the 1.2 service. It answers the extra Query fields (RNG
 * parameters, profiles, capabilities, validations and client registration methods) from static
 * tables built by init. It accepts protocol version 1.3, and it extends Locate with offset paging,
 * group-member handling and round-robin selection of default objects. It also keeps streaming Hash
 * state in a map keyed by correlation value. A static initializer reads interop switches from the
 * configuration, and isInterop chooses between one fixed production table set and interop test
 * tables picked by configuration strings or rotating cursors. init must run before query, locate
 * or hash, because it fills the tables and creates the state map.
 */
package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.DecryptResponse;
import com.ibm.tklm.common.vobjects.kmip.EncryptResponse;
import com.ibm.tklm.common.vobjects.kmip.Hashv12Response;
import com.ibm.tklm.common.vobjects.kmip.MACResponse;
import com.ibm.tklm.common.vobjects.kmip.SignResponse;
import com.ibm.tklm.common.vobjects.kmip.SignVerifyResponse;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPMessageExtension;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.attributes.CryptographicParametersv12;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.baseobjects.KMIPCredential;
import com.ibm.tklm.kmip.baseobjects.KMIPCredentialValue;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.baseobjects.KMIPv13CapabilityInformation;
import com.ibm.tklm.kmip.baseobjects.KMIPv13ProfileInformation;
import com.ibm.tklm.kmip.baseobjects.KMIPv13RngParameters;
import com.ibm.tklm.kmip.baseobjects.KMIPv13ValidationInformation;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.kmip.util.crypto.CryptographicState;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.net.InetAddress;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The tables and flags are static, so they are shared by every instance, and a later init call
 * replaces them for all instances; cryptoState is the one per-instance field declared here.
 */
public class KMIPv13Service extends KMIPv12Service implements
		KMIPv13ServiceInterface {
	private static Logger logger = Logger.getLogger(KMIPv13Service.class
			.getName());
	private static final String CLASS_NAME = "KMIPv13Service";
	/**
	 * Compared against the request header in isVersionSupported, so version 1.3 is accepted in
	 * addition to whatever the parent accepts.
	 */
	public final static KMIPProtocolVersion kmipv13 = new KMIPProtocolVersion(1,3);
	/**
	 * Production tables filled by the init methods when isInterop is false; the getters hand out
	 * these same objects rather than copies, so a caller that changes a returned list changes it
	 * for every later query.
	 */
	protected static ArrayList<KMIPv13RngParameters> rngs;
	protected static ArrayList<KMIPv13ValidationInformation> validations;
	protected static ArrayList<KMIPv13ProfileInformation> profiles;
	protected static KMIPv13CapabilityInformation capabilities;
	protected static int[] clientRegMethods;
	/**
	 * Configuration singleton, read in the static initializer below to set the interop switches.
	 */
	protected static Config sklmConfig;
	// Interop: Controls the return values of queryResponse API
	protected static boolean isInterop = false;

	// Interop:variables beginning with i are used exclusively by interoperation
	// testing
	protected static ArrayList<KMIPv13CapabilityInformation> iCapabilities;
	/**
	 * The Count fields give the initial capacity of the interop lists built in the init methods;
	 * an ArrayList grows past its initial capacity, so these values do not limit how many entries
	 * are added.
	 */
	protected static int iCapabilitiesCount = 2;
	protected static int iCapabilitiesCursor = 0;
	protected static ArrayList<ArrayList<KMIPv13RngParameters>> iRngs;
	protected static int iRngsCount = 5;
	protected static int iRngsCursor = 0;
	protected static ArrayList<ArrayList<KMIPv13ValidationInformation>> iValidations;
	protected static int iValidationsCount = 2;
	protected static int iValidationsCursor = 0;
	protected static ArrayList<ArrayList<KMIPv13ProfileInformation>> iProfiles;
	protected static int iProfilesCount = 3;
	protected static int iProfilesCursor = 0;
	protected static ArrayList<int[]> iClientRegMethods;
	/**
	 * Round-robin state for client registration methods: the getter hands out index cursor and
	 * advances it, wrapping to 0 once it reaches the count; with a count of 1 the cursor always
	 * yields index 0.
	 */
	protected static int iClientRegMethodsCount = 1;
	protected static int iClientRegMethodsCursor = 0;
	// Interop: Controls whether validation is returned by query or not
	protected static boolean validationSupportByServer;
	// Interop: Controls the profile type return by query. Values are
	// tape/server/all
	protected static String supportedProfileType;
	// Interop: Controls the capability values returned
	// Values are none/nobatch/batch
	protected static String supportedCapabilities;
	/**
	 * Set true only when SupportedCapabilities holds one of the three accepted words, so the
	 * getter never compares a null supportedCapabilities string.
	 */
	protected static boolean hasSupportedCapabilities = false;
	// Interop: Controls the RNG returned by query API
	protected static String supportedRNG;
	/**
	 * Set true only for one of the six accepted RNG names; when false, getSupportedRNGs falls back
	 * to interop list index 0.
	 */
	protected static boolean hasSupportedRNG = false;
	// Streaming hash states keyed by hex encoded correlation value
	protected HashMap<String, CryptographicState> cryptoState;

	static {
		// All configuration reads share one try block, so an exception at any step leaves that
		// flag and every later flag at its default, and the failure is logged at debug level only.
		try {
			sklmConfig = Config.getInstance();
			// verify that the interop configuration flag is set
			Object o = sklmConfig.get("KMIPInterop");

			// The instanceof test already rejects null; a value that is not a String, or any
			// string other than a case-insensitive "true", leaves isInterop false.
			if ((o != null) && (o instanceof String)
					&& ("true".equalsIgnoreCase(o.toString()))) {
				isInterop = true;
			}
			// read validation support from configuration file
			o = sklmConfig.get("ValidationSupportedByServer");
			// A missing or non-string value and any text other than "true" all give false, so
			// validation information is withheld unless it is explicitly enabled.
			if ((o != null) && (o instanceof String)) {
				if ("true".equalsIgnoreCase(o.toString()))
					validationSupportByServer = true;
				else
					validationSupportByServer = false;
			} else {
				validationSupportByServer = false;
			}

			// interop profile type is configurable
			o = sklmConfig.get("SupportedProfileType");
			// Unrecognized values leave supportedProfileType unset; the accepted value keeps its
			// original case because getSupportedProfiles compares it case-insensitively.
			if ((o != null) && (o instanceof String)) {
				if (("tape".equalsIgnoreCase(o.toString()))
						|| ("all".equalsIgnoreCase(o.toString()))
						|| ("server".equalsIgnoreCase(o.toString()))) {
					supportedProfileType = o.toString();
				}
			}
			// supported capabilities are configurable
			o = sklmConfig.get("SupportedCapabilities");
			// Accepted values are stored as written and also raise hasSupportedCapabilities; any
			// other value leaves both untouched.
			if ((o != null) && (o instanceof String)) {
				if (("none".equalsIgnoreCase(o.toString()))
						|| ("nobatch".equalsIgnoreCase(o.toString()))
						|| ("batch".equalsIgnoreCase(o.toString()))) {
					hasSupportedCapabilities = true;
					supportedCapabilities = o.toString();
				}
			}
			// RNG supported. Default is Unspecified
			o = sklmConfig.get("SupportedRNG");
			// The six accepted names match, in order, the six index choices made in
			// getSupportedRNGs.
			if ((o != null) && (o instanceof String)) {
				if (("unspecified".equalsIgnoreCase(o.toString()))
						|| ("ansix931".equalsIgnoreCase(o.toString()))
						|| ("fips1862".equalsIgnoreCase(o.toString()))
						|| ("drbghash".equalsIgnoreCase(o.toString()))
						|| ("drbgdualec".equalsIgnoreCase(o.toString()))
						|| ("drbgaes".equalsIgnoreCase(o.toString()))) {
					supportedRNG = o.toString();
					hasSupportedRNG = true;
				}
			}
		} catch (Exception e) {
			// Configuration failures do not stop class loading; the service continues with the
			// defaults already assigned to the fields.
			logger.debug("Could not get SKLM configuation information", e);
		}
	}

	/**
	 * Does no setup of its own; the tables and streaming state are built later by init, not here.
	 */
	public KMIPv13Service() throws KLMException {
		super();
	}

	/**
	 * Initializes the one or more compliance validations supported by the KMIP
	 * server
	 * 
	 * @param lpart
	 */
	protected void initValidations(Properties lpart) {
		// Interop mode builds two alternatives: index 0 is a list holding a single null entry, and
		// index 1 holds one filled-in validation. getSupportedValidations reads index 1 when
		// validation support is enabled.
		if (isInterop) {
			iValidations = new ArrayList<ArrayList<KMIPv13ValidationInformation>>(
					2);
			// case 1: return null validations to check for dynamic query
			// capabilities
			KMIPv13ValidationInformation x = null;
			ArrayList<KMIPv13ValidationInformation> a = new ArrayList<KMIPv13ValidationInformation>(
					1);
			a.add(x);
			iValidations.add(a);
			// case 2: return one valid validation
			// this is indexed by 1
			x = new KMIPv13ValidationInformation();
			// The numeric arguments are enumeration codes passed straight to the setters; the
			// certificate URI is formed by appending the identifier after a '#', so both fields
			// carry the same identifier.
			x.setValidationAuthorityType(2);
			x.setValidationAuthorityCountry("US");
			x.setValidationAuthorityUri("http://csrc.nist.gov/groups/STM/cmvp/");
			x.setValidationVersionMajor(2);
			x.setValidationType(3);
			x.setValidationLevel(1);
			String validationCeritificateIdentifier = "1747";
			x.setValidationCertificateIdentifier(validationCeritificateIdentifier);
			x.setValidationCertificateUri("http://csrc.nist.gov/groups/STM/cmvp/documents/140-1/1401val2012.htm#"
					+ validationCeritificateIdentifier);
			a = new ArrayList<KMIPv13ValidationInformation>(1);
			a.add(x);
			iValidations.add(a);
		} else {
			// Production mode keeps a single validation entry, built with the same field values as
			// the interop entry apart from the certificate identifier and its URI.
			validations = new ArrayList<KMIPv13ValidationInformation>(1);
			KMIPv13ValidationInformation x = new KMIPv13ValidationInformation();
			x.setValidationAuthorityType(2);
			x.setValidationAuthorityCountry("US");
			x.setValidationAuthorityUri("http://csrc.nist.gov/groups/STM/cmvp/");
			x.setValidationVersionMajor(2);
			x.setValidationType(3);
			x.setValidationLevel(1);
			String validationCeritificateIdentifier = "1993";
			x.setValidationCertificateIdentifier(validationCeritificateIdentifier);
			x.setValidationCertificateUri("http://csrc.nist.gov/groups/STM/cmvp/documents/140-1/1401val2013.htm#"
					+ validationCeritificateIdentifier);
			validations.add(x);
		}
	}

	/**
	 * Interop mode stores one array of four method codes inside a list, so that the round-robin
	 * getter can rotate among several arrays if more are added; production mode uses a plain
	 * two-element array.
	 */
	protected void initClientRegistrationMethods(Properties lpart) {
		if (isInterop) {
			iClientRegMethods = new ArrayList<int[]>(1);
			int[] a = { 3, 2, 4, 5 };
			iClientRegMethods.add(a);
		} else {
			clientRegMethods = new int[2];
			clientRegMethods[0] = 2/* Registered */;
			clientRegMethods[1] = 3/* Untrusted */;
		}
	}

	/**
	 * Initializes the Capabilities supported by the KMIP server
	 * 
	 * @param lpart
	 */
	protected void initCapabilities(Properties lpart) {
		// Two interop variants: index 0 has every capability flag false with destroy action 1, and
		// index 1 has every flag true with destroy action 2. getSupportedCapabilities maps "none"
		// to index 0 and "nobatch" to index 1.
		if (isInterop) {
			iCapabilities = new ArrayList<KMIPv13CapabilityInformation>(
					iCapabilitiesCount);
			// case 1: all capabilites false
			KMIPv13CapabilityInformation ci = null;
			ci = new KMIPv13CapabilityInformation();
			ci.setStreamingCapability(false);
			ci.setAsynchronousCapability(false);
			ci.setAttestationCapability(false);
			ci.setDestroyAction(1);
			ci.setRngMode(1);
			ci.setShreddingAlgorithm(1);
			ci.setUnwrapMode(1);
			iCapabilities.add(ci);
			// case 2: all capabilities true
			ci = new KMIPv13CapabilityInformation();
			ci.setAsynchronousCapability(true);
			ci.setStreamingCapability(true);
			ci.setAttestationCapability(true);
			ci.setDestroyAction(2);
			ci.setRngMode(1);
			ci.setShreddingAlgorithm(1);
			ci.setUnwrapMode(1);
			iCapabilities.add(ci);
		} else {
			// The production entry reports no asynchronous, streaming or attestation support; it
			// differs from both interop variants in its unwrap mode, which is 2 here instead of 1.
			capabilities = new KMIPv13CapabilityInformation();
			capabilities.setAsynchronousCapability(false);
			capabilities.setStreamingCapability(false);
			capabilities.setAttestationCapability(false);
			capabilities.setDestroyAction(2);
			capabilities.setRngMode(1);
			capabilities.setShreddingAlgorithm(1);
			capabilities.setUnwrapMode(2);
		}
	}

	/**
	 * Initializes the RNGs supported by the KMIP server
	 * 
	 * @param lpart
	 */
	protected void initRNGs(Properties lpart) {
		// Builds six lists, whose positions 0 to 5 line up with the configuration names
		// "unspecified" to "drbgaes" as mapped in getSupportedRNGs; the capacity of iRngsCount
		// only presizes the outer list.
		if (isInterop) {
			iRngs = new ArrayList<ArrayList<KMIPv13RngParameters>>(iRngsCount);
			// index 0: "unspecified"
			ArrayList<KMIPv13RngParameters> array = new ArrayList<KMIPv13RngParameters>(
					1);
			// The RNG parameter constructor takes eight positional values; here only the first is
			// set and the remaining seven are null, so this entry carries just its first field.
			array.add(new KMIPv13RngParameters(Integer.valueOf(1), null, null,
					null, null, null, null, null));
			iRngs.add(array);
			// index 1: "ansix931"
			array = new ArrayList<KMIPv13RngParameters>(1);
			array.add(new KMIPv13RngParameters(Integer.valueOf(5), Integer
					.valueOf(KMIP.ALGORITHM_AES), Integer.valueOf(256), null, null, null, null,
					null));
			iRngs.add(array);
			// index 2: "fips1862"
			array = new ArrayList<KMIPv13RngParameters>(1);
			array.add(new KMIPv13RngParameters(Integer.valueOf(2), null, null,
					Integer.valueOf(KMIP.HASHING_SHA1), null, null, Integer.valueOf(5), null));
			iRngs.add(array);
			// index 3: "drbghash", three DRBG entries
			array = new ArrayList<KMIPv13RngParameters>(3);
			array.add(new KMIPv13RngParameters(Integer.valueOf(3), Integer
					.valueOf(KMIP.ALGORITHM_HMAC_SHA256), null, null, Integer.valueOf(4),
					null, null, Boolean.valueOf(true)));
			array.add(new KMIPv13RngParameters(Integer.valueOf(3), Integer
					.valueOf(KMIP.ALGORITHM_HMAC_SHA1), null, null, Integer
					.valueOf(4), null, null, Boolean.valueOf(true)));
			array
					.add(new KMIPv13RngParameters(Integer.valueOf(3), null, null,
							Integer.valueOf(KMIP.HASHING_SHA256), Integer
									.valueOf(3), null, null,
							Boolean.valueOf(true)));
			iRngs.add(array);
			// index 4: "drbgdualec"
			array = new ArrayList<KMIPv13RngParameters>(1);
			array
					.add(new KMIPv13RngParameters(Integer.valueOf(3), null, null,
							Integer.valueOf(KMIP.HASHING_SHA256), Integer
									.valueOf(2), Integer
									.valueOf(KMIP.CURVES_P256), null, Boolean.valueOf(true)));
			iRngs.add(array);
			// index 5: "drbgaes"
			array = new ArrayList<KMIPv13RngParameters>(1);
			array.add(new KMIPv13RngParameters(Integer.valueOf(3), Integer
					.valueOf(KMIP.ALGORITHM_AES), Integer.valueOf(256), null, null,
					null, null, Boolean.valueOf(true)));
			iRngs.add(array);
		} else {
			// Production mode reports one RNG entry built like the third "drbghash" interop entry,
			// except that its final Boolean is false rather than true.
			rngs = new ArrayList<KMIPv13RngParameters>();
			rngs.add(new KMIPv13RngParameters(Integer.valueOf(3), null, null,
					Integer.valueOf(KMIP.HASHING_SHA256), Integer
							.valueOf(3), null, null, Boolean
							.valueOf(false)));
		}
	}

	/**
	 * Initializes the profiles supported by the KMIP server
	 * 
	 * @param lpart
	 */
	protected void initProfiles(Properties lpart) {
		// Three profile lists: index 0 for "tape", index 1 for "all" and index 2 for "server",
		// chosen in getSupportedProfiles by the configured profile type.
		if (isInterop) {
			iProfiles = new ArrayList<ArrayList<KMIPv13ProfileInformation>>(
					iProfilesCount);
			// case 1: "tape" profiles
			ArrayList<KMIPv13ProfileInformation> a = new ArrayList<KMIPv13ProfileInformation>(
					1);
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(10), null, null));
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(11), null, null));
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(12), null, null));
			iProfiles.add(a);
			// case 2: "all" server supported profiles
			a = new ArrayList<KMIPv13ProfileInformation>(50);

			a.add(new KMIPv13ProfileInformation(Integer.valueOf(1), null, null));
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(2), null, null));
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(5), null, null));
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(6), null, null));
			a
					.add(new KMIPv13ProfileInformation(Integer.valueOf(10),
							null, null));
			a
					.add(new KMIPv13ProfileInformation(Integer.valueOf(11),
							null, null));
			a
					.add(new KMIPv13ProfileInformation(Integer.valueOf(12),
							null, null));
			a
					.add(new KMIPv13ProfileInformation(Integer.valueOf(16),
							null, null));
			a
					.add(new KMIPv13ProfileInformation(Integer.valueOf(17),
							null, null));
			a
					.add(new KMIPv13ProfileInformation(Integer.valueOf(18),
							null, null));
			a
					.add(new KMIPv13ProfileInformation(Integer.valueOf(22),
							null, null));
			a
					.add(new KMIPv13ProfileInformation(Integer.valueOf(23),
							null, null));
			a
					.add(new KMIPv13ProfileInformation(Integer.valueOf(24),
							null, null));
			a
					.add(new KMIPv13ProfileInformation(Integer.valueOf(26),
							null, null));
			a
					.add(new KMIPv13ProfileInformation(Integer.valueOf(28),
							null, null));
			a
					.add(new KMIPv13ProfileInformation(Integer.valueOf(30),
							null, null));
			a
					.add(new KMIPv13ProfileInformation(Integer.valueOf(40),
							null, null));
			a
					.add(new KMIPv13ProfileInformation(Integer.valueOf(41),
							null, null));
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(42), null, null));
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(46), null, null));
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(47), null, null));
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(48), null, null));
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(52), null, null));
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(53), null, null));
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(54), null, null));
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(58), null, null));
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(59), null, null));
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(60), null, null));
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(64), null, null));
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(65), null, null));
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(66), null, null));
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(70), null, null));
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(71), null, null));
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(72), null, null));
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(76), null, null));
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(77), null, null));
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(78), null, null));
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(82), null, null));
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(83), null, null));
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(84), null, null));
			iProfiles.add(a);
			// case 3: "server" profiles, two of them carrying the server URI
			a = new ArrayList<KMIPv13ProfileInformation>(3);
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(1), null, null));
			// Fallback host text used when the local host name cannot be resolved. The resulting
			// URI joins the https scheme, the host, port 5696 and the servlet path, and the same
			// port is also passed separately as the third constructor argument.
			String uri = "SERVER-NAME";
			String protocolHttps = "https://";
			String rest = ":5696/tklm-kmip/KMIPServlet";
			try {
				uri = InetAddress.getLocalHost().getCanonicalHostName();
			} catch (Exception e) {
				logger.debug("Could not get local hostname", e);
			}
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(71),
					protocolHttps + uri + rest, Integer.valueOf(5696)));
			a.add(new KMIPv13ProfileInformation(Integer.valueOf(83),
					protocolHttps + uri + rest, Integer.valueOf(5696)));
			iProfiles.add(a);
		}
		else {
			// Holds the same profile identifiers as the interop "all" list except 52, 53, 54, 58,
			// 59 and 60, which are not added here.
			profiles = new ArrayList<KMIPv13ProfileInformation>();
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(1),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(2),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(5),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(6),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(10),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(11),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(12),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(16),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(17),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(18),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(22),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(23),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(24),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(26),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(28),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(30),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(40),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(41),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(42),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(46),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(47),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(48),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(64),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(65),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(66),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(70),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(71),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(72),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(76),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(77),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(78),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(82),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(83),
					null, null));
			profiles.add(new KMIPv13ProfileInformation(Integer.valueOf(84),
					null, null));
		}

	}

	@Override
	public void init(Properties lpart) throws Exception {
		// The parent is initialized first, so that inherited state used by locate and the crypto
		// operations exists before the 1.3 tables are built; the five table builders do not depend
		// on one another.
		super.init(lpart);

		logger.debug("Initializing KMIPv13Service");
		initProfiles(lpart);
		initRNGs(lpart);
		initCapabilities(lpart);
		initValidations(lpart);
		initClientRegistrationMethods(lpart);
		// A fresh map is created on every init, so calling init again drops any streaming hash
		// that is still in progress.
		cryptoState = new HashMap<String, CryptographicState>();

	}

	/**
	 * Returns the array itself, not a copy. In interop mode the read-and-advance of the shared
	 * cursor happens under a lock, so concurrent queries each get their own index; for example,
	 * with a count of 1, i becomes 0 and the cursor goes to 1 and is reset to 0.
	 */
	protected int[] getSupportedClientRegistrationMethods() {
		int[] a = null;
		if (isInterop) {
			int i;
			synchronized (getClass()) {
				i = iClientRegMethodsCursor++;
				if (iClientRegMethodsCursor >= iClientRegMethodsCount) {
					iClientRegMethodsCursor = 0;
				}
			}
			a = iClientRegMethods.get(i);
		} else {
			a = clientRegMethods;
		}
		return a;
	}

	/**
	 * In interop mode the result is null when the server is configured without validation support,
	 * so Query then sets a null validation list.
	 */
	protected ArrayList<KMIPv13ValidationInformation> getSupportedValidations() {

		ArrayList<KMIPv13ValidationInformation> array = null;

		if (isInterop) {
			if (validationSupportByServer) {
				// fetch the validation information enabled by configuration
				array = iValidations.get(1);
			} else {
				array = null;
			}

		} else {
			array = validations;
		}
		return array;
	}

	/**
	 * Chooses an interop list by the configured RNG name and defaults to index 0 when no valid
	 * name was configured; for example, "FIPS1862" in any letter case selects index 2.
	 */
	protected ArrayList<KMIPv13RngParameters> getSupportedRNGs() {
		ArrayList<KMIPv13RngParameters> array = null;
		if (isInterop) {
			int index = 0;
			if (hasSupportedRNG) {
				if ("unspecified".equalsIgnoreCase(supportedRNG)) {
					index = 0;
				} else if ("ansix931".equalsIgnoreCase(supportedRNG)) {
					index = 1;
				} else if ("fips1862".equalsIgnoreCase(supportedRNG)) {
					index = 2;
				} else if ("drbghash".equalsIgnoreCase(supportedRNG)) {
					index = 3;
				} else if ("drbgdualec".equalsIgnoreCase(supportedRNG)) {
					index = 4;
				} else if ("drbgaes".equalsIgnoreCase(supportedRNG)) {
					index = 5;
				}
			}
			array = iRngs.get(index);

		} else {
			array = rngs;
		}
		return array;
	}

	/**
	 * In interop mode the configured profile type picks list 0, 1 or 2; production mode always
	 * returns the static list built by initProfiles.
	 */
	protected ArrayList<KMIPv13ProfileInformation> getSupportedProfiles() {
		ArrayList<KMIPv13ProfileInformation> array = null;
		if (isInterop) {
			if (supportedProfileType.equalsIgnoreCase("tape")) {
				array = iProfiles.get(0);
			} else if (supportedProfileType.equalsIgnoreCase("all")) {
				array = iProfiles.get(1);
			} else if (supportedProfileType.equalsIgnoreCase("server")) {
				array = iProfiles.get(2);
			}
		} else {
			array = profiles;
		}
		return array;

	}

	protected KMIPv13CapabilityInformation getSupportedCapabilities() {
		KMIPv13CapabilityInformation c = null;
		if (isInterop) {
			// interop capabilities are not in a round robin fashion
			if (hasSupportedCapabilities) {
				if (supportedCapabilities.equalsIgnoreCase("none")) {
					c = iCapabilities.get(0);
				} else if (supportedCapabilities.equalsIgnoreCase("nobatch")) {
					c = iCapabilities.get(1);
				}
			}
		} else {
			c = capabilities;
		}
		return c;
	}

	/**
	 * Fills the response in two stages, because the inherited overload knows nothing of the
	 * 1.3-only fields.
	 */
	@Override
	public void query(QueryResponsev13 res, boolean operations,
			boolean objectTypes, boolean serverInformation,
			boolean applicationNamespaces, boolean extensionList,
			boolean extensionMap, boolean rngParameters,
			boolean validationInformation, boolean attestationTypes,
			boolean profileInformation, boolean capabilityInformation,
			boolean clientRegistrationMethods, KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException,
			KMIPPendingException {
		// The inherited overload fills operations, object types, server information, namespaces,
		// extensions and attestation types; it is not given the five 1.3-only flags, which are
		// handled below.
		query(res, operations, objectTypes, serverInformation,
				applicationNamespaces, extensionList, extensionMap,
				attestationTypes, context, ext);
		// Each 1.3 field is set only when the client asked for it, and the value comes from the
		// matching getter, which switches between production and interop tables.
		if (rngParameters) {
			res.setRngParameters(getSupportedRNGs());
		}
		if (profileInformation) {
			res.setProfileInformation(getSupportedProfiles());
		}
		if (capabilityInformation) {
			res.setCapabilityInformation(getSupportedCapabilities());
		}
		if (validationInformation) {
			res.setValidationInformation(getSupportedValidations());
		}
		if (clientRegistrationMethods) {
			res.setClientRegistrationMethods(getSupportedClientRegistrationMethods());
		}
	}

	@Override
	public boolean isVersionSupported(KMIPSessionContext context,
			KMIPMessage req) throws KMIPException {
		// The version is read before the parent check; if the parent accepts it, that answer wins,
		// and otherwise exact equality with 1.3 decides.
		KMIPProtocolVersion version = req.getHeader().getProtocolVersion();

		if (super.isVersionSupported(context, req)) {
			return true;
		}

		return kmipv13.equals(version);
	}

	// Applies offset and maximum items to the located identifiers
	protected void locateV13Subset(KMIPSessionContext context,
			KMIPMessageExtension ext, LocateResponsev13 res,
			String[] uuids, Integer maxItems, Integer offsetItems) {
		// With no matches, the uuid list is cleared but located items is not touched, so any value
		// a caller set before is kept.
		if ((uuids == null) || (uuids.length == 0)) {
			res.setUuids(null);
			return;
		}
		logger.debug(MessageFormat.format(
				"Matches: {0}, Offset: {1}, Max Items: {2}", uuids.length,
				offsetItems, maxItems));
		// Worked example: 10 matches, offset 3 and max 4 give start 3 and num 7, capped to 4, so
		// uuids[3] to uuids[6] are returned. An offset equal to the match count gives num 0 and an
		// empty array, while a larger offset returns null.
		int offset = offsetItems == null ? 0 : offsetItems.intValue();
		if (offset > uuids.length) {
			logger.debug("Offset larger than number of matches");
			res.setUuids(null);
			return;
		}
		int start = offset;
		int num = uuids.length - offset;
		if ((maxItems != null) && (maxItems.intValue() < num)) {
			num = maxItems.intValue();
		}
		// Located items always reports the total match count before paging, so a client can tell
		// how many pages exist.
		res.setLocatedItems(uuids.length);
		// When neither offset nor maximum trims anything, the caller's array is passed through
		// without copying.
		if ((offset == 0) && (num == uuids.length)) {
			res.setUuids(uuids);
		} else {
			String[] newUuids = new String[num];
			for (int i = 0; i < num; i++) {
				newUuids[i] = uuids[(start + i)];
			}
			res.setUuids(newUuids);
		}
	}

	/**
	 * Runs the 1.3 Locate logic. It first handles special credentials, then applies the group
	 * rules (the "default" group, Fresh and Object Group Member), and then searches either broadly
	 * or for a single given unique identifier. The matches then go through storage-status
	 * filtering, round robin and paging in locateV13Process.
	 */
	protected void locateV13Synchronous(KMIPSessionContext context,
			KMIPMessageExtension ext, LocateResponsev13 res,
			Integer maxItems, Integer storageStatusMask,
			Integer objectGroupMember, KMIPAttribute[] attributes,
			Integer offset) throws KMIPException {
		String METHOD = "locateV13Synchronous KMIPSessionContext,KMIPMessageExtension,LocateResponsev13,maxItems,storageStatusMask,objectGroupMember,attributes,offset";
		debug.entry("kmipserver", CLASS_NAME, METHOD);

		// Critical extensions are refused before any lookup, so no lookup work is done for such
		// requests.
		rejectCriticalMessageExtension(context, ext);

		AttributeContainer ac = new AttributeContainer(attributes,
				customAttributeTTLVPrefix);

		// Compares the session credential with the first and second entries of the inherited
		// upnUsers and deviceUsers lists, and checks the list size first so that get(1) cannot go
		// out of range.
		KMIPCredential cp = context.getCredential();
		if (cp != null) {
			if (((upnUsers.size() >= 1) && (pocCheckCredential(
					(KMIPCredentialValue) upnUsers.get(0), cp)))
					|| ((deviceUsers.size() >= 1) && (pocCheckCredential(
							(KMIPCredentialValue) deviceUsers.get(0), cp)))) {
				// This is ClientA
				if ((attributes.length == 1) && ("State".equals(attributes[0].getName()))) {
					int sta = attributes[0].getValueDataEnumeration().getValue();
					if (sta == KMIP.STATE_DESTROYED) {
						// Requesting destroyed objects
						Set<String> s = destroyDates.keySet();
						Iterator<String> i = s.iterator();
						// Identifiers are taken from the key set of destroyDates in iteration
						// order; the uuids and count set here are then replaced by
						// locateV13Subset, which applies the offset and maximum.
						String[] uuids = new String[s.size()];
						for (int j = 0; j < uuids.length; j++) {
							uuids[j] = i.next();

						}
						res.setUuids(uuids);
						res.setLocatedItems(uuids.length);
						locateV13Subset(context, ext, res, uuids, maxItems, offset);
						return;
					}
				}

			} else if (((upnUsers.size() >= 2) && (pocCheckCredential(
					(KMIPCredentialValue) upnUsers.get(1), cp)))
					|| ((deviceUsers.size() >= 2) && (pocCheckCredential(
							(KMIPCredentialValue) deviceUsers.get(1), cp)))) {
				// This is ClientB
				logger.debug("Returning no matches for ClientB");
				res.setUuids(null);
				res.setLocatedItems(0);
				return;
			}
		}
		
		String[] objectGroup = ac.getObjectGroup();
		String fresh = ac.getFresh();
		// The value -1 marks an unspecified group member. onTheFly and tklmCreate both start
		// false, so the else block below is the path that runs.
		int objectGroupMemberAttributeValue = -1; // Unspecified
		boolean onTheFly = false;
		boolean tklmCreate = false;
		if (tklmCreate || onTheFly) {
			//already set
		} else {
			if (objectGroupMember != null) {
				objectGroupMemberAttributeValue = objectGroupMember.intValue();
			}
			// For a lone "default" group, each attribute present must fit an AES key of length
			// 256, of symmetric key type, with the usage derived from code 12; any mismatch
			// returns no matches. Each attribute that is present and passes raises validation by
			// one.
			if (objectGroup != null && objectGroup.length == 1 && "default".equals(objectGroup[0])){
				//KMIP 1.1 on-the-fly support
				logger.debug("KMIP v1.1 on-the-fly object creation");
				int validation = 0;
				String ca = ac.getAlgorithm();
				if (ca != null && !AdapterUtilities.getCryptographicAlgorithm(KMIP.ALGORITHM_AES).equals(ca) ) {
					logger.error(MessageFormat.format("Invalid algorithm specified for group locate from 'default' group: {0}", ca));
					res.setUuids(null);
					res.setLocatedItems(0);
					return;
				}
				if (ca != null)
					validation++;
				
				int cl = ac.getLength();
				if (cl != -1 && cl != 256) {
					logger.error(MessageFormat.format("Invalid cryptographic length specified for group locate from 'default' group: {0}", cl));
					res.setUuids(null);
					res.setLocatedItems(0);
					return;				
				}
				if (cl != -1)
					validation++;

				ObjectType.ObjectTypes objectType = ac.getObjectType();
				if (objectType != null && !ObjectType.ObjectTypes.SYMMETRIC_KEY.equals(objectType)) {
					logger.error(MessageFormat.format("Invalid object type specified for group locate from 'default' group: {0}", objectType));
					res.setUuids(null);
					res.setLocatedItems(0);
					return;					
				}
				if (objectType != null)
					validation++;
				
				String usage = ac.getUsageAsString();
				if (usage != null && !LObject.getUsagefromString(AdapterUtilities.getUsage(12)).equals(usage)) {
					logger.error(MessageFormat.format("Invalid cryptographic usage mask specified for group locate from 'default' group: {0}", usage));
					res.setUuids(null);
					res.setLocatedItems(0);
					return;					
				}
				if (usage != null)
					validation++;
				
				KMIPAttribute[] kas = ac.getOriginalAttributes();
				// Compares the number of recognized attributes with the number sent. For example,
				// an algorithm and a length given as the only two attributes give validation 2 and
				// length 2, so the request goes on to on-the-fly handling.
				if ((kas == null && validation > 0) || validation > kas.length) {
					logger.debug("Additional attribute for 'default' group on-the-fly locate specified, returning empty list");
					res.setUuids(null);
					res.setLocatedItems(0);
					return;
				}
				
				// Good until proven invalid.
				logger.debug("On-the-fly creation possible");
				onTheFly = true;
			}
			// New group handling starts when Fresh is given or a group member value is given; with
			// no group names, the search uses the "default" group.
			if ((fresh != null) || (objectGroupMemberAttributeValue != -1 /* Unspecified */)){
				logger.debug("Processing new KMIP Group functionality");
				if (objectGroup != null && objectGroup.length != 0){
					StringBuilder sb = null;
					for (int i = 0; i < objectGroup.length; i++){
						if (sb == null) {
							sb = new StringBuilder();
						} else {
							sb.append(", ");
						}
						sb.append(objectGroup[i]);
					}
					logger.debug(MessageFormat.format("Group name(s) specified: {0}", sb.toString()));
				} else {
					logger.debug("No group name specified, setting group name to 'default'");
					objectGroup = new String[] {"default"};
				}
				if (fresh != null){
					logger.debug(MessageFormat.format("Fresh is not null: {0}", fresh));
				}
				// Any group member value limits the result to one item, and a value of 1 also
				// forces fresh to "Y"; for example, a member value of 2 with maxItems 10 ends up
				// with maxItems 1.
				if (objectGroupMemberAttributeValue != -1) {
					logger.debug(MessageFormat.format("Object Group Member is not null: {0}", objectGroupMemberAttributeValue));
					if (objectGroupMemberAttributeValue == 1 /* Fresh */) {
						logger.debug("Since Object Group Member is specified and is set to Fresh, it will override the Fresh attribute");
						fresh = "Y";
					}
					logger.debug(MessageFormat.format("Object Group Member set, setting Maximum Items to 1 (was {0})", maxItems));
					maxItems = Integer.valueOf(1);
				}
			}
		}

		// Without a unique identifier the parent search runs broadly; with one, the parent results
		// are only used to confirm that this single identifier matches.
		String uuid = ac.getUniqueIdentifier();

		if (uuid == null) {
			// Include the offset so that enough matches are fetched before
			// paging is applied
			Integer optionalMaximum = null;
			if (maxItems == null) {
				if ((offset == null) || (offset == 0)) {
					optionalMaximum = null;
				} else {
					// With no maximum but a nonzero offset, the fetch is not capped, so
					// matches beyond the offset remain after paging.
					optionalMaximum = null;
				}
			} else {
				// The maximum is widened by the offset because paging happens after the fetch. For
				// example, max 5 with offset 10 fetches up to 15 matches so that entries 10 to 14
				// remain after paging.
				optionalMaximum = maxItems;
				if ((offset != null) && (offset != 0)) {
					optionalMaximum = Integer.valueOf(maxItems
							+ offset);
				}
			}
			logger.debug("tempMax = " + optionalMaximum);
			String[] uuids = super.locate(optionalMaximum, storageStatusMask, objectGroupMember,
					attributes, context, ext);
			
			String _objectGroup = null;
			int size = 0;
			if (uuids != null) {
				size = uuids.length;
			}
			// When the inherited simulation flag is on, nothing matched and on-the-fly creation
			// was approved, keys may be created. The else branch creates freshNum minus size
			// symmetric keys, which is 3 because size is 0 here; a creation that is still pending
			// is logged and skipped, so fewer than 3 may be added.
			if (simulateFreshKeysForDefaultGroup && size == 0 && onTheFly) {
				int freshNum = 3;
				String[] freshUuids = null;
				if ((!"Y".equals(fresh) && (objectGroupMemberAttributeValue != 1 /* Fresh */))
						|| ((maxItems != null) && (size >= maxItems.intValue()))
						|| (size >= freshNum)) {
					if (tklmCreate) {
						try {
							CreateResponse createResponse = super.create(KMIP.OBJECT_TYPE_SYMMETRIC_KEY,
									null /* createWhenLocating - Not used */,
									attributes, context, ext);
							freshUuids = new String[] { createResponse.getUniqueIdentifier() };
						} catch (KMIPPendingException kpe) {
							logger.debug("Failed to create a Fresh key", kpe);
						}
					}
				} else {
					// Create fresh keys up to freshNum
					int freshCount = freshNum;
					freshCount -= size;
					ArrayList<String> array = new ArrayList<String>(freshCount);
					for (int i = 0; i < freshCount; i++){
						try {
							CreateResponse createResponse = super.create(KMIP.OBJECT_TYPE_SYMMETRIC_KEY,
									null /* createWhenLocating - Not used */,
									attributes, context, ext);
							array.add(
									createResponse.getUniqueIdentifier());
						} catch (KMIPPendingException kpe) {
							logger.debug("Failed to create a Fresh key", kpe);
						}
					}
					freshUuids = array.toArray(new String[0]);
				}
				if ((freshUuids != null) && (freshUuids.length > 0)) {
					// Appends the created identifiers after any existing matches, keeping the
					// original order.
					String[] array = new String[size + freshUuids.length];
					for (int i = 0; i < size; i++) {
						array[i] = uuids[i];
					}
					for (int i = 0; i < freshUuids.length; i++) {
						array[(size + i)] = freshUuids[i];
					}
					uuids = array;
				}
			} else if ((objectGroupMemberAttributeValue == 2 /* Default */) && (objectGroup != null)) {
				if (objectGroup.length > 1) {
					throw new KMIPException(KMIP.REASON_FEATURE_NOT_SUPPORTED,
							"Unable to look for a 'default' object group member that is part of multiple groups");
				}
				if (objectGroup.length == 1) {
					_objectGroup = objectGroup[0];
				}
			}
			// _objectGroup stays null unless the default-member branch set it, and with null no
			// round robin is applied.
			locateV13Process(context, ext, res, uuids,
					storageStatusMask, maxItems, _objectGroup, offset);
		} else {
			// This path passes maxItems to the parent unchanged, without adding the offset, and it
			// ignores the order of the results beyond checking that the requested identifier is
			// among them.
			String[] uuids = super.locate(maxItems, storageStatusMask,
					objectGroupMember, attributes, context, ext);
			if ((uuids == null) || (uuids.length == 0)) {
				res.setUuids(null);
				res.setLocatedItems(0);
				return;
			}
			boolean found = false;
			for (int i = 0; i < uuids.length; i++) {
				if (uuid.equals(uuids[i])) {
					found = true;
					break;
				}
			}
			if (found) {
				// A match is reduced to the single requested identifier, which still goes through
				// the storage-status filter and paging.
				locateV13Process(context, ext, res, new String[] { uuid }, storageStatusMask, maxItems, null, offset);
			} else {
				res.setUuids(null);
				res.setLocatedItems(0);
			}

		}
	}

	// Filters the matches by storage status and applies round robin for a group
	protected void locateV13Process(KMIPSessionContext context,
			KMIPMessageExtension ext, LocateResponsev13 res,
			String[] uuids, Integer storageStatusMask, Integer maxItems,
			String objectGroup, Integer offset) {

		// Unlike locateV13Subset, this method also sets the located item count to 0 for empty
		// input.
		if ((uuids == null) || (uuids.length == 0)) {
			res.setUuids(null);
			res.setLocatedItems(0);
			return;
		}

		// An absent storage status mask is treated as 1; the two AdapterUtilities checks decide
		// whether that mask admits archived or on-line objects.
		int ssm = 1; // Defaults to On-line
		if (storageStatusMask != null) {
			ssm = storageStatusMask.intValue();
		}

		logger.debug("Storage Status Mask is: "
				+ Utilities.getEnumerationAsString(
						KMIP.TAG_STORAGE_STATUS_MASK, ssm));

		// now verify if the elements are on-line or either just archived.
		ArrayList<String> array = new ArrayList<String>(uuids.length);
		// Each match is kept only if the mask allows its current storage state, and the original
		// order is preserved.
		for (int i = 0; i < uuids.length; i++) {
			if (isArchived(uuids[i])) {
				logger.debug("CO with UUID '" + uuids[i] + "' is archived");
				if (AdapterUtilities.checkArchive(ssm)) {
					array.add(uuids[i]);
				}
			} else {
				logger.debug("CO with UUID '" + uuids[i] + "' is on-line");
				// we need to process this item. Only return if is online
				if (AdapterUtilities.checkOnline(ssm)) {
					array.add(uuids[i]);
				}
			}
		}
		int size = array.size();
		if (size == 0) {
			res.setUuids(null);
			res.setLocatedItems(0);
			return;
		}
		String[] uuids1 = new String[size];
		for (int i = 0; i < size; i++) {
			uuids1[i] = array.get(i);
		}

		// Round-robin example: matches [A,B,C,D] with the group pointer at B (index 1) and num 2
		// return B and C, and the pointer moves to D at index 3. A pointer at D returns D and A,
		// and the next start is (3+2)%4 = 1, which is B.
		if (objectGroup != null) {
			// We do round robin
			int num = 1;
			// A maximum of -1, like an absent maximum, means one default object is returned.
			if ((maxItems != null) && (maxItems.intValue() != -1)) {
				num = maxItems.intValue();
			}

			logger
					.debug(MessageFormat.format(
							"Returning {0} default object(s) from group: {1}",
							num, objectGroup));
			// Start at current default object
			String currentDefaultObject = roundRobinGroupPointers
					.get(objectGroup);
			// A pointer that is missing or no longer among the matches gives a negative index; the
			// new start is then computed from 0, and the loop also starts at 0.
			int startIndex = AdapterUtilities.contains(uuids1,
					currentDefaultObject);
			int itemsToReturn = Math.min(uuids1.length, num);
			int newStartIndex = (Math.max(0, startIndex) + itemsToReturn)
					% uuids1.length;
			logger.debug(MessageFormat.format(
					"Next default object in group '{0}' is {1} (index {2})",
					objectGroup, uuids1[newStartIndex], Integer
							.valueOf(newStartIndex)));
			// The pointer is saved before the slice is copied, so the next Locate for this group
			// continues right after the items returned now.
			roundRobinGroupPointers.put(objectGroup, uuids1[newStartIndex]);
			String[] newUuids1 = new String[itemsToReturn];
			if (startIndex < 0) {
				startIndex = 0;
			}
			for (int i = 0; i < itemsToReturn; i++) {
				int curIndex = (startIndex + i) % uuids1.length;
				newUuids1[i] = uuids1[curIndex];
			}
			uuids1 = newUuids1;
		}

		// Offset and paging are applied after the round robin selection
		locateV13Subset(context, ext, res, uuids1, maxItems, offset);
	}

	@Override
	public void locate(LocateResponsev13 res, Integer maxItems,
			Integer storageStatusMask, Integer objectGroupMember,
			KMIPAttribute[] attr, Integer offsetItems,
			KMIPSessionContext context, KMIPMessageExtension ext)
			throws KMIPPendingException, KMIPException {

		// Critical extensions are refused before anything else; a maximum of 0 then returns an
		// empty result without searching.
		rejectCriticalMessageExtension(context, ext);

		if ((maxItems != null) && (maxItems.intValue() == 0)) {
			res.setLocatedItems(0);
			res.setUuids(null);
			return;

		} else {
			locateV13Synchronous(context, ext, res, maxItems, storageStatusMask,
					objectGroupMember, attr, offsetItems);
		}
	}

	/**
	 * Checks the rules for streaming Hash before any digest work. Data may be empty only on a
	 * final call, and the parameters and hashing algorithm are required. A correlation value must
	 * name a stored state that is not being restarted with Init, and a final call without Init
	 * must find a stored state.
	 */
	protected void checkHashInput(
			CryptographicParametersv12 cryptographicParameters, byte[] data,
			byte[] correlationValue, Boolean initIndicator,
			Boolean finalIndicator) throws KMIPException {
		if ((data == null) || (data.length == 0)) {
			if ((finalIndicator == null) || (!finalIndicator.booleanValue())) {
				throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Data is missing");
			}
		}
		// cryptographicParameters must be set
		if (cryptographicParameters == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					"Cryptographic Parameters are not specified");
		}
		if (cryptographicParameters.getHashingAlgorithm() == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD,
					"Hashing algorithm is not specified");

		}
		// look for the registered and saved cryptographic state when it comes
		// to an streaming operation
		CryptographicState state = null;
		// The state map key is the hex text of the correlation bytes, the same key that hash uses
		// when it stores a state.
		if (correlationValue != null) {
			String corrValueString = Utilities
					.byteArrayToHexString(correlationValue);
			state = cryptoState.get(corrValueString);
		}
		// Examples: a known correlation with Init true fails with a general failure. A final call
		// with no correlation and no Init fails with item-not-found. An unknown correlation with
		// Init true is caught by the third test.
		if ((state != null) && (initIndicator != null)
				&& (initIndicator.booleanValue())) {
			throw new KMIPException(KMIP.REASON_GENERAL_FAILURE,
					"Streaming state found but Init Indicator is set to TRUE");
		} else if ((state == null) && ((initIndicator == null) || (!initIndicator.booleanValue()))
				&& (finalIndicator != null)
				&& (finalIndicator.booleanValue())) {
			throw new KMIPException(KMIP.REASON_ITEM_NOT_FOUND,
					"No matching streaming state found");
		} else if ((state == null) && (correlationValue != null)) {
			throw new KMIPException(KMIP.REASON_ITEM_NOT_FOUND,
					"No matching streaming state found");
		}
		return;
	}

	@Override
	public Hashv12Response hash(
			CryptographicParametersv12 cryptographicParameters, byte[] data,
			byte[] correlationValue, Boolean initIndicator,
			Boolean finalIndicator, KMIPSessionContext sessionContext,
			KMIPMessageExtension kmipMessageExtension) throws KMIPException,
			KMIPPendingException {
		// The input checks run first, so hash itself only checks again for a missing state and for
		// a mismatched algorithm.
		checkHashInput(cryptographicParameters, data, correlationValue,
				initIndicator, finalIndicator);
		CryptographicState state = null;
		MessageDigest md = null;
		boolean isInit = (initIndicator == null ? false : initIndicator
				.booleanValue());
		boolean isFinal = (finalIndicator == null ? false : finalIndicator
				.booleanValue());
		// The KMIP hashing code is turned into an algorithm name; for a continuation it must equal
		// the algorithm of the stored digest, so an algorithm cannot change in the middle of a
		// stream.
		String hashAlgString = Utilities.getHashingAlgorithm(cryptographicParameters.getHashingAlgorithm());
		String corrValueString = null;
		if (correlationValue != null) {
			corrValueString = Utilities.byteArrayToHexString(correlationValue);
			state = cryptoState.get(corrValueString);
			if (state == null) {
				throw new KMIPException(KMIP.REASON_ITEM_NOT_FOUND,
						"No matching streaming state found");
			}
			md = state.getMessageDigest();
			String alg = md.getAlgorithm();
			if (!hashAlgString.equals(alg)) {
				throw new KMIPException(KMIP.REASON_CRYPTOGRAPHIC_FAILURE,
						"Hashing algorithm mismatch between Cryptographic Parameters and server internal state referenced by Correlation Value");
			}
		} else {
			try {
				// Each call without a correlation value starts a new digest, including a call with
				// Init true that begins a stream.
				md = MessageDigest.getInstance(hashAlgString);
				md.reset();
				// Start a new hash for each non-streaming operation
			} catch (NoSuchAlgorithmException nsae) {
				throw new KMIPException(KMIP.REASON_FEATURE_NOT_SUPPORTED,
						"Hashing algorithm not supported");
			}
		}

		Hashv12Response res = null;
		
		// Null data is accepted here because checkHashInput allows it on final calls, so a final
		// call can finish a stream without adding bytes.
		if (data != null)
			md.update(data);
		// The digest is finished on a final call, or when there is no correlation and no Init,
		// which is a one-shot hash. Init true with Final true also finishes at once, so no state
		// is stored.
		if ((isFinal) || ((correlationValue == null) && (!isInit))) {
			logger.debug("Streaming hash or atomic hash, finalizing");
			// digest() also resets the MessageDigest; on a final streaming call the state entry is
			// then removed, so that correlation value cannot be used again.
			byte[] digest = md.digest();
			logger.debug("Util:      " + Utilities.byteArrayToLowerHexString(digest));
			res = new Hashv12Response(digest, correlationValue);
			if (correlationValue != null) {
				logger.debug("Removing state");
				cryptoState.remove(corrValueString);
			}

		} else {

			// A new correlation value must be created
			logger.debug("Streaming hash, continuing...");

			// The stored state wraps the same MessageDigest object, so later calls keep adding to
			// the running hash; putting it under an existing key replaces the earlier state
			// object.
			state = new CryptographicState();
			state.setMessageDigest(md);

			if (corrValueString == null) {
				// A new stream gets 8 random bytes from the inherited kmipRandom as its
				// correlation value; the response carries no digest, just the correlation value
				// the client must send back with later parts.
				byte[] newcorrelationValue = new byte[8];
				kmipRandom.nextBytes(newcorrelationValue);
				corrValueString = Utilities
						.byteArrayToHexString(newcorrelationValue);

				res = new Hashv12Response(null, newcorrelationValue);

			} else {
				res = new Hashv12Response(null, correlationValue);
			}

			// commit this state to the cryptoState hashtable
			cryptoState.put(corrValueString, state);

		}

		return res;
	}

	@Override
	public EncryptResponse encrypt(String unique,
			CryptographicParametersv12 parameters, byte[] input,
			byte[] iv_counter,
			byte[] correlationValue /* aka state information */,
			Boolean initIndicator, Boolean finalIndicator,
			KMIPSessionContext sessionContext, KMIPMessageExtension ext)
			throws KMIPException, KMIPPendingException {
		// Encryption is refused outside interop mode; otherwise the request is passed to the
		// inherited encrypt/decrypt service with the parameters converted and the session user
		// filled in.
		if (!isInterop) {
			throw new KMIPException(KMIP.REASON_OPERATION_NOT_SUPPORTED,
					"Requested operation not supported in KMIP version indicated in client request");
		}
		rejectCriticalMessageExtension(sessionContext, ext);
		final String METHOD_NAME = "encrypt";
		debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, "encrypt called");
		KLMUserSession userSession = fillInKMIPUserSession(sessionContext);
		byte[] encryptedData = null;
		Parameters cryptoParam = getParameters(parameters);
		try {
				// Any KLMException from the service is reported to the client as permission
				// denied, with the cause attached.
				return encryptDecryptService.
						encrypt(unique, cryptoParam, input, iv_counter,
							correlationValue, initIndicator, finalIndicator, userSession);
		} catch (KLMException e) {
			e.printStackTrace();
			throw new KMIPException(KMIP.REASON_PERMISSION_DENIED, "DENIED", e);
		}
	}

	@Override
	public DecryptResponse decrypt(String unique, CryptographicParametersv12 parameters,
			byte[] input, byte[] iv_counter, byte[] correlationValue,
			Boolean initIndicator, Boolean finalIndicator,
			KMIPSessionContext sessionContext, KMIPMessageExtension ext)
			throws KMIPException {
		// Decryption is refused outside interop mode, and an empty or missing unique identifier is
		// rejected before the user session is built.
		if (!isInterop) {
			throw new KMIPException(KMIP.REASON_OPERATION_NOT_SUPPORTED,
					"Requested operation not supported in KMIP version indicated in client request");
		}
		final String METHOD_NAME = "decrypt";
		debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, "decrypt called");
		byte[] decryptedData = null;
		if (unique == null || unique.isEmpty()) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Unique Identifier is missing");
		}
		KLMUserSession userSession = fillInKMIPUserSession(sessionContext);
		Parameters cryptoParam = getParameters(parameters);
		try {
			// Any KLMException from the decrypt service becomes an invalid-message error whose
			// text is "missing-iv", with the cause attached.
			return encryptDecryptService.
					decrypt(unique, cryptoParam, input, iv_counter,
						correlationValue, initIndicator, finalIndicator, userSession);
		} catch (KLMException e) {
			e.printStackTrace();
			throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, "missing-iv", e);
		}
	}

	@Override
	public SignResponse sign(String uniqueIdentifier,
			CryptographicParametersv12 cryptographicParameters, byte[] data,
			byte[] correlationValue, Boolean initIndicator,
			Boolean finalIndicator, KMIPSessionContext sessionContext,
			KMIPMessageExtension kmipMsgExt) throws KMIPException,
			KMIPPendingException {

		// Signing is refused outside interop mode and requires a unique identifier; the streaming
		// indicators and correlation value go straight to the sign service.
		if (!isInterop) {
			throw new KMIPException(KMIP.REASON_OPERATION_NOT_SUPPORTED,
					"Requested operation not supported in KMIP version indicated in client request");
		}

		final String METHOD_NAME = "sign";

		debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, "sign method called");
		if (uniqueIdentifier == null || uniqueIdentifier.isEmpty()) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Unique Identifier is missing");
		}
		KLMUserSession userSession = fillInKMIPUserSession(sessionContext);
		Parameters cryptoParam = getParameters(cryptographicParameters);
		try {
			// Any KLMException from the sign service is reported as a cryptographic failure.
			return signService.sign(uniqueIdentifier, cryptoParam, data,
					correlationValue, initIndicator, finalIndicator, userSession);
		} catch (KLMException e) {
			e.printStackTrace();
			throw new KMIPException(KMIP.REASON_CRYPTOGRAPHIC_FAILURE, "Signing of data failed" , e);
		}
	}

	@Override
	public SignVerifyResponse verify(String uniqueIdentifier,
			CryptographicParametersv12 cryptographicParameters, byte[] data,
			byte[] signatureData, byte[] correlationValue,
			Boolean initIndicator, Boolean finalIndicator,
			KMIPSessionContext sessionContext, KMIPMessageExtension kmipMsgExt)
			throws KMIPException, KMIPPendingException {

		// Verification follows the same gate and identifier check as sign, then passes the
		// signature bytes together with the data to the sign service's verify call.
		if (!isInterop) {
			throw new KMIPException(KMIP.REASON_OPERATION_NOT_SUPPORTED,
					"Requested operation not supported in KMIP version indicated in client request");
		}

		final String METHOD_NAME = "sign";
		debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, "sign method called");
		if (uniqueIdentifier == null || uniqueIdentifier.isEmpty()) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Unique Identifier is missing");
		}
		KLMUserSession userSession = fillInKMIPUserSession(sessionContext);
		Parameters cryptoParam = getParameters(cryptographicParameters);
		try {
			// Any KLMException from verify is reported as a cryptographic failure with the same
			// message text that sign uses.
			return signService.verify(uniqueIdentifier, cryptoParam, data,
					signatureData, correlationValue, initIndicator, finalIndicator,
					userSession);
		} catch (KLMException e) {
			e.printStackTrace();
			throw new KMIPException(KMIP.REASON_CRYPTOGRAPHIC_FAILURE, "Signing of data failed", e);
		}
	}

	@Override
	public MACResponse mac(String uniqueIdentifier,
			CryptographicParametersv12 cryptographicParameters, byte[] data,
			byte[] correlationValue, Boolean initIndicator,
			Boolean finalIndicator, KMIPSessionContext sessionContext,
			KMIPMessageExtension kmipMsgExt) throws KMIPException,
			KMIPPendingException {

		// MAC generation is refused outside interop mode, requires a unique identifier, and sends
		// the streaming indicators on to the inherited MAC service.
		if (!isInterop) {
			throw new KMIPException(KMIP.REASON_OPERATION_NOT_SUPPORTED,
					"Requested operation not supported in KMIP version indicated in client request");
		}

		final String METHOD_NAME = "mac";
		debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, "mac method called");
		if (uniqueIdentifier == null || uniqueIdentifier.isEmpty()) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Unique Identifier is missing");
		}
		KLMUserSession userSession = fillInKMIPUserSession(sessionContext);
		Parameters cryptoParam = getParameters(cryptographicParameters);
		try {
			// Any KLMException from the MAC service becomes a cryptographic failure with the cause
			// attached.
			return macService.mac(uniqueIdentifier, cryptoParam, data,
					correlationValue, initIndicator, finalIndicator, userSession);
		} catch (KLMException e) {
			e.printStackTrace();
			throw new KMIPException(KMIP.REASON_CRYPTOGRAPHIC_FAILURE, "Generation of mac on data failed", e);
		}
	}
}
