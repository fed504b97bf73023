package com.ibm.tklm.kmip.proxy;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.payloads.KMIPAddAttributeResponse;
import com.ibm.tklm.kmip.payloads.KMIPErrorResponse;
import com.ibm.tklm.kmip.payloads.KMIPGetResponse;
import com.ibm.tklm.kmip.payloads.KMIPPendingResponse;
import com.ibm.tklm.kmip.payloads.KMIPResponsePayload;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.text.MessageFormat;
import java.util.Date;

import org.apache.log4j.Logger;

/*
 * Although this class functions identically to KMIPProxy, it is
 * more convenient for an application developer to use.
 * It provides methods where only simple data types are used
 * for request and response payloads.
 * This avoids the need to deal with complicated objects 
 * in the user application.
 * Batching is handled implicitly by the methods.
 * It also provides additional polling methods (with default parameters).
 */
public class KMIPClientLibrary extends KMIPProxy 
{
	/* Logger */
	private static final Logger logger = Logger.getLogger(KMIPClientLibrary.class.getName());
	
	/* Constants */
	/* default number of polls */
	public static final int DEFAULT_REPETITIONS = 2;
	/* default maximum time to poll */
	public static final long DEFAULT_TOTAL_TIME = 30000;
	/* default pause between polls */
	public static final long DEFAULT_POLL_PAUSE = 5000;
	/* default is to always poll until max is reached */
	public static final boolean DEFAULT_POLL_UNTIL_MAX = true;

	/* maximum time for polling */
	protected long maxTotalPollTime = DEFAULT_TOTAL_TIME;
	/* maximum number of repetitions for polling */
	protected int maxTotalPollRepetitions = DEFAULT_REPETITIONS;
	/* Should total time always be used (regardless of successful polling) */
	protected boolean pollUntilMax = DEFAULT_POLL_UNTIL_MAX;
	/* how much to pause between polls */
	protected long pollPause = DEFAULT_POLL_PAUSE;
	
	/**
	 * Gets one or more managed objects from the KMIP server.
	 * The uniqueIdentifier for each object is required.
	 * 
	 * @param uniqueIdentifier	
	 * 			an array of unique identifiers of the managed objects as known at the KMIP
	 * 			server. Must not be null.
	 * @param wrappingKeyIDs
	 * 			can be null, but if provided, must be the same
	 * 			length as uniqueIdentifier.
	 * @return
	 * 			an array of managed objects received in the response. Unless there
	 * 			is an error, this will be the same length as uniqueIdentifier.
	 * @throws Exception
	 * 			  for low-level issues
	 * @throws KMIPProxyException
	 * 				if an inconsistency is found (e.g. bad response), a non-error response
	 * 				(pending / asynch) is received, or an error response is received from the server
	 */
	public KMIPManagedObject[] get(String[] uniqueIdentifier,
			String[] wrappingKeyIDs) throws Exception 
	{
		/* cannot be called while a batch is already open */
		if (this.batching)
			throw new KMIPProxyException(
					KMIPProxyException.CANNOT_BE_BATCHED,
					Messages.getString("KMIPClientLibrary.0"));
		
		
		// The length check dereferences uniqueIdentifier before its null check below, so a null
		// array with non-null wrappingKeyIDs raises NullPointerException rather than the message
		// exception.
		if (wrappingKeyIDs != null) 
		{// check length
			if (wrappingKeyIDs.length != uniqueIdentifier.length)
				throw new KMIPProxyException(
						Messages.getString("KMIPClientLibrary.1"));
		}
		
		/* check unique identifier */
		if (uniqueIdentifier == null)
			throw new Exception(Messages.getString("KMIPClientLibrary.2"));
		
		/* Need to batch the gets */
		this.setAsynchronous(false);  // otherwise can't batch
		// Every get issued until processBatch is queued into this one batch instead of being sent
		// on its own.
		this.startBatch();
	
		for (int i = 0; i < uniqueIdentifier.length; i++) 
		{
			// With wrapping key IDs, each object is asked for encrypted under the key of its index.
			if (wrappingKeyIDs == null)
				this.get(uniqueIdentifier[i]);
			else
				this.getWrapped(uniqueIdentifier[i], null, null, KMIP.WRAPPING_ENCRYPT, wrappingKeyIDs[i], null, null, null);
		}
		
		KMIPResponsePayload[] responses;
		
		/* process the batch */
		responses = this.processBatch();
		
		// The result length follows the server's response count, not the request count, so it can
		// differ from uniqueIdentifier.length.
		int numCOs = responses.length;
		KMIPManagedObject[] cos = new KMIPManagedObject[numCOs];
		
		for (int i = 0; i < numCOs; i++) 
		{
			KMIPResponsePayload payload = responses[i];
			if (payload instanceof KMIPGetResponse) 
			{
				KMIPGetResponse gr = (KMIPGetResponse) payload;
				cos[i] = gr.getManagedObject();
			} 
			else 
			{
				// This always throws, so the first error or pending item aborts the whole call and
				// results already gathered for earlier items are lost.
				handleUnrecognizedResponsePayload(payload);
			}
		}
		
		return cos;
	}
	
