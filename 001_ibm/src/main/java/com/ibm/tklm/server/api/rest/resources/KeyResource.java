/*
 * Exposes key management over REST under v1/keys: create secret keys, delete by alias, list with
 * filters and paging, export, update attributes, and import, all against the key store named
 * "defaultKeyStore". Each handler follows the same order. It verifies authentication, checks the
 * request's parameter names against that operation's allow list, and parses and normalizes the
 * values, turning validation failures into HTTP 400. It then calls the KeyOperationService fetched
 * in the constructor and maps service failures to 400 or 500 by message ID. Listing renders each
 * key through buildResponseObject and displayAttribute, using the static labels map that the
 * constructor fills.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.misc.HexDumpEncoder;
import com.ibm.tklm.commands.Utils;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMGroup;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KeyOpStatus;
import com.ibm.tklm.common.vobjects.KeyState;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * JAX-RS resource for v1/keys whose handlers share the injected request state from APIResource
 * (userSession, locale, resource bundle, servletRequest) and the keyOpService field set in the
 * constructor.
 */
@Path("v1/keys")
public class KeyResource extends APIResource {

    /**
     * Hands the injected headers, context and request to APIResource, fills the labels map with
     * display text for each attribute that buildResponseObject shows, and then fetches the key
     * operation service. A KLMException from the super constructor or from getMessage propagates,
     * so no instance is built.
     */
    public KeyResource(@Context HttpHeaders headers, @Context ServletContext context,
            @Context HttpServletRequest request) throws KLMException {
        super(headers, context, request);
        // labels is static and shared by all instances, so each construction re-puts every entry
        // with whatever getMessage returns for this instance. displayAttribute reads from this
        // map, so any Labels constant newly shown in buildResponseObject needs an entry here, or
        // its JSON key comes out null.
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
        labels.put(Labels.USAGE_MASK, getMessage("CTGKM1625I", null));
        labels.put(Labels.USAGE_LIMITS, getMessage("CTGKM1628I", null));
        labels.put(Labels.OPERATION_POLICY_NAME, getMessage("CTGKM1602I", null));
        labels.put(Labels.PROCESS_START_DATE, getMessage("CTGKM1626I", null));
        labels.put(Labels.PROTECT_STOP_DATE, getMessage("CTGKM1627I", null));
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
        labels.put(Labels.LAST_CHANGED_DATE, getMessage("CTGKM1617I", null));
        labels.put(Labels.COMPROMISE_OCCURRENCE_DATE, getMessage("CTGKM1619I", null));
        labels.put(Labels.LEASE_TIME, getMessage("CTGKM1621I", null));
        // keyOpService is the only service kept in a field; the device and group services are
        // fetched from ServiceFactory each time they are used.
        keyOpService = ServiceFactory.getKeyOperationService();
    }

    /**
     * Canonical name of the runtime class, passed to the debug entry, trace and exit calls; a
     * subclass would report its own name.
     */
    private final String CLASS_NAME = this.getClass().getCanonicalName();

    OrderedJSONObject error;



    /**
     * Set once in the constructor; every handler's create, destroy, search, export, update and
     * import call goes through it.
     */
    KeyOperationService keyOpService;

    /**
     * Message IDs that createSecretKey throws when numOfKeys, alias and aliasRange are combined
     * wrongly; only the ID is given to KLMException, with no arguments.
     */
    public final String EXCPT_NUMOFKEYS_ALIASRANGE_PARAM_COMBO = "CTGKM0739E";
    public final String EXCPT_ALIAS_ALIASRANGE_PARAM_REQUIRED = "CTGKM0740E";
    public final String EXCPT_ALIAS_ALIASRANGE_PARAM_COMBO = "CTGKM0741E";

    /**
     * Handles POST v1/keys in two phases: parse and cross-check the body, mapping failures to 400
     * (or 500 for CTGKM3023E), then generate the keys and report success, duplicate and failed
     * aliases as three JSON arrays. A single generateKey call covers an alias range, and
     * generateKeys covers one alias with a count.
     */
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public Response createSecretKey(OrderedJSONObject reqBody) {
        final String METHOD_NAME = "createSecretKey";
        debug.entry("server", CLASS_NAME, "createSecretKey");

        String alias = null;
        String aliasRange = null;
        String numOfKeys = null;
        // Stays 0 unless numOfKeys parses below; it is only read on the generateKeys path, where
        // numOfKeys is non-null.
        Integer numberOfKeys = 0;
        String usageSet = null;
        // The key store is fixed: CreateValidParamNames has no store parameter, so every created
        // key lands in "defaultKeyStore".
        String keyStoreName = "defaultKeyStore";
        String keyGroupUuid = null;

        //Text String for outer JSONObject
        OrderedJSONObject obj = new OrderedJSONObject();

        try {
            // Authentication comes before any body parsing; on failure the exception already
            // carries the response to return.
            verifyUserAuthentication();
        } catch (AuthVerificationException e1) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return e1.getResponse();
        }

