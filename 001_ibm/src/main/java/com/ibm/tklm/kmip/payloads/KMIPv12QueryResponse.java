package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.baseobjects.KMIPv11ExtensionInformation;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.KMIPBaseObjectParser;
import com.ibm.tklm.kmip.parser.KMIPv12BaseObjectParser;
import com.ibm.tklm.kmip.parser.ParsingContext;

import java.text.MessageFormat;
import java.util.ArrayList;

/**
 * Extends the v1.1 Query response with a list of attestation types.
 */
public class KMIPv12QueryResponse extends KMIPv11QueryResponse {
    protected ArrayList<Integer> attestationType;

    /**
     * This is a constructor to automate build out of object model.
     *
     * @param aOperations This field contains the list of supported operations
     * @param aObjectTypes This field contains the list of supported object types
     * @param aVendorIdentification This field contains Vendor specific information
     * @param aServerInformation This field contains Vendor specific information used for server information
     * @param aApplicationNamespaces Query data of type Application Namespaces information
     * @param aExtensionInfo Contain the Extension Name and Extension Tag of the specific extension defined in this implementation
     * @param aAttestationType The list of attestation types
     */
    public KMIPv12QueryResponse(int[] aOperations, int[] aObjectTypes, String aVendorIdentification, KMIPDataStruct aServerInformation,
                                String[] aApplicationNamespaces, ArrayList<KMIPv11ExtensionInformation> aExtensionInfo, ArrayList<Integer> aAttestationType)
            throws KMIPException
    {
        super(aOperations, aObjectTypes, aVendorIdentification, aServerInformation, aApplicationNamespaces, aExtensionInfo);
        // The list is stored as it was given, and a null list produces no attestation entries.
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
    public KMIPv12QueryResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index, int size) throws KMIPException
    {
        super(context, objects, index, size);
    }

    public ArrayList<Integer> getAttestationType() {
        return attestationType;
    }

    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
        ArrayList<KMIPDataTypeObject> dataObjects = super.getKMIPDataTypeObjects();
        // add all parameters to the list
        if (attestationType != null) {
            // Each list entry is written as its own value under tag 4325575.
            for (int i = 0; i < attestationType.size(); ++i) {
                dataObjects.add(new KMIPDataEnumeration(4325575, attestationType.get(i)));
            }
        }
        return dataObjects;
    }

    @Override
    protected void handleUnrecognized(ParsingContext context, KMIPDataTypeObject object) throws KMIPException {
        int tag = object.getTag();
        switch (tag) {
            case 4325575: // Attestation Type
                // The list is created the first time an Attestation Type tag appears, so it stays
                // null when the response has none.
                if (attestationType == null)
                    attestationType = new ArrayList<Integer>();
                KMIPBaseObjectParser baseObjectParser = KMIPConfig.getInstance().getBaseObjectParser(context);
                // With a v1.2 base object parser, the enumeration value of each occurrence is added.
                if (baseObjectParser instanceof KMIPv12BaseObjectParser)
                    attestationType.add(Integer.valueOf(object.getDataEnum(tag).getValue()));
                else {
                    logger.error(MessageFormat.format("Base Object parser not compatible with KMIP v{1},{2}", Integer.valueOf(1), Integer.valueOf(2)));
                    super.handleUnrecognized(context, object);
                }
                break;
            default:
                super.handleUnrecognized(context, object);
        }
    }

}
