/*
 * Serves a browser GUI over REST under v2/kmipobject, with JSON for KMIP objects (keys,
 * certificates, templates, secret data) and for the KMIP clients that own them. The constructor
 * fills a map from Labels constants to localized text and takes service handles from
 * ServiceFactory, which every request method then uses with the inherited session. Listing
 * requests go from query parameters to filter, sort and attribute templates, then to a locate
 * call. The found objects get their owning client attached and pass through type-specific builders
 * that append JSON rows, with the total reported in a "Range/total" header. Client endpoints
 * create, relink, list and delete clients and their certificate relations, and report outcomes as
 * code/status JSON rather than HTTP error statuses.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClient;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KMTObject;
import com.ibm.tklm.common.vobjects.KMTObjectToClient;
import com.ibm.tklm.common.vobjects.KMTObjectTypeEnum;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPAttributeSyntax;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.UniqueIdentifier;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;
import com.ibm.tklm.mbeanclient.KLMConstants;
import com.ibm.tklm.mbeanclient.KeyCertManagement;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.ClientService;
import com.ibm.tklm.server.api.ConfigService;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.KMIPService;
import com.ibm.tklm.server.api.KMTObjectOperationService;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.kmip.KMIP;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.api.rest.Result;
import com.ibm.tklm.server.api.rest.Util;
import com.ibm.tklm.server.db.vobjects.KLMClientKeyCertRelation;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.management.JMRuntimeException;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

/**
 * This class provides REST API to retrieve key and certificate.
 */
@Path("v2/kmipobject")
public class GUIKMIPObjectResource extends GUIBaseResource {
    /**
     * Passed as the class argument to every debug entry, exit and trace call, so log lines from
     * this resource carry the runtime class's canonical name.
     */
    private final String CLASS_NAME = getClass().getCanonicalName();

    /**
     * Configuration key read through the mbeanclient ConfigService to get the keystore name, where
     * client certificates are imported and where certificates are looked up again by alias.
     */
    private static final String KEYSTORE_NAME = "config.keystore.name";

    /**
     * Fallback used by getNotificationDays when the configured value is missing, blank or not a
     * plain integer; getStatus warns when a certificate has this many days or fewer left.
     */
    private static final int NOTIFICATION_DAYS_DEFAULT = 30;

    /**
     * Configuration entry holding the warning window in days, read through cnfgService with the
     * current session.
     */
    private static final String CERT_NOTIFY_EXPIRE_IN_DAYS = "certNotifyExpireInDays";

    /**
     * Status codes "1" to "6" returned by getStatus and sent as the status of each unused client
     * certificate. getStatus checks pending first, then the pre-active and compromised states, and
     * only then the expiry date, so a pending certificate that has already expired still reports
     * PENDING_STATUS.
     */
    private static final String NORMAL_STATUS = "1";

    private static final String WARNING_STATUS = "2";

    private static final String EXPIRED_STATUS = "3";

    private static final String INACTIVE_STATUS = "4";

    private static final String PENDING_STATUS = "5";

    private static final String COMPROMISED_STATUS = "6";

    /**
     * Milliseconds per day (1000*60*60*24 = 86,400,000), held as a float so getStatus yields
     * fractional days; for example 36 hours left gives 1.5 days rather than 1.
     */
    private static final float DAY = 1000 * 60 * 60 * 24;
    
    /**
     * Result key in client-management replies: "0" success, "1" a KLMException, "2" the client
     * name already exists, "3" cleanup after a failed add also failed.
     */
    private final String CODE = "code";

    /**
     * Key shared by two kinds of reply: the outcome message in client operations and the numeric
     * certificate status code in getAllClientCertificatesNotInUse.
     */
    private static final String STATUS = "status";

    /**
     * Row keys for the alias and UUID of each certificate returned by
     * getAllClientCertificatesNotInUse.
     */
    private static final String KS_ALIAS = "ks_alias";

    private static final String CERT_UUID = "cert_uuid";
    
    /**
     * Key under which some methods nest their result array in a JSONObject that goes to trace
     * output or error bodies; the success responses send the bare array.
     */
    private static final String ITEMS = "items";

    /**
     * Service handles set once in the constructor; service and kmipService both come from
     * ServiceFactory.getKMIPService, and the request methods use kmipService.
     */
    KMIPService service;
    CertificateOperationService certService;
    KeyOperationService keyService;
    DeviceService deviceService;
    KMIPService kmipService;
    /**
     * Source of the client-object relations: the owning client of each object, the objects of a
     * client, and per-type object counts.
     */
    KMTObjectOperationService kmtService;
    /**
     * Built with new rather than taken from ServiceFactory; several methods also make their own
     * local ClientService instead of using this field.
     */
    ClientService clientService;
    ConfigService cnfgService;

    /**
     * Keys into the labels map. displayAttribute turns a constant into its localized text and uses
     * that text as the JSON property name, so the text, not the constant, names each field in a
     * detail response.
     */
    private enum Labels {
        UNIQUE_IDENTIFIER, CRYPTOGRAPHIC_LENGTH, OPERATION_POLICY_NAME, ACTIVATION_DATE, DEACTIVATION_DATE, CONTACT_INFORMATION, REVOCATION_REASON, NAME, CRYPTOGRAPHIC_PARAMS, OBJECT_GROUP, LINK, DIGEST, APP_SPECIFIC_INFO, CUSTOM_ATTRIBUTES, TYPE, ARCHIVE_DATE, INITIAL_DATE, LAST_CHANGED_DATE, DESTROY_DATE, COMPROMISE_OCCURRENCE_DATE, COMPROMISE_DATE, LEASE_TIME, STATE, OWNER, UUID, ALGORITHM, ALIASES, CERTIFICATIONS, DESCRIPTION, KEYSTORE_NAME, KEYSTORE_UUID, KEY_LENGTH, KEY_STATE, KEY_TYPE, ARCHIVE_TIME, AUTO_STATE_CHANGE, CREATION_DATE, EXPIRATION_DATE, RETIREMENT_DATE, KEY_GROUP_IDS, HASH_VALUE, 
        USAGE, CRYPTOGRAPHIC_ALGORITHM, ISSUERNAME, SUBJECT_NAME, CERTIFICATE_TYPE, HASPRIVATEKEY, TRUSTED, SERIAL_NUMBER, CERTIFICATE_SUBJECT_ALTERNATE_NAME, CRYPTOGRAPHIC_USAGE_MASK, CERTIFICATE_LENGTH, DIGITAL_SIGNATURE_ALGORITHM, PROCESS_START_DATE, PROTECT_STOP_DATE, USAGE_MASK, USAGE_LIMITS
    }

    /**
     * Query parameters that getFilterParameters accepts as column filters; getColumnForParamName
     * maps them to the UUID and NAME_VALUE columns.
     */
    private static final String FILTER_PARAMS[] = {"uuid", "name"};
    /**
     * Localized label text for each Labels constant, filled in full by the constructor; 24 is only
     * the starting capacity and the HashMap grows to hold all entries.
     */
    private final Map<Labels, String> labels = new HashMap<Labels, String>(24);

    /**
     * JAX-RS injects the headers, servlet context and request, and the base class is set up from
     * them before any message lookup. The labels and service handles are then prepared in the
     * constructor, so every endpoint method can use them without further setup.
     */
    public GUIKMIPObjectResource(@Context HttpHeaders headers, @Context ServletContext servletContext, @Context HttpServletRequest servletRequest) throws KLMException {
        super(headers, servletContext, servletRequest);

        // Label texts come from message keys, resolved through the inherited getMessage with no
        // arguments.
        labels.put(Labels.UNIQUE_IDENTIFIER, getMessage("CTGKM1600I", null));
        labels.put(Labels.CRYPTOGRAPHIC_LENGTH, getMessage("CTGKM1601I", null));
        labels.put(Labels.OPERATION_POLICY_NAME, getMessage("CTGKM1602I", null));
        labels.put(Labels.ACTIVATION_DATE, getMessage("CTGKM1603I", null));
        labels.put(Labels.DEACTIVATION_DATE, getMessage("CTGKM1604I", null));
        labels.put(Labels.CONTACT_INFORMATION, getMessage("CTGKM1605I", null));
        labels.put(Labels.REVOCATION_REASON, getMessage("CTGKM1606I", null));
        labels.put(Labels.NAME, getMessage("CTGKM1607I", null));
        labels.put(Labels.CRYPTOGRAPHIC_PARAMS, getMessage("CTGKM1608I", null));
        labels.put(Labels.OBJECT_GROUP, getMessage("CTGKM1609I", null));
        labels.put(Labels.LINK, getMessage("CTGKM1610I", null));
        labels.put(Labels.DIGEST, getMessage("CTGKM1611I", null));
        labels.put(Labels.APP_SPECIFIC_INFO, getMessage("CTGKM1612I", null));
        labels.put(Labels.CUSTOM_ATTRIBUTES, getMessage("CTGKM1613I", null));
        labels.put(Labels.TYPE, getMessage("CTGKM1614I", null));
        labels.put(Labels.ARCHIVE_DATE, getMessage("CTGKM1615I", null));
        labels.put(Labels.INITIAL_DATE, getMessage("CTGKM1616I", null));
        labels.put(Labels.LAST_CHANGED_DATE, getMessage("CTGKM1617I", null));
        labels.put(Labels.DESTROY_DATE, getMessage("CTGKM1618I", null));
        labels.put(Labels.COMPROMISE_OCCURRENCE_DATE, getMessage("CTGKM1619I", null));
        labels.put(Labels.COMPROMISE_DATE, getMessage("CTGKM1620I", null));
        labels.put(Labels.LEASE_TIME, getMessage("CTGKM1621I", null));
        labels.put(Labels.STATE, getMessage("CTGKM1622I", null));
        labels.put(Labels.OWNER, getMessage("CTGKM1623I", null));
        labels.put(Labels.CRYPTOGRAPHIC_ALGORITHM, getMessage("CTGKM1624I", null));

        // The second block sets OWNER, ACTIVATION_DATE, COMPROMISE_DATE and DESTROY_DATE again;
        // HashMap.put replaces the earlier value, so these message keys are the ones
        // displayAttribute shows for those four labels.
        labels.put(Labels.UUID, getMessage("CTGKM0711I", null));
        labels.put(Labels.ALGORITHM, getMessage("CTGKM0712I", null));
        labels.put(Labels.ALIASES, getMessage("CTGKM0733I", null));
        labels.put(Labels.CERTIFICATIONS, getMessage("CTGKM0714I", null));
        labels.put(Labels.DESCRIPTION, getMessage("CTGKM0715I", null));
        labels.put(Labels.KEYSTORE_NAME, getMessage("CTGKM0734I", null));
        labels.put(Labels.KEYSTORE_UUID, getMessage("CTGKM0735I", null));
        labels.put(Labels.KEY_LENGTH, getMessage("CTGKM0718I", null));
        labels.put(Labels.OWNER, getMessage("CTGKM0719I", null));
        labels.put(Labels.KEY_STATE, getMessage("CTGKM0720I", null));
        labels.put(Labels.KEY_TYPE, getMessage("CTGKM0721I", null));
        labels.put(Labels.ACTIVATION_DATE, getMessage("CTGKM0722I", null));
        labels.put(Labels.ARCHIVE_TIME, getMessage("CTGKM0723I", null));
        labels.put(Labels.AUTO_STATE_CHANGE, getMessage("CTGKM0724I", null));
        labels.put(Labels.COMPROMISE_DATE, getMessage("CTGKM0725I", null));
        labels.put(Labels.CREATION_DATE, getMessage("CTGKM0726I", null));
        labels.put(Labels.DESTROY_DATE, getMessage("CTGKM0727I", null));
        labels.put(Labels.EXPIRATION_DATE, getMessage("CTGKM0728I", null));
        labels.put(Labels.RETIREMENT_DATE, getMessage("CTGKM0729I", null));
        labels.put(Labels.KEY_GROUP_IDS, getMessage("CTGKM0730I", null));
        labels.put(Labels.HASH_VALUE, getMessage("CTGKM0731I", null));
        labels.put(Labels.USAGE, getMessage("CTGKM0927I", null));
        labels.put(Labels.ISSUERNAME, getMessage("CTGKM0666I", null));
        labels.put(Labels.SUBJECT_NAME, getMessage("CTGKM0671I", null));
        labels.put(Labels.TRUSTED, getMessage("CTGKM0683I", null));
        labels.put(Labels.HASPRIVATEKEY, getMessage("CTGKM0684I", null));
        labels.put(Labels.SERIAL_NUMBER, getMessage("CTGKM0680I", null));
        labels.put(Labels.CERTIFICATE_TYPE, getMessage("CTGKM1629I", null));
        labels.put(Labels.CERTIFICATE_SUBJECT_ALTERNATE_NAME, getMessage("CTGKM1630I", null));

        // CRYPTOGRAPHIC_USAGE_MASK and, further down, USAGE_MASK resolve the same message key, so
        // both produce the same JSON property name; a display method that wrote both would keep
        // only the later value.
        labels.put(Labels.CRYPTOGRAPHIC_USAGE_MASK, getMessage("CTGKM1625I", null));
        labels.put(Labels.DIGITAL_SIGNATURE_ALGORITHM, getMessage("CTGKM1152I", null));
        labels.put(Labels.CERTIFICATE_LENGTH, getMessage("CTGKM1153I", null));

        labels.put(Labels.PROCESS_START_DATE, getMessage("CTGKM1626I", null));
        labels.put(Labels.PROTECT_STOP_DATE, getMessage("CTGKM1627I", null));
        labels.put(Labels.USAGE_MASK, getMessage("CTGKM1625I", null));
        labels.put(Labels.USAGE_LIMITS, getMessage("CTGKM1628I", null));

        // ServiceFactory supplies every handle except ClientService, which is constructed
        // directly.
        this.service = ServiceFactory.getKMIPService();
        this.certService = ServiceFactory.getCertOperationService();
        this.keyService = ServiceFactory.getKeyOperationService();
        this.deviceService = ServiceFactory.getDeviceService();
        this.kmipService = ServiceFactory.getKMIPService();
        this.kmtService = ServiceFactory.getKMTObjectService();
        this.clientService = new ClientService();
        this.cnfgService = ServiceFactory.getConfigService();
        
    }

