/*
 * Holds the parser settings and parser instances for one KMIP protocol version, plus a
 * process-wide default instance. getInstance creates the default lazily, taking its class name
 * from a system property or else from a KMIPConfig.properties resource loaded once at class load,
 * then calls init. init pushes the TTLV and HTTP size limits into the decoder, encoder and
 * transport, and lets KMIPMessage and KMIPBatchItem read the same properties. getInstance(version)
 * builds a map holding one config per supported version, reusing the default for 1.0. Parsers pass
 * their context to these methods, and ignoreUnknownFields decides on unknown fields by comparing
 * received and local versions.
 */
package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.decoder.TTLVDecoder;
import com.ibm.tklm.kmip.encoder.TTLVEncoder;
import com.ibm.tklm.kmip.parser.KMIPAttributeParser;
import com.ibm.tklm.kmip.parser.KMIPBaseObjectParser;
import com.ibm.tklm.kmip.parser.KMIPBatchItemParser;
import com.ibm.tklm.kmip.parser.KMIPDefaultPayloadParser;
import com.ibm.tklm.kmip.parser.KMIPHeaderParser;
import com.ibm.tklm.kmip.parser.KMIPManagedObjectParser;
import com.ibm.tklm.kmip.parser.KMIPParser;
import com.ibm.tklm.kmip.parser.KMIPPayloadParserInterface;
import com.ibm.tklm.kmip.parser.KMIPVersionParser;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;
import com.ibm.tklm.kmip.transport.HttpTransport;
import com.ibm.tklm.kmip.util.Utilities;
import com.ibm.tklm.server.api.kmip.KMIP;

import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;

public class KMIPConfig {

	protected static Logger logger = Logger.getLogger(KMIPConfig.class.getName());

	/**
	 * Built-in class names, used when neither the given properties nor the static resource name a
	 * parsing class.
	 */
	public static final String PAYLOAD_PARSING_CLASS = "com.ibm.tklm.kmip.parser.KMIPDefaultPayloadParser"; //$NON-NLS-1$
	public static final String BASE_OBJECT_PARSING_CLASS = "com.ibm.tklm.kmip.parser.KMIPBaseObjectParser"; //$NON-NLS-1$

	public static final KMIPProtocolVersion VERSION_V10 = new KMIPProtocolVersion(1, 0);
	public static final String KMIPCONFIGCLASS_KEY = "KMIPConfigClass";
	
	/**
	 * Starts as this class's name and can be replaced by readConfigurationProperties or
	 * getInstance before the default is created.
	 */
	protected static String configClassname = KMIPConfig.class.getName();
	protected static KMIPConfig kmipConfig = null;
	/**
	 * Volatile because getInstance(version) publishes it after a double-checked creation.
	 */
	static volatile HashMap<KMIPProtocolVersion,KMIPConfig> kmipConfigs = null;

	protected String payloadParsingClassname = PAYLOAD_PARSING_CLASS;
	protected String baseObjectParsingClassname;
	
	protected KMIPVersionParser versionParser;
	protected KMIPHeaderParser headerParser;
	protected KMIPBatchItemParser batchItemParser;
	protected KMIPAttributeParser attributeParser;
	
	protected KMIPBaseObjectParser baseObjectParser;
	
	protected Utilities utilities;
	
	/**
	 * Filled once at class load. It is empty rather than null when the resource is missing or
	 * fails to load, since findConfigInfo is called with throwExceptions false.
	 */
	private static Properties staticConfig;
        static{
        	staticConfig = new Properties();
	        staticConfig = findConfigInfo(false);
        }
	
	protected KMIPConfig() {
	}

	/**
	 * A null props falls back to the static resource properties. The limits are static settings on
	 * TTLVDecoder, TTLVEncoder and HttpTransport, so each init call changes them for every config,
	 * and the last call wins.
	 */
	public void init(Properties props) throws KMIPException {

		// support both static and nonstatic init
		if (props==null) {
			props = staticConfig;
		}
		// TTLV elements
		readConfigurationProperties(props);
		// Each limit keeps its class default when the property is missing or not an integer; for
		// example KMIPTTLVDecMaxLevel=abc logs an error and uses TTLVDecoder.DEFAULT_MAX_LEVEL.
		int ttlvDecMaxLevel = 0;
		int ttlvDecMaxSize = 0;
		int ttlvEncMaxLevel = 0;

		ttlvDecMaxLevel = getProperty(props, "KMIPTTLVDecMaxLevel", TTLVDecoder.DEFAULT_MAX_LEVEL);
		ttlvDecMaxSize = getProperty(props, "KMIPTTLVDecMaxSize", TTLVDecoder.DEFAULT_MAX_SIZE);
		ttlvEncMaxLevel = getProperty(props, "KMIPTTLVEncMaxLevel", TTLVEncoder.DEFAULT_MAX_LEVEL);
		
		// http
		int httpMaxLen = getProperty(props, "KMIPHTTPMaxLength", HttpTransport.DEFAULT_MAX_LEN);
		
		KMIPMessage.init(props);
		KMIPBatchItem.init(props);
		
		TTLVDecoder.setMaxLevel(ttlvDecMaxLevel);
		TTLVDecoder.setMaxSize(ttlvDecMaxSize);
		TTLVEncoder.setMaxLevel(ttlvEncMaxLevel);
		HttpTransport.setMaxLength(httpMaxLen);
		
	}