	/**
	 * Adds one or more attributes of a managed object to the KMIP server.
	 * The unique identifier and attribute information is required.
	 * At least one attribute is required.
	 * 
	 * @param uniqueIdentifier	
	 * 			unique identifier of the managed objects as known at the KMIP
	 * 			server
	 * @param attributes
	 * 			an array of attributes to add
	 * 			
	 * @return
	 * 			an array of attributes added as returned in the response. Unless there
	 * 			is an error, this will be the same length as the input array.
	 * @throws Exception
	 * 			  for low-level issues
	 * @throws KMIPProxyException
	 * 				if an inconsistency is found (e.g. bad response), a non-error response
	 * 				(pending / asynch) is received, or an error response is received from the server
	 */
	public KMIPAttribute[] addAttributes(String uniqueIdentifier,
			KMIPAttribute... attributes) throws Exception 
	{
		/* check attributes */
		
		if (attributes == null || attributes.length == 0)
			throw new Exception(Messages.getString("KMIPProxy.20"));
		
		/* Need to batch the addAttributes */
		this.setAsynchronous(false); // otherwise can't batch
		this.startBatch();
		
		for (int i = 0; i < attributes.length; i++) 
		{
			// Each attribute becomes its own batch item; a null element raises
			// NullPointerException here after the batch has been opened.
			this.addAttribute(uniqueIdentifier, attributes[i].getName(), attributes[i].getValue());
		}
		
		KMIPResponsePayload[] responses;
		
		/* process the batch */
		responses = this.processBatch();
		
		// Responses are matched to requests by position, so attributes[i] and responses[i] are
		// assumed to belong together.
		int numAttrs = responses.length;
		KMIPAttribute[] added = new KMIPAttribute[numAttrs];
		
		for (int i = 0; i < numAttrs; i++) 
		{
			KMIPResponsePayload payload = responses[i];
			if (payload instanceof KMIPAddAttributeResponse) 
			{
				KMIPAddAttributeResponse gr = (KMIPAddAttributeResponse) payload;
			
				added[i] = gr.getAttribute();
				/* make sure attribute matches */
				if (!attributes[i].getValue().equals(added[i].getValue())) 
				{
					// A value mismatch is only logged; the server's attribute is still returned in
					// added[i].
					logger.error(MessageFormat.format(Messages.getString("KMIPClientLibrary.4"), attributes[i].getValue().toString(), added[i].getValue().toString()));
					/* sent/received value mismatch */
				}
			} 
			else 
			{
				handleUnrecognizedResponsePayload(payload);
			}
		}
		return added;
	}
	