        try {
            // Unknown body names are rejected before any value is read, so a misspelled name fails
            // rather than being silently ignored.
            this.validateRequestParameterNames(reqBody, CreateValidParamNames);
            numOfKeys = this.getParameterString(reqBody, "numOfKeys");
            alias = this.getParameterStringNonBlank(reqBody, "alias");
            aliasRange = this.getParameterStringNonBlank(reqBody, "aliasRange");
            keyStoreName = "defaultKeyStore";
            keyGroupUuid = this.getParameterStringNonBlank(reqBody, "keyGroupUuid");
            // usage is required and normalized by validateKeyDeviceName, which either returns a
            // device type name or throws.
            String myUsage = this.getParameterStringRequiredNonBlank(reqBody, "usage");
            usageSet = this.validateKeyDeviceName(myUsage);
            // A single alias with no count means one key. Example: {alias:"abc", usage:"LTO"}
            // gives numOfKeys "1", and generateKeys is called with alias "abc" and 1.
            if (!isEmptyOrNull(alias)) {
                if (isEmptyOrNull(numOfKeys)) {
                    numOfKeys = "1";
                }
            }
            // Exactly one of alias and aliasRange must be given: neither throws CTGKM0740E, and
            // both throw CTGKM0741E.
            if (isEmptyOrNull(alias)) {
                if (isEmptyOrNull(aliasRange)) {
                    throw new KLMException(EXCPT_ALIAS_ALIASRANGE_PARAM_REQUIRED);
                }
            } else if (!isEmptyOrNull(aliasRange)) {
                throw new KLMException(EXCPT_ALIAS_ALIASRANGE_PARAM_COMBO);
            }
            // Since a given alias always leaves numOfKeys set, this check fires when the client
            // sends aliasRange together with numOfKeys (CTGKM0739E).
            if (numOfKeys != null && aliasRange != null) {
                throw new KLMException(EXCPT_NUMOFKEYS_ALIASRANGE_PARAM_COMBO);
            }
            // An alias that contains a hyphen must still pass the range-format check, even though
            // it goes to generateKeys as a single alias.
            if (alias != null && alias.contains("-")) {
                this.validateAliasRange(alias);
            }
            // The range is validated and copied into alias, but the generateKey call below still
            // passes aliasRange itself.
            if (aliasRange != null) {
                this.validateAliasRange(aliasRange);
                alias = aliasRange;
            }
            // Integer.valueOf parses the count. Example: numOfKeys "five" throws CTGKM0630E with
            // arguments "five" and "Value must be a number", which becomes a 400 below.
            try {
                if (numOfKeys != null) {
                    numberOfKeys = Integer.valueOf(numOfKeys);
                }
            } catch (NumberFormatException nfe) {
                String msg = "Value must be a number";
                throw new KLMException("CTGKM0630E", new Object[] { numOfKeys, msg });
            }
        } catch (KLMException klme) {
            // Among validation failures, only CTGKM3023E is answered with 500; every other ID,
            // including those from the validate helpers, gives 400.
            if (klme.getMessageID().equals("CTGKM3023E")) {
                return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(klme, this.locale),
                        this.locale);
            }
            return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(klme, this.locale), this.locale);
        }

        try {
            KeyOpStatus keyStatus = null;
            // Only the store name is set on the template store object passed to the service.
            KLMKeyStore keyStore = new KLMKeyStore();
            keyStore.setKeyStoreName(keyStoreName);

            // numOfKeys is null only on the aliasRange path, because the alias path defaults it to
            // "1". So generateKey receives the range, and generateKeys receives the alias and the
            // parsed count.
            if (numOfKeys == null) {
                keyStatus = this.keyOpService.generateKey(this.userSession, usageSet, keyGroupUuid, aliasRange,
                        keyStore);
            } else {
                keyStatus = this.keyOpService.generateKeys(this.userSession, usageSet, keyGroupUuid, alias,
                        numberOfKeys.intValue(), keyStore);
            }
            // Joins the messages of any exceptions the status reports, each followed by a newline.
            // Example: two exceptions "m1" and "m2" give "m1\nm2\n". A non-empty result selects
            // the first branch below.
            String exceptionMsg = "";
            List exceptions = keyStatus.getExceptions();
            if (exceptions != null && exceptions.size() > 0) {
                for (Iterator i = exceptions.iterator(); i.hasNext();) {
                    Exception e = (Exception) i.next();
                    exceptionMsg += e.getMessage() + "\n";
                }

            }

            // iterator() is called on all three lists without a null check, so the service status
            // must return lists, possibly empty, here.
            List<String> dupAliasList = keyStatus.getDuplicatedAliasList();
            List<String> sucAliasList = keyStatus.getSuccessfulAliasList();
            List<String> failAliasList = keyStatus.getFailedAliasList();
            JSONArray arrObj;
            Iterator itrSuc = sucAliasList.iterator();
            Iterator itrDup = dupAliasList.iterator();
            Iterator itrFail = failAliasList.iterator();

            // Both branches build the same three arrays under the same keys; this one differs only
            // in its trace text and in adding the joined exception messages under the CTGKM6010I
            // key.
            if (exceptionMsg.length() > 0) {
                debug.trace("server", CLASS_NAME, "createSecretKey", "Keys Created With Exception.");
                // Keys Successful JSONArray
                if (!sucAliasList.isEmpty()) {
                    // Each alias is wrapped in its own object under the CTGKM6016I key. Example:
                    // ["k1","k2"] becomes [{key:"k1"},{key:"k2"}].
                    arrObj = new JSONArray();
                    while (itrSuc.hasNext()) {
                        OrderedJSONObject keysObj = new OrderedJSONObject();
                        keysObj.put(this.resource.getString("CTGKM6016I"), itrSuc.next());
                        arrObj.add(keysObj);
                    }
                    obj.put(this.resource.getString("CTGKM6011I"), arrObj);
                } else {
                    // An empty list still yields an empty array, so the response always carries
                    // all three keys.
                    arrObj = new JSONArray();
                    obj.put(this.resource.getString("CTGKM6011I"), arrObj);
                }
                // Keys Duplicated JSONArray
                if (!dupAliasList.isEmpty()) {
                    // Duplicated aliases go under the CTGKM6012I key, in the same
                    // one-object-per-alias form.
                    arrObj = new JSONArray();
                    while (itrDup.hasNext()) {
                        OrderedJSONObject keysObj = new OrderedJSONObject();
                        keysObj.put(this.resource.getString("CTGKM6016I"), itrDup.next());
                        arrObj.add(keysObj);
                    }
                    obj.put(this.resource.getString("CTGKM6012I"), arrObj);
                } else {
                    arrObj = new JSONArray();
                    obj.put(this.resource.getString("CTGKM6012I"), arrObj);
                }
                // Keys Failure JSONArray
                if (!failAliasList.isEmpty()) {
                    // Failed aliases go under the CTGKM6013I key.
                    arrObj = new JSONArray();
                    while (itrFail.hasNext()) {
                        OrderedJSONObject keysObj = new OrderedJSONObject();
                        keysObj.put(this.resource.getString("CTGKM6016I"), itrFail.next());
                        arrObj.add(keysObj);
                    }
                    obj.put(this.resource.getString("CTGKM6013I"), arrObj);
                } else {
                    arrObj = new JSONArray();
                    obj.put(this.resource.getString("CTGKM6013I"), arrObj);
                }
                // Only this branch adds the message entry, so its presence tells the client that
                // some keys were not generated cleanly.
                obj.put(this.resource.getString("CTGKM6010I"), exceptionMsg);
            } else {
                // The clean path builds the same three arrays with no message entry.
                debug.trace("server", CLASS_NAME, "createSecretKey", "Keys Created Successfully.");
                // Keys Successful JSONArray
                if (!sucAliasList.isEmpty()) {
                    arrObj = new JSONArray();
                    while (itrSuc.hasNext()) {
                        OrderedJSONObject keysObj = new OrderedJSONObject();
                        keysObj.put(this.resource.getString("CTGKM6016I"), itrSuc.next());
                        arrObj.add(keysObj);
                    }
                    obj.put(this.resource.getString("CTGKM6011I"), arrObj);
                } else {
                    arrObj = new JSONArray();
                    obj.put(this.resource.getString("CTGKM6011I"), arrObj);
                }
                // Keys Duplicated JSONArray
                if (!dupAliasList.isEmpty()) {
                    arrObj = new JSONArray();
                    while (itrDup.hasNext()) {
                        OrderedJSONObject keysObj = new OrderedJSONObject();
                        keysObj.put(this.resource.getString("CTGKM6016I"), itrDup.next());
                        arrObj.add(keysObj);
                    }
                    obj.put(this.resource.getString("CTGKM6012I"), arrObj);
                } else {
                    arrObj = new JSONArray();
                    obj.put(this.resource.getString("CTGKM6012I"), arrObj);
                }
                // Keys Failure JSONArray
                if (!failAliasList.isEmpty()) {
                    arrObj = new JSONArray();
                    while (itrFail.hasNext()) {
                        OrderedJSONObject keysObj = new OrderedJSONObject();
                        keysObj.put(this.resource.getString("CTGKM6016I"), itrFail.next());
                        arrObj.add(keysObj);
                    }
                    obj.put(this.resource.getString("CTGKM6013I"), arrObj);
                } else {
                    arrObj = new JSONArray();
                    obj.put(this.resource.getString("CTGKM6013I"), arrObj);
                }
            }
        } catch (KLMException e) {
            // Service errors listed in validationErrorCodes are treated as client mistakes (400);
            // any other ID prints a stack trace and gives 500.
            boolean exists = checkValidationErrorCodes(e.getMessageID(), validationErrorCodes);
            if (exists) {
                debug.trace("server", CLASS_NAME, "createSecretKey", e.getLocalizedMessage());
                return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, this.locale), this.locale);
            }
            debug.trace("server", CLASS_NAME, "createSecretKey", e.getLocalizedMessage());
            e.printStackTrace();
            return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, this.locale), this.locale);

        }
        return Util.successResponse(obj, this.locale);
    }

    /**
     * Normalizes the usage for key creation. Fixed default names are matched case-insensitively
     * and returned in their canonical spelling. Any other name must be a known device type whose
     * base family is LTO, DS5K, GENERIC or MANY_DEVICES_TO_MANY_KEYS. Null returns null.
     */
    protected String validateKeyDeviceName(String deviceType) throws KLMException {
        if (deviceType == null) {
            return null;
        }

        // Example: "lto" returns the LTO default type name exactly as the enum spells it.
        if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName())) {
            return KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName();
        }
        if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName())) {
            return KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName();
        }
        if ((deviceType.equalsIgnoreCase("DS5000")) && (KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName().equals("DS5000"))) {
            return KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName();
        }
        if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName())) {
            return KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName();
        }
        if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.ManyDevicesToManyKeys.getDeviceTypeName())) {
            return KLMDeviceType.DefaultDeviceType.ManyDevicesToManyKeys.getDeviceTypeName();
        }
        // Names outside the fixed set are looked up in the device service; a null lookup throws
        // CTGKM0830E with the given name.
        DeviceService clientDev = ServiceFactory.getDeviceService();
        KLMDeviceType devType = clientDev.lookupDeviceType(this.userSession, deviceType);
        if (devType == null) {
            throw new KLMException("CTGKM0830E", new Object[] { deviceType });
        }
        // The family is compared as an int with BaseDeviceFamily ordinals, so reordering that enum
        // would change which families pass. On success, the caller's own spelling is returned,
        // unlike the fixed-name branches; other families throw CTGKM1146E.
        int devFamilyType = devType.getBaseDeviceFamily();
        if ((devFamilyType == KLMDeviceType.BaseDeviceFamily.LTO.ordinal())
                || (devFamilyType == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal())
                || (devFamilyType == KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal())
                || (devFamilyType == KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal())) {
            return deviceType;
        } else {
            // The device family is not supported by the REST interface
            throw new KLMException("CTGKM1146E", new Object[] { deviceType });
        }
    }

    /**
     * Checks the range format: the first three characters must be letters (Character.isLetter, so
     * any Unicode letter) or CTGKM0429E is thrown, and the rest must contain a hyphen or
     * CTGKM0430E is thrown. Example: "abc000-099" passes, "ab1000-099" fails the letter check, and
     * "abc000" fails the hyphen check.
     */
    private void validateAliasRange(String aliasrange) throws KLMException {
        String prefix = aliasrange.substring(0, 3);
        debug.trace("admin", this.CLASS_NAME, "validateAliasRange", "get prefix = " + prefix);

        for (int i = 0; i < prefix.length(); i++) {
            if (!Character.isLetter(prefix.charAt(i))) {
                throw new KLMException("CTGKM0429E");
            }
        }
        String range = aliasrange.substring(3);
        debug.trace("admin", this.CLASS_NAME, "validateAliasRange", "get range =" + range);
        if (!range.contains("-")) {
            throw new KLMException("CTGKM0430E");
        }
    }

    /**
     * Handles DELETE v1/keys/{alias}: destroys the key with that alias in the fixed store and
     * reports status "0" with a bundle message.
     */
    @DELETE
    @Path("{alias}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response deleteKey(@PathParam("alias") String alias) {
        final String METHOD_NAME = "deleteKey";
        debug.entry("server", CLASS_NAME, "deleteKey");
        String keyStoreName = "defaultKeyStore";

        //Text String for outer JSONObject
        OrderedJSONObject obj = new OrderedJSONObject();

        try {
            verifyUserAuthentication();
        } catch (AuthVerificationException e1) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return e1.getResponse();
        }

        // The key is identified only by alias and store name; no request body is read.
        KLMKey attrTemplate = new KLMKey();
        attrTemplate.setAlias(alias);
        attrTemplate.setKeyStoreName(keyStoreName);

        try {
            // Every KLMException from destroyKey, whatever its ID, is answered with 500; this
            // handler has no 400 mapping.
            this.keyOpService.destroyKey(this.userSession, attrTemplate);
            obj.put(this.resource.getString("CTGKM6008I"), "0");
            obj.put(this.resource.getString("CTGKM6010I"), this.resource.getString("CTGKM6026I"));
        } catch (KLMException e) {
            debug.trace("server", CLASS_NAME, "deleteKey", e.getLocalizedMessage());
            e.printStackTrace();
            return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, this.locale), this.locale);
        }
        return Util.successResponse(obj, this.locale);
    }

    /**
     * Message IDs shared by export and import. EXCPT_INVALID_KEY_TYPE takes the rejected type as
     * its argument.
     */
    private static final String EXCPT_INVALID_KEY_TYPE = "CTGKM0742E";
    private static final String EXCPT_PRIVATE_KEY_RANGE = "CTGKM0743E";
    private static final String EXCPT_PRIVATE_KEY_ALIAS_REQUIRED = "CTGKM0744E";
    private static final String EXCPT_SECRET_KEY_EITHER_ALIAS_RANGE = "CTGKM0745E";
    private static final String EXCPT_PRIVATE_KEY_PASSWORD_REQUIRED = "CTGKM0748E";
    /**
     * Property names allowed inside the list request's attributes parameter; "state" is the only
     * one. The Boolean values are passed unchanged to validatePropertyNames.
     */
    final private static Map<String, Boolean> validAttributes = new HashMap<String, Boolean>();
    static {
        validAttributes.put("state", false);
    }

    /**
     * Body names accepted by importKey. "alias" is read as the existing alias to rename and
     * "newAlias" as its replacement, while "keyAlias" is passed to the secret import separately.
     */
    private static final ArrayList<String> ImportValidParamNames = new ArrayList<String>();
    static {
        ImportValidParamNames.add("alias");
        ImportValidParamNames.add("fileName");
        ImportValidParamNames.add("keyAlias");
        ImportValidParamNames.add("newAlias");
        ImportValidParamNames.add("password");
        ImportValidParamNames.add("type");
        ImportValidParamNames.add("usage");
    }

    /**
     * Query parameter names accepted by getKeyList; offset and count drive paging.
     */
    private static final ArrayList<String> ListValidParamNames = new ArrayList<String>();
    static {
        ListValidParamNames.add("alias");
        ListValidParamNames.add("uuid");
        ListValidParamNames.add("usage");
        ListValidParamNames.add("attributes");
        ListValidParamNames.add("offset");
        ListValidParamNames.add("count");
    }

    /**
     * Body names accepted by createSecretKey; usage is required, and exactly one of alias and
     * aliasRange must be given.
     */
    private static final ArrayList<String> CreateValidParamNames = new ArrayList<String>();
    static {
        CreateValidParamNames.add("alias");
        CreateValidParamNames.add("keyGroupUuid");
        CreateValidParamNames.add("usage");
        CreateValidParamNames.add("aliasRange");
        CreateValidParamNames.add("numOfKeys");
    }

    /**
     * Service error IDs that createSecretKey and exportKey answer with 400 instead of 500.
     */
    private static final ArrayList<String> validationErrorCodes = new ArrayList<String>();
    static {
        validationErrorCodes.add("CTGKM0401E");
        validationErrorCodes.add("CTGKM0402E");
        validationErrorCodes.add("CTGKM0404E");
        validationErrorCodes.add("CTGKM0405E");
        validationErrorCodes.add("CTGKM0406E");
        validationErrorCodes.add("CTGKM0407E");
    }

    /**
     * Body names accepted by exportKey; password is only required for private keys.
     */
    private static final ArrayList<String> ExportValidParamNames = new ArrayList<String>();
    static {
        ExportValidParamNames.add("alias");
        ExportValidParamNames.add("fileName");
        ExportValidParamNames.add("keyAlias");
        ExportValidParamNames.add("aliasRange");
        ExportValidParamNames.add("password");
        ExportValidParamNames.add("type");
    }

    /**
     * Keys into the labels map. Constants with no entry in the constructor, such as
     * UNIQUE_IDENTIFIER, TYPE and STATE, have no display text and are not passed to
     * displayAttribute.
     */
    private enum Labels {
        UUID, // uuid
        ALGORITHM, // algorithm
        ALIASES, // aliases
        CERTIFICATIONS, // certifications
        DESCRIPTION, // description
        KEYSTORE_NAME, // keyStoreNames
        KEYSTORE_UUID, // keyStoreUuids
        KEY_LENGTH, // length
        OWNER, // owner
        KEY_STATE, // stateName
        KEY_TYPE, // type
        ACTIVATION_DATE, // activationDate
        ARCHIVE_TIME, // archiveTime
        AUTO_STATE_CHANGE, // autoStateChange
        COMPROMISE_DATE, // compromiseDate
        CREATION_DATE, // creationDate
        DESTROY_DATE, // destroyDate
        EXPIRATION_DATE, // expirationDate
        RETIREMENT_DATE, // retirementDate
        KEY_GROUP_IDS, // uuids
        HASH_VALUE, // vector hashValues
        USAGE, // deviceType
        UNIQUE_IDENTIFIER,
        CRYPTOGRAPHIC_ALGORITHM,
        CRYPTOGRAPHIC_LENGTH,
        USAGE_MASK,
        USAGE_LIMITS,
        OPERATION_POLICY_NAME,
        PROCESS_START_DATE,
        PROTECT_STOP_DATE,
        DEACTIVATION_DATE,
        CONTACT_INFORMATION,
        REVOCATION_REASON,
        NAME,
        CRYPTOGRAPHIC_PARAMS,
        OBJECT_GROUP,
        LINK,
        DIGEST,
        APP_SPECIFIC_INFO,
        CUSTOM_ATTRIBUTES,
        TYPE,
        INITIAL_DATE,
        LAST_CHANGED_DATE,
        ARCHIVE_DATE,
        COMPROMISE_OCCURRENCE_DATE,
        LEASE_TIME,
        STATE
    }



    /**
     * Static and filled by every constructor; read only by displayAttribute.
     */
    private static final Map<Labels, String> labels = new HashMap<Labels, String>();

    /**
     * Joins the strings, each followed by one space. Null or empty gives "". Example: ["a","b"]
     * gives "a b " with a trailing space.
     */
    private String getListAsString(Collection<String> list) {
        StringBuffer result = new StringBuffer(80);
        if (list != null) {
            for (final String str : list) {
                result.append(str).append(' ');
            }
        }
        return result.toString();
    }

    /**
     * Normalizes usage for listing and import, accepting a wider set than validateKeyDeviceName.
     * Fixed names are matched case-insensitively, and lookups fall back to six allowed base
     * families, otherwise throwing CTGKM1162E. Null returns null.
     */
    protected String validateDeviceProtocolName(String deviceType) throws KLMException {
        if (deviceType == null) {
            return null;
        }
        // "SSL SERVER" is accepted as an extra spelling of the SSL default type. Example: "ssl
        // server" returns the SSL type name.
        if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SSL.getDeviceTypeName())
                || deviceType.equalsIgnoreCase("SSL SERVER")) {
            return KLMDeviceType.DefaultDeviceType.SSL.getDeviceTypeName();
        }
        if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName())) {
            return KLMDeviceType.DefaultDeviceType.SSLClient.getDeviceTypeName();
        }
        if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName())) {
            return KLMDeviceType.DefaultDeviceType.SPIKE.getDeviceTypeName();
        }
        if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName())) {
            return KLMDeviceType.DefaultDeviceType.SPIKEClient.getDeviceTypeName();
        }
        // TS3592 and DS8K matches return the BaseDeviceFamily family name rather than the device
        // type name, so callers may receive a family name here.
        if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName())) {
            return KLMDeviceType.BaseDeviceFamily.TS3592.getFamilyName();
        }
        if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName())) {
            return KLMDeviceType.BaseDeviceFamily.DS8K.getFamilyName();
        }
        // When the DS8K type name is "DS8000", input "DS8000" already matched above and got the
        // family name, so this branch is reached only by "DS8K" and returns the type name.
        if (((deviceType.equalsIgnoreCase("DS8K")) || (deviceType.equalsIgnoreCase("DS8000")))
                && (KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName().equals("DS8000"))) {
            return KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName();
        }
        if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName())) {
            return KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName();
        }
        if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName())) {
            return KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName();
        }
        if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName())) {
            return KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName();
        }
        DeviceService clientDev = ServiceFactory.getDeviceService();
        KLMDeviceType devType = clientDev.lookupDeviceType(this.userSession, deviceType);
        if (devType == null) {
            throw new KLMException("CTGKM0830E", new Object[] { deviceType });
        }
        // Looked-up types pass when their family is TS3592, DS8K, GENERIC, LTO, DS5K or
        // MANY_DEVICES_TO_MANY_KEYS, and the caller's own spelling is returned.
        int devFamilyType = devType.getBaseDeviceFamily();
        if ((devFamilyType == KLMDeviceType.BaseDeviceFamily.TS3592.ordinal())
                || (devFamilyType == KLMDeviceType.BaseDeviceFamily.DS8K.ordinal())
                || (devFamilyType == KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal())
                || (devFamilyType == KLMDeviceType.BaseDeviceFamily.LTO.ordinal())
                || (devFamilyType == KLMDeviceType.BaseDeviceFamily.DS5K.ordinal())
                || (devFamilyType == KLMDeviceType.BaseDeviceFamily.MANY_DEVICES_TO_MANY_KEYS.ordinal())) {
            return deviceType;
        } else {
            // The device family is not supported by the REST interface
            throw new KLMException("CTGKM1162E", new Object[] { deviceType });
        }
    }

    /**
     * Applies the list request's state filter to one key. A null key never matches; with no state
     * filter, any other key matches.
     */
    private boolean matchesAttributes(KLMKey key, boolean stateSpecified, int stateInt, boolean isPending,
            boolean isCompromised) {
        // If we have no key object then that can't match
        if (key == null) {
            return false;
        }
        if (stateSpecified) {
            // Pending requires getPending() to return exactly 1.
            if (isPending) {
                // If the key is not pending then no match
                if (key.getPending() != 1) {
                    return false;
                }
            }
            // Compromised accepts both COMPROMISED and DESTROYED_COMPROMISED keys.
            if (isCompromised) {
                if ((key.getState() != KeyState.COMPROMISED) && (key.getState() != KeyState.DESTROYED_COMPROMISED)) {
                    return false;
                }
            }

            // stateInt -1 disables this check, and keys whose state is UNKNOWN always pass it.
            // Example: with stateInt ACTIVE, ACTIVE and UNKNOWN keys match, and any other state
            // fails.
            if ((stateInt != -1) && (key.getState() != KeyState.UNKNOWN) && (key.getState() != stateInt)) {
                return false;
            }
        }
        // Everything matches, return true
        return true;
    }

    /**
     * Handles GET v1/keys from query parameters. It picks one of four lookups: by uuid, by alias,
     * all keys, or by state attributes. It filters by usage and state, then returns a JSON array
     * of key objects, or a message object when nothing matches.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Response getKeyList() {
        final String METHOD_NAME = "getKeyList";
        debug.entry("server", CLASS_NAME, "getKeyList");

        try {
            verifyUserAuthentication();
        } catch (AuthVerificationException e1) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return e1.getResponse();
        }

        // Valid arguments for this function
        String alias = null;
        String uuid = null;
        String keyStoreName = "defaultKeyStore";
        String usageSet = null;

        Properties attrs = null;
        int offset, count;

        try {
            // Parameters come from the servlet request's query string, not from a body.
            this.validateRequestParameterNames(this.servletRequest, ListValidParamNames);
            alias = this.getOrigParameterString(this.servletRequest, "alias");
            uuid = this.getParameterString(this.servletRequest, "uuid");
            keyStoreName = "defaultKeyStore";
            String myUsage = this.getParameterString(this.servletRequest, "usage");
            // Null usage stays null and disables the usage filter below.
            usageSet = this.validateDeviceProtocolName(myUsage);
            // attributes is parsed into Properties and its names are checked against
            // validAttributes before being used.
            attrs = this.getParameterProperties(this.servletRequest, "attributes");
            validatePropertyNames(attrs, validAttributes, "attributes");
            Integer offsetInt = getParameterIntPositiveNonZero(this.servletRequest, "offset");
            Integer countInt = getParameterIntPositiveNonZero(this.servletRequest, "count");
            validatePaginationParameters(offsetInt, countInt);
            // With neither offset nor count, the defaults are page start 1 and 2000 keys;
            // otherwise both values are unboxed and used as given.
            if ((offsetInt == null) && (countInt == null)) {
                offset = 1;
                count = 2000;
            } else {
                offset = offsetInt.intValue();
                count = countInt.intValue();
            }

        } catch (KLMException klme) {
            return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(klme, this.locale), this.locale);
        }

        Collection<KLMKey> keys = null;

        int devTypeInt = -1;
        KLMDeviceType devType = null;

        // The device type's instance id is what the filters compare with key.getDeviceType(); a
        // lookup failure here is answered with 500.
        boolean aliasSpecified = !isEmptyOrNull(alias);
        boolean usageSpecified = !isEmptyOrNull(usageSet);
        if (usageSpecified) {
            try {
                DeviceService clientDev = ServiceFactory.getDeviceService();
                devType = clientDev.lookupDeviceType(this.userSession, usageSet);
                devTypeInt = devType.getInstanceId();
            } catch (KLMException e1) {
                return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e1, this.locale), this.locale);
            }

        }

        // Decodes the state attribute. "compromised" and "pending" set flags and leave stateInt at
        // -1, "active" sets stateInt to ACTIVE, and any other value gives 400 CTGKM0630E with
        // "attributes" and "state = <value>". Matching is case-insensitive: "Pending" sets
        // isPending.
        boolean stateSpecified = false;
        int stateInt = -1;
        boolean isPending = false;
        boolean isCompromised = false;

        String stateVal = null;

        if (attrs == null || attrs.size() == 0) {

        } else {
            stateVal = attrs.getProperty("state");
            if (!isEmptyOrNull(stateVal)) {
                stateSpecified = true;
                if (stateVal.equalsIgnoreCase("compromised")) {
                    isCompromised = true;
                } else if (stateVal.equalsIgnoreCase("pending")) {
                    isPending = true;
                } else if (stateVal.equalsIgnoreCase("active")) {
                    stateInt = KeyState.ACTIVE;
                } else {
                    // Only active, pending and compromised are valid state values
                    return Util.errorResponse(
                            HttpServletResponse.SC_BAD_REQUEST,
                            Util.errorMessage(
                                    new KLMException("CTGKM0630E", new Object[] { "attributes", "state = " + stateVal }),
                                    this.locale), this.locale);
                }
            }
        }

        // The lookup mode has a fixed priority: uuid first, then alias, then all keys in the store
        // when no attributes are given, else a state-driven search. Without alias or attributes,
        // getKeysInStore is called with state -1, no prefix and the usage name.
        Collection<KLMKey> resultKeys = new java.util.ArrayList<KLMKey>();
        try {
            if (!isEmptyOrNull(uuid)) {
                // Try to lookup the key
                KLMKey key = null;
                boolean match = false;
                // Any KLMException from searchKey is caught and leaves key null, so an unknown
                // uuid yields an empty result instead of an error.
                try {
                    key = keyOpService.searchKey(userSession, uuid);
                } catch (KLMException e) {
                    // not found
                    if (e.getMessageID().equals("CTGKM1100E")) {
                        match = false;
                    }

                }
                // A uuid lookup yields at most one key, which belongs only on the first page.
                // Example: offset 2 returns an empty result even when the key exists.
                if ((offset == 1) && (count > 0)) {
                    match = true;
                } else {
                    match = false;
                }
                if (key == null) {
                    match = false;
                }
                // Since you have pulled the key based on the UUID compare it with the
                // alias if specified
                else if (aliasSpecified && (!key.getAlias().equalsIgnoreCase(alias))) {
                    match = false;
                }
                // compare key usage
                else if (usageSpecified
                        && (key.getDeviceType() != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal())
                        && (key.getDeviceType() != KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal())
                        && (key.getDeviceType() != devTypeInt)) {
                    match = false;
                } else if (usageSpecified
                        && ((key.getDeviceType() == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) || (key
                                .getDeviceType() == KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal()))
                        && (KLMDeviceType.DefaultDeviceType.DS8K.ordinal() != devTypeInt)
                        && (!KLMDeviceType.BaseDeviceFamily.TS3592.getFamilyName().equalsIgnoreCase(
                                devType.getBaseDeviceFamilyName()))
                        && (KLMDeviceType.DefaultDeviceType.SSL.ordinal() != devTypeInt)) {
                    match = false;
                } else if (!matchesAttributes(key, stateSpecified, stateInt, isPending, isCompromised)) {
                    match = false;
                }
                if (match) {
                    resultKeys.add(key);
                }
            } else if (!isEmptyOrNull(alias)) {
                // The alias search pushes alias, store and device type to the service with paging,
                // then filters the page here, so a page can hold fewer than count keys.
                KLMKey attrTemplate = new KLMKey();
                if (usageSpecified) {
                    attrTemplate.setDeviceType(devTypeInt);
                }
                attrTemplate.setAlias(alias);
                attrTemplate.setKeyStoreName(keyStoreName);

                keys = this.keyOpService.searchKeys(this.userSession, attrTemplate, offset, count);
                if (keys != null && keys.size() != 0) {
                    for (KLMKey key : keys) {
                        // Same two usage rules as in the uuid branch, expressed as the condition
                        // for skipping a key.
                        if ((usageSpecified
                                && (key.getDeviceType() != KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal())
                                && (key.getDeviceType() != KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal())
                                && (key.getDeviceType() != devTypeInt))
                                || (usageSpecified
                                && ((key.getDeviceType() == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()) || (key
                                        .getDeviceType() == KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal()))
                                && (KLMDeviceType.DefaultDeviceType.DS8K.ordinal() != devTypeInt)
                                && (!KLMDeviceType.BaseDeviceFamily.TS3592.getFamilyName().equalsIgnoreCase(
                                        devType.getBaseDeviceFamilyName()))
                                && (KLMDeviceType.DefaultDeviceType.SSL.ordinal() != devTypeInt))) {
                            continue;
                        }
                        if (matchesAttributes(key, stateSpecified, stateInt, isPending, isCompromised)) {
                            resultKeys.add(key);
                        }
                    }
                }
            } else if (attrs == null || attrs.size() == 0) {
                // without alias
                resultKeys = this.keyOpService.getKeysInStore(this.userSession, keyStoreName, null, Integer.valueOf(-1),
                        null, offset, count, usageSet);
            } else {
                // Pending searches by a template flagged pending, plus the device type when usage
                // is given. Other states call getKeysInStore with stateInt (ACTIVE, or -1 for
                // compromised) and the aliasprefix property, which is null when absent. These
                // paths do not reapply matchesAttributes.
                if (isPending) {
                    KLMKey keyTemplate = new KLMKey();
                    keyTemplate.setPending(true);
                    if (usageSpecified) {
                        keyTemplate.setDeviceType(devTypeInt);
                    }
                    resultKeys = this.keyOpService.searchKeys(this.userSession, keyTemplate, offset, count);
                } else {
                    String aliasPrefix = attrs.getProperty("aliasprefix");
                    resultKeys = this.keyOpService.getKeysInStore(this.userSession, keyStoreName, null,
                            Integer.valueOf(stateInt), aliasPrefix, offset, count, usageSet);
                }
            }
        } catch (KLMException klme) {
            // Failures of the service lookups are answered with 500, unlike the 400 for bad
            // parameters above.
            return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(klme, this.locale), this.locale);
        }
        JSONArray responseArray = new JSONArray();
        // Caches device type names by id for this request only, so buildResponseObject looks each
        // id up once.
        Map<Integer, String> deviceTypeMap = new HashMap<Integer, String>();
        for (KLMKey key : resultKeys) {
            OrderedJSONObject responseObject = buildResponseObject(key, deviceTypeMap);
            responseArray.add(responseObject);
        }
        // With no matches, the response is an object holding message CTGKM0710I with count 0
        // instead of an empty array, so clients get an array only when at least one key matched.
        if (resultKeys == null || resultKeys.size() == 0 || resultKeys.isEmpty()) {
            OrderedJSONObject result = new OrderedJSONObject();
            int numOfKeys = resultKeys == null ? 0 : resultKeys.size();
            result.put(this.resource.getString("CTGKM6010I"), getMessage("CTGKM0710I", new Object[] { numOfKeys }));
            return Util.successResponse(result, this.locale);
        }
        // The exit trace is logged only on the non-empty path.
        debug.exit("klmcli", this.CLASS_NAME, "getKeyList");
        return Util.successResponse(responseArray, this.locale);
    }

    /**
     * Renders one key as JSON, where each label text becomes a key and values become strings. The
     * device type name comes from deviceTypeMap or a device lookup, and collections are joined
     * with getListAsString.
     */
    private OrderedJSONObject buildResponseObject(KLMKey key, Map<Integer, String> deviceTypeMap) {
        OrderedJSONObject outputObject = new OrderedJSONObject();
        String aliasesStr = getListAsString(key.getAliases());
        String ksNamesStr = getListAsString(key.getKeyStoreNames());
        int devtypeInt = key.getDeviceType();
        String devTypeStr = null;
        // -1 means the key has no device type. A failed lookup is swallowed and not cached, so the
        // usage shows as "" and the lookup is retried for the next key with that id.
        if (devtypeInt != -1) {
            if (!deviceTypeMap.containsKey(devtypeInt)) {
                try {
                    DeviceService clientDev = ServiceFactory.getDeviceService();
                    KLMDeviceType devType = clientDev.lookupDeviceType(this.userSession, devtypeInt);
                    devTypeStr = devType.getName();
                    deviceTypeMap.put(devtypeInt, devTypeStr);
                } catch (KLMException klme) {
                }
            } else {
                devTypeStr = deviceTypeMap.get(devtypeInt);
            }
        }

        displayAttribute(outputObject, Labels.UUID, key.getUUID());
        displayAttribute(outputObject, Labels.DESCRIPTION, key.getDescription());
        displayAttribute(outputObject, Labels.ALIASES, aliasesStr);
        displayAttribute(outputObject, Labels.ALGORITHM, key.getAlgorithm());
        // The length is converted to a string so that every value in the object is text.
        displayAttribute(outputObject, Labels.KEY_LENGTH, Integer.toString(key.getLength()));
        displayAttribute(outputObject, Labels.KEY_TYPE, key.getType());
        displayAttribute(outputObject, Labels.OWNER, key.getOwner());
        displayAttribute(outputObject, Labels.KEYSTORE_NAME, ksNamesStr);
        String ksUuidsStr = getListAsString(key.getKeyStoreUuids());
        displayAttribute(outputObject, Labels.KEYSTORE_UUID, ksUuidsStr);
        displayAttribute(outputObject, Labels.KEY_STATE, key.getStateName());
        displayAttribute(outputObject, Labels.ACTIVATION_DATE, getDateValue(key.getActivationDate()));
        displayAttribute(outputObject, Labels.ARCHIVE_TIME, getDateValue(key.getArchiveDate()));
        displayAttribute(outputObject, Labels.COMPROMISE_DATE, getDateValue(key.getCompromiseDate()));
        // CREATION_DATE shows getInitialDate and EXPIRATION_DATE shows getDeactivationDate; keep
        // these pairings if the labels or getters change.
        displayAttribute(outputObject, Labels.CREATION_DATE, getDateValue(key.getInitialDate()));
        displayAttribute(outputObject, Labels.EXPIRATION_DATE, getDateValue(key.getDeactivationDate()));
        displayAttribute(outputObject, Labels.DESTROY_DATE, getDateValue(key.getDestroyDate()));

        // An empty group list is shown as the literal string "null", not as "".
        String certGrpIds = getListAsString(key.getKeyGroupIDs());
        if (certGrpIds.length() == 0) {
            certGrpIds = "null";
        }
        displayAttribute(outputObject, Labels.KEY_GROUP_IDS, certGrpIds);
        // The hash is shown as a HexDumpEncoder dump and only when bytes are present, so
        // HASH_VALUE is the one key that can be missing; every other label is always written.
        String hashValue = "";
        if (key.getHashValue() != null) {
            hashValue = new HexDumpEncoder().encode(key.getHashValue());
        }
        if (hashValue.length() != 0) {
            displayAttribute(outputObject, Labels.HASH_VALUE, hashValue);
        }
        // devTypeStr may be null, which displayAttribute writes as "".
        displayAttribute(outputObject, Labels.USAGE, devTypeStr);
        displayAttribute(outputObject, Labels.USAGE_MASK, key.getUsageMask());
        displayAttribute(outputObject, Labels.USAGE_LIMITS, key.getUsageLimits());
        displayAttribute(outputObject, Labels.OPERATION_POLICY_NAME, key.getOperationPolicyName());
        displayAttribute(outputObject, Labels.PROCESS_START_DATE, key.getProcessStart());
        displayAttribute(outputObject, Labels.PROTECT_STOP_DATE, key.getProtectStop());
        displayAttribute(outputObject, Labels.DEACTIVATION_DATE, key.getDeactivation());
        displayAttribute(outputObject, Labels.CONTACT_INFORMATION, key.getContactInformation());
        displayAttribute(outputObject, Labels.REVOCATION_REASON, key.getRevokeReason());
        displayAttribute(outputObject, Labels.NAME, key.getNames());
        displayAttribute(outputObject, Labels.CRYPTOGRAPHIC_PARAMS, key.getParameters());
        displayAttribute(outputObject, Labels.OBJECT_GROUP, key.getObjectGroups());
        displayAttribute(outputObject, Labels.LINK, key.getLink());
        displayAttribute(outputObject, Labels.DIGEST, key.getDigest());
        displayAttribute(outputObject, Labels.APP_SPECIFIC_INFO, key.getApplicationSpecificInformation());
        displayAttribute(outputObject, Labels.CUSTOM_ATTRIBUTES, key.getCustoms());
        displayAttribute(outputObject, Labels.LAST_CHANGED_DATE, key.getLastChanged());
        displayAttribute(outputObject, Labels.COMPROMISE_OCCURRENCE_DATE, key.getCompromiseOccurrence());
        displayAttribute(outputObject, Labels.LEASE_TIME, key.getLeaseTime());
        return outputObject;
    }

    /**
     * Writes one attribute under its label text. Null becomes "", a HashMap under
     * CUSTOM_ATTRIBUTES becomes its values' toString results joined with no separator, and
     * anything else uses toString.
     */
    private void displayAttribute(OrderedJSONObject outputObject, Labels label, Object attr) {
        String labelString = labels.get(label);
        String value = null;
        if (attr == null) {
            value = "";
        } else if ((attr instanceof HashMap) && (label == Labels.CUSTOM_ATTRIBUTES)) {
            HashMap<String, Custom> customAttributes = (HashMap<String, Custom>) attr;
            StringBuffer sb = new StringBuffer();
            // HashMap iteration order is unspecified, so two customs rendering "A" and "B" may
            // appear as "AB" or "BA".
            for (Custom custom : customAttributes.values()) {
                sb.append(custom.toString());
            }
            value = sb.toString();
        } else {
            value = attr.toString();
        }
        outputObject.put(labelString, value);
        return;
    }

    /**
     * Extra service error ID that only exportKey answers with 400.
     */
    private static final ArrayList<String> validationExportErrorCodes = new ArrayList<String>();
    static {
        validationExportErrorCodes.add("CTGKM3042E");
    }

    /**
     * Handles PUT v1/keys/export. Private keys need an alias and a password and are exported one
     * at a time. Secret keys take exactly one of alias and aliasRange, plus an optional keyAlias.
     * The file is written under the given fileName.
     */
    @PUT
    @Path("export")
    @Produces(MediaType.APPLICATION_JSON)
    public Response exportKey(OrderedJSONObject reqBody) {
        final String METHOD_NAME = "exportKey";
        debug.entry("server", CLASS_NAME, "exportKey");
        String keyType = null;
        String alias = null;
        String keyAlias = "";
        String aliasRange = null;
        String keyStoreName = null;
        String exportFileName = null;
        String pwd = null;
        KLMKeyStore keystore = new KLMKeyStore();
        boolean isPrivateKey = false;
        String aliasesToExport = "";
        OrderedJSONObject obj = new OrderedJSONObject();

        try {
            verifyUserAuthentication();
        } catch (AuthVerificationException e1) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return e1.getResponse();
        }

        try {
            this.validateRequestParameterNames(reqBody, ExportValidParamNames);
            // type and fileName are required and non-blank; alias and keyAlias use
            // getOrigParameterString, unlike aliasRange and password.
            keyType = this.getParameterStringRequiredNonBlank(reqBody, "type");
            alias = this.getOrigParameterString(reqBody, "alias");
            aliasRange = this.getParameterString(reqBody, "aliasRange");
            keyStoreName = "defaultKeyStore";
            keyAlias = this.getOrigParameterString(reqBody, "keyAlias");
            keystore.setKeyStoreName(keyStoreName);
            exportFileName = this.getParameterStringRequiredNonBlank(reqBody, "fileName");
            pwd = this.getParameterString(reqBody, "password");
            // For private keys, aliasRange is refused (CTGKM0743E), alias is required
            // (CTGKM0744E), and a password is required (CTGKM0748E) and must pass the length
            // check.
            if ("privatekey".equalsIgnoreCase(keyType)) {
                if (!Utils.isEmptyOrNull(aliasRange)) {
                    throw new KLMException(EXCPT_PRIVATE_KEY_RANGE);
                }
                if (Utils.isEmptyOrNull(alias)) {
                    throw new KLMException(EXCPT_PRIVATE_KEY_ALIAS_REQUIRED);
                }
                if (Utils.isEmptyOrNull(pwd)) {
                    throw new KLMException(EXCPT_PRIVATE_KEY_PASSWORD_REQUIRED);
                }
                validateExportPassword(pwd);
                isPrivateKey = true;
            } else if ("secretkey".equalsIgnoreCase(keyType)) {
                if (!Utils.isEmptyOrNull(aliasRange)) {
                    if (!Utils.isEmptyOrNull(alias)) {
                        throw new KLMException(EXCPT_SECRET_KEY_EITHER_ALIAS_RANGE);
                    }
                    aliasesToExport = aliasRange;
                } else {
                    if (Utils.isEmptyOrNull(alias)) {
                        throw new KLMException(EXCPT_SECRET_KEY_EITHER_ALIAS_RANGE);
                    }
                    aliasesToExport = alias;
                }
                isPrivateKey = false;
            } else {
                // type is matched case-insensitively, so "SecretKey" works; any other value throws
                // CTGKM0742E with the given type.
                throw new KLMException(EXCPT_INVALID_KEY_TYPE, new Object[] { keyType });
            }
        } catch (KLMException e) {
            debug.trace("server", CLASS_NAME, "exportKey", e.getMessage());
            debug.exit("server", CLASS_NAME, "exportKey");
            return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, this.locale), this.locale);
        }
        try {
            // The private export takes alias and password; the secret export takes the chosen
            // alias or range and keyAlias, with no password.
            if (isPrivateKey) {
                this.keyOpService.exportPrivateKey(this.userSession, alias, keystore, exportFileName, pwd);
            } else {
                this.keyOpService.exportSecretKey(this.userSession, aliasesToExport, keyAlias, keystore, exportFileName);
            }
            obj.put(this.resource.getString("CTGKM6008I"), "0");
            obj.put(this.resource.getString("CTGKM6010I"), this.resource.getString("CTGKM6026I"));
        } catch (KLMException e) {
            // A service error ID in either code list gives 400; all others give 500, and no stack
            // trace is printed here.
            boolean existsA = checkValidationErrorCodes(e.getMessageID(), validationExportErrorCodes);
            boolean existsB = checkValidationErrorCodes(e.getMessageID(), validationErrorCodes);
            if (existsA || existsB) {
                debug.trace("server", CLASS_NAME, "exportKey", e.getMessage());
                debug.exit("server", CLASS_NAME, "exportKey");
                return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, this.locale), this.locale);
            }
            debug.trace("server", CLASS_NAME, "exportKey", e.getMessage());
            debug.exit("server", CLASS_NAME, "exportKey");
            return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, this.locale), this.locale);
        }
        debug.exit("server", CLASS_NAME, "exportKey");
        return Util.successResponse(obj, this.locale);
    }

    /**
     * The password must be at least 6 characters and at most 175 bytes in the platform default
     * charset. Example: "abc12" (5 characters) is rejected, while "abc123" passes. Characters that
     * encode to several bytes use up the byte limit faster.
     */
    private void validateExportPassword(String pwd) throws KLMException {
        if ((pwd != null && (pwd.length() < 6 || pwd.getBytes().length > 175))) {
            throw new KLMException("CTGKM0749E");
        }
    }

    /**
     * Property names allowed in the update request's attributes parameter; all three are read in
     * updateKey.
     */
    private final static Map<String, Boolean> validUpdateAttributes = new HashMap<String, Boolean>();
    static {
        validUpdateAttributes.put("compromised", false);
        validUpdateAttributes.put("information", false);
        validUpdateAttributes.put("groupName", false);
    }

    /**
     * Body names accepted by updateKey; only uuid is required.
     */
    private static final ArrayList<String> UpdateValidParamNames = new ArrayList<String>();
    static {
        UpdateValidParamNames.add("uuid");
        UpdateValidParamNames.add("usage");
        UpdateValidParamNames.add("attributes");
    }

    /**
     * Handles PUT v1/keys. It fills a KLMKey template with only the fields to change (device type,
     * compromise date, description, key group) and calls updateKey with the uuid. It skips the
     * service call when nothing was set.
     */
    @PUT
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateKey(OrderedJSONObject reqBody) {
        final String METHOD_NAME = "updateKey";
        debug.entry("server", CLASS_NAME, "updateKey");
        String uuid = null;
        // updated records whether any template field was set; it decides below whether the service
        // is called at all.
        KLMKey keyTemplate = new KLMKey();
        boolean updated = false;
        OrderedJSONObject obj = new OrderedJSONObject();

        try {
            verifyUserAuthentication();
        } catch (AuthVerificationException e1) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return e1.getResponse();
        }

        Properties attributes = null;
        try {
            this.validateRequestParameterNames(reqBody, UpdateValidParamNames);
            uuid = this.getParameterStringRequiredNonBlank(reqBody, "uuid");
            attributes = this.getParameterProperties(reqBody, "attributes");
            validatePropertyNames(attributes, validUpdateAttributes, "attributes");
            String usage = this.getParameterString(reqBody, "usage");
            // validateDeviceName returns the type or family name, which is then looked up again to
            // get the instance id stored on the template.
            String usageSet = this.validateDeviceName(usage);
            if (usageSet != null) {
                DeviceService clientDev = ServiceFactory.getDeviceService();
                KLMDeviceType devType = clientDev.lookupDeviceType(this.userSession, usageSet);
                int devTypeInt = devType.getInstanceId();
                keyTemplate.setDeviceType(devTypeInt);
                updated = true;
                debug.trace("klmapi", this.CLASS_NAME, "updateKey", "usage is set to: " + usage);
            }
            if (attributes != null) {
                String compromised = attributes.getProperty("compromised");
                if (compromised != null) {
                    // Only "y", in either case, is accepted; for example "n" throws CTGKM0750E.
                    // The compromise date is set to the current time.
                    if (!("y".equalsIgnoreCase(compromised))) {
                        throw new KLMException("CTGKM0750E", new Object[] { compromised });
                    }
                    keyTemplate.setCompromiseDate(new Date());
                    updated = true;
                    debug.trace("server", CLASS_NAME, "updateKey", "compromised date is set");
                }
                String description = attributes.getProperty("information");
                // Only null is skipped, so an empty information value still sets the description
                // to "" and counts as an update.
                if (description != null) {
                    keyTemplate.setDescription(description);
                    updated = true;
                    debug.trace("server", CLASS_NAME, "updateKey", "description is set to: " + description);
                }
            }
        } catch (KLMException e) {
            // As in createSecretKey, CTGKM3023E gives 500 and every other parsing failure gives
            // 400.
            if (e.getMessageID().equals("CTGKM3023E")) {
                return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, this.locale), this.locale);
            }
            debug.trace("server", CLASS_NAME, "updateKey", e.getMessage());
            debug.exit("server", CLASS_NAME, "updateKey");
            return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, this.locale), this.locale);
        }

        try {
            if (attributes != null) {
                String groupName = attributes.getProperty("groupName");
                // groupName is resolved in this second phase, so its failures, including
                // CTGKM0562E for an unknown group, give 500. A blank or whitespace-only name is
                // ignored.
                if ((groupName != null) && (groupName.trim().length() > 0)) {
                    debug.trace("server", CLASS_NAME, "updateKey", "group name is " + groupName);
                    KLMKeyGroup groupTemplate = new KLMKeyGroup();
                    groupTemplate.setGroupName(groupName);
                    KLMGroup group = ServiceFactory.getGroupService().getGroup(this.userSession, groupTemplate);
                    if (group == null) {
                        throw new KLMException("CTGKM0562E", new Object[] { groupName });
                    }
                    // The template's group list holds just this group's uuid.
                    ArrayList<String> groupIds = new ArrayList<String>();
                    groupIds.add(group.getUuid());
                    keyTemplate.setKeyGroupIDs(groupIds);
                    updated = true;
                }
            }
            // Both outcomes report status "0"; they differ only in the message, the bundle's
            // CTGKM6026I text or message CTGKM0509I.
            if (updated) {
                this.keyOpService.updateKey(this.userSession, uuid, keyTemplate);
                obj.put(this.resource.getString("CTGKM6008I"), "0");
                obj.put(this.resource.getString("CTGKM6010I"), this.resource.getString("CTGKM6026I"));
            } else {
                // Usage is not specified and no attributes are set
                obj.put(this.resource.getString("CTGKM6008I"), "0");
                obj.put(this.resource.getString("CTGKM6010I"), getMessage("CTGKM0509I", null));
            }
        } catch (KLMException e) {
            debug.trace("server", CLASS_NAME, "updateKey", e.getMessage());
            debug.exit("server", CLASS_NAME, "updateKey");
            return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, this.locale), this.locale);
        }
        return Util.successResponse(obj, this.locale);
    }

    /**
     * Normalizes the update usage with no family restriction: fixed names map to canonical names
     * (family names for TS3592 and DS8K), and any other name must look up to a device type and is
     * returned as given. Null returns null, meaning the usage is left unchanged.
     */
    private String validateDeviceName(String deviceType) throws KLMException {
        if (deviceType == null) {
            return null;
        }
        if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName())) {
            return KLMDeviceType.BaseDeviceFamily.TS3592.getFamilyName();
        }
        if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName())) {
            return KLMDeviceType.BaseDeviceFamily.DS8K.getFamilyName();
        }
        if (((deviceType.equalsIgnoreCase("DS8K")) || (deviceType.equalsIgnoreCase("DS8000")))
                && (KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName().equals("DS8000"))) {
            return KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName();
        }
        if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName())) {
            return KLMDeviceType.DefaultDeviceType.GENERIC.getDeviceTypeName();
        }
        if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName())) {
            return KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName();
        }
        if (deviceType.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName())) {
            return KLMDeviceType.DefaultDeviceType.DS5K.getDeviceTypeName();
        }
        DeviceService clientDev = ServiceFactory.getDeviceService();
        KLMDeviceType devType = clientDev.lookupDeviceType(this.userSession, deviceType);
        if (devType == null) {
            throw new KLMException("CTGKM0830E", new Object[] { deviceType });
        }
        return deviceType;
    }

    /**
     * Handles POST v1/keys/import from a file. Private keys need a password and may get a new
     * alias. Secret keys are imported as they are, or with the key named by alias renamed to
     * newAlias. The secret import reports success, duplicate and failed aliases as JSON arrays.
     */
    @POST
    @Path("import")
    @Produces(MediaType.APPLICATION_JSON)
    public Response importKey(OrderedJSONObject reqBody) {
        final String METHOD_NAME = "importKey";
        debug.entry("server", CLASS_NAME, "importKey");
        String keyType = null;
        String importFileName = null;
        String keyPassword = null;
        String keyAlias = null;
        String oldAlias = null;
        String newAlias = null;
        String usageSet = null;

        OrderedJSONObject obj = new OrderedJSONObject();

        boolean isPrivateKey = false;

        // Selects which importSecretKey overload is called: true means alias (and newAlias) are
        // passed on.
        boolean secretKeyWithAlias = false;

        KLMKeyStore keyStore = new KLMKeyStore();
        // As everywhere in this resource, the target store is fixed.
        keyStore.setKeyStoreName("defaultKeyStore");

        try {
            verifyUserAuthentication();
        } catch (AuthVerificationException e1) {
            debug.trace("server", CLASS_NAME, METHOD_NAME, "Authentication Failed");
            debug.exit("server", CLASS_NAME, METHOD_NAME);
            return e1.getResponse();
        }

        try {
            this.validateRequestParameterNames(reqBody, ImportValidParamNames);

            keyType = this.getParameterStringRequiredNonBlank(reqBody, "type");
            importFileName = this.getParameterStringRequiredNonBlank(reqBody, "fileName");
            keyPassword = this.getParameterString(reqBody, "password");
            keyAlias = this.getParameterString(reqBody, "keyAlias");
            oldAlias = this.getParameterString(reqBody, "alias");
            newAlias = this.getParameterString(reqBody, "newAlias");
            // usage is required and normalized by validateDeviceProtocolName, which allows more
            // device families than key creation does.
            String myUsage = this.getParameterStringRequiredNonBlank(reqBody, "usage");
            usageSet = this.validateDeviceProtocolName(myUsage);

            // A given newAlias is length-checked by Utils.checkAliasLength, and a whitespace-only
            // one is then rejected with CTGKM0932E.
            if (newAlias != null) {
                Utils.checkAliasLength(newAlias);
                if (newAlias.trim().length() <= 0) {
                    throw new KLMException("CTGKM0932E");
                }
            }
            if ("privatekey".equalsIgnoreCase(keyType)) {
                // A private key import needs a password that is not blank after trimming, or
                // CTGKM0501E is thrown.
                if ((keyPassword == null) || (keyPassword.trim().length() == 0)) {
                    throw new KLMException("CTGKM0501E");
                }
                isPrivateKey = true;
            } else if ("secretkey".equalsIgnoreCase(keyType)) {
                // With alias given, the rename overload is used. With neither alias nor newAlias,
                // the plain import runs. newAlias without alias throws CTGKM0935E.
                if (Utils.isEmptyOrNull(oldAlias)) {
                    if (Utils.isEmptyOrNull(newAlias)) {
                        secretKeyWithAlias = false;
                    } else {
                        throw new KLMException("CTGKM0935E");
                    }
                } else {
                    secretKeyWithAlias = true;
                }
            } else {
                throw new KLMException(EXCPT_INVALID_KEY_TYPE, new Object[] { keyType });
            }
        } catch (KLMException e) {
            debug.trace("server", CLASS_NAME, "importKey", e.getLocalizedMessage());
            return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, this.locale), this.locale);
        }

        try {
            KeyOpStatus opStatus = null;
            if (isPrivateKey) {
                // The password is passed as a char array. The success message is the literal
                // "Succeeded", not text from the bundle as in the other handlers.
                this.keyOpService.importPrivateKey(this.userSession, keyStore, importFileName,
                        keyPassword.toCharArray(), newAlias, usageSet);
                obj.put(this.resource.getString("CTGKM6008I"), "0");
                obj.put(this.resource.getString("CTGKM6010I"), "Succeeded");
            } else {
                if (!secretKeyWithAlias) {
                    opStatus = this.keyOpService.importSecretKey(this.userSession, keyStore, keyAlias, importFileName,
                            usageSet);
                } else {
                    opStatus = this.keyOpService.importSecretKey(this.userSession, keyStore, keyAlias, importFileName,
                            oldAlias, newAlias, usageSet);
                }
                // The first reported exception is rethrown, so no arrays are built and the error
                // is answered by the catch below.
                List<KLMException> excpts = opStatus.getExceptions();
                if (!excpts.isEmpty()) {
                    KLMException e = excpts.iterator().next();
                    throw e;
                }
                // Same array shape as createSecretKey, but success and failure go under the
                // CTGKM6014I and CTGKM6015I keys instead of CTGKM6011I and CTGKM6013I.
                List<String> dupAliasList = opStatus.getDuplicatedAliasList();
                List<String> sucAliasList = opStatus.getSuccessfulAliasList();
                List<String> failAliasList = opStatus.getFailedAliasList();
                JSONArray arrObj;
                Iterator itrSuc = sucAliasList.iterator();
                Iterator itrDup = dupAliasList.iterator();
                Iterator itrFail = failAliasList.iterator();

                debug.trace("server", CLASS_NAME, "importKey", "Keys Imported Successfully.");
                // Keys Successful JSONArray
                if (!sucAliasList.isEmpty()) {
                    arrObj = new JSONArray();
                    while (itrSuc.hasNext()) {
                        OrderedJSONObject keysObj = new OrderedJSONObject();
                        keysObj.put(this.resource.getString("CTGKM6016I"), itrSuc.next());
                        arrObj.add(keysObj);
                    }
                    obj.put(this.resource.getString("CTGKM6014I"), arrObj);
                } else {
                    arrObj = new JSONArray();
                    obj.put(this.resource.getString("CTGKM6014I"), arrObj);
                }
                // Keys Duplicated JSONArray
                if (!dupAliasList.isEmpty()) {
                    arrObj = new JSONArray();
                    while (itrDup.hasNext()) {
                        OrderedJSONObject keysObj = new OrderedJSONObject();
                        keysObj.put(this.resource.getString("CTGKM6016I"), itrDup.next());
                        arrObj.add(keysObj);
                    }
                    obj.put(this.resource.getString("CTGKM6012I"), arrObj);
                } else {
                    arrObj = new JSONArray();
                    obj.put(this.resource.getString("CTGKM6012I"), arrObj);
                }
                // Keys Failure JSONArray
                if (!failAliasList.isEmpty()) {
                    arrObj = new JSONArray();
                    while (itrFail.hasNext()) {
                        OrderedJSONObject keysObj = new OrderedJSONObject();
                        keysObj.put(this.resource.getString("CTGKM6016I"), itrFail.next());
                        arrObj.add(keysObj);
                    }
                    obj.put(this.resource.getString("CTGKM6015I"), arrObj);
                } else {
                    arrObj = new JSONArray();
                    obj.put(this.resource.getString("CTGKM6015I"), arrObj);
                }
            }
        } catch (KLMException e) {
            // Only CTGKM0560E is answered with 400; every other failure, including one rethrown
            // from the import status, prints a stack trace and gives 500.
            if (e.getMessageID().equals("CTGKM0560E")) {
                debug.trace("server", CLASS_NAME, "importKey", e.getLocalizedMessage());
                return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, this.locale), this.locale);
            }
            debug.trace("server", CLASS_NAME, "importKey", e.getLocalizedMessage());
            e.printStackTrace();
            return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, this.locale), this.locale);
        }

        return Util.successResponse(obj, this.locale);
    }

}
