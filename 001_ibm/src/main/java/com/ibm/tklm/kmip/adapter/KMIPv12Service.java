/*
 * Adds the KMIP 1.2 layer on top of the 1.1 service: it extends the query answer, accepts the 1.2
 * protocol version, and handles random-number, encrypt/decrypt, hash, sign/verify and MAC/verify
 * requests. A static initializer reads interop and seed settings once from the shared
 * configuration. The constructor then fetches backend services into static fields that all
 * instances share. Apart from hash, each new operation first refuses the request unless interop
 * mode is on, rejects critical message extensions, builds a user session from the session context,
 * converts the 1.2 cryptographic parameters through getParameters and delegates to a backend
 * service, turning KLMException into KMIPException with a KMIP reason code. Hash runs locally
 * through MessageDigest without the interop or extension checks.
 */
package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.DecryptResponse;
import com.ibm.tklm.common.vobjects.kmip.EncryptResponse;
import com.ibm.tklm.common.vobjects.kmip.Hashv12Response;
import com.ibm.tklm.common.vobjects.kmip.MACResponse;
import com.ibm.tklm.common.vobjects.kmip.MACVerifyResponse;
import com.ibm.tklm.common.vobjects.kmip.SignResponse;
import com.ibm.tklm.common.vobjects.kmip.SignVerifyResponse;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPMessageExtension;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.attributes.CryptographicParametersv12;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.KMIPEncryptDecryptService;
import com.ibm.tklm.server.api.KMIPMACService;
import com.ibm.tklm.server.api.KMIPRandomNumberGenerationService;
import com.ibm.tklm.server.api.KMIPSignService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * KMIP 1.2 service implementation
 */
public class KMIPv12Service extends KMIPv11Service implements KMIPv12ServiceInterface {

	/**
	 * Class name
	 */
	private static String CLASS_NAME = KMIPv12Service.class.getName();

	/**
	 * The four backend services are static but assigned in the constructor, so each construction
	 * replaces them for every instance, and calls through them need at least one instance to have
	 * been built first.
	 */
	protected static KMIPRandomNumberGenerationService rngService;

	protected static KMIPEncryptDecryptService encryptDecryptService;

	protected static KMIPSignService signService;

	protected static KMIPMACService macService;

	protected static Config sklmConfig;

	/**
	 * Set only by the static initializer and false unless the KMIPInterop value is a String equal
	 * to "true" ignoring case; it gates every 1.2 operation here except isVersionSupported and
	 * hash, and it decides which operation list query reports.
	 */
	protected static boolean isInterop = false;

	/**
	 * True only when SeedTypeAccepted names one of the four recognised words; rngSeed refuses with
	 * permission denied while it is false.
	 */
	protected static boolean isSeedTypeAcceptedByServer;

	/**
	 * Holds the configured word in its original casing, so rngSeed compares it ignoring case.
	 */
	protected static String seedTypeAcceptedByServer;

	/**
	 * Read only in Partial mode; it stays 0 when SeedLength is absent, not a String, or not an
	 * integer, for example "abc" only logs a debug message.
	 */
	protected static int seedLengthSupportedByServer;
	
	private static Logger logger = Logger.getLogger(KMIPv12Service.class.getName());

	static {
		// Any configuration failure is caught, so class loading still succeeds with interop off
		// and seeding refused.
		try {
			sklmConfig = Config.getInstance();
			Object o = sklmConfig.get("KMIPInterop");
			// The instanceof test already excludes null, so only String values count: "TRUE" turns
			// interop on, "yes" leaves it off.
			if (o != null && o instanceof String) {
				if ("true".equalsIgnoreCase(o.toString())) {
					isInterop = true;
				}
			}
			o = sklmConfig.get("SeedTypeAccepted");
			if (o != null && o instanceof String) {
				// Seed length is looked up only after a recognised seed type; "Deny" also sets the
				// accepted flag, so its refusal comes from its own branch in rngSeed rather than
				// from the flag check.
				if ("Complete".equalsIgnoreCase(o.toString()) || "Partial".equalsIgnoreCase(o.toString()) || "Ignore".equalsIgnoreCase(o.toString())
						|| "Deny".equalsIgnoreCase(o.toString())) {
					isSeedTypeAcceptedByServer = true;
					seedTypeAcceptedByServer = o.toString();

					o = sklmConfig.get("SeedLength");
					if (o != null && o instanceof String) {
						try {
							seedLengthSupportedByServer = Integer.parseInt(o.toString());
						} catch (Exception e) {
							logger.debug("Seed Length is not valid");
						}
					}
				}
			} else {
				// Reached when the value is missing or not a String; an unrecognised String skips
				// both branches and leaves the flag at its default false.
				isSeedTypeAcceptedByServer = false;
			}
		} catch (Exception e) {
			logger.debug("Could not get SKLM configuation information",e);
		}
	}

