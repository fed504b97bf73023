/*
 * Runs a scheduled rollover task that records a key group name or a key alias as the
 * "symmetricKeySet" attribute of a device type. process splits the task details into a uuid and a
 * device type name, looks the uuid up first as a group and then as a key, and writes the attribute
 * only when that target passes validity and device-group checks. For a group, checkGroup walks its
 * keys, certificates and sub groups through checkKeys, checkCerts and checkSubGroup, which rely on
 * isKeyActive and isCertActive for date and state tests. Each outcome is reported through an audit
 * event, and the data store bean is removed in a finally block.
 */
package com.ibm.tklm.server.scheduler.handlers;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.RemoveException;

class LTO_DEFAULT_SYSTEM_ROLLOVERTaskHandler implements IDelegatedTaskHandler
{
  /**
   * Attribute name written on the device type; its value is the chosen key group name or key
   * alias.
   */
  public static final String PROPERTY_NAME_LTO_SYSTEM_DEFAULT_ROLLOVER_ALIAS = "symmetricKeySet";
  
  private static final String CLASS_NAME = LTO_DEFAULT_SYSTEM_ROLLOVERTaskHandler.class.getName();
  /**
   * Only checkKeys sets this, and nothing resets it, so checkGroup's result depends on every key
   * this instance has checked; ScheduledTaskHandlerBean builds a new instance for each task.
   */
  private boolean atLeastOneValidKeyFound = false;

  private static KMSDebug debug = KMSDebug.getDebug();

  public LTO_DEFAULT_SYSTEM_ROLLOVERTaskHandler()
  {
  }

