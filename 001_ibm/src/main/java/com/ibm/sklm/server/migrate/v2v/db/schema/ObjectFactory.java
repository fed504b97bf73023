/*
 * Builds empty objects for the XML form of the SKLMDB data that this package maps with JAXB. There
 * is one public no-argument factory method for each type: the SKLMDB root, 50 nested table types,
 * and the Row type nested in each of those tables, for 101 methods in all. JAXB reads the return
 * types of these methods to learn which classes belong to this package's binding, and it can call
 * the methods to create objects while unmarshalling. Each method only calls the matching
 * constructor and returns the result. No state is kept between calls, so the methods can be called
 * in any order and from any caller.
 */
package com.ibm.sklm.server.migrate.v2v.db.schema;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * XmlRegistry tells JAXB to treat the public create methods below as factories. A JAXBContext
 * created from this package's name looks for a class named ObjectFactory in the package, so
 * renaming or moving this class changes how such a context finds the types.
 */
@XmlRegistry
public class ObjectFactory {
    /**
     * Empty public constructor. JAXB must be able to create the registry itself before it can call
     * these instance methods, so the constructor needs to stay public and take no arguments.
     */
    public ObjectFactory() {
    }

    /**
     * Each name joins the outer and inner class names with no separator, so SKLMDB.KMTGROUPMEMBERS
     * becomes createSKLMDBKMTGROUPMEMBERS. The matching Row factory has the same name with Row
     * appended.
     */
    public SKLMDB.KMTGROUPMEMBERS createSKLMDBKMTGROUPMEMBERS() {
        return new SKLMDB.KMTGROUPMEMBERS();
    }

    /**
     * A Row factory returns one detached row object. Nothing here adds it to a KMTKMIPATTRNAME
     * table, so the caller must place it in the table after filling it in.
     */
    public SKLMDB.KMTKMIPATTRNAME.Row createSKLMDBKMTKMIPATTRNAMERow() {
        return new SKLMDB.KMTKMIPATTRNAME.Row();
    }

    /**
     * Each call builds a new object rather than handing back a shared one, so changes made by one
     * caller never show up in another caller's object.
     */
    public SKLMDB.KMTMACHINEDEVICE createSKLMDBKMTMACHINEDEVICE() {
        return new SKLMDB.KMTMACHINEDEVICE();
    }

    public SKLMDB.KMTKMIPATTRCERTSUBJECT createSKLMDBKMTKMIPATTRCERTSUBJECT() {
        return new SKLMDB.KMTKMIPATTRCERTSUBJECT();
    }

    public SKLMDB.KMTKMIPATTRLINK createSKLMDBKMTKMIPATTRLINK() {
        return new SKLMDB.KMTKMIPATTRLINK();
    }

    /**
     * The table type and its Row type come from separate methods with distinct return types.
     * Passing a Row where the table is expected, or the reverse, fails at compile time.
     */
    public SKLMDB.KMTKMIPATTRCERTSUBJECT.Row createSKLMDBKMTKMIPATTRCERTSUBJECTRow() {
        return new SKLMDB.KMTKMIPATTRCERTSUBJECT.Row();
    }

    public SKLMDB.KMTKMIPATTRDIGEST createSKLMDBKMTKMIPATTRDIGEST() {
        return new SKLMDB.KMTKMIPATTRDIGEST();
    }

    public SKLMDB.KMTKMIPCLIENTENCRYPTDECRYPT createSKLMDBKMTKMIPCLIENTENCRYPTDECRYPT() {
        return new SKLMDB.KMTKMIPCLIENTENCRYPTDECRYPT();
    }

    public SKLMDB.KMTNOTIFICATIONPOLICY.Row createSKLMDBKMTNOTIFICATIONPOLICYRow() {
        return new SKLMDB.KMTNOTIFICATIONPOLICY.Row();
    }

