/*
 * Turns a KMIP request message into a response message by running each of its batch items through
 * an adapter that init loads by class name. process creates a new session context for each message
 * and opens an adapter transaction. If the transaction cannot start, process answers the batch
 * with authentication errors; otherwise it hands the message to processMessage, which walks the
 * batch items in order, applies the batch error continuation option and collects one response item
 * per item it reaches. processBatchItem checks client authentication, picks a handler by operation
 * code and turns pending and check outcomes into payloads, while the small protected methods each
 * forward one operation to the adapter so a subclass can replace a single operation or the
 * fallback for unknown codes. init must run before process, since it sets the adapter and the
 * session class that process uses.
 */
package com.ibm.tklm.kmip.kmipadapter;

import com.ibm.tklm.kmip.KMIPCheckException;
import com.ibm.tklm.kmip.KMIPClientIdentification;
import com.ibm.tklm.kmip.KMIPDispatcherInterface;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPHeader;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.payloads.KMIPCheckResponse;
import com.ibm.tklm.kmip.payloads.KMIPErrorResponse;
import com.ibm.tklm.kmip.payloads.KMIPPendingResponse;
import com.ibm.tklm.kmip.payloads.KMIPResponsePayload;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * KMIP dispatcher that forwards each request batch item to a KLM adapter.
 */
public class KMIPDispatcher implements KMIPDispatcherInterface {
	private static Logger logger = Logger.getLogger(KMIPDispatcher.class.getName());

	/**
	 * Set by init from the KLMAdapter property and used by every forwarding method below, so
	 * process needs init to have run first.
	 */
	protected KLMAdapterInterface klmAdapter;
	/**
	 * Holds the session context class, not an instance: process builds a new context from it for
	 * each message through its no-argument constructor, so context state lasts for a single
	 * message.
	 */
	protected Class<?> session;

	/**
	 * The KLMAdapter property is required and is checked before anything is loaded, while
	 * KMIPSessionContext is optional and falls back to the base context class.
	 */
	@Override
	public void init(Properties props) throws Exception {
		//
		// Load the various plug-in components
		//
		String adapterClassName = props.getProperty("KLMAdapter");
		if (adapterClassName == null) {
			throw new Exception(Messages.getString("KMIPDispatcher.1"));
		}

		logger.info(Messages.getString("KMIPDispatcher.2")+adapterClassName);

		// The adapter class needs an accessible no-argument constructor, and the cast fails with
		// ClassCastException unless it implements KLMAdapterInterface; the adapter's own init runs
		// before the session class is resolved.
		Class<?> k = Class.forName(adapterClassName);
		klmAdapter = (KLMAdapterInterface)k.newInstance();
		klmAdapter.init(props);

		String sessionContextClassName = props.getProperty("KMIPSessionContext",
				"com.ibm.tklm.kmip.KMIPSessionContext");
		
		logger.info(Messages.getString("KMIPDispatcher.5")+sessionContextClassName);
		
		// Only the class is resolved here, so a wrong name fails at init, but a class that cannot
		// be constructed only fails when process first calls newInstance.
		session = Class.forName(sessionContextClassName);
	}