	protected void readConfigurationProperties(Properties props) { 
        String tempName;
        // For each of the three class names, the given properties win, then the static resource,
        // then the built-in default. Writing configClassname here also changes the static name
        // that a later default creation would use.
        tempName = props.getProperty("KMIPConfigClass");
        if (tempName == null) {
        	configClassname = staticConfig.getProperty("KMIPConfigClass", "com.ibm.tklm.kmip.KMIPConfig");
        } else {
        	configClassname = tempName;
        }
        logger.debug(MessageFormat.format("Setting KMIPConfig classname to: {0}", configClassname));
		
		tempName = props.getProperty("KMIPBaseObjectParsingClass");
        if (tempName == null) {
        	baseObjectParsingClassname = staticConfig.getProperty("KMIPBaseObjectParsingClass",
					getDefaultBaseObjectParsingClassname());
        } else {
        	baseObjectParsingClassname = tempName;
        }
        logger.debug(MessageFormat.format("Setting base object parsing classname to: {0}", baseObjectParsingClassname));
		
		tempName = props.getProperty("KMIPPayloadParsingClass");
		if (tempName == null) {
			payloadParsingClassname = staticConfig.getProperty("KMIPPayloadParsingClass",
					getDefaultPayloadParsingClassname());
		} else {
        	payloadParsingClassname = tempName;
		}
        logger.debug(MessageFormat.format("Setting Payload parsing classname to: {0}", payloadParsingClassname));
	}

	/**
	 * Reads an integer property, falling back to the default when missing or not a number.
	 */
	protected static int getProperty(Properties props, String key, int defaultValue) {
		
		int result = defaultValue;
		String val = props.getProperty(key);
		if (val != null) {
			try {
				result = Integer.parseInt(val);
			} catch (NumberFormatException e) {
				logger.error("Error parsing integer value", e);
			}
		}
		return result;
	}

	/**
	 * Replaces the default returned by getInstance() with the config for the given version; an
	 * unsupported version throws before the default changes.
	 */
	public static void setDefaultLevel(KMIPProtocolVersion version) throws KMIPException{
		KMIPConfig config =  getInstance(version);
		kmipConfig = config;
	}
	
	private static Properties findConfigInfo(boolean throwExceptions) {
		
		Properties answer = new Properties();
		final String configFilename = "KMIPConfig.properties"; //$NON-NLS-1$
		
		// The context class loader is tried first, so a resource supplied by the calling
		// application is found; the class's own loader is used when no context loader is set.
		ClassLoader classLoader =  Thread.currentThread().getContextClassLoader();
		if (classLoader == null) {
			classLoader = KMIPConfig.class.getClassLoader();
		}

		InputStream inputStream = classLoader.getResourceAsStream(configFilename);
		
		boolean foundJarProperties = inputStream != null;
		
		logger.debug("foundJarProperties is " + foundJarProperties);

		// A missing resource is not an error: the properties stay empty and every default applies.
		if (inputStream != null) {
			try {
				answer.load(inputStream);
			} catch (IOException e) {
				if (throwExceptions) {
					throw new RuntimeException(e);
				}
			}
		}

		return answer;

	}