	/**
	 * Used to respond to a response payload that is not of the expected type.
	 * Handles KMIPErrorResponse and KMIPPendingResponse; any other payload
	 * is reported as an unexpected response.
	 * @param payload
	 * 			the response payload that could not be handled by the caller
	 */
	protected void handleUnrecognizedResponsePayload(KMIPResponsePayload payload) throws KMIPException, KMIPProxyException
	{
		
		// The caller's expected type was already ruled out, so every path here throws and the
		// method never returns normally.
		if (payload instanceof KMIPErrorResponse) 
		{
			KMIPErrorResponse error = (KMIPErrorResponse) payload;
			/* throwing exception so it can be easily handled & don't actually need the response*/
			throw new KMIPException(error.getResultReason(), error.getResultMessage());
		} 
		else if (payload instanceof KMIPPendingResponse) 
		{
			// The pending payload is kept as the cause so a caller can recover the correlation
			// value and poll later.
			KMIPProxyException p = new KMIPProxyException(KMIPProxyException.ASYNCHRONOUS_RESPONSE, Messages.getString("KMIPClientLibrary.5"));
			/* wrap the pending response as the cause */
			p.setException(new KMIPPendingException((KMIPPendingResponse) payload));
			throw p;
		} 
		else
		{
			// A null payload reaches this branch and fails with NullPointerException on toString.
			throw new KMIPProxyException(KMIPProxyException.UNEXPECTED_RESPONSE, MessageFormat.format(Messages.getString("KMIPProxy.43"), payload.toString()));
		}
	}
	
	/**
	 * Polling version of the locate method (but it doesn't return the
	 * asynchCorrelationValue unless an exception is thrown because no results
	 * can be found).
	 * This locates all objects that match the passed-in attributes.
	 * 
	 * @param maximumItems 
	 * 			maximum number of items in the response
	 * @param storageStatusMask 
	 * 			storage status mask value
	 * @param attributes 
	 * 			any number of attributes to apply as locate criteria
	 * @return
	 * 			the list of unique identifiers of objects that match the criteria
	 * @throws KMIPProxyException
	 * 			If this polls until it satisfies its limits or 
	 * 			an inconsistency is found (e.g. bad response) or
	 * 			an error response is received from the server.
	 */
	@Override
	public String[] locate(Integer maximumItems, Integer storageStatusMask,
			KMIPAttribute... attributes) throws KMIPProxyException, KMIPPendingException 
	{
		try 
		{
			return super.locate(maximumItems, storageStatusMask,
				attributes);
		} 
		catch (KMIPPendingException p) 
		{
			// A pending answer is turned into client-side polling; the caller only sees
			// KMIPPendingException if the superclass polling throws it outside the catches below.
			return pollLocate(p.getAsynchronousCorrelationValue());
		}
	}

	/**
	 * This polls repeatedly according to parameters of the class.
	 * @param asynchCorrelationValue
	 * 			received from the check or locate methods, this is used to determine
	 * 			which locate operation the caller is requesting as their first
	 * 			locate possibly returned a pending response.
	 * 			a valid correlation value has been received from a prior pending response
	 * @return
	 * 			the array of unique identifiers received in the response.
	 * @throws KMIPProxyException
	 * 			If this polls until it satisfies its limits or an inconsistency is found (e.g. bad response) 
	 * 			or an error response is received from the server.
	 */
	@Override
	public String[] pollLocate(byte[] asynchCorrelationValue)
			throws KMIPProxyException, KMIPPendingException 
	{
		if (asynchCorrelationValue == null)
			throw new KMIPProxyException(KMIPProxyException.PARAMETERS_NULL);
		
		// Elapsed time is counted from here, so the first poll and every pause count against
		// maxTotalPollTime.
		long startTime = new Date().getTime();
		int counter = 0;
		
		try 
		{
			return super.pollLocate(asynchCorrelationValue);
		} 
		catch (KMIPPendingException p) 
		{
			/* got pending response */
		}
		// The first poll counts as one repetition; with the defaults (2 repetitions, 30000 ms,
		// 5000 ms pause, pollUntilMax true) polling goes on until both limits are exceeded, about
		// seven polls.
		counter++;
		boolean continuePolling = this.continuePolling(startTime, counter);
		while (continuePolling) 
		{
			try 
			{
				// The pause comes before each repeated poll, so the attempt right after a pending
				// answer is always at least pollPause later.
				Thread.sleep(pollPause);
			} 
			catch (InterruptedException e) 
			{
				// The interrupt is wrapped with the original exception as cause; the thread's
				// interrupt flag is not restored.
				throw new KMIPProxyException(
						KMIPProxyException.INTERRUPTED_EXCEPTION,
						MessageFormat.format(Messages.getString("KMIPClientLibrary.8"), e.getMessage()), e);
			}
			
			try 
			{
				return super
						.pollLocate(asynchCorrelationValue);
			} 
			catch (KMIPPendingException p) 
			{
				/* got a pending response */
				logger.debug(Messages.getString("KMIPClientLibrary.7"));
			}
			counter++;
			continuePolling = this.continuePolling(startTime, counter);
		}
		/*
		 * We got no results and reached our limits. This is considered too much
		 * polling, so we throw this exception.
		 */
		throw new KMIPProxyException(KMIPProxyException.TOO_MUCH_POLLING);
	}
	
