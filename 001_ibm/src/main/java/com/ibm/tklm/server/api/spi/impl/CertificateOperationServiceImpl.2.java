package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.CertificateAttachedToDeviceException;
import com.ibm.tklm.common.exception.db.dao.KeyAttachedToDeviceException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KLMResource;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi;
import com.ibm.tklm.server.db.daokmip.KmipEntityInterface;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class CertificateOperationServiceImpl extends CertificateOperationServiceSpi {

    private static final String CLASS_NAME = CertificateOperationServiceImpl.class.getName();
    private static KMSDebug debug = APIUtil.getDebug();
    private static PropertyResource pr = new PropertyResource("com.ibm.tklm.messages.");
    private AuthorizationService authService;

    @Override
    public void destroyCertificate(KLMUserSession user, KLMCertificate cert)
            throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "destroyCertificate(KLMCertificate) + " + cert);
        String certAlias = cert.getAlias();
        String keyStoreName = cert.getKeyStoreName();

        // Both alias and keystore name are required. The failure is audited before the exception
        // is thrown, so a rejected request still leaves an audit record.
        if (certAlias == null || keyStoreName == null) {
            KLMException ex = new KLMException("CTGKM0580E");
            auditFailure("removeKeyStoreEntry", certAlias, keyStoreName, pr.getString("CTGKM0580E"));
            throw ex;
        }

        // The alias is lowercased before the lookup and before every later compare, delete and
        // audit call, so stored aliases are expected in lower case.
        certAlias = certAlias.toLowerCase();
        // lookup the certificate by alias name and keystore name
        KLMCertificate klmCert = APIUtil.getDataStore().lookupCertificateByAlias(certAlias, keyStoreName);

        APIUtil.getDataStore().getKeyStoreMeta(keyStoreName);

        if (klmCert == null) {
            debug.trace("klmapi", CLASS_NAME, "destroyCertificate", "Cannot find the certificate to be destroyed in database");
            // The accessible resources are fetched even though the certificate was not found, so a
            // missing certificate still goes through the authorization service before the
            // not-found error.
            authService.getAccessibleResources(user, KLMOperation.Certificate_Delete);
            KLMException ex = new KLMException("CTGKM0567E", new Object[]{certAlias});
            auditFailure("removeKeyStoreEntry", certAlias, keyStoreName, pr.getString("CTGKM0567E"));
            throw ex;
        }

        List<Integer> devTypeInt = klmCert.getDeviceTypes();
        KLMDeviceType dType = new KLMDeviceType();
        // A certificate with exactly one device type is checked against that type alone. An empty
        // list falls into the loop below, which then runs zero times and checks nothing.
        if (devTypeInt.size() == 1) {
            dType.setInstanceId(devTypeInt.get(0));
            KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
            authService.checkPermission(user, KLMOperation.Certificate_Delete, dtypeObj);
        } else {
            for (int i = 0; i < devTypeInt.size(); i++) {
                // With several device types, the aliases list is indexed in parallel with the
                // device types, and only the entry whose alias equals the lowercased alias is
                // checked. If no alias matches, no permission check runs on this path.
                if (klmCert.getAliases().get(i).equals(certAlias)) {
                    dType.setInstanceId(devTypeInt.get(i));
                    KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
                    authService.checkPermission(user, KLMOperation.Certificate_Delete, dtypeObj);
                    break;
                }
            }
        }

        // acquire locks: write lock on certificate/key object, read lock on BR, config and device.
        debug.trace("KLMLOCKS", CLASS_NAME, "destroyCertificate", "acquire locks");
        // Locks are taken only after the existence and permission checks, so a missing certificate
        // or a refused user never holds them. The release at the finally below lists the same four
        // locks in reverse order, and the two lists must stay in step.
        KLMLock.tryLocks(KLMLock.backupRestoreReadLock, KLMLock.configReadLock, KLMLock.deviceReadLock, KLMLock.keyCertWriteLock);
        try {
            Properties devGrpProps = APIUtil.getDataStore().getDeviceTypeAttributes(klmCert.getDeviceType());
            ConfigServiceImpl cfgSvc = new ConfigServiceImpl();

            String sysDefCertAlias = devGrpProps.getProperty("drive.default.alias1");
            String sysPartnerCertAlias = devGrpProps.getProperty("drive.default.alias2");
            String sslCertAlias = (String) cfgSvc.getConfigEntry("config.keystore.ssl.certalias");
            String spikeCertAlias = (String) cfgSvc.getConfigEntry("config.keystore.IKEV2SERVER.certalias");

            // The drive default and partner aliases come from the certificate's own device type
            // attributes. Deleting either one is refused with CTGKM0760E before anything is
            // removed.
            if (certAlias.equalsIgnoreCase(sysDefCertAlias)
                    || certAlias.equalsIgnoreCase(sysPartnerCertAlias)) {
                throw new KLMException("CTGKM0760E", new Object[]{certAlias});
            }

            // Certificates named in the SSL and IKEv2 server config entries are refused with a
            // separate message, CTGKM0758E. These checks run under the config read lock, so the
            // config values cannot change mid-check.
            if (certAlias.equalsIgnoreCase(sslCertAlias)
                    || certAlias.equalsIgnoreCase(spikeCertAlias)) {
                throw new KLMException("CTGKM0758E", new Object[]{certAlias});
            }

            // block delete default certificate issued under rollover started scenario.
            KLMDeviceType klmDevType = APIUtil.getDataStore().lookupDeviceType(klmCert.getDeviceType());
            // Only TS3592-family device types are checked for an active system default or partner
            // rollover on this certificate's UUID.
            if(klmDevType.getBaseDeviceFamily() == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()) {
                ConfigServiceImpl configSvc = new ConfigServiceImpl();
                String uuid = klmCert.getUUID();
                String devName = klmDevType.getName();

                if(configSvc.isRollOver("JAG_SYSTEM_DEFAULT_ROLLOVER", uuid, devName) || configSvc.isRollOver("JAG_SYSTEM_PARTNER_ROLLOVER", uuid, devName)) {
                    throw new KLMException("CTGKM1706E", new Object[]{klmCert.getAlias()});
                }
            }

            // remove the certificate from the datastore
            try {

                debug.trace("klmapi", CLASS_NAME, "destroyCertificate",
                        "try to delete cert metadata, cert alias = " + certAlias + ", key store name = " + keyStoreName);
                // The certificate metadata is deleted first. If it is still attached to a device,
                // the method stops here, before any key or material is removed.
                APIUtil.getDataStore().deleteCertificateMeta(certAlias, keyStoreName);
            } catch (CertificateAttachedToDeviceException ec) {
                debug.trace("klmapi", CLASS_NAME, "destroyCertificate", ec);
                auditFailure("removeKeyStoreEntry", certAlias, keyStoreName, ec.getLocalizedMessage());
                throw ec;
            } catch (KeyAttachedToDeviceException ek) {
                debug.trace("klmapi", CLASS_NAME, "destroyCertificate", ek);
                // This key failure is audited through a different helper than the other failures
                // in this method.
                APIUtil.auditKeyMgmtEventFailure(this, "removeKeyStoreEntry", certAlias, keyStoreName, ek.getLocalizedMessage());
                throw ek;
            } catch (TklmDataStoreException te) {
                debug.trace("klmapi", CLASS_NAME, "destroyCertificate", te);
                auditFailure("removeKeyStoreEntry", certAlias, keyStoreName, te.getLocalizedMessage());
                throw te;
            }

            // delete the key meta and associated materials by alias
            try {
                // The key entries found under the same alias and keystore are removed as well.
                // Their UUIDs are read before deleteKeyMeta runs so their material can still be
                // removed afterwards. A null or empty result skips this step.
                KLMKey[] keys = APIUtil.getDataStore().lookupKeyByAlias(certAlias, keyStoreName);
                if (keys != null && keys.length > 0) {
                    debug.trace("klmapi", CLASS_NAME, "destroyCertificate",
                            "try to delete key metadata, key alias = " + certAlias + ", key store name = " + keyStoreName);
                    APIUtil.getDataStore().deleteKeyMeta(certAlias, keyStoreName);

                    DataStoreLocal dataStore = APIUtil.getDataStore();
                    for (int i = 0; i < keys.length; i++) {
                        dataStore.removeKeyMaterial(keys[i].getUUID());
                    }
                }
            } catch (KeyAttachedToDeviceException ek) {
                debug.trace("klmapi", CLASS_NAME, "destroyCertificate", ek);
                APIUtil.auditKeyMgmtEventFailure(this, "removeKeyStoreEntry", certAlias, keyStoreName, ek.getLocalizedMessage());
                throw ek;
            } catch (TklmDataStoreException te) {
                debug.trace("klmapi", CLASS_NAME, "destroyCertificate", te);
                auditFailure("removeKeyStoreEntry", certAlias, keyStoreName, te.getLocalizedMessage());
                throw te;
            }

            //Remove Key Group Entries         
            try {
                deleteKeyGroupEntry(klmCert);  // delete the entry from the key groups if its belongs to any.

            } catch (KLMException ex) {
                debug.trace("klmapi", CLASS_NAME, "destroyCertificate(KLMCertificate)", ex);
                auditFailure("removeKeyStoreEntry", certAlias, keyStoreName, ex.getLocalizedMessage());
                throw ex;
            }

            // remove the certificate material from dstore
            try {
                debug.trace("klmapi", CLASS_NAME, "destroyCertificate", "delete the certificate material from keystore");
                // The certificate material is removed last, after metadata, keys and key group
                // entries are gone. Datastore errors are rethrown as they are, while other
                // KLMExceptions are wrapped in CTGKM0581E.
                APIUtil.getDataStore().removeCertificateMaterial(klmCert.getUUID());
            } catch (TklmDataStoreException ex) {
                debug.trace("klmapi", CLASS_NAME, "destroyCertificate", ex);
                auditFailure("removeKeyStoreEntry", certAlias, keyStoreName, ex.getLocalizedMessage());
                throw ex;
            } catch (KLMException ex) {
                debug.trace("klmapi", CLASS_NAME, "destroyCertificate", ex);
                ex = new KLMException("CTGKM0581E", ex);
                auditFailure("removeKeyStoreEntry", certAlias, keyStoreName, ex.getLocalizedMessage());
                throw ex;
            }
        } finally {
            debug.trace("KLMLOCKS", CLASS_NAME, "destroyCertificate", "release locks");
            KLMLock.unlock(KLMLock.keyCertWriteLock, KLMLock.deviceReadLock, KLMLock.configReadLock, KLMLock.backupRestoreReadLock);
        }
        // Success is audited only after the locks are released, and only when no step threw.
        auditSuccess("removeKeyStoreEntry", certAlias, keyStoreName);

        debug.exit("klmapi", CLASS_NAME, "destroyCertificate(KLMCertificate) " + cert);
    }

    /**
     * This lookup by UUID does no permission check and returns null when there is no match. A null
     * or blank UUID throws CTGKM0525E.
     */
    public KLMCertificate searchCertificate(String UUID)
            throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "searchCertificate", new Object[]{UUID});
        try {
            // throw an exception if the searched credentials not passed in
            if (UUID == null || UUID.trim().length() == 0) {
                throw new KLMException("CTGKM0525E");
            }

            // Search certificate using the unique identification provided. 
            KLMCertificate cert = APIUtil.getKMIPDataStore().getCertificate(UUID, KmipEntityInterface.LOOKUP_TYPE.UUID.name());

            if (cert != null) {
                // If we find a match send the info back.
                return cert;
            } else {
                // Otherwise, report non-match
                debug.trace("klmapi", CLASS_NAME, "searchCertificate", "No matches for uuid=" + UUID);
                return cert;
            }
        } catch (TklmDataStoreException ex) {
            debug.trace("klmapi", CLASS_NAME, "searchCertificate", ex);
            throw ex;
        } finally {
            debug.exit("klmapi", CLASS_NAME, "searchCertificate");
        }
    }

    @Override
    public KLMCertificate searchCertificate(KLMUserSession user, String UUID)
            throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "searchCertificate", new Object[]{UUID});
        try {
            // throw an exception if the searched credentials not passed in
            if (UUID == null || UUID.trim().length() == 0) {
                KLMException ex = new KLMException("CTGKM0525E");
                throw ex;
            }

            // Search certificate using the unique identification provided. 
            KLMCertificate cert = APIUtil.getKMIPDataStore().getCertificate(UUID, KmipEntityInterface.LOOKUP_TYPE.UUID.name());

            if (cert != null) {
                // If we find a match send the info back.
                ArrayList<KLMCertificate> list = new ArrayList<KLMCertificate>();
                list.add(cert);
                Iterator it = list.iterator();
                cert = (KLMCertificate) it.next(); //get the first one
                List<Integer> devTypeInt = cert.getDeviceTypes();
                // A certificate with no device types is checked against DestroyedObj_List with no
                // resource instead of Certificate_List.
                if ((devTypeInt == null) || devTypeInt.isEmpty()) {
                    authService.checkPermission(user, KLMOperation.DestroyedObj_List, null);
                    return cert;
                }
                if (devTypeInt.size() == 1) {
                    KLMDeviceType dType = new KLMDeviceType();
                    dType.setInstanceId(devTypeInt.get(0));
                    KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
                    authService.checkPermission(user, KLMOperation.Certificate_List, dtypeObj);
                } else {
                    List<String> aliases = cert.getAliases();
                    List<String> keyStores = cert.getKeyStoreNames();
                    List<String> keyStoreUuids = cert.getKeyStoreUuids();
                    List<Integer> newDevTypes = new ArrayList<Integer>();
                    List<String> newAliases = new ArrayList<String>();
                    List<String> newKeyStores = new ArrayList<String>();
                    List<String> newKeyStoreUuids = new ArrayList<String>();
                    KLMAuthorizationException authEx = null;

                    // Each device type is checked separately. Refused entries are dropped, and the
                    // alias, keystore name and keystore UUID at the same index are dropped with
                    // them, so the four lists must share one index. For example, with types [A, B]
                    // and access only to B, the returned cert keeps only B's alias, keystore name
                    // and keystore UUID.
                    for (int i = 0; i < devTypeInt.size(); i++) {
                        try{
                            Integer id = devTypeInt.get(i);
                            KLMDeviceType dType = new KLMDeviceType();
                            dType.setInstanceId(id);
                            KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
                            authService.checkPermission(user, KLMOperation.Certificate_List, dtypeObj);
                            newDevTypes.add(id);
                            newAliases.add(aliases.get(i));
                            newKeyStores.add(keyStores.get(i));
                            newKeyStoreUuids.add(keyStoreUuids.get(i));
                        } catch (KLMAuthorizationException ae) {
                            debug.trace("klmapi", CLASS_NAME, "searchCertificate(KLMUserSession, String)", ae);
                            authEx = ae;
                        }
                    }
                    // The certificate is refused only if every device type was refused, and then
                    // the last authorization error is thrown.
                    if(newDevTypes.isEmpty()) throw authEx;

                    // These setters change the found certificate object itself before it is
                    // returned.
                    cert.setAliases(newAliases);
                    cert.setDeviceTypes(newDevTypes);
                    cert.setKeyStoreNames(newKeyStores);
                    cert.setKeyStoreUuids(newKeyStoreUuids);
                }
            } else {
                // Otherwise, report non-match
                debug.trace("klmapi", CLASS_NAME, "searchCertificate", "No matches for uuid=" + UUID);
                // On no match the accessible resources are still fetched, and null is returned.
                authService.getAccessibleResources(user, KLMOperation.Certificate_List);
            }
            return cert;
        } catch (KLMAuthorizationException ae) {
            throw ae;
        } catch (TklmDataStoreException ex) {
            debug.trace("klmapi", CLASS_NAME, "searchCertificate", ex);
            authService.getAccessibleResources(user, KLMOperation.Certificate_List);
            throw ex;
        } finally {
            debug.exit("klmapi", CLASS_NAME, "searchCertificate");
        }
    }

    /**
     * Internal method. Search for a certificate by its alias in the given
     * keystore.
     *
     * @param certAlias The alias
     * @param keystore The keystore
     * @return The certificate found, or null if there is none
     * @throws KLMException
     */
    public KLMCertificate searchCertificate(String certAlias, KLMKeyStore keystore)
            throws KLMException {
        // The keystore is resolved before the entry trace, so a missing keystore throws CTGKM0558E
        // with no entry or exit trace. Lookups use the resolved store's name, not the name on the
        // argument.
        KLMKeyStore klmStore = APIUtil.getKeyStore(APIUtil.getDataStore(), keystore);
        if (klmStore == null) {
            throw new KLMException("CTGKM0558E", new Object[]{keystore.getKeyStoreName()});
        }

        String keyStoreName = klmStore.getKeyStoreName();

        debug.entry("klmapi", CLASS_NAME, "searchCertificate", new Object[]{certAlias, keyStoreName});
        try {
            // throw an exception if the searched credentials not passed in
            if (certAlias == null || certAlias.trim().length() == 0 || keyStoreName == null || keyStoreName.trim().length() == 0) {
                throw new KLMException("CTGKM0525E");
            }

            // Search certificate using the alias and keystore name provided. 
            KLMCertificate cert = APIUtil.getDataStore().lookupCertificateByAlias(certAlias, keyStoreName);


            if (cert != null) {
                // If we find a match send the info back.
                return cert;
            } else {
                // Otherwise, report non-match
                debug.trace("klmapi", CLASS_NAME, "searchCertificate", "No matches for alias=" + certAlias + ", keyStoreName=" + keyStoreName);
            }
            return cert;
        } catch (TklmDataStoreException e) {
            debug.trace("klmapi", CLASS_NAME, "searchCertificate", e);
            throw e;
        } finally {
            debug.exit("klmapi", CLASS_NAME, "searchCertificate");
        }
    }

    @Override
    public KLMCertificate searchCertificate(KLMUserSession user, String certAlias, KLMKeyStore keystore)
            throws KLMException {
        KLMKeyStore klmStore = APIUtil.getKeyStore(APIUtil.getDataStore(), keystore);
        if (klmStore == null) {
            throw new KLMException("CTGKM0558E", new Object[]{keystore.getKeyStoreName()});
        }

        String keyStoreName = klmStore.getKeyStoreName();

        debug.entry("klmapi", CLASS_NAME, "searchCertificate", new Object[]{certAlias, keyStoreName});
        try {
            // throw an exception if the searched credentials not passed in
            if (certAlias == null || certAlias.trim().length() == 0 || keyStoreName == null || keyStoreName.trim().length() == 0) {
                throw new KLMException("CTGKM0525E");
            }

            // Search certificate using the alias and keystore name provided
            KLMCertificate cert = APIUtil.getDataStore().lookupCertificateByAlias(certAlias, keyStoreName);
            if (cert == null) {
                // report non-match
                debug.trace("klmapi", CLASS_NAME, "searchCertificate", "No matches for alias=" + certAlias + ", keyStoreName=" + keyStoreName);
                // On no match the accessible resources are still fetched, and null is returned.
                authService.getAccessibleResources(user, KLMOperation.Certificate_List);
            }
            if (cert != null) {
                // Only the certificate's single device type is checked here, while the UUID search
                // checks every entry in the device types list.
                int devTypeInt = cert.getDeviceType();
                KLMDeviceType dType = new KLMDeviceType();
                dType.setInstanceId(devTypeInt);
                KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
                authService.checkPermission(user, KLMOperation.Certificate_List, dtypeObj);
            }
            return cert;
        } catch (TklmDataStoreException e) {
            debug.trace("klmapi", CLASS_NAME, "searchCertificate", e);
            authService.getAccessibleResources(user, KLMOperation.Certificate_List);
            throw e;
        } finally {
            debug.exit("klmapi", CLASS_NAME, "searchCertificate");
        }
    }

    /**
     * Internal method. Search for certificate by given certificate values stored
     * in database. The criteria is specified with certificate template
     *
     * @param template The certificate values contained in a certificate
     * @return A collection of certificates found
     * @throws KLMException
     */
    public Collection<KLMCertificate> searchCertificates(KLMCertificate template)
            throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "searchCertificates");
        try {
            // Search certificate using the unique certificate object type provided. 
            List<Integer> deviceInputTypeList = template.getDeviceTypes();
            // A null device type list is left null. Otherwise it is converted with
            // getDeviceTypeIntList and written back into the caller's template.
            if (deviceInputTypeList != null) {
                deviceInputTypeList = APIUtil.getDeviceTypeIntList(deviceInputTypeList);
                template.setDeviceTypes(deviceInputTypeList);
            }

            Collection<KLMCertificate> result = APIUtil.getDataStore().searchCertificatesMeta(template);

            // A null datastore result becomes an empty list, so this method never returns null.
            if (result == null) {
                result = new ArrayList<KLMCertificate>(0);
            }
            return result;
        } catch (TklmDataStoreException e) {
            debug.trace("klmapi", CLASS_NAME, "searchCertificates", e);
            throw e;
        } finally {
            debug.exit("klmapi", CLASS_NAME, "searchCertificates");
        }
    }

    @Override
    public Collection<KLMCertificate> searchCertificates(
            KLMUserSession user, KLMCertificate template) throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "searchCertificates");
        try {
            // Search certificate using the unique certificate object type provided. 
            List<Integer> deviceInputTypeList = template.getDeviceTypes();
            // With no device types given, the search is limited to every device type the user may
            // list, and the template is changed to carry them. Every accessible resource must be a
            // KLMDeviceTypeObject, or the cast fails.
            if ((deviceInputTypeList == null) || deviceInputTypeList.isEmpty()) {
                Collection<KLMResource> res = authService.getAccessibleResources(user, KLMOperation.Certificate_List);
                if ((res == null) || res.isEmpty()) {
                    // Here null is returned, not an empty collection, when the user has no
                    // accessible resources. Callers must handle both null and empty.
                    return null;
                }

                debug.trace("klmapi", CLASS_NAME, "searchCertificates", "accessible resources:");
                Iterator it = res.iterator();
                while (it.hasNext()) {
                    KLMDeviceTypeObject dTypeObj = (KLMDeviceTypeObject) it.next();
                    KLMDeviceType dType = dTypeObj.getDeviceType();
                    debug.trace("klmapi", CLASS_NAME, "searchCertificates", dType.toString());
                    // An empty input list is reused and filled in place, while a null one is
                    // replaced with a new list.
                    if (deviceInputTypeList == null) {
                        deviceInputTypeList = new ArrayList<Integer>();
                    }
                    deviceInputTypeList.add(dType.getInstanceId());
                }
            } else {
                Iterator it = deviceInputTypeList.iterator();
                while (it.hasNext()) {
                    Integer deviceTypeId = (Integer) it.next();
                    debug.trace("klmapi", CLASS_NAME, "searchCertificates", "get device type id=" + deviceTypeId);
                    // Null ids in a caller-supplied list skip the permission check but stay in the
                    // list that is passed on to getDeviceTypeIntList.
                    if (deviceTypeId != null) {
                        KLMDeviceType dType = new KLMDeviceType();
                        dType.setInstanceId(deviceTypeId);
                        KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
                        authService.checkPermission(user, KLMOperation.Certificate_List, dtypeObj);
                    }
                }
            }
            deviceInputTypeList = APIUtil.getDeviceTypeIntList(deviceInputTypeList);
            template.setDeviceTypes(deviceInputTypeList);
            debug.trace("klmapi", CLASS_NAME, "searchCertificates", "call searchCertificatesMeta with "
                    + template + ", device types in template is " + template.getDeviceTypes());

            // This search passes a second null argument, unlike the overload without a session.
            Collection<KLMCertificate> result = APIUtil.getDataStore().searchCertificatesMeta(template, null);

            // As in the overload without a session, a null result becomes an empty list, but the
            // early return above can still give null.
            if (result == null) {
                result = new ArrayList<KLMCertificate>(0);
            }
            return result;
        } catch (TklmDataStoreException e) {
            debug.trace("klmapi", CLASS_NAME, "searchCertificates", e);
            throw e;
        } finally {
            debug.exit("klmapi", CLASS_NAME, "searchCertificates");
        }
    }
}