  @Override
  public void process(String taskId, String taskType, String taskName, String details) throws KLMException
  {
    debug.entry("scheduler", CLASS_NAME, "process", new Object[] { taskId, taskType, taskName, details });
    // Appended to traces so each message identifies its task. The uuid split below runs outside
    // the try, so details without '&' make substring(0, -1) throw to the caller without an audit
    // event.
    String strTaskDetails = "Task details: " + taskId + "|" + taskType + "|" + taskName + "|" + details;

    // details has the form "<group or key uuid>&<device type name>"
    String uuid = details.substring(0, details.indexOf('&'));

    DataStoreLocal dataStore = null;
    
    try
   {
      // Obtained inside the try so that a lookup failure is audited by the Throwable handler and
      // the finally block still releases any bean obtained.
      dataStore = APIUtil.getDataStore();

      KLMGroup group = dataStore.lookupGroup(uuid);
      KLMKey klmKey = null;
      
      // No group has this uuid, so the uuid is treated as a key instead, taking the first match
      // from the metadata search.
      if (group == null)
      {
        debug.trace("scheduler", CLASS_NAME, "process", "Group with uuid " + uuid + " does not exist." + strTaskDetails);
      
        KLMKey keyTemplate = new KLMKey();
        keyTemplate.setUUID(uuid);

        Collection<KLMKey> res = dataStore.searchKeysMeta(keyTemplate);

        if (res != null
            && res.size() > 0)
        {
          klmKey = res.iterator().next();
        }  
        
        // A missing or destroyed key ends the task with a failure audit; keys in other states
        // continue and are judged later by isKeyActive.
        if (klmKey == null ||
            klmKey.getState() == KeyState.DESTROYED || 
            klmKey.getState() == KeyState.DESTROYED_COMPROMISED)
        {
          APIUtil.auditResourceMgmtEventFailure(this, "execute", "Rollover scheduler task id: " + taskId,
              "Group with uuid " + uuid + " does not exist.");
          return;
        }
      } 

      // Text after the first '&'; for example, details "abc&LTO" gives uuid "abc" and device type
      // name "LTO". If the lookup returns null, the later getInstanceId call throws and the
      // Throwable handler audits it.
      String deviceTypeName = details.substring(details.indexOf('&') + 1);
      KLMDeviceType deviceType = dataStore.lookupDeviceType(deviceTypeName);
      
      if (group != null)
      {
        int type = group.getType();

        // Only key groups may be cast to KLMKeyGroup for checkGroup.
        if (type != KLMGroup.GROUP_TYPE.KEY.getGroupType())
        {
          debug.trace("scheduler", CLASS_NAME, "process", "Not a key group: " + group.toString() + ". " + strTaskDetails);
          APIUtil.auditResourceMgmtEventFailure(this, "execute", "Rollover scheduler task id: " + taskId + ", Device type: " + deviceTypeName, "Group with name " + group.getGroupName() + " is not a key group - new rollover value is not set");

          return;
        }

        if (!checkGroup((KLMKeyGroup) group, dataStore))
        {

          debug.trace("scheduler", CLASS_NAME, "process", "Group is invalid for rollover: " + group.toString() + ". " + strTaskDetails);
          APIUtil.auditResourceMgmtEventFailure(this, "execute", "Rollover scheduler task id: " + taskId + ", Device type: " + deviceTypeName, "Group with name " + group.getGroupName() + " is invalid for rollover - new rollover value is not set");

          return;
        }
        
        String groupName = group.getGroupName();

        int currentDeviceGroup = group.getDeviceType();
        int scheduledDeviceGroup = deviceType.getInstanceId();
        
        // The attribute is written when the group's device group still equals the scheduled one,
        // or when it is the UNKNOWN default; any other value means the group moved after the task
        // was scheduled.
        if (currentDeviceGroup != scheduledDeviceGroup && 
            currentDeviceGroup != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal())
        {
          debug.trace("scheduler", CLASS_NAME, "process", "Key Group with name:\n" + groupName + " is currenly in device group (" + currentDeviceGroup + "), which is not equal to the device group (" + scheduledDeviceGroup + ") at the time this rollover task was scheduled - rollover value is not set. " + strTaskDetails);
          APIUtil.auditResourceMgmtEventFailure(this, "execute", "Rollover scheduler task id: " + taskId + ", Device type: " + deviceTypeName, 
              "Key Group with name (" + groupName + ") is currenly in device group (" + currentDeviceGroup + "), which is not equal to the device group (" + scheduledDeviceGroup + ") at the time this rollover task was scheduled - rollover value is not set. ");
        }
        else
        {
          // Records the group name under the rollover property of the scheduled device type.
          dataStore.addDeviceTypeAttribute(deviceType.getInstanceId(), PROPERTY_NAME_LTO_SYSTEM_DEFAULT_ROLLOVER_ALIAS, groupName);
          debug.trace("scheduler", CLASS_NAME, "process", "Executed task: " + strTaskDetails);
          APIUtil.auditResourceMgmtEventSuccess(this, "execute", "Rollover scheduler task id: " + taskId + ", Key group name: " + groupName + ", Device type: " + deviceTypeName);
        }
      }
      else
      {
        // When group is null, klmKey cannot be null here, because that case already returned
        // above.
        if (klmKey != null)
        {
          if (isKeyActive(klmKey))
          {
            String keyName = klmKey.getAlias();
            
            int currentDeviceGroup = klmKey.getDeviceType();
            int scheduledDeviceGroup = deviceType.getInstanceId();
            
            // Unlike the group path, a key must match the scheduled device group exactly; UNKNOWN
            // gets no exemption.
            if (currentDeviceGroup == scheduledDeviceGroup)
            {
              dataStore.addDeviceTypeAttribute(deviceType.getInstanceId(), PROPERTY_NAME_LTO_SYSTEM_DEFAULT_ROLLOVER_ALIAS, keyName);
              debug.trace("scheduler", CLASS_NAME, "process", "Executed task: " + strTaskDetails);
              APIUtil.auditResourceMgmtEventSuccess(this, "execute", "Rollover scheduler task id: " + taskId + ", Key alias: " + keyName + ", Device type: " + deviceTypeName);
            }
            else
            {
              debug.trace("scheduler", CLASS_NAME, "process", "Key with alias:\n" + klmKey.getAlias() + " is currenly in device group (" + currentDeviceGroup + "), which is not equal to the device group (" + scheduledDeviceGroup + ") at the time this rollover task was scheduled - rollover value is not set. " + strTaskDetails);
              APIUtil.auditResourceMgmtEventFailure(this, "execute", "Rollover scheduler task id: " + taskId + ", Device type: " + deviceTypeName, "Key with alias:\n" + klmKey.getAlias() + " is currenly in device group (" + currentDeviceGroup + "), which is not equal to the device group (" + scheduledDeviceGroup + ") at the time this rollover task was scheduled - rollover value is not set. ");
            }
          }
          else
          {
            debug.trace("scheduler", CLASS_NAME, "process", "Key is not active. " + strTaskDetails);
            APIUtil.auditResourceMgmtEventFailure(this, "execute", "Rollover scheduler task id: " + taskId + ", Device type: " + deviceTypeName, "Key:\n" + klmKey.getAlias() + "\nKey is invalid for rollover - new rollover value is not set");
          }
        }
      }
    }
    catch (Throwable th)
    {
    	  // Any failure, including runtime exceptions from lookups, is traced and audited rather
    	  // than rethrown, so the caller sees a normal return.
    	  debug.trace("scheduler", CLASS_NAME, "process", "Exception: " + th.getMessage(), th);
        APIUtil.auditResourceMgmtEventFailure(this, "execute", "Rollover scheduler task id: " + taskId, th);
    } finally {
    	// Releases the data store session bean whether or not processing succeeded; removal errors
    	// are only printed and do not change the task outcome.
    	try {
    		if (dataStore != null) {
    			dataStore.remove();
    		}
    	} catch (EJBException e) {
    		e.printStackTrace();
    	} catch (RemoveException e) {
    		e.printStackTrace();
    	}
    }
    debug.exit("scheduler", CLASS_NAME, "process");
  }

