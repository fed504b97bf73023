package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

/**
 * Extends the v1.1 Query request with the Query Attestation Types function.
 */
public class KMIPv12QueryRequest extends KMIPv11QueryRequest {
    protected boolean attestationType;

    /**
     * This is a constructor to automate build out of object model.
     * @param aQueryOperations Query data of type Operations
     * @param aQueryObjects Query data of type Objects
     * @param aQueryServerInformation Query data of type Server information
     * @param aQueryApplicationNamespaces Query data of type Application Namespaces information
     * @param aExtensionList Query extension list
     * @param aExtensionMap Query extension map
     * @param aAttestationType Query attestation types
     */
    public KMIPv12QueryRequest(boolean aQueryOperations, boolean aQueryObjects, boolean aQueryServerInformation, boolean aQueryApplicationNamespaces,
                               boolean aExtensionList, boolean aExtensionMap, boolean aAttestationType)
    {
        // At least 1 must be specified
        if (!aQueryOperations && !aQueryObjects && !aQueryServerInformation && !aQueryApplicationNamespaces && !aExtensionList && !aExtensionMap && !aAttestationType)
        {
            throw new IllegalArgumentException("At least one Query function must be specified");
        }

        queryOperations = aQueryOperations;
        queryObjects = aQueryObjects;
        queryServerInformation = aQueryServerInformation;
        queryApplicationNamespaces = aQueryApplicationNamespaces;
        extensionList = aExtensionList;
        extensionMap = aExtensionMap;
        attestationType = aAttestationType;
    }


    /**
     * This is the constructor used to create an instance of this class at the receiver/server side instead of handcrafting one in the client code.
     *
     * @param context parsing context
     * @param objects The list of KMIP objects parsed and loaded by the server
     * @param index The index in the list of parsed objects where the Payload begins
     * @param size The number of KMIP objects belonging to the Payload
     */
    public KMIPv12QueryRequest(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index, int size) throws KMIPException
    {
        super(context, objects, index, size);
    }

    /**
     * Ensures that at least one Query function was specified in the parsed request.
     *
     * @throws KMIPException No Query function was specified.
     */
    @Override
    public void checkParsed() throws KMIPException {
        // The inherited query flags are compared with null here, while extensionList, extensionMap
        // and attestationType are plain booleans.
        if ((queryOperations == null) &&
                (queryObjects == null) &&
                (queryServerInformation == null) &&
                (queryApplicationNamespaces == null) &&
                (!extensionList) &&
                (!extensionMap) &&
                (!attestationType)
                ) {
            throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, "No Query functions specified");
        }

    }

    public boolean queryAttestationType() {return attestationType;}

    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
        ArrayList<KMIPDataTypeObject> dataObjects = super.getKMIPDataTypeObjects();
        // Query Function enumeration value 7 asks the server for attestation types, and it is
        // appended after every v1.1 entry.
        if (attestationType)
            dataObjects.add(new KMIPDataEnumeration(KMIP.TAG_QUERY_FUNCTION, 7));
        return dataObjects;
    }

    @SuppressWarnings("unused")
    protected KMIPv12QueryRequest() {
    }


    @Override
    protected void handleUnrecognized(ParsingContext context, KMIPDataTypeObject object) throws KMIPException {
        int tag = object.getTag();
        switch (tag) {
            case KMIP.TAG_QUERY_FUNCTION: // Query Function
                int function = object.getDataEnum(tag).getValue();
                switch(function) {
                    case 7: // Query Attestation Types
                        // Passing TRUE or null lets writeValue treat a second value-7 Query
                        // Function the same way as any other repeated field.
                        if (writeValue(attestationType?Boolean.TRUE:null, tag))
                            attestationType = true;
                        break;
                    // Any other Query Function value is left to the v1.1 handling.
                    default:
                        super.handleUnrecognized(context, object);
                }
                break;
            default:
                super.handleUnrecognized(context, object);
        }
    }
}