    /**
     * The order of the factories carries no meaning, and none of them calls another. A table and
     * its Row can therefore be created in either order.
     */
    public SKLMDB.KMTSCHTREG createSKLMDBKMTSCHTREG() {
        return new SKLMDB.KMTSCHTREG();
    }

    public SKLMDB.KMTBACKUP createSKLMDBKMTBACKUP() {
        return new SKLMDB.KMTBACKUP();
    }

    public SKLMDB.KMTKMIPATTRCUSTOM.Row createSKLMDBKMTKMIPATTRCUSTOMRow() {
        return new SKLMDB.KMTKMIPATTRCUSTOM.Row();
    }

    public SKLMDB.KMTKMIPOBJECTSECRETDATA createSKLMDBKMTKMIPOBJECTSECRETDATA() {
        return new SKLMDB.KMTKMIPOBJECTSECRETDATA();
    }

    /**
     * The method passes no values. Any starting field values come only from the constructor of
     * KMTMACHINE.Row.
     */
    public SKLMDB.KMTMACHINE.Row createSKLMDBKMTMACHINERow() {
        return new SKLMDB.KMTMACHINE.Row();
    }

    public SKLMDB.KMTSCHLMPR createSKLMDBKMTSCHLMPR() {
        return new SKLMDB.KMTSCHLMPR();
    }

    public SKLMDB.KMTPOLICY.Row createSKLMDBKMTPOLICYRow() {
        return new SKLMDB.KMTPOLICY.Row();
    }

    public SKLMDB.KMTKMIPCLIENTENCRYPTDECRYPT.Row createSKLMDBKMTKMIPCLIENTENCRYPTDECRYPTRow() {
        return new SKLMDB.KMTKMIPCLIENTENCRYPTDECRYPT.Row();
    }

    public SKLMDB.KMTNOTIFICATIONS.Row createSKLMDBKMTNOTIFICATIONSRow() {
        return new SKLMDB.KMTNOTIFICATIONS.Row();
    }

    public SKLMDB.KMTDEVICETYPE createSKLMDBKMTDEVICETYPE() {
        return new SKLMDB.KMTDEVICETYPE();
    }

    /**
     * Returns a Row with whatever the KMTGROUP.Row constructor sets, so callers should not assume
     * any field is filled.
     */
    public SKLMDB.KMTGROUP.Row createSKLMDBKMTGROUPRow() {
        return new SKLMDB.KMTGROUP.Row();
    }

    public SKLMDB.KMTALIASHANDLE createSKLMDBKMTALIASHANDLE() {
        return new SKLMDB.KMTALIASHANDLE();
    }

    public SKLMDB.KMTCLIENT createSKLMDBKMTCLIENT() {
        return new SKLMDB.KMTCLIENT();
    }

    public SKLMDB.KMTKEYSTR createSKLMDBKMTKEYSTR() {
        return new SKLMDB.KMTKEYSTR();
    }

    public SKLMDB.KMTKMIPATTRALTERNATIVENAME createSKLMDBKMTKMIPATTRALTERNATIVENAME() {
        return new SKLMDB.KMTKMIPATTRALTERNATIVENAME();
    }

    public SKLMDB.KMTALIASHANDLE.Row createSKLMDBKMTALIASHANDLERow() {
        return new SKLMDB.KMTALIASHANDLE.Row();
    }

    public SKLMDB.KMTDEVAUDIT createSKLMDBKMTDEVAUDIT() {
        return new SKLMDB.KMTDEVAUDIT();
    }

    public SKLMDB.KMTCERTSTRRN.Row createSKLMDBKMTCERTSTRRNRow() {
        return new SKLMDB.KMTCERTSTRRN.Row();
    }

    /**
     * Creates the root that the nested table types belong to. A root made here holds only what its
     * own constructor sets up, and tables created by the other methods are not attached to it
     * automatically.
     */
    public SKLMDB createSKLMDB() {
        return new SKLMDB();
    }

    public SKLMDB.KMTGROUP createSKLMDBKMTGROUP() {
        return new SKLMDB.KMTGROUP();
    }

