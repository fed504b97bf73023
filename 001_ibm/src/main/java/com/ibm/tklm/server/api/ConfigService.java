/*
 * Gives session-scoped access to server configuration, key rollovers, license data and pending
 * client certificates by forwarding each call to the ConfigServiceSpi supplied at construction.
 * Configuration can be read as a whole, merged or overridden from raw bytes, or changed item by
 * item with an optional device type name. Pending client certificates can be listed, then accepted
 * or rejected by clientCertID, and fetchClientX509Cert returns the stored certificate for such an
 * id. Nothing is validated or cached in this class.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMKeyRollOver;
import com.ibm.tklm.common.vobjects.KLMLicenseInfo;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.ConfigServiceSpi;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ConfigService implements KLMService {

	private ConfigServiceSpi spi;

	ConfigService(ConfigServiceSpi spi) {		
		this.spi = spi;
	}


    public String listConfig(KLMUserSession klmSession) throws KLMException {
    	return spi.listConfig(klmSession);
    } 

    /**
     * merge and override both take the whole configuration as a byte array and return the SPI's
     * boolean. How the two differ is decided in the SPI.
     */
    public boolean merge(KLMUserSession klmSession, byte[] config) throws KLMException {
    	return spi.merge(klmSession, config);
    } 

    public boolean override(KLMUserSession klmSession, byte[] config) throws KLMException {
    	return spi.override(klmSession, config);
    } 

    /**
     * The overload that also takes currentVersion passes an extra version number through. This one
     * sends only the item name, value and device type name.
     */
    public boolean updateConfig(KLMUserSession klmSession, String itemName,  Object newValue, String deviceTypeName) throws KLMException {
    	return spi.updateConfig(klmSession, itemName, newValue, deviceTypeName);
    } 

    public boolean updateConfig(KLMUserSession klmSession, int currentVersion, String itemName,  Object newValue, String deviceTypeName) throws KLMException {
    	return spi.updateConfig(klmSession, currentVersion, itemName, newValue, deviceTypeName);
    } 

    /**
     * Returns a plain Object, so callers cast it to the type that was stored with updateConfig.
     */
    public Object getConfigEntry(KLMUserSession klmSession, String itemName, String deviceTypeName) throws KLMException {
    	return spi.getConfigEntry(klmSession, itemName, deviceTypeName);
    } 

	/**
	 * Returns all entries for one device type as a String-to-String map, unlike getConfigEntry's
	 * untyped single value.
	 */
	public Map<String, String> getConfigEntries(KLMUserSession klmSession, String deviceType) throws KLMException {
		return spi.getConfigEntries(klmSession, deviceType);
	}

    public boolean deleteConfigEntry(KLMUserSession klmSession, String itemName, String deviceTypeName) throws KLMException {
    	return spi.deleteConfigEntry(klmSession, itemName, deviceTypeName);
    } 

    /**
     * Versioned delete, matching the versioned updateConfig overload in carrying currentVersion to
     * the SPI.
     */
    public boolean deleteConfigEntry(KLMUserSession klmSession, int currentVersion, String itemName, String deviceTypeName) throws KLMException {
    	return spi.deleteConfigEntry(klmSession, currentVersion, itemName, deviceTypeName);
    } 

    /**
     * effectiveDate is passed as given, and a null date is not rejected here.
     */
    public KLMKeyRollOver getRollOver(KLMUserSession usrSession, String rollOverType, Date effectiveDate) throws KLMException {
    	return spi.getRollOver(usrSession, rollOverType, effectiveDate);
    }

    public List<KLMKeyRollOver> listRollOvers(KLMUserSession usrSession, String type) throws KLMException {
    	return spi.listRollOvers(usrSession, type);
    }
    
    /**
     * Adds a device type name to the filter used by the two-argument listRollOvers.
     */
    public List<KLMKeyRollOver> listRollOvers(KLMUserSession usrSession, String type, String deviceTypeName) throws KLMException {
    	return spi.listRollOvers(usrSession, type, deviceTypeName);
    }
    
    public void deleteRollOver(KLMUserSession usrSession, KLMKeyRollOver rollOver) throws KLMException {
    	spi.deleteRollOver(usrSession, rollOver);
    }

    public void addRollOver(KLMUserSession usrSession, KLMKeyRollOver rollOver) throws KLMException {
    	spi.addRollOver(usrSession, rollOver);
    } 
    
    public void importLicense(KLMUserSession usrSession, String licenseFileName) throws KLMException {
    	spi.importLicense(usrSession,licenseFileName);
    }

    /**
     * Returns license entries for one device type as a collection, straight from the SPI.
     */
    public Collection<KLMLicenseInfo> countLicense(KLMUserSession usrSession, String deviceType) throws KLMException {
    	return spi.countLicense(usrSession, deviceType);
    }

	public Collection<KLMClientCertificate> listPendingClientCertificates(
			KLMUserSession usrSession, String deviceType)
			throws KLMException {
		return spi.listPendingClientCertificates(usrSession, deviceType);
	}

	/**
	 * Paged variant. cntHolder is handed to the SPI alongside needCount and is not read
	 * here.
	 */
	public Collection<KLMClientCertificate> listPendingClientCertificates(
			KLMUserSession usrSession, String deviceType, int offset, int limit, String sortCol, Map<String, String> filters, boolean needCount, CountHolder cntHolder)
			throws KLMException {
		return spi.listPendingClientCertificates(usrSession, deviceType, offset, limit, sortCol, filters, needCount, cntHolder);
	}
	
	public void acceptPendingClientCert(KLMUserSession usrSession,
			String clientCertID, String certAlias)
			throws KLMException {
		spi.acceptPendingClientCert(usrSession, clientCertID, certAlias);
	}

	/**
	 * Same as the three-argument accept, but also passes a device type to the SPI.
	 */
	public void acceptPendingClientCert(KLMUserSession usrSession,
			String clientCertID, String certAlias, String deviceType)
			throws KLMException {
		spi.acceptPendingClientCert(usrSession, clientCertID, certAlias, deviceType);
	}

	/**
	 * Rejection needs only the certificate id and takes no alias.
	 */
	public void rejectPendingClientCert(KLMUserSession usrSession,
			String clientCertID) throws KLMException {
		spi.rejectPendingClientCert(usrSession, clientCertID);
		
	}

	/**
	 * Looks up the certificate by the same clientCertID used to accept or reject it.
	 */
	public X509Certificate fetchClientX509Cert(KLMUserSession usrSession, String clientCertID) throws KLMException {
		return spi.fetchClientX509Cert(usrSession, clientCertID);
	}
}
