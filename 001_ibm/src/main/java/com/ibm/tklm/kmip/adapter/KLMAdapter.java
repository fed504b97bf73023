/*
 * Translates KMIP protocol batch items into calls on a pluggable key-management service, then
 * turns the results back into protocol response payloads. init has to run first: it instantiates
 * the service class named by the KMIPService property and stores it in each versioned field whose
 * interface it implements, so later operations can reach the v1.2, v1.3 and v1.4 methods. Most
 * operation methods cast the batch item's payload to their request type, resolve the target
 * identifier through getUniqueIdentifier, and call the service with the request fields plus the
 * item's message extension. They then build the response, often through a protected helper that
 * poll reuses when it resumes a pending asynchronous operation. The session context's placeholder
 * links batch items: operations that create, derive, register or locate an object store its
 * identifier there, and later items that omit an identifier fall back to it.
 */
package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.kmip.DecryptResponse;
import com.ibm.tklm.common.vobjects.kmip.EncryptResponse;
import com.ibm.tklm.common.vobjects.kmip.Hashv12Response;
import com.ibm.tklm.common.vobjects.kmip.MACResponse;
import com.ibm.tklm.common.vobjects.kmip.MACVerifyResponse;
import com.ibm.tklm.common.vobjects.kmip.SignResponse;
import com.ibm.tklm.common.vobjects.kmip.SignVerifyResponse;
import com.ibm.tklm.kmip.KMIPCheckException;
import com.ibm.tklm.kmip.KMIPDerivationParameters;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.KMIPAttributeValue;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingData;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.payloads.KMIPActivateRequest;
import com.ibm.tklm.kmip.payloads.KMIPActivateResponse;
import com.ibm.tklm.kmip.payloads.KMIPAddAttributeRequest;
import com.ibm.tklm.kmip.payloads.KMIPAddAttributeResponse;
import com.ibm.tklm.kmip.payloads.KMIPArchiveRequest;
import com.ibm.tklm.kmip.payloads.KMIPArchiveResponse;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.payloads.KMIPCancelRequest;
import com.ibm.tklm.kmip.payloads.KMIPCancelResponse;
import com.ibm.tklm.kmip.payloads.KMIPCertifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPCertifyResponse;
import com.ibm.tklm.kmip.payloads.KMIPCheckRequest;
import com.ibm.tklm.kmip.payloads.KMIPCheckResponse;
import com.ibm.tklm.kmip.payloads.KMIPCreateKeyPairRequest;
import com.ibm.tklm.kmip.payloads.KMIPCreateKeyPairResponse;
import com.ibm.tklm.kmip.payloads.KMIPCreateRequest;
import com.ibm.tklm.kmip.payloads.KMIPCreateResponse;
import com.ibm.tklm.kmip.payloads.KMIPDeleteAttributeRequest;
import com.ibm.tklm.kmip.payloads.KMIPDeleteAttributeResponse;
import com.ibm.tklm.kmip.payloads.KMIPDeriveKeyRequest;
import com.ibm.tklm.kmip.payloads.KMIPDeriveKeyResponse;
import com.ibm.tklm.kmip.payloads.KMIPDestroyRequest;
import com.ibm.tklm.kmip.payloads.KMIPDestroyResponse;
import com.ibm.tklm.kmip.payloads.KMIPErrorResponse;
import com.ibm.tklm.kmip.payloads.KMIPGetAttributeListRequest;
import com.ibm.tklm.kmip.payloads.KMIPGetAttributeListResponse;
import com.ibm.tklm.kmip.payloads.KMIPGetAttributesRequest;
import com.ibm.tklm.kmip.payloads.KMIPGetAttributesResponse;
import com.ibm.tklm.kmip.payloads.KMIPGetRequest;
import com.ibm.tklm.kmip.payloads.KMIPGetResponse;
import com.ibm.tklm.kmip.payloads.KMIPGetUsageAllocationRequest;
import com.ibm.tklm.kmip.payloads.KMIPGetUsageAllocationResponse;
import com.ibm.tklm.kmip.payloads.KMIPLocateRequest;
import com.ibm.tklm.kmip.payloads.KMIPLocateResponse;
import com.ibm.tklm.kmip.payloads.KMIPMACRequest;
import com.ibm.tklm.kmip.payloads.KMIPMACResponse;
import com.ibm.tklm.kmip.payloads.KMIPMACVerifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPMACVerifyResponse;
import com.ibm.tklm.kmip.payloads.KMIPModifyAttributeRequest;
import com.ibm.tklm.kmip.payloads.KMIPModifyAttributeResponse;
import com.ibm.tklm.kmip.payloads.KMIPNotifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPObtainLeaseRequest;
import com.ibm.tklm.kmip.payloads.KMIPObtainLeaseResponse;
import com.ibm.tklm.kmip.payloads.KMIPPendingResponse;
import com.ibm.tklm.kmip.payloads.KMIPPollRequest;
import com.ibm.tklm.kmip.payloads.KMIPPutRequest;
import com.ibm.tklm.kmip.payloads.KMIPQueryRequest;
import com.ibm.tklm.kmip.payloads.KMIPQueryResponse;
import com.ibm.tklm.kmip.payloads.KMIPRNGRetrieveRequest;
import com.ibm.tklm.kmip.payloads.KMIPRNGRetrieveResponse;
import com.ibm.tklm.kmip.payloads.KMIPRNGSeedRequest;
import com.ibm.tklm.kmip.payloads.KMIPRNGSeedResponse;
import com.ibm.tklm.kmip.payloads.KMIPRecertifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPRecertifyResponse;
import com.ibm.tklm.kmip.payloads.KMIPRecoverRequest;
import com.ibm.tklm.kmip.payloads.KMIPRecoverResponse;
import com.ibm.tklm.kmip.payloads.KMIPRegisterRequest;
import com.ibm.tklm.kmip.payloads.KMIPRegisterResponse;
import com.ibm.tklm.kmip.payloads.KMIPRekeyRequest;
import com.ibm.tklm.kmip.payloads.KMIPRekeyResponse;
import com.ibm.tklm.kmip.payloads.KMIPResponsePayload;
import com.ibm.tklm.kmip.payloads.KMIPRevokeRequest;
import com.ibm.tklm.kmip.payloads.KMIPRevokeResponse;
import com.ibm.tklm.kmip.payloads.KMIPSignRequest;
import com.ibm.tklm.kmip.payloads.KMIPSignResponse;
import com.ibm.tklm.kmip.payloads.KMIPSignatureVerifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPSignatureVerifyResponse;
import com.ibm.tklm.kmip.payloads.KMIPValidateRequest;
import com.ibm.tklm.kmip.payloads.KMIPValidateResponse;
import com.ibm.tklm.kmip.payloads.KMIPv11DiscoverVersionsRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11DiscoverVersionsResponse;
import com.ibm.tklm.kmip.payloads.KMIPv11LocateRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11QueryRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11QueryResponse;
import com.ibm.tklm.kmip.payloads.KMIPv11RekeyKeyPairRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11RekeyKeyPairResponse;
import com.ibm.tklm.kmip.payloads.KMIPv12DecryptRequest;
import com.ibm.tklm.kmip.payloads.KMIPv12DecryptResponse;
import com.ibm.tklm.kmip.payloads.KMIPv12EncryptRequest;
import com.ibm.tklm.kmip.payloads.KMIPv12EncryptResponse;
import com.ibm.tklm.kmip.payloads.KMIPv12HashRequest;
import com.ibm.tklm.kmip.payloads.KMIPv12HashResponse;
import com.ibm.tklm.kmip.payloads.KMIPv12QueryRequest;
import com.ibm.tklm.kmip.payloads.KMIPv12QueryResponse;
import com.ibm.tklm.kmip.payloads.KMIPv13DecryptRequest;
import com.ibm.tklm.kmip.payloads.KMIPv13DecryptResponse;
import com.ibm.tklm.kmip.payloads.KMIPv13EncryptRequest;
import com.ibm.tklm.kmip.payloads.KMIPv13EncryptResponse;
import com.ibm.tklm.kmip.payloads.KMIPv13HashRequest;
import com.ibm.tklm.kmip.payloads.KMIPv13HashResponse;
import com.ibm.tklm.kmip.payloads.KMIPv13LocateRequest;
import com.ibm.tklm.kmip.payloads.KMIPv13LocateResponse;
import com.ibm.tklm.kmip.payloads.KMIPv13MACRequest;
import com.ibm.tklm.kmip.payloads.KMIPv13MACResponse;
import com.ibm.tklm.kmip.payloads.KMIPv13QueryRequest;
import com.ibm.tklm.kmip.payloads.KMIPv13QueryResponse;
import com.ibm.tklm.kmip.payloads.KMIPv13SignRequest;
import com.ibm.tklm.kmip.payloads.KMIPv13SignResponse;
import com.ibm.tklm.kmip.payloads.KMIPv13SignatureVerifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPv13SignatureVerifyResponse;
import com.ibm.tklm.kmip.payloads.KMIPv14QueryRequest;
import com.ibm.tklm.kmip.payloads.KMIPv14QueryResponse;
import com.ibm.tklm.server.api.ConfigService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.kmip.KMIP;
import com.ibm.websphere.security.WSSecurityException;
import com.ibm.ws.security.core.ContextManagerFactory;

import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;

import javax.security.auth.Subject;

import org.apache.log4j.Logger;

/**
 * This is the KLMv11AdapterInterface implementation
 *
 */