    /**
     * Lists objects for a paged grid, driven by the query parameters objectType, name, deviceType,
     * uuid and clientName, plus paging and sort. A uuid lookup is tried first, then a clientName
     * search (only when no deviceType is given), then a search for one named objectType; anything
     * left goes to a search over all types. Each branch answers with Util.successGUIResponse and a
     * header of the request's Range value, a slash and the total. Exceptions become an error
     * response with HTTP 200 and an empty array.
     */
    @GET
    @Produces("application/json")
    public Response listObjects() {
        String METHOD_NAME = "listObjects";
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        // Storage-status mask handed to every locateKMIPObjects call in this method.
        Integer onlineMask = new Integer(KMIP.STORAGE_STATUS_ONLINE_STORAGE);
        ObjectType objType = null;
        Attribute[] attributes = null;
        Collection<KMIPObject> kmipObjects = null;
        // Stays empty only on the clientName branch when no client matches; every other return
        // sets it first.
        String headerValue = "";
        int totalCount = 0;
        JSONArray arr = new JSONArray();
        int deviceId = -1;
        // Out-parameter: each locateKMIPObjects call stores its total match count here, separate
        // from the page size, and the header total is read back through getCount.
        CountHolder cntHolder = new CountHolder();
        String objectType = this.getParameterString(this.servletRequest, "objectType");
        String name = this.getParameterString(this.servletRequest, "name");
        // The deviceType query parameter is held as usage and compared with device type names.
        String usage = this.getParameterString(this.servletRequest, "deviceType");
        String uuid = this.getParameterString(this.servletRequest, "uuid");
        String clientName=this.getParameterString(this.servletRequest,"clientName");
        debug.trace("server", CLASS_NAME, METHOD_NAME, "Params objectType-"+objectType+" clientName-"+clientName+" name- "+name+ " deviceType- "+usage+" uuid- "+uuid);
        // Filters hold only uuid or name values that contain wildcards; sortCol is null when no
        // usable sort(...) token appears in the query.
        Map<String, String> filters = getFilterParameters(this.servletRequest, FILTER_PARAMS);
        String sortCol = getSortColumn(this.servletRequest);
        try {
            // Offset and count come back as objects and are cast and unboxed here; a missing or
            // non-Integer value throws inside the try and ends in the generic error response.
            OrderedJSONObject obj = this.getGUIPaginatedParameters();
            int offset = (Integer) obj.get("offset");
            int count = (Integer) obj.get("count");
            // A device type name becomes a DEVICE_TYPE_ID filter, unless the lookup yields
            // instance id -1. The secret-data, template and all-types branches check for this key
            // to leave out types that carry no device type.
            if(usage != null){
                deviceId = deviceService.lookupDeviceType(session,usage).getInstanceId();
                if(deviceId != -1)
                    filters.put("DEVICE_TYPE_ID", escapeHtmlCharacters(String.valueOf( deviceId)));
            }
            // Single-object path. Every sub-branch returns, so the code after this if/else chain
            // always runs with uuid null.
            if(uuid != null){
                KMIPObject kmipObject = kmipService.get(uuid, session);
                // A supplied objectType that differs from the fetched object's type string yields
                // an empty page with total 0.
                if(objectType!= null && (objectType == null || !kmipObject.getObjectType().toString().equals(objectType))){
                    totalCount = 0;
                    headerValue = this.servletRequest.getHeader("Range") +"/"+ String.valueOf(totalCount);
                    debug.exit("server", CLASS_NAME, METHOD_NAME);
                    return Util.successGUIResponse(arr.toString(), super.locale, headerValue);
                } else if (usage != null && usage.trim().length() > 0 && (uuid.contains("TEMPLATE") || uuid.contains("SEC_DATA"))){
                    totalCount = 0;
                    headerValue = this.servletRequest.getHeader("Range") +"/"+ String.valueOf(totalCount);
                    debug.exit("server", CLASS_NAME, METHOD_NAME);
                    return Util.successGUIResponse(arr.toString(), super.locale, headerValue);
                } else if (kmipObject != null && kmipObject.getUUID().equals(uuid)){
                    kmipObjects = new ArrayList<KMIPObject>();
                    kmipObjects.add(kmipObject);
                    // The kind of object is taken from text in the UUID, checked in the order KEY,
                    // CERTIFICATE, TEMPLATE, SEC_DATA, and not from getObjectType; the key branch
                    // then casts to KLMKey on that basis.
                    if(uuid.contains("KEY")){
                        if(usage != null && usage.trim().length() > 0){
                            KLMKey key = (KLMKey)kmipObject;
                            int devtypeInt = key.getDeviceType();
                            String devTypeStr = null;
                            
                            // Device type -1 means none is set; devTypeStr then stays null,
                            // usage.equals(null) is false, and the key is excluded. For example, a
                            // key with no device type and deviceType=X gives an empty page.
                            if (devtypeInt != -1){
                                DeviceService clientDev = ServiceFactory.getDeviceService();
                                KLMDeviceType devType = clientDev.lookupDeviceType(session, devtypeInt);
                                devTypeStr = devType.getName();
                            }
                            if (!usage.equals(devTypeStr)){
                                totalCount = 0;
                                headerValue = this.servletRequest.getHeader("Range") +"/"+ String.valueOf(totalCount);
                                debug.exit("server", CLASS_NAME, METHOD_NAME);
                                return Util.successGUIResponse(arr.toString(), super.locale, headerValue);
                            }

                            // Owning clients are attached before the rows are built, because the
                            // builders read getClient to fill the clientName column.
                            searchClientsForFoundObjects(kmipObjects);

                            // buildJSONObject writes a row only when the object's type string
                            // contains "KEY".
                            arr = buildJSONObject(kmipObjects);                            
                        } else {

                            searchClientsForFoundObjects(kmipObjects);

                            arr = buildJSONObject(kmipObjects);
                        }
                    }
                    else if(uuid.contains("CERTIFICATE")){
                        if(usage != null && usage.trim().length() > 0){

                            // Same device type check as the key branch, applied to a certificate;
                            // a mismatch or an unset device type gives an empty page.
                            KLMCertificate cert = (KLMCertificate)kmipObject;
                            int devtypeInt = cert.getDeviceType();
                            String devTypeStr = null;
                            
                            if (devtypeInt != -1){
                                DeviceService clientDev  = ServiceFactory.getDeviceService();
                                KLMDeviceType devType  = clientDev.lookupDeviceType(session, devtypeInt);
                                devTypeStr  = devType.getName();
                            }
                            if (!usage.equals(devTypeStr)){
                                totalCount = 0;
                                headerValue = this.servletRequest.getHeader("Range") +"/"+ String.valueOf(totalCount);
                                debug.exit("server", CLASS_NAME, METHOD_NAME);
                                return Util.successGUIResponse(arr.toString(), super.locale, headerValue);
                            }
                            searchClientsForFoundObjects(kmipObjects);

                            // buildCertificateResponse appends to arr and returns it; arr is still
                            // empty here, so the reply holds only this certificate.
                            arr = buildCertificateResponse(kmipObjects,arr);

                        } else {
                            
                            searchClientsForFoundObjects(kmipObjects);

                            arr = buildCertificateResponse(kmipObjects,arr);
                        }
                    }
                    else if(uuid.contains("TEMPLATE")){
                        searchClientsForFoundObjects(kmipObjects);
                        
                        // Template and secret-data rows always carry a null deviceType; the
                        // earlier deviceType check has already turned such UUIDs away whenever a
                        // device type was requested.
                        arr = buildTemplateResponse(kmipObjects,arr);
                    }
                    else if(uuid.contains("SEC_DATA")){
                        searchClientsForFoundObjects(kmipObjects);

                        arr = buildSecretDataResponse(kmipObjects,arr); 
                    } else {
                        totalCount = 0;
                        headerValue = this.servletRequest.getHeader("Range") +"/"+ String.valueOf(totalCount);
                        debug.exit("server", CLASS_NAME, METHOD_NAME);
                        return Util.successGUIResponse(arr.toString(), super.locale, headerValue);
                    }
                    // A single hit reports a total of 1 in the header.
                    totalCount = 1;
                    headerValue = this.servletRequest.getHeader("Range") +"/"+ String.valueOf(totalCount);
                    debug.exit("server", CLASS_NAME, METHOD_NAME);
                    return Util.successGUIResponse(arr.toString(), super.locale, headerValue);
                } else {
                    totalCount = 0;
                    headerValue = this.servletRequest.getHeader("Range") +"/"+ String.valueOf(totalCount);
                    debug.exit("server", CLASS_NAME, METHOD_NAME);
                    return Util.successGUIResponse(arr.toString(), super.locale, headerValue);
                }
            } 
            else if(clientName != null && usage == null){
                com.ibm.tklm.common.vobjects.KLMClient client = new com.ibm.tklm.common.vobjects.KLMClient();
                client.setName(clientName);
                
                debug.trace("server", CLASS_NAME, METHOD_NAME, "Searching Client UUID from clientName");
                Collection <com.ibm.tklm.common.vobjects.KLMClient> clients = clientService.searchClient(client);
                Iterator itr = clients.iterator();
                KMTObjectToClient objectsToClient = null;
                String uuidPattern = null;
                String namePattern = null;
                if(uuid != null && uuid.length()>0){
                    // The asterisk wildcard becomes SQL %; in a replaceAll replacement "\\%" is an
                    // escaped literal percent sign, so for example "key*" becomes "key%".
                    uuidPattern = uuid.replaceAll("\\*", "\\%");
                    debug.trace("server", CLASS_NAME, METHOD_NAME, "uuidPattern is :"+uuidPattern);
                }
                if(name != null && name.length()>0){
                    namePattern = name.replaceAll("\\*", "\\%");
                    debug.trace("server", CLASS_NAME, METHOD_NAME, "namePattern is :"+namePattern);
                }
                if(itr.hasNext()){
                    client = (com.ibm.tklm.common.vobjects.KLMClient) itr.next();
                    clientName = client.getName();
                    // With no name or uuid pattern every object of the client is fetched;
                    // otherwise the pattern query narrows by either or both.
                    if(namePattern == null && uuidPattern == null){
                        objectsToClient = kmtService.getAllKMTObjectsToAClient(client.getUuid());
                    } else {
                        objectsToClient = kmtService.getAllKMTObjectsToAClientContainingSpecificPatterns(client.getUuid(),namePattern,uuidPattern);
                    }
                    // objectType is applied only while the rows are built, so totalCount counts
                    // rows after that filter.
                    arr = buildJSONObjectFromKMTObjects(objectsToClient,objectType,clientName);
                    totalCount = arr.size();
                    headerValue = this.servletRequest.getHeader("Range")
                            + "/" + String.valueOf(totalCount);
                }
                return Util.successGUIResponse(arr.toString(), super.locale, headerValue);
                
            } else if (objectType != null) {
                objType = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.PRIVATE_KEY));
                if(objectType.equals(objType.toString())){
                    // uuid is always null here because the uuid branch returned, so the template
                    // holds the type and, when name is non-blank, a name attribute.
                    attributes = fillAttributes(objType,name,uuid);
    
                    // Type-specific searches pass false as the last-but-one argument, while the
                    // all-types search below passes true.
                    kmipObjects = kmipService.locateKMIPObjects(null, onlineMask,attributes, session, offset, count, sortCol, filters, false, cntHolder);
                    
                    totalCount = cntHolder.getCount();
                    
                    searchClientsForFoundObjects(kmipObjects);

                    arr = buildJSONObject(kmipObjects);

                    headerValue = this.servletRequest.getHeader("Range") + "/" + String.valueOf(totalCount);
                    debug.exit("server", CLASS_NAME, METHOD_NAME);
                    return Util.successGUIResponse(arr.toString(), super.locale, headerValue);
                }
    
                objType = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.PUBLIC_KEY));
                if(objectType.equals(objType.toString())){
                    attributes = fillAttributes(objType,name,uuid);
    
                    kmipObjects = kmipService.locateKMIPObjects(null, onlineMask,attributes, session, offset, count, sortCol, filters, false, cntHolder);
                    
                    totalCount = cntHolder.getCount();
                    
                    searchClientsForFoundObjects(kmipObjects);

                    arr = buildJSONObject(kmipObjects);
    
                    headerValue = this.servletRequest.getHeader("Range") + "/" + String.valueOf(totalCount);
                    debug.exit("server", CLASS_NAME, METHOD_NAME);
                    return Util.successGUIResponse(arr.toString(), super.locale, headerValue);
                }
                
                objType = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.SYMMETRIC_KEY));
                if(objectType.equals(objType.toString())){
                    attributes = fillAttributes(objType,name,uuid);
    
                    kmipObjects = kmipService.locateKMIPObjects(null, onlineMask,attributes, session, offset, count, sortCol, filters, false, cntHolder);
                    
                    totalCount = cntHolder.getCount();
                    
                    searchClientsForFoundObjects(kmipObjects);

                    arr = buildJSONObject(kmipObjects);
    
                    headerValue = this.servletRequest.getHeader("Range") + "/" + String.valueOf(totalCount);
                    debug.exit("server", CLASS_NAME, METHOD_NAME);
                    return Util.successGUIResponse(arr.toString(), super.locale, headerValue);
                }
                
                objType = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.SECRET_DATA));
                if(objectType.equals(objType.toString())){
                    attributes = fillAttributes(objType,name,uuid);
    
                    // Secret data has no device type to match, so a device type filter gives an
                    // empty page without querying.
                    if(!filters.isEmpty() && filters.containsKey("DEVICE_TYPE_ID")){
                        totalCount = 0;
                        headerValue = this.servletRequest.getHeader("Range")
                                + "/" + String.valueOf(totalCount);
                        debug.exit("server", CLASS_NAME, METHOD_NAME);
                        return Util.successGUIResponse(arr.toString(), super.locale, headerValue);
                    } else {
                        kmipObjects = kmipService.locateKMIPObjects(null, onlineMask,attributes, session, offset, count, sortCol, filters, false, cntHolder);
                        
                        totalCount = cntHolder.getCount();
                        
                        searchClientsForFoundObjects(kmipObjects);

                        arr = buildSecretDataResponse(kmipObjects,arr);
        
                        headerValue = this.servletRequest.getHeader("Range") + "/" + String.valueOf(totalCount);
                        debug.exit("server", CLASS_NAME, METHOD_NAME);
                        return Util.successGUIResponse(arr.toString(), super.locale, headerValue);
                    }

                }
    
                // Certificates carry a device type, so a DEVICE_TYPE_ID filter stays in place for
                // this search.
                objType = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.CERTIFICATE));
                if(objectType.equals(objType.toString())){
                    attributes = fillAttributes(objType,name,uuid);
    
                    kmipObjects = kmipService.locateKMIPObjects(null, onlineMask,attributes, session, offset, count, sortCol, filters, false, cntHolder);
                    
                    totalCount = cntHolder.getCount();
    
                    searchClientsForFoundObjects(kmipObjects);

                    arr = buildCertificateResponse(kmipObjects, arr);
    
                    headerValue = this.servletRequest.getHeader("Range") + "/" + String.valueOf(totalCount);
                    debug.exit("server", CLASS_NAME, METHOD_NAME);
                    return Util.successGUIResponse(arr.toString(), super.locale, headerValue);
                }
                
                objType = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.TEMPLATE));
                if(objectType.equals(objType.toString())){
                    attributes = fillAttributes(objType,name,uuid);
    
                    // Like secret data, templates are not searched when a device type filter is
                    // present.
                    if(!filters.isEmpty() && filters.containsKey("DEVICE_TYPE_ID")){
                        totalCount = 0;
                        headerValue = this.servletRequest.getHeader("Range")
                                + "/" + String.valueOf(totalCount);
                        debug.exit("server", CLASS_NAME, METHOD_NAME);
                        return Util.successGUIResponse(arr.toString(), super.locale, headerValue);
                    } else {
                        kmipObjects = kmipService.locateKMIPObjects(null, onlineMask,attributes, session, offset, count, sortCol, filters, false, cntHolder);

                        totalCount = cntHolder.getCount();
                        
                        searchClientsForFoundObjects(kmipObjects);
                        
                        arr = buildTemplateResponse(kmipObjects,arr);

                        headerValue = this.servletRequest.getHeader("Range") + "/" + String.valueOf(totalCount);
                        debug.exit("server", CLASS_NAME, METHOD_NAME);
                        return Util.successGUIResponse(arr.toString(), super.locale, headerValue);
                    }
                }
                
            }
            // All-types search. With uuid null and a blank name, fillAttributes returns null and
            // only the wildcard filters and device type filter narrow the locate call.
            attributes = fillAttributes(null,name,uuid);
            
            kmipObjects = kmipService.locateKMIPObjects(null, onlineMask,attributes, session, offset, count, sortCol, filters, true, cntHolder);

            totalCount = cntHolder.getCount();
            
            searchClientsForFoundObjects(kmipObjects);

            // buildJSONObject starts a new array, so it must run first; each later builder appends
            // to it and writes rows only for its own type, so each object appears at most once.
            // Rows are grouped by kind (keys, then secret data, templates, certificates) whatever
            // the requested sort.
            arr = buildJSONObject(kmipObjects);
            
            // Secret data and template rows are added only when no device type filter is present.
            if(filters.isEmpty() || (!filters.isEmpty() && !filters.containsKey("DEVICE_TYPE_ID"))){
                arr = buildSecretDataResponse(kmipObjects, arr);
                arr = buildTemplateResponse(kmipObjects,arr);
            }

            arr = buildCertificateResponse(kmipObjects, arr);

            // An empty result forces the header total to 0 whatever the count holder reported.
            if(arr.size()==0){
                totalCount = 0;
                headerValue = this.servletRequest.getHeader("Range")
                        + "/" + String.valueOf(totalCount);
                debug.exit("server", CLASS_NAME, METHOD_NAME);
                return Util.successGUIResponse(arr.toString(), super.locale, headerValue);
            }

        } catch (KLMException e) {
            debug.trace("server", CLASS_NAME, METHOD_NAME,
                    "Error :" + e.getLocalizedMessage());
            e.printStackTrace();
            System.out.println("Error :" + e.getLocalizedMessage());
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return Util.errorGUIResponse(HttpServletResponse.SC_OK, new JSONArray().toString(), locale);
        } catch (Exception e) {
            debug.trace("server", CLASS_NAME, METHOD_NAME,
                    "Error :" + e.getLocalizedMessage());
            e.printStackTrace();
            System.out.println("Error :" + e.getLocalizedMessage());
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return Util.errorGUIResponse(HttpServletResponse.SC_OK, new JSONArray().toString(), locale);
        }
        // Reached only from the all-types search when it produced rows; the total is the count
        // holder's figure.
        debug.exit("server", CLASS_NAME, METHOD_NAME);
        headerValue = this.servletRequest.getHeader("Range") + "/" + String.valueOf(totalCount);
        return Util.successGUIResponse(arr.toString(), super.locale, headerValue);
    }

    /**
     * Makes one kmtService lookup per object to find its owning client and stores it on the object
     * in place. Objects with no client keep whatever getClient already returned, so builders must
     * handle a null client.
     */
    private void searchClientsForFoundObjects(Collection<KMIPObject> kmipObjects)
            throws KLMException {
        for (KMIPObject kmipObject : kmipObjects) {
            KLMClient client = kmtService.getClientToAnObject(kmipObject.getUUID());
            if(client!= null){
                kmipObject.setClient(client);
            }
        }
    }

    /**
     * Appends one row per SecretData in the collection to arr and returns the same array. Each row
     * holds clientName when a client is attached, then uuid, the first name, a null deviceType and
     * objectType. Objects of other types leave their row empty and are skipped, so the method can
     * be given a mixed collection.
     */
    private JSONArray buildSecretDataResponse(
            Collection<KMIPObject> kmipObjects, JSONArray arr) throws Exception {
        debug.entry("server", CLASS_NAME, "buildSecretDataResponse");
        final String UUID_TAG = "uuid";
        final String NAME_TAG = "name";
        final String DT_TAG = "deviceType";
        final String OT_TAG = "objectType";
        final String CN_TAG = "clientName";
        OrderedJSONObject result = null;
        
        for (KMIPObject sData : kmipObjects) {
            result = new OrderedJSONObject();
            KLMClient client = sData.getClient();
            // The instanceof test here keeps clientName off rows for other types, which must stay
            // empty to be dropped below.
            if(client != null && sData instanceof SecretData){
                result.put(CN_TAG, escapeHtmlCharacters(client.getName()));
            }
            if (sData != null && sData instanceof SecretData) {
                SecretData secData = (SecretData) sData;

                result.put(UUID_TAG, escapeHtmlCharacters(secData.getUUID()));

                // A non-null Name is expected to hold at least one value; only the first value's
                // name is shown.
                Name kmipName = secData.getNames();

                if (kmipName != null) {
                    @SuppressWarnings("unchecked")
                    Iterator<IndexedAttributeValue> iter = kmipName.getIterator();
                    Name.NameValue nv = (Name.NameValue) iter.next().getAVI();
                    String name = nv.getName();
                    result.put(NAME_TAG, escapeHtmlCharacters(name));
                } else {
                    // With no Name attribute the name key is still written, carrying null.
                    result.put(NAME_TAG, kmipName);
                }

                result.put(DT_TAG, null);
                result.put(OT_TAG, escapeHtmlCharacters(secData.getObjectType().toString()));
            }
            // An empty row means the object was not secret data, so the size test filters by type.
            if (result.size() > 0)
                arr.add(result);
        }
        debug.exit("server", CLASS_NAME, "buildSecretDataResponse");
        return arr;
    }

    /**
     * Appends one row per KLMCertificate in the collection to arr, in the same shape as the other
     * builders, with the device type name in deviceType. Device types are looked up once per
     * certificate with no caching, and a certificate with device type -1 gets a null deviceType.
     */
    private JSONArray buildCertificateResponse(
            Collection<KMIPObject> kmipObjects, JSONArray arr) throws Exception {
        debug.entry("server", CLASS_NAME, "buildCertificateResponse");
        final String UUID_TAG = "uuid";
        final String NAME_TAG = "name";
        final String DT_TAG = "deviceType";
        final String OT_TAG = "objectType";
        final String CN_TAG = "clientName";

        OrderedJSONObject result = null;
        for (KMIPObject tData : kmipObjects) {
            result = new OrderedJSONObject();

            if (tData != null && tData instanceof KLMCertificate) {
                KLMCertificate cert = (KLMCertificate) tData;

                int devtypeInt = cert.getDeviceType();
                String devTypeStr = null;
                KLMClient client = tData.getClient();
                if(client != null){
                    // clientName is put before uuid, so certificate and key rows put the client
                    // first in their key order.
                    result.put(CN_TAG,escapeHtmlCharacters(client.getName()));
                }                
                if(devtypeInt != -1){
                    DeviceService clientDev  = ServiceFactory.getDeviceService();
                    KLMDeviceType devType  = clientDev.lookupDeviceType(session, devtypeInt);
                    devTypeStr  = devType.getName();
                }

                result.put(UUID_TAG, escapeHtmlCharacters(cert.getUUID()));

                Name kmipName = cert.getNames();

                if (kmipName != null) {
                    @SuppressWarnings("unchecked")
                    Iterator<IndexedAttributeValue> iter = kmipName.getIterator();
                    Name.NameValue nv = (Name.NameValue) iter.next().getAVI();
                    String name = nv.getName();
                    result.put(NAME_TAG, escapeHtmlCharacters(name));
                } else {
                    result.put(NAME_TAG, kmipName);
                }

                result.put(DT_TAG, escapeHtmlCharacters(devTypeStr));
                result.put(OT_TAG, escapeHtmlCharacters(cert.getObjectType().toString()));
            }
            if (result.size() > 0)
                arr.add(result);
        }
        debug.exit("server", CLASS_NAME, "buildCertificateResponse");
        return arr;
    }

    /**
     * Appends one row per KMIPTemplate found in the collection to arr; other objects leave their
     * row empty and are dropped. deviceType is always null for templates.
     */
    private JSONArray buildTemplateResponse(
            Collection<KMIPObject> kmipObjects, JSONArray arr) throws Exception {
        debug.entry("server", CLASS_NAME, "buildTemplateResponse");
        final String UUID_TAG = "uuid";
        final String NAME_TAG = "name";
        final String DT_TAG = "deviceType";
        final String OT_TAG = "objectType";
        final String CN_TAG = "clientName";

        OrderedJSONObject result = null;
        for (KMIPObject tData  : kmipObjects) {
            result = new OrderedJSONObject();

            if (tData != null && tData instanceof KMIPTemplate) {
                KMIPTemplate temData = (KMIPTemplate) tData;

                result.put(UUID_TAG, escapeHtmlCharacters(temData.getUUID()));

                Name kmipName = temData.getNames();

                KLMClient client = tData.getClient();
                if(client != null){
                    result.put(CN_TAG,escapeHtmlCharacters(client.getName()));
                }

                if (kmipName != null) {
                    @SuppressWarnings("unchecked")
                    Iterator<IndexedAttributeValue> iter = kmipName.getIterator();
                    Name.NameValue nv = (Name.NameValue) iter.next().getAVI();
                    String name = nv.getName();
                    result.put(NAME_TAG, escapeHtmlCharacters(name));
                } else {
                    result.put(NAME_TAG, kmipName);
                }

                result.put(DT_TAG, null);
                result.put(OT_TAG, escapeHtmlCharacters(temData.getObjectType().toString()));
            }
            if (result.size() > 0)
                arr.add(result);
        }
        debug.exit("server", CLASS_NAME, "buildTemplateResponse");
        return arr;
    }

    /**
     * Builds a new array of key rows, taking each object whose type string contains "KEY"
     * (private, public and symmetric keys) and casting it to KLMKey. Unlike the other builders it
     * does not take an array to append to, which is why callers run it first.
     */
    private JSONArray buildJSONObject(Collection<KMIPObject> kmipObjects)
            throws Exception {
        debug.entry("server", CLASS_NAME, "buildJSONObject");
        final String UUID_TAG = "uuid";
        final String NAME_TAG = "name";
        final String DT_TAG = "deviceType";
        final String OT_TAG = "objectType";
        final String CN_TAG = "clientName";

        // Per-call cache of device type id to name, so for example 50 keys sharing one device type
        // need a single lookup.
        Map<Integer,String> deviceTypeMap = new HashMap<Integer, String>();
        OrderedJSONObject result = null;
        JSONArray arr = new JSONArray();
        
        for (KMIPObject data : kmipObjects) {
            result = new OrderedJSONObject();
            if (data != null && data.getObjectType().toString().contains("KEY")) {
                KLMKey key = (KLMKey) data;
                
                int devtypeInt = key.getDeviceType();
                String devTypeStr = null;
                KLMClient client = data.getClient();
                if(client != null){
                    result.put(CN_TAG,escapeHtmlCharacters(client.getName()));
                }
                if (devtypeInt != -1) {
                    if(!deviceTypeMap.containsKey(devtypeInt)){
                        DeviceService clientDev = ServiceFactory.getDeviceService();
                        KLMDeviceType devType = clientDev.lookupDeviceType(session, devtypeInt);
                        devTypeStr = devType.getName();
                        deviceTypeMap.put(devtypeInt, devTypeStr);
                    } else {
                        devTypeStr = deviceTypeMap.get(devtypeInt);
                    }
                }

                result.put(UUID_TAG, escapeHtmlCharacters(key.getUUID()));
                
                Name kmipName = key.getNames();
                
                if (kmipName != null) {
                    @SuppressWarnings("unchecked")
                    Iterator<IndexedAttributeValue> iter = kmipName.getIterator();
                    Name.NameValue nv = (Name.NameValue) iter.next().getAVI();
                    String name = nv.getName();
                    result.put(NAME_TAG, escapeHtmlCharacters(name));
                } else {
                    result.put(NAME_TAG,kmipName);
                }
                
                result.put(DT_TAG, escapeHtmlCharacters(devTypeStr));
                result.put(OT_TAG, escapeHtmlCharacters(key.getObjectType().toString()));
            }
            if (result.size() > 0)
                arr.add(result);
        }
        debug.exit("server", CLASS_NAME, "buildJSONObject");
        return arr;
    }

    /**
     * Turns a client's object relations into grid rows with the given clientName and a fixed
     * deviceType of "GENERIC". When objectType is given, only objects whose type name equals it
     * exactly are kept, so the row count is the number of matches and not the number of relations.
     */
    private JSONArray buildJSONObjectFromKMTObjects(KMTObjectToClient kmtObjectToClient,String objectType,String clientName) throws Exception {
        debug.entry("server", CLASS_NAME, "buildJSONObjectFromKMTObjects");
        final String UUID_TAG = "uuid";
        final String NAME_TAG = "name";
        final String DT_TAG = "deviceType";
        final String OT_TAG = "objectType";
        final String CN_TAG = "clientName";
        OrderedJSONObject result = null;
        JSONArray arr = new JSONArray();
        List<KMTObject> kmtObjects = kmtObjectToClient.getAllObjectsToAClient();
        for(KMTObject kmtObject : kmtObjects){
            debug.trace("server", CLASS_NAME, "buildJSONObjectFromKMTObjects", "kmtObjectUUID : "+kmtObject.getUuid());
            result = new OrderedJSONObject();
            // Both branches build the same row; the first adds it only when the type name matches.
            if(objectType != null){
                result.put(NAME_TAG, escapeHtmlCharacters(kmtObject.getName()));
                result.put(UUID_TAG, escapeHtmlCharacters(kmtObject.getUuid()));
                result.put(OT_TAG, escapeHtmlCharacters(kmtObject.getTypeName()));
                result.put(CN_TAG,escapeHtmlCharacters(clientName));
                result.put(DT_TAG, "GENERIC");
                if(objectType.equals(kmtObject.getTypeName())){
                    arr.add(result);
                }
            } else {
                result.put(NAME_TAG, escapeHtmlCharacters(kmtObject.getName()));
                result.put(UUID_TAG, escapeHtmlCharacters(kmtObject.getUuid()));
                result.put(OT_TAG, escapeHtmlCharacters(kmtObject.getTypeName()));
                result.put(CN_TAG,escapeHtmlCharacters(clientName));
                result.put(DT_TAG, "GENERIC");
            
                arr.add(result);
            }
        }
        debug.exit("server", CLASS_NAME, "buildJSONObjectFromKMTObjects");
        return arr;
    }

    /**
     * Builds the locate template in the order type, UniqueIdentifier, Name(index 0, name), leaving
     * out any part that is null or blank after trim. Non-blank values are passed untrimmed. For
     * example (null, "k1", "") gives [Name(0,"k1")], and (null, "", "") gives null rather than an
     * empty array.
     */
    private Attribute[] fillAttributes(ObjectType objType,String name, String uuid) {
        Attribute[] attributes = null;
        if (objType != null) {
            if (uuid != null && uuid.trim().length() > 0) {
                if (name != null && name.trim().length() > 0) {
                    attributes = new Attribute[] {
                            objType,
                            new UniqueIdentifier(uuid),
                            new Name(new Name.NameValue(
                                    0, name)) };
                } else {
                    attributes = new Attribute[] { objType,
                            new UniqueIdentifier(uuid) };
                }
            } else {
                if (name != null && name.trim().length() > 0) {
                    attributes = new Attribute[] {
                            objType,
                            new Name(new Name.NameValue(
                                    0, name)) };
                } else {
                    attributes = new Attribute[] { objType };
                }
            }
        } else {
            if (uuid != null && uuid.trim().length() > 0) {
                if (name != null && name.trim().length() > 0) {
                    attributes = new Attribute[] {
                            new UniqueIdentifier(uuid),
                            new Name(new Name.NameValue(
                                    0, name)) };
                } else {
                    attributes = new Attribute[] { new UniqueIdentifier(uuid) };
                }
            } else {
                if (name != null && name.trim().length() > 0) {
                    attributes = new Attribute[] { new Name(
                            new Name.NameValue(
                                    0,
                                    name)) };
                }
            }
        }
        return attributes;
    }

    /**
     * Returns one object's attributes as a label-to-value JSON object, with a fixed header value
     * of "1". The optional objectType parameter picks the display method; without it the fetched
     * object's own type is used, or "" when nothing was fetched, which matches no branch and
     * returns {}. Only KLMException is caught here, so a failed cast, such as an objectType naming
     * a different type from the stored object, is not handled by this method.
     */
    @GET
    @Path("{uuid}")
    @Produces("application/json")
    public Response getSingleObject(
            @PathParam("uuid") String uuid) {
        String METHOD_NAME = "getSingleObject";        
        debug.entry("server", CLASS_NAME, METHOD_NAME);
        String headerValue = "1";
        KMIPObject obj = null;
        
        OrderedJSONObject result = new OrderedJSONObject();
        String objectType = this.getParameterString(this.servletRequest, "objectType");
        try {
            ObjectType objType = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.PRIVATE_KEY));
            obj = kmipService.get(uuid, session);
            if (objectType == null) {
                objectType = (obj != null) ? obj.getObjectType().toString() : "";
            }
            // The three key types share displayKey; comparison uses the same string form of
            // ObjectType as listObjects.
            if(objectType.equals(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.PRIVATE_KEY)).toString()) ||
                       objectType.equals(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.PUBLIC_KEY)).toString()) ||
                       objectType.equals(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.SYMMETRIC_KEY)).toString())){
                KLMKey key = (KLMKey)obj;
                result = displayKey(key,result);
            } else if (objectType.equals(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.SECRET_DATA)).toString())){
                    SecretData sd = (SecretData)obj;
                    result = displaySecretData(sd,result);
            } else if (objectType.equals(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.CERTIFICATE)).toString())){
                    KLMCertificate certificate = (KLMCertificate)obj;
                    result = displayCertificate(certificate,result);
            } else if (objectType.equals(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.TEMPLATE)).toString())){
                    KMIPTemplate template = (KMIPTemplate)obj;
                    result = displayTemplate(template,result);
            }
        } catch (KLMException e1) {
            e1.printStackTrace();
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return Util.errorGUIResponse(HttpServletResponse.SC_OK, new OrderedJSONObject().toString(), locale);
        }
        debug.exit("server", CLASS_NAME, METHOD_NAME);
        return Util.successGUIResponse(result.toString(), super.locale, headerValue);
    }
    
    /**
     * Creates a KMIP client from a JSON body and can link it to a certificate. clientName and
     * clientCertSelectedOption are required and non-blank; an existing client of that name gives
     * code 2 and nothing is created. "none" skips certificates. "imporCert" imports a file as an
     * SSLClient certificate and marks it trusted. "acceptCert" accepts a pending certificate by
     * uuid. Options are compared case-insensitively, and any other value still requires certAlias
     * and links the certificate found under it.
     */
    @PUT
    @Path("addKMIPClient")
    @Produces("application/json")
    public Response addKMIPClient(OrderedJSONObject reqBody) throws JMRuntimeException, IOException {
        String METHOD_NAME = "addKMIPClient";
        debug.entry("server", CLASS_NAME, "addKMIPClient");
        
        String clientName = "";
        String uuidClientCert = null;
        String certUuid = "";
        String clientCertSelectedOption = "";
        
        ClientService clientSvc  = new ClientService();
        OrderedJSONObject resultOrderedJSON = new OrderedJSONObject();
        JSONArray resultJSONArr = new JSONArray();
        
        try {
            clientName = getParameterStringRequiredNonBlank(reqBody, "clientName");
            
            clientCertSelectedOption = getParameterStringRequiredNonBlank(reqBody, "clientCertSelectedOption");
            
            KLMClient client = new KLMClient();
            KLMClientKeyCertRelation clientKeyCertRelation = new KLMClientKeyCertRelation();
            
            client.setName(clientName);
            
            // The cast requires searchClient to return an ArrayList; any other Collection type
            // throws and ends in handleError.
            ArrayList<KLMClient> clients = (ArrayList<KLMClient>) clientSvc.searchClient(client);
            
            if (clients.size() == 0) {
                client = new KLMClient();
                client.setName(clientName);
                client.setType(KLMClient.TYPE_CLIENT);
                client = clientSvc.addClient(client);
                // uuidClientCert is set only after addClient returns, which lets the KLMException
                // handler tell whether a client needs to be removed.
                uuidClientCert = client.getUuid();
                debug.trace("console", CLASS_NAME, "addKMIPClient", "Client '" +  clientName + "' added with UUID: " + uuidClientCert); 

                if (!clientCertSelectedOption.equalsIgnoreCase("none")){
                    // certAlias is required for every option other than "none" and names the
                    // certificate in the configured keystore.
                    String certAlias = getParameterStringRequiredNonBlank(reqBody, "certAlias");
                    com.ibm.tklm.mbeanclient.ConfigService configService = com.ibm.tklm.mbeanclient.ConfigService.getInstance();
                    String keyStoreName = (String)configService.getConfigEntry(KEYSTORE_NAME);            
                    KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
                    
                    KLMCertificate cert = null;
                    
                    if(clientCertSelectedOption.equalsIgnoreCase("imporCert")){
                        String certFile = getParameterStringRequiredNonBlank(reqBody, "import_path_id_browsetext");
                        String deviceType = KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName();
                        // The second argument is passed as null; the certificate is filed under
                        // the SSLClient device type name.
                        keyCertManagement.importCertificate(certFile, null,certAlias,keyStoreName,deviceType);                        
                        cert = keyCertManagement.searchCertificate(certAlias, keyStoreName);
                        certUuid =  cert.getUUID();
                        
                        // Mark the imported certificate as trusted for client connections.
                        KLMCertificate certTemplate = new KLMCertificate();
                        certTemplate.setTrusted(KLMCertificate.TRUSTED);
                        keyCertManagement.updateCertificate(certUuid, certTemplate);
                        debug.trace("console", CLASS_NAME, "addKMIPClient", "Trusted client certificate '" +  certAlias + "' imported with UUID: " + certUuid); 
                    } else if(clientCertSelectedOption.equalsIgnoreCase("acceptCert")) {
                        certUuid = getParameterStringRequiredNonBlank(reqBody, "uuid");
                        configService.acceptPendingClientCert(certUuid,certAlias);
                        debug.trace("console", CLASS_NAME, "addKMIPClient", "Accepted client certificate '" +  certAlias + "' with UUID: " + certUuid); 
                    }
    
                    // Every certificate option ends here: the certificate is read again by alias
                    // to get the UUID and hash that the client relation stores.
                    cert = keyCertManagement.searchCertificate(certAlias, keyStoreName);
                    certUuid =  cert.getUUID();
                    byte[] hash = cert.getHashValue();
                    clientKeyCertRelation.setClientUUID(uuidClientCert);
                    clientKeyCertRelation.setKeyCertUUID(certUuid);
                    clientKeyCertRelation.setKeyCertHash(hash);
                    // The relation links the client UUID to the certificate UUID and its hash.
                    clientKeyCertRelation = clientSvc.addClientKeyCertRelation(clientKeyCertRelation);
                }
                
                // Success reply holds code "0", a localized status and the new client's UUID.
                resultOrderedJSON.put(CODE, "0");
                resultOrderedJSON.put(STATUS, resource.getString("CTGKM6026I"));
                resultOrderedJSON.put("clientUUID", escapeHtmlCharacters(uuidClientCert));
                resultJSONArr.add(resultOrderedJSON);
            } else {
                // A name already in use is reported as code "2" with a message, and the existing
                // client is left unchanged.
                client = clients.get(0);
                resultOrderedJSON.put(CODE, "2");
                resultOrderedJSON.put(STATUS, resource.getString("CTGKM8001E"));
                resultJSONArr.add(resultOrderedJSON);
            }
        } catch (KLMException e) {
            debug.trace("server", CLASS_NAME, "addKMIPClient", e);
            debug.exit("server", CLASS_NAME, "addKMIPClient");
            
            try {
                if (uuidClientCert != null && uuidClientCert.length() > 0){
                    clientSvc.deleteClient(uuidClientCert);                    
                }
            } catch (KLMException klmException) {
            resultOrderedJSON.put(CODE, "3"); 
            resultOrderedJSON.put(STATUS, klmException.getMessage(locale));
            resultJSONArr.add(resultOrderedJSON);
            return Util.successResponse(resultJSONArr.toString(), locale);
          }   
            resultOrderedJSON.put(CODE, "1"); 
            resultOrderedJSON.put(STATUS, e.getMessage(locale));
            resultJSONArr.add(resultOrderedJSON);
            return Util.successResponse(resultJSONArr.toString(), locale);
        } catch (Exception e) {
            debug.trace("server", CLASS_NAME, "addKMIPClient", e);
            debug.exit("server", CLASS_NAME, "addKMIPClient");
            return handleError(e, "PUT", "error",
                    "CTGKM8001E");
        }
        return Util.successResponse(resultJSONArr.toString(), locale);
    }

    /**
     * Lists every client as a {label, name} pair, both set to the client name; the header total is
     * the number of clients.
     */
    @GET
    @Path("listOfKMIPClientsName")
    @Produces("application/json")
    public Response listAllKMIPClientsName() {

        String METHOD_NAME = "listAllKMIPClientsNames";
        debug.entry("server", CLASS_NAME, "listAllKMIPClientsNames");
        
        int totalCount = 0;
        String headerValue = "";
        OrderedJSONObject resultOrderedJSON;
        JSONArray resultJSONArr = new JSONArray();

        try {
            
            KLMClient client;
            String clientName = null;
            
            ClientService clientSvc  = new ClientService();
            // The cast requires getAllClients to return an ArrayList.
            ArrayList<KLMClient> clients = (ArrayList<KLMClient>) clientSvc.getAllClients();
            totalCount = clients.size();
            
            Iterator<KLMClient> itrClients = clients.iterator();
            
            while(itrClients.hasNext()){
                client = itrClients.next();
                clientName = client.getName();
                
                resultOrderedJSON = new OrderedJSONObject();
                resultOrderedJSON.put("label", escapeHtmlCharacters(clientName));
                resultOrderedJSON.put("name", escapeHtmlCharacters(clientName));
                
                resultJSONArr.add(resultOrderedJSON);
            }
            headerValue = this.servletRequest.getHeader("Range") + "/" + String.valueOf(totalCount);
        } catch (KLMException e) {
            debug.trace("server", CLASS_NAME, "listAllKMIPClientsNames", e);
            debug.exit("server", CLASS_NAME, "listAllKMIPClientsNames");
            return Util.errorGUIResponse(HttpServletResponse.SC_OK, resultJSONArr.toString(), locale);
        }
        return Util.successGUIResponse(resultJSONArr, locale, headerValue);
    }
    /**
     * Gives one grid row per client: UUID, name, alias of its certificate, a text list of owned
     * key types with counts, and the number of objects. The header total is the number of rows.
     */
    @GET
    @Path("listAllKMIPClients")
    @Produces("application/json")
    public Response listAllKMIPClients() {

        String METHOD_NAME = "listAllKMIPClients";
        debug.entry("server", CLASS_NAME, "listAllKMIPClients");
        
        String headerValue = "";
        JSONObject resultJSON = new JSONObject();
        JSONArray resultJSONArr = new JSONArray();

        try {
            
            ClientService clientSvc  = new ClientService();
            
            KLMClient klmClient = new KLMClient();
            KLMClientKeyCertRelation clientKeyCertRelation = new KLMClientKeyCertRelation();
            KLMCertificate klmCert = new KLMCertificate();
            KMTObjectToClient objToClient = new KMTObjectToClient();
            KLMKey klmKey = new KLMKey();
            ObjectType symObjectType = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.SYMMETRIC_KEY));
            ObjectType pubObjectType = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.PUBLIC_KEY));
            ObjectType priObjectType = new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.PRIVATE_KEY));
            
            ArrayList<KLMClient> clients = (ArrayList<KLMClient>) clientSvc.getAllClients();
            
            Iterator<KLMClient> itrClients = clients.iterator();
            
            debug.trace("console", CLASS_NAME, "listAllKMIPClients","Clients Size is : "+clients.size());
            
            int clientCount = 0;
            String clientUUID = null;
            String clientName = null;
            String clientCertUUID = null;
            String clientCertName = "";
            String clientCert = null;
            String clientObj = "";            
            String keyType = "";            
            String objectsTypeOwned = null;
            
            int noOfObjects = 0;
            
            while(itrClients.hasNext()){
                klmClient = itrClients.next();
                clientUUID = klmClient.getUuid();
                // Reset for each client, so a client with no certificate relation gets an empty
                // clientCert instead of the previous client's alias.
                clientCertUUID = null;
                clientCertName = "";
                //Get the certificate of a client
                ArrayList<KLMClientKeyCertRelation> klmClientKeyCertRels = (ArrayList<KLMClientKeyCertRelation>) clientSvc.getClientKeyCertsByClient(clientUUID);
                Iterator<KLMClientKeyCertRelation> itClientKeyCerts = klmClientKeyCertRels.iterator();
                // With several relations, the last one returned supplies the certificate UUID.
                while(itClientKeyCerts.hasNext()){
                    clientKeyCertRelation = itClientKeyCerts.next();
                    clientCertUUID = clientKeyCertRelation.getKeyCertUUID();
                }
                // The certificate is looked up only when a relation supplied a UUID.
                if(clientCertUUID != null && clientCertUUID != ""){
                    klmCert = certService.searchCertificate(this.userSession, clientCertUUID);
                    clientCertName = klmCert.getAlias();                
                }
                //Count the symmetric keys and key pairs owned by the client
                int symmkeyObjectCount = kmtService.getObjectCountsToAClient(clientUUID, KMTObjectTypeEnum.SYMMETRICKEY);
                int keypairObjectCount = kmtService.getObjectCountsToAClient(clientUUID, KMTObjectTypeEnum.PRIVATEKEY);
                clientName = klmClient.getName();
                clientCert = clientCertName;
                
                ArrayList<String> keyTypeArr = new ArrayList<String>();
                if (symmkeyObjectCount > 0){                    
                    keyTypeArr.add("Symmetric Key"+" ("+symmkeyObjectCount+")");                   
                }
                // Pair counts are listed twice, once as public and once as private keys.
                if (keypairObjectCount > 0){                    
                    keyTypeArr.add("Public Key" +" ("+keypairObjectCount+")");                  
                    keyTypeArr.add("Private Key" +" ("+keypairObjectCount+")");                    
                }
                String listString = "";
                // Each entry is followed by a tab, so the text ends with a trailing tab; for
                // example 3 symmetric keys and 2 pairs give "Symmetric Key (3)\tPublic Key
                // (2)\tPrivate Key (2)\t".
                for (String s : keyTypeArr)
                {
                    listString += s + "\t";
                }
                objectsTypeOwned = listString.toString();
                
                // Each pair counts as two objects: 3 symmetric keys and 2 pairs give 3 + 2 + 2 =
                // 7.
                noOfObjects = symmkeyObjectCount + keypairObjectCount + keypairObjectCount;
                
                OrderedJSONObject resultOrderedJSON = new OrderedJSONObject();
                
                resultOrderedJSON.put("clientUUID", escapeHtmlCharacters(clientUUID));
                resultOrderedJSON.put("clientName", escapeHtmlCharacters(clientName));                
            	resultOrderedJSON.put("clientCert", escapeHtmlCharacters(clientCert));
            	resultOrderedJSON.put("objectsTypeOwned",escapeHtmlCharacters(objectsTypeOwned));
            	resultOrderedJSON.put("noOfObjects", noOfObjects);
            	
                resultJSONArr.add(resultOrderedJSON);
                
                clientCount++;
            }
            headerValue = this.servletRequest.getHeader("Range") + "/" + String.valueOf(clientCount);
            resultJSON.put(ITEMS, resultJSONArr);

        } catch (KLMException e) {
            debug.trace("server", CLASS_NAME, "listAllKMIPClients", e);
            debug.exit("server", CLASS_NAME, "listAllKMIPClients");
            return Util.errorGUIResponse(HttpServletResponse.SC_OK, resultJSON.toString(), locale);
        }
        return Util.successGUIResponse(resultJSONArr.toString(), super.locale, headerValue);
    }

    /**
     * Lists SSLClient certificates that no client relation references, each with its alias, UUID
     * and a status from getStatus. The notification window and the current time are fixed once, so
     * every certificate is judged against the same instant. Exceptions are declared rather than
     * caught, so failures are not turned into a GUI error body here.
     */
    @GET
    @Path("getAllClientCertificatesNotInUse")
    @Produces("application/json")
    public Response getAllClientCertificatesNotInUse() throws JMRuntimeException, KLMException, IOException {
        debug.entry("console", CLASS_NAME, "getAllClientCertificatesNotInUse()");

        JSONArray certificates = new JSONArray();
        String headerValue = "";
        int certCount = 0;
        
        int notificationDays = getNotificationDays();
        Date currentDate = Calendar.getInstance().getTime();
        
        com.ibm.tklm.mbeanclient.ConfigService configService = com.ibm.tklm.mbeanclient.ConfigService.getInstance();
        String keyStoreName = (String)configService.getConfigEntry(KEYSTORE_NAME);    
        KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
        Vector<Integer> deviceTypes = new Vector<Integer>();
        // The device type filter uses the enum ordinal of SSLClient as the device type id.
        deviceTypes.add(KLMDeviceType.DefaultDeviceType.SSLClient.ordinal());        
        KLMCertificate searchParams = new KLMCertificate();
        searchParams.setDeviceTypes(deviceTypes);
        
        ClientService clientSvc  = new ClientService();
        // One relation template is reused for every certificate; only its key/cert UUID is
        // overwritten each time round the loop.
        KLMClientKeyCertRelation clientKeyCertRelation = new KLMClientKeyCertRelation();
        
        Collection klmCertList = keyCertManagement.searchCertificates(searchParams);
        Iterator klmCertIte = klmCertList.iterator();
        while (klmCertIte.hasNext()) {
            KLMCertificate klmCertificate = (KLMCertificate) klmCertIte.next();
            String certAlias = klmCertificate.getAlias();
            String certUuid = "";
            // Each certificate is read again by alias from the configured keystore, and that copy
            // supplies the UUID and the dates for the status.
            KLMCertificate cert = keyCertManagement.searchCertificate(certAlias, keyStoreName);
            clientKeyCertRelation.setKeyCertUUID(cert.getUUID());
            String status = getStatus(notificationDays, currentDate, cert);
            ArrayList<KLMClientKeyCertRelation> clientKeyCertRelations = (ArrayList<KLMClientKeyCertRelation>)clientSvc.searchClientKeyCertRelation(clientKeyCertRelation);
            OrderedJSONObject certificate = new OrderedJSONObject();
            // A certificate is listed only when no relation refers to its UUID, that is, no client
            // uses it yet.
            if (clientKeyCertRelations.size() == 0){
                certUuid = cert.getUUID();
                certificate.put(KS_ALIAS, escapeHtmlCharacters(certAlias));
                certificate.put(CERT_UUID, escapeHtmlCharacters(certUuid));
                certificate.put(STATUS, escapeHtmlCharacters(status));
                certCount++;
                certificates.add(certificate);
            }           
        }
        
        headerValue = this.servletRequest.getHeader("Range") + "/" + String.valueOf(certCount);
        JSONObject result = new JSONObject();
        result.put(ITEMS, certificates);
        
        debug.trace("console", CLASS_NAME, "getAllClientCertificatesNotInUse", "Result: " + result.toString());
        debug.exit("console", CLASS_NAME, "getAllClientCertificatesNotInUse()");
        return Util.successGUIResponse(certificates.toString(), super.locale, headerValue);
    }    
 
    /**
     * Deletes a client and every object related to it, answering code "0" or "1" through
     * successResponse. Relations are read before the client is deleted so the object UUIDs are
     * still in hand. Each object is tried as a key first and destroyed if found; otherwise it is
     * tried as a certificate. Steps already done are not undone when a later one throws, and every
     * failure gives the same fixed message.
     */
    @PUT
    @Path("deleteClient")
    @Produces("application/json")
    public Response deleteClient(OrderedJSONObject reqBody) {
        // Tracing in this method is labelled "removeClone", as the code names it.
        String METHOD_NAME = "removeClone";
        debug.entry("server", CLASS_NAME, "removeClone");
        OrderedJSONObject result = new OrderedJSONObject();
        try {
            
            String clientUUID = getParameterStringRequiredNonBlank(reqBody, "clientUUID");

            KMTObject kmtObject = new KMTObject();
            KMTObjectToClient objToClient = new KMTObjectToClient();
            KLMCertificate klmCert = new KLMCertificate();
            KLMKey klmKey = new KLMKey();
            String clientObj = new String();
            
            ClientService clientSvc  = new ClientService();
            
            objToClient.setClient_uuid(clientUUID);
            ArrayList<KMTObjectToClient> objClientRel = (ArrayList<KMTObjectToClient>) kmtService.searchClient(objToClient);
            Iterator<KMTObjectToClient> itrObjClientRel = objClientRel.iterator();
            
            clientSvc.deleteClient(clientUUID);
            
            while(itrObjClientRel.hasNext()){
                objToClient = itrObjClientRel.next();
                clientObj = objToClient.getObject_uuid();
                
                // The object's relation record is removed before the object itself is destroyed.
                kmtService.deleteObject(clientObj);
                klmKey = keyService.searchKey(this.userSession, clientObj);
                // A returned key with a null UUID is taken to mean the object is not a key, so the
                // certificate lookup follows.
                if(klmKey.getUUID() != null){
                    keyService.destroyKey(this.userSession, klmKey);
                    continue;
                } 
                klmCert = certService.searchCertificate(this.userSession, clientObj);
                if(klmCert.getUUID()!=null){
                    certService.destroyCertificate(this.userSession, klmCert);
                }
            }
            result.put(CODE, "0");
            result.put(STATUS, "Succeeded");
        } catch (Exception e) {
            debug.trace("server", CLASS_NAME, "removeClone", e.getLocalizedMessage());
            e.printStackTrace();
            result.put(CODE, "1");
            result.put(STATUS, "Failed to delete Client !");
            return Util.successResponse(result.toString(), locale);
        }
        return Util.successResponse(result.toString(), locale);
    }    
    
    /**
     * Summarizes a client's objects by type: one row for each of symmetric, public and private
     * keys whose count is above zero, in that order. Type names are compared case-insensitively,
     * and other types are not counted. The header total is the number of rows, at most 3, and not
     * the number of objects.
     */
    @GET
    @Path("listObjectsOfAClient")
    @Produces("application/json")
    public Response listObjectsOfAClient() {
        
        final String METHOD_NAME = "listObjectsOfAClient()";
        debug.entry("console", CLASS_NAME, METHOD_NAME);
        JSONArray objects = new JSONArray();
        JSONObject result = new JSONObject();
        String SYM_KEY = "SYMMETRIC_KEY";
        String PUB_KEY = "PUBLIC_KEY";
        String PRIV_KEY = "PRIVATE_KEY";        
        String headerValue = "";
        int objCount = 0;
        String clientUUID = this.getParameterString(this.servletRequest, "clientUUID");
        
        int symmetricCountObject = 0;
        int pubKeyCountObject = 0;
        int privKeyCountObject = 0;
        
        try {
        	KMTObjectToClient objectsToClient = kmtService.getAllKMTObjectsToAClient(clientUUID);
        	
        	// The cast requires getAllObjectsToAClient to return an ArrayList.
        	ArrayList<KMTObject> kmtObjects = (ArrayList<KMTObject>) objectsToClient.getAllObjectsToAClient();
        	for (KMTObject kmtObject : kmtObjects){
			        String keyType = kmtObject.getTypeName();
			        if (keyType.equalsIgnoreCase(SYM_KEY)){
			        	symmetricCountObject++;
			        	
                    } else if (keyType.equalsIgnoreCase(PUB_KEY)){
                    	pubKeyCountObject++;
                        
                    } else if (keyType.equalsIgnoreCase(PRIV_KEY)){
                    	privKeyCountObject++;
                    }                      
			}
        	if (symmetricCountObject > 0){
                OrderedJSONObject resultOrderedJSON = new OrderedJSONObject();
                resultOrderedJSON.put("objectType", SYM_KEY);
				resultOrderedJSON.put("noOfObjects", symmetricCountObject);
                objects.add(resultOrderedJSON);
                objCount++;
            }
            if (pubKeyCountObject > 0){
            	OrderedJSONObject resultOrderedJSON = new OrderedJSONObject();
                resultOrderedJSON.put("objectType", PUB_KEY);
				resultOrderedJSON.put("noOfObjects", pubKeyCountObject);
                objects.add(resultOrderedJSON);
                objCount++;
            }
            if (privKeyCountObject > 0){
            	OrderedJSONObject resultOrderedJSON = new OrderedJSONObject();
                resultOrderedJSON.put("objectType", PRIV_KEY);
				resultOrderedJSON.put("noOfObjects", privKeyCountObject);
                objects.add(resultOrderedJSON);
                objCount++;
            }           
        	headerValue = this.servletRequest.getHeader("Range") + "/" + String.valueOf(objCount);
            result.put(ITEMS, objects);
            
            debug.trace("console", CLASS_NAME, "listObjectsOfAClient", "Result: " + result.toString());
            debug.exit("console", CLASS_NAME, "listObjectsOfAClient()");
        } catch (KLMException e) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Error :"
                    + e.getLocalizedMessage());
            e.printStackTrace();
            System.out.println("Error :" + e.getLocalizedMessage());
            return Util.errorGUIResponse(HttpServletResponse.SC_OK, result.toString(), locale);
        } catch (Exception e) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Error :"
                    + e.getLocalizedMessage());
            e.printStackTrace();
            System.out.println("Error :" + e.getLocalizedMessage());
            return Util.errorGUIResponse(HttpServletResponse.SC_OK, result.toString(), locale);
        }
        return Util.successGUIResponse(objects.toString(), super.locale, headerValue);     
    }
    
    /**
     * Replaces the certificate link of an existing client. clientUUID, clientCertSelectedOption
     * and certAlias are all required, whichever option is chosen. The certificate found under the
     * alias becomes the client's only relation: existing relations are deleted before the new one
     * is added. The reply puts the client and certificate UUIDs, joined by ", ", under clientUUID.
     */
    @PUT
    @Path("updateClientCert")
    @Produces("application/json")
    public Response updateClientCert(OrderedJSONObject reqBody) throws JMRuntimeException, IOException {
        String METHOD_NAME = "updateClientCert";
        debug.entry("server", CLASS_NAME, "updateClientCert");
        
        String clientUUID = "";
        String certUuid = "";
        String clientCertSelectedOption = "";
        
        OrderedJSONObject resultOrderedJSON = new OrderedJSONObject();
        JSONArray resultJSONArr = new JSONArray();                
        
        try {
        	clientUUID = getParameterStringRequiredNonBlank(reqBody, "clientUUID");
        	
        	clientCertSelectedOption = getParameterStringRequiredNonBlank(reqBody, "clientCertSelectedOption");
        	
        	ClientService clientSvc  = new ClientService();
            KLMClientKeyCertRelation clientKeyCertRelation = new KLMClientKeyCertRelation();
            
            String certAlias = getParameterStringRequiredNonBlank(reqBody, "certAlias");
            com.ibm.tklm.mbeanclient.ConfigService configService = com.ibm.tklm.mbeanclient.ConfigService.getInstance();
            String keyStoreName = (String)configService.getConfigEntry(KEYSTORE_NAME);            
            KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
            
            KLMCertificate cert = new KLMCertificate();
            
            // Import path as in addKMIPClient: import under the SSLClient device type, then set
            // the trusted flag.
            if(clientCertSelectedOption.equalsIgnoreCase("imporCert")){
                String certFile = getParameterStringRequiredNonBlank(reqBody, "import_path_id_browsetext");
                String deviceType = KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName();
                keyCertManagement.importCertificate(certFile, null,certAlias,keyStoreName,deviceType);
                
                cert = keyCertManagement.searchCertificate(certAlias, keyStoreName);
                certUuid =  cert.getUUID();
                
                // Mark the imported certificate as trusted for client connections.
                KLMCertificate certTemplate = new KLMCertificate();
                certTemplate.setTrusted(KLMCertificate.TRUSTED);
                keyCertManagement.updateCertificate(certUuid, certTemplate);
                debug.trace("console", CLASS_NAME, "updateClientCert", "Trusted client certificate '" +  certAlias + "' imported with UUID: " + certUuid); 
            } else if(clientCertSelectedOption.equalsIgnoreCase("acceptCert")) {
                certUuid = getParameterStringRequiredNonBlank(reqBody, "uuid");
                // Accepting a pending certificate is followed by an update with an empty
                // certificate template.
                configService.acceptPendingClientCert(certUuid,certAlias);
                KLMCertificate certTemplate = new KLMCertificate();
                keyCertManagement.updateCertificate(certUuid, certTemplate);
                debug.trace("console", CLASS_NAME, "updateClientCert", "Accepted client certificate '" +  certAlias + "' with UUID: " + certUuid); 
            }
            
            // Runs for every option, so an option other than the two handled above simply links
            // whatever certificate the alias names.
            cert = keyCertManagement.searchCertificate(certAlias, keyStoreName);
            certUuid =  cert.getUUID();
            byte[] certHash = cert.getHashValue();
        	
            ArrayList<KLMClientKeyCertRelation> klmClientKeyCertRel = (ArrayList<KLMClientKeyCertRelation>) clientSvc.getClientKeyCertsByClient(clientUUID);
            // Removing the old relations first means a client never ends up with two certificate
            // links.
            if (klmClientKeyCertRel.size() > 0){
                clientSvc.deleteClientCert(clientUUID);
            }
        	
            clientKeyCertRelation.setClientUUID(clientUUID);
            clientKeyCertRelation.setKeyCertUUID(certUuid);
            clientKeyCertRelation.setKeyCertHash(certHash);
            clientKeyCertRelation = clientSvc.addClientKeyCertRelation(clientKeyCertRelation);
            
            resultOrderedJSON.put(CODE, "0");
            resultOrderedJSON.put(STATUS, "Succeeded");
            resultOrderedJSON.put("clientUUID", clientUUID+", "+certUuid);
            resultJSONArr.add(resultOrderedJSON);
            
        } catch (KLMException e) {
            debug.trace("server", CLASS_NAME, "updateClientCert", e);
            debug.exit("server", CLASS_NAME, "updateClientCert");           
            
            resultOrderedJSON.put(CODE, "1"); 
            resultOrderedJSON.put(STATUS, e.getMessage(locale));
            resultJSONArr.add(resultOrderedJSON);
            return Util.successResponse(resultJSONArr.toString(), locale);
        } catch (Exception e) {
            debug.trace("server", CLASS_NAME, "updateClientCert", e);
            debug.exit("server", CLASS_NAME, "updateClientCert");
            return handleError(e, "PUT", "error",
                    "CTGKM8001E");
        }
        return Util.successResponse(resultJSONArr.toString(), locale);
    }    
    
    /**
     * Reads the warning window in days from configuration. Null, blank or unparsable text falls
     * back to 30. Integer.parseInt does not trim, so " 14 " also gives 30, while "14" gives 14;
     * any parseable value, including a negative one, is returned unchanged.
     */
    private int getNotificationDays() throws KLMException {
        String notificationDays = (String) cnfgService.getConfigEntry(session, CERT_NOTIFY_EXPIRE_IN_DAYS, null);
        if (notificationDays == null || notificationDays.trim().length() <= 0) {
            return NOTIFICATION_DAYS_DEFAULT;
        }
        try {
            return Integer.parseInt(notificationDays);
        } catch (NumberFormatException e) {
            return NOTIFICATION_DAYS_DEFAULT;
        }
    }
    
    /**
     * Classifies a certificate by pending flag, state and expiry date, in that order. The
     * deactivation date is read into a Calendar before any check, so it must be non-null even for
     * pending certificates. Remaining days are fractional: 10.5 days left with a 30-day window
     * gives WARNING_STATUS; 45 days gives NORMAL_STATUS; a date already past gives EXPIRED_STATUS.
     */
    private String getStatus(int notificationDays, Date currentDate, KLMCertificate klmCertificate){
        Date certExpDate = klmCertificate.getDeactivationDate();
        Calendar calendarDate = Calendar.getInstance();
        calendarDate.setTime(certExpDate);
        Date expirationDate = calendarDate.getTime();
        
        if (klmCertificate.getPending() == 1) {
            return PENDING_STATUS;
        } else if(klmCertificate.getState() == KLMConstants.KeyState_PREACTIVE){
            return INACTIVE_STATUS;
        } else if(klmCertificate.getState() == KLMConstants.KeyState_COMPROMISED)
            return COMPROMISED_STATUS;
        // Strictly after: a certificate expiring at exactly the current instant has 0 days left
        // and falls under the warning check.
        if (currentDate.after(expirationDate)){
            return EXPIRED_STATUS;
        }
        float expirationDays = (expirationDate.getTime() - currentDate.getTime())/DAY;
        if(expirationDays <= notificationDays){
            return WARNING_STATUS;
        } else {
            return NORMAL_STATUS;
        }
    }    
 
    /**
     * Writes a template's attributes into result in a fixed order; OrderedJSONObject keeps
     * insertion order, so this sequence is the display order. Null attributes appear as empty
     * strings.
     */
    private OrderedJSONObject displayTemplate(KMIPTemplate kt,OrderedJSONObject result) {
        displayAttribute(Labels.UNIQUE_IDENTIFIER, kt.getUUID(), result);
        displayAttribute(Labels.CRYPTOGRAPHIC_ALGORITHM,kt.getAlgorithm2(),result);
        displayAttribute(Labels.CRYPTOGRAPHIC_LENGTH, kt.getLength2(), result);
        displayAttribute(Labels.OPERATION_POLICY_NAME, kt.getOperationPolicyName(), result);
        displayAttribute(Labels.CRYPTOGRAPHIC_USAGE_MASK, kt.getUsageMask(), result);
        displayAttribute(Labels.USAGE_LIMITS, kt.getUsageLimits(), result);
        displayAttribute(Labels.ACTIVATION_DATE, kt.getActivation(), result);
        displayAttribute(Labels.PROCESS_START_DATE, kt.getProcessStart(), result);
        displayAttribute(Labels.PROTECT_STOP_DATE, kt.getProtectStop(), result);
        displayAttribute(Labels.DEACTIVATION_DATE, kt.getDeactivation(), result);
        displayAttribute(Labels.CONTACT_INFORMATION, kt.getContactInformation(), result);
        displayAttribute(Labels.NAME, kt.getNames(), result);
        displayAttribute(Labels.CRYPTOGRAPHIC_PARAMS, kt.getParameters(), result);
        displayAttribute(Labels.OBJECT_GROUP, kt.getObjectGroups(), result);
        displayAttribute(Labels.APP_SPECIFIC_INFO, kt.getApplicationSpecificInformation(), result);
        displayAttribute(Labels.CUSTOM_ATTRIBUTES, kt.getCustoms(), result);
        displayAttribute(Labels.INITIAL_DATE, kt.getInitial(), result);
        displayAttribute(Labels.LAST_CHANGED_DATE, kt.getLastChanged(), result);
        displayAttribute(Labels.DESTROY_DATE, kt.getDestroy(), result);
        displayAttribute(Labels.ARCHIVE_DATE, kt.getArchive(), result);
        displayAttribute(Labels.OWNER, kt.getOwner(), result);
        return result;
    }
    
    /**
     * Writes a certificate's attributes into outputObject in display order. List values become
     * space-separated text. A failed device type lookup leaves the usage empty. A missing serial
     * number shows "Pending". Group IDs and the hash are written only when non-empty, so their
     * keys can be absent.
     */
    private OrderedJSONObject displayCertificate(KLMCertificate cert,OrderedJSONObject outputObject)
    {

        String aliasesStr = getListAsString(cert.getAliases());
        String ksNamesStr = getListAsString(cert.getKeyStoreNames());

        String serialNumStr;                              
        String devTypeStr = null;             
        int devtypeInt = cert.getDeviceType();
        if (devtypeInt != -1){
            try {
                DeviceService clientDev = ServiceFactory.getDeviceService();
                KLMDeviceType devType = clientDev.lookupDeviceType(session, devtypeInt);
                devTypeStr = devType.getName();
            } catch (KLMException e) {
                // Leave the usage empty when the device type cannot be looked up.
            } 
        }
        if (cert.getSerialNumber() == null) {
            serialNumStr = "Pending";
        } else {
            serialNumStr = cert.getSerialNumber().toString();
        }                            
        displayAttribute(Labels.UUID, cert.getUUID(), outputObject);    

        displayAttribute(Labels.ALIASES, aliasesStr, outputObject);
        displayAttribute(Labels.DESCRIPTION, cert.getDescription(), outputObject);
        displayAttribute(Labels.KEYSTORE_NAME, ksNamesStr, outputObject);
        
        String ksUuidsStr = getListAsString(cert.getKeyStoreUuids());
        displayAttribute(Labels.KEYSTORE_UUID, ksUuidsStr, outputObject);

        displayAttribute(Labels.OWNER, cert.getOwner(), outputObject);
        displayAttribute(Labels.STATE, cert.getStateName(), outputObject);
        displayAttribute(Labels.ISSUERNAME, cert.getIssuerName(), outputObject);
        displayAttribute(Labels.SUBJECT_NAME, cert.getSubjectName(), outputObject);
        displayAttribute(Labels.ACTIVATION_DATE, getDateValue(cert.getActivationDate()), outputObject);
        displayAttribute(Labels.ARCHIVE_TIME, getDateValue(cert.getArchiveDate()), outputObject);
        displayAttribute(Labels.COMPROMISE_DATE, getDateValue(cert.getCompromiseDate()), outputObject);
        displayAttribute(Labels.CREATION_DATE, getDateValue(cert.getInitialDate()), outputObject);
        displayAttribute(Labels.EXPIRATION_DATE, getDateValue(cert.getDeactivationDate()), outputObject);
        displayAttribute(Labels.DESTROY_DATE, getDateValue(cert.getDestroyDate()), outputObject);

        displayAttribute(Labels.TRUSTED,String.valueOf(cert.getTrusted()), outputObject);
        
        // Each private-key flag becomes text through getHasPrivateKeyString and is followed by a
        // space; a null list writes an empty value.
        StringBuffer displayHasPrivKey = new StringBuffer();
        List<Integer> hasPrivKey = cert.getHasPrivateKey();
        if(hasPrivKey != null){
            for(int i = 0; i < hasPrivKey.size() ; i++){
                displayHasPrivKey.append(cert.getHasPrivateKeyString(hasPrivKey.get(i))).append(" ");
            }
            displayAttribute(Labels.HASPRIVATEKEY,displayHasPrivKey.toString(), outputObject);
        } else {
            displayAttribute(Labels.HASPRIVATEKEY,null, outputObject);
        }
        
        displayAttribute(Labels.SERIAL_NUMBER, serialNumStr, outputObject);
        
        String certGrpIds = getListAsString(cert.getCertGroupIDs());
        if (certGrpIds.length() != 0) {
            displayAttribute(Labels.KEY_GROUP_IDS, certGrpIds, outputObject);
        }
        
        String hashValue = "";
        if (cert.getHashValue() != null) {
            // The hash bytes are shown as a HexDumpEncoder dump rather than raw bytes.
            hashValue = new HexDumpEncoder().encode(cert.getHashValue());
        }
        if (hashValue.length()!= 0) {
            displayAttribute(Labels.HASH_VALUE, hashValue, outputObject);
        }
        
        displayAttribute(Labels.USAGE,devTypeStr, outputObject);
        
        displayAttribute(Labels.CERTIFICATE_TYPE, cert.getCertificateType(), outputObject);
        displayAttribute(Labels.CERTIFICATE_SUBJECT_ALTERNATE_NAME, cert.getSubject(), outputObject);
        displayAttribute(Labels.CRYPTOGRAPHIC_ALGORITHM, cert.getAlgorithm2(), outputObject);
        displayAttribute(Labels.CRYPTOGRAPHIC_LENGTH, cert.getLength2(), outputObject);
        displayAttribute(Labels.CRYPTOGRAPHIC_USAGE_MASK, cert.getUsageMask(), outputObject);
        displayAttribute(Labels.OPERATION_POLICY_NAME, cert.getOperationPolicyName(), outputObject);
        displayAttribute(Labels.CONTACT_INFORMATION, cert.getContactInformation(), outputObject);
        displayAttribute(Labels.REVOCATION_REASON, cert.getRevokeReason(), outputObject);
        displayAttribute(Labels.NAME, cert.getNames(), outputObject);
        displayAttribute(Labels.CRYPTOGRAPHIC_PARAMS, cert.getParameters(), outputObject);
        displayAttribute(Labels.OBJECT_GROUP, cert.getObjectGroups(), outputObject);
        displayAttribute(Labels.LINK, cert.getLink(), outputObject);
        displayAttribute(Labels.DIGEST, cert.getDigest(), outputObject);
        displayAttribute(Labels.APP_SPECIFIC_INFO, cert.getApplicationSpecificInformation(), outputObject);
        displayAttribute(Labels.CUSTOM_ATTRIBUTES,cert.getCustoms(),outputObject);
        displayAttribute(Labels.TYPE,cert.getObjectType(),outputObject);
        displayAttribute(Labels.LAST_CHANGED_DATE, cert.getLastChanged(), outputObject);
        displayAttribute(Labels.COMPROMISE_OCCURRENCE_DATE, cert.getCompromiseOccurrence(), outputObject);
        displayAttribute(Labels.LEASE_TIME, cert.getLeaseTime(), outputObject);
        displayAttribute(Labels.DIGITAL_SIGNATURE_ALGORITHM, cert.getDigitalSignatureAlgorithm2(), outputObject);
        displayAttribute(Labels.CERTIFICATE_LENGTH, cert.getCertificateLength2(), outputObject);
        
        return outputObject;
    }
    
    /**
     * Writes a secret data object's KMIP attributes into result in display order. TYPE goes
     * through String.valueOf, so a null type name shows as the text "null" instead of an empty
     * value.
     */
    private OrderedJSONObject displaySecretData(SecretData sd,OrderedJSONObject result) {
        displayAttribute(Labels.UNIQUE_IDENTIFIER, sd.getUUID(), result);
        displayAttribute(Labels.CRYPTOGRAPHIC_LENGTH, sd.getLength2(), result);
        displayAttribute(Labels.OPERATION_POLICY_NAME, sd.getOperationPolicyName(), result);
        displayAttribute(Labels.ACTIVATION_DATE, sd.getActivation(), result);
        displayAttribute(Labels.DEACTIVATION_DATE, sd.getDeactivation(), result);
        displayAttribute(Labels.CONTACT_INFORMATION, sd.getContactInformation(), result);
        displayAttribute(Labels.REVOCATION_REASON, sd.getRevokeReason(), result);
        displayAttribute(Labels.NAME, sd.getNames(), result);
        displayAttribute(Labels.CRYPTOGRAPHIC_PARAMS, sd.getParameters(), result);
        displayAttribute(Labels.OBJECT_GROUP, sd.getObjectGroups(), result);
        displayAttribute(Labels.LINK, sd.getLink(), result);
        displayAttribute(Labels.DIGEST, sd.getDigest(), result);
        displayAttribute(Labels.APP_SPECIFIC_INFO, sd.getApplicationSpecificInformation(), result);
        displayAttribute(Labels.CUSTOM_ATTRIBUTES,sd.getCustoms(),result);
        displayAttribute(Labels.TYPE,String.valueOf(sd.getTypeName()), result);
        displayAttribute(Labels.ARCHIVE_DATE, sd.getArchive(), result);
        displayAttribute(Labels.INITIAL_DATE, sd.getInitial(), result);
        displayAttribute(Labels.LAST_CHANGED_DATE, sd.getLastChanged(), result);
        displayAttribute(Labels.DESTROY_DATE, sd.getDestroy(), result);
        displayAttribute(Labels.COMPROMISE_OCCURRENCE_DATE, sd.getCompromiseOccurrence(), result);
        displayAttribute(Labels.COMPROMISE_DATE, sd.getCompromise(), result);
        displayAttribute(Labels.LEASE_TIME, sd.getLeaseTime(), result);
        displayAttribute(Labels.STATE,sd.getState2(), result);
        displayAttribute(Labels.OWNER, sd.getOwner(), result);
        
        return result;
    }
    
    /**
     * Writes a key's attributes into result in display order, mixing KLM fields (aliases,
     * keystores, dates) with KMIP ones (usage mask, policy, links). The device type map is created
     * empty on each call, so a set device type is always looked up, and a failed lookup leaves the
     * usage empty. Empty key group IDs are written as the text "null", while the hash appears only
     * when the key has one.
     */
    private OrderedJSONObject displayKey(KLMKey key,OrderedJSONObject result) {

        Map<Integer,String> deviceTypeMap = new HashMap<Integer, String>();
        String aliasesStr = getListAsString(key.getAliases());
        String ksNamesStr = getListAsString(key.getKeyStoreNames());

        String devTypeStr = null;
        int devtypeInt = key.getDeviceType();
        if (devtypeInt != -1){
            if(!deviceTypeMap.containsKey(devtypeInt)){
                try {
                    DeviceService clientDev = ServiceFactory.getDeviceService();
                    KLMDeviceType devType = clientDev.lookupDeviceType(session, devtypeInt);
                    devTypeStr = escapeHtmlCharacters(devType.getName());
                    deviceTypeMap.put(devtypeInt, devTypeStr);
                } catch (KLMException e) {
                    // Leave the usage empty when the device type cannot be looked up.
                } 
            } else {
                devTypeStr = deviceTypeMap.get(devtypeInt);
            }
        }

        displayAttribute(Labels.UUID, key.getUUID(), result);    
        displayAttribute(Labels.DESCRIPTION, key.getDescription(), result);
        displayAttribute(Labels.ALIASES, aliasesStr, result);
        displayAttribute(Labels.ALGORITHM, key.getAlgorithm(), result); 
        displayAttribute(Labels.KEY_LENGTH, Integer.toString(key.getLength()),result);
        displayAttribute(Labels.KEY_TYPE, key.getType(), result);
        displayAttribute(Labels.OWNER, key.getOwner(), result);
        displayAttribute(Labels.KEYSTORE_NAME, ksNamesStr, result);
        String ksUuidsStr = getListAsString(key.getKeyStoreUuids());
        displayAttribute(Labels.KEYSTORE_UUID, ksUuidsStr, result);
        displayAttribute(Labels.KEY_STATE, key.getStateName(), result);
        displayAttribute(Labels.ACTIVATION_DATE, getDateValue(key.getActivationDate()), result);
        displayAttribute(Labels.ARCHIVE_TIME, getDateValue(key.getArchiveDate()), result);
        displayAttribute(Labels.COMPROMISE_DATE, getDateValue(key.getCompromiseDate()), result);
        displayAttribute(Labels.CREATION_DATE, getDateValue(key.getInitialDate()), result);
        displayAttribute(Labels.EXPIRATION_DATE, getDateValue(key.getDeactivationDate()), result);
        displayAttribute(Labels.DESTROY_DATE, getDateValue(key.getDestroyDate()), result);
        String certGrpIds = getListAsString(key.getKeyGroupIDs());
        if (certGrpIds.length() == 0) {
            certGrpIds = "null";
        }
        displayAttribute(Labels.KEY_GROUP_IDS, certGrpIds, result);
        String hashValue = "";
        if (key.getHashValue() != null) {
            hashValue = new HexDumpEncoder().encode(key.getHashValue());
        }
        if (hashValue.length() != 0) {
            displayAttribute(Labels.HASH_VALUE, hashValue, result);
        }
        displayAttribute(Labels.USAGE,devTypeStr, result);
        
        displayAttribute(Labels.USAGE_MASK, key.getUsageMask(), result);
        displayAttribute(Labels.USAGE_LIMITS, key.getUsageLimits(), result);
        displayAttribute(Labels.OPERATION_POLICY_NAME, key.getOperationPolicyName(), result);
        displayAttribute(Labels.PROCESS_START_DATE, key.getProcessStart(), result);
        displayAttribute(Labels.PROTECT_STOP_DATE, key.getProtectStop(), result);
        displayAttribute(Labels.DEACTIVATION_DATE, key.getDeactivation(), result);
        displayAttribute(Labels.CONTACT_INFORMATION, key.getContactInformation(), result);
        displayAttribute(Labels.REVOCATION_REASON, key.getRevokeReason(), result);
        displayAttribute(Labels.NAME, key.getNames(), result);
        displayAttribute(Labels.CRYPTOGRAPHIC_PARAMS, key.getParameters(), result);
        displayAttribute(Labels.OBJECT_GROUP, key.getObjectGroups(), result);
        displayAttribute(Labels.LINK,key.getLink(), result);
        displayAttribute(Labels.DIGEST, key.getDigest(), result);
        displayAttribute(Labels.APP_SPECIFIC_INFO, key.getApplicationSpecificInformation(), result);
        displayAttribute(Labels.CUSTOM_ATTRIBUTES,key.getCustoms(),result);
        displayAttribute(Labels.LAST_CHANGED_DATE, key.getLastChanged(), result);
        displayAttribute(Labels.COMPROMISE_OCCURRENCE_DATE, key.getCompromiseOccurrence(), result);
        displayAttribute(Labels.LEASE_TIME, key.getLeaseTime(), result);
        return result;
    }
    
    /**
     * Joins strings with a trailing space after each, so ["a", "b"] gives "a b " and a null or
     * empty collection gives "".
     */
    private String getListAsString(Collection<String> list) {
        StringBuffer result = new StringBuffer(80);
        if(list != null) {
            for (String str : list) {
                result.append(str).append(' ');
            }
        }
        return result.toString();
    }
    
    
    /**
     * Stores one attribute under its label text. Null becomes "". A HashMap passed with
     * CUSTOM_ATTRIBUTES is joined from each Custom's toString with a comma and a space, and any
     * other value uses toString. Non-null values pass through escapeHtmlCharacters. Two labels
     * with the same text write the same key, and the later value wins.
     */
    private void displayAttribute(Labels label, Object attr,OrderedJSONObject result) {
        String value;
        String labelString = labels.get(label);
        if(attr == null) {
            value = "";
        } else if (attr instanceof HashMap && label == Labels.CUSTOM_ATTRIBUTES) {
            StringBuffer sb = new StringBuffer();
            @SuppressWarnings("unchecked")
            Iterator<Custom> iter = ((HashMap<String, Custom>) attr).values().iterator();
            while (iter.hasNext()) {
                sb.append(iter.next().toString());
                if (iter.hasNext()) {
                    sb.append(KMIPAttributeSyntax.COMMA.value() + KMIPAttributeSyntax.SPACE.value());
                }
            }
            value = escapeHtmlCharacters(sb.toString());
        } else {
            value = escapeHtmlCharacters(attr.toString());
        }
        result.put(labelString, value);
    }
    
    /**
     * Returns a map of filter parameters (key-value pairs).
     * 
     * @param servletRequest The HttpServletRequest.
     * @param FILTER_PARAMS The declared filter parameters in the form of an array.
     * @return The Map of filter parameters (key-value pairs).
     * 
     */
    private Map<String, String> getFilterParameters(HttpServletRequest servletRequest, String[] FILTER_PARAMS) {
        // Only uuid and name values containing a wildcard become filters. For example name=ab*c?
        // gives NAME_VALUE = "ab%c_", while name=abc adds nothing here and reaches the search only
        // through fillAttributes.
        Map<String, String> filters = new HashMap<String, String>();
        String param;
        Iterator<String> iter = servletRequest.getParameterMap().keySet().iterator();
        while (iter.hasNext()) {
            param = iter.next();
            if (!isFilterParam(param)) {
                continue;
            }
            String colName = getColumnForParamName(param);
            if (colName == null) {
                continue;
            }
            String value = this.getParameterString(servletRequest,param);
            // Only values containing wildcards are used as filters.
            if (value.contains("*") || value.contains("?")) {
                String newValue = convertWildCards(value);
                filters.put(colName, newValue);
            }

        }
        return filters;
    }
    
    /**
     * Takes the first sort(...) token in the raw query string that maps to a known column and
     * returns "COLUMN ASC" or "COLUMN DESC". A leading "-" means descending; "+" or no prefix
     * means ascending. For example "sort(-name)" gives "NAME_VALUE DESC". With no query string,
     * paramNames stays null, the loop throws, and the catch returns null, as it does for any other
     * failure.
     */
    protected String getSortColumn(HttpServletRequest request) {
        try {
            // Get the query string from the HttpRequest
            String queryStr = request.getQueryString();
            String[] paramNames = null;
            String order = "ASC"; //Default sort order
            if (queryStr != null) {
              paramNames = queryStr.split("&");
            }
            for (int i = 0; i < paramNames.length; i++) {
                String paramName = paramNames[i];
                if (paramName.startsWith("sort(")) {
                    int stIdx = paramName.indexOf('(');
                    stIdx++;
                    // Without the closing character the rest of the token after the opening
                    // parenthesis is taken as the column name.
                    int endIdx = paramName.indexOf(41);
                    String colName = endIdx != -1 ? paramName.substring(stIdx, endIdx) : paramName.substring(stIdx);
                    //Map the UI column name to the database column name.
                    if (colName.startsWith("-")) {
                        order = "DESC";
                        colName = getColumnForParamName(colName.substring(1));
                    } else if (colName.startsWith("+")) {
                        order = "ASC";
                        colName = getColumnForParamName(colName.substring(1));
                    } else {
                        colName = getColumnForParamName(colName);
                    }
                    // Unknown columns do not stop the scan; later sort tokens are still tried.
                    if (colName != null) {
                        return (colName + " " + order);
                    }
                }
            }            
            return null;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Exact, case-sensitive match against FILTER_PARAMS, so "UUID" or "Name" are not filters.
     */
    private boolean isFilterParam(String param) {
        for (int i=0;i<FILTER_PARAMS.length;i++) {
            if (FILTER_PARAMS[i].equals(param)) 
                return true;
        }
        return false;            
    }
    
    /**
     * Maps the GUI field names to database columns; any other name, or a null or blank one, gives
     * null, which callers treat as "not sortable or filterable".
     */
    private String getColumnForParamName(String param) {
        if (param == null || param.trim().length() == 0) {
            return null;
        }
        else if (param.equals("uuid")) {
            return "UUID";
        }
        else if (param.equals("name")) {
            return "NAME_VALUE";
        }
        return null;
    }
    
    /**
     * Translates GUI wildcards to SQL LIKE wildcards: * to % and ? to _. A % or _ already in the
     * value is left alone and so also acts as a wildcard.
     */
    private String convertWildCards(String value) {
        if (value != null) {
            if (value.contains("*")) 
                value = value.replace("*", "%");
            if (value.contains("?")) 
                value = value.replace("?", "_");
        }
        return value;
    }
    
    /**
     * Returns the fixed list of object types for a selector, each with the enum's string form as
     * value and a display name. The last entry has value "None" and an empty name; sent back as
     * objectType, it matches no branch in listObjects and so selects the all-types search.
     */
    @GET
    @Path("objectType")
    @Produces("application/json")
    public Response getObjectTypeList() {

        String METHOD_NAME = "getObjectTypeList";
        debug.entry("server", CLASS_NAME, "getObjectTypeList");
        
        JSONArray arr = new JSONArray();
        OrderedJSONObject obj1 = new OrderedJSONObject();
        obj1.put("value", ObjectType.ObjectTypes.CERTIFICATE.toString());
        obj1.put("name", "Certificate");
        arr.add(obj1);
        
        obj1 = new OrderedJSONObject();
        obj1.put("value", ObjectType.ObjectTypes.SYMMETRIC_KEY.toString());
        obj1.put("name", "Symmetric Key");
        arr.add(obj1);
        
        obj1 = new OrderedJSONObject();
        obj1.put("value", ObjectType.ObjectTypes.PUBLIC_KEY.toString());
        obj1.put("name", "Public Key");
        arr.add(obj1);
        
        obj1 = new OrderedJSONObject();
        obj1.put("value", ObjectType.ObjectTypes.PRIVATE_KEY.toString());
        obj1.put("name", "Private Key");
        arr.add(obj1);

        obj1 = new OrderedJSONObject();
        obj1.put("value", ObjectType.ObjectTypes.TEMPLATE.toString());
        obj1.put("name", "Template");
        arr.add(obj1);
        
        obj1 = new OrderedJSONObject();
        obj1.put("value", ObjectType.ObjectTypes.SECRET_DATA.toString());
        obj1.put("name", "Secret Data");
        arr.add(obj1);
        
        obj1 = new OrderedJSONObject();
        obj1.put("value", "None");
        obj1.put("name", "");
        arr.add(obj1);
        
        return Util.successGUIResponse(arr.toString(), super.locale, "1");
    }

    /**
     * Builds a GUI error reply for an unexpected exception: the message for messageId is read from
     * the "com.ibm.tklm.messages." bundle in the request locale and wrapped in a Result with code
     * 1, sent with HTTP status 200. Callers pass "PUT" as methodName, which appears only in the
     * trace.
     */
    private Response handleError(Exception e, String methodName,
            String messageType, String messageId) {
        debug.trace("console", CLASS_NAME, methodName, e);
        PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
        String message = pr.getString(messageId);
        String localizedMessage = "";
        if (e instanceof KLMException)
            localizedMessage = ((KLMException) e).getMessage(this.locale);
        else
            localizedMessage = e.getMessage();

        Result result = new Result(1, "", messageId,message);

        return Util.errorGUIResponse(HttpServletResponse.SC_OK, result.toString(), this.locale);
    }

}