	public static KMIPConfig getInstance() throws KMIPException {
		try {
			
			if (kmipConfig==null) {
				
				// The class is chosen in this order: the KMIPConfigClass system property, then the
				// resource, then the current configClassname. It is created by reflection, and
				// reflection errors become GENERAL_FAILURE KMIPExceptions.
				String className = System.getProperty(KMIPCONFIGCLASS_KEY);
				if(className!=null){
					configClassname=className;
				}else{
					configClassname = staticConfig.getProperty(KMIPCONFIGCLASS_KEY, configClassname);
					
				}
				logger.debug("Config classname is "+configClassname);
				Class<?> clazz = Class.forName(configClassname);
				kmipConfig = (KMIPConfig) clazz.newInstance();
				kmipConfig.init(staticConfig);
				
			}
			return kmipConfig;


		} catch (ClassNotFoundException e) {
			logger.error(e);
			throw new KMIPException(KMIP.REASON_GENERAL_FAILURE, e.getMessage());
		} catch (IllegalAccessException e) {
			logger.error(e);
			throw new KMIPException(KMIP.REASON_GENERAL_FAILURE, e.getMessage());		
		} catch (InstantiationException e) {
			logger.error(e);
			throw new KMIPException(KMIP.REASON_GENERAL_FAILURE, e.getMessage());		
		}
	}
	public static KMIPConfig getInstance(KMIPProtocolVersion pv) throws KMIPException{
		
		// The default must exist first, because the 1.0 entry of the map is that same instance.
		if (kmipConfig==null) {
			getInstance();
		}
		if(kmipConfigs==null){
			// The map is filled completely in a local variable and only then assigned to the
			// volatile field, so other threads never see a partly filled map. The 1.1 to 1.4
			// configs are created here without an init call.
			synchronized(KMIPConfig.class){
				if(kmipConfigs==null){
					HashMap<KMIPProtocolVersion,KMIPConfig> configs =new HashMap<KMIPProtocolVersion,KMIPConfig>(4);
					configs.put( new KMIPProtocolVersion(1,0), getInstance());
					configs.put(new KMIPProtocolVersion(1,1), new KMIPv11Config());
					configs.put(new KMIPProtocolVersion(1,2), new KMIPv12Config());
					configs.put(new KMIPProtocolVersion(1,3), new KMIPv13Config());
					configs.put(new KMIPProtocolVersion(1,4), new KMIPv14Config());
					kmipConfigs = configs;
				}
			}
		}
		// Lookup uses the equals and hashCode of KMIPProtocolVersion; any version outside 1.0 to
		// 1.4, such as 2.0, gets FEATURE_NOT_SUPPORTED.
		KMIPConfig thisOne =kmipConfigs.get(pv);
		if(thisOne!=null){
			return thisOne;
		}else{
			throw new KMIPException(KMIP.REASON_FEATURE_NOT_SUPPORTED, "unsupported version");
		}
	}



	/**
	 * Contexts made by getParsingContext report this version as local, and ignoreUnknownFields
	 * compares received versions against it.
	 */
	protected KMIPProtocolVersion getLocalVersion(){
		return VERSION_V10;
	}
	/**
	 * @return a basic parsing context set to the local protocol version.
	 */
	public ParsingContext getParsingContext(){
		ParsingContext context = new ParsingContext();
		context.setLocalVersion(getLocalVersion());
		return context;
	}
	public ParsingContext getParsingContext(KMIPHeader header){
		ParsingContext context = getParsingContext();
		context.setHeader(header);
		return context;
	}
	public boolean useThisParserVersion(ParsingContext context, KMIPProtocolVersion parserVersion){
		// True when the message version is at least parserVersion: a context at 1.2 with parser
		// 1.1 gives true, a context at 1.0 gives false. A null context gives false.
		if (context != null){
				KMIPProtocolVersion contextVersion = context.getVersion();
				return (contextVersion.compareTo(parserVersion) >= 0);
		}
		return false;
	}

	public KMIPParser getParser()throws KMIPException{
		return new KMIPParser();
	}

	public KMIPVersionParser getVersionParser(){
		// Each parser is created on first use and then reused by this config instance; the version
		// and context arguments do not change which parser is returned.
		if (versionParser == null){
			versionParser = new KMIPVersionParser();
		}
		return versionParser;
	}
	public KMIPHeaderParser getHeaderParser(KMIPProtocolVersion version)throws KMIPException{
		if (headerParser == null){
			headerParser = new KMIPHeaderParser();
		}
		return headerParser;
	}
	public KMIPBatchItemParser getBatchItemParser(ParsingContext context )throws KMIPException{
		if (batchItemParser == null){
			batchItemParser = new KMIPBatchItemParser();
		}
		return batchItemParser;
	}
	public KMIPAttributeParser getAttributeParser(ParsingContext context ) throws KMIPException{
		if (attributeParser == null){
			attributeParser = new KMIPAttributeParser();
		}
		return attributeParser;
	}
	public KMIPPayloadParserInterface getPayloadParser(ParsingContext context) throws KMIPException{
		// Only a null context is rejected; every call returns a new payload parser.
		if (context == null){
			throw new KMIPException(KMIP.REASON_GENERAL_FAILURE, "Unable to read parsing context");
		}
		return new KMIPDefaultPayloadParser();
	}

