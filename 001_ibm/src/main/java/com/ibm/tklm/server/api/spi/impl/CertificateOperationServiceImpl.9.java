package com.ibm.tklm.server.api.spi.impl;

import com.ibm.misc.BASE64Encoder;
import com.ibm.security.x509.RDN;
import com.ibm.security.x509.X500Name;
import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.MgmtKey_Event;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMCertificateTemplate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.TemplateService;
import com.ibm.tklm.server.api.TrustStore;
import com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi;
import com.ibm.tklm.server.db.daokmip.KmipEntityInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CertificateOperationServiceImpl extends CertificateOperationServiceSpi {

	private final static String CLASS_NAME = CertificateOperationServiceImpl.class.getName();
	private static KMSDebug debug = APIUtil.getDebug();
	private static Audit audit = APIUtil.getAudit();
	private static PropertyResource pr = new PropertyResource("com.ibm.tklm.messages.");
	
	private AuthorizationService authService;
	
	// TRUST STORE OPERATIONS
	
	@Override
	public Collection<KLMCertificate> searchTrustedCertificates(KLMUserSession user, String certAlias) throws KLMException {
		final String METHOD_NAME= "searchTrustedCertificates";
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME);
		try {
			TrustStore tklmTrust = new TrustStore();
			authService.checkPermission(user, KLMOperation.TrustStore, tklmTrust);
			
			if (certAlias != null) {
				certAlias = certAlias.trim();
				if (certAlias.equals("")) certAlias = null;
			}
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Certificate to display: " + (certAlias==null ? "all" : certAlias) + "\n");
			
			Map<String, X509Certificate> trustedCerts = new HashMap<String, X509Certificate>();
			
			// try to retrieve the certificate with the specified alias from the trust store
			if (certAlias == null) {
				// retrieve all certificates from the trust store
				trustedCerts = tklmTrust.getCertificates();
			} else {
				// retrieve the specified certificate. Add the certificate to the map of certificate if it was found.
				trustedCerts = new HashMap<String, X509Certificate>(); 
				X509Certificate cert = tklmTrust.getCertificate(certAlias); 
				if (cert != null) {
					trustedCerts.put(certAlias, cert);
				}
			}
			
			if (trustedCerts.isEmpty()){
				return new ArrayList<KLMCertificate>();
			}
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "successfully retrieved trusted certificate, alias=" + (certAlias==null ? "all" : certAlias) + "\n");
			
			List<KLMCertificate> klmCerts = new ArrayList<KLMCertificate>();
			for (Map.Entry<String, X509Certificate> entry : trustedCerts.entrySet()) {
				String alias = entry.getKey();
				X509Certificate cert = entry.getValue();
				KLMCertificate klmCert = new KLMCertificate();
				KLMCertificateTemplate certTemplate = null;
				TemplateService templateService = ServiceFactory.getTemplateService();
				certTemplate = (KLMCertificateTemplate) templateService.getTemplate("KLM_CERTIFICATE_METADATA_DEFAULTS"); 
				Date currentDate = new Date();
				klmCert = APIUtil.fillInWithCertTemplate(certTemplate, currentDate, cert.getNotBefore(), cert.getNotAfter());	// set notBefore, notAfter
				klmCert.setAlias(alias);
				klmCert.setActivationDate(cert.getNotBefore());
				klmCert.setDeactivationDate(cert.getNotAfter());
				klmCert.setIssuerName(cert.getIssuerX500Principal().getName());
				klmCert.setSubjectName(cert.getSubjectX500Principal().getName());
				klmCert.setSerialNumber(cert.getSerialNumber());
				klmCert.setCertificateMaterial(cert);
				// calc hash value
				byte[] hashData = new Crypto().calculateHashValue(cert.getSignature(), "SHA256");
				klmCert.setHashValue(hashData);
				klmCert.setTrusted(KLMCertificate.TRUSTED);
				klmCerts.add(klmCert);
			}
			return klmCerts;
		} finally {
			debug.exit("klmapi", CLASS_NAME, METHOD_NAME);
		}
	}

	@Override
	public void deleteTrustedCertificate(KLMUserSession user, String certAlias) throws KLMException {
		final String METHOD_NAME= "deleteTrustedCertificate";
		debug.entry("klmapi", CLASS_NAME, METHOD_NAME);
		try {
			TrustStore tklmTrust = new TrustStore();
			authService.checkPermission(user, KLMOperation.TrustStore, tklmTrust);
			if (certAlias == null) {
				throw new KLMException("CTGKM0515E"); // no alias has been specified
			}
			certAlias = certAlias.trim();
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Certificate to delete: " + certAlias + "\n");
			
			tklmTrust.deleteCertificate(certAlias);
			auditSuccess("removeTrustStoreEntry", certAlias, "tklmTruststore.jceks");
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, METHOD_NAME, "Exception: " + e.getMessage(),e);
			
			String localisedMessage = e.getLocalizedMessage();	
			if (localisedMessage == null) {
				StringWriter traceWriter = new StringWriter();
				e.printStackTrace(new PrintWriter(traceWriter));
				localisedMessage = traceWriter.toString();
			}
			auditFailure("removeTrustStoreEntry", certAlias, "tklmTruststore.jceks", localisedMessage);
			throw e;
		} finally {
			debug.exit("klmapi", CLASS_NAME, METHOD_NAME);
		}
	}

	@Override
	public void exportCertificate(KLMUserSession user, String exportFileName, String exportCertFormat, String certUUID)
			throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "exportCertificate");
		// Check the file name 
		if ( exportFileName== null ){
			KLMException ex = new KLMException("CTGKM0526E");//file name empty
			auditFailure("exportKeyStoreEntry", certUUID, null, ex);
			throw ex;
		}
		exportFileName = APIUtil.getFileAbsolutePath(exportFileName);
			
		//file already existed
		File temp = new File (exportFileName);
		if (temp.exists()){
			debug.trace("klmapi", CLASS_NAME, "exportCertificate", exportFileName+ " already exists");
			authService.getAccessibleResources(user, KLMOperation.Certificate_Export);
			KLMException ex = new KLMException("CTGKM0571E", new Object[]{exportFileName});
			auditFailure("exportKeyStoreEntry", certUUID, null, ex);
			throw ex;
			} 
			
		//Check whether it is in the base64 format
		boolean base64 =false;
		if( exportCertFormat== null ){
			exportCertFormat = "Base64";
			base64 =true;
		}
		
		else if (exportCertFormat.equalsIgnoreCase("Base64")){
			base64 = true;
		}
		else if (exportCertFormat.equalsIgnoreCase("der")){
			base64 = false;
			
		}else{
			authService.getAccessibleResources(user, KLMOperation.Certificate_Export);
			KLMException ex = new KLMException("CTGKM0521E",new Object[]{exportCertFormat});	// requested format does not match an available format: {0} 
			auditFailure("exportKeyStoreEntry", certUUID, null, ex);
			throw ex;
			}
		
		KLMCertificate klmCert= null;
		try {
			klmCert = APIUtil.getKMIPDataStore().getCertificate(certUUID,  KmipEntityInterface.LOOKUP_TYPE.UUID.name());
		} catch (KLMException ex) {
			//certificate not found by uuid in database
			authService.getAccessibleResources(user, KLMOperation.Certificate_Export);
			throw ex;
		}
		if ( klmCert==null ){
			authService.getAccessibleResources(user, KLMOperation.Certificate_Export);
			KLMException ex = new KLMException("CTGKM0530E"); //certificate not found in database
			auditFailure("exportKeyStoreEntry", certUUID, null, ex);
			throw ex;
		}
		List<Integer> devTypeInt = klmCert.getDeviceTypes(); 
		if ((devTypeInt.size() != 1)) {
			// The certificate is associated with mutiple device types. Check permission to export a certificate 
			// until permission has been granted to one of those device types. 
			// If permission is denied, the exception for the last device type will be thrown.
			boolean hasPermission = false;
			KLMAuthorizationException authEx = null;
			for (int i=0; i < devTypeInt.size(); i++) {
				KLMDeviceType dType = new KLMDeviceType();
				dType.setInstanceId(devTypeInt.get(i));
				KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
				try {
					authService.checkPermission(user, KLMOperation.Certificate_Export, dtypeObj);
					hasPermission = true;
					break;
				} catch (KLMAuthorizationException ex) {
					authEx = ex;
					// remember exception and try the next device type
				}
			}
			if (!hasPermission) {
				throw authEx;
			}
		} else { 
			// The certificate is associated with only one device type. Check permission to export a certificate.
			KLMDeviceType dType = new KLMDeviceType();
			dType.setInstanceId(devTypeInt.get(0));
			KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
			authService.checkPermission(user, KLMOperation.Certificate_Export, dtypeObj);
		}

		String certAlias = klmCert.getAlias();
		String storeName = klmCert.getKeyStoreName();	 
		debug.trace("klmapi", CLASS_NAME, "exportCertificate","klmcert is "+klmCert+", storeName is "+storeName +", certAlias is "+certAlias );
        
	   
		
		X509Certificate x509Cert =	APIUtil.getDataStore().getCertificateMaterialByAlias(certAlias).getCertificateMaterial();
        if ( x509Cert == null ){
        	//entry not found in keystore
        	KLMException ex = new KLMException("CTGKM0544E");
        	auditFailure("exportKeyStoreEntry", certUUID, null, ex);
			throw ex;
        }
        byte[] encodedCert = null;
        try {
			encodedCert =  x509Cert.getEncoded();
		} catch (CertificateEncodingException ex) {
			//cannot get the encoded value of the certificate,
			debug.trace("klmapi", CLASS_NAME, "exportCertificate", ex);
			KLMException ex2 = new KLMException(pr.getString("CTGKM0545E")+ ex.getLocalizedMessage(),ex);
			auditFailure("exportKeyStoreEntry", klmCert.getAlias(), klmCert.getKeyStoreName(), ex2);
			throw ex2;
		}
		try {
			writeCertificate(exportFileName,encodedCert,base64);
		} catch (IOException ex) {
			//cannot print to the file
			debug.trace("klmapi", CLASS_NAME, "exportCertificate", ex);
			KLMException ex2 = new KLMException(pr.getString("CTGKM0545E")+ ex.getLocalizedMessage(),ex);
			auditFailure("exportKeyStoreEntry", klmCert.getAlias(), klmCert.getKeyStoreName(), ex2);
			throw ex2;
		} catch (Exception ex) {
			//cannot write the certificate
			debug.trace("klmapi", CLASS_NAME, "exportCertificate", ex);
			KLMException ex2 = new KLMException(pr.getString("CTGKM0545E")+ ex.getLocalizedMessage(),ex);
			auditFailure("exportKeyStoreEntry", klmCert.getAlias(), klmCert.getKeyStoreName(), ex2);
			throw ex2;
		} 
		auditSuccess("exportKeyStoreEntry", klmCert.getAlias(), klmCert.getKeyStoreName());
		debug.exit("klmapi", CLASS_NAME, "exportCertificate");
		
		
	}
	private void writeCertificate(String fileName,byte[] encodedCert, boolean base64) throws IOException{
		debug.entry("klmapi", CLASS_NAME, "writeCertificate");
		if (base64){
			//the prefix        -----BEGIN CERTIFICATE-----
			FileOutputStream fos = new FileOutputStream(fileName);
			PrintStream out = new PrintStream(fos);
			BASE64Encoder encoder  = new BASE64Encoder(); 
			try {
				out.write("-----BEGIN CERTIFICATE-----\r\n".getBytes("8859_1"));
			} catch (Exception e) {//UnsupportedEncodingException
				out.write("-----BEGIN CERTIFICATE-----\r\n".getBytes());
			} 
			encoder.encodeBuffer(encodedCert, out);
			//the suffix          -----END CERTIFICATE-----
			try {
				out.write("-----END CERTIFICATE-----".getBytes("8859_1"));
			} catch (Exception e) {//UnsupportedEncodingException
				out.write("-----END CERTIFICATE-----".getBytes());			}
		out.close();
		}else{
			//binary
			FileOutputStream fos = new FileOutputStream(fileName);
			fos.write(encodedCert);
			fos.close();
			
		}
			debug.exit("klmapi", CLASS_NAME, "writeCertificate");
	}
	
	
	// AUDIT FACILITY
    /**
     * This routine logs an audit record for a key lifecycle management service
     * action.  The record is logged for a "success".
     * 
     * @param action The API service operation being audited. This information
     *      is stored in the audit record as the requested "action".
     * @param keyInfo Key or certificate associated with the service
     *      action (if known).
     * @param keyDB Key store associated with the service action.
     */
    private void auditSuccess(String action, String keyInfo, String keyDB) {
		if (audit == null) {
			// without any audit support we cannot do auditing
			return;
		}
    	try {
			if (audit.isOn("key_management", "success")) {
				MgmtKey_Event event = new MgmtKey_Event(this, action, APIUtil.getCallerId(), true,
						keyInfo, keyDB);
				audit.record(event);
			}
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, "auditSuccess", "Error logging Audit Event: " + e.getMessage(),
					e);
		}
	}

    /**
     * This routine logs an audit record for a key lifecycle management service
     * action.  The record is logged for a "success".
     * 
     * @param action The API service operation being audited. This information
     *      is stored in the audit record as the requested "action".
     * @param keyInfo Key or certificate associated with the service
     *      action (if known).
     * @param keyDB Key store associated with the service action.
     * @param mesg Additional information stored in the audit message
     */
    private void auditSuccess(String action, String keyInfo, String keyDB, String mesg) {
		if (audit == null) {
			// without any audit support we cannot do auditing
			return;
		}
    	try {
			if (audit.isOn("key_management", "success")) {
				MgmtKey_Event event = new MgmtKey_Event(this, action, APIUtil.getCallerId(), true,
						keyInfo, keyDB);
				event.setAuditMsg(mesg);
				audit.record(event);
			}
		} catch (KLMException e) {
			debug.trace("klmapi", CLASS_NAME, "auditSuccess", "Error logging Audit Event: " + e.getMessage(),
					e);
		}
	}

    /**
     * This routine logs an audit record for a key lifecycle management service
     * action.  The record is logged for a "failure".
     * 
     * @param action The API service operation being audited. This information
     *      is stored in the audit record as the requested "action".
     * @param keyInfo Key or certificate associated with the service
     *      action (if known).
     * @param keyDB Key store associated with the service action.
     * @param e Exception thrown that caused the failure.  Message
     *      is logged in the audit record.   
     */
    private void auditFailure(String action, String keyInfo, String keyDB, Throwable e) {
        String messageId = e instanceof KLMException ? ((KLMException)e).getMessageID() : e.getLocalizedMessage();
        Object tokens[] = e instanceof KLMException ? ((KLMException)e).getTokens() : null;
        auditFailure(action, keyInfo, keyDB, messageId, tokens);
	}
   /**
    * This routine logs an audit record for a key lifecycle management service
    * action.  The record is logged for a "failure".
    * 
    * @param action The API service operation being audited. This information
    *      is stored in the audit record as the requested "action".
    * @param keyInfo Key or certificate associated with the service
    *      action (if known).
    * @param keyDB Key store associated with the service action.
    * @param messageId Message logged in the audit record.
    * @param messageArgs Message arguments.
    */
   private void auditFailure(String action, String keyInfo, String keyDB, String messageId, Object messageArgs[] ) {
       if (audit == null) {
    	   // without any audit support we cannot do auditing
    	   return;
       }
   	try {
   		if (audit.isOn("key_management", "failure")) {
   			MgmtKey_Event event = new MgmtKey_Event(this, action, APIUtil.getCallerId(), false,
   					keyInfo, keyDB);
   			event.setAuditMsg(messageId);
   			audit.record(event);
   		}
   	} catch (KLMException e) {
   		debug.trace("klmapi", CLASS_NAME, "auditFailure", "Error logging Audit Event: \n" + e.getMessage(),
   				e);
   	}
   }

    /**
     * This routine logs an audit record for a key lifecycle management service
     * action.  The record is logged for a "failure".
     * 
     * This method logs an unmodified message. For methods that need
     * to externalize the message, the PropertyResource.getString method
     * should be used to externalize the message and pass the message.
     * 
     * @param action The API service operation being audited. This information
     *      is stored in the audit record as the requested "action".
     * @param keyInfo Key or certificate associated with the service
     *      action (if known).
     * @param keyDB Key store associated with the service action.
     * @param message The internal KMS message
     *   A CTGKM Message ID, if available, should be included in the message
     */
    private void auditFailure(String action, String keyInfo, String keyDB, String message) {
        if (audit == null) {
            // without any audit support we cannot do auditing
            return;
        }
        try {
            if (audit.isOn("key_management", "failure")) {
                MgmtKey_Event event = new MgmtKey_Event(this, action, APIUtil.getCallerId(), false,
                        keyInfo, keyDB);
                event.setAuditMsg(message);
                audit.record(event);
            }
        } catch (KLMException e) {
            debug.trace("klmapi", CLASS_NAME, "auditFailure", 
                    "Error logging Audit Event: \n" + e.getMessage(),e);
        }
    }
    
    // LIFECYCLE state checking
    
    /**
     * Dates must be in this order:
     * activation date < expiration date < retirement date < destroy date
     * If one date is not specified it can be skipped.
     * 
     * @param activationDate
     * @param expirationDate
     * @param retirementDate
     * @param destroyDate
     * @return true, if dates are in order
     */
    private boolean datesInOrder(
			Date activationDate, 
			Date expirationDate, 
			Date retirementDate, 
			Date destroyDate) {
		
		debug.trace("klmapi", CLASS_NAME, "datesInOrder", 
				"compare date time: " + 
				"activation date="+activationDate + 
				", expiration date=" + expirationDate +
				", retirement date="+retirementDate + 
				", destroy date="+destroyDate
				);

		if (activationDate != null) {
			if (expirationDate != null && !activationDate.before(expirationDate)) return false;
			if (retirementDate != null && !activationDate.before(retirementDate)) return false;
			if (destroyDate != null && !activationDate.before(destroyDate)) return false;
		}
		if (expirationDate != null) {
			if (retirementDate != null && !expirationDate.before(retirementDate)) return false;
			if (destroyDate != null &&!expirationDate.before(destroyDate)) return false;
		}
		if (retirementDate != null && destroyDate != null && !retirementDate.before(destroyDate)) return false;
		return true;
	}

	/**
	 * Checks whether currentDate lies after every non-null date in earlierDates
	 * and not after any non-null date in laterDates.
	 * 
	 * @param earlierDates dates before currentDate
	 * @param currentDate the current date
	 * @param laterDates dates after currentDate
	 * @return true, if currentDate lies between the given dates
	 */
	private boolean isValidState(Date[] earlierDates, Date currentDate, Date[] laterDates) {
		if (earlierDates != null) {
			for (int i=0; i<earlierDates.length; i++) {
				if (earlierDates[i] != null && !currentDate.after(earlierDates[i])) return false;
			}
		}
		if (laterDates != null) {
			for (int i=0; i<laterDates.length; i++) {
				if (laterDates[i] != null && currentDate.after(laterDates[i])) return false;
			}
		}
		return true;
	}
	
	/**
	 * 
	 * @param expirationDate
	 * @param klmKey
	 * @param validityPeriod
	 * @throws KLMException Validity Period in expiration date is earlier than key activation date
	 * @throws KLMException Validity Period in expiration date is later than key deactivation date
	 * @throws KLMException Validity Period in expiration date is later than key destroy date
	 */
	private void checkExpirationDate(Date expirationDate, com.ibm.tklm.common.vobjects.KLMKey klmKey, int validityPeriod) throws KLMException {
		checkDate(expirationDate, klmKey.getActivationDate(), klmKey.getDeactivationDate(), klmKey.getDestroyDate(), validityPeriod);
	}

	/**
	 * 
	 * @param expirationDate
	 * @param klmCert
	 * @param validityPeriod
	 * @throws KLMException Validity Period in expiration date is earlier than certificate activation date
	 * @throws KLMException Validity Period in expiration date is later than certificate deactivation date
	 * @throws KLMException Validity Period in expiration date is later than certificate destroy date
	 */
	private void checkExpirationDate(Date expirationDate, com.ibm.tklm.common.vobjects.KLMCertificate klmCert, int validityPeriod) throws KLMException {
		checkDate(expirationDate, klmCert.getActivationDate(), klmCert.getDeactivationDate(), klmCert.getDestroyDate(), validityPeriod);
	}

	/**
	 * 
	 * @param expirationDate
	 * @param activationDate
	 * @param deactivationDate
	 * @param destroyDate
	 * @param validityPeriod
	 * @throws KLMException Validity Period in expiration date is earlier than activation date
	 * @throws KLMException Validity Period in expiration date is later than deactivation date
	 * @throws KLMException Validity Period in expiration date is later than destroy date
	 */
	private void checkDate(Date expirationDate, Date activationDate, Date deactivationDate, Date destroyDate, int validityPeriod) 
			throws KLMException {
		if (activationDate != null && expirationDate.before(activationDate)) {
			throw new KLMException("CTGKM0546E", new Object[]{new Integer(validityPeriod)});// Validity Period in expiration date is earlier than activation date {0} days.			
		}
		if (deactivationDate != null && expirationDate.after(deactivationDate)) {
			throw new KLMException("CTGKM0547E", new Object[]{new Integer(validityPeriod)});// Validity Period in expiration date is later than deactivation date {0} days.
		}
		if (destroyDate != null && expirationDate.after(destroyDate)) {
			throw new KLMException("CTGKM0548E", new Object[]{new Integer(validityPeriod)});// Validity Period in expiration date is later than destroy date {0} days.
		}
	}
    
    /**
     * Dumps the values of a DN to the log.
     * @param dn
     * @param text
     */
    private void dumpDN(String dn, String text) {
    	try {
			X500Name subjectName = new X500Name(dn);
			debug.trace("klmapi", CLASS_NAME, "dumpDN", text + " = \"" + dn + "\", X500name(..).toString=" + subjectName.toString() 
					+ "\n X500Name(..).getRFC2253Name=" + subjectName.getRFC2253Name() 
					+ "\n X500Name(..).RFC2253CanonicalName=" + subjectName.getRFC2253CanonicalName());
			
			StringBuffer buf = new StringBuffer(128);
			for( int idx = subjectName.size()-1; idx >= 0; idx-- ) {
				RDN rdn = subjectName.getRDN(idx);
				debug.trace("klmapi", CLASS_NAME, "dumpDN", "RDN[" + idx + "] = toString = " + rdn.toString()
						+ ", toRFC1779String = " + rdn.toRFC1779String()
						+ ", toRFC2253String = " + rdn.toRFC2253String()
						+ ", toRFC2253String(true) = " + rdn.toRFC2253String(true)
						+ ", toRFC2253String(false) = " + rdn.toRFC2253String(false)
						);
				buf.append(rdn.toString());
				if (idx != 0 ) {
					buf.append(',');
				}				
			}
			debug.trace("klmapi", CLASS_NAME, "dumpDN", "converted DN string="+buf 
					+ "\n X500Name(converted).getRFC2253Name=" + new X500Name(buf.toString()).getRFC2253Name()
					+ "\n X500Name(converted).RFC2253CanonicalName=" + new X500Name(buf.toString()).getRFC2253CanonicalName()
					);
		} catch (IOException e) {
    		debug.trace("klmapi", CLASS_NAME, "dumpDN", "Error converting DN string \"" + dn + "\" to DN", e);
		}
	}
    
    private void checkMatchingCert(KLMCertificate klmCert, X509Certificate cert) throws KLMException {
		debug.entry("klmapi", CLASS_NAME, "checkMatchingCert");
		String subjectName = klmCert.getSubjectName();
    	String newName = cert.getSubjectX500Principal().getName();
    	dumpDN(subjectName, "KLMCertificate.getSubjectName()");
    	dumpDN(newName, "X509Certificate.getSubjectX500Principal().getName()");
    	// check subject name
		X500Name subName = null;
		X500Name subName2 = null;
		try {
			subName = new X500Name(subjectName);
			subName2 = new X500Name(newName);
		} catch (IOException ex) {
			debug.trace("klmapi", CLASS_NAME, "checkMatchingCert", ex);
			throw new KLMException("CTGKM0517E");
		}
		// the names match if any of these comparisons succeeds
		boolean comp1 = subName.equals(subName2);
		boolean comp2 = subName.toString().equalsIgnoreCase(subName2.toString());
		String name1 = subName.getRFC2253Name();
		String name2 = subName2.getRFC2253Name();
		boolean comp3 = name1.equals(name2);
		String name3 = subName.getRFC1779Name();
		String name4 = subName2.getRFC1779Name();
		boolean comp4 = name3.equals(name4);
		debug.trace("klmapi", CLASS_NAME, "checkMatchingCert", 
				"X500Name.equals: " + comp1 + 
				"X500Name.toString.equals: " + comp2 + 
				"\nrfc2253.equals: " + comp3 + " (" + name1 + "; " + name2 + ")" +
				"\nrfc1779.equals: " + comp4 + " (" + name3 + "; " + name4 + ")"			
				);	
		if (!comp1 && !comp2 && !comp3 && !comp4) {
			debug.trace("klmapi", CLASS_NAME, "checkMatchingCert", "subject names do not match, name in cert:"+subName2.getRFC2253Name()+", name in database:"+subName.getRFC2253Name());
			throw new KLMException("CTGKM0549E");
		}
		debug.exit("klmapi", CLASS_NAME, "checkMatchingCert");
	}


    
}
