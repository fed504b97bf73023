/*
 * Turns the item list of one KMIP payload into a typed payload object by switching on the
 * operation code and on the request/response flag held in the ParsingContext. parsePayload covers
 * the operations it knows and hands every other code to parseUnrecognized, which either builds one
 * of a few extra payload types or logs and throws. Neither method decodes fields itself: items,
 * index and size go unchanged to the chosen payload constructor, and any KMIPException raised
 * there reaches the caller. No instance state is kept, so init needs no call order, and a call
 * either returns a new payload or throws, never null.
 */
package com.ibm.tklm.kmip.parser;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.payloads.KMIPActivateRequest;
import com.ibm.tklm.kmip.payloads.KMIPActivateResponse;
import com.ibm.tklm.kmip.payloads.KMIPAddAttributeRequest;
import com.ibm.tklm.kmip.payloads.KMIPAddAttributeResponse;
import com.ibm.tklm.kmip.payloads.KMIPArchiveRequest;
import com.ibm.tklm.kmip.payloads.KMIPArchiveResponse;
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
import com.ibm.tklm.kmip.payloads.KMIPModifyAttributeRequest;
import com.ibm.tklm.kmip.payloads.KMIPModifyAttributeResponse;
import com.ibm.tklm.kmip.payloads.KMIPNotifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPObtainLeaseRequest;
import com.ibm.tklm.kmip.payloads.KMIPObtainLeaseResponse;
import com.ibm.tklm.kmip.payloads.KMIPPayload;
import com.ibm.tklm.kmip.payloads.KMIPPollRequest;
import com.ibm.tklm.kmip.payloads.KMIPPutRequest;
import com.ibm.tklm.kmip.payloads.KMIPPutResponse;
import com.ibm.tklm.kmip.payloads.KMIPQueryRequest;
import com.ibm.tklm.kmip.payloads.KMIPQueryResponse;
import com.ibm.tklm.kmip.payloads.KMIPRecertifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPRecertifyResponse;
import com.ibm.tklm.kmip.payloads.KMIPRecoverRequest;
import com.ibm.tklm.kmip.payloads.KMIPRecoverResponse;
import com.ibm.tklm.kmip.payloads.KMIPRegisterRequest;
import com.ibm.tklm.kmip.payloads.KMIPRegisterResponse;
import com.ibm.tklm.kmip.payloads.KMIPRekeyRequest;
import com.ibm.tklm.kmip.payloads.KMIPRekeyResponse;
import com.ibm.tklm.kmip.payloads.KMIPRevokeRequest;
import com.ibm.tklm.kmip.payloads.KMIPRevokeResponse;
import com.ibm.tklm.kmip.payloads.KMIPValidateRequest;
import com.ibm.tklm.kmip.payloads.KMIPValidateResponse;
import com.ibm.tklm.kmip.payloads.KMIPv11CertifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11DiscoverVersionsRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11DiscoverVersionsResponse;
import com.ibm.tklm.kmip.payloads.KMIPv11RecertifyRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11RekeyKeyPairRequest;
import com.ibm.tklm.kmip.payloads.KMIPv11RekeyKeyPairResponse;
import com.ibm.tklm.kmip.payloads.Messages;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Supporting another operation code means adding a case to one of the two switches; a code placed
 * in parsePayload is matched there first, because parseUnrecognized only sees codes that reach its
 * default branch.
 */
public class KMIPDefaultPayloadParser implements KMIPPayloadParserInterface {
	/**
	 * Shared by all instances and used only on the error path of parseUnrecognized, to record the
	 * rejected operation and direction.
	 */
	private static Logger logger = Logger.getLogger(KMIPDefaultPayloadParser.class.getName());

	/**
	 * No properties are read, since the parser has nothing to configure.
	 */
	@Override
	public void init(Properties props) {
		// nothing to initialize
	}

