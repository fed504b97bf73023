package com.ibm.tklm.server.api;

import com.ibm.security.certclient.util.PkSsCertificate;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.TklmSearchParameters;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Facade over CertificateOperationServiceSpi. Every method forwards its arguments in the same
 * order and returns the SPI result, so any validation or persistence happens in the SPI.
 */
public class CertificateOperationService implements KLMService {

	private CertificateOperationServiceSpi spi;

	/**
	 * Package-private, so instances come only from code in this package.
	 */
	CertificateOperationService(CertificateOperationServiceSpi spi) {		
		this.spi = spi;
	}
	
    
    /**
     * The arguments go to the SPI by position. Many neighbours are Strings, so swapping two of
     * them still compiles and only goes wrong at runtime.
     */
    public byte[] generateCertRequest(KLMUserSession usrSession, 
				      String appUsage,				      
				      String alias,				      
				      String keyStoreName,				      				      
				      String commonName,				     
				      String ou,				      
				      String organization,				      
				      String locality,				     
				      String state,				      				      
				      String zipcode,				      
				      String country,				      				      
				      int validity,
				      KLMKeyStore keyStore, String algorithm)
	throws KLMException {
    	return spi.generateCertRequest(usrSession, appUsage, alias, keyStoreName, commonName, ou, organization, locality, state, zipcode, country, validity, keyStore, algorithm);
    }

    /**
     * Same positional pass-through as generateCertRequest. Keep the argument order aligned with
     * the SPI signature when editing.
     */
    public PkSsCertificate generateSelfSignedCertificate(KLMUserSession usrSession, 
				      String applicationName,
				      String alias,				      
				      String commonName,				     
				      String ou,				      
				      String organization,				      
				      String locality,				     
				      String state,				      				      
				      String zipCode,				      
				      String country,				      				      
				      int validity,
				      KLMKeyStore keyStore,
                      String algorithm)
	throws KLMException {
    	// The local variable adds nothing beyond returning the SPI result.
    	return spi.generateSelfSignedCertificate(usrSession, applicationName,alias, commonName, ou, organization, locality, state, zipCode, country, validity,keyStore, algorithm);
    }
    
    public void destroyCertificate(KLMUserSession usrSession, KLMCertificate certificate) throws KLMException {
    	spi.destroyCertificate(usrSession, certificate);
    }
   
	/**
	 * Looks a certificate up by UUID, whereas the overload below finds one by alias within a given
	 * keystore.
	 */
	public KLMCertificate searchCertificate(KLMUserSession usrSession, String UUID) throws KLMException {
		return spi.searchCertificate(usrSession, UUID);
	}
    
    public KLMCertificate searchCertificate(KLMUserSession usrSession, String alias, KLMKeyStore keystore) throws KLMException {
    	return spi.searchCertificate(usrSession, alias, keystore);
    }
    
    public Collection<KLMCertificate> searchCertificates(KLMUserSession usrSession, KLMCertificate certificateTemplate) throws KLMException {
    	return spi.searchCertificates(usrSession,certificateTemplate);
    	
    }
    
    /**
     * offSet and count are passed on without range checks, so zero or negative values reach
     * the SPI as given.
     */
    public Collection<KLMCertificate> searchCertificates(KLMUserSession usrSession, KLMCertificate certTemplate, int offSet, int count) throws KLMException {
    	return spi.searchCertificates(usrSession, certTemplate, offSet, count);
    }
    
