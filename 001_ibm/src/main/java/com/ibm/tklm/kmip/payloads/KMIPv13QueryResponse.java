/*
 * Extends the v1.2 Query response with five more kinds of answer: lists of RNG parameters,
 * validation information and profile information, one capability information structure, and a list
 * of client registration method enumerations. The values come either from the constructor or, when
 * parsing, from handleUnrecognized. That method builds each structured item through the base
 * object parser configured for the parsing context, which must be the v1.3 parser.
 * getKMIPDataTypeObjects appends the new items after the superclass's items, one kind after
 * another in a fixed order.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.baseobjects.KMIPv11ExtensionInformation;
import com.ibm.tklm.kmip.baseobjects.KMIPv13CapabilityInformation;
import com.ibm.tklm.kmip.baseobjects.KMIPv13ProfileInformation;
import com.ibm.tklm.kmip.baseobjects.KMIPv13RngParameters;
import com.ibm.tklm.kmip.baseobjects.KMIPv13ValidationInformation;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.KMIPBaseObjectParser;
import com.ibm.tklm.kmip.parser.KMIPv13BaseObjectParser;
import com.ibm.tklm.kmip.parser.ParsingContext;

import java.text.MessageFormat;
import java.util.ArrayList;

public class KMIPv13QueryResponse extends KMIPv12QueryResponse {
    /* RNG Parameters (tag = 0x4200D9) */
    protected ArrayList<KMIPv13RngParameters> rngParameters;
    
    /* Validation Information (tag = 0x4200DF) */
    protected ArrayList<KMIPv13ValidationInformation> validationInformation;
    
    /* Profile Information (tag = 0x4200EB) */
    protected ArrayList<KMIPv13ProfileInformation> profiles;
    /**
     * A single Capability Information structure, read from tag 0x4200F7, that writeValue guards as
     * a field.
     */
    protected KMIPv13CapabilityInformation capabilities;
    
    /* Client Registration Method (tag = 0x4200F6) */
    protected ArrayList<KMIPDataEnumeration> clientRegistrationMethods;

    public KMIPv13QueryResponse(
        final int[] aOperations, 
        final int[] aObjectTypes, 
        final String aVendorIdentification, 
        final KMIPDataStruct aServerInformation, 
        final String[] aApplicationNamespaces,
        final ArrayList<KMIPv11ExtensionInformation> aExtensionInfo,
        final ArrayList<Integer> aAttestationTypes,
        final ArrayList<KMIPv13RngParameters> aRngParameters,
        final ArrayList<KMIPv13ValidationInformation> aValidationInformation,
        final ArrayList<KMIPv13ProfileInformation> aProfileInformation,
        final KMIPv13CapabilityInformation aCapabilities,
        final int[] aClientRegistrationMethods
    ) throws KMIPException 
    {
        // The three lists and the capabilities object are stored by reference, not copied, so
        // later changes by the caller show up in the encoding. The client registration methods are
        // converted from ints.
        super(aOperations, aObjectTypes, aVendorIdentification, aServerInformation, aApplicationNamespaces, aExtensionInfo, aAttestationTypes);
        rngParameters = aRngParameters;
        validationInformation = aValidationInformation;
        profiles = aProfileInformation;
        capabilities = aCapabilities;
        setClientRegistrationMethod(aClientRegistrationMethods);
    }

    public KMIPv13QueryResponse(ParsingContext context,
            ArrayList<KMIPDataTypeObject> v, int index, int size) throws KMIPException
    {
        // Items the superclass does not handle reach handleUnrecognized below, which fills the
        // v1.3 fields.
        super(context,v,index,size);
    }

    public ArrayList<KMIPv13RngParameters> getRngParameters() {
        return rngParameters;
    }

    public ArrayList<KMIPv13ValidationInformation> getValidationInformation() {
        return validationInformation;
    }

    public ArrayList<KMIPv13ProfileInformation> getProfileInformations() {
        return profiles;
    }
    
    public KMIPv13CapabilityInformation getCapabilityInformation() {
        return capabilities;
    }

    /**
     * Wraps each int as an enumeration with tag 0x4200F6. A null or empty array leaves the current
     * list untouched instead of clearing it, so a later call with an empty array keeps the earlier
     * methods.
     */
    public void setClientRegistrationMethod(int[] aClientRegistrationMethods) {
        if(aClientRegistrationMethods!=null && aClientRegistrationMethods.length>0) {
            int size = aClientRegistrationMethods.length;
            this.clientRegistrationMethods = new ArrayList<KMIPDataEnumeration>(size);
            for(int i=0;i<size;i++) {
                this.clientRegistrationMethods.add(new KMIPDataEnumeration(4325622, aClientRegistrationMethods[i])); 
            }
        }
    }

    /**
     * Returns null rather than an empty array when no methods are held; for example, a list
     * holding enumerations 1 and 3 gives {1, 3}.
     */
    public int[] getClientRegistrationMethod() {
        if(this.clientRegistrationMethods!=null && this.clientRegistrationMethods.size()>0) {
            int [] methods = new int[this.clientRegistrationMethods.size()];
            for (int i=0; i<this.clientRegistrationMethods.size(); i++) {
                methods[i] = this.clientRegistrationMethods.get(i).getValue();
            }
            return methods;
        }
        return null;
    }
    
    @Override
    public ArrayList<KMIPDataTypeObject> getKMIPDataTypeObjects() throws KMIPException {
        final ArrayList<KMIPDataTypeObject> a = super.getKMIPDataTypeObjects();

        // Each structure is turned into its encoded form by its own getKMIPDataTypeObject, in list
        // order; a null or empty list adds nothing.
        if (this.rngParameters != null && this.rngParameters.size() > 0) {
            for (int i=0; i < this.rngParameters.size(); i++) {
                a.add(this.rngParameters.get(i).getKMIPDataTypeObject()); 
            }
        }

        if (this.validationInformation != null && this.validationInformation.size() > 0) {
            for (int i=0; i < this.validationInformation.size(); i++) {
                a.add(this.validationInformation.get(i).getKMIPDataTypeObject()); 
            }
        }

        if (this.profiles != null && this.profiles.size() > 0) {
            for (int i=0; i < this.profiles.size(); i++) {
                a.add(this.profiles.get(i).getKMIPDataTypeObject()); 
            }
        }

        // Capability information goes after the three lists and before the client registration
        // methods.
        if(this.capabilities != null) {
            a.add(this.capabilities.getKMIPDataTypeObject());
        }
        
        if(this.clientRegistrationMethods != null) {
            // These enumerations are already encoded objects, so they are added as they are.
            a.addAll(clientRegistrationMethods);
        }
        return a;
    }

    @Override
    protected void handleUnrecognized(ParsingContext context, KMIPDataTypeObject o) throws KMIPException {
        final int tag = o.getTag();

        switch(tag) {
        case 4325593:
            // Lists are created only when a matching item arrives, so a response without such
            // items keeps null fields and its getters return null.
            if (this.rngParameters == null) {
                this.rngParameters = new ArrayList<KMIPv13RngParameters>();
            }
            // The parser is looked up from the configuration for this context; only the v1.3
            // parser type offers the methods that build these structures.
            KMIPBaseObjectParser baseObjectParser = KMIPConfig.getInstance().getBaseObjectParser(context);
            if(baseObjectParser instanceof KMIPv13BaseObjectParser) {
                KMIPv13BaseObjectParser v13BaseObjectParser = (KMIPv13BaseObjectParser) baseObjectParser;
                this.rngParameters.add(v13BaseObjectParser.parseRngParameters(context, o.getDataStruct(tag)));
            } else {
                // With any other parser the mismatch is logged and the item is passed to the
                // superclass.
                logger.error(MessageFormat.format("Base Object parser not compatible with KMIP v{0},{1}", 1,3));
                super.handleUnrecognized(context, o);
            }
            break;
        case 4325599:
            if (this.validationInformation == null) {
                this.validationInformation = new ArrayList<KMIPv13ValidationInformation>();
            }
            
            baseObjectParser = KMIPConfig.getInstance().getBaseObjectParser(context);
            if(baseObjectParser instanceof KMIPv13BaseObjectParser) {
                KMIPv13BaseObjectParser v13BaseObjectParser = (KMIPv13BaseObjectParser) baseObjectParser;
                this.validationInformation.add(v13BaseObjectParser.parseValidationInformation(context, o.getDataStruct(tag)));
            } else {
                logger.error(MessageFormat.format("Base Object parser not compatible with KMIP v{0},{1}", 1,3));
                super.handleUnrecognized(context, o);
            }
            break;
        case 4325611:
            if (this.profiles == null) {
                this.profiles = new ArrayList<KMIPv13ProfileInformation>();
            }

            baseObjectParser = KMIPConfig.getInstance().getBaseObjectParser(context);
            if(baseObjectParser instanceof KMIPv13BaseObjectParser) {
                KMIPv13BaseObjectParser v13BaseObjectParser = (KMIPv13BaseObjectParser) baseObjectParser;
                this.profiles.add(v13BaseObjectParser.parseProfileInformation(context, o.getDataStruct(tag)));
            } else {
                logger.error(MessageFormat.format("Base Object parser not compatible with KMIP v{0},{1}", 1,3));
                super.handleUnrecognized(context, o);
            }
            break;
        // Unlike capabilities, each method enumeration is simply appended with no writeValue
        // check, so repeated items are all kept.
        case 4325622:
            if(this.clientRegistrationMethods == null) {
                this.clientRegistrationMethods = new ArrayList<KMIPDataEnumeration>();
            }
            this.clientRegistrationMethods.add(o.getDataEnum(tag));
            break;
        case 4325623:
            // The parser is looked up only after writeValue allows the write, so a rejected repeat
            // never reaches it.
            if(writeValue(this.capabilities, tag)) {
                baseObjectParser = KMIPConfig.getInstance().getBaseObjectParser(context);
                if(baseObjectParser instanceof KMIPv13BaseObjectParser) {
                    KMIPv13BaseObjectParser v13BaseObjectParser = (KMIPv13BaseObjectParser) baseObjectParser;
                    this.capabilities = v13BaseObjectParser.parseCapabilityInformation(context, o.getDataStruct(tag));
                } else {
                    logger.error(MessageFormat.format("Base Object parser not compatible with KMIP v{0},{1}", 1,3));
                    super.handleUnrecognized(context, o);
                }
            }
            break;
        default:
            // Every other tag is left to the superclass, which holds the earlier query answers.
            super.handleUnrecognized(context, o);
        }
    }
}