    public SKLMDB.KMTKMIPATTROBJECTGROUP createSKLMDBKMTKMIPATTROBJECTGROUP() {
        return new SKLMDB.KMTKMIPATTROBJECTGROUP();
    }

    public SKLMDB.KMTKMIPOBJECTTEMPLATEBODY createSKLMDBKMTKMIPOBJECTTEMPLATEBODY() {
        return new SKLMDB.KMTKMIPOBJECTTEMPLATEBODY();
    }

    public SKLMDB.KMTKMIPATTRDIGEST.Row createSKLMDBKMTKMIPATTRDIGESTRow() {
        return new SKLMDB.KMTKMIPATTRDIGEST.Row();
    }

    /**
     * Like every method here, this one does no checks. The KMTKEY object stays empty until the
     * caller fills it or JAXB sets it while unmarshalling.
     */
    public SKLMDB.KMTKEY createSKLMDBKMTKEY() {
        return new SKLMDB.KMTKEY();
    }

    public SKLMDB.KMTMACHINE createSKLMDBKMTMACHINE() {
        return new SKLMDB.KMTMACHINE();
    }

    public SKLMDB.KMTCERT createSKLMDBKMTCERT() {
        return new SKLMDB.KMTCERT();
    }

    public SKLMDB.KMTSCHLMPR.Row createSKLMDBKMTSCHLMPRRow() {
        return new SKLMDB.KMTSCHLMPR.Row();
    }

    public SKLMDB.KMTKEYGROUPS.Row createSKLMDBKMTKEYGROUPSRow() {
        return new SKLMDB.KMTKEYGROUPS.Row();
    }

    public SKLMDB.KMTOBJECTCLIENTRN createSKLMDBKMTOBJECTCLIENTRN() {
        return new SKLMDB.KMTOBJECTCLIENTRN();
    }

    public SKLMDB.KMTOBJECT.Row createSKLMDBKMTOBJECTRow() {
        return new SKLMDB.KMTOBJECT.Row();
    }

    public SKLMDB.KMTKMIPATTRAPPINFO.Row createSKLMDBKMTKMIPATTRAPPINFORow() {
        return new SKLMDB.KMTKMIPATTRAPPINFO.Row();
    }

    public SKLMDB.KMTKMIPATTRCUSTOM createSKLMDBKMTKMIPATTRCUSTOM() {
        return new SKLMDB.KMTKMIPATTRCUSTOM();
    }

    public SKLMDB.KMTNOTIFICATIONPOLICY createSKLMDBKMTNOTIFICATIONPOLICY() {
        return new SKLMDB.KMTNOTIFICATIONPOLICY();
    }

    public SKLMDB.KMTSCHTASK.Row createSKLMDBKMTSCHTASKRow() {
        return new SKLMDB.KMTSCHTASK.Row();
    }

    /**
     * Paired with createSKLMDBKMTBACKUP. The two methods return different classes even though
     * their names differ only by the Row suffix.
     */
    public SKLMDB.KMTBACKUP.Row createSKLMDBKMTBACKUPRow() {
        return new SKLMDB.KMTBACKUP.Row();
    }

    public SKLMDB.KMTKMIPOBJECTSECRETDATA.Row createSKLMDBKMTKMIPOBJECTSECRETDATARow() {
        return new SKLMDB.KMTKMIPOBJECTSECRETDATA.Row();
    }

    public SKLMDB.KMTKMIPATTRCERTISSUER createSKLMDBKMTKMIPATTRCERTISSUER() {
        return new SKLMDB.KMTKMIPATTRCERTISSUER();
    }

    public SKLMDB.KMTMETADATA createSKLMDBKMTMETADATA() {
        return new SKLMDB.KMTMETADATA();
    }

    public SKLMDB.KMTKMIPOBJECTOPAQUE createSKLMDBKMTKMIPOBJECTOPAQUE() {
        return new SKLMDB.KMTKMIPOBJECTOPAQUE();
    }