    /**
     * needCount and cntHolder travel together to the SPI, and this method does not read the holder
     * itself.
     */
    public Collection<KLMCertificate> searchCertificates(KLMUserSession usrSession, KLMCertificate certTemplate, int offSet, int count, String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws KLMException {
    	return spi.searchCertificates(usrSession, certTemplate, offSet, count, sortCol, filters, needCount, cntHolder);
    }

    public void updateCertificate (KLMUserSession usrSession, String UUID, KLMCertificate newCertificate) throws KLMException {
    	spi.updateCertificate(usrSession, UUID, newCertificate);
    }
    
    /**
     * The password is forwarded as given; this class neither checks nor keeps it.
     */
    public String importCertificate(KLMUserSession usrSession, String certFile, String fileFormat, KLMCertificate certTemplate, KLMKeyStore certAddress, String applicationName) throws KLMException {
    	return spi.importCertificate(usrSession, certFile, fileFormat, certTemplate, certAddress, applicationName);
    } 

	public KLMCertificate registerCert(KLMUserSession usrSession,
			X509Certificate cert,
			Attribute[] attrs,
			Name[] nameArr,
			KLMKeyStore keyStore,
			String appName,
			ArrayList<Attribute> serverSuppliedAttrs) 
	throws KLMException {
		return spi.registerCert(usrSession, cert, attrs, nameArr, keyStore, appName, serverSuppliedAttrs);
	} 

	/**
	 * Takes the same arguments as registerCert but is routed to the SPI's
	 * registerCertificateAsKMTObject instead.
	 */
	public KLMCertificate registerCertAsKMTObject(KLMUserSession usrSession,
			X509Certificate cert,
			Attribute[] attrs,
			Name[] templateNameList,
			KLMKeyStore keyStore,
			String applicationName,
			ArrayList<Attribute> serverSuppliedAttrs) 
	throws KLMException {
		return spi.registerCertificateAsKMTObject(usrSession, cert, attrs, templateNameList, keyStore, applicationName, serverSuppliedAttrs);
	} 

    
    public String importTrustedCertificate(KLMUserSession usrSession, String certFile, String fileFormat, KLMCertificate certTemplate) throws KLMException {
    	return spi.importTrustedCertificate(usrSession, certFile, fileFormat, certTemplate);
    }
    
    public Collection<KLMCertificate> searchTrustedCertificates(KLMUserSession usrSession, String certLabel) throws KLMException {
    	return spi.searchTrustedCertificates(usrSession, certLabel);
    }
	
	public void deleteTrustedCertificate(KLMUserSession usrSession, String certLabel) throws KLMException {
		spi.deleteTrustedCertificate(usrSession, certLabel);
	}
	
	public void exportCertificate(KLMUserSession usrSession, String exportFileName, String exportCertFormat, String certUUID) throws KLMException{
		spi.exportCertificate(usrSession, exportFileName, exportCertFormat, certUUID);
	}

	/**
	 * Returns the certificates that are going to expire within the given number of days
	 * 
	 * @param usrSession The user session
	 * @param days The number of days
	 * @param owner The certificate's owner
	 * @param notifyEnabled Whether or not the notified field should be taken into consideration
	 * @param clientType The type of the client
	 * @param skip The number of items to skip
	 * @param limit The max number of items to return
	 * @param sort The sort column
	 * @param filters A key value map of certificate attributes to filter by
	 * @param totalRecordsFlag Whether the total number of records should be counted
	 * @param flagCount Holder for the total number of records
	 * @return returns a list of KLMCertificate objects.
	 * @throws KLMException
	 */
	public List<KLMCertificate> getToBeExpiredCertificates(
			KLMUserSession usrSession, int days, String owner, Integer notifyEnabled, String clientType, int skip, int limit, String sort, Map<String, String> filters, boolean totalRecordsFlag, CountHolder flagCount)
			throws KLMException {
		// The two paged overloads differ only in String versus String[] clientType. A bare null
		// for clientType is therefore ambiguous and will not compile, so cast it to the intended
		// type.
		return spi.getToBeExpiredCertificates(usrSession, days, owner, notifyEnabled, clientType, skip, limit, sort, filters, totalRecordsFlag, flagCount);
	}
	
	/**
	 * Returns the certificates that are going to expire within the given number of days
	 * 
	 * @param usrSession The user session
	 * @param days The number of days
	 * @param owner The certificate's owner
	 * @param notifyEnabled Whether or not the notified field should be taken into consideration
	 * @param clientType The type of the client
	 * @return returns a list of KLMCertificate objects.
	 * @throws KLMException
	 */

	public List<KLMCertificate> getToBeExpiredCertificates(
			KLMUserSession usrSession, int days, String owner, Integer notifyEnabled, String clientType)
			throws KLMException {
		// A bare null for clientType is ambiguous between this overload and the String[] one below
		// and fails to compile without a cast.
		return spi.getToBeExpiredCertificates(usrSession, days, owner, notifyEnabled, clientType);
	}
	
	/**
	 * Returns the certificates that are going to expire within the given number of days
	 * 
	 * @param usrSession The user session
	 * @param days The number of days
	 * @param owner The certificate's owner
	 * @param notifyEnabled Whether or not the notified field should be taken into consideration
	 * @param clientType The types of the client
	 * @return returns a list of KLMCertificate objects.
	 * @throws KLMException
	 */
	public List<KLMCertificate> getToBeExpiredCertificates(
			KLMUserSession usrSession, int days, String owner, Integer notifyEnabled, String[] clientType)
			throws KLMException {
		return spi.getToBeExpiredCertificates(usrSession, days, owner, notifyEnabled, clientType);
	}
	
	/**
	 * Returns the certificates that are going to expire within the given number of days. Allows for pagination
	 * 
	 * @param usrSession The user session
	 * @param days The number of days
	 * @param owner The certificate's owner
	 * @param notifyEnabled Whether or not the notified field should be taken into consideration
	 * @param clientType The types of the client
	 * @param skip The number of items to skip
	 * @param limit The max number of items to return
	 * @param sort The sort column
	 * @param filters A key value map of certificate attributes to filter by
	 * @param totalRecordsFlag Whether the total number of records should be counted
	 * @param flagCount Holder for the total number of records
	 * @return returns a list of KLMCertificate objects.
	 * @throws KLMException
	 */	
	public List<KLMCertificate> getToBeExpiredCertificates(
			KLMUserSession usrSession, int days, String owner, Integer notifyEnabled, String[] clientType, int skip, int limit, String sort, Map<String, String> filters, boolean totalRecordsFlag, CountHolder flagCount)
			throws KLMException {
		return spi.getToBeExpiredCertificates(usrSession, days, owner, notifyEnabled, clientType, skip, limit, sort, filters, totalRecordsFlag, flagCount);
	}

	/**
	 * Takes no paging or filters. The two overloads below add offset and count, then sorting,
	 * filters and a count holder.
	 */
	public Collection<KLMCertificate> searchCertificatesWithPrivateKey(KLMUserSession usrSession, KLMCertificate certTemplate) throws KLMException {
		return spi.searchCertificatesWithPrivateKey(usrSession, certTemplate);
	}
	
	public Collection<KLMCertificate> searchCertificatesWithPrivateKey(KLMUserSession usrSession, KLMCertificate certTemplate, int offSet, int numRecords) throws KLMException {
		return spi.searchCertificatesWithPrivateKey(usrSession, certTemplate, offSet, numRecords);
	}
	
	public Collection<KLMCertificate> searchCertificatesWithPrivateKey(KLMUserSession usrSession, KLMCertificate certTemplate, int offSet, int numRecords, String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder) throws KLMException {
		return spi.searchCertificatesWithPrivateKey(usrSession, certTemplate, offSet, numRecords, sortCol, filters, needCount, cntHolder);
	}
	
	public Collection<KLMCertificate> searchByFilter(KLMUserSession usrSession, TklmSearchParameters searchParameters) throws KLMException {
		return spi.searchByFilter(usrSession, searchParameters);
	}
	public int countDevicesReferencingCert(KLMUserSession usrSession, KLMCertificate certTemplate) throws KLMException {
		return spi.countDevicesReferencingCert(usrSession, certTemplate);
	}

	/**
	 * The only method here without a user session, so the metadata call reaches the SPI with no
	 * session attached.
	 */
	public void createKeyStoreEntryMetaData(String alias, String entryType, String keyStoreName, String usage) throws KLMException {
		spi.createKeyStoreEntryMetaData(alias, entryType, keyStoreName, usage);
	}
	
	/**
	 * The template is handed to the SPI as is, and the returned String comes straight from it.
	 */
	public String addPendingClientCert (KLMUserSession usrSession, 
			KLMClientCertificate clientCertTemplate) throws KLMException {
		return spi.addPendingClientCert(usrSession, clientCertTemplate);
	}

	/**
	 * Unlike most methods, the session is the last parameter. offset is a boxed Integer, so
	 * null passes through unchanged.
	 */
	public KMIPObject recertify(String certificateUUID, int certificateRequestType, Integer offset, Name[] vNames, Attribute[] tklmAttrs, byte[] certificateRequest, ArrayList<Attribute> serverSuppliedAttrs, KLMUserSession usrSession) throws KLMException {
		return spi.recertify(certificateUUID, certificateRequestType, offset, vNames, tklmAttrs, certificateRequest, serverSuppliedAttrs, usrSession);
	}
	
	/**
	 * Takes no date offset, unlike recertify, and again puts the session last.
	 */
	public KMIPObject certify(String publicKeyUniqueID, int certificateRequestType, Name[] vNames, Attribute[] tklmAttrs, byte[] certificateRequest, ArrayList<Attribute> serverSuppliedAttrs, KLMUserSession usrSession) throws KLMException {
		return spi.certify(publicKeyUniqueID, certificateRequestType, vNames, tklmAttrs, certificateRequest, serverSuppliedAttrs, usrSession);
	}
	
}
