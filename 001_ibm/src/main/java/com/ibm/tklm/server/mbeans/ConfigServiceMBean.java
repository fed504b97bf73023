/*
 * Declares a management interface over configuration entries, key roll-overs, licenses and pending
 * client certificates. Entries are read, updated and deleted by key, optionally scoped by a domain
 * string, and one overload each of update and delete also takes an Integer entry id. merge and
 * override both take raw configuration bytes and return a boxed Boolean. Pending client
 * certificates are addressed by a UUID string, listed per device type, then accepted with or
 * without a device type, rejected, or fetched as an X509Certificate.
 */
package com.ibm.tklm.server.mbeans;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMKeyRollOver;
import com.ibm.tklm.common.vobjects.KLMLicenseInfo;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public interface ConfigServiceMBean {
	public static final String ID = "ConfigServiceMBeanId";

	public String listConfig() throws KLMException;
	public Boolean merge(byte[] configData) throws KLMException;
	public Boolean override(byte[] configData) throws KLMException;
	/**
	 * Values are typed Object, so the declared type does not limit what an entry can hold.
	 */
	public Boolean updateConfigEntry(String key, Object value) throws KLMException;
	public Boolean updateConfigEntry(Integer entryId, String key, Object value, String domain) throws KLMException;
	public Boolean updateConfigEntry(String key, Object value, String domain) throws KLMException;
	public Object getConfigEntry(String key) throws KLMException;
	public Object getConfigEntry(String key, String domain) throws KLMException;
	public Map<String, String> getConfigEntries() throws KLMException;
	public Map<String, String> getConfigEntries(String domain) throws KLMException;
	public Boolean deleteConfigEntry(String key) throws KLMException;
	public Boolean deleteConfigEntry(String key, String domain) throws KLMException;
	public Boolean deleteConfigEntry(Integer entryId, String key, String domain) throws KLMException;

	public KLMKeyRollOver getRollOver(String type, Date effectiveDate) throws KLMException;
	/**
	 * Returns a raw List whose element type is not declared, while getRollOver returns a single
	 * KLMKeyRollOver.
	 */
	public List listRollOvers(String type) throws KLMException;
	public List listRollOvers(String type, String deviceTypeName) throws KLMException;
	public void deleteRollOver(KLMKeyRollOver rollOver) throws KLMException;
	public void addRollOver(KLMKeyRollOver rollOver) throws KLMException;
	public void importLicense(String licenseFile) throws KLMException;
	public Collection<KLMLicenseInfo> countLicense(String deviceType) throws KLMException;
	public Collection<KLMClientCertificate> listPendingClientCertificates(String deviceType) throws KLMException;
	public void acceptPendingClientCert(String certUuid, String alias) throws KLMException;
	public void acceptPendingClientCertWithDeviceType(String certUuid, String alias, String deviceType) throws KLMException;
	public void rejectPendingClientCert(String certUuid) throws KLMException;
	public X509Certificate fetchClientX509Cert(String certUuid) throws KLMException;
}
