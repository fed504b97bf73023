package com.ibm.sklm.server.migrate.db.schema;

import com.ibm.sklm.server.migrate.db.schema.SKLMDB.*;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the
 * com.ibm.sklm.server.migrate.db.schema package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 *
 */
@XmlRegistry
public class ObjectFactory {

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package: com.ibm.sklm.server.migrate.db.schema
	 *
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link KMTGROUPMEMBERS.Row }
	 *
	 */
	public KMTGROUPMEMBERS.Row createSKLMDBKMTGROUPMEMBERSRow() {
		// The JAXB runtime locates this class through @XmlRegistry. Every method returns a new,
		// empty instance and keeps no state, so one factory can be shared.
		return new KMTGROUPMEMBERS.Row();
	}

	/**
	 * Create an instance of {@link KMTCLIENT }
	 *
	 */
	public KMTCLIENT createSKLMDBKMTCLIENT() {
		// Table objects and their nested Row types are created separately. A table starts with no
		// rows, and rows are added to it afterwards.
		return new KMTCLIENT();
	}

	/**
	 * Create an instance of {@link KMTNOTIFICATIONS.Row }
	 *
	 */
	public KMTNOTIFICATIONS.Row createSKLMDBKMTNOTIFICATIONSRow() {
		return new KMTNOTIFICATIONS.Row();
	}

	/**
	 * Create an instance of {@link KMTCERTSTRRN.Row }
	 *
	 */
	public KMTCERTSTRRN.Row createSKLMDBKMTCERTSTRRNRow() {
		return new KMTCERTSTRRN.Row();
	}

	/**
	 * Create an instance of {@link KMTDEVICETYPE }
	 *
	 */
	public KMTDEVICETYPE createSKLMDBKMTDEVICETYPE() {
		return new KMTDEVICETYPE();
	}

	/**
	 * Create an instance of {@link KMTKMIPATTRCERTSUBJECT }
	 *
	 */
	public KMTKMIPATTRCERTSUBJECT createSKLMDBKMTKMIPATTRCERTSUBJECT() {
		return new KMTKMIPATTRCERTSUBJECT();
	}

	/**
	 * Create an instance of {@link KMTKMIPOBJECTTEMPLATEBODY }
	 *
	 */
	public KMTKMIPOBJECTTEMPLATEBODY createSKLMDBKMTKMIPOBJECTTEMPLATEBODY() {
		return new KMTKMIPOBJECTTEMPLATEBODY();
	}

	/**
	 * Create an instance of {@link KMTDEVICE }
	 *
	 */
	public KMTDEVICE createSKLMDBKMTDEVICE() {
		return new KMTDEVICE();
	}

	/**
	 * Create an instance of {@link KMTCERTSTRRN }
	 *
	 */
	public KMTCERTSTRRN createSKLMDBKMTCERTSTRRN() {
		return new KMTCERTSTRRN();
	}

	/**
	 * Create an instance of {@link KMTKMIPATTROBJECTGROUP }
	 *
	 */
	public KMTKMIPATTROBJECTGROUP createSKLMDBKMTKMIPATTROBJECTGROUP() {
		return new KMTKMIPATTROBJECTGROUP();
	}

	/**
	 * Create an instance of {@link KMTMACHINEDEVICE.Row }
	 *
	 */
	public KMTMACHINEDEVICE.Row createSKLMDBKMTMACHINEDEVICERow() {
		return new KMTMACHINEDEVICE.Row();
	}

	/**
	 * Create an instance of {@link KMTCLIENTKEYCERTLIST }
	 *
	 */
	public KMTCLIENTKEYCERTLIST createSKLMDBKMTCLIENTKEYCERTLIST() {
		return new KMTCLIENTKEYCERTLIST();
	}

	/**
	 * Create an instance of {@link KMTOBJECT }
	 *
	 */
	public KMTOBJECT createSKLMDBKMTOBJECT() {
		return new KMTOBJECT();
	}

	/**
	 * Create an instance of {@link KMTDEVICETYPEATTRIBUTES }
	 *
	 */
	public KMTDEVICETYPEATTRIBUTES createSKLMDBKMTDEVICETYPEATTRIBUTES() {
		return new KMTDEVICETYPEATTRIBUTES();
	}

	/**
	 * Create an instance of {@link KMTCERT }
	 *
	 */
	public KMTCERT createSKLMDBKMTCERT() {
		return new KMTCERT();
	}

	/**
	 * Create an instance of {@link KMTKMIPATTRNAME.Row }
	 *
	 */
	public KMTKMIPATTRNAME.Row createSKLMDBKMTKMIPATTRNAMERow() {
		return new KMTKMIPATTRNAME.Row();
	}

	/**
	 * Create an instance of {@link KMTSCHTASK.Row }
	 *
	 */
	public KMTSCHTASK.Row createSKLMDBKMTSCHTASKRow() {
		return new KMTSCHTASK.Row();
	}

	/**
	 * Create an instance of {@link KMTDEVAUDIT }
	 *
	 */
	public KMTDEVAUDIT createSKLMDBKMTDEVAUDIT() {
		return new KMTDEVAUDIT();
	}

	/**
	 * Create an instance of {@link KMTDEVAUDIT.Row }
	 *
	 */
	public KMTDEVAUDIT.Row createSKLMDBKMTDEVAUDITRow() {
		return new KMTDEVAUDIT.Row();
	}

	/**
	 * Create an instance of {@link KMTSCHLMPR.Row }
	 *
	 */
	public KMTSCHLMPR.Row createSKLMDBKMTSCHLMPRRow() {
		return new KMTSCHLMPR.Row();
	}

	/**
	 * Create an instance of {@link SKLMDB }
	 *
	 */
	public SKLMDB createSKLMDB() {
		// SKLMDB is the root element that each page file is marshalled from, holding one table
		// object per file.
		return new SKLMDB();
	}

	/**
	 * Create an instance of {@link KMTSCHTREG.Row }
	 *
	 */
	public KMTSCHTREG.Row createSKLMDBKMTSCHTREGRow() {
		return new KMTSCHTREG.Row();
	}

	/**
	 * Create an instance of {@link KMTCERPOLICYRN }
	 *
	 */
	public KMTCERPOLICYRN createSKLMDBKMTCERPOLICYRN() {
		return new KMTCERPOLICYRN();
	}

	/**
	 * Create an instance of {@link KMTCERT.Row }
	 *
	 */
	public KMTCERT.Row createSKLMDBKMTCERTRow() {
		return new KMTCERT.Row();
	}

	/**
	 * Create an instance of {@link KMTOBJECTCLIENTRN }
	 *
	 */
	public KMTOBJECTCLIENTRN createSKLMDBKMTOBJECTCLIENTRN() {
		return new KMTOBJECTCLIENTRN();
	}

	/**
	 * Create an instance of {@link KMTGROUP }
	 *
	 */
	public KMTGROUP createSKLMDBKMTGROUP() {
		return new KMTGROUP();
	}

	/**
	 * Create an instance of {@link KMTKMIPATTRCRYPTOPARAMS.Row }
	 *
	 */
	public KMTKMIPATTRCRYPTOPARAMS.Row createSKLMDBKMTKMIPATTRCRYPTOPARAMSRow() {
		return new KMTKMIPATTRCRYPTOPARAMS.Row();
	}

	/**
	 * Create an instance of {@link KMTMACHINE }
	 *
	 */
	public KMTMACHINE createSKLMDBKMTMACHINE() {
		return new KMTMACHINE();
	}

	/**
	 * Create an instance of {@link KMTTEMPL.Row }
	 *
	 */
	public KMTTEMPL.Row createSKLMDBKMTTEMPLRow() {
		return new KMTTEMPL.Row();
	}

	/**
	 * Create an instance of {@link KMTKMIPGLOBALNAMES }
	 *
	 */
	public KMTKMIPGLOBALNAMES createSKLMDBKMTKMIPGLOBALNAMES() {
		return new KMTKMIPGLOBALNAMES();
	}

	/**
	 * Create an instance of {@link KMTKMIPATTRALTERNATIVENAME.Row }
	 *
	 */
	public KMTKMIPATTRALTERNATIVENAME.Row createSKLMDBKMTKMIPATTRALTERNATIVENAMERow() {
		return new KMTKMIPATTRALTERNATIVENAME.Row();
	}

	/**
	 * Create an instance of {@link KMTSCHLMGR.Row }
	 *
	 */
	public KMTSCHLMGR.Row createSKLMDBKMTSCHLMGRRow() {
		return new KMTSCHLMGR.Row();
	}

	/**
	 * Create an instance of {@link KMTNOTIFICATIONS }
	 *
	 */
	public KMTNOTIFICATIONS createSKLMDBKMTNOTIFICATIONS() {
		return new KMTNOTIFICATIONS();
	}

	/**
	 * Create an instance of {@link KMTLICENSE }
	 *
	 */
	public KMTLICENSE createSKLMDBKMTLICENSE() {
		return new KMTLICENSE();
	}

	/**
	 * Create an instance of {@link KMTOBJECT.Row }
	 *
	 */
	public KMTOBJECT.Row createSKLMDBKMTOBJECTRow() {
		return new KMTOBJECT.Row();
	}

	/**
	 * Create an instance of {@link KMTKMIPATTRDIGEST.Row }
	 *
	 */
	public KMTKMIPATTRDIGEST.Row createSKLMDBKMTKMIPATTRDIGESTRow() {
		return new KMTKMIPATTRDIGEST.Row();
	}

	/**
	 * Create an instance of {@link KMTNOTIFICATIONPOLICY }
	 *
	 */
	public KMTNOTIFICATIONPOLICY createSKLMDBKMTNOTIFICATIONPOLICY() {
		return new KMTNOTIFICATIONPOLICY();
	}

	/**
	 * Create an instance of {@link KMTKEYSTRRN }
	 *
	 */
	public KMTKEYSTRRN createSKLMDBKMTKEYSTRRN() {
		return new KMTKEYSTRRN();
	}

	/**
	 * Create an instance of {@link KMTMETADATA }
	 *
	 */
	public KMTMETADATA createSKLMDBKMTMETADATA() {
		return new KMTMETADATA();
	}

	/**
	 * Create an instance of {@link KMTPOLICY }
	 *
	 */
	public KMTPOLICY createSKLMDBKMTPOLICY() {
		return new KMTPOLICY();
	}

	/**
	 * Create an instance of {@link KMTKMIPATTRCRYPTOPARAMS }
	 *
	 */
	public KMTKMIPATTRCRYPTOPARAMS createSKLMDBKMTKMIPATTRCRYPTOPARAMS() {
		return new KMTKMIPATTRCRYPTOPARAMS();
	}

	/**
	 * Create an instance of {@link KMTKEYSTR }
	 *
	 */
	public KMTKEYSTR createSKLMDBKMTKEYSTR() {
		return new KMTKEYSTR();
	}

	/**
	 * Create an instance of {@link KMTKMIPATTROBJECTGROUP.Row }
	 *
	 */
	public KMTKMIPATTROBJECTGROUP.Row createSKLMDBKMTKMIPATTROBJECTGROUPRow() {
		return new KMTKMIPATTROBJECTGROUP.Row();
	}

	/**
	 * Create an instance of {@link KMTOBJECTCLIENTRN.Row }
	 *
	 */
	public KMTOBJECTCLIENTRN.Row createSKLMDBKMTOBJECTCLIENTRNRow() {
		return new KMTOBJECTCLIENTRN.Row();
	}

	/**
	 * Create an instance of {@link KMTMACHINEDEVICE }
	 *
	 */
	public KMTMACHINEDEVICE createSKLMDBKMTMACHINEDEVICE() {
		return new KMTMACHINEDEVICE();
	}

	/**
	 * Create an instance of {@link KMTGROUPMEMBERS }
	 *
	 */
	public KMTGROUPMEMBERS createSKLMDBKMTGROUPMEMBERS() {
		return new KMTGROUPMEMBERS();
	}

	/**
	 * Create an instance of {@link KMTKMIPOBJECTOPAQUE }
	 *
	 */
	public KMTKMIPOBJECTOPAQUE createSKLMDBKMTKMIPOBJECTOPAQUE() {
		return new KMTKMIPOBJECTOPAQUE();
	}

	/**
	 * Create an instance of {@link KMTKEYPOLICYRN }
	 *
	 */
	public KMTKEYPOLICYRN createSKLMDBKMTKEYPOLICYRN() {
		return new KMTKEYPOLICYRN();
	}

	/**
	 * Create an instance of {@link KMTKMIPATTRALTERNATIVENAME }
	 *
	 */
	public KMTKMIPATTRALTERNATIVENAME createSKLMDBKMTKMIPATTRALTERNATIVENAME() {
		return new KMTKMIPATTRALTERNATIVENAME();
	}

	/**
	 * Create an instance of {@link KMTKMIPATTRAPPINFO.Row }
	 *
	 */
	public KMTKMIPATTRAPPINFO.Row createSKLMDBKMTKMIPATTRAPPINFORow() {
		return new KMTKMIPATTRAPPINFO.Row();
	}

	/**
	 * Create an instance of {@link KMTKMIPATTRLINK }
	 *
	 */
	public KMTKMIPATTRLINK createSKLMDBKMTKMIPATTRLINK() {
		return new KMTKMIPATTRLINK();
	}

	/**
	 * Create an instance of {@link KMTCLIENT.Row }
	 *
	 */
	public KMTCLIENT.Row createSKLMDBKMTCLIENTRow() {
		return new KMTCLIENT.Row();
	}

	/**
	 * Create an instance of {@link KMTKMIPATTRCERTISSUER.Row }
	 *
	 */
	public KMTKMIPATTRCERTISSUER.Row createSKLMDBKMTKMIPATTRCERTISSUERRow() {
		return new KMTKMIPATTRCERTISSUER.Row();
	}

	/**
	 * Create an instance of {@link KMTTEMPL }
	 *
	 */
	public KMTTEMPL createSKLMDBKMTTEMPL() {
		return new KMTTEMPL();
	}

	/**
	 * Create an instance of {@link KMTKEY }
	 *
	 */
	public KMTKEY createSKLMDBKMTKEY() {
		return new KMTKEY();
	}

	/**
	 * Create an instance of {@link KMTKMIPATTRCERTSUBJECT.Row }
	 *
	 */
	public KMTKMIPATTRCERTSUBJECT.Row createSKLMDBKMTKMIPATTRCERTSUBJECTRow() {
		return new KMTKMIPATTRCERTSUBJECT.Row();
	}

	/**
	 * Create an instance of {@link KMTMACHINE.Row }
	 *
	 */
	public KMTMACHINE.Row createSKLMDBKMTMACHINERow() {
		return new KMTMACHINE.Row();
	}

	/**
	 * Create an instance of {@link KMTKMIPGLOBALNAMES.Row }
	 *
	 */
	public KMTKMIPGLOBALNAMES.Row createSKLMDBKMTKMIPGLOBALNAMESRow() {
		return new KMTKMIPGLOBALNAMES.Row();
	}

	/**
	 * Create an instance of {@link KMTSCHTREG }
	 *
	 */
	public KMTSCHTREG createSKLMDBKMTSCHTREG() {
		return new KMTSCHTREG();
	}

	/**
	 * Create an instance of {@link KMTBACKUP.Row }
	 *
	 */
	public KMTBACKUP.Row createSKLMDBKMTBACKUPRow() {
		return new KMTBACKUP.Row();
	}

	/**
	 * Create an instance of {@link KMTSCHTASK }
	 *
	 */
	public KMTSCHTASK createSKLMDBKMTSCHTASK() {
		return new KMTSCHTASK();
	}

	/**
	 * Create an instance of {@link KMTKMIPOBJECTOPAQUE.Row }
	 *
	 */
	public KMTKMIPOBJECTOPAQUE.Row createSKLMDBKMTKMIPOBJECTOPAQUERow() {
		return new KMTKMIPOBJECTOPAQUE.Row();
	}

	/**
	 * Create an instance of {@link KMTNOTIFICATIONPOLICY.Row }
	 *
	 */
	public KMTNOTIFICATIONPOLICY.Row createSKLMDBKMTNOTIFICATIONPOLICYRow() {
		return new KMTNOTIFICATIONPOLICY.Row();
	}

	/**
	 * Create an instance of {@link KMTKMIPATTRCUSTOM }
	 *
	 */
	public KMTKMIPATTRCUSTOM createSKLMDBKMTKMIPATTRCUSTOM() {
		return new KMTKMIPATTRCUSTOM();
	}

	/**
	 * Create an instance of {@link KMTSCHLMPR }
	 *
	 */
	public KMTSCHLMPR createSKLMDBKMTSCHLMPR() {
		return new KMTSCHLMPR();
	}

	/**
	 * Create an instance of {@link KMTKMIPOBJECTSECRETDATA }
	 *
	 */
	public KMTKMIPOBJECTSECRETDATA createSKLMDBKMTKMIPOBJECTSECRETDATA() {
		return new KMTKMIPOBJECTSECRETDATA();
	}

	/**
	 * Create an instance of {@link KMTKMIPATTRAPPINFO }
	 *
	 */
	public KMTKMIPATTRAPPINFO createSKLMDBKMTKMIPATTRAPPINFO() {
		return new KMTKMIPATTRAPPINFO();
	}

	/**
	 * Create an instance of {@link KMTGROUP.Row }
	 *
	 */
	public KMTGROUP.Row createSKLMDBKMTGROUPRow() {
		return new KMTGROUP.Row();
	}

	/**
	 * Create an instance of {@link KMTLICENSE.Row }
	 *
	 */
	public KMTLICENSE.Row createSKLMDBKMTLICENSERow() {
		return new KMTLICENSE.Row();
	}

	/**
	 * Create an instance of {@link KMTSCHLMGR }
	 *
	 */
	public KMTSCHLMGR createSKLMDBKMTSCHLMGR() {
		return new KMTSCHLMGR();
	}

	/**
	 * Create an instance of {@link KMTKMIPATTRNAME }
	 *
	 */
	public KMTKMIPATTRNAME createSKLMDBKMTKMIPATTRNAME() {
		return new KMTKMIPATTRNAME();
	}

	/**
	 * Create an instance of {@link KMTKMIPOBJECTSECRETDATA.Row }
	 *
	 */
	public KMTKMIPOBJECTSECRETDATA.Row createSKLMDBKMTKMIPOBJECTSECRETDATARow() {
		return new KMTKMIPOBJECTSECRETDATA.Row();
	}

	/**
	 * Create an instance of {@link KMTKMIPATTRLINK.Row }
	 *
	 */
	public KMTKMIPATTRLINK.Row createSKLMDBKMTKMIPATTRLINKRow() {
		return new KMTKMIPATTRLINK.Row();
	}

	/**
	 * Create an instance of {@link KMTKMIPOBJECTTEMPLATEBODY.Row }
	 *
	 */
	public KMTKMIPOBJECTTEMPLATEBODY.Row createSKLMDBKMTKMIPOBJECTTEMPLATEBODYRow() {
		return new KMTKMIPOBJECTTEMPLATEBODY.Row();
	}

	/**
	 * Create an instance of {@link KMTMETADATA.Row }
	 *
	 */
	public KMTMETADATA.Row createSKLMDBKMTMETADATARow() {
		return new KMTMETADATA.Row();
	}

	/**
	 * Create an instance of {@link KMTPOLICY.Row }
	 *
	 */
	public KMTPOLICY.Row createSKLMDBKMTPOLICYRow() {
		return new KMTPOLICY.Row();
	}

	/**
	 * Create an instance of {@link KMTCLIENTKEYCERTLIST.Row }
	 *
	 */
	public KMTCLIENTKEYCERTLIST.Row createSKLMDBKMTCLIENTKEYCERTLISTRow() {
		return new KMTCLIENTKEYCERTLIST.Row();
	}

	/**
	 * Create an instance of {@link KMTDEVICETYPEATTRIBUTES.Row }
	 *
	 */
	public KMTDEVICETYPEATTRIBUTES.Row createSKLMDBKMTDEVICETYPEATTRIBUTESRow() {
		return new KMTDEVICETYPEATTRIBUTES.Row();
	}

	/**
	 * Create an instance of {@link KMTDEVICETYPE.Row }
	 *
	 */
	public KMTDEVICETYPE.Row createSKLMDBKMTDEVICETYPERow() {
		return new KMTDEVICETYPE.Row();
	}

	/**
	 * Create an instance of {@link KMTKEYSTR.Row }
	 *
	 */
	public KMTKEYSTR.Row createSKLMDBKMTKEYSTRRow() {
		return new KMTKEYSTR.Row();
	}

	/**
	 * Create an instance of {@link KMTKEYSTRRN.Row }
	 *
	 */
	public KMTKEYSTRRN.Row createSKLMDBKMTKEYSTRRNRow() {
		return new KMTKEYSTRRN.Row();
	}

	/**
	 * Create an instance of {@link KMTKMIPATTRCUSTOM.Row }
	 *
	 */
	public KMTKMIPATTRCUSTOM.Row createSKLMDBKMTKMIPATTRCUSTOMRow() {
		return new KMTKMIPATTRCUSTOM.Row();
	}

	/**
	 * Create an instance of {@link KMTKEY.Row }
	 *
	 */
	public KMTKEY.Row createSKLMDBKMTKEYRow() {
		return new KMTKEY.Row();
	}

	/**
	 * Create an instance of {@link KMTBACKUP }
	 *
	 */
	public KMTBACKUP createSKLMDBKMTBACKUP() {
		return new KMTBACKUP();
	}

	/**
	 * Create an instance of {@link KMTKMIPOBJECTTEMPLATE }
	 *
	 */
	public KMTKMIPOBJECTTEMPLATE createSKLMDBKMTKMIPOBJECTTEMPLATE() {
		return new KMTKMIPOBJECTTEMPLATE();
	}

	/**
	 * Create an instance of {@link KMTKMIPATTRCERTISSUER }
	 *
	 */
	public KMTKMIPATTRCERTISSUER createSKLMDBKMTKMIPATTRCERTISSUER() {
		return new KMTKMIPATTRCERTISSUER();
	}

	/**
	 * Create an instance of {@link KMTCERPOLICYRN.Row }
	 *
	 */
	public KMTCERPOLICYRN.Row createSKLMDBKMTCERPOLICYRNRow() {
		return new KMTCERPOLICYRN.Row();
	}

	/**
	 * Create an instance of {@link KMTKEYPOLICYRN.Row }
	 *
	 */
	public KMTKEYPOLICYRN.Row createSKLMDBKMTKEYPOLICYRNRow() {
		return new KMTKEYPOLICYRN.Row();
	}

	/**
	 * Create an instance of {@link KMTKMIPOBJECTTEMPLATE.Row }
	 *
	 */
	public KMTKMIPOBJECTTEMPLATE.Row createSKLMDBKMTKMIPOBJECTTEMPLATERow() {
		return new KMTKMIPOBJECTTEMPLATE.Row();
	}

	/**
	 * Create an instance of {@link KMTKMIPATTRDIGEST }
	 *
	 */
	public KMTKMIPATTRDIGEST createSKLMDBKMTKMIPATTRDIGEST() {
		return new KMTKMIPATTRDIGEST();
	}

	/**
	 * Create an instance of {@link KMTDEVICE.Row }
	 *
	 */
	public KMTDEVICE.Row createSKLMDBKMTDEVICERow() {
		return new KMTDEVICE.Row();
	}

}
