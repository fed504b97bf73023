/*
 * Builds a query request payload that rejects a request asking for nothing when it is built from
 * plain flags. Parsing and everything else is left to KMIPv13QueryRequest.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;

import java.util.ArrayList;

public class KMIPv14QueryRequest extends KMIPv13QueryRequest {

    public KMIPv14QueryRequest(boolean aQueryOperations, boolean aQueryObjects,
            boolean aQueryServerInformation, boolean aQueryApplicationNamespaces,
            boolean aExtensionList, boolean aExtensionMap, boolean aAttestationType,
            boolean aRngs, boolean aValidations, boolean aQueryProfiles,
            boolean aCapabilities, boolean aClientRegistrationMethods) {
        super(aQueryOperations, aQueryObjects, aQueryServerInformation,
                aQueryApplicationNamespaces, aExtensionList, aExtensionMap,
                aAttestationType, aRngs, aValidations, aQueryProfiles,
                aCapabilities, aClientRegistrationMethods);
        // The check runs only after the parent constructor has finished. For example, twelve false
        // flags throw IllegalArgumentException, while setting just aRngs passes.
        if (!aQueryOperations
                && !aQueryObjects
                && !aQueryServerInformation
                && !aQueryApplicationNamespaces
                && !aExtensionList
                && !aExtensionMap
                && !aAttestationType
                && !aRngs
                && !aValidations
                && !aQueryProfiles
                && !aCapabilities
                && !aClientRegistrationMethods) {            
            throw new IllegalArgumentException("At least one Query function must be specified");
        }
    }

    /**
     * Parsed requests skip the at-least-one check and are kept exactly as the parent parses them.
     */
    public KMIPv14QueryRequest(ParsingContext context,
            ArrayList<KMIPDataTypeObject> objects, int index, int size) throws KMIPException {
        super(context, objects, index, size);
    }

}