	/**
	 * Based on the parameters selected for polling methods, 
	 * this method determines whether polling should continue.
	 * @param startTime
	 * 			The time at which the polling started
	 * @param repetitions
	 * 			The number of times already polled
	 * @return true if it is OK to continue polling;
	 * returns false if no more polling should occur.
	 */
	private boolean continuePolling(long startTime, int repetitions)
	{
		/* Not yet exceeded the maximum length of time to poll. */
		boolean timeOKForPolling = true;
		// Wall-clock time from Date is used, so a system clock change shifts the elapsed time,
		// even below zero.
		long polledSoFar = new Date().getTime() - startTime;
		/* Make sure previous polling has not gone on too long */
		if (polledSoFar > this.maxTotalPollTime)
			timeOKForPolling = false;
		
		// repetitions counts polls already made; with maxTotalPollRepetitions 0 or less this is
		// false from the start.
		boolean repsOKForPolling = repetitions < this.maxTotalPollRepetitions;

		// Both limits still open always allows another poll, whatever pollUntilMax says.
		if (timeOKForPolling && repsOKForPolling) /* are both OK? */
			return true;
		/* If both are over? */
		if (!timeOKForPolling && !repsOKForPolling)
			return false;
		/* otherwise, only one is over. Whether polling continues reflects the boolean parameter */
		return this.pollUntilMax;
	}
	
	/**
	 * Getter for the maximum time to poll.
	 * @return the maxTotalPollTime
	 */
	public long getMaxTotalPollTime() 
	{
		return maxTotalPollTime;
	}

	/**
	 * Setter for the maximum time to poll.
	 * @param aMaxTotalPollTime 
	 * 			the maxTotalPollTime to set
	 */
	public void setMaxTotalPollTime(long aMaxTotalPollTime) 
	{
		// No range check; zero or a negative value leaves only the repetition limit and
		// pollUntilMax deciding.
		this.maxTotalPollTime = aMaxTotalPollTime;
	}

	/**
	 * Getter for the maximum times to poll.
	 * @return the maxTotalPollRepetitions
	 */
	public int getMaxTotalPollRepetitions() 
	{
		return maxTotalPollRepetitions;
	}

	/**
	 * Setter for the maximum number of poll attempts.
	 * @param maxTotal 
	 * 			the maxTotalPollRepetitions to set
	 */
	public void setMaxTotalPollRepetitions(int maxTotal) 
	{
		this.maxTotalPollRepetitions = maxTotal;
	}

	/**
	 * Getter for the boolean instructing the system to always poll until
	 * the max is reached
	 * @return the pollUntilMax
	 */
	public boolean isPollUntilMax() 
	{
		return pollUntilMax;
	}
	
	/**
	 * Setter for the boolean instruction to always poll until the maximum
	 * is reached.
	 * @param aPollUntilMax 
	 * 			the pollUntilMax to set
	 */
	public void setPollUntilMax(boolean aPollUntilMax) 
	{
		this.pollUntilMax = aPollUntilMax;
	}

	/**
	 * Getter for the length of time to pause between polling attempts
	 * @return the pollPause
	 */
	public long getPollPause() 
	{
		return pollPause;
	}

	/**
	 * Setter for the length of time to pause between polling attempts
	 * 
	 * @param aPollPause 
	 * 			the pollPause to set
	 */
	public void setPollPause(long aPollPause) 
	{
		// Passed straight to Thread.sleep, so a negative value makes each later poll attempt throw
		// IllegalArgumentException.
		this.pollPause = aPollPause;
	}


}