    public SKLMDB.KMTCFGTINSTDETAILS.Row createSKLMDBKMTCFGTINSTDETAILSRow() {
        return new SKLMDB.KMTCFGTINSTDETAILS.Row();
    }

    public SKLMDB.KMTTEMPL createSKLMDBKMTTEMPL() {
        return new SKLMDB.KMTTEMPL();
    }

    public SKLMDB.KMTSCHLMGR.Row createSKLMDBKMTSCHLMGRRow() {
        return new SKLMDB.KMTSCHLMGR.Row();
    }

    public SKLMDB.KMTMETADATA.Row createSKLMDBKMTMETADATARow() {
        return new SKLMDB.KMTMETADATA.Row();
    }

    public SKLMDB.KMTKEYPOLICYRN.Row createSKLMDBKMTKEYPOLICYRNRow() {
        return new SKLMDB.KMTKEYPOLICYRN.Row();
    }

    /**
     * If a nested class is renamed or removed from SKLMDB, the method that names it here stops
     * compiling. That keeps this list in step with the nested types.
     */
    public SKLMDB.KMTGROUPMEMBERS.Row createSKLMDBKMTGROUPMEMBERSRow() {
        return new SKLMDB.KMTGROUPMEMBERS.Row();
    }

    public SKLMDB.KMTKMIPATTRLINK.Row createSKLMDBKMTKMIPATTRLINKRow() {
        return new SKLMDB.KMTKMIPATTRLINK.Row();
    }

    public SKLMDB.KMTKEYGROUPS createSKLMDBKMTKEYGROUPS() {
        return new SKLMDB.KMTKEYGROUPS();
    }

    /**
     * Row type for KMTKEY, distinct from the table object returned by createSKLMDBKMTKEY. Filling
     * a key table means creating several of these and adding each one.
     */
    public SKLMDB.KMTKEY.Row createSKLMDBKMTKEYRow() {
        return new SKLMDB.KMTKEY.Row();
    }

    public SKLMDB.KMTSCHTASK createSKLMDBKMTSCHTASK() {
        return new SKLMDB.KMTSCHTASK();
    }

    public SKLMDB.KMTKEYSTRRN.Row createSKLMDBKMTKEYSTRRNRow() {
        return new SKLMDB.KMTKEYSTRRN.Row();
    }

    public SKLMDB.KMTKEYGROUPMEMBERS createSKLMDBKMTKEYGROUPMEMBERS() {
        return new SKLMDB.KMTKEYGROUPMEMBERS();
    }

    public SKLMDB.KMTKEYSTR.Row createSKLMDBKMTKEYSTRRow() {
        return new SKLMDB.KMTKEYSTR.Row();
    }

    public SKLMDB.KMTCLIENT.Row createSKLMDBKMTCLIENTRow() {
        return new SKLMDB.KMTCLIENT.Row();
    }

    public SKLMDB.KMTKMIPATTRCERTISSUER.Row createSKLMDBKMTKMIPATTRCERTISSUERRow() {
        return new SKLMDB.KMTKMIPATTRCERTISSUER.Row();
    }

    public SKLMDB.KMTSCHLMGR createSKLMDBKMTSCHLMGR() {
        return new SKLMDB.KMTSCHLMGR();
    }

    public SKLMDB.KMTKEYSTRRN createSKLMDBKMTKEYSTRRN() {
        return new SKLMDB.KMTKEYSTRRN();
    }

    /**
     * Returns a new KMTCFGTINSTDETAILS table. Its Row factory is
     * createSKLMDBKMTCFGTINSTDETAILSRow, and the two can be called independently.
     */
    public SKLMDB.KMTCFGTINSTDETAILS createSKLMDBKMTCFGTINSTDETAILS() {
        return new SKLMDB.KMTCFGTINSTDETAILS();
    }

    public SKLMDB.KMTKMIPATTRCRYPTOPARAMS.Row createSKLMDBKMTKMIPATTRCRYPTOPARAMSRow() {
        return new SKLMDB.KMTKMIPATTRCRYPTOPARAMS.Row();
    }

