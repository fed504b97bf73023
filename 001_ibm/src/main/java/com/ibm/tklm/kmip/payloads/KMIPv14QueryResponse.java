/*
 * Models a KMIP 1.4 Query response payload. It is built either from caller-supplied values or from
 * a list of decoded data objects, and both constructors delegate to the superclass.
 * handleUnrecognized maps RNG parameters, validation, profile and capability structures to objects
 * through the configured base object parser. It collects client registration methods as
 * enumerations and passes any other tag to the superclass version. The collected lists and the
 * capability value live in inherited fields, which the getters here return directly.
 */
package com.ibm.tklm.kmip.payloads;

import com.ibm.tklm.kmip.KMIPConfig;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.baseobjects.KMIPv11ExtensionInformation;
import com.ibm.tklm.kmip.baseobjects.KMIPv13CapabilityInformation;
import com.ibm.tklm.kmip.baseobjects.KMIPv13ProfileInformation;
import com.ibm.tklm.kmip.baseobjects.KMIPv13RngParameters;
import com.ibm.tklm.kmip.baseobjects.KMIPv13ValidationInformation;
import com.ibm.tklm.kmip.baseobjects.KMIPv14CapabilityInformation;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.KMIPBaseObjectParser;
import com.ibm.tklm.kmip.parser.KMIPv14BaseObjectParser;
import com.ibm.tklm.kmip.parser.ParsingContext;

import java.text.MessageFormat;
import java.util.ArrayList;

public class KMIPv14QueryResponse extends KMIPv13QueryResponse {

	/**
	 * Hands every value to the superclass constructor, including the client registration methods
	 * as raw ints; no extra state is set here.
	 */
	public KMIPv14QueryResponse(int[] aOperations, int[] aObjectTypes, String aVendorIdentification, KMIPDataStruct aServerInformation,
			String[] aApplicationNamespaces, ArrayList<KMIPv11ExtensionInformation> aExtensionInfo,
			ArrayList<Integer> aAttestationTypes, ArrayList<KMIPv13RngParameters> aRngParameters,
			ArrayList<KMIPv13ValidationInformation> aValidationInformation,
			ArrayList<KMIPv13ProfileInformation> aProfileInformations, KMIPv14CapabilityInformation aCapabilities,
			int[] aClientRegistrationMethods) throws KMIPException {
		super(aOperations, aObjectTypes, aVendorIdentification, aServerInformation, aApplicationNamespaces, aExtensionInfo,
				aAttestationTypes, aRngParameters, aValidationInformation, aProfileInformations, aCapabilities,
				aClientRegistrationMethods);
	}
	
	public KMIPv14QueryResponse(ParsingContext context, ArrayList<KMIPDataTypeObject> objects, int index, int size) throws KMIPException {
		super(context, objects, index, size);
	}

	@Override
	public ArrayList<KMIPv13RngParameters> getRngParameters() {
		return rngParameters;
	}

	@Override
	public ArrayList<KMIPv13ValidationInformation> getValidationInformation() {
		return validationInformation;
	}

	@Override
	public ArrayList<KMIPv13ProfileInformation> getProfileInformations() {
		return profiles;
	}

	@Override
	public KMIPv13CapabilityInformation getCapabilityInformation() {
		return capabilities;
	}

	/**
	 * Wraps each int as an enumeration with tag 4325622, the same form that parsing produces. For
	 * example, {1, 3} becomes two entries with values 1 and 3. A null or empty array leaves any
	 * existing list untouched rather than clearing it.
	 */
	@Override
	public void setClientRegistrationMethod(int[] aClientRegistrationMethods) {
		if (aClientRegistrationMethods != null && aClientRegistrationMethods.length > 0) { 
			int size = aClientRegistrationMethods.length;
			this.clientRegistrationMethods = new ArrayList<KMIPDataEnumeration>(size);
			for (int i=0; i<size; i++)
				// 4325622: Client Registration Method tag
				this.clientRegistrationMethods.add(new KMIPDataEnumeration(4325622, aClientRegistrationMethods[i]));
		}
	}

	@Override
	public int[] getClientRegistrationMethod() {
		// Returns null rather than an empty array when nothing was set or parsed. Otherwise it
		// returns the values in list order, so setting and then getting a non-empty array gives
		// the same numbers back.
		if (this.clientRegistrationMethods !=null && this.clientRegistrationMethods.size() > 0) {
			int[] methods = new int[this.clientRegistrationMethods.size()];
			for (int i=0; i<this.clientRegistrationMethods.size(); i++) {
				methods[i] =  this.clientRegistrationMethods.get(i).getValue();
			}
			return methods;
		}
		return null;
	}