	/**
	 * Accepts only request messages, throwing REASON_INVALID_MESSAGE for a response message, and
	 * always returns a response built from the same request header.
	 */
	@Override
	public KMIPMessage process(KMIPMessage msg,
			KMIPClientIdentification clientIdentification) throws Exception {

		if (!msg.isRequest()) {
			throw new KMIPException(KMIP.REASON_INVALID_MESSAGE,
					Messages.getString("KMIPDispatcher.0"));
		}

		//
		// Create the session context, which is used to share state among
		// the various plug-in components.
		//
		KMIPSessionContext context = (KMIPSessionContext) session.newInstance();
		// The context is filled from the message and the client identity before any adapter call,
		// and later steps read the client certificates and the batch error continuation option
		// from it.
		context.init(msg, clientIdentification);

		//
		// If it's a request, dispatch it to the KLM for processing
		//
		KMIPMessage response = null;
		try {

			// A KMIPException here means the transaction could not start, and the catch below
			// answers with error items instead of processing anything; any other exception type
			// leaves process without endTransaction being called.
			klmAdapter.startTransaction(context);

		} catch (KMIPException ke) {
			
			ArrayList<KMIPBatchItem> inputBatchItems = msg.getBatchItems();
			int countItems = 0;
			// A null or empty batch throws from inside this catch, before the try/finally below,
			// so endTransaction is not called in that case.
			if(inputBatchItems == null || inputBatchItems.size() < 1) {
				// inputBatchItems should never be null!
				throw new KMIPException(
    					KMIP.REASON_INVALID_MESSAGE,
    					KMIPText
    						.getErrorFieldIsNull("KMIPText.FIELD_BATCH_ITEM"));
    		}
			{
				KMIPHeader header = msg.getHeader();
 				
				countItems = inputBatchItems.size();
				ArrayList<KMIPBatchItem> responseBatchItems = new ArrayList<KMIPBatchItem>(countItems);
				
				// Without an explicit option, stop after the first item
				Integer continuation = header
						.getBatchErrorContinuationOption();
				if (continuation == null) {
					continuation = KMIP.BATCH_ERROR_CONTINUATION_STOP;
				}   
				// Copy input unique BatchItemID to responses and create ResponsePayloads.
				for (int i = 0; i < countItems; i++) {
					KMIPBatchItem item = inputBatchItems.get(i);
					Integer op = item.getOperation();
					// Each error item keeps the request's operation and unique message ID and
					// always uses REASON_AUTHENTICATION_NOT_SUCCESSFUL, whatever reason the
					// adapter gave, while carrying the adapter's message.
					responseBatchItems.add(new KMIPBatchItem(
						op.intValue(), 
						item.getUniqueMessageID(),
						new KMIPErrorResponse(op.intValue(), // Operation
							KMIP.REASON_AUTHENTICATION_NOT_SUCCESSFUL,   // Reason
							ke.getResultMessage())   // Message
					));
					// Only CONTINUE answers every item; STOP, UNDO or any other value ends after
					// the first. A 3-item batch with no option therefore gets a 1-item response,
					// and with CONTINUE a 3-item response.
					if(continuation.intValue() != KMIP.BATCH_ERROR_CONTINUATION_CONTINUE) {
						break;
					}
				}  // end of for loop
				
				// Create a new Response
				response = new KMIPMessage(KMIPHeader.createResponseHeader(header),
						responseBatchItems);
			}
		}  // end of catch (KMIPException ke)
		
		try {
			// response is non-null only if the catch above ran, so processMessage runs only after
			// a successful startTransaction.
			if (response == null) {
				response = processMessage(context, msg);
			}
		} finally {
			// endTransaction runs on both paths, including after a failed startTransaction. It also
			// runs if processMessage throws.
			klmAdapter.endTransaction(context, response);
		}

		return response;
	}

