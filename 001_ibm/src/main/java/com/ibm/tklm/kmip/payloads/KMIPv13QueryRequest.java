/*
 * Extends the v1.2 Query request with five more query functions, each held as a boolean flag and
 * sent as a Query Function enumeration with a value from 8 to 12. The value constructor sets all
 * twelve flags and rejects a request where none is set. When parsing, handleUnrecognized turns
 * Query Function items with values 8 to 12 into the matching flags, and checkParsed then applies
 * the same at-least-one rule. getKMIPDataTypeObjects emits one enumeration for each set flag after
 * the superclass's items.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

public class KMIPv13QueryRequest extends KMIPv12QueryRequest {
    /* Query RNG parameters */
    protected boolean rngs;
    
    /* Query validation information */
    protected boolean validations;
    
    /* Query profile information */
    protected boolean profiles;
    /**
     * These are set by Query Function values 11 and 12 respectively.
     */
    protected boolean capabilities;
    protected boolean clientRegistrationMethods;

    public KMIPv13QueryRequest(
        final boolean aQueryOperations,
        final boolean aQueryObjects,
        final boolean aQueryServerInformation,
        final boolean aQueryApplicationNamespaces,
        final boolean aExtensionList,
        final boolean aExtensionMap,
        final boolean aAttestationType,
        final boolean aRngs, 
        final boolean aValidations, 
        final boolean aQueryProfiles,
        final boolean aCapabilities,
        final boolean aClientRegistrationMethods
    ){
        queryOperations = aQueryOperations;
        queryObjects = aQueryObjects;
        queryServerInformation = aQueryServerInformation;
        queryApplicationNamespaces = aQueryApplicationNamespaces;
        extensionList = aExtensionList;
        extensionMap = aExtensionMap;
        attestationType = aAttestationType;
        rngs = aRngs;
        validations = aValidations;
        profiles = aQueryProfiles;
        capabilities = aCapabilities;
        clientRegistrationMethods = aClientRegistrationMethods;

        // The non-short-circuit | combines all twelve arguments; if every one is false the request
        // would ask for nothing, so construction fails and the partly assigned object is never
        // returned.
        if(! (aQueryOperations | aQueryObjects | aQueryServerInformation | aQueryApplicationNamespaces | aExtensionList | aExtensionMap | aAttestationType | aRngs | aValidations | aQueryProfiles | aCapabilities | aClientRegistrationMethods)) {
            throw new IllegalArgumentException("At least one Query function must be specified");
        }
    }

    public KMIPv13QueryRequest(ParsingContext context,
        ArrayList<KMIPDataTypeObject> v, int index, int size) throws KMIPException
    {
        // Parsing is left wholly to the superclass; the new function values reach this class only
        // through handleUnrecognized.
        super(context,v,index,size);
    }

    @Override
    public void checkParsed() throws KMIPException {
        // A parsed request is rejected as an invalid message when no function flag, old or new,
        // ended up set.
        if(!(queryOperations() | queryObjects() | queryServerInformation() | queryApplicationNamespaces() | extensionList | extensionMap | attestationType | rngs | validations | profiles | capabilities | clientRegistrationMethods)) {
            throw new KMIPException(KMIP.REASON_INVALID_MESSAGE, "No Query functions specified");
        }
    }

    public boolean queryRngs() { return rngs; }
    public boolean queryValidations() { return validations; }
    public boolean queryProfileInformation() { return profiles; }
    public boolean queryCapabilities() { return capabilities; }
    public boolean queryClientRegistrationMethods() { return clientRegistrationMethods; }

    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() {
        final ArrayList<KMIPDataTypeObject> a = super.getKMIPDataTypeObjects();

        // Emission order is fixed at 8, 9, 10, 11, 12, whatever order the items arrived in. For
        // example, with rngs and profiles set, two enumerations are added: 8, then 10.
        if (this.rngs) {
            a.add(new KMIPDataEnumeration(KMIP.TAG_QUERY_FUNCTION, 8));
        }

        if (this.validations) {
            a.add(new KMIPDataEnumeration(KMIP.TAG_QUERY_FUNCTION, 9));
        }

        if (this.profiles) {
            a.add(new KMIPDataEnumeration(KMIP.TAG_QUERY_FUNCTION, 10));
        }

        if (this.capabilities) {
            a.add(new KMIPDataEnumeration(KMIP.TAG_QUERY_FUNCTION, 11));
        }
        
        if (this.clientRegistrationMethods) {
            a.add(new KMIPDataEnumeration(KMIP.TAG_QUERY_FUNCTION, 12));
        }
        
        return a;
    }

    @Override
    protected void handleUnrecognized(ParsingContext context, KMIPDataTypeObject o) throws KMIPException {
        final int tag = o.getTag();

        // Dispatch is first on the tag and then on the enumeration value, since all query
        // functions share one tag.
        switch(tag) {
        case KMIP.TAG_QUERY_FUNCTION:
            int function = o.getDataEnum(tag).getValue();
            switch(function) {
            case 8:
                // writeValue receives TRUE when the flag is already set and null otherwise, so a
                // function value seen twice goes through the same check that a repeated object
                // field would.
                if (writeValue(this.rngs ? Boolean.TRUE : null, tag)) {
                    this.rngs = true; 
                }
                break;
            case 9:
                if (writeValue(this.validations ? Boolean.TRUE : null, tag)) {
                    this.validations = true; 
                }
                break;
            case 10:
                if (writeValue(this.profiles ? Boolean.TRUE : null, tag)) {
                    this.profiles = true; 
                }
                break;
            case 11:
                if (writeValue(this.capabilities ? Boolean.TRUE : null, tag)) {
                    this.capabilities = true; 
                }
                break;
            case 12:
                if (writeValue(this.clientRegistrationMethods ? Boolean.TRUE : null, tag)) {
                    this.clientRegistrationMethods = true; 
                }
                break;
            // Any other function value, including those of earlier versions, goes back to the
            // superclass.
            default:
                super.handleUnrecognized(context, o);
            }
            break;
        default:
            // Tags other than Query Function are not handled here and pass to the superclass.
            super.handleUnrecognized(context, o);
        }
    }
}