	/**
	 * The only exceptions raised directly in this method are for Poll and Notify responses; all
	 * others come from the payload constructors or from parseUnrecognized.
	 */
	@Override
	public KMIPPayload parsePayload(ParsingContext context, int operation, ArrayList<KMIPDataTypeObject> items,
									int index, int size) throws KMIPException {
		// Read once; every case uses it to pick between the request class and the response class
		// for the same operation.
		boolean isRequest = context.getIsRequest();
		// Stays null only until the switch runs, because each branch either assigns a new payload
		// or throws.
		KMIPPayload payload = null;
		
		switch (operation) {
		// Example: Create with the context marked as a request gives a KMIPCreateRequest built
		// over the given items, index and size, while the same items in a response context give a
		// KMIPCreateResponse.
		case KMIP.OPERATION_CREATE:
			if (isRequest) {
				payload = new KMIPCreateRequest(context, items,index, size);
			} else {
				payload = new KMIPCreateResponse(context, items, index, size);
			}
			break;
		case KMIP.OPERATION_CREATE_KEY_PAIR:
			if (isRequest) {
				payload = new KMIPCreateKeyPairRequest(context, items, index, size);
			} else {
				payload = new KMIPCreateKeyPairResponse(context, items, index, size);
			}
			break;
		case KMIP.OPERATION_REGISTER:
			if (isRequest) {
				payload = new KMIPRegisterRequest(context, items, index, size);
			} else {
				payload = new KMIPRegisterResponse(context, items, index, size);
			}
			break;
		case KMIP.OPERATION_RE_KEY:
			if (isRequest) {
				payload = new KMIPRekeyRequest(context, items, index, size);
			} else {
				payload = new KMIPRekeyResponse(context, items, index, size);
			}
			break;
		case KMIP.OPERATION_DERIVE_KEY:
			if (isRequest) {
				payload = new KMIPDeriveKeyRequest(context, items, index, size);
			} else {
				payload = new KMIPDeriveKeyResponse(context, items, index, size);
			}
			break;
		case KMIP.OPERATION_CERTIFY:
			if (isRequest) {
				payload = new KMIPCertifyRequest(context, items, index, size);
			} else {
				payload = new KMIPCertifyResponse(context, items, index, size);
			}
			break;
		case KMIP.OPERATION_RE_CERTIFY:
			if (isRequest) {
				payload = new KMIPRecertifyRequest(context, items, index, size);
			} else {
				payload = new KMIPRecertifyResponse(context, items, index, size);
			}
			break;
		case KMIP.OPERATION_LOCATE:
			if (isRequest) {
				payload = new KMIPLocateRequest(context, items, index, size);
			} else {
				payload = new KMIPLocateResponse(context, items, index, size);
			}
			break;
		case KMIP.OPERATION_CHECK:
			if (isRequest) {
				payload = new KMIPCheckRequest(context, items, index, size);
			} else {
				payload = new KMIPCheckResponse(context, items, index, size);
			}
			break;
		case KMIP.OPERATION_GET:
			if (isRequest) {
				payload = new KMIPGetRequest(context, items, index, size);
			} else {
				payload = new KMIPGetResponse(context, items, index, size);
			}
			break;
		case KMIP.OPERATION_GET_ATTRIBUTES:
			if (isRequest) {
				payload = new KMIPGetAttributesRequest(context, items, index, size);
			} else {
				payload = new KMIPGetAttributesResponse(context, items, index, size);
			}
			break;
		case KMIP.OPERATION_GET_ATTRIBUTE_LIST:
			if (isRequest) {
				payload = new KMIPGetAttributeListRequest(context, items, index, size);
			} else {
				payload = new KMIPGetAttributeListResponse(context, items, index, size);
			}
			break;
		case KMIP.OPERATION_ADD_ATTRIBUTE:
			if (isRequest) {
				payload = new KMIPAddAttributeRequest(context, items, index, size);
			} else {
				payload = new KMIPAddAttributeResponse(context, items, index, size);
			}
			break;
		case KMIP.OPERATION_MODIFY_ATTRIBUTE:
			if (isRequest) {
				payload = new KMIPModifyAttributeRequest(context, items, index, size);
			} else {
				payload = new KMIPModifyAttributeResponse(context, items, index, size);
			}
			break;
		case KMIP.OPERATION_DELETE_ATTRIBUTE:
			if (isRequest) {
				payload = new KMIPDeleteAttributeRequest(context, items, index, size);
			} else {
				payload = new KMIPDeleteAttributeResponse(context, items, index, size);
			}
			break;
		case KMIP.OPERATION_OBTAIN_LEASE:
			if (isRequest) {
				payload = new KMIPObtainLeaseRequest(context, items, index, size);
			} else {
				payload = new KMIPObtainLeaseResponse(context, items, index, size);
			}
			break;
		case KMIP.OPERATION_GET_USAGE_ALLOCATION:
			if (isRequest) {
				payload = new KMIPGetUsageAllocationRequest(context, items, index, size);
			} else {
				payload = new KMIPGetUsageAllocationResponse(context, items, index, size);
			}
			break;
		case KMIP.OPERATION_ACTIVATE:
			if (isRequest) {
				payload = new KMIPActivateRequest(context, items, index, size);
			} else {
				payload = new KMIPActivateResponse(context, items, index, size);
			}
			break;
		case KMIP.OPERATION_REVOKE:
			if (isRequest) {
				payload = new KMIPRevokeRequest(context, items, index, size);
			} else {
				payload = new KMIPRevokeResponse(context, items, index, size);
			}
			break;
		case KMIP.OPERATION_DESTROY:
			if (isRequest) {
				payload = new KMIPDestroyRequest(context, items, index, size);
			} else {
				payload = new KMIPDestroyResponse(context, items, index, size);
			}
			break;
		case KMIP.OPERATION_ARCHIVE:
			if (isRequest) {
				payload = new KMIPArchiveRequest(context, items, index, size);
			} else {
				payload = new KMIPArchiveResponse(context, items, index, size);
			}
			break;
		case KMIP.OPERATION_RECOVER:
			if (isRequest) {
				payload = new KMIPRecoverRequest(context, items, index, size);
			} else {
				payload = new KMIPRecoverResponse(context, items, index, size);
			}
			break;
		case KMIP.OPERATION_VALIDATE:
			if (isRequest) {
				payload = new KMIPValidateRequest(context, items, index, size);
			} else {
				payload = new KMIPValidateResponse(context, items, index, size);
			}
			break;
		case KMIP.OPERATION_QUERY:
			if (isRequest) {
				payload = new KMIPQueryRequest(context, items, index, size);
			} else {
				payload = new KMIPQueryResponse(context, items, index, size);
			}
			break;
		case KMIP.OPERATION_CANCEL:
			if (isRequest) {
				payload = new KMIPCancelRequest(context, items, index, size);
			} else {
				payload = new KMIPCancelResponse(context, items, index, size);
			}
			break;
		case KMIP.OPERATION_POLL:
			if (isRequest) {
				payload = new KMIPPollRequest(context, items, index, size);
			} else {
				// Poll has no response payload class here, so a Poll response is rejected as an
				// invalid message rather than parsed.
				throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, Messages.getString("KMIPPayload.0"));
			}
			break;
		case KMIP.OPERATION_NOTIFY:
			if (isRequest) {
				payload = new KMIPNotifyRequest(context, items, index, size);
			} else {
				// Notify responses are rejected the same way as Poll responses, but with their own
				// message text.
				throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, Messages.getString("KMIPPayload.1"));
			}
			break;
		case KMIP.OPERATION_PUT:
			if (isRequest) {
				payload = new KMIPPutRequest(context, items, index, size);
			} else  {
				payload = new KMIPPutResponse(context, items, index, size);
			}
			break;
		default:
			// Every code not matched above ends here, and whatever parseUnrecognized returns is
			// passed back unchanged, so its throw-or-return rule also holds for parsePayload.
			payload = parseUnrecognized(context, operation, items, index, size);
		break;
		}
		return payload;
	}

	/**
	 * Public and part of the interface, so an overriding class can recognise more codes; this
	 * version accepts a small set and throws for everything else, so it never returns null.
	 */
	@Override
	public KMIPPayload parseUnrecognized(ParsingContext context, int operation, ArrayList<KMIPDataTypeObject> items,
										 int index, int size) throws KMIPException {
		// Read again here because this method can also be called directly, not only from the
		// default branch of parsePayload.
		boolean isRequest = context.getIsRequest();

		switch (operation) {
		// A Certify request yields the v11 Certify request class; a Certify response does not
		// return here and drops into the next case.
		case KMIP.OPERATION_CERTIFY:
			if (isRequest) {
				return new KMIPv11CertifyRequest(context, items, index, size);
			}
			// falls through
		case KMIP.OPERATION_RE_CERTIFY:
			// Reached for Re-certify and for a Certify response; only a request gets a payload,
			// and any response breaks out to the error path below.
			if (isRequest) {
				return new KMIPv11RecertifyRequest(context, items, index, size);
			}
			break;
		// Both directions are handled for this code, so unlike Poll and Notify a response is
		// parsed, into the v11 Rekey Key Pair response class.
		case 29:
			if (isRequest) {
				return new KMIPv11RekeyKeyPairRequest(context, items, index, size);
			} else {
				return new KMIPv11RekeyKeyPairResponse(context, items, index, size);
			}
		// Same pattern for code 30, choosing between the v11 Discover Versions request and
		// response classes.
		case 30:
			if (isRequest) {
				return new KMIPv11DiscoverVersionsRequest(context, items, index, size);
			} else {
				return new KMIPv11DiscoverVersionsResponse(context, items, index, size);
			}
		// Any other code leaves the switch and goes to the log-and-throw path.
		default:
			break;
		}
		
		// Example: an operation code that matches no case, arriving in a response context, writes
		// a log entry holding the code in hex from Utilities.intToHex and the flag false, and only
		// then is the exception thrown.
		logger.error(MessageFormat.format(Messages.getString("KMIPPayload.3"),
				Utilities.intToHex(operation), isRequest));
		// The caller sees only the general invalid-message text; the operation code and direction
		// are found in the log entry written just before.
		throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, Messages.getString("KMIPPayload.4"));
	}
}