	/**
	 * Throws REASON_INVALID_MESSAGE when the batch list is null; an empty list yields a response
	 * with no items.
	 */
	protected KMIPMessage processMessage(KMIPSessionContext context,
			KMIPMessage msg) throws KMIPException {

		ArrayList<KMIPBatchItem> batchItems = msg.getBatchItems();
		if(batchItems==null) {
    		throw new KMIPException(
    				KMIP.REASON_INVALID_MESSAGE,
    				KMIPText
    					.getErrorFieldIsNull("KMIPText.FIELD_BATCH_ITEM"));
    	}
		KMIPHeader header = msg.getHeader();
		
		int batchItemCount = batchItems.size();

		// A count mismatch is only logged. The loop uses the real list size, so a header claiming
		// 3 items over a 2-item list still processes 2.
		if (batchItemCount != header.getBatchCount()) {
			logger.error(MessageFormat.format(Messages.getString("KMIPDispatcher.9"),
					batchItemCount, header.getBatchCount()));
		}
	
		// If BatchErrorContinuation option is Undo, check whether the Undo option is supported
		int batchErrorContinuation = context.getBatchErrorContinuation();
		// checkIsUndoSupported throws in this class, so the UNDO option makes the whole message
		// fail before any item runs; process then calls endTransaction with a null response and
		// the exception propagates.
		if (KMIP.BATCH_ERROR_CONTINUATION_UNDO == batchErrorContinuation) {
		
        	checkIsUndoSupported(msg, context); 
        }
		
        ArrayList<KMIPBatchItem> responseBatchItems = new ArrayList<KMIPBatchItem>(batchItemCount);

		for (int i = 0; i < batchItemCount; i++) {
			// Set once the item's response is in the list, so the catch below never adds a second
			// entry for an item whose result was already recorded, for example when undo throws.
			boolean batchItemProcessed = false;
			KMIPBatchItem bi = batchItems.get(i);
			if (bi.isRequest()) {
				// Process request batch items
				try {
					KMIPBatchItem r = processBatchItem(bi, context);
					// A null result is turned into an exception, so the catch below records a
					// REASON_GENERAL_FAILURE item with the KMIPDispatcher.7 text for this item.
					if (r == null) {
						throw new Exception(Messages.getString("KMIPDispatcher.7"));
					}
					batchItemProcessed = true;
					responseBatchItems.add(r);
					
					// When an item fails, STOP ends the batch with that item last, UNDO returns
					// whatever undo builds from the partial responses, and CONTINUE or any other
					// value goes on. With items A, B and C where B fails, STOP gives responses for
					// A and B, and CONTINUE gives responses for all three.
					if (r.getResultStatus().intValue() != KMIP.STATUS_SUCCESS) {
                        if(batchErrorContinuation==KMIP.BATCH_ERROR_CONTINUATION_STOP) {
                              break;
                        }
                        else if (batchErrorContinuation==KMIP.BATCH_ERROR_CONTINUATION_UNDO) {
                        	return undo(msg, r, responseBatchItems, context);
                        }	
                        // Otherwise,just go ahead and process remaining batch items
                    }
				} catch(Exception e) {
					// Exceptions from processBatchItem, including the authentication check and
					// adapter KMIPExceptions, become an error item with the exception's reason and
					// message; any other type gets REASON_GENERAL_FAILURE with its message.
					logger.error(MessageFormat.format(Messages.getString("KMIPDispatcher.10"),bi.toString()),e);
					if (!batchItemProcessed) {
						if (e instanceof KMIPException) {
							responseBatchItems.add(new KMIPBatchItem(
								bi.getOperation(),
								bi.getUniqueMessageID(),
								((KMIPException) e).getResultReason(),
								((KMIPException) e).getResultMessage()));
						}
						else {
							responseBatchItems.add(new KMIPBatchItem(bi
								.getOperation(), 
								bi.getUniqueMessageID(),
								KMIP.REASON_GENERAL_FAILURE, 
								e.getMessage()));
						}
					}
                    // Here the option is read again from the context, and only STOP ends the loop,
                    // so after a thrown failure both UNDO and CONTINUE move on to the next item.
                    if (context.getBatchErrorContinuation() == KMIP.BATCH_ERROR_CONTINUATION_STOP) {
                         break;
                    }
				}
			} else {
				// Process response batch items
				String err = Messages.getString("KMIPDispatcher.11");
				logger.error(err);
				responseBatchItems.add(new KMIPBatchItem(
						bi.getOperation(),
						bi.getUniqueMessageID(),
						KMIP.REASON_INVALID_FIELD,
						err));

				if (context.getBatchErrorContinuation() == KMIP.BATCH_ERROR_CONTINUATION_STOP) {
					break;
				}
			}
		}

		// The list holds at most one entry per batch item, in request order, and fewer when the
		// loop stopped early.
		return new KMIPMessage(KMIPHeader.createResponseHeader(header),responseBatchItems);
	}
	

	/**
	 * In this class Undo is never supported, so the method always throws
	 * REASON_FEATURE_NOT_SUPPORTED; because it is protected, a subclass can override it.
	 */
	protected void checkIsUndoSupported(KMIPMessage req, KMIPSessionContext context)throws KMIPException {
		
		throw new KMIPException(
				KMIP.REASON_FEATURE_NOT_SUPPORTED,
				MessageFormat.format(Messages.getString("KMIPDispatcher.17"),"Undo in a batch"));	
	}


	/**
	 * Receives the request, the failed item's response and the responses collected so far. In this
	 * class it throws REASON_FEATURE_NOT_SUPPORTED, which processMessage's catch logs without
	 * adding another item.
	 */
	protected KMIPMessage undo(KMIPMessage req, KMIPBatchItem errorResponse, ArrayList<KMIPBatchItem> responseBatchItems, KMIPSessionContext context) throws KMIPException {
		        

	       throw new KMIPException(
					KMIP.REASON_FEATURE_NOT_SUPPORTED,
					MessageFormat.format(Messages.getString("KMIPDispatcher.17"),"Undo in a batch"));		 
	}