  /**
   * Runs all three checks even when an earlier one fails. A group is valid only if its keys,
   * certificates and sub groups all pass and some checked key anywhere in the tree was active. For
   * example, a group holding only active certificates fails because no key set the flag.
   */
  private boolean checkGroup(KLMKeyGroup group, DataStoreLocal dataStore) throws KLMException
  {
    List<String> keys = group.getKeyIDs();
    boolean keysOk = checkKeys(keys, dataStore);

    List<String> certs = group.getCertIDs();
    boolean certsOk = checkCerts(certs, dataStore);

    Collection<String> subGroups = group.getSubGroups();
    boolean groupsOk = checkSubGroup(subGroups, dataStore);

    return keysOk && groupsOk && certsOk && atLeastOneValidKeyFound;
  }

  /**
   * Returns false at the first sub group that fails. The recursion checks nested sub groups before
   * the group's own keys and certificates, so the tree is walked depth first.
   */
  private boolean checkSubGroup(Collection<String> subGroups, DataStoreLocal dataStore) throws KLMException
  {
    /*
     * Every sub group must be an activated key group whose own sub groups,
     * keys and certificates are all valid for rollover use.
     */
    if (subGroups != null)
    {
      // One timestamp serves the whole loop at this level; nested calls take their own.
      Date now = new Date();

      for (String uuid: subGroups)
      {
        KLMGroup g = null;

        // A uuid with no group leaves g null, and the next line throws; process catches and audits
        // that.
        g = dataStore.lookupGroup(uuid);
        int type = g.getType();

        // An activation date exactly equal to now counts as activated; only a later date fails.
        Date actDate = g.getActivationDate();
        if (actDate.getTime() > now.getTime())
        {
          debug.trace("scheduler", CLASS_NAME, "checkSubGroup", "Group is not activated yet:\n" + g.toString());
          return false;
        }
        if (type != KLMGroup.GROUP_TYPE.KEY.getGroupType())
        {
          debug.trace("scheduler", CLASS_NAME, "checkSubGroup", "Not a key group:\n" + g.toString());
          return false;
        }

        if (!checkSubGroup(g.getSubGroups(), dataStore))
        {
          return false;
        }

        // The key-type check above ensures g is a key group before this cast.
        List<String> keys = ((KLMKeyGroup) g).getKeyIDs();
        if (!checkKeys(keys, dataStore))
        {
          return false;
        }

        List<String> certs = ((KLMKeyGroup) g).getCertIDs();
        if (!checkCerts(certs, dataStore))
        {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Looks each uuid up by metadata search and fails on the first missing or inactive key. A null
   * or empty list passes and leaves atLeastOneValidKeyFound unchanged.
   */
  private boolean checkKeys(List<String> keys, DataStoreLocal dataStore) throws KLMException
  {
    if (keys != null &&
      keys.size() > 0)
    {
      for (String uuid: keys)
      {
        KLMKey key = null;
        KLMKey keyTemplate = new KLMKey();
        keyTemplate.setUUID(uuid);

        Collection<KLMKey> res = dataStore.searchKeysMeta(keyTemplate);

        if (res != null &&
            res.size() > 0)
        {
          key = res.iterator().next();
        }

        if (key == null)
        {
          // key is null in this branch, so the trace carries no key identity.
          debug.trace("scheduler", CLASS_NAME, "checkKeys", "Key:\n" + key + "\nKey does not exist - new rollover value will not be set");
          return false;
        }

        if (!isKeyActive(key))
          return false;
        
        // Set once per active key; checkGroup requires it to be true.
        atLeastOneValidKeyFound = true;
       }
    }
    return true;
  }

  /**
   * Same lookup and early-failure rules as checkKeys, applied to certificates, but without
   * touching atLeastOneValidKeyFound.
   */
  private boolean checkCerts(List<String> certs, DataStoreLocal dataStore) throws KLMException
  {
    if (certs != null &&
      certs.size() > 0)
    {
      for (String uuid: certs)
      {
        KLMCertificate cert = null;
        KLMCertificate certTemplate = new KLMCertificate();
        certTemplate.setUUID(uuid);

        Collection<KLMCertificate> res = dataStore.searchCertificatesMeta(certTemplate);
        
        if (res != null &&
            res.size() > 0)
        {
          cert = res.iterator().next();
        }

        if (cert == null)
        {
          debug.trace("scheduler", CLASS_NAME, "checkCerts", "Key:\n" + cert + "\nCertificate does not exist - new rollover value will not be set");
          return false;
        }

        if (!isCertActive(cert))
          return false;
      }
    }
    return true;
  }

  static boolean isKeyActive(KLMKey key) throws KLMException
  {
    Date now = new Date();

    Date expDate = key.getDeactivationDate();
    Date retireDate = key.getDeactivationDate();

    // A deactivation date exactly equal to now already counts as expired, because the test is <=.
    if (expDate != null &&
        expDate.getTime() <= now.getTime())
    {
      debug.trace("scheduler", CLASS_NAME, "isKeyActive", "Key is expired");
      return false;
    }

    if (retireDate != null &&
        retireDate.getTime() <= now.getTime())
    {
      debug.trace("scheduler", CLASS_NAME, "isKeyActive", "Key is retired");
      return false;
    }

    // The activation date is dereferenced directly, so a key reaching this line must have one.
    Date actDate = key.getActivationDate();
    if (actDate.getTime() > now.getTime())
    {
      debug.trace("scheduler", CLASS_NAME, "isKeyActive", "Key is not activated yet");
      return false;
    }

    // Dates alone do not make a key active; for example, a key inside its date range but in any
    // state other than KeyState.ACTIVE still returns false.
    int state = key.getState();
    if (state == KeyState.ACTIVE)
      return true;

    return false;
  }

  /**
   * Uses the same rules as isKeyActive, except that the certificate's deactivation date is read
   * without a null check, so both dates must be present.
   */
  static boolean isCertActive(KLMCertificate cert) throws KLMException
  {
    Date now = new Date();

    Date expDate = cert.getDeactivationDate();

    if (expDate.getTime() <= now.getTime())
    {
      debug.trace("scheduler", CLASS_NAME, "isCertActive", "Certificate is expired");
      return false;
    }

    Date actDate = cert.getActivationDate();
    if (actDate.getTime() > now.getTime())
    {
      debug.trace("scheduler", CLASS_NAME, "isCertActive", "Certificate is not activated yet");
      return false;
    }

    int state = cert.getState();
    if (state == KeyState.ACTIVE)
      return true;

    return false;
  }
}
