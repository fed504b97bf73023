/*
 * Exposes configuration, key rollover, licence and pending client certificate operations as an
 * MBean, forwarding them to the ConfigService fetched once in the constructor. Every forwarded
 * call passes a null user session. Overloads without a device type pass null in its place, so the
 * short and long forms reach the same service method. The versioned overloads unbox an Integer
 * before calling the service.
 */
package com.ibm.tklm.server.mbeans.impl;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMKeyRollOver;
import com.ibm.tklm.common.vobjects.KLMLicenseInfo;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.ConfigService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.mbeans.ConfigServiceMBean;
import com.ibm.websphere.management.RuntimeCollaborator;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ConfigServiceMBeanImpl extends RuntimeCollaborator implements ConfigServiceMBean {

    private ConfigService configService = null;

    public ConfigServiceMBeanImpl() throws KLMException {
        super();
        this.configService = ServiceFactory.getConfigService();
    }

    public String listConfig() throws KLMException {
        return configService.listConfig((KLMUserSession)null);
    }

    public Boolean merge(byte[] otherConfig) throws KLMException {
        return false;
    }

    public Boolean override(byte[] otherConfig) throws KLMException {
        return false;
    }

    /**
     * Passes null as the device type, which matches calling the three-argument overload with a
     * null device type.
     */
    public Boolean updateConfigEntry(String attrType, Object attrValue) throws KLMException {
        return configService.updateConfig((KLMUserSession)null, attrType, attrValue, null);
    }

    /**
     * The same null device type is passed here, so this behaves like getConfigEntry(attrType,
     * null).
     */
    public Object getConfigEntry(String attrType) throws KLMException {
        return configService.getConfigEntry((KLMUserSession)null, attrType, null);
    }

    /**
     * Equivalent to getConfigEntries(null); the returned map is handed back from the service
     * unchanged.
     */
    public Map<String, String> getConfigEntries() throws KLMException {
        return configService.getConfigEntries((KLMUserSession)null, null);
    }

    /**
     * Equivalent to deleteConfigEntry(attrType, null), using the unversioned service delete.
     */
    public Boolean deleteConfigEntry(String attrType) throws KLMException {
        return configService.deleteConfigEntry((KLMUserSession)null, attrType, null);
    }

    @Override
    public KLMKeyRollOver getRollOver(String type,  Date effectiveDate) throws KLMException {
        // Type and effective date pass straight through, and the rollover object comes back
        // unchanged from the service.
        return configService.getRollOver((KLMUserSession)null, type, effectiveDate);
    }

    @Override
    public List<KLMKeyRollOver> listRollOvers(String type) throws KLMException {
        return configService.listRollOvers((KLMUserSession)null, type);
    }

    @Override
    public List<KLMKeyRollOver> listRollOvers(String type, String deviceTypeName) throws KLMException {
        // The device-scoped overload calls a separate three-argument service method rather than
        // filtering the unscoped list here.
        return configService.listRollOvers((KLMUserSession)null, type, deviceTypeName);
    }

    @Override
    public void deleteRollOver(KLMKeyRollOver rollOver) throws KLMException {
        configService.deleteRollOver((KLMUserSession)null, rollOver);
    }

    @Override
    public void addRollOver(KLMKeyRollOver rollOver) throws KLMException {
        configService.addRollOver((KLMUserSession)null, rollOver);
    }

    public Boolean updateConfigEntry(String attrType, Object attrValue, String deviceType) throws KLMException {
        return configService.updateConfig((KLMUserSession)null, attrType, attrValue, deviceType);
    }

    public Boolean updateConfigEntry(Integer versionNum, String attrType, Object attrValue, String deviceType) throws KLMException {
        // A null versionNum throws NullPointerException at intValue before the service is reached.
        return configService.updateConfig((KLMUserSession)null, versionNum.intValue(), attrType, attrValue, deviceType);
    }

    public Object getConfigEntry(String attrType, String deviceType) throws KLMException {
        return configService.getConfigEntry((KLMUserSession)null, attrType, deviceType);
    }

    public Map<String, String> getConfigEntries(String deviceType) throws KLMException {
        return configService.getConfigEntries((KLMUserSession)null, deviceType);
    }

    public Boolean deleteConfigEntry(String attrType, String deviceType) throws KLMException {
        return configService.deleteConfigEntry((KLMUserSession)null, attrType, deviceType);
    }

    public Boolean deleteConfigEntry(Integer versionNum, String attrType, String deviceType) throws KLMException {
        // As with the versioned update, a null versionNum fails with NullPointerException during
        // unboxing before any service call.
        return configService.deleteConfigEntry((KLMUserSession)null, versionNum.intValue(), attrType, deviceType);
    }

    public void importLicense(String fileName) throws KLMException {
        // The file name is passed on as given; no path resolution or existence check happens in
        // this class.
        configService.importLicense((KLMUserSession)null, fileName);
    }
    public Collection<KLMLicenseInfo> countLicense(String deviceGroup) throws KLMException
    {
		 // Returns the service's licence collection for the device group without copying it.
		 return configService.countLicense((KLMUserSession)null, deviceGroup);
    }

    public Collection<KLMClientCertificate> listPendingClientCertificates(String deviceGroup) throws KLMException {
        return configService.listPendingClientCertificates((KLMUserSession)null, deviceGroup);
    }

    public void acceptPendingClientCert(String certUUID, String certAlias) throws KLMException {
        // The two-argument form uses the service overload without a device type, not a null-filled
        // call to the four-argument one.
        configService.acceptPendingClientCert((KLMUserSession)null, certUUID, certAlias);
    }

    public void acceptPendingClientCertWithDeviceType(String certUUID, String certAlias, String deviceType) throws KLMException {
        // Same service operation as acceptPendingClientCert, with the device type passed as an
        // extra argument.
        configService.acceptPendingClientCert((KLMUserSession)null, certUUID, certAlias, deviceType);
    }

    public void rejectPendingClientCert(String certUUID) throws KLMException  {
        // Rejection is keyed by certificate UUID alone; no alias or device type is involved.
        configService.rejectPendingClientCert((KLMUserSession)null, certUUID);
    }
    public X509Certificate fetchClientX509Cert(String certUUID) throws KLMException  {
    	// Fetching by UUID returns the service's X509Certificate as is.
    	return configService.fetchClientX509Cert((KLMUserSession)null, certUUID);
    }
}