	/**
	 * Operations reported by query in interop mode
	 */
	private static final int SUPPORTED_OPERATIONS_v12_INTEROP[] = { KMIP.OPERATION_CREATE,
			KMIP.OPERATION_REGISTER, KMIP.OPERATION_CREATE_KEY_PAIR, KMIP.OPERATION_GET,
			KMIP.OPERATION_ACTIVATE, KMIP.OPERATION_ADD_ATTRIBUTE, KMIP.OPERATION_CHECK,
			KMIP.OPERATION_DELETE_ATTRIBUTE, KMIP.OPERATION_DESTROY,
			KMIP.OPERATION_GET_ATTRIBUTE_LIST, KMIP.OPERATION_GET_ATTRIBUTES,
			KMIP.OPERATION_GET_USAGE_ALLOCATION, KMIP.OPERATION_LOCATE,
			KMIP.OPERATION_MODIFY_ATTRIBUTE, KMIP.OPERATION_OBTAIN_LEASE, KMIP.OPERATION_QUERY,
			KMIP.OPERATION_REVOKE, KMIP.OPERATION_RE_KEY, 29, KMIP.OPERATION_CERTIFY,
			KMIP.OPERATION_RE_CERTIFY, 31, 32, 37, 33, 34, 39 };

	/**
	 * A KLMException raised while fetching any backend service propagates, and no instance is
	 * built.
	 */
	public KMIPv12Service() throws KLMException {
		rngService = ServiceFactory.getKMIPRandomNumberGenerationService();
		encryptDecryptService = ServiceFactory.getKMIPEncryptionDecryptionService();
		signService = ServiceFactory.getKMIPSignService();
		macService = ServiceFactory.getKMIPMACService();
	}

