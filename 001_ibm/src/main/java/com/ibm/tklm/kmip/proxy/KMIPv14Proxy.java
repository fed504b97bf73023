/*
 * Sets up the shared KMIPConfig singleton for KMIP protocol version 1.4, and builds, sends and
 * unpacks Query requests at that version. The constructor starts from the JVM system properties.
 * It adds a default payload parser class name if none is set, fills in missing version keys
 * through setVersion, and passes the result to KMIPConfig.init. init does the same for properties
 * supplied by a caller. query builds a single-item request with a 1.4 header, sends it through
 * process and hands the reply to queryResponse, which unpacks the Query payload.
 * createQueryMessage builds the same request without sending it.
 */
package com.ibm.tklm.kmip.proxy;

import com.ibm.tklm.kmip.KMIPCheckException;
import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPHeader;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.payloads.KMIPQueryResponse;
import com.ibm.tklm.kmip.payloads.KMIPv14QueryRequest;
import com.ibm.tklm.kmip.payloads.KMIPv14QueryResponse;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.text.MessageFormat;
import java.util.Properties;

import org.apache.log4j.Logger;

public class KMIPv14Proxy extends KMIPv13Proxy {
	private static final Logger logger = Logger.getLogger(KMIPv14Proxy.class.getName());
	
	/**
	 * Used by the constructor, createQueryMessage and query, so every message this class builds
	 * carries a 1.4 request header.
	 */
	protected static final KMIPProtocolVersion version14 = new KMIPProtocolVersion(1,4);

	public KMIPv14Proxy() {
		try {
			KMIPConfig conf = KMIPConfig.getInstance();
			Properties props = null;
			try {
				// System.getProperties returns the live JVM property set, not a copy, so the
				// parser default added below and the version defaults from setVersion are written
				// into the system properties themselves.
				props = System.getProperties();
			} catch (Exception x) {
				logger.error("Error reading system properties, ignoring", x);
				props = new Properties();
			}
			if (!props.containsKey( "KMIPPayloadParsingClass")) {
				props.put( "KMIPPayloadParsingClass", "com.ibm.kmip.payloads.KMIPv14DefaultPayloadParser");
			}

			logger.debug( props.getProperty( "KMIPVersionMajor"));
			
			props = setVersion( props);
			
			logger.debug( props.getProperty( "KMIPVersionMajor"));

			conf.init( props);
		} catch (Exception e) {
			logger.error("Error configurating KMIP", e);
		}

		// Assigned outside the try, so the proxy reports version 1.4 even when configuration
		// failed.
		version = version14;
	}

	/**
	 * Unlike the constructor, this adds no payload parser default. A null argument becomes an
	 * empty set, so setVersion supplies both version keys before KMIPConfig is initialised.
	 */
	@Override
	public void init(Properties props) throws ClassNotFoundException, IllegalAccessException, InstantiationException, KMIPException {
		KMIPConfig conf = KMIPConfig.getInstance();
		if (props == null) {
			props = new Properties();
         }
		props = setVersion( props);
		conf.init(props);
	}

	/**
	 * Fills only missing keys and returns the same object it was given. An empty set ends with
	 * major 1 and minor 4, while a set already holding KMIPVersionMinor=3 keeps 3 and gains only
	 * major 1.
	 */
	@Override
	protected Properties setVersion(Properties props) {
		if (props.containsKey( "KMIPVersionMajor")) {
			String ver = props.getProperty( "KMIPVersionMajor");
			logger.debug( MessageFormat.format( "System properties defined KMIP Version Major to {0}", ver));
		} else {
			logger.debug( MessageFormat.format( "KMIP Version Major not defined in system properties, setting it to {0}", Integer.valueOf(1)));
			props.setProperty( "KMIPVersionMajor", "1");
		}
		
		if (props.containsKey( "KMIPVersionMinor")) {
			String ver = props.getProperty( "KMIPVersionMinor");
			logger.debug( MessageFormat.format( "System properties defined KMIP Version Minor to {0}", ver));
		} else {
			logger.debug( MessageFormat.format( "KMIP Version Minor not defined in system properties, setting it to {0}", Integer.valueOf(4)));
			props.setProperty( "KMIPVersionMinor", "4");
		}

		return props;
	}

	/**
	 * Builds the same single-item 1.4 Query request that query sends, but returns it unsent; the
	 * twelve flags reach KMIPv14QueryRequest in the order given.
	 */
	public static KMIPMessage createQueryMessage(boolean aQueryOperations, boolean aQueryObjects, boolean aQueryServerInformation, boolean aQueryApplicationNamespaces, boolean aExtensionList,
			boolean aExtensionMap, boolean aAttestationType, boolean aRngs, boolean aValidations, boolean aQueryProfiles, boolean aCapabilities, boolean aClientRegistrationMethods) throws KMIPException {
		
		return new KMIPMessage( KMIPHeader.createRequestHeader(version14),
				KMIPBatchItem.createBody( new KMIPv14QueryRequest( 
				aQueryOperations,
				aQueryObjects,
				aQueryServerInformation,
				aQueryApplicationNamespaces,
				aExtensionList,
				aExtensionMap,
				aAttestationType,
				aRngs,
				aValidations,
				aQueryProfiles,
				aCapabilities,
				aClientRegistrationMethods)));
	}

	@Override
	public KMIPQueryResponse query(boolean aQueryOperations, boolean aQueryObjects, boolean aQueryServerInformation, boolean aQueryApplicationNamespaces, boolean aExtensionList, boolean aExtensionMap,
			boolean aAttestationType, boolean aRngs, boolean aValidations, boolean aQueryProfiles, boolean aCapabilities, boolean aClientRegistrationMethods) throws KMIPProxyException, KMIPPendingException, KMIPException {

		KMIPMessage req = new KMIPMessage( KMIPHeader.createRequestHeader(version14),
				KMIPBatchItem.createBody( new KMIPv14QueryRequest(
				aQueryOperations,
				aQueryObjects,
				aQueryServerInformation,
				aQueryApplicationNamespaces,
				aExtensionList,
				aExtensionMap,
				aAttestationType,
				aRngs,
				aValidations,
				aQueryProfiles,
				aCapabilities,
				aClientRegistrationMethods)));

		// The reply goes to this class's queryResponse override, so the caller receives the 1.4
		// response type.
		KMIPMessage res = process(req);

		return queryResponse( res);
	}

	/**
	 * Returns null rather than throwing when responseEmptyAndBatching reports true, so callers of
	 * query must allow a null result. A KMIPCheckException raised while extracting the single
	 * Query payload is rethrown as an UNEXPECTED_RESPONSE proxy exception that carries the whole
	 * response.
	 */
	@Override
	protected KMIPv14QueryResponse queryResponse( KMIPMessage res) throws KMIPProxyException, KMIPPendingException {

		KMIPv14QueryResponse resp = null;

		if (responseEmptyAndBatching( res)) {
			return null;
		}

		try {
			// 24 is the Query operation
			resp = (KMIPv14QueryResponse) Utilities.getSingleBatchItemPayload( res, KMIP.OPERATION_QUERY);
		} catch (KMIPCheckException e) {
			throw new KMIPProxyException(KMIPProxyException.UNEXPECTED_RESPONSE, "Unexpected Query response", res, e);
		}	
		return resp;
	}

}
