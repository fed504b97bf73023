package com.ibm.sklm.server.migrate.ekm21.db.schema;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.ibm.sklm.server.migrate.ekm21.db.schema package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {


    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.ibm.sklm.server.migrate.ekm21.db.schema
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPATTRLINK }
     * 
     */
    public SKLMDB.KMTKMIPATTRLINK createSKLMDBKMTKMIPATTRLINK() {
        // Every factory method builds a new object on each call, so callers never share an
        // instance.
        return new SKLMDB.KMTKMIPATTRLINK();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTGROUP }
     * 
     */
    public SKLMDB.KMTGROUP createSKLMDBKMTGROUP() {
        // A table-level object; its rows come from the matching Row factory further down.
        return new SKLMDB.KMTGROUP();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKEYPOLICYRN.Row }
     * 
     */
    public SKLMDB.KMTKEYPOLICYRN.Row createSKLMDBKMTKEYPOLICYRNRow() {
        // A Row object is one record of its enclosing table type and is made separately from it.
        return new SKLMDB.KMTKEYPOLICYRN.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPOBJECTTEMPLATE }
     * 
     */
    public SKLMDB.KMTKMIPOBJECTTEMPLATE createSKLMDBKMTKMIPOBJECTTEMPLATE() {
        // Template table object; its rows come from createSKLMDBKMTKMIPOBJECTTEMPLATERow.
        return new SKLMDB.KMTKMIPOBJECTTEMPLATE();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKEYSTRRN }
     * 
     */
    public SKLMDB.KMTKEYSTRRN createSKLMDBKMTKEYSTRRN() {
        // Table-level object, separate from the Row object made by createSKLMDBKMTKEYSTRRNRow.
        return new SKLMDB.KMTKEYSTRRN();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPATTRCUSTOM }
     * 
     */
    public SKLMDB.KMTKMIPATTRCUSTOM createSKLMDBKMTKMIPATTRCUSTOM() {
        // Table-level object; the Row counterpart is built by createSKLMDBKMTKMIPATTRCUSTOMRow.
        return new SKLMDB.KMTKMIPATTRCUSTOM();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKEYSTR }
     * 
     */
    public SKLMDB.KMTKEYSTR createSKLMDBKMTKEYSTR() {
        // Table-level object; its records come from createSKLMDBKMTKEYSTRRow.
        return new SKLMDB.KMTKEYSTR();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTDEVICETYPE.Row }
     * 
     */
    public SKLMDB.KMTDEVICETYPE.Row createSKLMDBKMTDEVICETYPERow() {
        // One record of the device type table; it is not added to any table object here.
        return new SKLMDB.KMTDEVICETYPE.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTCERT.Row }
     * 
     */
    public SKLMDB.KMTCERT.Row createSKLMDBKMTCERTRow() {
        // One certificate record; the caller attaches it to a KMTCERT object itself.
        return new SKLMDB.KMTCERT.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTMETADATA }
     * 
     */
    public SKLMDB.KMTMETADATA createSKLMDBKMTMETADATA() {
        // Table-level metadata object; its records come from createSKLMDBKMTMETADATARow.
        return new SKLMDB.KMTMETADATA();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTGROUPMEMBERS }
     * 
     */
    public SKLMDB.KMTGROUPMEMBERS createSKLMDBKMTGROUPMEMBERS() {
        // Table-level object; members are built one at a time with createSKLMDBKMTGROUPMEMBERSRow.
        return new SKLMDB.KMTGROUPMEMBERS();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTGROUP.Row }
     * 
     */
    public SKLMDB.KMTGROUP.Row createSKLMDBKMTGROUPRow() {
        // One group record, separate from the table object built by createSKLMDBKMTGROUP.
        return new SKLMDB.KMTGROUP.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPOBJECTTEMPLATE.Row }
     * 
     */
    public SKLMDB.KMTKMIPOBJECTTEMPLATE.Row createSKLMDBKMTKMIPOBJECTTEMPLATERow() {
        // One template record; the template body has its own table and row types.
        return new SKLMDB.KMTKMIPOBJECTTEMPLATE.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPOBJECTTEMPLATEBODY.Row }
     * 
     */
    public SKLMDB.KMTKMIPOBJECTTEMPLATEBODY.Row createSKLMDBKMTKMIPOBJECTTEMPLATEBODYRow() {
        // One template body record, separate from the template record it belongs with.
        return new SKLMDB.KMTKMIPOBJECTTEMPLATEBODY.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKEYPOLICYRN }
     * 
     */
    public SKLMDB.KMTKEYPOLICYRN createSKLMDBKMTKEYPOLICYRN() {
        // Table-level object; its rows come from createSKLMDBKMTKEYPOLICYRNRow.
        return new SKLMDB.KMTKEYPOLICYRN();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTSCHTASK.Row }
     * 
     */
    public SKLMDB.KMTSCHTASK.Row createSKLMDBKMTSCHTASKRow() {
        // One scheduled task record, made without any table object around it.
        return new SKLMDB.KMTSCHTASK.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPATTRALTERNATIVENAME }
     * 
     */
    public SKLMDB.KMTKMIPATTRALTERNATIVENAME createSKLMDBKMTKMIPATTRALTERNATIVENAME() {
        // Table-level object; alternative name rows are built separately.
        return new SKLMDB.KMTKMIPATTRALTERNATIVENAME();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTTEMPL.Row }
     * 
     */
    public SKLMDB.KMTTEMPL.Row createSKLMDBKMTTEMPLRow() {
        // One template record of KMTTEMPL, a different type from the KMIP object template types.
        return new SKLMDB.KMTTEMPL.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPATTRDIGEST.Row }
     * 
     */
    public SKLMDB.KMTKMIPATTRDIGEST.Row createSKLMDBKMTKMIPATTRDIGESTRow() {
        // One digest record; the caller attaches it to a KMTKMIPATTRDIGEST object itself.
        return new SKLMDB.KMTKMIPATTRDIGEST.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPATTRNAME }
     * 
     */
    public SKLMDB.KMTKMIPATTRNAME createSKLMDBKMTKMIPATTRNAME() {
        // Table-level object; name records come from createSKLMDBKMTKMIPATTRNAMERow.
        return new SKLMDB.KMTKMIPATTRNAME();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTMACHINEDEVICE }
     * 
     */
    public SKLMDB.KMTMACHINEDEVICE createSKLMDBKMTMACHINEDEVICE() {
        // Table-level object for machine-to-device records, a different type from KMTMACHINE.
        return new SKLMDB.KMTMACHINEDEVICE();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKEY }
     * 
     */
    public SKLMDB.KMTKEY createSKLMDBKMTKEY() {
        // Table-level key object; key records come from createSKLMDBKMTKEYRow.
        return new SKLMDB.KMTKEY();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTDEVAUDIT.Row }
     * 
     */
    public SKLMDB.KMTDEVAUDIT.Row createSKLMDBKMTDEVAUDITRow() {
        // One device audit record, not yet part of any KMTDEVAUDIT object.
        return new SKLMDB.KMTDEVAUDIT.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTMACHINE }
     * 
     */
    public SKLMDB.KMTMACHINE createSKLMDBKMTMACHINE() {
        // Table-level machine object; machine records come from createSKLMDBKMTMACHINERow.
        return new SKLMDB.KMTMACHINE();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPOBJECTSECRETDATA.Row }
     * 
     */
    public SKLMDB.KMTKMIPOBJECTSECRETDATA.Row createSKLMDBKMTKMIPOBJECTSECRETDATARow() {
        // One secret data record; the caller attaches it to its table object.
        return new SKLMDB.KMTKMIPOBJECTSECRETDATA.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPATTRNAME.Row }
     * 
     */
    public SKLMDB.KMTKMIPATTRNAME.Row createSKLMDBKMTKMIPATTRNAMERow() {
        return new SKLMDB.KMTKMIPATTRNAME.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPOBJECTTEMPLATEBODY }
     * 
     */
    public SKLMDB.KMTKMIPOBJECTTEMPLATEBODY createSKLMDBKMTKMIPOBJECTTEMPLATEBODY() {
        return new SKLMDB.KMTKMIPOBJECTTEMPLATEBODY();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTDEVICETYPEATTRIBUTES.Row }
     * 
     */
    public SKLMDB.KMTDEVICETYPEATTRIBUTES.Row createSKLMDBKMTDEVICETYPEATTRIBUTESRow() {
        // One device type attribute record, a different type from the device type row.
        return new SKLMDB.KMTDEVICETYPEATTRIBUTES.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPATTRALTERNATIVENAME.Row }
     * 
     */
    public SKLMDB.KMTKMIPATTRALTERNATIVENAME.Row createSKLMDBKMTKMIPATTRALTERNATIVENAMERow() {
        return new SKLMDB.KMTKMIPATTRALTERNATIVENAME.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPATTROBJECTGROUP }
     * 
     */
    public SKLMDB.KMTKMIPATTROBJECTGROUP createSKLMDBKMTKMIPATTROBJECTGROUP() {
        // Table-level object; object group rows are built separately.
        return new SKLMDB.KMTKMIPATTROBJECTGROUP();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTNOTIFICATIONS }
     * 
     */
    public SKLMDB.KMTNOTIFICATIONS createSKLMDBKMTNOTIFICATIONS() {
        // Table-level object; notification records come from createSKLMDBKMTNOTIFICATIONSRow.
        return new SKLMDB.KMTNOTIFICATIONS();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPATTRCERTISSUER }
     * 
     */
    public SKLMDB.KMTKMIPATTRCERTISSUER createSKLMDBKMTKMIPATTRCERTISSUER() {
        return new SKLMDB.KMTKMIPATTRCERTISSUER();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTCLIENT.Row }
     * 
     */
    public SKLMDB.KMTCLIENT.Row createSKLMDBKMTCLIENTRow() {
        return new SKLMDB.KMTCLIENT.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTSCHLMPR }
     * 
     */
    public SKLMDB.KMTSCHLMPR createSKLMDBKMTSCHLMPR() {
        // KMTSCHLMPR and KMTSCHLMGR below are separate types and are not interchangeable.
        return new SKLMDB.KMTSCHLMPR();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTLICENSE }
     * 
     */
    public SKLMDB.KMTLICENSE createSKLMDBKMTLICENSE() {
        return new SKLMDB.KMTLICENSE();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTSCHLMGR }
     * 
     */
    public SKLMDB.KMTSCHLMGR createSKLMDBKMTSCHLMGR() {
        return new SKLMDB.KMTSCHLMGR();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTNOTIFICATIONPOLICY }
     * 
     */
    public SKLMDB.KMTNOTIFICATIONPOLICY createSKLMDBKMTNOTIFICATIONPOLICY() {
        // Table-level object; policy rows come from createSKLMDBKMTNOTIFICATIONPOLICYRow.
        return new SKLMDB.KMTNOTIFICATIONPOLICY();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTDEVICE.Row }
     * 
     */
    public SKLMDB.KMTDEVICE.Row createSKLMDBKMTDEVICERow() {
        return new SKLMDB.KMTDEVICE.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTPOLICY.Row }
     * 
     */
    public SKLMDB.KMTPOLICY.Row createSKLMDBKMTPOLICYRow() {
        // One policy record, a different type from the key and certificate policy row types.
        return new SKLMDB.KMTPOLICY.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPATTRDIGEST }
     * 
     */
    public SKLMDB.KMTKMIPATTRDIGEST createSKLMDBKMTKMIPATTRDIGEST() {
        return new SKLMDB.KMTKMIPATTRDIGEST();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPATTRAPPINFO }
     * 
     */
    public SKLMDB.KMTKMIPATTRAPPINFO createSKLMDBKMTKMIPATTRAPPINFO() {
        return new SKLMDB.KMTKMIPATTRAPPINFO();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTPOLICY }
     * 
     */
    public SKLMDB.KMTPOLICY createSKLMDBKMTPOLICY() {
        // Table-level policy object; add KMTPOLICY.Row objects to it to fill it.
        return new SKLMDB.KMTPOLICY();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTSCHTREG.Row }
     * 
     */
    public SKLMDB.KMTSCHTREG.Row createSKLMDBKMTSCHTREGRow() {
        return new SKLMDB.KMTSCHTREG.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTMETADATA.Row }
     * 
     */
    public SKLMDB.KMTMETADATA.Row createSKLMDBKMTMETADATARow() {
        return new SKLMDB.KMTMETADATA.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPATTROBJECTGROUP.Row }
     * 
     */
    public SKLMDB.KMTKMIPATTROBJECTGROUP.Row createSKLMDBKMTKMIPATTROBJECTGROUPRow() {
        return new SKLMDB.KMTKMIPATTROBJECTGROUP.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKEY.Row }
     * 
     */
    public SKLMDB.KMTKEY.Row createSKLMDBKMTKEYRow() {
        // One key record, made without any KMTKEY table object around it.
        return new SKLMDB.KMTKEY.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPGLOBALNAMES }
     * 
     */
    public SKLMDB.KMTKMIPGLOBALNAMES createSKLMDBKMTKMIPGLOBALNAMES() {
        // Table-level object; global name records come from createSKLMDBKMTKMIPGLOBALNAMESRow.
        return new SKLMDB.KMTKMIPGLOBALNAMES();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPATTRCERTSUBJECT }
     * 
     */
    public SKLMDB.KMTKMIPATTRCERTSUBJECT createSKLMDBKMTKMIPATTRCERTSUBJECT() {
        return new SKLMDB.KMTKMIPATTRCERTSUBJECT();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTBACKUP }
     * 
     */
    public SKLMDB.KMTBACKUP createSKLMDBKMTBACKUP() {
        // Table-level backup object; backup records come from createSKLMDBKMTBACKUPRow.
        return new SKLMDB.KMTBACKUP();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTTEMPL }
     * 
     */
    public SKLMDB.KMTTEMPL createSKLMDBKMTTEMPL() {
        return new SKLMDB.KMTTEMPL();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPATTRCUSTOM.Row }
     * 
     */
    public SKLMDB.KMTKMIPATTRCUSTOM.Row createSKLMDBKMTKMIPATTRCUSTOMRow() {
        return new SKLMDB.KMTKMIPATTRCUSTOM.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTMACHINEDEVICE.Row }
     * 
     */
    public SKLMDB.KMTMACHINEDEVICE.Row createSKLMDBKMTMACHINEDEVICERow() {
        return new SKLMDB.KMTMACHINEDEVICE.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTSCHTREG }
     * 
     */
    public SKLMDB.KMTSCHTREG createSKLMDBKMTSCHTREG() {
        return new SKLMDB.KMTSCHTREG();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKEYSTR.Row }
     * 
     */
    public SKLMDB.KMTKEYSTR.Row createSKLMDBKMTKEYSTRRow() {
        return new SKLMDB.KMTKEYSTR.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTCERTSTRRN.Row }
     * 
     */
    public SKLMDB.KMTCERTSTRRN.Row createSKLMDBKMTCERTSTRRNRow() {
        // One certificate store record, a different type from the key store record.
        return new SKLMDB.KMTCERTSTRRN.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPATTRAPPINFO.Row }
     * 
     */
    public SKLMDB.KMTKMIPATTRAPPINFO.Row createSKLMDBKMTKMIPATTRAPPINFORow() {
        return new SKLMDB.KMTKMIPATTRAPPINFO.Row();
    }

    /**
     * Create an instance of {@link SKLMDB }
     * 
     */
    public SKLMDB createSKLMDB() {
        // The root object of the bound document; every table type below is nested inside SKLMDB.
        return new SKLMDB();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTSCHTASK }
     * 
     */
    public SKLMDB.KMTSCHTASK createSKLMDBKMTSCHTASK() {
        return new SKLMDB.KMTSCHTASK();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTGROUPMEMBERS.Row }
     * 
     */
    public SKLMDB.KMTGROUPMEMBERS.Row createSKLMDBKMTGROUPMEMBERSRow() {
        return new SKLMDB.KMTGROUPMEMBERS.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTCERPOLICYRN.Row }
     * 
     */
    public SKLMDB.KMTCERPOLICYRN.Row createSKLMDBKMTCERPOLICYRNRow() {
        // One certificate policy record; the type name is spelled KMTCERPOLICYRN, without the T.
        return new SKLMDB.KMTCERPOLICYRN.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTSCHLMGR.Row }
     * 
     */
    public SKLMDB.KMTSCHLMGR.Row createSKLMDBKMTSCHLMGRRow() {
        return new SKLMDB.KMTSCHLMGR.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPOBJECTOPAQUE }
     * 
     */
    public SKLMDB.KMTKMIPOBJECTOPAQUE createSKLMDBKMTKMIPOBJECTOPAQUE() {
        return new SKLMDB.KMTKMIPOBJECTOPAQUE();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTSCHLMPR.Row }
     * 
     */
    public SKLMDB.KMTSCHLMPR.Row createSKLMDBKMTSCHLMPRRow() {
        return new SKLMDB.KMTSCHLMPR.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPGLOBALNAMES.Row }
     * 
     */
    public SKLMDB.KMTKMIPGLOBALNAMES.Row createSKLMDBKMTKMIPGLOBALNAMESRow() {
        return new SKLMDB.KMTKMIPGLOBALNAMES.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTMACHINE.Row }
     * 
     */
    public SKLMDB.KMTMACHINE.Row createSKLMDBKMTMACHINERow() {
        return new SKLMDB.KMTMACHINE.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTCLIENT }
     * 
     */
    public SKLMDB.KMTCLIENT createSKLMDBKMTCLIENT() {
        // Table-level client object; key and certificate list rows have their own type.
        return new SKLMDB.KMTCLIENT();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTCLIENTKEYCERTLIST.Row }
     * 
     */
    public SKLMDB.KMTCLIENTKEYCERTLIST.Row createSKLMDBKMTCLIENTKEYCERTLISTRow() {
        // One client key and certificate list record, kept apart from client records.
        return new SKLMDB.KMTCLIENTKEYCERTLIST.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPATTRCRYPTOPARAMS.Row }
     * 
     */
    public SKLMDB.KMTKMIPATTRCRYPTOPARAMS.Row createSKLMDBKMTKMIPATTRCRYPTOPARAMSRow() {
        return new SKLMDB.KMTKMIPATTRCRYPTOPARAMS.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTNOTIFICATIONS.Row }
     * 
     */
    public SKLMDB.KMTNOTIFICATIONS.Row createSKLMDBKMTNOTIFICATIONSRow() {
        return new SKLMDB.KMTNOTIFICATIONS.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTDEVICETYPE }
     * 
     */
    public SKLMDB.KMTDEVICETYPE createSKLMDBKMTDEVICETYPE() {
        return new SKLMDB.KMTDEVICETYPE();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKEYSTRRN.Row }
     * 
     */
    public SKLMDB.KMTKEYSTRRN.Row createSKLMDBKMTKEYSTRRNRow() {
        return new SKLMDB.KMTKEYSTRRN.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPATTRCERTISSUER.Row }
     * 
     */
    public SKLMDB.KMTKMIPATTRCERTISSUER.Row createSKLMDBKMTKMIPATTRCERTISSUERRow() {
        return new SKLMDB.KMTKMIPATTRCERTISSUER.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPATTRLINK.Row }
     * 
     */
    public SKLMDB.KMTKMIPATTRLINK.Row createSKLMDBKMTKMIPATTRLINKRow() {
        // One link record; the caller attaches it to a KMTKMIPATTRLINK object itself.
        return new SKLMDB.KMTKMIPATTRLINK.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTLICENSE.Row }
     * 
     */
    public SKLMDB.KMTLICENSE.Row createSKLMDBKMTLICENSERow() {
        return new SKLMDB.KMTLICENSE.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTDEVICE }
     * 
     */
    public SKLMDB.KMTDEVICE createSKLMDBKMTDEVICE() {
        return new SKLMDB.KMTDEVICE();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTCERTSTRRN }
     * 
     */
    public SKLMDB.KMTCERTSTRRN createSKLMDBKMTCERTSTRRN() {
        return new SKLMDB.KMTCERTSTRRN();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTBACKUP.Row }
     * 
     */
    public SKLMDB.KMTBACKUP.Row createSKLMDBKMTBACKUPRow() {
        return new SKLMDB.KMTBACKUP.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPOBJECTOPAQUE.Row }
     * 
     */
    public SKLMDB.KMTKMIPOBJECTOPAQUE.Row createSKLMDBKMTKMIPOBJECTOPAQUERow() {
        return new SKLMDB.KMTKMIPOBJECTOPAQUE.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTCLIENTKEYCERTLIST }
     * 
     */
    public SKLMDB.KMTCLIENTKEYCERTLIST createSKLMDBKMTCLIENTKEYCERTLIST() {
        // Table-level object; each record comes from createSKLMDBKMTCLIENTKEYCERTLISTRow.
        return new SKLMDB.KMTCLIENTKEYCERTLIST();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTDEVICETYPEATTRIBUTES }
     * 
     */
    public SKLMDB.KMTDEVICETYPEATTRIBUTES createSKLMDBKMTDEVICETYPEATTRIBUTES() {
        return new SKLMDB.KMTDEVICETYPEATTRIBUTES();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTCERT }
     * 
     */
    public SKLMDB.KMTCERT createSKLMDBKMTCERT() {
        return new SKLMDB.KMTCERT();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPATTRCRYPTOPARAMS }
     * 
     */
    public SKLMDB.KMTKMIPATTRCRYPTOPARAMS createSKLMDBKMTKMIPATTRCRYPTOPARAMS() {
        return new SKLMDB.KMTKMIPATTRCRYPTOPARAMS();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTDEVAUDIT }
     * 
     */
    public SKLMDB.KMTDEVAUDIT createSKLMDBKMTDEVAUDIT() {
        return new SKLMDB.KMTDEVAUDIT();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPOBJECTSECRETDATA }
     * 
     */
    public SKLMDB.KMTKMIPOBJECTSECRETDATA createSKLMDBKMTKMIPOBJECTSECRETDATA() {
        // Table-level object for secret data, separate from the opaque object table.
        return new SKLMDB.KMTKMIPOBJECTSECRETDATA();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTNOTIFICATIONPOLICY.Row }
     * 
     */
    public SKLMDB.KMTNOTIFICATIONPOLICY.Row createSKLMDBKMTNOTIFICATIONPOLICYRow() {
        return new SKLMDB.KMTNOTIFICATIONPOLICY.Row();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTCERPOLICYRN }
     * 
     */
    public SKLMDB.KMTCERPOLICYRN createSKLMDBKMTCERPOLICYRN() {
        // Table-level object, KMTCERPOLICYRN as spelled; its rows come from
        // createSKLMDBKMTCERPOLICYRNRow.
        return new SKLMDB.KMTCERPOLICYRN();
    }

    /**
     * Create an instance of {@link SKLMDB.KMTKMIPATTRCERTSUBJECT.Row }
     * 
     */
    public SKLMDB.KMTKMIPATTRCERTSUBJECT.Row createSKLMDBKMTKMIPATTRCERTSUBJECTRow() {
        return new SKLMDB.KMTKMIPATTRCERTSUBJECT.Row();
    }

}