	/**
	 * Process a single batch item
	 */
	protected KMIPBatchItem processBatchItem(KMIPBatchItem bi,
			 KMIPSessionContext context) throws KMIPException {
		 
		 int operation = bi.getOperation();
		 
		 // The authentication check runs outside the try below, so its KMIPException is not turned
		 // into a payload here; it reaches processMessage's catch, which records it as an error
		 // item.
		 checkNonAuthdOperation(operation, context);
		 
		 // Only pending and check exceptions are caught here, so any other KMIPException from a
		 // handler propagates to processMessage.
		 try {
			 KMIPResponsePayload responsePayload;
			 // Each operation code maps to one handler method. Codes 31 to 39 are matched by
			 // number (39 goes to hash, 36 to macVerify), and any code not listed falls through to
			 // handleUnrecognized.
			 switch (operation) {
			 
			 case KMIP.OPERATION_CREATE:
				 responsePayload = create(bi, context);
				 break;
				 
			 case KMIP.OPERATION_CREATE_KEY_PAIR:
				 responsePayload = createKeyPair(bi, context);
				 break;
			 
			 case KMIP.OPERATION_REGISTER:
				 responsePayload = register(bi, context);
				 break;
			 
			 case KMIP.OPERATION_RE_KEY:
				 responsePayload = rekey(bi, context);
				 break;
			 
			 case KMIP.OPERATION_DERIVE_KEY:
				 responsePayload = deriveKey(bi, context);
				 break;
			 
			 case KMIP.OPERATION_CERTIFY:
				 responsePayload = certify(bi, context);
				 break;
			 
			 case KMIP.OPERATION_RE_CERTIFY:
				 responsePayload = recertify(bi, context);
				 break;
			 
			 case KMIP.OPERATION_LOCATE:
				 responsePayload = locate(bi, context);
				 break;
			 
			 case KMIP.OPERATION_CHECK:
				 responsePayload = check(bi, context);
				 break;
			 
			 case KMIP.OPERATION_GET:
				 responsePayload = get(bi, context);
				 break;
			 
			 case KMIP.OPERATION_GET_ATTRIBUTES:
				 responsePayload = getAttributes(bi, context);
				 break;
			 
			 case KMIP.OPERATION_GET_ATTRIBUTE_LIST:
				 responsePayload = getAttributeList(bi, context);
				 break;
			 
			 case KMIP.OPERATION_ADD_ATTRIBUTE:
				 responsePayload = addAttribute(bi, context);
				 break;
			 
			 case KMIP.OPERATION_MODIFY_ATTRIBUTE:
				 responsePayload = modifyAttribute(bi, context);
				 break;
			 
			 case KMIP.OPERATION_DELETE_ATTRIBUTE:
				 responsePayload = deleteAttribute(bi, context);
				 break;
			 
			 case KMIP.OPERATION_OBTAIN_LEASE:
				 responsePayload = obtainLease(bi, context);
				 break;
			 
			 case KMIP.OPERATION_GET_USAGE_ALLOCATION:
				 responsePayload = getUsageAllocation(bi, context);
				 break;
			 
			 case KMIP.OPERATION_ACTIVATE:
				 responsePayload = activate(bi, context);
				 break;
			 
			 case KMIP.OPERATION_REVOKE:
				 responsePayload = revoke(bi, context);
				 break;
			 
			 case KMIP.OPERATION_DESTROY:
				 responsePayload = destroy(bi, context);
				 break;
			 
			 case KMIP.OPERATION_ARCHIVE:
				 responsePayload = archive(bi, context);
				 break;
			 
			 case KMIP.OPERATION_RECOVER:
				 responsePayload = recover(bi, context);
				 break;
			 
			 case KMIP.OPERATION_VALIDATE:
				 responsePayload = validate(bi, context);
				 break;
			 
			 case KMIP.OPERATION_QUERY:
				 responsePayload = query(bi, context);
				 break;
			 
			 case KMIP.OPERATION_CANCEL:
				 responsePayload = cancel(bi, context);
				 break;
				 
			 case KMIP.OPERATION_POLL:
				 responsePayload = poll(bi, context);
				 break;
				 
			 case KMIP.OPERATION_NOTIFY:
				 responsePayload = notify(bi, context);
				 break;
			 
			 case KMIP.OPERATION_PUT:
				 responsePayload = put(bi, context);
				 break;
			 
			 case 31:
				 responsePayload = encrypt(bi, context);
				 break;

			 case 32:
				 responsePayload = decrypt(bi, context);
				 break;

			 case 33:
				 responsePayload = sign(bi, context);
				 break;

			 case 34:
				 responsePayload = verify(bi, context);
				 break;

			 case 35:
				 responsePayload = mac(bi, context);
				 break;

			 case 39:
				 responsePayload = hash(bi, context);
				 break;

			 case 36:
				 responsePayload = macVerify(bi, context);
				 break;

			 case 37:
				 responsePayload = rngRetrieve(bi, context);
				 break;

			 case 38:
				 responsePayload = rngSeed(bi, context);
				 break;

			 default:
				 responsePayload = handleUnrecognized(bi, context);
				 break;
			 }

			 // The payload is wrapped in a response item that keeps the request's operation and
			 // unique message ID.
			 return new KMIPBatchItem(bi.getOperation(), 
					bi.getUniqueMessageID(), responsePayload);
	
		 } catch(KMIPPendingException p) {
			// Whether the client gets a pending payload or an error payload is decided by
			// handlePendingException.
			logger.debug(Messages.getString("KMIPDispatcher.14"));
			return new KMIPBatchItem(bi.getOperation(),
					bi.getUniqueMessageID(),
					handlePendingException(p, operation, context));
		 } catch(KMIPCheckException c) {
			// A check outcome is answered with a KMIPCheckResponse built from the exception rather
			// than as an error item.
			logger.debug(Messages.getString("KMIPDispatcher.15"));
			return new KMIPBatchItem(bi.getOperation(),
					bi.getUniqueMessageID(),
					new KMIPCheckResponse(c));
		 }
	 }
	 
		
	/**
	 * When the client identification carries no certificates, only Query may run and every other
	 * operation throws REASON_AUTHENTICATION_NOT_SUCCESSFUL; when certificates are present nothing
	 * is checked here.
	 */
	protected void checkNonAuthdOperation(int operation,KMIPSessionContext context)throws KMIPException {
		if (context.getClientIdentification().getCertificates() == null) {
			switch(operation) {
				case KMIP.OPERATION_QUERY:
					logger.debug("Query operation allowed if client cert is not provided");
					break;

				default:
					logger.debug("operation " + operation + " is not allowed if client cert is not provided");
					throw new KMIPException(KMIP.REASON_AUTHENTICATION_NOT_SUCCESSFUL, 
							Messages.getString("KMIPDispatcher.20"));
			}
		}
	}