	public KMIPBaseObjectParser getBaseObjectParser(ParsingContext context) throws KMIPException{
		try {
			// The first call loads the class named by getDefaultBaseObjectParsingClassname and
			// caches the instance. Any failure, including a class of the wrong type, becomes a
			// GENERAL_FAILURE KMIPException that keeps the cause.
			if (baseObjectParser == null) {
				
				Class<?> clazz = Class.forName(getDefaultBaseObjectParsingClassname());
				baseObjectParser = (KMIPBaseObjectParser) clazz.newInstance();
				
			}
			return baseObjectParser;
		} catch (Exception e) {
			String errorMsg = "Error creating KMIPBaseObjectParser instance";
			logger.error(errorMsg,e);
			throw new KMIPException(KMIP.REASON_GENERAL_FAILURE, errorMsg, e);
		} 

	}

	public KMIPManagedObjectParser getManagedObjectParser(ParsingContext context) throws KMIPException{
		// Unlike the cached parsers, a new managed object parser is created on every call.
		return new KMIPManagedObjectParser();
	}

	/**
	 * @return the payload parsing classname
	 */
	public String getPayloadParsingClassname() {
		return payloadParsingClassname;
	}

	public Utilities getUtilitiesInstance(ParsingContext context) throws KMIPException {
		// Fetched from Utilities once and then cached per config instance.
		if (utilities == null) {
			utilities = Utilities.getInstance();
		}
		return utilities;
	}
	
	/**
	 * Default implementation accepts every parsing context.
	 * 
	 * @param context
	 * @return always true.
	 */
	public boolean useThisParserVersion(ParsingContext context){
		return true;
	}
	
	/**
	 * Used during parsing when an unrecognized parameter is encountered.
	 * 
	 * If the version of the received message is unknown, an exception is thrown
	 * unless unknown objects are ignored. If the major versions differ, or the
	 * minor versions are equal, an exception is thrown; otherwise the field is
	 * logged and ignored.
	 * 
	 * @param context
	 * @param unknown
	 * @param object
	 * @throws KMIPException
	 */
	public void ignoreUnknownFields(ParsingContext context, KMIPDataTypeObject unknown, String object)  throws KMIPException {
		String unknownToString = null;
		// The unknown item is turned into text only for messages; a null item shows as null.
		if (unknown != null){
			unknownToString = unknown.toString();
		}
		
		KMIPProtocolVersion receivedVersion = null;
		if (context != null){
			receivedVersion = context.getVersion();
		}
			
		if (receivedVersion == null){ // we don't know the protocol of the received message
			// Without a received version, only the global KMIPMessage ignore flag decides; when it
			// is set, the field is skipped silently.
			logger.debug("Version of received message not defined, using default handling of unknown objects policy");
			if (!KMIPMessage.isIgnoreUnknownObjects()){
				throw new KMIPException(KMIP.REASON_INVALID_FIELD,
						MessageFormat.format("Field in {0} not recognized: {1}", object, unknownToString));
			}
		}
		else{ // we know the protocol of the received message
			// Example with local version 1.0: a 2.0 message throws a major-version error, a 1.0
			// message throws because the field should have been known, and a 1.2 message is only
			// logged and parsing continues.
			int recMajor = receivedVersion.getMajor();
			int recMinor = receivedVersion.getMinor();
			int locMajor = context.getLocalVersion().getMajor();
			int locMinor = context.getLocalVersion().getMinor();
			
			KMIPException e = null;
			if (recMajor != locMajor){
				e = new KMIPException(KMIP.REASON_INVALID_FIELD, 
						 MessageFormat.format("Protocol major version mismatch (v{0}.{1} vs v{2}.{3}), field in {4} not recognized: {5}", 
								  recMajor, recMinor, locMajor, locMinor, object, unknownToString));
			} else if (recMinor == locMinor) {
				e = new KMIPException(KMIP.REASON_INVALID_FIELD,
						MessageFormat.format("Field in {0} not recognized: {1}", object, unknownToString));
			}
			else{
				logger.error(MessageFormat.format("Unrecognized field in {0}, ignoring: {1}", object, unknownToString));
			}

			if (e != null){
				// The received version is attached to the exception before it is thrown, so it
				// travels with the error.
				e.setProtocolVersion(receivedVersion);
				throw e;
			}
			
		}
		
	}
	
	/**
	 * readConfigurationProperties falls back to these protected hooks, so a subclass can return
	 * its own default names.
	 */
	protected String getDefaultPayloadParsingClassname(){
		return PAYLOAD_PARSING_CLASS;
	}
	protected String getDefaultBaseObjectParsingClassname(){
		return BASE_OBJECT_PARSING_CLASS;
	}

}
