/*
 * Collects the summary counts the console shows for one user session: pending devices, key groups
 * returned for a fixed percentage, pending certificates, certificates near expiry and pending
 * client certificates. Each count method fetches its service from ServiceFactory, asks it for a
 * list and returns the list's size, or 0 when the list is null or empty. getCountsAll runs the
 * five counts in turn and stores them as strings in the instance map, which it returns. The
 * expiring count goes through queryExpiredCertificates, which reads two configuration entries to
 * choose the notice window in days and whether to filter by device type.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMMachineDevice;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CountService

{

    // setup debugger
    protected static Audit audit = APIUtil.getAudit();
    protected static KMSDebug debug = APIUtil.getDebug();

    private static PropertyResource tpr = new PropertyResource("com.ibm.tklm.messages.");
    private static final String CLASS_NAME = CountService.class.getName();
    /**
     * Passed as the threshold argument of getKeyGroups; the count is only the size of whatever
     * list that call returns for it.
     */
    private static final int LOW_KEY_PERCENT = 10;
    private static final String CERT_NOTIFY_EXPIRE_IN_DAYS = "certNotifyExpireInDays";
    /**
     * Used when the notification-days entry is missing, blank or not a plain integer.
     */
    private static final int NOTIFICATION_DAYS_DEFAULT = 30;
    /**
     * Configuration key read by certValidateProperty; only the value "true", in any letter case,
     * selects the query branch without a device-type array.
     */
    private static final String CERT_VALIDATE_PROPERTY = "cert.valiDATE";

    /**
     * One map per instance, reused across calls. getCountsAll overwrites the same five keys each
     * time and returns this map itself, not a copy, so a caller's reference changes on the next
     * call.
     */
    Map<String, String> counts = new HashMap<String, String>();

    public CountService() {

    }

    /**
     * Gets all counts, starting with the pending device count
     */
    public Map<String, String> getCountsAll(KLMUserSession userSession) throws KLMException {
        String METHOD_NAME = "getCountsAll";
        debug.entry("server", CLASS_NAME, METHOD_NAME);

        // Any exception from a count method, KLMException included, is wrapped in a new
        // KLMException. Keys written before the failing count keep their new values, and later
        // keys keep values from any earlier call.
        try {
            // add counts to map
            counts.put("PendingDeviceCount", getPendingDeviceCount(userSession) + "");
            counts.put("LowKeyKeyGroupsCount", getLowKeyKeyGroupsCount(userSession) + "");
            counts.put("PendingCertificatesCount", getPendingCertificatesCount(userSession) + "");
            counts.put("ExpiringCertificatesCount", getExpiringCertificatesCount(userSession) + "");
            counts.put("PendingClientCertCount", getPendingClientCertCount(userSession) + "");

        } catch (Exception e) {
            throw new KLMException(e);
        }

        debug.exit("server", CLASS_NAME, METHOD_NAME);
        return counts;
    }

    /**
     * To get Pending Device Count
     * 
     * @param userSession
     * @return
     * @throws KLMException
     */
    public int getPendingDeviceCount(KLMUserSession userSession) throws KLMException {
        String METHOD_NAME = "getPendingDeviceCount";
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        int count = 0;
        boolean havePendingDevices = false;
        PendingAutoService pendingAutoService = ServiceFactory.getPendingAutoService();
        // Check if pending devices
        Collection pendingMachineDeviceCollection = null;
        // Both lists decide whether anything is pending. The count is that of the console's list:
        // each pending machine-device entry, and each pending device that none of them names.
        pendingMachineDeviceCollection = pendingAutoService.listPendingMachineDevices(userSession);
        // Pending devices are listed with a null second argument; the count uses this list and the
        // machine-device list together.
        Collection pendingDeviceCollection = pendingAutoService.listPendingDevices(userSession, null);

        // If both lists are null or empty, count stays 0.
        if ((pendingMachineDeviceCollection != null && pendingMachineDeviceCollection.size() > 0)
                || (pendingDeviceCollection != null && pendingDeviceCollection.size() > 0)) {
            havePendingDevices = true;
            // UUIDs of the devices inside the pending machine-device entries, so a pending device
            // that an entry already names is not counted twice. Example: entries for devices A and
            // B, and pending devices A and C, give 2 + 1 = 3.
            Collection<String> listed = new HashSet<String>();
            if (pendingMachineDeviceCollection != null) {
                for (Object machineDevice : pendingMachineDeviceCollection) {
                    // Casts each element to KLMMachineDevice and reads its device's UUID, so every
                    // element must be of that type and carry a device.
                    listed.add(((KLMMachineDevice) machineDevice).getDevice().getDeviceUuid());
                }
                // Every machine-device entry counts, even two entries that name the same device
                // UUID.
                count = pendingMachineDeviceCollection.size();
            }
            if (pendingDeviceCollection != null) {
                for (Object device : pendingDeviceCollection) {
                    // Lookup by UUID in the set; a pending device with a null UUID counts unless
                    // some entry also had a null UUID.
                    if (!listed.contains(((KLMDevice) device).getDeviceUuid())) {
                        count++;
                    }
                }
            }
        }
        debug.trace("server", CLASS_NAME, METHOD_NAME, count + "");

        debug.exit("server", CLASS_NAME, METHOD_NAME);
        return count;

    }

    /**
     * 
     * To get Low Key Key Groups Count
     * 
     * @param userSession
     * @return
     * @throws KLMException
     */
    public int getLowKeyKeyGroupsCount(KLMUserSession userSession) throws KLMException {

        String METHOD_NAME = "getLowKeyKeyGroupsCount";
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        int count = 0;
        GroupService groupService = ServiceFactory.getGroupService();
        List<KLMKeyGroup> keyGroupList = groupService.getKeyGroups(userSession, LOW_KEY_PERCENT, null);
        if (keyGroupList != null && keyGroupList.size() > 0) {

            count = keyGroupList.size();

        }
        debug.trace("server", CLASS_NAME, METHOD_NAME, count + "");
        debug.exit("server", CLASS_NAME, METHOD_NAME);
        return count;
    }

    /**
     * To get Pending Certification Count
     * 
     * @param userSession
     * @return
     * @throws KLMException
     */
    public int getPendingCertificatesCount(KLMUserSession userSession) throws KLMException {
        String METHOD_NAME = "getPendingCertificatesCount";
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        int count = 0;
        // Search template with only the pending flag set, used as the criteria for
        // searchCertificates.
        KLMCertificate klmCertTemp = new KLMCertificate();
        klmCertTemp.setPending(true);
        CertificateOperationService service = ServiceFactory.getCertOperationService();

        @SuppressWarnings("unchecked")
        Collection<KLMCertificate> pendingCertList = service.searchCertificates(userSession, klmCertTemp);
        if (pendingCertList != null) {
            Iterator<KLMCertificate> klmCertIte = pendingCertList.iterator();
            // Walks the iterator only to count, so the result equals the collection's size, or 0
            // when the search returns null.
            while (klmCertIte.hasNext()) {
                KLMCertificate klmCertificate = klmCertIte.next();
                count++;
            }
        }
        debug.trace("server", CLASS_NAME, METHOD_NAME, count + "");
        debug.exit("server", CLASS_NAME, METHOD_NAME);
        return count;

    }

    /**
     * Get Expiring Certificates Count
     * 
     * @param userSession
     * @return
     * @throws KLMException
     */
    public int getExpiringCertificatesCount(KLMUserSession userSession) throws KLMException {
        String METHOD_NAME = "getExpiringCertificatesCount";
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        int count = 0;
        // Returns 0 when queryExpiredCertificates gives null or an empty list; otherwise the list
        // size.
        List expiredCertList = queryExpiredCertificates(userSession);
        if (expiredCertList != null) {
            if (expiredCertList != null && expiredCertList.size() > 0) {

                count = expiredCertList.size();

            }
        }
        debug.trace("server", CLASS_NAME, METHOD_NAME, count + "");
        debug.exit("server", CLASS_NAME, METHOD_NAME);
        return count;
    }

    /**
     * Pending Client Certification Count
     * 
     * @param userSession
     * @return
     * @throws KLMException
     */
    public int getPendingClientCertCount(KLMUserSession userSession) throws KLMException {
        String METHOD_NAME = "getPendingClientCertCount";
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        int count = 0;
        ConfigService configService = ServiceFactory.getConfigService();
        // Null filter; a null or empty collection leaves the count at 0.
        Collection<KLMClientCertificate> clientCertList = configService.listPendingClientCertificates(userSession, null);
        if (clientCertList != null && clientCertList.size() > 0) {
            count = clientCertList.size();
        }
        debug.trace("server", CLASS_NAME, METHOD_NAME, count + "");

        debug.exit("server", CLASS_NAME, METHOD_NAME);
        return count;
    }

    /**
     * Gets a list of certificates that are about to expire
     * 
     * @param userSession
     *            the user session to use
     * @return list of certificates to be notified about expiring
     * @throws KLMException
     */
    private List queryExpiredCertificates(KLMUserSession userSession) throws KLMException {
        String METHOD_NAME = "queryExpiredCertificates";
        debug.entry("server", CLASS_NAME, METHOD_NAME);

        List klmExpiredCertList = null;
        CertificateOperationService service = ServiceFactory.getCertOperationService();
        // The property is read first, then the day count; a KLMException while reading the days
        // propagates to the caller, while a failure reading the property only yields false.
        boolean expirationSet = certValidateProperty(userSession);
        int notificationDays = getNotificationDays(userSession);

        if (expirationSet) {
            // With the property true, the call gets an empty string where the other branch passes
            // a device-type array; the window and notify flag are the same in both branches.
            klmExpiredCertList = service.getToBeExpiredCertificates(userSession, notificationDays, null, KLMCertificate.ToNotify, "");
        } else {
            // Limits the query to the four default device types SSL, SSLClient, SPIKE and
            // SPIKEClient.
            String[] deviceTypes = { KLMDeviceType.DefaultDeviceType.SSL.getDeviceTypeName(), KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName(), KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName(), KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName() };
            try {
                klmExpiredCertList = service.getToBeExpiredCertificates(userSession, notificationDays, null, KLMCertificate.ToNotify, deviceTypes);
            } catch (KLMAuthorizationException ae) {
                // here the user does not have the proper role.
                throw new KLMException();
            }

        }

        debug.exit("server", CLASS_NAME, METHOD_NAME);
        return klmExpiredCertList;
    }

    /**
     * Checks to see if the cert.valiDATE is true or false, if true it returns
     * true else false
     * 
     * @return true or false
     */
    private boolean certValidateProperty(KLMUserSession userSession) {
        String METHOD_NAME = "certValidateProperty";
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        String certValidate = null;
        try {

            ConfigService configService = ServiceFactory.getConfigService();
            // Any KLMException from the lookup is traced and printed, and certValidate stays null,
            // so the method returns false and the query takes the device-type branch.
            certValidate = (String) configService.getConfigEntry(userSession, CERT_VALIDATE_PROPERTY, null);

        } catch (KLMException e) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Unable to read " + CERT_VALIDATE_PROPERTY + " property");
            e.printStackTrace();
        }

        debug.exit("server", CLASS_NAME, METHOD_NAME);
        // Example: "TRUE" or "true" gives true; "yes", "" or null gives false.
        return (certValidate != null && certValidate.equalsIgnoreCase("true")) ? true : false;
    }

    /**
     * get the number of days to be notified before the certificate expires
     * defaults to 30 days if that property is not set
     * 
     * @return the number of days to notify before expiring.
     */
    private int getNotificationDays(KLMUserSession userSession) throws KLMException {
        String METHOD_NAME = "getNotificationDays";
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        ConfigService configService = ServiceFactory.getConfigService();
        String notificationDays = (String) configService.getConfigEntry(userSession, CERT_NOTIFY_EXPIRE_IN_DAYS, null);

        // Blank or missing values fall back to 30. The value is trimmed only for this test, so
        // "45" parses to 45 but " 45" throws NumberFormatException and also yields 30. Zero and
        // negative numbers are returned as parsed.
        if (notificationDays != null && notificationDays.trim().length() > 0) {
            try {
                // Exit is traced before parsing, so a value that fails to parse traces exit twice,
                // here and at the final return.
                debug.exit("server", CLASS_NAME, METHOD_NAME);
                return Integer.parseInt(notificationDays);
            } catch (NumberFormatException nfe) {
                nfe.printStackTrace();
            }
        }
        debug.exit("server", CLASS_NAME, METHOD_NAME);
        return NOTIFICATION_DAYS_DEFAULT;
    }
}
