/*
 * A single instance is created on first use around an MBean proxy from MBeanLookup, and each call
 * is forwarded to it unchanged. Results, nulls and exceptions are therefore those of the MBean.
 * The overloads differ in whether a device type scopes the entry and whether a version number is
 * given; the versioned forms put versionNum first.
 */
package com.ibm.tklm.mbeanclient;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMLicenseInfo;
import com.ibm.tklm.server.mbeans.ConfigServiceMBean;

import java.security.cert.X509Certificate;
import java.util.Collection;

/**
 * Client of the config MBean (ConfigServiceMBean): config entries, global or of one device group,
 * licences and pending client certificates.
 */
public class ConfigService {

	private static ConfigService instance;

	private final ConfigServiceMBean mbean;

	private ConfigService(ConfigServiceMBean mbean) {
		this.mbean = mbean;
	}

	/**
	 * Synchronized so concurrent first calls share one proxy; a failed lookup leaves instance
	 * null, and the next call tries again.
	 */
	public static synchronized ConfigService getInstance() throws KLMException {
		if (instance == null) {
			instance = new ConfigService(MBeanLookup.getProxy(ConfigServiceMBean.class));
		}
		return instance;
	}

	public Object getConfigEntry(String attrType) throws KLMException {
		return mbean.getConfigEntry(attrType);
	}

	/**
	 * Same lookup as the one-argument form, with deviceType scoping the entry to that device
	 * group.
	 */
	public Object getConfigEntry(String attrType, String deviceType) throws KLMException {
		return mbean.getConfigEntry(attrType, deviceType);
	}

	public Boolean updateConfigEntry(String attrType, Object attrValue) throws KLMException {
		return mbean.updateConfigEntry(attrType, attrValue);
	}

	public Boolean updateConfigEntry(String attrType, Object attrValue, String deviceType)
			throws KLMException {
		return mbean.updateConfigEntry(attrType, attrValue, deviceType);
	}

	/**
	 * Updates the entry only while it still has the given version.
	 */
	public Boolean updateConfigEntry(Integer versionNum, String attrType, Object attrValue,
			String deviceType) throws KLMException {
		return mbean.updateConfigEntry(versionNum, attrType, attrValue, deviceType);
	}

	public Boolean deleteConfigEntry(String attrType, String deviceType) throws KLMException {
		return mbean.deleteConfigEntry(attrType, deviceType);
	}

	/**
	 * The versioned delete, counterpart of the versioned update; versionNum is passed first.
	 */
	public Boolean deleteConfigEntry(Integer versionNum, String attrType, String deviceType)
			throws KLMException {
		return mbean.deleteConfigEntry(versionNum, attrType, deviceType);
	}

	public Collection<KLMLicenseInfo> countLicense(String deviceGroup) throws KLMException {
		return mbean.countLicense(deviceGroup);
	}

	public Collection<KLMClientCertificate> listPendingClientCertificates(String deviceGroup)
			throws KLMException {
		return mbean.listPendingClientCertificates(deviceGroup);
	}

	/**
	 * Accepts the certificate without a device type; the next method passes one along as well.
	 */
	public void acceptPendingClientCert(String certUUID, String certAlias) throws KLMException {
		mbean.acceptPendingClientCert(certUUID, certAlias);
	}

	public void acceptPendingClientCertWithDeviceType(String certUUID, String certAlias,
			String deviceType) throws KLMException {
		mbean.acceptPendingClientCertWithDeviceType(certUUID, certAlias, deviceType);
	}

	public void rejectPendingClientCert(String certUUID) throws KLMException {
		mbean.rejectPendingClientCert(certUUID);
	}

	/**
	 * Returns the certificate the MBean finds for the given UUID.
	 */
	public X509Certificate fetchClientX509Cert(String certUUID) throws KLMException {
		return mbean.fetchClientX509Cert(certUUID);
	}
}