	@Override
	protected void handleUnrecognized(ParsingContext context, KMIPDataTypeObject o) throws KMIPException {
		int tag = o.getTag();
		switch (tag) {
		case 4325593: { // RNG Parameters
			// The list is created on first use, and each RNG Parameters item is appended, so
			// repeated tags accumulate.
			if (this.rngParameters == null) this.rngParameters = new ArrayList<KMIPv13RngParameters>();
			KMIPBaseObjectParser baseObjectParser = KMIPConfig.getInstance().getBaseObjectParser(context);
			// Parsing needs the v1.4 parser's methods. With any other configured parser, the error
			// is logged and the object is passed to the superclass handler instead.
			if (baseObjectParser instanceof KMIPv14BaseObjectParser) {
				KMIPv14BaseObjectParser v13BaseObjectParser = (KMIPv14BaseObjectParser)baseObjectParser;
				this.rngParameters.add(v13BaseObjectParser.parseRngParameters(context, o.getDataStruct(tag)));
			} else {
				logger.error(MessageFormat.format("Base Object parser not compatible with KMIP v{0},{1}", Integer.valueOf(1), Integer.valueOf(3)));
				super.handleUnrecognized(context, o);
			}
			break;
		}
		case 4325599: { // Validation Information
			// Like RNG parameters, validation entries are appended to a lazily created list, one
			// per occurrence of the tag.
			if (this.validationInformation ==null) this.validationInformation = new ArrayList<KMIPv13ValidationInformation>();
			KMIPBaseObjectParser baseObjectParser = KMIPConfig.getInstance().getBaseObjectParser(context);
			if (baseObjectParser instanceof KMIPv14BaseObjectParser) {
				KMIPv14BaseObjectParser v13BaseObjectParser = (KMIPv14BaseObjectParser)baseObjectParser;
				this.validationInformation.add(v13BaseObjectParser.parseValidationInformation(context, o.getDataStruct(tag)));
			} else {
				logger.error(MessageFormat.format("Base Object parser not compatible with KMIP v{0},{1}", Integer.valueOf(1),
						Integer.valueOf(3)));
				super.handleUnrecognized(context, o);
			}
			break;
		}
		case 4325611: { // Profile Information
			// Profile entries follow the same append-per-occurrence pattern.
			if (this.profiles == null) this.profiles = new ArrayList<KMIPv13ProfileInformation>();
			KMIPBaseObjectParser baseObjectParser = KMIPConfig.getInstance().getBaseObjectParser(context);
			if (baseObjectParser instanceof KMIPv14BaseObjectParser) {
				KMIPv14BaseObjectParser v13BaseObjectParser = (KMIPv14BaseObjectParser)baseObjectParser;
				this.profiles.add(v13BaseObjectParser.parseProfileInformation(context, o.getDataStruct(tag)));
			} else {
				logger.error(MessageFormat.format("Base Object parser not compatible with KMIP v{0},{1}", Integer.valueOf(1),
						Integer.valueOf(3)));

				super.handleUnrecognized(context, o);
			}
			break;
		}
		case 4325623:  { // Capability Information
			// Unlike the list tags, capability information is a single value. It is parsed and
			// replaces the field only when writeValue accepts the current value for this tag.
			if (this.writeValue(this.capabilities, tag)) {
				KMIPBaseObjectParser baseObjectParser = KMIPConfig.getInstance().getBaseObjectParser(context);
				if (baseObjectParser instanceof KMIPv14BaseObjectParser) {
					KMIPv14BaseObjectParser v13BaseObjectParser = (KMIPv14BaseObjectParser)baseObjectParser;
					this.capabilities = v13BaseObjectParser.parseCapabilityInformation(context, o.getDataStruct(tag));
				} else {
					logger.error(MessageFormat.format("Base Object parser not compatible with KMIP v{0},{1}", Integer.valueOf(1),
							Integer.valueOf(3)));
					super.handleUnrecognized(context, o);
				}
			}
			break;
		}
		// Client registration methods are plain enumerations, so they are read directly without
		// the base object parser, and each occurrence is appended.
		case 4325622: // Client Registration Method
			if (this.clientRegistrationMethods == null)
				this.clientRegistrationMethods = new ArrayList<KMIPDataEnumeration>();
			this.clientRegistrationMethods.add(o.getDataEnum(tag));
			break;
		// Tags not handled above are left to the superclass handler.
		default:
			super.handleUnrecognized(context, o);
		}
	}
	
}