    public SKLMDB.KMTKMIPOBJECTTEMPLATE createSKLMDBKMTKMIPOBJECTTEMPLATE() {
        return new SKLMDB.KMTKMIPOBJECTTEMPLATE();
    }

    public SKLMDB.KMTKMIPOBJECTTEMPLATEBODY.Row createSKLMDBKMTKMIPOBJECTTEMPLATEBODYRow() {
        return new SKLMDB.KMTKMIPOBJECTTEMPLATEBODY.Row();
    }

    public SKLMDB.KMTMACHINEDEVICE.Row createSKLMDBKMTMACHINEDEVICERow() {
        return new SKLMDB.KMTMACHINEDEVICE.Row();
    }

    /**
     * KMTDEVICETYPEATTRIBUTES and KMTDEVICETYPE are separate nested types, each with its own pair
     * of factories. Picking the method by name prefix alone would return the wrong class.
     */
    public SKLMDB.KMTDEVICETYPEATTRIBUTES createSKLMDBKMTDEVICETYPEATTRIBUTES() {
        return new SKLMDB.KMTDEVICETYPEATTRIBUTES();
    }

    public SKLMDB.KMTDEVICE createSKLMDBKMTDEVICE() {
        return new SKLMDB.KMTDEVICE();
    }

    public SKLMDB.KMTCLIENTKEYCERTLIST.Row createSKLMDBKMTCLIENTKEYCERTLISTRow() {
        return new SKLMDB.KMTCLIENTKEYCERTLIST.Row();
    }

    public SKLMDB.KMTLICENSE.Row createSKLMDBKMTLICENSERow() {
        return new SKLMDB.KMTLICENSE.Row();
    }

    public SKLMDB.KMTKMIPGLOBALNAMES.Row createSKLMDBKMTKMIPGLOBALNAMESRow() {
        return new SKLMDB.KMTKMIPGLOBALNAMES.Row();
    }

    public SKLMDB.KMTKMIPATTRALTERNATIVENAME.Row createSKLMDBKMTKMIPATTRALTERNATIVENAMERow() {
        return new SKLMDB.KMTKMIPATTRALTERNATIVENAME.Row();
    }

    public SKLMDB.KMTSCHTREG.Row createSKLMDBKMTSCHTREGRow() {
        return new SKLMDB.KMTSCHTREG.Row();
    }

    /**
     * KMTKMIPATTRNAME appears near the top only as a Row factory. Its table factory is here, which
     * shows how the list is unsorted and why searching by full name is needed.
     */
    public SKLMDB.KMTKMIPATTRNAME createSKLMDBKMTKMIPATTRNAME() {
        return new SKLMDB.KMTKMIPATTRNAME();
    }

    public SKLMDB.KMTKMIPATTRCRYPTOPARAMS createSKLMDBKMTKMIPATTRCRYPTOPARAMS() {
        return new SKLMDB.KMTKMIPATTRCRYPTOPARAMS();
    }

    public SKLMDB.KMTCERT.Row createSKLMDBKMTCERTRow() {
        return new SKLMDB.KMTCERT.Row();
    }

    public SKLMDB.KMTCLIENTKEYCERTLIST createSKLMDBKMTCLIENTKEYCERTLIST() {
        return new SKLMDB.KMTCLIENTKEYCERTLIST();
    }

    public SKLMDB.KMTKEYPOLICYRN createSKLMDBKMTKEYPOLICYRN() {
        return new SKLMDB.KMTKEYPOLICYRN();
    }

    public SKLMDB.KMTKMIPOBJECTOPAQUE.Row createSKLMDBKMTKMIPOBJECTOPAQUERow() {
        return new SKLMDB.KMTKMIPOBJECTOPAQUE.Row();
    }

