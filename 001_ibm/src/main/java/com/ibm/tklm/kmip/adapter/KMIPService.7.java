package com.ibm.tklm.kmip.adapter;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.X509CertificateIdentifier;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessageExtension;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.attributes.CertificateIdentifier;
import com.ibm.tklm.kmip.attributes.CertificateIssuer;
import com.ibm.tklm.kmip.attributes.CertificateSubject;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.KMIPAttributeValue;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingData;
import com.ibm.tklm.kmip.managedobjects.KMIPCertificate;
import com.ibm.tklm.kmip.managedobjects.KMIPKey;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.util.KMIPCrypto;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * @see
 * com.ibm.tklm.kmip.adapter.KMIPv11ServiceInterface
 *
 */
public class KMIPService implements KMIPv11ServiceInterface {

	private static String CLASS_NAME = KMIPService.class.getName();
	protected static KMSDebug debug = KMSDebug.getInstance();
	private static PropertyResource tpr;
	private static KMIPCrypto crypto;
	protected static com.ibm.tklm.server.api.KMIPService service;


	/**
	 * Returns the index of the first entry whose name equals attributeName, or -1 when the list is
	 * null or has no match. An entry with a null name throws NullPointerException.
	 */
	private int isInAttributeList(String attributeName, ArrayList<Attribute> attrList) {
		int size = 0;

		if (attrList == null) {
			return -1;
		} else
			size = attrList.size();

		for (int i = 0; i < size; i++) {
			if (attrList.get(i).getAttributeName().equals(attributeName))
				return i;
		}

		return -1;
	}

	
	/**
	 * Both keys are resolved before unwrapping, so a lookup failure surfaces from those calls
	 * rather than from the crypto step.
	 */
	protected KMIPManagedObject getUnwrapped(KMIPManagedObject co, KMIPKeyWrappingData keyWrappingData, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException {
		// Unwraps a key or certificate using the decryption key and the MAC/signature key
		// referenced by the key wrapping data.
		
    	// Get decryption key
    	KMIPKey decryptionKey = getDecryptionKey( 	keyWrappingData,
    												context,
    												ext);
		
		// Get MAC signature key
    	KMIPKey macSignatureKey = getMACSignatureKey(	keyWrappingData,
    													context,
    													ext);
    	
		// Now unwrap the key
    	KMIPManagedObject unwrapped;
		try {
			unwrapped = crypto.unwrap(co, decryptionKey, macSignatureKey, keyWrappingData);
		} catch (Exception e) {
			debug.trace("kmipserver", CLASS_NAME, "getUnwrapped", e);
			
			// A KMIPException from the unwrap keeps its own result reason. Any other failure
			// becomes reason 10 with a generic message.
			if (e instanceof KMIPException) {
				throw (KMIPException)e;
			}
			
			throw new KMIPException(10,
                    tpr.getString("CTGKM1506E"));
		}
		
		return unwrapped;
	}

    /**
     * Asynchronous variant; there are no outstanding operations to poll.
     */
    @Override
    public String revoke(byte[] asyncCorrelationValue, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
    	rejectCriticalMessageExtension(context, ext);
        // Only the critical-extension check runs before the fixed "no outstanding operation"
        // error, since nothing is ever queued for polling.
        throw noOutstandingOperationException();
    }

    @Override
    public String revoke(String uniqueIdentifier, 
    					int revocationReason, 
    					String revocationMessage, 
    					Long compromiseOccurenceTime, 
    					KMIPSessionContext context, 
    					KMIPMessageExtension ext) throws KMIPException{
 
        // Modifying operations check for disallowed transactions first, so that rejection takes
        // precedence over the critical-extension check. Read-only operations skip this check.
        rejectDisallowedTransactions( context, ext );
        rejectCriticalMessageExtension(context, ext);
	    // The compromise time is optional. When absent, null is passed so the server records no
	    // compromise date. The value is taken as milliseconds since the epoch, for example 0 is
	    // 1970-01-01T00:00:00Z.
	    Date compromiseOccDate = null;
		if (compromiseOccurenceTime != null) {
	    	compromiseOccDate = new Date(compromiseOccurenceTime.longValue());
		}
		try {
            KLMUserSession usrSession = fillInKMIPUserSession(context);
		    service.revoke(uniqueIdentifier, revocationReason, revocationMessage, compromiseOccDate, usrSession);
            return uniqueIdentifier;
		} catch (Exception ex) {		
		    debug.trace("kmipserver", CLASS_NAME, "register", ex );
		    // handleException may throw a more specific KMIPException. If it returns, the failure
		    // is reported as the generic internal error, reason 256.
		    handleException(ex);
			throw new KMIPException(256,
				                    tpr.getString("CTGKM1520E")); // internal error			
		}
        
    }
    
    /**
     * Asynchronous variant; there are no outstanding operations to poll.
     */
    @Override
    public int validate(byte[] asyncCorrelationValue, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
    	rejectCriticalMessageExtension(context, ext);
        throw noOutstandingOperationException();
    }

    /**
     * Certificate validation is not supported.
     */
    @Override
    public int validate (ArrayList<KMIPCertificate> certificateChain,
						ArrayList<String> uniqueIdentifiers,
						Long validityDate,						
						KMIPSessionContext context,
						KMIPMessageExtension ext) throws KMIPException {
    	rejectCriticalMessageExtension(context, ext);
    	// Validation always fails with reason 5 after the extension check, whatever chain or date
    	// is supplied.
    	throw new KMIPException(5, tpr.getString("CTGKM1515E"));
    }
    

    /**
     * Asynchronous variant; there are no outstanding operations to poll.
     */
    @Override
    public GetAttributesResponse getAttributes(byte[] asyncCorrelationValue, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
    	rejectCriticalMessageExtension(context, ext);
    	throw noOutstandingOperationException();
    }

    /**
     * Filters out attributes that are not defined in the protocol version of the connection.
     */
    @Override
    public GetAttributesResponse getAttributes(String uniqueIdentifier, 
						ArrayList<String> name, 
						KMIPSessionContext context, 
						KMIPMessageExtension ext) throws KMIPException{
        rejectCriticalMessageExtension(context, ext);
 		try {
 			
            KLMUserSession usrSession = fillInKMIPUserSession(context); 
            ArrayList<String> adjustedNames = null;
            
            boolean foundOldCID = false;
            boolean foundOldCIS = false;
            boolean foundOldCSub = false;
            boolean foundNewCID = false;
            boolean foundNewCIS = false;
            boolean foundNewCSub = false;
            // A null name list is passed on as null, meaning "all attributes". The found* flags
            // then stay false, so for 1.1 and 1.2 connections the filters receive no explicit
            // request for the new certificate attributes.
            if (name != null) {
        		adjustedNames = new ArrayList<String>(name.size());
            
                for (String attrName: name) {
                	// Old certificate attribute names are forwarded unchanged and only flagged.
                	// The flags decide whether the old forms are rebuilt from the new values at
                	// the end. Since every branch adds a name, adjustedNames always has the same
                	// size and order as name.
                	if (Attribute.Types.OLD_CERTIFICATE_IDENTIFIER.getName().equals(attrName)) {
                		adjustedNames.add(Attribute.Types.OLD_CERTIFICATE_IDENTIFIER.getName());
                		foundOldCID = true;
                	} else if (Attribute.Types.OLD_CERTIFICATE_ISSUER.getName().equals(attrName)) {
                		adjustedNames.add(Attribute.Types.OLD_CERTIFICATE_ISSUER.getName());
                		foundOldCIS = true;
                	} else if (Attribute.Types.OLD_CERTIFICATE_SUBJECT.getName().equals(attrName)) {
                		adjustedNames.add(Attribute.Types.OLD_CERTIFICATE_SUBJECT.getName());
                		foundOldCSub = true;
                	} else if (Attribute.Types.X509_CERTIFICATE_IDENTIFIER.getName().equals(attrName)) {
                		adjustedNames.add(attrName);
                		foundNewCID = true;
                	} else if (Attribute.Types.CERTIFICATE_ISSUER.getName().equals(attrName)) {
                		adjustedNames.add(attrName);
                		foundNewCIS = true;
                	} else if (Attribute.Types.CERTIFICATE_SUBJECT.getName().equals(attrName)) {
                		adjustedNames.add(attrName);
                		foundNewCSub = true;
                	} else
                		adjustedNames.add(attrName);
                }
            }
            
            ArrayList<Attribute> attrs = service.getAttributes(uniqueIdentifier, adjustedNames, usrSession);
            CertificateIdentifier certid = null;
            CertificateIssuer certis = null;
            CertificateSubject certsu = null;
            // Only the new X.509 identifier, issuer and subject values are read here, each into
            // its old-style counterpart. If an attribute appears more than once, the last
            // occurrence wins. The values are captured before version filtering, so an old form
            // can still be produced when the new attribute is filtered out.
            for (Attribute attribute : attrs) {
                String entry = attribute.getAttributeName();
            	if (entry.equals(Attribute.Types.X509_CERTIFICATE_IDENTIFIER.getName())) {
            		// The cast through Object makes the value's concrete type a runtime
            		// assumption. A value of another type for this attribute name fails with
            		// ClassCastException, which the catch below turns into the internal error.
            		X509CertificateIdentifier.X509CertificateIdentifierValue id = (X509CertificateIdentifier.X509CertificateIdentifierValue)(Object)attribute.getValue();
            		certid = new CertificateIdentifier(id.getIssuer(), id.getSerialNumber());
            	} else if (entry.equals(Attribute.Types.CERTIFICATE_ISSUER.getName())) {
                	Issuer.IssuerValue is = (Issuer.IssuerValue)(Object)attribute.getValue();
                    ArrayList<String> ansa = is.getIssuerANs();
                    String[] ans = null;
                    // Alternative names stay null rather than becoming an empty array when the
                    // server has none, so the old-style objects can tell "absent" from "empty".
                    if (ansa != null) {
                    	ans = new String[ansa.size()];
                    	ans = ansa.toArray(ans);
                    }
                    certis = new CertificateIssuer(is.getIssuer(), is.getSerialNumber(), ans);
            	} else if (entry.equals(Attribute.Types.CERTIFICATE_SUBJECT.getName())) {
            		Subject.SubjectValue is = (Subject.SubjectValue)(Object)attribute.getValue();
                    ArrayList<String> ansa = is.getSubjectANs();
                    String[] ans = null;
                    if (ansa != null) {
                    	ans = new String[ansa.size()];
                    	ans = ansa.toArray(ans);
                    }
                    certsu = new CertificateSubject(is.getSubjectDN(), ans);
            	}
            }
        	boolean isV10 = isVersion10(context);
        	boolean isV11 = isVersion11(context);
            boolean isV12 = isVersion12(context);
            isVersion13(context);
        	// Filtering goes by the negotiated protocol version so clients never see attributes
        	// their version does not define. Connections that are none of 1.0, 1.1 or 1.2 get the
        	// list unfiltered.
        	if (isV10) {	//To make sure values are stripped out before returning for 1.0 connections. 
        		attrs = filterTo10Attributes(attrs);        		
        	} else if (isV11) {
        		attrs = filterTo11Attributes(attrs, foundNewCID, foundNewCIS, foundNewCSub);
        	} else if (isV12) {
        		attrs = filterTo12Attributes(attrs, foundNewCID, foundNewCIS, foundNewCSub);
        	}
            ArrayList<KMIPAttribute> kmipAttrs = new ArrayList<KMIPAttribute>();
            // Conversion is skipped for an empty list, leaving a fresh mutable list so old-style
            // attributes can still be appended.
            if (attrs.size() > 0) {
                kmipAttrs = AttributeUtilities.convertToKMIPAttributes(attrs, true, getVersion(context));
            }
            // Old-style certificate attributes are appended after conversion and bypass the
            // version filters. A request that names only an old attribute still gets the old forms
            // of all three certificate attributes the server returned, not just the one asked for.
            // A null name list means all attributes, so the old forms are appended then too.
            if (name == null || foundOldCID || foundOldCIS || foundOldCSub) {
            	// Also return the old certificate attributes when all attributes or an old name were requested.
                if (certid != null)
                	kmipAttrs.add(new KMIPAttribute(Attribute.Types.OLD_CERTIFICATE_IDENTIFIER.getName(), null, certid));
                if (certsu != null)
                	kmipAttrs.add(new KMIPAttribute(Attribute.Types.OLD_CERTIFICATE_SUBJECT.getName(), null, certsu));
                if (certis != null)
                	kmipAttrs.add(new KMIPAttribute(Attribute.Types.OLD_CERTIFICATE_ISSUER.getName(), null, certis));
            }
            debug.exit("kmipserver", CLASS_NAME, "getAttributes");
            return new GetAttributesResponse(uniqueIdentifier, kmipAttrs);
		} catch(Exception ex) {
			debug.trace("kmipserver", CLASS_NAME, "getAttributes", ex );
			handleException(ex);
	    	throw new KMIPException(256,
                              tpr.getString("CTGKM1520E")); // internal error
		} 
    }
    
    /**
     * Asynchronous variant; there are no outstanding operations to poll.
     */
    @Override
    public GetAttributeListResponse getAttributeList(byte[] asyncCorrelationValue, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
    	rejectCriticalMessageExtension(context, ext);
    	throw noOutstandingOperationException();
    }

    @Override
    public GetAttributeListResponse getAttributeList(String uniqueIdentifier, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
    	debug.entry("kmipserver", CLASS_NAME, "getAttributeList");
    	rejectCriticalMessageExtension(context, ext);
    	String[] attrs = null;
    	try {
            KLMUserSession usrSession = fillInKMIPUserSession(context); 
    		attrs = service.getAttributeList(uniqueIdentifier, usrSession);
    		// An object with no attributes yields a null response rather than an empty list,
    		// before any version filtering.
    		if(attrs.length == 0)
    			return null;
    		ArrayList<String> attrNames = new ArrayList<String>(attrs.length);
    		for(int i = 0; i < attrs.length; i++)
    			attrNames.add(attrs[i]);
        	boolean isV10 = isVersion10(context);
        	boolean isV11 = isVersion11(context);
            boolean isV12 = isVersion12(context);
            isVersion13(context);
        	// Unlike getAttributes, this branch filters every version, and anything newer than 1.2
        	// goes through the 1.3 name filter.
        	if (isV10) {	//To make sure values are stripped out before returning for 1.0 connections. 
        		attrNames = filterTo10AttributeNames(attrNames);
        	} else if (isV11) {
        		attrNames = filterTo11AttributeNames(attrNames);
        	} else if (isV12) {
        		attrNames = filterTo12AttributeNames(attrNames);
        	} else {
        		attrNames = filterTo13AttributeNames(attrNames);
        	}
    		debug.exit("kmipserver", CLASS_NAME, "getAttributeList");
    		return new GetAttributeListResponse(uniqueIdentifier, attrNames);
    	} catch(Exception ex) {
    		debug.trace("kmipserver", CLASS_NAME, "getAttributeList", ex );
    		handleException(ex);
	    	throw new KMIPException(256,
                              tpr.getString("CTGKM1520E")); // internal error
		}
    }
    
    /**
     * Asynchronous variant; there are no outstanding operations to poll.
     */
    @Override
    public AddAttributeResponse addAttribute(byte[] asyncCorrelationValue, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
    	rejectCriticalMessageExtension(context, ext);
    	throw noOutstandingOperationException();
    }

    @Override
    public AddAttributeResponse addAttribute(String uniqueIdentifier, String name, KMIPAttributeValue value, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
    	debug.entry("kmipserver", CLASS_NAME, "addAttribute");
        rejectDisallowedTransactions( context, ext );
        rejectCriticalMessageExtension(context, ext);
    	KMIPAttribute clientResponse = null;
    	try {
            KLMUserSession usrSession = fillInKMIPUserSession(context); 
    		KMIPAttribute attribute = new KMIPAttribute(name, null, value);
    		KMIPAttribute[] attributes = new KMIPAttribute[]{attribute};
    		AttributeUtilities.TKLMVObjsArray tklmattr = AttributeUtilities.convertToVobjects(attributes,true,getVersion(context));
    		// Exactly one attribute is sent, so only element 0 of the converted array is used. A
    		// null server response produces a response with a null attribute rather than an error.
    		Attribute response = service.addAttribute(uniqueIdentifier, tklmattr.getTKLMAttrsArray()[0], usrSession);
    		if(response != null)
    			clientResponse = AttributeUtilities.convertToKMIPAttributes(new Attribute[]{response},true,getVersion(context))[0];
    		debug.exit("kmipserver", CLASS_NAME, "addAttribute");
    		return new AddAttributeResponse(uniqueIdentifier, clientResponse);
    	} catch(Exception ex) {
    		debug.trace("kmipserver", CLASS_NAME, "addAttribute", ex );
    		handleException(ex);
	    	throw new KMIPException(256,
                              tpr.getString("CTGKM1520E")); // internal error
		}
    }
    
    /**
     * Asynchronous variant; there are no outstanding operations to poll.
     */
    @Override
    public DeleteAttributeResponse deleteAttribute(byte[] asyncCorrelationValue, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
    	rejectCriticalMessageExtension(context, ext);
    	throw noOutstandingOperationException();
    }

    @Override
    public DeleteAttributeResponse deleteAttribute(String uniqueIdentifier, String attribName, Integer index, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
        rejectDisallowedTransactions( context, ext );
        rejectCriticalMessageExtension(context, ext);
        // Check the validity of attribName.
        if (attribName == null) {
        	throw new KMIPException(7,
                                    tpr.getString("CTGKM1509E"));
        }
        
		try {
            KLMUserSession usrSession = fillInKMIPUserSession(context); 
		    Attribute attr = service.deleteAttribute(uniqueIdentifier, attribName, index, usrSession);
		    // The deleted attribute is converted back for the reply. Element 0 assumes the
		    // conversion keeps one output per input.
		    Attribute[] attrs = new Attribute[] { attr };
            KMIPAttribute[] kmipAttrs = AttributeUtilities.convertToKMIPAttributes(attrs,true,getVersion(context));
            return new DeleteAttributeResponse(uniqueIdentifier, kmipAttrs[0]); 
		} catch (Exception ex) {
			debug.exit("kmipserver", CLASS_NAME, "deleteAttribute", ex );
			handleException(ex);
	    	throw new KMIPException(256,
                                    tpr.getString("CTGKM1520E")); // internal error
		}
    }
    
    /**
     * Asynchronous variant; there are no outstanding operations to poll.
     */
    @Override
    public ModifyAttributeResponse modifyAttribute(byte[] asyncCorrelationValue, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
    	rejectCriticalMessageExtension(context, ext);
    	throw noOutstandingOperationException();
    }

    @Override
    public ModifyAttributeResponse modifyAttribute(String uniqueIdentifier, String attribName, Integer index, KMIPAttributeValue value, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
        rejectDisallowedTransactions( context, ext );
        rejectCriticalMessageExtension(context, ext);
     	KMIPAttribute clientResponse = null;
    	try {
            KLMUserSession usrSession = fillInKMIPUserSession(context); 
    		// The index is forwarded as given, so the server selects which instance of a
    		// multi-valued attribute to change. Add passes null there instead.
    		KMIPAttribute attribute = new KMIPAttribute(attribName, index, value);
    		KMIPAttribute[] attributes = new KMIPAttribute[]{attribute};
    		AttributeUtilities.TKLMVObjsArray tklmattr = AttributeUtilities.convertToVobjects(attributes,true,getVersion(context));
    		Attribute response = service.modifyAttribute(uniqueIdentifier, tklmattr.getTKLMAttrsArray()[0], usrSession);
    		if(response != null)
    			clientResponse = AttributeUtilities.convertToKMIPAttributes(new Attribute[]{response},true,getVersion(context))[0];
    		return new ModifyAttributeResponse(uniqueIdentifier, clientResponse);
    	} catch(Exception ex) {
    		debug.trace("kmipserver", CLASS_NAME, "modifyAttribute", ex );
    		handleException(ex);
	    	throw new KMIPException(256,
                              tpr.getString("CTGKM1520E")); // internal error
		}
    }
    
    /**
     * Asynchronous variant; there are no outstanding operations to poll.
     */
    @Override
    public String activate(byte[] asyncCorrelationValue, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
    	rejectCriticalMessageExtension(context, ext);
        throw noOutstandingOperationException();
    }


    /**
     * Activates an object maintained by the key management system.
     * 
     * @param   uniqueIdentifier  Identifies the object to be activated.
     */
    @Override
    public String activate( String uniqueIdentifier,
                            KMIPSessionContext context,
                            KMIPMessageExtension ext) throws KMIPException{
        rejectDisallowedTransactions( context, ext );
        rejectCriticalMessageExtension(context, ext);
    	try {
            KLMUserSession usrSession = fillInKMIPUserSession(context); 
            service.activate(uniqueIdentifier, usrSession);
    		return uniqueIdentifier;
		} catch(Exception e) {
    		debug.trace("kmipserver", CLASS_NAME, "activate", e );
    		handleException(e);
	    	throw new KMIPException(256,
                              tpr.getString("CTGKM1520E")); // internal error
	    }
    }

	
    /**
     * Asynchronous variant; there are no outstanding operations to poll.
     */
    @Override
    public ObtainLeaseResponse obtainLease(byte[] asyncCorrelationValue, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
    	rejectCriticalMessageExtension(context, ext);
    	throw noOutstandingOperationException();
    }

    
    @Override
    public ObtainLeaseResponse obtainLease(String uniqueIdentifier, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException {
        rejectCriticalMessageExtension(context, ext);

    	// An empty or null identifier is rejected up front with reason 7, before the session is
    	// built, so no server call is made.
    	if (uniqueIdentifier == null || uniqueIdentifier.length() == 0) {
    		throw new KMIPException(7,
                    MessageFormat.format( Messages.getString("KMIPInvalidValue.1"), "UniqueIdentifier", "null"));// Unique_Identifier should not be null
    	}
    	
        // The session is built outside the try, so a failure here propagates unwrapped instead of
        // becoming the internal error.
        KLMUserSession usrSession = fillInKMIPUserSession(context); 
    	ObtainLeaseResponse olr = null;
    	try {
        com.ibm.tklm.common.vobjects.kmip.ObtainLeaseResponse tOLR = service.obtainLease(uniqueIdentifier, usrSession);
        // The lease length and last-change time come from the server result, with the requested
        // identifier echoed back.
        olr = new ObtainLeaseResponse(uniqueIdentifier, tOLR.getLeaseSeconds(), tOLR.getLastChangedLong());
    	} catch (Exception e) {
    		debug.trace("kmipserver", CLASS_NAME, "obtainLease", e );
    		handleException(e);
	    	throw new KMIPException(256,
                              tpr.getString("CTGKM1520E")); // internal error
	    }
    	return olr;
    }    

    

    /**
     * Asynchronous variant; there are no outstanding operations to poll.
     */
    @Override
    public GetUsageAllocationResponse getUsageAllocation(byte[] asyncCorrelationValue, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
    	rejectCriticalMessageExtension(context, ext);
		throw noOutstandingOperationException();
    }

    @Override
    public GetUsageAllocationResponse getUsageAllocation(String uniqueIdentifier, Long currentCount, KMIPSessionContext context, KMIPMessageExtension ext) throws KMIPException{
    	rejectCriticalMessageExtension(context, ext);
    	// currentCount may be null. It is logged as "null" and passed through unchanged.
    	debug.trace("kmipserver", CLASS_NAME, "getUsageAllocation:", "currentCount=" + currentCount);
    	
		try {
            KLMUserSession usrSession = fillInKMIPUserSession(context); 
		    // The server call only checks or records the allocation. The response carries just the
		    // identifier, and a refusal arrives as an exception.
		    service.getUsageAllocation(uniqueIdentifier, currentCount, usrSession);
	        return new GetUsageAllocationResponse(uniqueIdentifier);
		} catch (Exception e) {
			debug.trace("kmipserver", CLASS_NAME, "getUsageAllocation", e );
			handleException(e);
			throw new KMIPException(256,
	                                tpr.getString("CTGKM1520E")); //internal error
		}        
    }
}
