package com.ibm.tklm.kmip;

import java.util.Properties;

/**
 * Entry point the engine uses to hand a parsed request to the request handler; init must run
 * before process.
 */
public interface KMIPDispatcherInterface
{
	/**
	 * This method is called to initialize the dispatcher. This could mainly include loading the policy and set other settings
	 * @param prop - Configuration properties to initialize the dispatcher
	 * @throws Exception
	 */
	public void init(Properties prop) throws Exception;

	/**
	 * This method is called to pass the incoming message to the dispatcher
	 * @param request 
	 * @param clientIdentification
	 * @return KMIPMessage
	 * @throws Exception
	 */
	public KMIPMessage process(KMIPMessage request, KMIPClientIdentification clientIdentification) throws Exception;
} //End of KMIPDispatcherInterface
