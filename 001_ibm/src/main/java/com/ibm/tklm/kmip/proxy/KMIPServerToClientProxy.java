package com.ibm.tklm.kmip.proxy;

import com.ibm.tklm.kmip.KMIPCheckException;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

/**
 * Client Proxy to allow the KMIP server to send requests to the KMIP client.
 * The client will never respond with a message; it will only check if the
 * response is successful.
 */
public class KMIPServerToClientProxy extends KMIPProxy 
{

	/**
	 * Creates a new Notify request message and processes it at the KMIP client.
	 * @param uniqueIdentifier
	 * 			When an entity associated with a particular managed object has
	 * 			initiated a process (e.g. as a result of a Locate, ReKey or other 
	 * 			management operation), the entity can notify other entities of its 
	 * 			processing status regarding that managed object by asynchronously 
	 * 			sending a Notify message to the other entities. This attribute is 
	 * 			optional if there is only one KMIP Managed Object involved in the 
	 * 			message. If a batch (multiple items) then this attribute must be 
	 * 			provided inside each batch item.
	 * @param attributes
	 * 			The specific attribute(s) of the Managed Object that prompted this
	 * 			notification. See the KMIP specification Table 6 for more 
	 * 			information.
	 * @return The result of the request
	 * @throws KMIPProxyException
	 * 				Something went wrong on the client (e.g. communication timed out)
	 * 				or the processing of the request
	 * @throws KMIPPendingException
	 * 				An asynchronous operation was initiated on the client in 
	 * 				response to this request (it is pending).
	 * @throws KMIPCheckException
	 * 				The response could not be meaningfully processed by the proxy.
	 */
	public Boolean notify(String uniqueIdentifier, KMIPAttribute... attributes)
			throws KMIPProxyException, KMIPPendingException, KMIPCheckException 
	{
		/* create REQUEST -- the request from the server to the client */
		KMIPMessage req = KMIPMessage.notify(uniqueIdentifier, attributes);		
		/* send and get RESPONSE from client */
		KMIPMessage res = this.process(req);
		/* if the client responded with nothing, return null (payload was null) */
		if (responseEmptyAndBatching(res))
			return null;
		/* return status success (27 is the Notify operation) *
		 * This could result in an exception being thrown if there was something
		 * wrong with the response */
		return Utilities.isStatusOfSingleBatchItemSuccess(KMIP.OPERATION_NOTIFY, res);
	}
	/**
	 * Creates a new Put request message and processes it at the KMIP client.
	 * @param uniqueIdentifier
	 * 			When an entity associated with a particular managed object has
	 * 			initiated a process (e.g. as a result of a Locate, ReKey or other 
	 * 			management operation), the entity can notify other entities of its 
	 * 			processing status regarding that managed object by asynchronously 
	 * 			sending a Put message to the client. This attribute is 
	 * 			optional if there is only one KMIP Managed Object involved in the 
	 * 			message. If a batch (multiple items) then this attribute must be 
	 * 			provided inside each batch item. See the KMIP specification
	 * 			for more information.
	 * @param putFunction
	 * 			Indicates whether the Object is put into the server as a new Managed Object 
	 * 			or as a replacement for an existing Managed Object. See the KMIP specification
	 * 			Table 8 for more information.
	 * @param replacedUniqueIdentifier
	 * 			The Unique Identifier of a Managed Object that is being replaced.
	 * 			See the KMIP specification for more information.
	 * @param co
	 * 			The Managed Object being put 
	 * 			(e.g., some or all attributes of the managed object have changed).
	 * 			See the KMIP specification Table 6 for more information.
	 * @param attributes
	 * 			Additional attributes of the Managed Object being put
	 * 			(e.g., some or all attributes of the managed object have changed).
	 * 			See the KMIP specification Table 6 for more information.
	 * @return The result of the request
	 * @throws KMIPProxyException
	 * 				Something went wrong on the client (e.g. communication timed out)
	 * 				or the processing of the request
	 * @throws KMIPPendingException
	 * 				An asynchronous operation was initiated on the client in 
	 * 				response to this request (it is pending).
	 * @throws KMIPCheckException
	 * 				The response could not be meaningfully processed by the proxy.
	 */
	public Boolean put(String uniqueIdentifier, int putFunction, String replacedUniqueIdentifier, KMIPManagedObject co, KMIPAttribute... attributes) throws KMIPProxyException, KMIPPendingException, KMIPCheckException 
	{
		/* create REQUEST -- the request from the server to the client */
		KMIPMessage req = KMIPMessage.put(uniqueIdentifier, putFunction, replacedUniqueIdentifier, co, attributes);		
		/* send and get RESPONSE from client */
		KMIPMessage res = this.process(req);
		/* if the client responded with nothing, return null (payload was null) */
		if (responseEmptyAndBatching(res))
			return null;
		/* return status success (28 is the Put operation) *
		 * This could result in an exception being thrown if there was something
		 * wrong with the response */
		return Utilities.isStatusOfSingleBatchItemSuccess(KMIP.OPERATION_PUT, res);
	}
	
}
