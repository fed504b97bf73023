package com.ibm.tklm.server.api.spi.impl;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KLMResource;
import com.ibm.tklm.server.api.lock.KLMLock;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CertificateOperationServiceImpl extends CertificateOperationServiceSpi {
    private static final String CLASS_NAME = CertificateOperationServiceImpl.class.getName();
    private static KMSDebug debug = APIUtil.getDebug();
    private static PropertyResource pr = new PropertyResource("com.ibm.tklm.messages.");
    private AuthorizationService authService;

    /**
     * Returns collection containing all certificates matching input template as 
     * a filter.
     * 
     * @param user The {@link KLMUserSession} instance containing information 
     *        about user
     * @param template The {@link KLMCertificate} instance to be used as a filter
     * @param offset The number of items the results start from
     * @param count The number of returned results
     *        
     * @return a collection of certificates as defined by the input template,
     *         or null if the user has no accessible resources
     * 
     * @throws KLMException
     */
    @Override
    public Collection<KLMCertificate> searchCertificates(KLMUserSession user, KLMCertificate template,
            int offset, int count) throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "searchCertificates");
        
        try {
            
            // With explicit device types, permission is checked on each one, and any denial stops
            // the search. With none given, the search is limited to the types the user may list.
            List<Integer> deviceInputTypeList = template.getDeviceTypes();
            if (deviceInputTypeList != null && !deviceInputTypeList.isEmpty()) {
                Iterator<Integer> it = deviceInputTypeList.iterator();
                while (it.hasNext()) {
                    Integer deviceTypeId = it.next();
                    debug.trace("klmapi", CLASS_NAME, "searchCertificates",
                    "get device type id="+deviceTypeId);
                    if (deviceTypeId != null) {
                        KLMDeviceType dType = new KLMDeviceType();
                        dType.setInstanceId(deviceTypeId);
                        KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
                        authService.checkPermission(user, KLMOperation.Certificate_List, dtypeObj);
                    }
                }
            } else {
                Collection<KLMResource> res = authService.getAccessibleResources(user, KLMOperation.Certificate_List);
                if (res == null || res.isEmpty()) {
                    // This returns null, not an empty list, when the user has no accessible device
                    // types. An empty datastore result becomes an empty list instead.
                    return null;
                } else {
                    debug.trace("klmapi", CLASS_NAME, "searchCertificates",
                    "accessible resources:");
                    Iterator<KLMResource> it = res.iterator();
                    while (it.hasNext()) {
                        KLMDeviceTypeObject dTypeObj = (KLMDeviceTypeObject) it.next();
                        KLMDeviceType dType = dTypeObj.getDeviceType();
                        debug.trace("klmapi", CLASS_NAME, "searchCertificates", dType.toString());
                        if (deviceInputTypeList == null){
                            deviceInputTypeList = new ArrayList<Integer>();
                        }
                        // The list may be the template's own empty list, so the accessible types
                        // are appended to it in place.
                        deviceInputTypeList.add(dType.getInstanceId());
                    }
                }
            }
            
            // The list is normalized by APIUtil before it replaces the template's device types.
            // This changes the caller's template.
            deviceInputTypeList = APIUtil.getDeviceTypeIntList(deviceInputTypeList);
            
            template.setDeviceTypes(deviceInputTypeList);
            debug.trace("klmapi", CLASS_NAME, "searchCertificates", "call searchCertificatesMeta with "
                    + template + ", device types in template is "+template.getDeviceTypes());
            Collection<KLMCertificate> result = APIUtil.getDataStore().searchCertificatesMeta(template, null,
                    offset, count);
            if (result == null) {
                result = new ArrayList<KLMCertificate>(0);
            }
            
            return result;
        } catch (TklmDataStoreException ex) {
            debug.trace("klmapi", CLASS_NAME, "searchCertificates", ex);
            throw ex;
        } finally {
            debug.exit("klmapi", CLASS_NAME, "searchCertificates");
        }
    }
    
    @Override
    public Collection<KLMCertificate> searchCertificates(KLMUserSession user, KLMCertificate template,
            int offset, int count, String sortCol, Map<String,String> filters, boolean needCount, CountHolder cntHolder)
    throws KLMException {
        
        debug.entry("klmapi", CLASS_NAME, "searchCertificates");
        
        try {
            
            // The access rules match the paged search above. Filtering, sorting and counting are
            // left to the data store through cntHolder.
            List<Integer> deviceInputTypeList = template.getDeviceTypes();
            if (deviceInputTypeList != null && !deviceInputTypeList.isEmpty()) {
                Iterator<Integer> it = deviceInputTypeList.iterator();
                while (it.hasNext()) {
                    Integer deviceTypeId = it.next();
                    debug.trace("klmapi", CLASS_NAME, "searchCertificates",
                    "get device type id="+deviceTypeId);
                    if (deviceTypeId != null) {
                        KLMDeviceType dType = new KLMDeviceType();
                        dType.setInstanceId(deviceTypeId);
                        KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
                        authService.checkPermission(user, KLMOperation.Certificate_List, dtypeObj);
                    }
                }
            } else {
                Collection<KLMResource> res = authService.getAccessibleResources(user, KLMOperation.Certificate_List);
                if (res == null || res.isEmpty()) {
                    // cntHolder is not filled when null is returned here.
                    return null;
                } else {
                    debug.trace("klmapi", CLASS_NAME, "searchCertificates",
                    "accessible resources:");
                    Iterator<KLMResource> it = res.iterator();
                    while (it.hasNext()) {
                        KLMDeviceTypeObject dTypeObj = (KLMDeviceTypeObject) it.next();
                        KLMDeviceType dType = dTypeObj.getDeviceType();
                        debug.trace("klmapi", CLASS_NAME, "searchCertificates", dType.toString());
                        if (deviceInputTypeList == null){
                            deviceInputTypeList = new ArrayList<Integer>();
                        }
                        deviceInputTypeList.add(dType.getInstanceId());
                    }
                }
            }
            
            deviceInputTypeList = APIUtil.getDeviceTypeIntList(deviceInputTypeList);
            
            template.setDeviceTypes(deviceInputTypeList);
            debug.trace("klmapi", CLASS_NAME, "searchCertificates", "call searchCertificatesMeta with "
                    + template + ", device types in template is "+template.getDeviceTypes());
            Collection<KLMCertificate> result = APIUtil.getDataStore().searchCertificatesMeta(template, null,
                    offset, count, sortCol, filters, needCount, cntHolder);
            
            if (result == null) {
                result = new ArrayList<KLMCertificate>(0);
            }
            
            return result;
        } catch (TklmDataStoreException ex) {
            debug.trace("klmapi", CLASS_NAME, "searchCertificates", ex);
            throw ex;
        } finally {
            debug.exit("klmapi", CLASS_NAME, "searchCertificates");
        }
        
    }

    @Override
    public void updateCertificate(KLMUserSession user, String uuid, KLMCertificate certAttrs) throws KLMException {
        debug.entry("klmapi", CLASS_NAME, "updateCertificate(KLMUserSession, String, certAttrs)");
        // A null attribute set is a no-op. The debug exit and audit are skipped.
        if (certAttrs == null) {
            return;
        }
        
        KLMCertificate oldCert = null;
        try{
            oldCert = searchCertificate(uuid);
        }catch(KLMException ex){
            // This call only makes the authorization service run for this user before the lookup
            // error is rethrown. Its result is discarded.
            authService.getAccessibleResources(user,  KLMOperation.Certificate_List);
            throw ex;
        }
        
        if (oldCert == null || 
                oldCert.getState() == KeyState.DESTROYED || 
                oldCert.getState() == KeyState.DESTROYED_COMPROMISED) {
            KLMException ex = new KLMException(pr.getString("CTGKM0530E"));
            auditFailure("modifyCertificateMetaData", uuid, null, ex);
            throw ex;
        }

        debug.trace("klmapi", CLASS_NAME, "updateCertificate",
                "Found a certificate in database: " + oldCert);
        
        // check if allow to operate on this certificate
        List<Integer> deviceTypeInt = oldCert.getDeviceTypes();
        // A certificate can belong to several device types. With none or more than one, permission
        // on any single type is enough. With none, the loop never runs, authEx stays null and the
        // throw below raises a NullPointerException instead of an authorization error.
        if (deviceTypeInt.size()!=1){
            boolean hasPermission = false;
            // check whether has access any one of base family one by one
            KLMAuthorizationException authEx = null;
            for (int i=0; i<deviceTypeInt.size(); i++){
                try{
                    KLMDeviceType dType = new KLMDeviceType();
                    dType.setInstanceId(deviceTypeInt.get(i));
                    KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
                    authService.checkPermission(user, KLMOperation.Certificate_Update, dtypeObj);
                }catch(KLMAuthorizationException ex){
                    authEx = ex;
                    continue;
                }
                hasPermission = true;
                break;
            }
            if (!hasPermission){
                // authEx holds the last denial seen, so the caller gets the error for the final
                // device type tried.
                throw authEx;
            }
            
        }else{
            KLMDeviceType dType = new KLMDeviceType();
            dType.setInstanceId(deviceTypeInt.get(0));
            KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
            authService.checkPermission(user, KLMOperation.Certificate_Update, dtypeObj);
        }
        
        // -1 means the device type is left unchanged. Otherwise the user also needs update
        // permission on the target type, in addition to the current one.
        if (certAttrs.getDeviceType() != -1) {
            // check if allow to update certificate to this new base family
            debug.trace("klmapi", CLASS_NAME, "updateCertificate(KLMUserSession, String, KLMCertificate)", "update device type of the certificate to be "+certAttrs.getDeviceTypes());
            KLMDeviceType dType = new KLMDeviceType();
            dType.setInstanceId(certAttrs.getDeviceType());
            KLMDeviceTypeObject dtypeObj = new KLMDeviceTypeObject(dType);
            authService.checkPermission(user, KLMOperation.Certificate_Update, dtypeObj);
        }
        
        KLMCertificate certTemplate = new KLMCertificate();
        
		// A version of -1 means none was supplied, so the stored version is copied into the
		// template and merge does not lose it.
		if (certAttrs.getVersion() != -1) {
			debug.trace("klmapi", CLASS_NAME, "updateCertificate(KLMUserSession, String, KLMCertificate)", "get certAttrs version not -1");
			certTemplate.setVersion(certAttrs.getVersion());
		} else {
			certTemplate.setVersion(oldCert.getVersion());
		}

        if (certAttrs.getDescription() != null) {
            certTemplate.setDescription(certAttrs.getDescription());
        }

        Date currentDate = new Date();
        
        boolean compromised = false;

        int trusted = certAttrs.getTrusted();

        
        Date compromiseDate = certAttrs.getCompromiseDate();
        // A compromise date may not lie in the future. Once set, compromised stays true even when
        // this request gives no new date.
        if (compromiseDate != null) {
            if (compromiseDate.after(currentDate)) {
                throw new KLMException(pr.getString("CTGKM0532E"));
            }
            certTemplate.setCompromiseDate(compromiseDate);
            compromised = true;
        }else if(oldCert.getCompromiseDate()!=null){
            compromised = true;
        }

        //------
        // Do some activate, deactivate and destroy date checking
        //------
        //All 4 active, pre-active, retire and destroy dates must be in order
        //  (pre-) activation <= retirement <= destroy 
        boolean resetActivation = false;
        boolean resetRetirement = false;
        boolean resetDestroy = false;

        Date activationDate = null;
        Date expirationDate = null;
        Date retirementDate = null;
        Date destroyDate = null;

        activationDate = certAttrs.getActivationDate();
        if (activationDate != null) {
            certTemplate.setActivationDate(activationDate);
            resetActivation = true;
        } else {
            activationDate = oldCert.getActivationDate();
        }

        // expirationDate and the retirement fallback below both read the stored deactivation date,
        // so the order check compares the new retirement date against the old one.
        expirationDate = oldCert.getDeactivationDate();

        retirementDate = certAttrs.getDeactivationDate();
        if (retirementDate != null) {
            certTemplate.setDeactivationDate(retirementDate);
            resetRetirement = true;
        } else {
            retirementDate = oldCert.getDeactivationDate();
        }

        destroyDate = certAttrs.getDestroyDate();
        if (destroyDate != null) {
            certTemplate.setDestroyDate(destroyDate);
            resetDestroy = true;
        } else {
            destroyDate = oldCert.getDestroyDate();
        }

        // The order check and the past-date checks run only when at least one of the three dates
        // is being changed. Unchanged dates fall back to the stored values, so a single new date
        // is checked against the others.
        if (resetActivation || resetRetirement || resetDestroy) {
            if (!datesInOrder(activationDate, expirationDate, retirementDate,
                    destroyDate)) {
                debug.trace("klmapi", CLASS_NAME,
                        "updateCertificate(KLMUserSession, String, KLMCertificate)",
                        "dates are not in order");
                throw new KLMException(pr.getString("CTGKM0533E"));
            } else {
                debug.trace("klmapi", CLASS_NAME,
                        "updateCertificate(KLMUserSession, String, KLMCertificate)",
                        "dates are in order");
                //A date that has already passed can not be changed
                if (resetActivation){
                    // A stored date that has already passed cannot be replaced. For example, if
                    // the stored activation date is yesterday, any new activation date is
                    // rejected, even a later one that is still in order.
                    if (oldCert.getActivationDate()!=null &&
                            oldCert.getActivationDate().before(currentDate)){
                        throw new KLMException(pr.getString("CTGKM0534E") + 
                                " " + oldCert.getActivationDate());
                    }
                }
                if (resetRetirement){
                    if (oldCert.getDeactivationDate()!=null &&
                            oldCert.getDeactivationDate().before(currentDate)){
                        throw new KLMException(pr.getString("CTGKM0535E") +
                                " " + oldCert.getDeactivationDate());
                    }
                }
                if (resetDestroy){
                    if (oldCert.getDestroyDate()!=null &&
                            oldCert.getDestroyDate().before(currentDate)){
                        throw new KLMException(pr.getString("CTGKM0536E") +
                                " " + oldCert.getDestroyDate());
                    }
                }
            }
        }

        
        
        certTemplate.setNotify(certAttrs.getNotify());

        
        if (certAttrs.getDeviceTypes() != null) {
            certTemplate.setDeviceTypes(certAttrs.getDeviceTypes());
        }
        
        
        // merge copies the requested changes into oldCert, so the state and device-type reads
        // below reflect the updated certificate.
        oldCert.merge(certTemplate);

        int state = oldCert.getState();
        if ((state != KeyState.ACTIVE) &&
            (state != KeyState.PREACTIVE) &&
            (trusted == KLMCertificate.TRUSTED.intValue())) {
            throw new KLMException("CTGKM0753E");
        }
        certTemplate.setTrusted(trusted);
        int devTypeSrc = oldCert.getDeviceType();
        int devTypeDst = certAttrs.getDeviceType();
        
      //LOCK: locks for the certificate only
    	debug.trace("KLMLOCKS", CLASS_NAME, "updateCertificate", "acquire locks");
    	// All three locks are taken before the move check and the write, so the device-type checks
    	// and the update see the same data. The unlock in the finally block releases them in the
    	// reverse order.
    	KLMLock.tryLocks(new KLMLock[]{KLMLock.backupRestoreReadLock, KLMLock.deviceReadLock, KLMLock.keyCertWriteLock});    	

		try {
	        // A move is validated only when the target differs from the source. Equal types skip
	        // validation.
	        if (devTypeDst != -1) { // check if it is moving cert
	            if (devTypeSrc == devTypeDst) { //No change
	            } else {
	            	validateCertMove(user,oldCert,devTypeDst);
	            }
	        }
	
	        try {
	        	// A write failure is audited under the alias and keystore, unlike the lookup
	        	// failure above, which is audited under the uuid.
	        	updateCert(uuid, certTemplate);
	        } catch (KLMException ex) {
	            auditFailure("modifyCertificateMetaData", oldCert.getAlias(),
	                        oldCert.getKeyStoreName(), ex);
	            throw ex;
	        }
		} finally {
			debug.trace("KLMLOCKS", CLASS_NAME, "updateCertificate", "release locks");
			KLMLock.unlock(new KLMLock[]{KLMLock.keyCertWriteLock, KLMLock.deviceReadLock, KLMLock.backupRestoreReadLock});			
		}
        
        auditSuccess("modifyCertificateMetaData", oldCert.getAlias(),
                    oldCert.getKeyStoreName());
        debug.exit("klmapi", CLASS_NAME, "updateCertificate(KLMUserSession, String, KLMCertificate)");
    }
    
    /**
     * This rejects moving a certificate out of CONFLICTED or any SSL-like type, and moving it
     * across base families. The one exception is UNKNOWN, which may move only to DS8K, TS3592 or
     * SSL. For TS3592 the certificate also must not be a default drive alias, referenced by a
     * device, or part of a rollover.
     */
    private void validateCertMove(KLMUserSession user,KLMCertificate cert,int deviceTypeTarg) throws KLMException{
    	debug.entry("klmapi", CLASS_NAME, "validateCertMove");
    	int deviceType = cert.getDeviceType();
	    DataStoreLocal dataStore = APIUtil.getDataStore();
	    KLMDeviceType devTypeSrc = dataStore.lookupDeviceType(deviceType);
	    debug.trace("klmapi", CLASS_NAME, "validateCertMove", "Source Devtype:"+(devTypeSrc != null ? devTypeSrc.getName() : null));
	    KLMDeviceType devTypeTarg = dataStore.lookupDeviceType(deviceTypeTarg);
	    debug.trace("klmapi", CLASS_NAME, "validateCertMove", "Target Devtype:"+(devTypeTarg != null ? devTypeTarg.getName() : null));
	    int baseFamily= -1;
	    int devTypeInt = -1;
	    // If either device type is missing from the data store, the checks are skipped and the
	    // CTGKM0630E error below is thrown.
	    if(devTypeSrc!=null && devTypeTarg!=null){
	    	baseFamily = devTypeSrc.getBaseDeviceFamily();
	    	devTypeInt = devTypeSrc.getInstanceId();
		    //Check if types are equal
	    	if (devTypeSrc.getInstanceId() == devTypeTarg.getInstanceId()) {
	    		return; //Nothing to change
	    	}
	    	//Throw exception if source is CONFLICTED
	    	if (devTypeSrc.getInstanceId() == KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal()) {
	    		throw new KLMException("CTGKM1158E", new Object[] {cert.getAlias()});
	    	}
	    	//For UNKNOWN can only move to DS8K, TS3592, or SSL
	    	if (devTypeSrc.getInstanceId() == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) {
	    		if ((devTypeTarg.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.DS8K.ordinal()) &&
	    				(devTypeTarg.getBaseDeviceFamily() != KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()) &&
	    				(devTypeTarg.getInstanceId() != KLMDeviceType.DefaultDeviceType.SSL.ordinal())) {
	    			throw new KLMException("CTGKM1159E", new Object[] {
	    					KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName(),
	    					KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName(),
	    					KLMDeviceType.DefaultDeviceType.SSL.getDeviceTypeName()});	    			
	    		}
	    	}
	    	//SSL : Check if source device type is SSL 
	    	if(devTypeSrc.getInstanceId()== KLMDeviceType.DefaultDeviceType.SSL.ordinal()
	    			|| devTypeSrc.getInstanceId()== KLMDeviceType.DefaultDeviceType.SSLClient.ordinal() 
	    			|| devTypeSrc.getInstanceId()== KLMDeviceType.DefaultDeviceType.SYSLOG.ordinal()
	    			|| devTypeSrc.getInstanceId()== KLMDeviceType.DefaultDeviceType.SPIKE.ordinal()
	    			|| devTypeSrc.getInstanceId()== KLMDeviceType.DefaultDeviceType.SPIKEClient.ordinal() ){
			    throw new KLMException("CTGKM1152E");
	    	}

		    //Check if source and destination base family are equal
		    //But don't do the check for the UNKNOWN type
		    //  (disregard the base family attribute).
		    if ((devTypeSrc.getBaseDeviceFamily() != devTypeTarg.getBaseDeviceFamily()) &&
		    		(devTypeSrc.getInstanceId() != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal())){
			    throw new KLMException("CTGKM1129E");
		    }
		    
		    // baseFamily is the source family. After the check above it equals the target family,
		    // except when the source is UNKNOWN.
		    if (baseFamily == KLMDeviceType.BaseDeviceFamily.DS8K.ordinal()){
			    //Nothing to be checked for DS8000
			    return;
		    }else if (baseFamily == KLMDeviceType.BaseDeviceFamily.LTO.ordinal()){
		    	//Nothing to be checked here yet
		    	return;
		    } else if (baseFamily == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal()){
		    	debug.trace("klmapi", CLASS_NAME, "validateCertMove", "Validating 3592 type cert move");
		    	debug.trace("klmapi", CLASS_NAME, "validateCertMove", "DevType: "+devTypeSrc.toString());
		    	//Check if cert is currently assigned to a drive pool
			    Properties devTypeProps = devTypeSrc.getExtendedProperties();		    
			    String alias1 = null;
			    String alias2 = null;
			    
			    if (devTypeProps!=null && !devTypeProps.isEmpty()){
				    alias1 = devTypeProps.getProperty("drive.default.alias1");
				    debug.trace("klmapi", CLASS_NAME, "validateCertMove", "drive.default.alias1:"+alias1);
				    alias2 = devTypeProps.getProperty("drive.default.alias2");
				    debug.trace("klmapi", CLASS_NAME, "validateCertMove", "drive.default.alias2:"+alias2);
			    }else{
			    	debug.trace("klmapi", CLASS_NAME, "validateCertMove", "extended properties are null");
			    }
			    // The aliases are compared case-insensitively, so a default alias matching the
			    // certificate in any letter case blocks the move.
			    if(alias1!=null && alias1.equalsIgnoreCase(cert.getAlias())){
			    	throw new KLMException("CTGKM1125E");
			    }else if(alias2!=null && alias2.equalsIgnoreCase(cert.getAlias())){
			    	throw new KLMException("CTGKM1126E");
			    }else{
		    		//Check if cert is currently assigned to a device/drive
			    	debug.trace("klmapi", CLASS_NAME, "validateCertMove", "Checking number of associated devices.");
			    	int count = countDevicesReferencingCert(user, cert);
				    
				    if(count>0){
				    	debug.trace("klmapi", CLASS_NAME, "validateCertMove", "Number of associated devices: " + count);
					    throw new KLMException("CTGKM1127E");
				    }

				    //Check if cert is currently involved in a system level default and/or partner rollover operation. 
				    ConfigServiceImpl configSvc = new ConfigServiceImpl();
				    String uuid = cert.getUUID();
				    String devName = devTypeSrc.getName();
				    if (configSvc.isRollOver("JAG_SYSTEM_DEFAULT_ROLLOVER", uuid, devName) ||
				    		configSvc.isRollOver("JAG_SYSTEM_PARTNER_ROLLOVER", uuid, devName)) {
				    	throw new KLMException("CTGKM1706E", new Object[]{cert.getAlias()});
				    }
			    }			    
		    }else if (baseFamily == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal()){
		    	return;
		    }
	    	debug.exit("klmapi", CLASS_NAME, "validateCertMove");		
	    	return;
    	}
        throw new KLMException("CTGKM0630E", new Object[]{"deviceType", devTypeTarg});
    }
    
    /**
     * After writing the certificate metadata, this pushes the same template onto every key stored
     * under the certificate's keystore and alias. Each key keeps its own version.
     */
    private void updateCert(String UUID, KLMCertificate certTemplate)
            throws KLMException {
        debug.entry("klmapi", CLASS_NAME,
                "updateCertificate", new Object[]{UUID});
        if (UUID == null || certTemplate == null) {
            throw new KLMException(pr.getString("CTGKM0541E"));
        }
        try {
            debug.trace("klmapi", CLASS_NAME, "updateCertificate",
                            "uuid=" + UUID + ", fields to be updated:" +
                                    certTemplate);
            APIUtil.getDataStore().updateCertificateMeta(UUID, certTemplate);
            //update keys here too
            DataStoreLocal dataStore = APIUtil.getDataStore();

            Collection<KLMKey> klmKeyCol = null;

            // The certificate is read back after the update, so the keystore and alias used in the
            // key search are the stored values.
            KLMCertificate certThis = searchCertificate(UUID);
            klmKeyCol = dataStore.searchKeysInKeyStore(certThis.getKeyStoreName(), certThis.getAlias(), -1);

            //For each key (document) associated with this certificate
            Iterator<KLMKey> it = klmKeyCol.iterator();
            while (it.hasNext()) {
                KLMKey temp = it.next();
                
				//Modify the key to reflect the certificate's updated attributes
                String uuid = temp.getUUID();
				KLMKey keyTmpl = new KLMKey();
				// Each key gets a fresh template, so one key's version never leaks into the next.
				keyTmpl.merge(certTemplate);
				keyTmpl.setDeviceType(certTemplate.getDeviceType());
				keyTmpl.setVersion(temp.getVersion());
                dataStore.updateKeyMeta(uuid, keyTmpl);
            }
        } catch (TklmDataStoreException ex) {
            debug.trace("klmapi", CLASS_NAME,
                    "updateCertificate", ex);
            throw ex;
        }
        debug.exit("klmapi", CLASS_NAME, "updateCertificate");
    }

}