	/**
	 * This and the following methods each pass one operation unchanged to the adapter, returning
	 * its payload and letting its exceptions through, so overriding one changes a single operation
	 * without touching the switch.
	 */
	protected KMIPResponsePayload encrypt(KMIPBatchItem bi, KMIPSessionContext context)
			throws KMIPException, KMIPPendingException{
		return klmAdapter.encrypt(bi, context);
	} 

	protected KMIPResponsePayload decrypt(KMIPBatchItem bi, KMIPSessionContext context) 
			throws KMIPException, KMIPPendingException {
		return klmAdapter.decrypt(bi,context);
	} 

	/**
	 * rngSeed and rngRetrieve are private, unlike the other forwarders, so subclasses cannot
	 * override these two.
	 */
	private KMIPResponsePayload rngSeed(KMIPBatchItem bi,
			KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		return klmAdapter.rngSeed(bi,context);
	}

	private KMIPResponsePayload rngRetrieve(KMIPBatchItem bi,
			KMIPSessionContext context) throws KMIPException,
			KMIPPendingException {
		return klmAdapter.rngRetrieve(bi,context);
	}

	protected KMIPResponsePayload sign(KMIPBatchItem bi,  KMIPSessionContext context) 
			throws KMIPException, KMIPPendingException {
		return klmAdapter.sign(bi, context);
	} 