    /**
     * Each call allocates a fresh KMTCERTSTRRN. Nothing is cached, so repeated calls in a loop
     * create that many separate objects.
     */
    public SKLMDB.KMTCERTSTRRN createSKLMDBKMTCERTSTRRN() {
        return new SKLMDB.KMTCERTSTRRN();
    }

    public SKLMDB.KMTOBJECT createSKLMDBKMTOBJECT() {
        return new SKLMDB.KMTOBJECT();
    }

    public SKLMDB.KMTDEVAUDIT.Row createSKLMDBKMTDEVAUDITRow() {
        return new SKLMDB.KMTDEVAUDIT.Row();
    }

    public SKLMDB.KMTKMIPATTRAPPINFO createSKLMDBKMTKMIPATTRAPPINFO() {
        return new SKLMDB.KMTKMIPATTRAPPINFO();
    }

    public SKLMDB.KMTDEVICETYPEATTRIBUTES.Row createSKLMDBKMTDEVICETYPEATTRIBUTESRow() {
        return new SKLMDB.KMTDEVICETYPEATTRIBUTES.Row();
    }

    public SKLMDB.KMTKMIPOBJECTTEMPLATE.Row createSKLMDBKMTKMIPOBJECTTEMPLATERow() {
        return new SKLMDB.KMTKMIPOBJECTTEMPLATE.Row();
    }

    public SKLMDB.KMTNOTIFICATIONS createSKLMDBKMTNOTIFICATIONS() {
        return new SKLMDB.KMTNOTIFICATIONS();
    }

    public SKLMDB.KMTPOLICY createSKLMDBKMTPOLICY() {
        return new SKLMDB.KMTPOLICY();
    }

    public SKLMDB.KMTCERPOLICYRN.Row createSKLMDBKMTCERPOLICYRNRow() {
        return new SKLMDB.KMTCERPOLICYRN.Row();
    }

    /**
     * Returns an empty KMTLICENSE table. Like the others, it gets no link back to a root SKLMDB
     * object.
     */
    public SKLMDB.KMTLICENSE createSKLMDBKMTLICENSE() {
        return new SKLMDB.KMTLICENSE();
    }

    public SKLMDB.KMTKMIPGLOBALNAMES createSKLMDBKMTKMIPGLOBALNAMES() {
        return new SKLMDB.KMTKMIPGLOBALNAMES();
    }

    public SKLMDB.KMTCERPOLICYRN createSKLMDBKMTCERPOLICYRN() {
        return new SKLMDB.KMTCERPOLICYRN();
    }

    public SKLMDB.KMTTEMPL.Row createSKLMDBKMTTEMPLRow() {
        return new SKLMDB.KMTTEMPL.Row();
    }

    public SKLMDB.KMTDEVICE.Row createSKLMDBKMTDEVICERow() {
        return new SKLMDB.KMTDEVICE.Row();
    }

    /**
     * Row for KMTOBJECTCLIENTRN. It has no constructor arguments, so any identifying values must
     * be set on the returned row.
     */
    public SKLMDB.KMTOBJECTCLIENTRN.Row createSKLMDBKMTOBJECTCLIENTRNRow() {
        return new SKLMDB.KMTOBJECTCLIENTRN.Row();
    }

    public SKLMDB.KMTKMIPATTROBJECTGROUP.Row createSKLMDBKMTKMIPATTROBJECTGROUPRow() {
        return new SKLMDB.KMTKMIPATTROBJECTGROUP.Row();
    }

    public SKLMDB.KMTDEVICETYPE.Row createSKLMDBKMTDEVICETYPERow() {
        return new SKLMDB.KMTDEVICETYPE.Row();
    }

    /**
     * Last of the 50 table and Row pairs. A nested table type added to SKLMDB needs a factory here
     * for JAXB to reach it through this registry.
     */
    public SKLMDB.KMTKEYGROUPMEMBERS.Row createSKLMDBKMTKEYGROUPMEMBERSRow() {
        return new SKLMDB.KMTKEYGROUPMEMBERS.Row();
    }
}