public class KLMAdapter implements com.ibm.tklm.kmip.kmipadapter.KLMv11AdapterInterface {
	/**
	 * Log4j logger for the chosen service class name and per-operation debug traces; it is static,
	 * so every adapter instance shares it.
	 */
	private static Logger logger = Logger.getLogger(KLMAdapter.class.getName());
	/**
	 * Message bundle under the given prefix; error texts for thrown KMIPExceptions and error
	 * payloads are looked up by keys such as CTGKM1509E and TKLMAdapter.2.
	 */
	private static PropertyResource tpr = new PropertyResource("com.ibm.tklm.messages.");
	/**
	 * Set by init for every backend, because every branch of the selection casts the loaded object
	 * to the v1.1 interface; query uses it when neither v12service nor v13service is set.
	 */
	private KMIPv11ServiceInterface v11service;
	/**
	 * Non-null only when the loaded backend implements the v1.2 interface or a higher one.
	 * rngSeed, rngRetrieve, macVerify and the non-v1.3 branches of encrypt, decrypt, sign, verify,
	 * hash and mac call it without a null check, so those operations need a backend of at least
	 * v1.2.
	 */
	private KMIPv12ServiceInterface v12service;
	/**
	 * Non-null only for v1.3 or v1.4 backends; the v1.3 request branches of the cryptographic
	 * operations and the v1.3 query path call it directly.
	 */
	private KMIPv13ServiceInterface v13service;
	/**
	 * Non-null only when the backend implements the v1.4 interface; a v1.4 query request goes
	 * straight to it.
	 */
	private KMIPv14ServiceInterface v14service;
	/**
	 * Same object as v11service, typed at the v1.1 level; all operations common to every protocol
	 * version, plus startTransaction, endTransaction and poll, go through this reference.
	 */
	private KMIPv11ServiceInterface service;
	/**
	 * Per instance, so each KLMAdapter picks and builds its service on its first successful init.
	 * Later init calls on the same instance skip selection.
	 */
	private boolean serviceChosen = false;
	
	/** {@inheritDoc} */
	public void init(Properties props) throws Exception {
		// Stays null when selection is skipped, so a repeated init call logs the service class as
		// "null" on its last line even though a service is in place.
		Class<?> c = null;
		try {
			// Selection runs at most once per successful init; later calls return without touching
			// props or the existing service.
			if (!serviceChosen) {
				// Read only on the first successful pass; a missing property makes Class.forName
				// below throw, which is logged and rethrown.
				String serviceClassName = props.getProperty("KMIPService");
				logger.debug("KMIPService name requested = " + serviceClassName);
				// The class comes entirely from configuration; an unknown name throws
				// ClassNotFoundException before any field is assigned.
				c = Class.forName(serviceClassName);
				// Class.newInstance needs an accessible no-argument constructor and rethrows
				// whatever that constructor throws.
				Object o = c.newInstance();
				// Tests run from v1.4 down, so the most capable interface wins. Each branch also
				// fills every lower-version field, and the final branch casts unconditionally, so
				// an object implementing none of the interfaces fails there with
				// ClassCastException.
				if (o instanceof KMIPv14ServiceInterface) {
					v14service = (KMIPv14ServiceInterface)o;
					v13service = (KMIPv13ServiceInterface)o;
					v12service = (KMIPv12ServiceInterface)o;
					v11service = (KMIPv11ServiceInterface)o;
					service = (KMIPv11ServiceInterface)o;
				} else if (o instanceof KMIPv13ServiceInterface) {
					v13service = (KMIPv13ServiceInterface)o;
					v12service = (KMIPv12ServiceInterface)o;
					v11service = (KMIPv11ServiceInterface)o;
					service = (KMIPv11ServiceInterface)o;
				} else if (o instanceof KMIPv12ServiceInterface) {
					v12service = (KMIPv12ServiceInterface)o;
					v11service = (KMIPv11ServiceInterface)o;
					service = (KMIPv11ServiceInterface)o;
				} else {
					v11service = (KMIPv11ServiceInterface)o;
					service = (KMIPv11ServiceInterface)o;
				}
				// The backend is initialised with the same property set that named it;
				// serviceChosen is set only after this returns, so if init throws, the next call
				// loads and instantiates the class again.
				service.init(props);
				serviceChosen = true;
			}
		} catch (Exception e) {
			// Logs the exception at debug level only; the caller receives the original exception
			// unchanged.
			logger.debug(e);
			throw e;
		}
		logger.debug("KMIPService = " + ((c == null) ? "null" : c.getCanonicalName()));
	}
	/** {@inheritDoc} */
	public void startTransaction(KMIPSessionContext context) throws KMIPException {
		// Pure delegation; init must have succeeded first, since service is null until then.
		service.startTransaction(context);
	}
	/**
	 * Passes the assembled response message to the backend together with the context that
	 * startTransaction received.
	 */
	public void endTransaction(KMIPSessionContext context, KMIPMessage response) throws KMIPException {
		service.endTransaction(context, response);
	}
	/** {@inheritDoc} */
	public KMIPResponsePayload create(KMIPBatchItem bi, KMIPSessionContext context) throws KMIPException, KMIPPendingException {

		// get the request parameters
		KMIPCreateRequest req = (KMIPCreateRequest)bi.getPayload();
		// The payload cast assumes the dispatcher only routes create batch items here; any other
		// payload type fails with ClassCastException.
		int objectType = req.getObjectType();
		Name[] templates = req.getTemplateNames();
		KMIPAttribute[] attributes = req.getAttributes();

		// The result goes through createResponse, which poll also calls when an asynchronous
		// create finishes, so both paths set the placeholder the same way.
		return createResponse(service.create( objectType, templates, attributes, context, bi.getMessageExtension()), context);
	}
	/**
	 * Builds the create reply from the service result. It records the new identifier as the
	 * placeholder only when the context allows it, so following items in the same batch that give
	 * no identifier act on the object just created.
	 */
	protected KMIPResponsePayload createResponse(CreateResponse res, KMIPSessionContext context) throws KMIPException, KMIPPendingException {
		//build the response
		String id = res.getUniqueIdentifier();
		// set the placeholder
		if (context.canUsePlaceholder())
			context.setPlaceholder(id);
		return new KMIPCreateResponse(res.getObjectType(), id, res.getChangedAttributes());
	}

	/** {@inheritDoc} */
	public KMIPResponsePayload activate(KMIPBatchItem bi, KMIPSessionContext context) throws KMIPException, KMIPPendingException {
		KMIPActivateRequest req = (KMIPActivateRequest)bi.getPayload();
		// A request without an identifier takes the placeholder left by an earlier item; if
		// neither exists, getUniqueIdentifier throws before the service is called.
		String uuid = getUniqueIdentifier(req.getUniqueIdentifier(), context);
		return activateResponse(uuid, service.activate(uuid, context, bi.getMessageExtension()));
	}
	/**
	 * requestedUniqueIdentifier is null when called from poll, which skips the consistency test.
	 * For a direct call, requesting "A" while the service reports "B" activated yields an error
	 * payload instead of an activate response.
	 */
	protected KMIPResponsePayload activateResponse(String requestedUniqueIdentifier, String activatedUniqueIdentifier) throws KMIPException, KMIPPendingException {

		//check for consistency
		if ((requestedUniqueIdentifier != null) && !requestedUniqueIdentifier.equals(activatedUniqueIdentifier)) {
			// The mismatch is returned as an error payload rather than thrown, so the method still
			// completes normally.
			return new KMIPErrorResponse(KMIP.OPERATION_ACTIVATE, KMIP.REASON_GENERAL_FAILURE, "Error activating cryptographic object"); //$NON-NLS-1$
		}

		return new KMIPActivateResponse(activatedUniqueIdentifier);
	}

	/** {@inheritDoc} */
	public KMIPResponsePayload addAttribute(KMIPBatchItem bi, KMIPSessionContext context) throws KMIPException, KMIPPendingException {
		logger.debug("processing KMIPAddAttributeRequest..."); //$NON-NLS-1$
		KMIPAddAttributeRequest req = (KMIPAddAttributeRequest)bi.getPayload();
		// Identifier resolution happens before the attribute checks, so a missing identifier is
		// reported ahead of any attribute problem.
		String uuid = getUniqueIdentifier(req.getUniqueIdentifier(), context);
		KMIPAttribute attr = req.getAttribute();
		String name = attr.getName();
		Integer index = attr.getIndex();
		KMIPAttributeValue value = attr.getValue();

		// check the name
		if (name == null) {
			// The name is checked first; a null name is rejected with REASON_INVALID_FIELD before
			// the index or value are looked at.
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(Messages.getString("KMIPInvalidValue.1"),     //$NON-NLS-1$
					" attribute name", " null")); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// index must be null
		if (index != null) {
			// Any client-supplied index is rejected here, unlike modifyAttribute, which passes the
			// index through unchecked.
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, tpr.getString("TKLMAdapter.2")); //$NON-NLS-1$
		}

		// check the value
		if (value == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(Messages.getString("KMIPInvalidValue.1"),     //$NON-NLS-1$
					" attribute Value", "null")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The validated name and value go to the service separately; the index is not forwarded.
		return addAttributeResponse(service.addAttribute( uuid, name, value, context, bi.getMessageExtension()));
	}

	/**
	 * Shared by addAttribute and by poll for a finished asynchronous add. A null attribute in the
	 * result is treated as a general failure and thrown rather than returned as an error payload.
	 */
	protected KMIPResponsePayload addAttributeResponse(AddAttributeResponse res) throws KMIPException, KMIPPendingException {
		KMIPAttribute newAttribute = res.getAttribute();
		if (newAttribute == null)
			throw new KMIPException(KMIP.REASON_GENERAL_FAILURE, tpr.getString("CTGKM1520E")); //$NON-NLS-1$

		// The attribute returned by the service is checked before it is placed in the response, as
		// deleteAttribute and modifyAttribute also do.
		newAttribute.checkParsed();
		return new KMIPAddAttributeResponse(res.getUniqueIdentifier(), newAttribute);
	}