	protected KMIPResponsePayload verify(KMIPBatchItem bi,  KMIPSessionContext context)
			throws KMIPException, KMIPPendingException {
		return klmAdapter.verify(bi, context);
	} 

	protected KMIPResponsePayload hash(KMIPBatchItem bi,
			KMIPSessionContext context)	throws KMIPException, KMIPPendingException	{
		return klmAdapter.hash(bi, context);
	} 

	protected KMIPResponsePayload mac(KMIPBatchItem bi, KMIPSessionContext context)
			throws KMIPException, KMIPPendingException {
		return klmAdapter.mac(bi, context);
	} 

	protected KMIPResponsePayload macVerify(KMIPBatchItem bi,  KMIPSessionContext context)
			throws KMIPException, KMIPPendingException {
		return klmAdapter.macVerify(bi, context);
	} 

	protected KMIPResponsePayload create(KMIPBatchItem bi, KMIPSessionContext context)
			throws KMIPException, KMIPPendingException {
		return klmAdapter.create(bi, context);
	} 

	protected KMIPResponsePayload createKeyPair(KMIPBatchItem bi,KMIPSessionContext context) 
			throws KMIPException,KMIPPendingException {
		return klmAdapter.createKeyPair(bi, context);
	} 

	protected KMIPResponsePayload register(KMIPBatchItem bi,KMIPSessionContext context) 
			throws KMIPException, KMIPPendingException  {
		return klmAdapter.register(bi, context);
	} 

	protected KMIPResponsePayload rekey(KMIPBatchItem bi, KMIPSessionContext context) 
			throws KMIPException, KMIPPendingException {
		return klmAdapter.rekey(bi, context);
	} 

	protected KMIPResponsePayload deriveKey(KMIPBatchItem bi,KMIPSessionContext context)
			throws KMIPException, KMIPPendingException {
		return klmAdapter.deriveKey(bi, context);
	} 

	protected KMIPResponsePayload certify(KMIPBatchItem bi,KMIPSessionContext context)
			throws KMIPException, KMIPPendingException {
		return klmAdapter.certify(bi, context);
	} 

	protected KMIPResponsePayload recertify(KMIPBatchItem bi,KMIPSessionContext context) 
			throws KMIPException, KMIPPendingException {
		return klmAdapter.recertify(bi, context);
	} 

	protected KMIPResponsePayload locate(KMIPBatchItem bi,KMIPSessionContext context)
			throws KMIPException, KMIPPendingException {
		return klmAdapter.locate(bi, context);
	} 

	/**
	 * A KMIPCheckException thrown through here is caught in processBatchItem and answered with a
	 * KMIPCheckResponse.
	 */
	protected KMIPResponsePayload check(KMIPBatchItem bi,KMIPSessionContext context) 
			throws KMIPException, KMIPPendingException, KMIPCheckException {
		return klmAdapter.check(bi, context);
	} 

	protected KMIPResponsePayload get(KMIPBatchItem bi,KMIPSessionContext context) 
			throws KMIPException, KMIPPendingException {
		return klmAdapter.get(bi, context);
	} 

	protected KMIPResponsePayload getAttributes(KMIPBatchItem bi,KMIPSessionContext context)
			throws KMIPException, KMIPPendingException {
		return klmAdapter.getAttributes(bi, context);
	} 

	protected KMIPResponsePayload getAttributeList(KMIPBatchItem bi,KMIPSessionContext context)
			throws KMIPException, KMIPPendingException {
		return klmAdapter.getAttributeList(bi, context);
	} 

	protected KMIPResponsePayload addAttribute(KMIPBatchItem bi,KMIPSessionContext context)
			throws KMIPException, KMIPPendingException {
		return klmAdapter.addAttribute(bi,context);
	}

	protected KMIPResponsePayload modifyAttribute(KMIPBatchItem bi,KMIPSessionContext context)
			throws KMIPException, KMIPPendingException {
		return klmAdapter.modifyAttribute(bi, context);
	} 

	protected KMIPResponsePayload deleteAttribute(KMIPBatchItem bi,KMIPSessionContext context) 
			throws KMIPException, KMIPPendingException {
		return klmAdapter.deleteAttribute(bi, context);
	} 

