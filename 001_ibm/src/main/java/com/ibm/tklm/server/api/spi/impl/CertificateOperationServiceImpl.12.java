package com.ibm.tklm.server.api.spi.impl;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMCertificateTemplate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKeyTemplate;
import com.ibm.tklm.common.vobjects.KLMTemplate;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.TklmSearchParameters;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KLMResource;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.TemplateService;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CertificateOperationServiceImpl extends CertificateOperationServiceSpi {

    private static final String CLASS_NAME = CertificateOperationServiceImpl.class.getName();

    private static KMSDebug debug = APIUtil.getDebug();

    private AuthorizationService authService;


    /**
     * API to get list of certificates to be expired between now to the next
     * daysofexpiry days.
     *
     * @param user: user info
     * @param daysofexpiry: number of days from current date
     * @param owner
     * @param isClone
     * @param deviceTypes
     * @return List<KLMCertificate>:
     * @throws KLMException
     */

    @Override
    public List<KLMCertificate> getToBeExpiredCertificates(KLMUserSession user, int daysofexpiry, String owner, Integer isClone,
        String deviceTypes, int offset, int numRecords, String sortCol, Map<String, String> filters, boolean needCnts ,CountHolder cntHolder)
            throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "getToBeExpiredCertificates(KLMUserSession, int, String, Integer, String, int, String, Map, boolean, CountHolder )");


        Collection<String> deviceTypeCol = new ArrayList<String>();

        // check if the caller has permission to get to be expired certificates.
        // only those certificates with device types on which the caller has
        // permission are listed.
        String devTypeStr = deviceTypes;
        if (devTypeStr != null) {
            KLMResource devTypeObj = null;
            KLMDeviceType dType = new KLMDeviceType();
            dType.setName(devTypeStr);
            devTypeObj = new KLMDeviceTypeObject(dType);
            authService.checkPermission(user, KLMOperation.Certificate_List, devTypeObj);
            deviceTypeCol.add(devTypeStr);
        } else {
            Collection<KLMResource> resources = null;
            resources = authService.getAccessibleResources(user, KLMOperation.Certificate_List);
            if (resources == null || resources.isEmpty()) {
                return null;
            }
            for (Iterator it = resources.iterator(); it.hasNext(); ) {
                KLMDeviceTypeObject temp = (KLMDeviceTypeObject) it.next();
                deviceTypeCol.add(temp.getDeviceType().getName());
            }
        }

        Date startDate = new Date();
        Date endDate = new Date(startDate.getTime() + (daysofexpiry * 24 * 60 * 60 * 1000L));

        deviceTypeCol = APIUtil.getDeviceTypeList(deviceTypeCol);
        String[] deviceTypesArr = deviceTypeCol.toArray(new String[0]);
        return APIUtil.getDataStore().searchToBeExpiredCertificates(null, endDate, owner, isClone,
            numRecords, deviceTypesArr,offset,sortCol,filters,needCnts,cntHolder);
    }

    @Override
    public List<KLMCertificate> getToBeExpiredCertificates(KLMUserSession user, int daysofexpiry, String owner, Integer isClone,
        String[] deviceTypes) throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "getToBeExpiredCertificates(KLMUserSession, int, String, Integer, String)");

        Collection<String> deviceTypeCol = new ArrayList<String>();

        // check if the caller has permission to get to be expired certificates.
        // only those certificates with device types on which the caller has
        // permission are listed.
        if (deviceTypes != null) {
            KLMResource res = null;
            for (int i = 0; i < deviceTypes.length; i++) {
                KLMDeviceType dType = new KLMDeviceType();
                dType.setName(deviceTypes[i]);
                res = new KLMDeviceTypeObject(dType);
                authService.checkPermission(user, KLMOperation.Certificate_List, res);
                deviceTypeCol.add(deviceTypes[i]);
            }
        } else {
            Collection<KLMResource> resources = authService.getAccessibleResources(user, KLMOperation.Certificate_List);
            if (resources == null || resources.isEmpty()) {
                return null;
            }
            for (Iterator it = resources.iterator(); it.hasNext(); ) {
                KLMDeviceTypeObject temp = (KLMDeviceTypeObject) it.next();
                deviceTypeCol.add(temp.getDeviceType().getName());
            }
        }

        Date startDate = new Date();
        Date endDate = new Date(startDate.getTime() + (daysofexpiry * 24 * 60 * 60 * 1000L));
        deviceTypeCol = APIUtil.getDeviceTypeList(deviceTypeCol);
        String[] deviceTypesArr = deviceTypeCol.toArray(new String[0]);
        return APIUtil.getDataStore().searchToBeExpiredCertificates(null, endDate, owner, isClone, 1000,
            deviceTypesArr);
    }


    /**
     * API to get list of certificates to be expired between now to the next
     * daysofexpiry days.
     *
     * @param user: user info
     * @param daysofexpiry: number of days from current date
     * @param owner
     * @param isClone
     * @param deviceTypes
     * @return List<KLMCertificate>:
     * @throws KLMException
     */

    @Override
    public List<KLMCertificate> getToBeExpiredCertificates(KLMUserSession user, int daysofexpiry, String owner, Integer isClone,
        String[] deviceTypes, int offset, int numRecords, String sortCol, Map<String, String> filters,
        boolean needCnts,CountHolder cntHolder) throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "getToBeExpiredCertificates(KLMUserSession, int, String, Integer, String)");

        Collection<String> deviceTypeCol = new ArrayList<String>();

        // check if the caller has permission to get to be expired certificates.
        // only those certificates with device types on which the caller has
        // permission are listed.
        if (deviceTypes != null) {
            KLMResource res = null;
            for (int i = 0; i < deviceTypes.length; i++) {
                KLMDeviceType dType = new KLMDeviceType();
                dType.setName(deviceTypes[i]);
                res = new KLMDeviceTypeObject(dType);
                authService.checkPermission(user, KLMOperation.Certificate_List, res);
                deviceTypeCol.add(deviceTypes[i]);
            }
        } else {
            Collection<KLMResource> resources = authService.getAccessibleResources(user, KLMOperation.Certificate_List);
            if (resources == null || resources.isEmpty()) {
                return null;
            }
            for (Iterator it = resources.iterator(); it.hasNext(); ) {
                KLMDeviceTypeObject temp = (KLMDeviceTypeObject) it.next();
                deviceTypeCol.add(temp.getDeviceType().getName());
            }
        }

        Date startDate = new Date();
        Date endDate = new Date(startDate.getTime() + (daysofexpiry * 24 * 60 * 60 * 1000L));
        deviceTypeCol = APIUtil.getDeviceTypeList(deviceTypeCol);
        String[] deviceTypesArr = deviceTypeCol.toArray(new String[0]);
        return APIUtil.getDataStore().searchToBeExpiredCertificates(null, endDate, owner, isClone, numRecords, deviceTypesArr,
            offset, sortCol, filters, needCnts,cntHolder);
    }

    /**
     ** API to search certificates Note: certificate may be sensitive
     *
     * @param user:                user info
     * @param certTemplate:        for search critera
     * @return list of certificates
     **/


    @Override
    public Collection<KLMCertificate> searchCertificatesWithPrivateKey(KLMUserSession user, KLMCertificate certTemplate)
        throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)");

        // check if the user has permissions to search certificates

        if (certTemplate.getUUID() == null) {
            List<Integer> devTypeList = certTemplate.getDeviceTypes();
            if (devTypeList != null && !devTypeList.isEmpty()) {
                Iterator ie = devTypeList.iterator();
                while (ie.hasNext()) {
                    KLMResource res = null;
                    KLMDeviceType dType = new KLMDeviceType();
                    dType.setInstanceId(((Integer) ie.next()).intValue());
                    res = new KLMDeviceTypeObject(dType);
                    authService.checkPermission(user, KLMOperation.Certificate_List, res);
                }
            } else {
                debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
                    "device type is not set");
                Collection<KLMResource> resources = null;

                // now checked for certificate permissions
                resources = authService.getAccessibleResources(user, KLMOperation.Certificate_List);
                debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
                    "get the list of accessible device types " + resources);
                if (resources == null || resources.isEmpty()) {
                    return null;
                }
                devTypeList = new ArrayList<Integer>();
                Iterator it = resources.iterator();
                while (it.hasNext()) {
                    KLMDeviceTypeObject temp = (KLMDeviceTypeObject) it.next();
                    devTypeList.add(Integer.valueOf(temp.getDeviceType().getInstanceId()));
                }
                debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
                    "set device types in cert template " + devTypeList);
            }
            devTypeList = APIUtil.getDeviceTypeIntList(devTypeList);
            certTemplate.setDeviceTypes(devTypeList);
        }

        try {
            Collection<KLMCertificate> result  = APIUtil.getDataStore().searchCertificatesMetaWithPrivateKey(certTemplate, null);
            if (result == null) {
                result = new ArrayList<KLMCertificate>(0);
            }

            if (certTemplate.getUUID() != null) {
                // check if the user has permission to the device type of the certificate
                if (result != null && !result.isEmpty()) {
                    Iterator it = result.iterator();
                    KLMCertificate cer = (KLMCertificate) it.next();
                    List deviceTypeList = cer.getDeviceTypes();
                    if (deviceTypeList != null && !deviceTypeList.isEmpty()) {
                        Iterator ie = deviceTypeList.iterator();
                        while (ie.hasNext()) {
                            int devType = ((Integer) ie.next()).intValue();
                            KLMDeviceType dType = new KLMDeviceType();
                            dType.setInstanceId(devType);
                            KLMDeviceTypeObject dobj = new KLMDeviceTypeObject(dType);
                            authService.checkPermission(user, KLMOperation.Certificate_List, dobj);
                        }
                    }
                } else {
                    debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
                        "this KLMCert has no device type");
                    authService.checkPermission(user, KLMOperation.DestroyedObj_List, null);
                }
            }
            return result;
        } catch (TklmDataStoreException ex) {
            debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)", ex);
            throw ex;
        } finally {
            debug.exit("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)");
        }
    }

    /**
     ** API to search certificates Note: certificate may be sensitive
     *
     * @param user:                user info
     * @param certTemplate:        for search critera
     * @return list of certificates
     **/


    @Override
    public Collection<KLMCertificate> searchCertificatesWithPrivateKey(KLMUserSession user, KLMCertificate certTemplate,
        int offSet, int numRecords) throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)");

        // check if the user has permissions to search certificates

        if (certTemplate.getUUID() == null) {
            List<Integer> devTypeList = certTemplate.getDeviceTypes();
            if (devTypeList != null && !devTypeList.isEmpty()) {
                Iterator ie = devTypeList.iterator();
                while (ie.hasNext()) {
                    KLMResource res = null;
                    KLMDeviceType dType = new KLMDeviceType();
                    dType.setInstanceId(((Integer) ie.next()).intValue());
                    res = new KLMDeviceTypeObject(dType);
                    authService.checkPermission(user, KLMOperation.Certificate_List, res);
                }
            } else {
                debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
                    "device type is not set");
                Collection<KLMResource> resources = null;

                // now checked for certificate permissions
                resources = authService.getAccessibleResources(user, KLMOperation.Certificate_List);
                debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
                    "get the list of accessible device types " + resources);
                if (resources == null || resources.isEmpty()) {
                    return null;
                }
                devTypeList = new ArrayList<Integer>();
                Iterator it = resources.iterator();
                while (it.hasNext()) {
                    KLMDeviceTypeObject temp = (KLMDeviceTypeObject) it.next();
                    devTypeList.add(Integer.valueOf(temp.getDeviceType().getInstanceId()));
                }
                debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
                    "set device types in cert template " + devTypeList);
            }
            devTypeList = APIUtil.getDeviceTypeIntList(devTypeList);
            certTemplate.setDeviceTypes(devTypeList);
        }

        try {
            Collection<KLMCertificate> result  = APIUtil.getDataStore().searchCertificatesMetaWithPrivateKey(certTemplate, null,offSet,numRecords);
            if (result == null) {
                result = new ArrayList<KLMCertificate>(0);
            }

            if (certTemplate.getUUID() != null) {
                // check if the user has permission to the device type of the certificate
                if (result != null && !result.isEmpty()) {
                    Iterator it = result.iterator();
                    KLMCertificate cer = (KLMCertificate) it.next();
                    List deviceTypeList = cer.getDeviceTypes();
                    if (deviceTypeList != null && !deviceTypeList.isEmpty()) {
                        Iterator ie = deviceTypeList.iterator();
                        while (ie.hasNext()) {
                            int devType = ((Integer) ie.next()).intValue();
                            KLMDeviceType dType = new KLMDeviceType();
                            dType.setInstanceId(devType);
                            KLMDeviceTypeObject dobj = new KLMDeviceTypeObject(dType);
                            authService.checkPermission(user, KLMOperation.Certificate_List, dobj);
                        }
                    }
                } else {
                    debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
                        "this KLMCert has no device type");
                    authService.checkPermission(user, KLMOperation.DestroyedObj_List, null);
                }
            }
            return result;
        } catch (TklmDataStoreException ex) {
            debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)", ex);
            throw ex;
        } finally {
            debug.exit("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)");
        }
    }

    /**
     ** API to search certificates Note: certificate may be sensitive
     *
     * @param user:                user info
     * @param certTemplate:        for search critera
     * @return list of certificates
     **/


    @Override
    public Collection<KLMCertificate> searchCertificatesWithPrivateKey(KLMUserSession user, KLMCertificate certTemplate,
        int offSet, int numRecords, String sortCol, Map<String, String> filters,boolean needCount,CountHolder cntHolder) throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)");

        // check if the user has permissions to search certificates

        if (certTemplate.getUUID() == null) {
            List<Integer> devTypeList = certTemplate.getDeviceTypes();
            if (devTypeList != null && !devTypeList.isEmpty()) {
                Iterator ie = devTypeList.iterator();
                while (ie.hasNext()) {
                    KLMResource res = null;
                    KLMDeviceType dType = new KLMDeviceType();
                    dType.setInstanceId(((Integer) ie.next()).intValue());
                    res = new KLMDeviceTypeObject(dType);
                    authService.checkPermission(user, KLMOperation.Certificate_List, res);
                }
            } else {
                debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
                    "device type is not set");
                Collection<KLMResource> resources = null;

                // now checked for certificate permissions
                resources = authService.getAccessibleResources(user, KLMOperation.Certificate_List);
                debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
                    "get the list of accessible device types " + resources);
                if (resources == null || resources.isEmpty()) {
                    return null;
                }
                devTypeList = new ArrayList<Integer>();
                Iterator it = resources.iterator();
                while (it.hasNext()) {
                    KLMDeviceTypeObject temp = (KLMDeviceTypeObject) it.next();
                    devTypeList.add(Integer.valueOf(temp.getDeviceType().getInstanceId()));
                }
                debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
                    "set device types in cert template " + devTypeList);
            }
            devTypeList = APIUtil.getDeviceTypeIntList(devTypeList);
            certTemplate.setDeviceTypes(devTypeList);
        }

        try {
            Collection<KLMCertificate> result  = APIUtil.getDataStore().searchCertificatesMetaWithPrivateKey(certTemplate, null,offSet,numRecords,sortCol,filters,needCount,cntHolder);
            if (result == null) {
                result = new ArrayList<KLMCertificate>(0);
            }

            if (certTemplate.getUUID() != null) {
                // check if the user has permission to the device type of the certificate
                if (result != null && !result.isEmpty()) {
                    Iterator it = result.iterator();
                    KLMCertificate cer = (KLMCertificate) it.next();
                    List deviceTypeList = cer.getDeviceTypes();
                    if (deviceTypeList != null && !deviceTypeList.isEmpty()) {
                        Iterator ie = deviceTypeList.iterator();
                        while (ie.hasNext()) {
                            int devType = ((Integer) ie.next()).intValue();
                            KLMDeviceType dType = new KLMDeviceType();
                            dType.setInstanceId(devType);
                            KLMDeviceTypeObject dobj = new KLMDeviceTypeObject(dType);
                            authService.checkPermission(user, KLMOperation.Certificate_List, dobj);
                        }
                    }
                } else {
                    debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)",
                        "this KLMCert has no device type");
                    authService.checkPermission(user, KLMOperation.DestroyedObj_List, null);
                }
            }
            return result;
        } catch (TklmDataStoreException ex) {
            debug.trace("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)", ex);
            throw ex;
        } finally {
            debug.exit("klmapi", CLASS_NAME, "searchCertificatesWithPrivateKey(KLMUserSession, KLMCertificate)");
        }
    }


    @Override
    public Collection<KLMCertificate> searchByFilter(KLMUserSession user, TklmSearchParameters searchParams)
            throws KLMException {

        debug.entry("klmapi", CLASS_NAME, "searchByFilter()");
        try {
            DataStoreLocal dataStore = APIUtil.getDataStore();
            Collection<KLMCertificate> result = dataStore.searchCertificatesByFilter(searchParams);

            return result;
        } catch (KLMException e) {
            debug.exit("klmapi", CLASS_NAME, "searchByFilter", "Error searching for certificates: " + e.getMessage());
            throw e;
        } finally {
            debug.exit("klmapi", CLASS_NAME, "searchByFilter()");
        }
    }


    @Override
    public int countDevicesReferencingCert
        (KLMUserSession user, KLMCertificate certTemplate)
        throws KLMException {

        debug.entry("klmapi", CLASS_NAME, "countDevicesReferencingCert()");

        // check if the user has permissions to search devices
        authService.checkPermission(user, KLMOperation.CountReference, null);

        try {
            int result = 0;

            String certAlias = certTemplate.getAlias();
            debug.trace("klmapi", CLASS_NAME, "countDevicesReferencingCert", "certUUID: " + certAlias);

            int deviceTypeId = certTemplate.getDeviceType();
            debug.trace("klmapi", CLASS_NAME, "countDevicesReferencingCert", "devTypeID: " + deviceTypeId);


            DataStoreLocal dataStore = APIUtil.getDataStore();
            result = dataStore.countDevicesReferencingCertificate(certAlias, deviceTypeId);
            debug.trace("klmapi", CLASS_NAME, "countDevicesReferencingCert", "result from DAO: " + result);

            return result;
        } catch (KLMException e) {
            debug.exit("klmapi", CLASS_NAME, "countDevicesReferencingCert", "Error searching devices for certificates: " + e.getMessage());
            throw e;
        } finally {
            debug.exit("klmapi", CLASS_NAME, "countDevicesReferencingCert()");
        }
    }

    @Override
    public void createKeyStoreEntryMetaData(String alias, String entryType, String keyStoreName, String usage) throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "createKeyStoreEntryMetaData");
    }

    private KLMTemplate[] getPrivateKeyTemplates(String usage) throws KLMException {
        APIUtil.validatePrivateKeyUsage(usage);
        KLMTemplate[] templates = new KLMTemplate[2];
        TemplateService templateService = ServiceFactory.getTemplateService();
        templates[0] = (KLMKeyTemplate)templateService.getTemplate("KLM_KEY_METADATA_DEFAULTS");
        templates[1] = (KLMCertificateTemplate)templateService.getTemplate("KLM_CERTIFICATE_METADATA_DEFAULTS");
        return templates;
    }
}
