/*
 * Builds template records and inserts them. SortAttributes turns a flat attribute array into a
 * KMIPTemplate by matching each attribute's name against the known attribute types. create then
 * writes the template: it keeps or generates a UUID, inserts the single-valued attributes as one
 * row with version 0, and inserts the multivalued attributes keyed by that UUID. The factory is a
 * single lazily created instance, package-private and reached here through KmipTemplateEntity.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.ContactInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Activation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Deactivation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProcessStart;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProtectStop;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;
import com.ibm.tklm.server.db.dao.jdbc.Insert;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.UUIDFactory;

class KmipTemplateFactory {

	private static KmipTemplateFactory factory = null;
	private final static String className = KmipTemplateFactory.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	
	/**
	 * Holds the outcome of one process call: the assembled template and the last attribute that
	 * matched no known type.
	 */
	static class SortAttributes {
		private KMIPTemplate template;
		private Attribute invalidAttr;
		
		public SortAttributes() {
			super();
		}
		
		/**
		 * Each call starts a new template, and the array and every attribute name must be
		 * non-null. Names are compared in order against each type's name, and the first match
		 * picks the setter. Names starting with x- or y- become custom attributes. Any other
		 * attribute goes into invalidAttr, and each later unknown one overwrites it. For example,
		 * [Name, z-foo, w-bar] adds the name and leaves invalidAttr as w-bar.
		 */
		void process(Attribute[] attrs) {
			template = new KMIPTemplate();
			for (int i = 0; i < attrs.length; i++) {
				String attrName = attrs[i].getAttributeName();
				if (attrName.equals(Attribute.Types.NAME.getName())) {
					template.addName((Name)attrs[i]);
            	} else if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_ALGORITHM.getName())) {
            		template.setAlgorithm((Algorithm)attrs[i]);
            	} else if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_LENGTH.getName())) {
            		template.setLength((Length)attrs[i]);
            	} else if (attrName.equals(Attribute.Types.OBJECT_GROUP.getName())) {
            		template.addObjectGroup((ObjectGroup)attrs[i]);
            	} else if (attrName.equals(Attribute.Types.APPLICATION_SPECIFIC_INFORMATION.getName())) {
            		template.addApplicationSpecificInformation((ApplicationSpecificInformation)attrs[i]);
            	} else if (attrName.equals(Attribute.Types.CONTACT_INFORMATION.getName())) {
            		template.setContactInformation((ContactInformation)(Object)attrs[i]);
            	} else if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_PARAMETERS.getName())) {
            		template.addParameters((Parameters)attrs[i]);
            	} else if (attrName.equals(Attribute.Types.CRYPTOGRAPHIC_USAGE_MASK.getName())) {
            		template.setUsageMask((UsageMask)attrs[i]);
            	} else if (attrName.equals(Attribute.Types.USAGE_LIMITS.getName())) {
            		template.setUsageLimits((UsageLimits)attrs[i]);
            	} else if (attrName.equals(Attribute.Types.ACTIVATION_DATE.getName())) {
            		template.setActivation((Activation)(Object)attrs[i]);
            	} else if (attrName.equals(Attribute.Types.PROCESS_START_DATE.getName())) {
            		template.setProcessStart((ProcessStart)(Object)attrs[i]);
            	} else if (attrName.equals(Attribute.Types.PROTECT_STOP_DATE.getName())) {
            		template.setProtectStop((ProtectStop)(Object)attrs[i]);
            	} else if (attrName.equals(Attribute.Types.DEACTIVATION_DATE.getName())) {
            		template.setDeactivation((Deactivation)(Object)attrs[i]);
            		
            	} else if ((attrName.startsWith("x-")) ||
            			   (attrName.startsWith("y-"))) {
            		template.addCustom((Custom)attrs[i]); 
            	} else { 
            		invalidAttr = attrs[i];
            	}
			}			
		}
		
		KMIPTemplate getTemplate() {
			return this.template;
		}

		Attribute getInvalidAttribute() {
			return invalidAttr;
		}
	}
	
	public static KmipTemplateFactory getInstance() {
		if (factory == null) {
			factory = new KmipTemplateFactory();
		}
		return factory;
	}

	/**
	 * Sorts the attributes into a template and sends it down the same insert path as a
	 * caller-built template.
	 */
	KMIPTemplate create(Attribute[] attrs) throws TklmDataStoreException {
		String methodName = "create(Attribute[]";
		debug.entry("klmstoreapi", className, methodName, attrs);
		SortAttributes sorted = new SortAttributes ();
		sorted.process(attrs);
		return create(sorted.getTemplate());
	}


	/**
	 * A null template returns null without touching the database.
	 */
	KMIPTemplate create(KMIPTemplate thisTemplate) throws TklmDataStoreException {
		String methodName = "create(KMIPTemplate)";
		if (thisTemplate == null)
			return null;

		debug.entry("klmstoreapi", className, methodName, new Object[] { thisTemplate });
		
		NamedParameters np = new NamedParameters();
		String uuid = thisTemplate.getUUID();
		try {
			// An existing UUID is kept. Otherwise one is generated with the K_TEMPLATE argument,
			// which matches the prefix KmipTemplateEntity.lookupUuid requires.
			if (uuid == null) uuid = UUIDFactory.getInstance().createUUID("K_TEMPLATE");
		} catch (KLMException ex) {
			// Only the message of a UUID generation failure is carried into the
			// TklmDataStoreException.
			throw new TklmDataStoreException (ex.getMessage());
		}
    	np.addParam(KmipTemplateEntity.COLUMN_UUID, uuid);
    	np.addParam(KmipTemplateEntity.COLUMN_VERSION, 0);

		// Single-valued attributes become extra columns of the same row, next to UUID and VERSION.
		KmipEntityUtils.appendSinglevaluedAttributes (np, thisTemplate);
		Insert insert = new Insert();
		// The main row is inserted before any multivalued attribute rows that refer to its UUID.
		insert.execute(KmipTemplateEntity.TABLE_NAME, "", np);
		
		// The UUID must be on the object before createMultivaluedAttributes runs. That call
		// receives only the template, so it can key its rows only by the UUID the template
		// carries.
		thisTemplate.setUUID(uuid);
		KmipEntityUtils.createMultivaluedAttributes(thisTemplate);
		thisTemplate.setVersion(1);
			
		debug.exit("klmstoreapi", className, methodName, (thisTemplate == null ? null : thisTemplate.toString()) );
		return thisTemplate;
	}
}