	protected KMIPResponsePayload obtainLease(KMIPBatchItem bi,	KMIPSessionContext context)
			throws KMIPException, KMIPPendingException {
		return klmAdapter.obtainLease(bi, context);
	} 

	protected KMIPResponsePayload getUsageAllocation(KMIPBatchItem bi, KMIPSessionContext context)
			throws KMIPException, KMIPPendingException {
		return klmAdapter.getUsageAllocation(bi, context);
	} 

	protected KMIPResponsePayload activate(KMIPBatchItem bi, KMIPSessionContext context) 
			throws KMIPException, KMIPPendingException {
		return klmAdapter.activate(bi, context);
	} 

	protected KMIPResponsePayload revoke(KMIPBatchItem bi, KMIPSessionContext context)
			throws KMIPException, KMIPPendingException {
		return klmAdapter.revoke(bi, context);
	} 

	protected KMIPResponsePayload destroy(KMIPBatchItem bi, KMIPSessionContext context)
			throws KMIPException, KMIPPendingException {
		return klmAdapter.destroy(bi, context);
	} 

	protected KMIPResponsePayload archive(KMIPBatchItem bi,	KMIPSessionContext context) 
			throws KMIPException, KMIPPendingException {
		return klmAdapter.archive(bi, context);
	} 

	protected KMIPResponsePayload recover(KMIPBatchItem bi, KMIPSessionContext context) 
			throws KMIPException, KMIPPendingException {
		return klmAdapter.recover(bi, context);
	} 

	protected KMIPResponsePayload validate(KMIPBatchItem bi, KMIPSessionContext context) 
			throws KMIPException, KMIPPendingException {
		return klmAdapter.validate(bi, context);
	} 

	protected KMIPResponsePayload query(KMIPBatchItem bi, KMIPSessionContext context) 
			throws KMIPException, KMIPPendingException {
		return klmAdapter.query(bi, context);
	} 

	protected KMIPResponsePayload cancel(KMIPBatchItem bi, KMIPSessionContext context) 
			throws KMIPException, KMIPPendingException {
		return klmAdapter.cancel(bi, context);
	} 

	protected KMIPResponsePayload poll(KMIPBatchItem bi, KMIPSessionContext context) 
			throws KMIPException, KMIPCheckException {
		return klmAdapter.poll(bi, context);
	} 

	protected KMIPResponsePayload notify(KMIPBatchItem bi, KMIPSessionContext context) 
			throws KMIPException {
		return klmAdapter.notify(bi, context);
	} 

	protected KMIPResponsePayload put(KMIPBatchItem bi, KMIPSessionContext context)
			throws KMIPException {
		return klmAdapter.put(bi, context);
	} 

	/*
	 * This method can be overridden by protocol-specific implementations.
	 */
	protected KMIPResponsePayload handleUnrecognized(KMIPBatchItem bi,
			KMIPSessionContext context) throws KMIPException {

		// An unknown code yields an error payload with REASON_OPERATION_NOT_SUPPORTED rather than
		// an exception, so processBatchItem still wraps it as a normal response item carrying the
		// request's operation and message ID.
		int op = bi.getOperation();
		String opString = Utilities.getOperationAsString(op);
		logger.error(MessageFormat.format(Messages.getString("KMIPDispatcher.16"), opString));
			
		return new KMIPErrorResponse(op,
				KMIP.REASON_OPERATION_NOT_SUPPORTED,
				MessageFormat.format(Messages.getString("KMIPDispatcher.17"), opString));
	}

	/**
	 * Clients that support asynchronous operation get a pending payload built from the exception;
	 * for all others the pending work is reported as an error payload with
	 * REASON_OPERATION_NOT_SUPPORTED.
	 */
	protected KMIPResponsePayload handlePendingException(KMIPPendingException p,
			int operation, KMIPSessionContext context) throws KMIPException {
		if (context.clientSupportsAsynchronous()) {
			return new KMIPPendingResponse(p);
		}

		logger.error(Messages.getString("KMIPDispatcher.8"));
		return new KMIPErrorResponse(
				operation,
				KMIP.REASON_OPERATION_NOT_SUPPORTED,
				Messages.getString("KMIPDispatcher.18"));
	}
}