	@Override
	public void query(QueryResponsev12 res, boolean operations, boolean objectTypes, boolean serverInfo, boolean applicationNamespaces, boolean extensionList,
			boolean extensionMap, boolean attestationTypes, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException, KMIPPendingException {
		// The inherited seven-flag query fills the 1.1 parts first, so the steps below can
		// overwrite what it set.
		query(res, operations, objectTypes, serverInfo, applicationNamespaces, extensionList, extensionMap, context, ext);
		
		if(operations) {
			if (isInterop) {
				// Replaces the whole operation list instead of appending to it; outside interop
				// mode the list set by the 1.1 query stays as is.
				res.setOperation(SUPPORTED_OPERATIONS_v12_INTEROP);
			}  
		}
		
		if(attestationTypes) {
			//Attestation is not supported, hence an empty list is returned
			ArrayList<Integer> supportedAttestationTypes = new ArrayList<Integer>();
			// An empty list is still set, so the response carries the attestation field with no
			// types in it.
			res.setAttestationTypes(supportedAttestationTypes);
		}

	}

	@Override
	public byte[] rngRetrieve(Integer dataLength, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException, KMIPPendingException {
		// Interop is checked before extensions, so a server outside interop mode reports operation
		// not supported even for a request with critical extensions.
		if (!isInterop) {
			throw new KMIPException(KMIP.REASON_OPERATION_NOT_SUPPORTED, "Requested operation not supported in KMIP version indicated in client request");
		}

		rejectCriticalMessageExtension(context, ext);

		// Returned as an empty array only if handleException returns normally after a backend
		// failure.
		byte[] answer = new byte[0];

		try {
			// dataLength is passed through without any null or range check here.
			answer = rngService.retrieve(dataLength);
		} catch (Exception e) {
			super.handleException(e);
		}

		return answer;

	}

	@Override
	public int rngSeed(byte[] data, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException, KMIPPendingException {
		if (!isInterop) {
			throw new KMIPException(KMIP.REASON_OPERATION_NOT_SUPPORTED, "Requested operation not supported in KMIP version indicated in client request");
		}

		// Each recognised seed type either sets this or throws, so -1 can come back only if
		// handleException returns normally after a failure.
		int answer = -1;

		if (!isSeedTypeAcceptedByServer) {
			throw new KMIPException(KMIP.REASON_PERMISSION_DENIED, "DENIED");
		}

		try {

			// With Complete, a 32-byte seed returns 32; with Partial and SeedLength 16, the same
			// seed returns 16 whatever its size; with Ignore it returns 0.
			if ("Complete".equalsIgnoreCase(seedTypeAcceptedByServer)) {
				answer = data.length;
			} else if ("Partial".equalsIgnoreCase(seedTypeAcceptedByServer)) {
				answer = seedLengthSupportedByServer;
			} else if ("Ignore".equalsIgnoreCase(seedTypeAcceptedByServer)) {
				answer = 0;
			} else if ("Deny".equalsIgnoreCase(seedTypeAcceptedByServer)) {
				// Thrown inside the try, so this refusal also passes through handleException like
				// any other failure.
				throw new KMIPException(KMIP.REASON_PERMISSION_DENIED, "DENIED");
			}
		} catch (Exception e) {
			super.handleException(e);
		}

		return answer;
	}

	@Override
	public boolean isVersionSupported(KMIPSessionContext context, KMIPMessage req) throws KMIPException {
		// Read before the inherited check but used only when that check declines the request.
		KMIPProtocolVersion reqVersion = req.getHeader().getProtocolVersion();

		if (super.isVersionSupported(context, req)) {
			return true;
		} else if (kmipv12.equals(reqVersion)) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public EncryptResponse encrypt(String uniqueIdentifier, CryptographicParametersv12 cryptographicParameters, byte[] data, byte[] ivCounterNonce,
			KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException {
		if (!isInterop) {
			throw new KMIPException(KMIP.REASON_OPERATION_NOT_SUPPORTED, "Requested operation not supported in KMIP version indicated in client request");
		}

		// Rejecting critical extensions happens after the interop check and before any session or
		// parameter work.
		rejectCriticalMessageExtension(context, ext);

		final String METHOD_NAME = "encrypt";

		debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, "encrypt called");

		// The user session is built from the session context and is passed to the backend along
		// with the converted parameters.
		KLMUserSession userSession = fillInKMIPUserSession(context);

		byte[] encryptedData = null;
		// Null cryptographic parameters become a null Parameters object for the backend.
		Parameters cryptoParam = getParameters(cryptographicParameters);

		try {
			// The identifier is passed without an emptiness check, and any KLMException from the
			// backend is reported as permission denied.
			return encryptDecryptService.encrypt(uniqueIdentifier, cryptoParam, data, ivCounterNonce, userSession);
		} catch (KLMException e) {
			e.printStackTrace();
			throw new KMIPException(KMIP.REASON_PERMISSION_DENIED, "DENIED", e);
		}
	}

	/**
	 * Returns null when no parameters are given; otherwise each absent field stays null inside the
	 * ParametersValue, so the backend sees only the fields the client supplied.
	 */
	protected Parameters getParameters(CryptographicParametersv12 cryptographicParameters) {
		Parameters cryptoParam = null;
		if (cryptographicParameters != null) {
			Parameters.Mode mode = null;
			Parameters.Hash hash = null;
			Parameters.Padding padding = null;
			Parameters.Role role = null;
			Parameters.IVFlag ivFlag = null;
			Parameters.Crypto crypto = null;

			if (cryptographicParameters.getHashingAlgorithm() != null) {
				hash = new Parameters.Hash(cryptographicParameters.getHashingAlgorithm());
			}

			if (cryptographicParameters.getPaddingMethod() != null) {
				padding = new Parameters.Padding(cryptographicParameters.getPaddingMethod());
			}

			if (cryptographicParameters.getBlockCipherMode() != null) {
				mode = new Parameters.Mode(cryptographicParameters.getBlockCipherMode());
			}

			if (cryptographicParameters.getKeyRoleType() != null) {
				role = new Parameters.Role(cryptographicParameters.getKeyRoleType());
			}

			// An IVFlag is created only when the flag is true, so a false flag reaches the backend
			// as null, the same as an absent one.
			if (cryptographicParameters.getIvFlag()) {
				ivFlag = new Parameters.IVFlag(cryptographicParameters.getIvFlag());
			}

			if (cryptographicParameters.getCryptoAlgoithm() != null) {
				crypto = new Parameters.Crypto(cryptographicParameters.getCryptoAlgoithm());
			}

			// The arguments must follow ParametersValue's order of mode, hash, padding, role, IV
			// flag and algorithm, which differs from the order the fields are read above.
			Parameters.ParametersValue cryptoParamValue = new Parameters.ParametersValue(mode, hash, padding, role, ivFlag, crypto);
			cryptoParam = new Parameters(cryptoParamValue);
		}
		return cryptoParam;
	}

	@Override
	public DecryptResponse decrypt(String uniqueIdentifier, CryptographicParametersv12 cryptographicParameters, byte[] data, byte[] ivCounterNonce,
			KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException {
		if (!isInterop) {
			throw new KMIPException(KMIP.REASON_OPERATION_NOT_SUPPORTED, "Requested operation not supported in KMIP version indicated in client request");
		}

		rejectCriticalMessageExtension(context, ext);

		final String METHOD_NAME = "decrypt";

		debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, "decrypt called");

		byte[] decryptedData = null;
		// A null or empty identifier is rejected with invalid field before any session or
		// parameter work.
		if (uniqueIdentifier != null && !uniqueIdentifier.isEmpty()) {

			KLMUserSession userSession = fillInKMIPUserSession(context);
			Parameters cryptoParam = getParameters(cryptographicParameters);
			try {
				return encryptDecryptService.decrypt(uniqueIdentifier, cryptoParam, data, ivCounterNonce, userSession);
			} catch (KLMException e) {
				e.printStackTrace();
				// Only this exact message, after trimming, maps to permission denied; every other
				// backend failure maps to invalid message with the text "missing-iv".
				if (e.getMessage().trim().equals("Key cannot be processed now as process start date is of later date.")) {
					throw new KMIPException(KMIP.REASON_PERMISSION_DENIED, "DENIED", e);
				} else {
					throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, "missing-iv", e);
				}

			}
		}
		// Unique Identifier not provided
		else {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Unique Identifier is missing");
		}

	}

	/**
	 * Checks run in a fixed order, so a request missing both data and parameters reports only that
	 * data is missing.
	 */
	protected void checkHashInput(CryptographicParametersv12 cryptographicParameters, byte[] data) throws KMIPException {
		if (data == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Data is missing");
		}

		if (cryptographicParameters == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Cryptographic Parameters are not specified");
		}
		if (cryptographicParameters.getHashingAlgorithm() == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Hashing algorithm is not specified");
		}

	}
	
	@Override
	public Hashv12Response hash(CryptographicParametersv12 cryptographicParameters, byte[] data, KMIPSessionContext context, KMIPMessageExtension ext)
			throws KMIPException, KMIPPendingException {
		checkHashInput(cryptographicParameters, data);
		// The KMIP hashing-algorithm value is turned into an algorithm name for MessageDigest; a
		// name that no installed provider knows ends as feature not supported.
		String hashAlgString = Utilities.getHashingAlgorithm(cryptographicParameters.getHashingAlgorithm());
		try {
			MessageDigest md = MessageDigest.getInstance(hashAlgString);
			
			md.reset();
			
			// The whole buffer is hashed in one call, so empty data still yields a full-length
			// digest, for example 32 bytes for SHA-256.
			byte[] digest = md.digest(data);
			
			// The digest is logged as lowercase hex at debug level before being wrapped in the
			// response.
			logger.debug("Utilities: "+ (Utilities.byteArrayToLowerHexString(digest)));
			
			return new Hashv12Response(digest);
		} catch (NoSuchAlgorithmException e) {
			throw new KMIPException(KMIP.REASON_FEATURE_NOT_SUPPORTED, "Hashing algorithm not supported");
		}
		
	}

	/**
	 * Rejects a null or empty identifier and null data; the cryptographic parameters are not
	 * examined.
	 */
	protected void checkSignInput(String uniqueIdentifier, CryptographicParameters cryptographicParameters, byte[] data) throws KMIPException {
		if (uniqueIdentifier == null || "".equals(uniqueIdentifier)) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Key Unique Identifier is missing");
		}

		if (data == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Data is missing");
		}

	}

	@Override
	public SignResponse sign(String uniqueIdentifier, CryptographicParametersv12 cryptographicParameters, byte[] data, KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException, KMIPPendingException {
		if (!isInterop) {
			throw new KMIPException(KMIP.REASON_OPERATION_NOT_SUPPORTED, "Requested operation not supported in KMIP version indicated in client request");
		}

		rejectCriticalMessageExtension(context, ext);

		final String METHOD_NAME = "sign";

		debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, "sign method called");

		// A missing identifier gives invalid field; a backend KLMException gives permission denied
		// with the cause attached.
		if (uniqueIdentifier != null && !uniqueIdentifier.isEmpty()) {

			KLMUserSession userSession = fillInKMIPUserSession(context);
			Parameters cryptoParam = getParameters(cryptographicParameters);
			try {
				return signService.sign(uniqueIdentifier, cryptoParam, data, userSession);
			} catch (KLMException e) {
				e.printStackTrace();
				throw new KMIPException(KMIP.REASON_PERMISSION_DENIED, "DENIED", e);
			}
		}
		// Unique Identifier not provided
		else {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Unique Identifier is missing");
		}

	}

	@Override
	public SignVerifyResponse verify(String uniqueIdentifier, CryptographicParametersv12 cryptographicParameters, byte[] data, byte[] signature,
			KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException, KMIPPendingException {
		if (!isInterop) {
			throw new KMIPException(KMIP.REASON_OPERATION_NOT_SUPPORTED, "Requested operation not supported in KMIP version indicated in client request");
		}

		rejectCriticalMessageExtension(context, ext);

		final String METHOD_NAME = "sign";

		debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, "sign method called");

		// Same flow as sign, except that the client's signature is passed to the backend together
		// with the data.
		if (uniqueIdentifier != null && !uniqueIdentifier.isEmpty()) {

			KLMUserSession userSession = fillInKMIPUserSession(context);
			Parameters cryptoParam = getParameters(cryptographicParameters);
			try {
				return signService.verify(uniqueIdentifier, cryptoParam, data, signature, userSession);
			} catch (KLMException e) {
				e.printStackTrace();
				throw new KMIPException(KMIP.REASON_PERMISSION_DENIED, "DENIED", e);
			}
		}
		// Unique Identifier not provided
		else {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Unique Identifier is missing");
		}

	}

	@Override
	public MACResponse mac(String uniqueIdentifier, CryptographicParametersv12 cryptographicParameters, byte[] data, KMIPSessionContext context,
			KMIPMessageExtension ext) throws KMIPException, KMIPPendingException {
		if (!isInterop) {
			throw new KMIPException(KMIP.REASON_OPERATION_NOT_SUPPORTED, "Requested operation not supported in KMIP version indicated in client request");
		}

		rejectCriticalMessageExtension(context, ext);

		final String METHOD_NAME = "mac";

		debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, "mac method called");

		if (uniqueIdentifier != null && !uniqueIdentifier.isEmpty()) {

			KLMUserSession userSession = fillInKMIPUserSession(context);
			Parameters cryptoParam = getParameters(cryptographicParameters);
			try {
				return macService.mac(uniqueIdentifier, cryptoParam, data, userSession);
			} catch (KLMException e) {
				e.printStackTrace();
				// Unlike the other operations here, a backend failure during MAC generation maps
				// to cryptographic failure rather than permission denied.
				throw new KMIPException(KMIP.REASON_CRYPTOGRAPHIC_FAILURE, "Generation of mac on data failed", e);
			}
		}
		// Unique Identifier not provided
		else {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Unique Identifier is missing");
		}

	}

	@Override
	public MACVerifyResponse macVerify(String uniqueIdentifier, CryptographicParametersv12 cryptographicParameters, byte[] data, byte[] mac,
			KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException, KMIPPendingException {
		if (!isInterop) {
			throw new KMIPException(KMIP.REASON_OPERATION_NOT_SUPPORTED, "Requested operation not supported in KMIP version indicated in client request");
		}

		rejectCriticalMessageExtension(context, ext);

		final String METHOD_NAME = "macVerify";

		debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, "macVerify method called");

		if (uniqueIdentifier != null && !uniqueIdentifier.isEmpty()) {

			KLMUserSession userSession = fillInKMIPUserSession(context);
			Parameters cryptoParam = getParameters(cryptographicParameters);
			try {
				// The client's MAC value is handed to the backend with the data; a backend
				// KLMException is reported as permission denied.
				return macService.macVerify(uniqueIdentifier, cryptoParam, data, mac, userSession);
			} catch (KLMException e) {
				e.printStackTrace();
				throw new KMIPException(KMIP.REASON_PERMISSION_DENIED, "DENIED", e);
			}
		}
		// Unique Identifier not provided
		else {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, "Unique Identifier is missing");
		}

	}
}