	/** {@inheritDoc} */
	public KMIPResponsePayload archive(KMIPBatchItem bi, KMIPSessionContext context) throws KMIPException, KMIPPendingException  {
		// get the request parameters
		KMIPArchiveRequest req = (KMIPArchiveRequest) bi.getPayload();
		// Resolved through the placeholder fallback, which already throws when no identifier can
		// be found.
		String uuid = getUniqueIdentifier(req.getUniqueIdentifier(), context);

		if (uuid == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, tpr.getString("CTGKM1509E")+" uuid : null"); //$NON-NLS-1$ //$NON-NLS-2$
		}
		// The resolved identifier is sent both to the service and to archiveResponse, so the reply
		// can be compared with what was asked for.
		return archiveResponse(uuid, service.archive(uuid, context, bi.getMessageExtension()));
	}
	/**
	 * Returns an error payload when the archived identifier differs from the requested one; a null
	 * requested identifier skips the comparison.
	 */
	protected KMIPResponsePayload archiveResponse(String requestedUniqueIdentifier, String archivedUniqueIdentifier) throws KMIPException, KMIPPendingException {

		// check for consistency
		if ((requestedUniqueIdentifier != null) && !requestedUniqueIdentifier.equals(archivedUniqueIdentifier)) {
			return new KMIPErrorResponse(KMIP.OPERATION_ARCHIVE, KMIP.REASON_GENERAL_FAILURE, tpr.getString("CTGKM1520E")); //$NON-NLS-1$
		}
		return new KMIPArchiveResponse(archivedUniqueIdentifier);
	}

	/** {@inheritDoc} */
	public KMIPResponsePayload cancel(KMIPBatchItem bi, KMIPSessionContext context)
			throws KMIPException {
		logger.debug("Processing KMIPCancelRequest"); //$NON-NLS-1$
		KMIPCancelRequest req = (KMIPCancelRequest) bi.getPayload();

		// The correlation value from the request is echoed back next to the service's integer
		// cancellation result, so the client can match the reply to the operation it tried to
		// cancel.
		return cancelResponse(req.getAsynchronousCorrelationValue(), service.cancel(req.getAsynchronousCorrelationValue(), context, bi.getMessageExtension()));
	}

	/**
	 * A plain wrapper with no checks; any cancellation result from the service, including a
	 * failure code, is passed through unchanged.
	 */
	protected KMIPResponsePayload cancelResponse(
			byte[] asynchCorrelationValue, int cancellationResult) throws KMIPException {
		return new KMIPCancelResponse(asynchCorrelationValue, cancellationResult);
	}

	/** {@inheritDoc} */
	public KMIPResponsePayload certify(KMIPBatchItem bi, KMIPSessionContext context) throws KMIPException, KMIPPendingException {
		logger.debug("Processing KMIPCertifyRequest.."); //$NON-NLS-1$
		KMIPCertifyRequest req = (KMIPCertifyRequest)bi.getPayload();
		String uuid = getUniqueIdentifier(req.getUniqueIdentifier(), context);
		Name[] templates = req.getTemplateNames();
		KMIPAttribute[] attributes = req.getAttributes();

		// getCertificateRequestType is unboxed with intValue, so the request must carry a
		// certificate request type.
		return certifyResponse(service.certify( uuid, req.getCertificateRequestType().intValue(), req.getCertificateRequest(),
				templates, attributes, context, bi.getMessageExtension()), context);
	}
	/**
	 * Shared with poll's asynchronous certify path; the new certificate's identifier becomes the
	 * placeholder when the context allows it.
	 */
	protected KMIPResponsePayload certifyResponse(CertifyResponse res, KMIPSessionContext context) throws KMIPException, KMIPPendingException {

		String certificateID = res.getUniqueIdentifier();

		//set the placeholder and build the response
		if (context.canUsePlaceholder())
			context.setPlaceholder(certificateID);

		return new KMIPCertifyResponse(certificateID, res.getChangedAttributes());
	}

	/** {@inheritDoc} */
	public KMIPResponsePayload check(KMIPBatchItem bi, KMIPSessionContext context) throws KMIPException, KMIPPendingException,
	KMIPCheckException {
		logger.debug("Processing KMIPCheckRequest..."); //$NON-NLS-1$

		KMIPCheckRequest req = (KMIPCheckRequest)bi.getPayload();
		String uuid = getUniqueIdentifier(req.getUniqueIdentifier(), context);
		// Current count, usage mask and lease time are passed through as the request gives them;
		// the service decides whether the object passes.
		return checkResponse(service.check( uuid, req.getCurrentCount(), req.getUsageMask(), req.getLeaseTime(), context, bi.getMessageExtension()), context);
	}

	/**
	 * Shared by check and by poll's asynchronous check path; only a result reporting OK produces a
	 * check response.
	 */
	protected KMIPResponsePayload checkResponse(CheckResponse res, KMIPSessionContext context) throws KMIPException, KMIPPendingException,
	KMIPCheckException {
		//build response
		if (!res.isOK()) {
			logger.error("Check failed"); //$NON-NLS-1$
			// The placeholder is cleared even when the context does not otherwise allow setting
			// it. Later items in the batch that rely on it therefore find no identifier and fail
			// in getUniqueIdentifier instead of acting on an object that failed the check.
			context.setPlaceholder(null);
			// The exception carries the service's current count, usage mask, lease time and
			// message, so the caller can report which limit was not met.
			throw new KMIPCheckException(res.getCurrentCount(), res.getUsageMask(), res.getLeaseTime(), res.getResultMessage());
		}

		return new KMIPCheckResponse(res.getUniqueIdentifier());
	}

	/** {@inheritDoc} */
	public KMIPResponsePayload createKeyPair(KMIPBatchItem bi, KMIPSessionContext context) throws KMIPException, KMIPPendingException {

		KMIPCreateKeyPairRequest req = (KMIPCreateKeyPairRequest)bi.getPayload();
		// Always passed as null: the create-key-pair request offers no wrapping data here.
		KMIPKeyWrappingData wrapperData = null;
		// get the request parameters
		Name[] commonTemplates = req.getCommonTemplateNames();
		Name[] privateTemplates = req.getPrivateKeyTemplateNames();
		Name[] publicTemplates = req.getPublicKeyTemplateNames();
		KMIPAttribute[] commonAttributes = req.getCommonAttributes();
		KMIPAttribute[] privateAttributes = req.getPrivateKeyAttributes();
		KMIPAttribute[] publicAttributes = req.getPublicKeyAttributes();
		// Fresh empty lists are handed to the service; the response itself takes the changed
		// attributes from the service result, not from these lists.
		ArrayList<KMIPAttribute> changedPrivate = new ArrayList<KMIPAttribute>();
		ArrayList<KMIPAttribute> changedPublic = new ArrayList<KMIPAttribute>();


		// The common, private-key and public-key templates and attributes are forwarded as three
		// separate pairs, in that order.
		return createKeyPairResponse(service.createKeyPair( commonTemplates, commonAttributes, 
				privateTemplates, privateAttributes,
				publicTemplates, publicAttributes, wrapperData, changedPrivate, changedPublic, context, bi.getMessageExtension()), context);
	}
	/**
	 * Shared with poll for asynchronous key pair creation. Both identifiers must be present; if
	 * either is null the whole operation is reported as a cryptographic failure.
	 */
	protected KMIPResponsePayload createKeyPairResponse(CreateKeyPairResponse res, KMIPSessionContext context) throws KMIPException, KMIPPendingException {
		String privateKeyUniqueIdentifier = res.getPrivateKeyUniqueIdentifier();
		String publicKeyUniqueIdentifier = res.getPublicKeyUniqueIdentifier();


		// check to see if the keys have been created
		if ((privateKeyUniqueIdentifier == null) || (publicKeyUniqueIdentifier == null)) {
			throw new KMIPException(KMIP.REASON_CRYPTOGRAPHIC_FAILURE, tpr.getString("CTGKM1506E")); //$NON-NLS-1$
		}

		// set the place holder and build the response
		if (context.canUsePlaceholder())
			context.setPlaceholder(privateKeyUniqueIdentifier);

		return new KMIPCreateKeyPairResponse(privateKeyUniqueIdentifier, publicKeyUniqueIdentifier, res.getPrivateKeyChangedAttributes(), res.getPublicKeyChangedAttributes());
	}

	/** {@inheritDoc} */
	public KMIPResponsePayload deleteAttribute(KMIPBatchItem bi, KMIPSessionContext context) throws KMIPException, KMIPPendingException {
		logger.debug("processing KMIPDeleteAttributeRequest..."); //$NON-NLS-1$
		KMIPDeleteAttributeRequest req = (KMIPDeleteAttributeRequest)bi.getPayload();
		String uuid = getUniqueIdentifier(req.getUniqueIdentifier(), context);
		String name = req.getAttributeName();
		// The index may be null and is passed on as is; the service decides what a null index
		// means.
		Integer index = req.getAttributeIndex();

		// The service result carries the removed attribute; a null attribute is turned into an
		// error payload below instead of an exception.
		DeleteAttributeResponse res = service.deleteAttribute( uuid, name, index, context, bi.getMessageExtension());

		KMIPAttribute deletedAttribute = res.getAttribute();
		if (deletedAttribute != null) {
			deletedAttribute.checkParsed();
			return new KMIPDeleteAttributeResponse(res.getUniqueIdentifier(), deletedAttribute);
		}

		// Uses the batch item's own operation code in the error payload.
		return new KMIPErrorResponse(bi.getOperation(), KMIP.REASON_GENERAL_FAILURE, "Attribute(s) could not be deleted"); //$NON-NLS-1$
	}

	/** {@inheritDoc} */
	public KMIPResponsePayload deriveKey(KMIPBatchItem bi, KMIPSessionContext context) throws KMIPException, KMIPPendingException {
		KMIPDeriveKeyRequest req = (KMIPDeriveKeyRequest)bi.getPayload();
		int objectType = req.getObjectType();
		String[] uuids = req.getUniqueIdentifiers();
		int derivationMethod = req.getDerivationMethod();
		KMIPDerivationParameters derivationParams = req.getDerivationParameters();
		Name[] templates = req.getTemplateNames();
		KMIPAttribute[] attributes = req.getAttributes();

		// The source identifiers come straight from the request as an array; unlike most
		// operations, there is no placeholder fallback here.
		DeriveKeyResponse res = service.deriveKey( objectType, uuids, derivationMethod, derivationParams,
				templates, attributes, context, bi.getMessageExtension());
		String id = res.getUniqueIdentifier();
		// If the service returned a null identifier and placeholders are allowed, this clears the
		// placeholder for the following items.
		if (context.canUsePlaceholder())
			context.setPlaceholder(id);

		return new KMIPDeriveKeyResponse( id, res.getChangedAttributes());
	}
	/** {@inheritDoc} */
	public KMIPResponsePayload destroy(KMIPBatchItem bi, KMIPSessionContext context) throws KMIPException, KMIPPendingException {

		KMIPDestroyRequest req = (KMIPDestroyRequest)bi.getPayload();
		String uuid = getUniqueIdentifier(req.getUniqueIdentifier(), context);
		// uuid is never null here, because getUniqueIdentifier throws in that case, so the equals
		// call below cannot fail on it.
		String returned = service.destroy( uuid, context, bi.getMessageExtension());
		// Only a service result equal to the requested identifier counts as destroyed; any other
		// value, including null, is reported as REASON_ITEM_NOT_FOUND.
		if (uuid.equals(returned)) {
			return new KMIPDestroyResponse(uuid);
		}

		// invalid id?
		return new KMIPErrorResponse(bi.getOperation(), KMIP.REASON_ITEM_NOT_FOUND, "No cryptographic object found with the given unique identifier");
	}
	/** {@inheritDoc} */
	public KMIPResponsePayload discoverVersions(KMIPBatchItem bi, KMIPSessionContext context)  throws KMIPException, KMIPPendingException {
		KMIPv11DiscoverVersionsRequest req = (KMIPv11DiscoverVersionsRequest)bi.getPayload();
		ArrayList<KMIPProtocolVersion> versions = req.getProtocolVersions();
		// The client's protocol version list is passed to the service, and the service's list
		// becomes the response.
		return new KMIPv11DiscoverVersionsResponse(service.discoverVersions( versions, context, bi.getMessageExtension()));
	}
	/** {@inheritDoc} */
	public KMIPResponsePayload get(KMIPBatchItem bi, KMIPSessionContext context) throws KMIPException, KMIPPendingException {

		KMIPGetRequest req = (KMIPGetRequest)bi.getPayload();
		String uuid = getUniqueIdentifier(req.getUniqueIdentifier(), context);

		// Key format, compression and wrapping specification are passed unvalidated; the service
		// applies them when producing the object.
		final KMIPManagedObject co = service.get( uuid, req.getKeyFormatType(), req.getKeyCompressionType(), req.getKeyWrappingSpecification(), context, bi.getMessageExtension());

		// A null object is a general failure thrown as an exception, not an item-not-found error
		// payload.
		if (co == null)
			throw new KMIPException(KMIP.REASON_GENERAL_FAILURE, tpr.getString("TKLMAdapter.3")); //$NON-NLS-1$

		// The returned object must carry the requested identifier; asking for "A" and receiving an
		// object labelled "B" throws rather than returning the wrong object.
		if (!uuid.equals(co.getUniqueIdentifier()))
			throw new KMIPException(KMIP.REASON_GENERAL_FAILURE,tpr.getString("TKLMAdapter.4")); //$NON-NLS-1$

		return new KMIPGetResponse(co.getObjectType(), uuid, co);
	}
	/** {@inheritDoc} */
	public KMIPResponsePayload getAttributes(KMIPBatchItem bi, KMIPSessionContext context)  throws KMIPException, KMIPPendingException {
		logger.debug("processing KMIPGetAttributesRequest..."); //$NON-NLS-1$
		KMIPGetAttributesRequest req = (KMIPGetAttributesRequest) bi.getPayload();
		String uuid = getUniqueIdentifier(req.getUniqueIdentifier(), context);
		ArrayList<String> attributeNames = req.getAttributeNames();

		// The name list may be null or empty; the service decides which attributes that selects.
		GetAttributesResponse res = service.getAttributes( uuid, attributeNames, context, bi.getMessageExtension());
		return new KMIPGetAttributesResponse(res.getUniqueIdentifier(), res.getAttributes());
	}
	/** {@inheritDoc} */
	public KMIPResponsePayload getAttributeList(KMIPBatchItem bi, KMIPSessionContext context)  throws KMIPException, KMIPPendingException {
		logger.debug("processing KMIPGetAttributeListRequest"); //$NON-NLS-1$
		KMIPGetAttributeListRequest req = (KMIPGetAttributeListRequest) bi.getPayload();
		String uuid = getUniqueIdentifier(req.getUniqueIdentifier(), context);

		GetAttributeListResponse res = service.getAttributeList( uuid, context, bi.getMessageExtension());
		ArrayList<String> list = res.getAttributeNames();
		// Both a null list and an empty list are reported as REASON_ITEM_NOT_FOUND in an error
		// payload.
		if (list == null || list.size() == 0)
			return new KMIPErrorResponse(bi.getOperation(), KMIP.REASON_ITEM_NOT_FOUND, "No attributes found");
		return new KMIPGetAttributeListResponse(res.getUniqueIdentifier(), list);
	}
	/** {@inheritDoc} */
	public KMIPResponsePayload getUsageAllocation(KMIPBatchItem bi, KMIPSessionContext context)  throws KMIPException, KMIPPendingException {
		logger.debug("processing KMIPGetUsageAllocationRequest"); //$NON-NLS-1$
		KMIPGetUsageAllocationRequest req = (KMIPGetUsageAllocationRequest) bi.getPayload();
		String uuid = getUniqueIdentifier(req.getUniqueIdentifier(), context);
		// The request's current count goes to the service; only the identifier from the result is
		// returned to the client.
		GetUsageAllocationResponse res = service.getUsageAllocation(uuid, req.getCurrentCount(), context, bi.getMessageExtension());
		return new KMIPGetUsageAllocationResponse(res.getUniqueIdentifier());
	}
	/** {@inheritDoc} */
	public KMIPResponsePayload locate(KMIPBatchItem bi, KMIPSessionContext context)  throws KMIPException, KMIPPendingException {
		logger.debug("processing KMIPLocate"); //$NON-NLS-1$
		KMIPLocateRequest req = (KMIPLocateRequest) bi.getPayload();
		KMIPResponsePayload rsp = null;

		// Both values may be null; maxItems is read again below to decide the placeholder.
		Integer maxItems = req.getMaximumItems();
		Integer storageStatusMask = req.getStorageStatusMask();
		Integer objectGroupMember = null;// only set for KMIPv1.1 locate requests
		String[] uuids = null;
		// Only v1.1 locate requests carry an object group member, so older requests pass null.
		if (req instanceof KMIPv11LocateRequest) 
			objectGroupMember = ((KMIPv11LocateRequest)req).getObjectGroupMember();
		// The v1.3 path needs both a v1.3 request and a service that is an instance of the
		// concrete KMIPv13Service class; any other combination uses the plain locate call and
		// loses the offset and located-item count.
		if (req instanceof KMIPv13LocateRequest &&
			service instanceof KMIPv13Service) {
			// The service fills this holder in place; the response and the placeholder logic then
			// read its identifiers.
			LocateResponsev13 resp = new LocateResponsev13();
			((KMIPv13Service)service).locate(resp, maxItems, storageStatusMask, objectGroupMember,req.getAttributes(),
					((KMIPv13LocateRequest)req).getOffsetItems(), context, bi.getMessageExtension());
			rsp = new KMIPv13LocateResponse(resp.getUuids(),resp.getLocatedItems());
			uuids = resp.getUuids();
		} else {
			uuids = service.locate(maxItems, storageStatusMask, objectGroupMember, req.getAttributes(), context, bi.getMessageExtension());
			rsp = new KMIPLocateResponse(uuids);
		}
		// The placeholder is set to the first identifier when exactly one object was found, or
		// when several came back and the client asked for at most one. Examples: one result sets
		// it; three results with maxItems 1 set it to the first; three with maxItems 5, or none,
		// clear it.
		if (context.canUsePlaceholder()) {
			if (uuids != null &&
				((uuids.length > 1 && maxItems != null && maxItems == 1) || uuids.length == 1)) {
				context.setPlaceholder(uuids[0]);
			} else context.setPlaceholder(null);
		}
		return rsp;
	}
	/** {@inheritDoc} */
	public KMIPResponsePayload modifyAttribute(KMIPBatchItem bi, KMIPSessionContext context) throws KMIPException, KMIPPendingException {
		logger.debug("processing KMIPModifyAttributeRequest..."); //$NON-NLS-1$
		KMIPModifyAttributeRequest req = (KMIPModifyAttributeRequest)bi.getPayload();
		// The identifier is resolved first, then the attribute from the request is split into
		// name, index and value.
		String uuid = getUniqueIdentifier(req.getUniqueIdentifier(), context);
		KMIPAttribute attr = req.getAttribute();

		String name = attr.getName();
		Integer index = attr.getIndex();
		KMIPAttributeValue value = attr.getValue();

		// check the name
		if (name == null) {
			// Unlike addAttribute, this message is built from the CTGKM1509E text plus a fixed
			// suffix.
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, tpr.getString("CTGKM1509E") + " attribute name : null"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		// No validation for index
		// check the value
		if (value == null)
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, tpr.getString("CTGKM1509E") + " attribute value : null"); //$NON-NLS-1$ //$NON-NLS-2$

		// The index is forwarded without any check, so a client may target a specific instance or
		// leave it null.
		ModifyAttributeResponse res = service.modifyAttribute( uuid, name, index, value, context, bi.getMessageExtension());
		KMIPAttribute modifiedAttribute = res.getAttribute();
		if (modifiedAttribute != null) {
			modifiedAttribute.checkParsed();
			// The response uses the requested identifier rather than the one in the service
			// result.
			return new KMIPModifyAttributeResponse(uuid, modifiedAttribute);
		}

		return new KMIPErrorResponse(bi.getOperation(), KMIP.REASON_GENERAL_FAILURE, tpr.getString("CTGKM1520E")); //$NON-NLS-1$
	}
	/** {@inheritDoc} */
	public KMIPResponsePayload obtainLease(KMIPBatchItem bi, KMIPSessionContext context)  throws KMIPException, KMIPPendingException {
		KMIPObtainLeaseRequest req = (KMIPObtainLeaseRequest)bi.getPayload();
		String uuid = getUniqueIdentifier(req.getUniqueIdentifier(), context);
		if (uuid == null) {
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, tpr.getString("CTGKM1509E") + " uuid : null"); //$NON-NLS-1$ //$NON-NLS-2$
		}

		logger.debug("processing KMIPObtainLeaseRequest"); //$NON-NLS-1$
		// The identifier has already been checked above, so the service always receives a non-null
		// value here.
		ObtainLeaseResponse res = service.obtainLease(uuid, context, bi.getMessageExtension());

		// A null last-changed date is the only failure signal checked; it becomes a general
		// failure error payload.
		Long lastChangedDate = res.getLastChangedDate();
		if (lastChangedDate == null) {
			return new KMIPErrorResponse(bi.getOperation(), KMIP.REASON_GENERAL_FAILURE, Messages.getString("Messages.CTGKP3033E"));
		}

		// Lease time and last-changed date come from the service result, not from the request.
		return new KMIPObtainLeaseResponse(res.getUniqueIdentifier(), res.getLeaseTime(), lastChangedDate);
	}
	/** {@inheritDoc} */
	public KMIPResponsePayload poll(KMIPBatchItem bi, KMIPSessionContext context) throws KMIPException, KMIPCheckException {
		// Resumes an asynchronous operation: the correlation value identifies which pending
		// operation this poll refers to.
		KMIPPollRequest req = (KMIPPollRequest)bi.getPayload();
		byte[] asynchCorrValue = req.getAsynchronousCorrelationValue();

		// get the operation
		int operation;

		try {
			// Any lookup failure becomes an error payload instead of a thrown exception. A
			// KMIPException keeps its own reason and message; any other exception is reported as a
			// general failure.
			operation = service.getOperation(asynchCorrValue, context, bi.getMessageExtension());
		} catch (Exception e) {
			if (e instanceof KMIPException) {
				return new KMIPErrorResponse(bi.getOperation(), ((KMIPException)e).getResultReason(), ((KMIPException)e).getResultMessage());
			}
			else
				return new KMIPErrorResponse(bi.getOperation(), KMIP.REASON_GENERAL_FAILURE, "No pending operation with given asynchronous correlation value found"); //$NON-NLS-1$
		}

		try {
			// call the operation
			switch (operation) {
			case KMIP.OPERATION_CREATE:
				return createResponse(service.create( asynchCorrValue, context, bi.getMessageExtension()), context);
			case KMIP.OPERATION_CREATE_KEY_PAIR:
				return createKeyPairResponse(service.createKeyPair( asynchCorrValue, context, bi.getMessageExtension()), context);
			case KMIP.OPERATION_CERTIFY:
				return certifyResponse(service.certify( asynchCorrValue, context, bi.getMessageExtension()), context);
			case KMIP.OPERATION_LOCATE:
				// Unlike the direct locate, the asynchronous result does not update the
				// placeholder.
				String[] uuids = service.locate( asynchCorrValue, context, bi.getMessageExtension());
				return new KMIPLocateResponse(uuids);
			case KMIP.OPERATION_CHECK:
				return checkResponse(service.check( asynchCorrValue, context, bi.getMessageExtension()), context);
			case KMIP.OPERATION_ADD_ATTRIBUTE:
				return addAttributeResponse(service.addAttribute( asynchCorrValue, context, bi.getMessageExtension()));
			case KMIP.OPERATION_ACTIVATE:
				// Passing null as the requested identifier makes activateResponse skip its
				// consistency check, because there is no original request to compare with.
				return activateResponse(null, service.activate( asynchCorrValue, context, bi.getMessageExtension()));
			case KMIP.OPERATION_ARCHIVE:
				// Archive and recover build their responses directly here, so no identifier
				// comparison is made for asynchronous results.
				final String archiveUuid = service.archive( asynchCorrValue, context, bi.getMessageExtension());
				return new KMIPArchiveResponse(archiveUuid);
			case KMIP.OPERATION_RECOVER:
				final String uuid = service.recover( asynchCorrValue, context, bi.getMessageExtension());
				return new KMIPRecoverResponse(uuid);
			// This error payload carries the operation code found by the lookup, not the poll
			// item's own code.
			default:
				// there is an error
				return new KMIPErrorResponse(operation, KMIP.REASON_OPERATION_NOT_SUPPORTED, "Asynchronous requests not supported for given operation"); //$NON-NLS-1$
			}
		}
		catch (KMIPPendingException p) {
			return new KMIPPendingResponse(p);
		}
	}
	/** {@inheritDoc} */
	public KMIPResponsePayload query(KMIPBatchItem bi, KMIPSessionContext context)  throws KMIPException, KMIPPendingException {
		logger.debug("processing KMIPQueryRequest..."); //$NON-NLS-1$
		KMIPQueryRequest req = (KMIPQueryRequest)bi.getPayload();

		boolean extensionList = false;
		boolean extensionMap = false;
		boolean attestationType = false;
		boolean profileInformation = false;
		boolean rngs = false;
		boolean validations = false;
		boolean capabilities = false;
		boolean clientRegMethods = false;
		boolean v11 = false;
		boolean v12 = false;
		boolean v13 = false;
		boolean v14 = false;

		// The version blocks are independent ifs, so a request that is an instance of several of
		// these classes sets several flags and picks up each block's options.
		if (req instanceof KMIPv14QueryRequest) {
			KMIPv14QueryRequest v14Req = (KMIPv14QueryRequest)req;
			v14 = true;
			profileInformation = v14Req.queryProfileInformation();
			capabilities = v14Req.queryCapabilities();
			rngs = v14Req.queryRngs();
			validations =v14Req.queryValidations();
			clientRegMethods = v14Req.queryClientRegistrationMethods();
		}

		if (req instanceof KMIPv13QueryRequest) {
			KMIPv13QueryRequest v13Req = (KMIPv13QueryRequest)req;
			v13 = true;
			profileInformation = v13Req.queryProfileInformation();
			capabilities = v13Req.queryCapabilities();
			rngs = v13Req.queryRngs();
			validations =v13Req.queryValidations();
			clientRegMethods = v13Req.queryClientRegistrationMethods();
		}

		if (req instanceof KMIPv12QueryRequest) {
			KMIPv12QueryRequest v12Req = (KMIPv12QueryRequest)req;
			v12 = true;
			attestationType = v12Req.queryAttestationType();
		}

		if (req instanceof KMIPv11QueryRequest) {
			KMIPv11QueryRequest v11Req = (KMIPv11QueryRequest)req;
			v11 = true;
			extensionList = v11Req.queryExtensionList();
			extensionMap = v11Req.queryExtensionMap();
		}
		// A v1.4 request is answered solely by v14service and returns before the lower-version
		// paths run; it needs a v1.4 backend.
		QueryResponsev14 res = new QueryResponsev14();
		if (v14 && res instanceof QueryResponsev14) {
			v14service.query(res, req.queryOperations(), req.queryObjects(), req.queryServerInformation(),
                req.queryApplicationNamespaces(), extensionList, extensionMap, rngs, validations, attestationType, 
                profileInformation, capabilities, clientRegMethods, context, bi.getMessageExtension());
			QueryResponsev14 resv14 = res;
			return new KMIPv14QueryResponse(resv14.getOperation(),
				resv14.getObjectType(), resv14.getVendorIdentification(), resv14.getServerInformation(),
				resv14.getApplicationNamespaces(), resv14.getExtensionInformation(),
				resv14.getAttestationTypes(), resv14.getRngParameters(), resv14.getValidationInformation(), resv14.getProfileInformation(),
				resv14.getCapabilityInformation(), resv14.getClientRegistrationMethods());
		}
		QueryResponsev13 res13 = new QueryResponsev13();
		// Every non-v1.4 query goes through the highest service version there is. A v1.1 service
		// answers in a response of its own, whose fields are copied over.
		if (v13service != null) {
			v13service.query(res13, req.queryOperations(), req.queryObjects(), req.queryServerInformation(),
                req.queryApplicationNamespaces(), extensionList, extensionMap, rngs, validations, attestationType, 
                profileInformation, capabilities, clientRegMethods, context, bi.getMessageExtension());
		} else if (v12service != null) {
			// A v1.2 service receives no RNG, validation, profile, capability or client
			// registration flags, so those fields of res13 remain as the fresh object left them.
			v12service.query(res13, req.queryOperations(), req.queryObjects(), req.queryServerInformation(),
                req.queryApplicationNamespaces(), extensionList, extensionMap, attestationType, context, bi.getMessageExtension());
		} else {
			// A v1.1 service returns its own response object; each field is copied into res13 so
			// the response building below has a single source.
			QueryResponse res11 = v11service.query(req.queryOperations(), req.queryObjects(), req.queryServerInformation(),
                req.queryApplicationNamespaces(), extensionList, extensionMap, context, bi.getMessageExtension());
			res13.setOperation(res11.getOperation());
			res13.setObjectType(res11.getObjectType());
			res13.setVendorIdentification(res11.getVendorIdentification());
			res13.setServerInformation(res11.getServerInformation());
			res13.setApplicationNamespaces(res11.getApplicationNamespaces());
			// Extension information exists only on the v1.1 response subtype, so a plain
			// QueryResponse leaves it unset.
			if (res11 instanceof QueryResponsev11)
				res13.setExtensionInformation(((QueryResponsev11)res11).getExtensionInformation());
		}
		// The response class follows the highest version flag: v1.3, then v1.2, then v1.1, and the
		// base response when no flag is set.
		if (v13 && res13 instanceof QueryResponsev13) {
			QueryResponsev13 resv13 = res13;
			return new KMIPv13QueryResponse(resv13.getOperation(),
				resv13.getObjectType(), resv13.getVendorIdentification(), resv13.getServerInformation(),
				resv13.getApplicationNamespaces(), resv13.getExtensionInformation(),
				resv13.getAttestationTypes(), resv13.getRngParameters(), resv13.getValidationInformation(), resv13.getProfileInformation(),
				resv13.getCapabilityInformation(), resv13.getClientRegistrationMethods());
		} else if (v12) {
			// The v1.2 response adds attestation types to the v1.1 fields but carries none of the
			// v1.3 ones.
			QueryResponsev12 resv12 = (QueryResponsev12)res13;
			return new KMIPv12QueryResponse( resv12.getOperation(), resv12.getObjectType(), resv12.getVendorIdentification(), resv12.getServerInformation(),
					resv12.getApplicationNamespaces(), resv12.getExtensionInformation(), resv12.getAttestationTypes());
		} else if (v11) {
			// The v1.1 response includes extension information; the base response below drops it
			// along with every later field.
			return new KMIPv11QueryResponse( res13.getOperation(), res13.getObjectType(), res13.getVendorIdentification(), res13.getServerInformation(),
					res13.getApplicationNamespaces(), res13.getExtensionInformation());
		} else
		return new KMIPQueryResponse( res13.getOperation(), res13.getObjectType(), res13.getVendorIdentification(), res13.getServerInformation(), res13.getApplicationNamespaces());
	}

	/**
	 * Returns only the codes from OPERATION_CREATE to OPERATION_PUT inclusive, keeping their
	 * order. A null input gives null; an empty or fully filtered input gives an empty array. For
	 * example, OPERATION_CREATE, OPERATION_PUT and a code above OPERATION_PUT give a two-element
	 * array.
	 */
	private int[] filterTo10Ops (int[] operations) {
		int[] answer = null;

		// test for null
		if (operations != null) {

			// create the filtered list of operation codes 1 to 28
			ArrayList<Integer> filteredOps = new ArrayList<Integer>(operations.length);
			for (int lcv = 0; lcv < operations.length; lcv++) {
				if ((operations[lcv] >= KMIP.OPERATION_CREATE) && (operations[lcv] <= KMIP.OPERATION_PUT))
					filteredOps.add(operations[lcv]);
			}

			// build the answer
			answer = new int[filteredOps.size()];
			for (int lcv = 0; lcv < answer.length; lcv++)
				answer[lcv] = filteredOps.get(lcv);
		}

		return answer;
	}

	/** {@inheritDoc} */
	public KMIPResponsePayload recertify(KMIPBatchItem bi, KMIPSessionContext context)  throws KMIPException, KMIPPendingException {
		logger.debug("Processing KMIPRecertifyRequest.."); //$NON-NLS-1$
		KMIPRecertifyRequest req = (KMIPRecertifyRequest)bi.getPayload();
		String uuid = getUniqueIdentifier(req.getUniqueIdentifier(), context);
		// The offset stays boxed and may be null; the service interprets its absence.
		Integer offsetInt = req.getOffset();
		Name[] templates = req.getTemplateNames();
		KMIPAttribute[] attributes = req.getAttributes();

		// The certificate request type is unboxed, so a recertify request must carry one.
		return recertifyResponse(service.recertify( uuid, req.getCertificateRequestType().intValue(), req.getCertificateRequest(), offsetInt,
				templates, attributes, context, bi.getMessageExtension()), context);
	}
	/**
	 * The new certificate's identifier, not the original one, becomes the placeholder.
	 */
	protected KMIPResponsePayload recertifyResponse(RecertifyResponse res, KMIPSessionContext context) throws KMIPException, KMIPPendingException {

		String certificateID = res.getUniqueIdentifier();

		// set the placeholder and build response
		if (context.canUsePlaceholder())
			context.setPlaceholder(certificateID);

		return new KMIPRecertifyResponse(certificateID, res.getChangedAttributes());
	}

	/** {@inheritDoc} */
	public KMIPResponsePayload recover(KMIPBatchItem bi, KMIPSessionContext context)  throws KMIPException, KMIPPendingException {
		logger.debug("processing KMIPRecoverRequest..."); //$NON-NLS-1$
		KMIPRecoverRequest req = (KMIPRecoverRequest)bi.getPayload();
		String uuid = getUniqueIdentifier(req.getUniqueIdentifier(), context);

		String recoveredUUID = service.recover( uuid, context, bi.getMessageExtension());
		// A null or different identifier from the service is reported as a general failure error
		// payload.
		if (uuid.equals(recoveredUUID)) {
			return new KMIPRecoverResponse(uuid);
		}
		return new KMIPErrorResponse(bi.getOperation(), KMIP.REASON_GENERAL_FAILURE, "Unique Identifier of recovered object does not match the one requested");
	}

	/** {@inheritDoc} */
	public KMIPResponsePayload register(KMIPBatchItem bi, KMIPSessionContext context) throws KMIPException, KMIPPendingException {
		logger.debug("processing KMIPRegisterRequest..."); //$NON-NLS-1$

		KMIPRegisterRequest req = (KMIPRegisterRequest)bi.getPayload();

		// get the request parameters
		Name[] templates = req.getTemplateNames();
		KMIPAttribute[] attributes = req.getAttributes();
		KMIPManagedObject co = req.getManagedObject();

		// The object type is unboxed, so a register request must carry one; templates, attributes
		// and the managed object are passed as given.
		RegisterResponse res = service.register( req.getObjectType().intValue(), templates, attributes, co, context, bi.getMessageExtension());
		String id = res.getUniqueIdentifier();
		// set the placeholder
		if (context.canUsePlaceholder())
			context.setPlaceholder(id);
		return new KMIPRegisterResponse(id, res.getChangedAttributes());
	}

	/** {@inheritDoc} */
	public KMIPResponsePayload rekey(KMIPBatchItem bi, KMIPSessionContext context) throws KMIPException, KMIPPendingException {

		KMIPRekeyRequest req = (KMIPRekeyRequest)bi.getPayload();
		String uuid = getUniqueIdentifier(req.getUniqueIdentifier(), context);
		Integer offsetInt = req.getOffset();
		Name[] templates = req.getTemplateNames();
		KMIPAttribute[] attributes = req.getAttributes();

		RekeyResponse res = service.rekey( uuid, offsetInt, templates, attributes, context, bi.getMessageExtension());

		// The full service result is written to the debug log before any check.
		logger.debug("KLMAdapter.rekey response is\n"+res.toString());
		// build the response
		String newUUID = res.getUniqueIdentifier();
		// A null new identifier is treated as a cryptographic failure and thrown, so no response
		// is built.
		if (newUUID == null)
			throw new KMIPException(KMIP.REASON_CRYPTOGRAPHIC_FAILURE, tpr.getString("CTGKM1506E")); //$NON-NLS-1$ 
		// The placeholder moves to the replacement key, so later items without an identifier act
		// on it rather than on the old key.
		if (context.canUsePlaceholder())
			context.setPlaceholder(newUUID);
		return  new KMIPRekeyResponse(newUUID, res.getChangedAttributes());
	}

	/** {@inheritDoc} */
	public KMIPResponsePayload rekeyKeyPair(KMIPBatchItem bi, KMIPSessionContext context) throws KMIPException, KMIPPendingException {
		KMIPv11RekeyKeyPairRequest req = (KMIPv11RekeyKeyPairRequest)bi.getPayload();

		// Only the private key identifier uses the placeholder fallback; the service locates the
		// public key itself.
		String uuid = getUniqueIdentifier(req.getPrivateKeyUniqueIdentifier(), context);
		Integer offsetInt = req.getOffset();
		Name[] commonTemplates = req.getCommonTemplateNames();
		Name[] privateTemplates = req.getPrivateKeyTemplateNames();
		Name[] publicTemplates = req.getPublicKeyTemplateNames();
		KMIPAttribute[] commonAttributes = req.getCommonAttributes();
		KMIPAttribute[] privateAttributes = req.getPrivateKeyAttributes();
		KMIPAttribute[] publicAttributes = req.getPublicKeyAttributes();
		// As in createKeyPair, fresh empty lists are passed to the service while the response
		// takes its changed attributes from the service result.
		ArrayList<KMIPAttribute> changedPrivate = new ArrayList<KMIPAttribute>();
		ArrayList<KMIPAttribute> changedPublic = new ArrayList<KMIPAttribute>();

		return createRekeyPairResponse(service.rekeyKeyPair( uuid, offsetInt,  commonTemplates, commonAttributes, 
				privateTemplates, privateAttributes, publicTemplates, publicAttributes, changedPrivate, changedPublic, 
				context, bi.getMessageExtension()), context);
	}
	/**
	 * Both new identifiers are required; the placeholder then points at the new private key, as
	 * after createKeyPair.
	 */
	protected KMIPResponsePayload createRekeyPairResponse(RekeyKeyPairResponse res, KMIPSessionContext context) throws KMIPException, KMIPPendingException {
		String privateKeyUniqueIdentifier = res.getPrivateKeyUniqueIdentifier();
		String publicKeyUniqueIdentifier = res.getPublicKeyUniqueIdentifier();

		// check to see if the keys have been created
		if ((privateKeyUniqueIdentifier == null) || (publicKeyUniqueIdentifier == null)) {
			throw new KMIPException(KMIP.REASON_CRYPTOGRAPHIC_FAILURE, "Internal server error re-keying key pair"); //$NON-NLS-1$
		}

		// set the place holder and build the response
		if (context.canUsePlaceholder())
			context.setPlaceholder(privateKeyUniqueIdentifier);


		return new KMIPv11RekeyKeyPairResponse(privateKeyUniqueIdentifier, publicKeyUniqueIdentifier, res.getPrivateKeyChangedAttributes(), res.getPublicKeyChangedAttributes());
	}

	/** {@inheritDoc} */
	public KMIPResponsePayload revoke(KMIPBatchItem bi, KMIPSessionContext context) throws KMIPException, KMIPPendingException {
		logger.debug("Processing KMIPRevokeRequest.."); //$NON-NLS-1$

		KMIPRevokeRequest req = (KMIPRevokeRequest)bi.getPayload();
		String uuid = getUniqueIdentifier(req.getUniqueIdentifier(), context);

		// The revocation reason code is unboxed, so a revoke request must carry one; the message
		// and compromise date are passed as given.
		String revokedID = service.revoke( uuid, req.getRevocationReasonCode().intValue(), req.getRevocationReasonMessage(),
				req.getCompromiseOccurrenceDate(), context, bi.getMessageExtension());


		// A null result means no object was revoked and is thrown as REASON_ITEM_NOT_FOUND.
		if (revokedID == null) {
			throw new KMIPException(KMIP.REASON_ITEM_NOT_FOUND, tpr.getString("CTGKM1511E")); //$NON-NLS-1$
		}


		return new KMIPRevokeResponse(revokedID);
	}

	/** {@inheritDoc} */
	public KMIPResponsePayload validate(KMIPBatchItem bi, KMIPSessionContext context)  throws KMIPException, KMIPPendingException {
		logger.debug("Processing KMIPValidateRequest..."); //$NON-NLS-1$
		KMIPValidateRequest req = (KMIPValidateRequest)bi.getPayload();
		// Certificates, identifiers and validity date come straight from the request; the
		// identifiers get no placeholder fallback.
		return new KMIPValidateResponse(service.validate( req.getCertificates(), req.getUniqueIdentifiers(), req.getValidityDate(), context, bi.getMessageExtension()));
	}

	/** {@inheritDoc} */
	public KMIPResponsePayload notify(KMIPBatchItem bi, KMIPSessionContext context) throws KMIPException {
		logger.debug("Processing KMIPNotifyRequest..."); //$NON-NLS-1$
		KMIPNotifyRequest req = (KMIPNotifyRequest)bi.getPayload();
		// The identifier is passed as given, without the placeholder fallback.
		service.notify( req.getUniqueIdentifier(), req.getAttributes(), context, bi.getMessageExtension());
		// Returns null rather than a response payload; put does the same.
		return null;
	}

	/** {@inheritDoc} */
	public KMIPResponsePayload put(KMIPBatchItem bi, KMIPSessionContext context) throws KMIPException {
		logger.debug("Processing KMIPPutRequest..."); //$NON-NLS-1$
		KMIPPutRequest req = (KMIPPutRequest)bi.getPayload();
		// Identifier, put function, replaced identifier, managed object and attributes are
		// forwarded unchanged, with no placeholder fallback.
		service.put( req.getUniqueIdentifier(), req.getPutFunction(), req.getReplacedUniqueIdentifier(), req.getManagedObject(), req.getAttributes(),
				context, bi.getMessageExtension());		
		return null;
	}

	// falls back to the placeholder when no unique identifier was given
	protected String getUniqueIdentifier(String uniqueIdentifier, KMIPSessionContext context) throws KMIPException, KMIPPendingException {
		// Kept as "false" when reading the setting fails with one of the caught exceptions; a null
		// result from the configuration service replaces it with null.
		String overrideInvalidToNotFound = "false"; //$NON-NLS-1$

		try {
			// The setting is read under the server subject, once per call, even when the caller
			// already supplied an identifier.
			Subject serverSubject = ContextManagerFactory.getInstance().getServerSubject();
			final ConfigService config = ServiceFactory.getConfigService();
			// The value returned by the action is cast to String; runAsSpecified wraps a checked
			// exception from the action in PrivilegedActionException.
			overrideInvalidToNotFound = (String)ContextManagerFactory.getInstance().runAsSpecified(serverSubject, new PrivilegedExceptionAction<Object>() {
				public Object run() throws Exception {

					try {
						return config.getConfigEntry(null, "override.invalid.to.notfound", null); //$NON-NLS-1$
					} catch (Exception e) {
						logger.debug(e.getMessage());
						throw e;
					}
				}
			});

		} catch (PrivilegedActionException e) {
			// The three caught failure types are printed and then ignored, so identifier
			// resolution continues with the default value.
			e.printStackTrace();
		} catch (WSSecurityException e1) {
			e1.printStackTrace();
		} catch (KLMException e1) {
			e1.printStackTrace();
		}
		
		//use the placeholder
		if (uniqueIdentifier == null){
			uniqueIdentifier = context.getPlaceholder();
			// If override.invalid.to.notfound is enabled a missing identifier is reported as NOT_FOUND
			if (overrideInvalidToNotFound != null && overrideInvalidToNotFound.length() > 0){	
				// Only the exact text "true" switches the error to REASON_ITEM_NOT_FOUND; "TRUE"
				// or any other non-empty value falls to REASON_INVALID_FIELD.
				if (overrideInvalidToNotFound.equals("true")) { //$NON-NLS-1$
					if (uniqueIdentifier == null) {
						throw new KMIPException(KMIP.REASON_ITEM_NOT_FOUND, "NOT_FOUND"); // $NON-NLS-1$
					}
				} else {
					if (uniqueIdentifier == null) {
						throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(Messages.getString("KMIPInvalidValue.1"),     //$NON-NLS-1$
								" uuid", " null")); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
			}
			// Reached when the setting is null or empty; a missing identifier is then always
			// reported as an invalid field.
			if (uniqueIdentifier == null) {
				throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(Messages.getString("KMIPInvalidValue.1"),     //$NON-NLS-1$
						" uuid", " null")); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}  
		return uniqueIdentifier;
	}

	public KMIPResponsePayload encrypt(KMIPBatchItem bi, KMIPSessionContext context)  throws KMIPException, KMIPPendingException  {
		// The payload is treated as a v1.2 request; a v1.3 request, being an instance of the v1.3
		// class, takes the branch below instead.
		KMIPv12EncryptRequest req = (KMIPv12EncryptRequest) bi.getPayload();

		// The v1.3 branch adds the correlation value and the init and final indicators; neither
		// branch uses the placeholder fallback for the identifier.
		if(req instanceof KMIPv13EncryptRequest){			
			KMIPv13EncryptRequest v3Req = (KMIPv13EncryptRequest)req;
			return encryptv13Response(v13service.encrypt( v3Req.getUniqueIdentifier(), v3Req.getCryptographicParameters(), v3Req.getDataBytes(), v3Req.getIvCounterNonce(),
					v3Req.getCorrelationValue(), v3Req.getInitIndicator(), v3Req.getFinalIndicator(), context, bi.getMessageExtension()), context);
		}
		return encryptResponse(v12service.encrypt( req.getUniqueIdentifier(), req.getCryptographicParameters(), req.getDataBytes(), req.getIvCounterNonce(),
				context, bi.getMessageExtension()), context);
	}
	/**
	 * The v1.3 reply echoes the correlation value so the client can continue the operation; the
	 * v1.2 reply below omits it.
	 */
	private KMIPResponsePayload encryptv13Response(EncryptResponse res, KMIPSessionContext context)  {
		return new KMIPv13EncryptResponse(res.getUniqueIdentifier(), res.getData(), res.getIvCounterNonce(), res.getCorrelationValue());
	}
	protected KMIPResponsePayload encryptResponse(EncryptResponse res, KMIPSessionContext context)  throws KMIPException, KMIPPendingException {
		return new KMIPv12EncryptResponse(res.getUniqueIdentifier(), res.getData(), res.getIvCounterNonce());
	}
	/** {@inheritDoc} */
	public KMIPResponsePayload decrypt(KMIPBatchItem bi, KMIPSessionContext context)  throws KMIPException, KMIPPendingException  {
		KMIPv12DecryptRequest req = (KMIPv12DecryptRequest) bi.getPayload();
		if(req instanceof KMIPv13DecryptRequest){
			KMIPv13DecryptRequest v3Req = (KMIPv13DecryptRequest)req;
			return decryptv13Response(v13service.decrypt( v3Req.getUniqueIdentifier(), v3Req.getCryptographicParameters(), v3Req.getDataBytes(), v3Req.getIvCounterNonce(),
					v3Req.getCorrelationValue(), v3Req.getInitIndicator(), v3Req.getFinalIndicator(), context, bi.getMessageExtension()), context);
		}
		return decryptResponse(v12service.decrypt( req.getUniqueIdentifier(), req.getCryptographicParameters(), req.getDataBytes(), req.getIvCounterNonce(),
				context, bi.getMessageExtension()), context);
	}
	/**
	 * The v1.3 decrypt reply carries the correlation value but, unlike encrypt, no IV, counter or
	 * nonce.
	 */
	private KMIPResponsePayload decryptv13Response(DecryptResponse res, KMIPSessionContext context)  {
		return new KMIPv13DecryptResponse(res.getUniqueIdentifier(), res.getData(), res.getCorrelationValue());
	}
	protected KMIPResponsePayload decryptResponse(DecryptResponse res, KMIPSessionContext context)  throws KMIPException, KMIPPendingException {
		return new KMIPv12DecryptResponse(res.getUniqueIdentifier(), res.getData());
	}
	/** {@inheritDoc} */
	public KMIPResponsePayload rngSeed(KMIPBatchItem bi, KMIPSessionContext context) throws KMIPException, KMIPPendingException  {
		KMIPRNGSeedRequest req = (KMIPRNGSeedRequest) bi.getPayload();
		// The integer returned by the service for the seed data is passed into the response
		// unchanged.
		return rngSeedResponse(v12service.rngSeed(req.getData(), context, bi.getMessageExtension()));
	}
	/** {@inheritDoc} */
	public KMIPResponsePayload rngRetrieve(KMIPBatchItem bi, KMIPSessionContext context)  throws KMIPException, KMIPPendingException  	{
		KMIPRNGRetrieveRequest req = (KMIPRNGRetrieveRequest) bi.getPayload();
		// The request's data bytes value goes to the service, and its byte array becomes the
		// response.
		return rngRetrieveResponse(v12service.rngRetrieve(req.getDataBytes(), context, bi.getMessageExtension()));
	}


	public KMIPResponsePayload sign(KMIPBatchItem bi, KMIPSessionContext context)  throws KMIPException, KMIPPendingException 
	{
		KMIPSignRequest req = (KMIPSignRequest) bi.getPayload();		
		// A v1.3 sign request adds correlation and indicator fields and uses v13service; otherwise
		// v12service signs the data in one call.
		if(req instanceof KMIPv13SignRequest){
			KMIPv13SignRequest v3Req = (KMIPv13SignRequest)req;
			return signv13Response(v13service.sign( v3Req.getUniqueIdentifier(), v3Req.getCryptographicParameters(), v3Req.getDataBytes(),
					v3Req.getCorrelationValue(), v3Req.getInitIndicator(), v3Req.getFinalIndicator(), context, bi.getMessageExtension()), context);
		}
		return signResponse(v12service.sign( req.getUniqueIdentifier(), req.getCryptographicParameters(), req.getDataBytes(), context, bi.getMessageExtension()), context);
	}
	/**
	 * Besides the signature data, the v1.3 response returns the correlation value.
	 */
	protected KMIPResponsePayload signv13Response(SignResponse res, KMIPSessionContext context) throws KMIPException,
	KMIPPendingException {
		return new KMIPv13SignResponse(res.getUniqueIdentifier(), res.getData(),res.getCorrelationValue());

	}

	protected KMIPResponsePayload signResponse(SignResponse res, KMIPSessionContext context) throws KMIPException,
	KMIPPendingException {
		return new KMIPSignResponse(res.getUniqueIdentifier(), res.getData());

	}
	public KMIPResponsePayload verify(KMIPBatchItem bi, KMIPSessionContext context) throws KMIPException, KMIPPendingException {
		KMIPSignatureVerifyRequest req = (KMIPSignatureVerifyRequest) bi.getPayload();	
		if(req instanceof KMIPv13SignatureVerifyRequest){
			// Re-reads the payload instead of casting req; both refer to the same object.
			KMIPv13SignatureVerifyRequest v3Req = (KMIPv13SignatureVerifyRequest)bi.getPayload();
			return verifyv13Response(v13service.verify( v3Req.getUniqueIdentifier(), v3Req.getCryptographicParameters(), v3Req.getDataBytes(), v3Req.getSignatureBytes(),
					v3Req.getCorrelationValue(), v3Req.getInitIndicator(), v3Req.getFinalIndicator(), context, bi.getMessageExtension()), context);
		}
		return verifyResponse(v12service.verify( req.getUniqueIdentifier(), req.getCryptographicParameters(), req.getDataBytes(), req.getSignatureBytes(),
				context, bi.getMessageExtension()), context);
	}

	protected KMIPResponsePayload verifyv13Response(SignVerifyResponse res, KMIPSessionContext context)
	throws KMIPException, KMIPPendingException {
		// Both verify responses carry the data from the service result along with its validity
		// indicator.
		return new KMIPv13SignatureVerifyResponse(res.getUniqueIdentifier(), res.getData(), res.getValidityIndicator(), res.getCorrelationValue());

	}

	protected KMIPResponsePayload verifyResponse(SignVerifyResponse res, KMIPSessionContext context)
	throws KMIPException, KMIPPendingException {
		return new KMIPSignatureVerifyResponse(res.getUniqueIdentifier(), res.getData(), res.getValidityIndicator());

	}
	/** {@inheritDoc} */
	public KMIPResponsePayload hash(KMIPBatchItem bi, KMIPSessionContext context) throws KMIPException, KMIPPendingException 
	{
		// Hashing takes only cryptographic parameters and data; no object identifier is involved
		// on either branch.
		KMIPv12HashRequest req = (KMIPv12HashRequest) bi.getPayload();	
		if(req instanceof KMIPv13HashRequest){			
			KMIPv13HashRequest v3Req = (KMIPv13HashRequest)req;
			return hashv13Response(v13service.hash( v3Req.getCryptographicParameters(), v3Req.getDataBytes(),
					v3Req.getCorrelationValue(), v3Req.getInitIndicator(), v3Req.getFinalIndicator(), context, bi.getMessageExtension()), context);
		}
		return hashResponse(v12service.hash( req.getCryptographicParameters(), req.getDataBytes(), context, bi.getMessageExtension()), context);
	}

	/**
	 * Neither hash response includes an identifier; the v1.3 one adds the correlation value.
	 */
	protected KMIPResponsePayload hashv13Response(Hashv12Response res, KMIPSessionContext context) throws KMIPException, KMIPPendingException 
	{
		return new KMIPv13HashResponse(res.getData(), res.getCorrelationValue());

	}
	protected KMIPResponsePayload hashResponse(Hashv12Response res, KMIPSessionContext context) throws KMIPException, KMIPPendingException 
	{
		return new KMIPv12HashResponse(res.getData());

	}
	/** {@inheritDoc} */
	public KMIPResponsePayload mac(KMIPBatchItem bi, KMIPSessionContext context) throws KMIPException, KMIPPendingException 
	{
		KMIPMACRequest req = (KMIPMACRequest) bi.getPayload();	

		// A v1.3 MAC request uses v13service with correlation and indicator fields; any other MAC
		// request goes to v12service.
		if(req instanceof KMIPv13MACRequest){		
			KMIPv13MACRequest v3Req = (KMIPv13MACRequest)req;
			return macv13Response(v13service.mac( v3Req.getUniqueIdentifier(), v3Req.getCryptographicParameters(), v3Req.getDataBytes(),
					v3Req.getCorrelationValue(), v3Req.getInitIndicator(), v3Req.getFinalIndicator(), context, bi.getMessageExtension()), context);
		}
		return macResponse(v12service.mac( req.getUniqueIdentifier(), req.getCryptographicParameters(), req.getDataBytes(), context, bi.getMessageExtension()), context);
	}
	protected KMIPResponsePayload macv13Response(MACResponse res, KMIPSessionContext context) throws KMIPException,
	KMIPPendingException {
		return new KMIPv13MACResponse(res.getUniqueIdentifier(), res.getData(), res.getCorrelationValue());
	}
	protected KMIPResponsePayload macResponse(MACResponse res, KMIPSessionContext context) throws KMIPException,
	KMIPPendingException {
		return new KMIPMACResponse(res.getUniqueIdentifier(), res.getData());
	}
	/**
	 * Wraps the bytes from the service without a length or null check.
	 */
	private KMIPResponsePayload rngRetrieveResponse(byte[] rngRetrieve) {
		return new KMIPRNGRetrieveResponse(rngRetrieve);
	}																	

	private KMIPResponsePayload rngSeedResponse(int length) {
		return new KMIPRNGSeedResponse(length);
	}
	/** {@inheritDoc} */
	public KMIPResponsePayload macVerify(KMIPBatchItem bi, KMIPSessionContext context) throws KMIPException, KMIPPendingException 
	{
		KMIPMACVerifyRequest req = (KMIPMACVerifyRequest) bi.getPayload();	
		// There is no v1.3 branch: every MAC verify request, whatever its class, goes to
		// v12service with the MAC bytes from the request.
		return macVerifyResponse(v12service.macVerify( req.getUniqueIdentifier(), req.getCryptographicParameters(), req.getDataBytes(), req.getMACBytes(),
				context, bi.getMessageExtension()), context);
	}

	protected KMIPResponsePayload macVerifyResponse(MACVerifyResponse res, KMIPSessionContext context)
	throws KMIPException, KMIPPendingException {
		// The response carries the identifier and validity indicator but no data.
		return new KMIPMACVerifyResponse(res.getUniqueIdentifier(), res.getValidityIndicator());
	}
}
