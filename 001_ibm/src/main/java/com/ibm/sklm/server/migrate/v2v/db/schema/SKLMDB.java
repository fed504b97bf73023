/*
 * Maps one XML document rooted at SKLMDB to Java objects through JAXB field access. The root holds
 * one wrapper per database table, a wrapper holds a lazily created list of rows, and a row holds
 * one field per column, each tied to its element name by @XmlElement. The root propOrder fixes the
 * order in which table elements are written, and each Row propOrder fixes the column order inside
 * a row. Nothing here touches a database: these classes only carry values between XML text and
 * Java fields, converting dateTime, base64 binary, decimal and numeric text into the matching Java
 * types. A table missing from the XML leaves its root field null, while an empty table element
 * gives a wrapper with no rows.
 */
package com.ibm.sklm.server.migrate.v2v.db.schema;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * JAXB model of one database archive page: one element per table (named as the table), each
 * holding the table's rows; each row holds one element per column (named as the column). The
 * backup and restore code finds tables and columns by reflection over these fields, so every
 * field carries @XmlElement and nothing else is declared in these classes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "kmtkey",
    "kmtcert",
    "kmtkeystr",
    "kmtkeystrrn",
    "kmtcertstrrn",
    "kmtpolicy",
    "kmtkeypolicyrn",
    "kmtcerpolicyrn",
    "kmtdevicetype",
    "kmtdevicetypeattributes",
    "kmtdevice",
    "kmtdevaudit",
    "kmtmachine",
    "kmtmachinedevice",
    "kmtlicense",
    "kmtgroup",
    "kmtgroupmembers",
    "kmtkeygroups",
    "kmtkeygroupmembers",
    "kmtclient",
    "kmtclientkeycertlist",
    "kmtobject",
    "kmtobjectclientrn",
    "kmtkmipclientencryptdecrypt",
    "kmtaliashandle",
    "kmtcfgtinstdetails",
    "kmtkmipobjectsecretdata",
    "kmtkmipobjectopaque",
    "kmtkmipobjecttemplate",
    "kmtkmipobjecttemplatebody",
    "kmtkmipattrname",
    "kmtkmipglobalnames",
    "kmtkmipattralternativename",
    "kmtkmipattrappinfo",
    "kmtkmipattrcertissuer",
    "kmtkmipattrcertsubject",
    "kmtkmipattrcryptoparams",
    "kmtkmipattrcustom",
    "kmtkmipattrdigest",
    "kmtkmipattrlink",
    "kmtkmipattrobjectgroup",
    "kmtmetadata",
    "kmtbackup",
    "kmttempl",
    "kmtnotifications",
    "kmtnotificationpolicy",
    "kmtschtask",
    "kmtschtreg",
    "kmtschlmgr",
    "kmtschlmpr"
})
@XmlRootElement(name = "SKLMDB")
public class SKLMDB {

    // Table elements keep the database names with underscores, such as KMT_KEY_GROUP_MEMBERS,
    // while the Java fields drop them (kmtkeygroupmembers). The propOrder above lists these Java
    // field names, not the element names. If a field is renamed without changing its propOrder
    // entry, JAXB rejects the class when the context is built. A field stays null until a setter
    // runs or the unmarshaller meets its element, and a null field is left out of the output when
    // the root is marshalled.
    @XmlElement(name = "KMT_KEY")
    protected SKLMDB.KMTKEY kmtkey;
    @XmlElement(name = "KMT_CERT")
    protected SKLMDB.KMTCERT kmtcert;
    @XmlElement(name = "KMT_KEYSTR")
    protected SKLMDB.KMTKEYSTR kmtkeystr;
    @XmlElement(name = "KMT_KEYSTR_RN")
    protected SKLMDB.KMTKEYSTRRN kmtkeystrrn;
    @XmlElement(name = "KMT_CERTSTR_RN")
    protected SKLMDB.KMTCERTSTRRN kmtcertstrrn;
    @XmlElement(name = "KMT_POLICY")
    protected SKLMDB.KMTPOLICY kmtpolicy;
    @XmlElement(name = "KMT_KEYPOLICY_RN")
    protected SKLMDB.KMTKEYPOLICYRN kmtkeypolicyrn;
    @XmlElement(name = "KMT_CERPOLICY_RN")
    protected SKLMDB.KMTCERPOLICYRN kmtcerpolicyrn;
    @XmlElement(name = "KMT_DEVICE_TYPE")
    protected SKLMDB.KMTDEVICETYPE kmtdevicetype;
    @XmlElement(name = "KMT_DEVICE_TYPE_ATTRIBUTES")
    protected SKLMDB.KMTDEVICETYPEATTRIBUTES kmtdevicetypeattributes;
    @XmlElement(name = "KMT_DEVICE")
    protected SKLMDB.KMTDEVICE kmtdevice;
    @XmlElement(name = "KMT_DEVAUDIT")
    protected SKLMDB.KMTDEVAUDIT kmtdevaudit;
    @XmlElement(name = "KMT_MACHINE")
    protected SKLMDB.KMTMACHINE kmtmachine;
    @XmlElement(name = "KMT_MACHINE_DEVICE")
    protected SKLMDB.KMTMACHINEDEVICE kmtmachinedevice;
    @XmlElement(name = "KMT_LICENSE")
    protected SKLMDB.KMTLICENSE kmtlicense;
    @XmlElement(name = "KMT_GROUP")
    protected SKLMDB.KMTGROUP kmtgroup;
    @XmlElement(name = "KMT_GROUP_MEMBERS")
    protected SKLMDB.KMTGROUPMEMBERS kmtgroupmembers;
    @XmlElement(name = "KMT_KEY_GROUPS")
    protected SKLMDB.KMTKEYGROUPS kmtkeygroups;
    @XmlElement(name = "KMT_KEY_GROUP_MEMBERS")
    protected SKLMDB.KMTKEYGROUPMEMBERS kmtkeygroupmembers;
    @XmlElement(name = "KMT_CLIENT")
    protected SKLMDB.KMTCLIENT kmtclient;
    @XmlElement(name = "KMT_CLIENT_KEY_CERT_LIST")
    protected SKLMDB.KMTCLIENTKEYCERTLIST kmtclientkeycertlist;
    @XmlElement(name = "KMT_OBJECT")
    protected SKLMDB.KMTOBJECT kmtobject;
    @XmlElement(name = "KMT_OBJECT_CLIENT_RN")
    protected SKLMDB.KMTOBJECTCLIENTRN kmtobjectclientrn;
    @XmlElement(name = "KMT_KMIP_CLIENT_ENCRYPT_DECRYPT")
    protected SKLMDB.KMTKMIPCLIENTENCRYPTDECRYPT kmtkmipclientencryptdecrypt;
    @XmlElement(name = "KMT_ALIAS_HANDLE")
    protected SKLMDB.KMTALIASHANDLE kmtaliashandle;
    @XmlElement(name = "KMT_CFGT_INSTDETAILS")
    protected SKLMDB.KMTCFGTINSTDETAILS kmtcfgtinstdetails;
    @XmlElement(name = "KMT_KMIP_OBJECT_SECRET_DATA")
    protected SKLMDB.KMTKMIPOBJECTSECRETDATA kmtkmipobjectsecretdata;
    @XmlElement(name = "KMT_KMIP_OBJECT_OPAQUE")
    protected SKLMDB.KMTKMIPOBJECTOPAQUE kmtkmipobjectopaque;
    @XmlElement(name = "KMT_KMIP_OBJECT_TEMPLATE")
    protected SKLMDB.KMTKMIPOBJECTTEMPLATE kmtkmipobjecttemplate;
    @XmlElement(name = "KMT_KMIP_OBJECT_TEMPLATE_BODY")
    protected SKLMDB.KMTKMIPOBJECTTEMPLATEBODY kmtkmipobjecttemplatebody;
    @XmlElement(name = "KMT_KMIP_ATTR_NAME")
    protected SKLMDB.KMTKMIPATTRNAME kmtkmipattrname;
    @XmlElement(name = "KMT_KMIP_GLOBAL_NAMES")
    protected SKLMDB.KMTKMIPGLOBALNAMES kmtkmipglobalnames;
    @XmlElement(name = "KMT_KMIP_ATTR_ALTERNATIVE_NAME")
    protected SKLMDB.KMTKMIPATTRALTERNATIVENAME kmtkmipattralternativename;
    @XmlElement(name = "KMT_KMIP_ATTR_APPINFO")
    protected SKLMDB.KMTKMIPATTRAPPINFO kmtkmipattrappinfo;
    @XmlElement(name = "KMT_KMIP_ATTR_CERTISSUER")
    protected SKLMDB.KMTKMIPATTRCERTISSUER kmtkmipattrcertissuer;
    @XmlElement(name = "KMT_KMIP_ATTR_CERTSUBJECT")
    protected SKLMDB.KMTKMIPATTRCERTSUBJECT kmtkmipattrcertsubject;
    @XmlElement(name = "KMT_KMIP_ATTR_CRYPTOPARAMS")
    protected SKLMDB.KMTKMIPATTRCRYPTOPARAMS kmtkmipattrcryptoparams;
    @XmlElement(name = "KMT_KMIP_ATTR_CUSTOM")
    protected SKLMDB.KMTKMIPATTRCUSTOM kmtkmipattrcustom;
    @XmlElement(name = "KMT_KMIP_ATTR_DIGEST")
    protected SKLMDB.KMTKMIPATTRDIGEST kmtkmipattrdigest;
    @XmlElement(name = "KMT_KMIP_ATTR_LINK")
    protected SKLMDB.KMTKMIPATTRLINK kmtkmipattrlink;
    @XmlElement(name = "KMT_KMIP_ATTR_OBJECTGROUP")
    protected SKLMDB.KMTKMIPATTROBJECTGROUP kmtkmipattrobjectgroup;
    @XmlElement(name = "KMT_METADATA")
    protected SKLMDB.KMTMETADATA kmtmetadata;
    @XmlElement(name = "KMT_BACKUP")
    protected SKLMDB.KMTBACKUP kmtbackup;
    @XmlElement(name = "KMT_TEMPL")
    protected SKLMDB.KMTTEMPL kmttempl;
    @XmlElement(name = "KMT_NOTIFICATIONS")
    protected SKLMDB.KMTNOTIFICATIONS kmtnotifications;
    @XmlElement(name = "KMT_NOTIFICATION_POLICY")
    protected SKLMDB.KMTNOTIFICATIONPOLICY kmtnotificationpolicy;
    @XmlElement(name = "KMT_SCH_TASK")
    protected SKLMDB.KMTSCHTASK kmtschtask;
    @XmlElement(name = "KMT_SCH_TREG")
    protected SKLMDB.KMTSCHTREG kmtschtreg;
    @XmlElement(name = "KMT_SCH_LMGR")
    protected SKLMDB.KMTSCHLMGR kmtschlmgr;
    @XmlElement(name = "KMT_SCH_LMPR")
    protected SKLMDB.KMTSCHLMPR kmtschlmpr;

    // Returns the wrapper exactly as stored. It is null when the document had no KMT_KEY element
    // and nothing was set, so a caller must check it before asking for rows. The other table
    // getters below behave the same way.
    public SKLMDB.KMTKEY getKMTKEY() {
        return kmtkey;
    }

    // Replaces the whole table. Passing null removes KMT_KEY from the next marshalled document.
    // The wrapper is stored by reference, so rows the caller adds later through its own reference
    // also show up here.
    public void setKMTKEY(SKLMDB.KMTKEY value) {
        this.kmtkey = value;
    }

    public SKLMDB.KMTCERT getKMTCERT() {
        return kmtcert;
    }

    public void setKMTCERT(SKLMDB.KMTCERT value) {
        this.kmtcert = value;
    }

    public SKLMDB.KMTKEYSTR getKMTKEYSTR() {
        return kmtkeystr;
    }

    public void setKMTKEYSTR(SKLMDB.KMTKEYSTR value) {
        this.kmtkeystr = value;
    }

    public SKLMDB.KMTKEYSTRRN getKMTKEYSTRRN() {
        return kmtkeystrrn;
    }

    public void setKMTKEYSTRRN(SKLMDB.KMTKEYSTRRN value) {
        this.kmtkeystrrn = value;
    }

    public SKLMDB.KMTCERTSTRRN getKMTCERTSTRRN() {
        return kmtcertstrrn;
    }

    public void setKMTCERTSTRRN(SKLMDB.KMTCERTSTRRN value) {
        this.kmtcertstrrn = value;
    }

    public SKLMDB.KMTPOLICY getKMTPOLICY() {
        return kmtpolicy;
    }

    public void setKMTPOLICY(SKLMDB.KMTPOLICY value) {
        this.kmtpolicy = value;
    }

    public SKLMDB.KMTKEYPOLICYRN getKMTKEYPOLICYRN() {
        return kmtkeypolicyrn;
    }

    public void setKMTKEYPOLICYRN(SKLMDB.KMTKEYPOLICYRN value) {
        this.kmtkeypolicyrn = value;
    }

    public SKLMDB.KMTCERPOLICYRN getKMTCERPOLICYRN() {
        return kmtcerpolicyrn;
    }

    public void setKMTCERPOLICYRN(SKLMDB.KMTCERPOLICYRN value) {
        this.kmtcerpolicyrn = value;
    }

    public SKLMDB.KMTDEVICETYPE getKMTDEVICETYPE() {
        return kmtdevicetype;
    }

    public void setKMTDEVICETYPE(SKLMDB.KMTDEVICETYPE value) {
        this.kmtdevicetype = value;
    }

    public SKLMDB.KMTDEVICETYPEATTRIBUTES getKMTDEVICETYPEATTRIBUTES() {
        return kmtdevicetypeattributes;
    }

    public void setKMTDEVICETYPEATTRIBUTES(SKLMDB.KMTDEVICETYPEATTRIBUTES value) {
        this.kmtdevicetypeattributes = value;
    }

    public SKLMDB.KMTDEVICE getKMTDEVICE() {
        return kmtdevice;
    }

    public void setKMTDEVICE(SKLMDB.KMTDEVICE value) {
        this.kmtdevice = value;
    }

    public SKLMDB.KMTDEVAUDIT getKMTDEVAUDIT() {
        return kmtdevaudit;
    }

    public void setKMTDEVAUDIT(SKLMDB.KMTDEVAUDIT value) {
        this.kmtdevaudit = value;
    }

    public SKLMDB.KMTMACHINE getKMTMACHINE() {
        return kmtmachine;
    }

    public void setKMTMACHINE(SKLMDB.KMTMACHINE value) {
        this.kmtmachine = value;
    }

    public SKLMDB.KMTMACHINEDEVICE getKMTMACHINEDEVICE() {
        return kmtmachinedevice;
    }

    public void setKMTMACHINEDEVICE(SKLMDB.KMTMACHINEDEVICE value) {
        this.kmtmachinedevice = value;
    }

    public SKLMDB.KMTLICENSE getKMTLICENSE() {
        return kmtlicense;
    }

    public void setKMTLICENSE(SKLMDB.KMTLICENSE value) {
        this.kmtlicense = value;
    }

    public SKLMDB.KMTGROUP getKMTGROUP() {
        return kmtgroup;
    }

    public void setKMTGROUP(SKLMDB.KMTGROUP value) {
        this.kmtgroup = value;
    }

    public SKLMDB.KMTGROUPMEMBERS getKMTGROUPMEMBERS() {
        return kmtgroupmembers;
    }

    public void setKMTGROUPMEMBERS(SKLMDB.KMTGROUPMEMBERS value) {
        this.kmtgroupmembers = value;
    }

    public SKLMDB.KMTKEYGROUPS getKMTKEYGROUPS() {
        return kmtkeygroups;
    }

    public void setKMTKEYGROUPS(SKLMDB.KMTKEYGROUPS value) {
        this.kmtkeygroups = value;
    }

    public SKLMDB.KMTKEYGROUPMEMBERS getKMTKEYGROUPMEMBERS() {
        return kmtkeygroupmembers;
    }

    public void setKMTKEYGROUPMEMBERS(SKLMDB.KMTKEYGROUPMEMBERS value) {
        this.kmtkeygroupmembers = value;
    }

    // Like the other root getters, this one is not part of the XML mapping. Under
    // XmlAccessType.FIELD, JAXB reads and writes the kmtclient field directly, so the getter name
    // has no effect on the element name KMT_CLIENT.
    public SKLMDB.KMTCLIENT getKMTCLIENT() {
        return kmtclient;
    }

    public void setKMTCLIENT(SKLMDB.KMTCLIENT value) {
        this.kmtclient = value;
    }

    public SKLMDB.KMTCLIENTKEYCERTLIST getKMTCLIENTKEYCERTLIST() {
        return kmtclientkeycertlist;
    }

    public void setKMTCLIENTKEYCERTLIST(SKLMDB.KMTCLIENTKEYCERTLIST value) {
        this.kmtclientkeycertlist = value;
    }

    public SKLMDB.KMTOBJECT getKMTOBJECT() {
        return kmtobject;
    }

    public void setKMTOBJECT(SKLMDB.KMTOBJECT value) {
        this.kmtobject = value;
    }

    public SKLMDB.KMTOBJECTCLIENTRN getKMTOBJECTCLIENTRN() {
        return kmtobjectclientrn;
    }

    public void setKMTOBJECTCLIENTRN(SKLMDB.KMTOBJECTCLIENTRN value) {
        this.kmtobjectclientrn = value;
    }

    public SKLMDB.KMTKMIPCLIENTENCRYPTDECRYPT getKMTKMIPCLIENTENCRYPTDECRYPT() {
        return kmtkmipclientencryptdecrypt;
    }

    public void setKMTKMIPCLIENTENCRYPTDECRYPT(SKLMDB.KMTKMIPCLIENTENCRYPTDECRYPT value) {
        this.kmtkmipclientencryptdecrypt = value;
    }

    public SKLMDB.KMTALIASHANDLE getKMTALIASHANDLE() {
        return kmtaliashandle;
    }

    public void setKMTALIASHANDLE(SKLMDB.KMTALIASHANDLE value) {
        this.kmtaliashandle = value;
    }

    public SKLMDB.KMTCFGTINSTDETAILS getKMTCFGTINSTDETAILS() {
        return kmtcfgtinstdetails;
    }

    public void setKMTCFGTINSTDETAILS(SKLMDB.KMTCFGTINSTDETAILS value) {
        this.kmtcfgtinstdetails = value;
    }

    public SKLMDB.KMTKMIPOBJECTSECRETDATA getKMTKMIPOBJECTSECRETDATA() {
        return kmtkmipobjectsecretdata;
    }

    public void setKMTKMIPOBJECTSECRETDATA(SKLMDB.KMTKMIPOBJECTSECRETDATA value) {
        this.kmtkmipobjectsecretdata = value;
    }

    public SKLMDB.KMTKMIPOBJECTOPAQUE getKMTKMIPOBJECTOPAQUE() {
        return kmtkmipobjectopaque;
    }

    public void setKMTKMIPOBJECTOPAQUE(SKLMDB.KMTKMIPOBJECTOPAQUE value) {
        this.kmtkmipobjectopaque = value;
    }

    public SKLMDB.KMTKMIPOBJECTTEMPLATE getKMTKMIPOBJECTTEMPLATE() {
        return kmtkmipobjecttemplate;
    }

    public void setKMTKMIPOBJECTTEMPLATE(SKLMDB.KMTKMIPOBJECTTEMPLATE value) {
        this.kmtkmipobjecttemplate = value;
    }

    public SKLMDB.KMTKMIPOBJECTTEMPLATEBODY getKMTKMIPOBJECTTEMPLATEBODY() {
        return kmtkmipobjecttemplatebody;
    }

    public void setKMTKMIPOBJECTTEMPLATEBODY(SKLMDB.KMTKMIPOBJECTTEMPLATEBODY value) {
        this.kmtkmipobjecttemplatebody = value;
    }

    public SKLMDB.KMTKMIPATTRNAME getKMTKMIPATTRNAME() {
        return kmtkmipattrname;
    }

    public void setKMTKMIPATTRNAME(SKLMDB.KMTKMIPATTRNAME value) {
        this.kmtkmipattrname = value;
    }

    public SKLMDB.KMTKMIPGLOBALNAMES getKMTKMIPGLOBALNAMES() {
        return kmtkmipglobalnames;
    }

    public void setKMTKMIPGLOBALNAMES(SKLMDB.KMTKMIPGLOBALNAMES value) {
        this.kmtkmipglobalnames = value;
    }

    public SKLMDB.KMTKMIPATTRALTERNATIVENAME getKMTKMIPATTRALTERNATIVENAME() {
        return kmtkmipattralternativename;
    }

    public void setKMTKMIPATTRALTERNATIVENAME(SKLMDB.KMTKMIPATTRALTERNATIVENAME value) {
        this.kmtkmipattralternativename = value;
    }

    public SKLMDB.KMTKMIPATTRAPPINFO getKMTKMIPATTRAPPINFO() {
        return kmtkmipattrappinfo;
    }

    public void setKMTKMIPATTRAPPINFO(SKLMDB.KMTKMIPATTRAPPINFO value) {
        this.kmtkmipattrappinfo = value;
    }

    public SKLMDB.KMTKMIPATTRCERTISSUER getKMTKMIPATTRCERTISSUER() {
        return kmtkmipattrcertissuer;
    }

    public void setKMTKMIPATTRCERTISSUER(SKLMDB.KMTKMIPATTRCERTISSUER value) {
        this.kmtkmipattrcertissuer = value;
    }

    public SKLMDB.KMTKMIPATTRCERTSUBJECT getKMTKMIPATTRCERTSUBJECT() {
        return kmtkmipattrcertsubject;
    }

    public void setKMTKMIPATTRCERTSUBJECT(SKLMDB.KMTKMIPATTRCERTSUBJECT value) {
        this.kmtkmipattrcertsubject = value;
    }

    public SKLMDB.KMTKMIPATTRCRYPTOPARAMS getKMTKMIPATTRCRYPTOPARAMS() {
        return kmtkmipattrcryptoparams;
    }

    public void setKMTKMIPATTRCRYPTOPARAMS(SKLMDB.KMTKMIPATTRCRYPTOPARAMS value) {
        this.kmtkmipattrcryptoparams = value;
    }

    public SKLMDB.KMTKMIPATTRCUSTOM getKMTKMIPATTRCUSTOM() {
        return kmtkmipattrcustom;
    }

    public void setKMTKMIPATTRCUSTOM(SKLMDB.KMTKMIPATTRCUSTOM value) {
        this.kmtkmipattrcustom = value;
    }

    public SKLMDB.KMTKMIPATTRDIGEST getKMTKMIPATTRDIGEST() {
        return kmtkmipattrdigest;
    }

    public void setKMTKMIPATTRDIGEST(SKLMDB.KMTKMIPATTRDIGEST value) {
        this.kmtkmipattrdigest = value;
    }

    public SKLMDB.KMTKMIPATTRLINK getKMTKMIPATTRLINK() {
        return kmtkmipattrlink;
    }

    public void setKMTKMIPATTRLINK(SKLMDB.KMTKMIPATTRLINK value) {
        this.kmtkmipattrlink = value;
    }

    public SKLMDB.KMTKMIPATTROBJECTGROUP getKMTKMIPATTROBJECTGROUP() {
        return kmtkmipattrobjectgroup;
    }

    public void setKMTKMIPATTROBJECTGROUP(SKLMDB.KMTKMIPATTROBJECTGROUP value) {
        this.kmtkmipattrobjectgroup = value;
    }

    public SKLMDB.KMTMETADATA getKMTMETADATA() {
        return kmtmetadata;
    }

    public void setKMTMETADATA(SKLMDB.KMTMETADATA value) {
        this.kmtmetadata = value;
    }

    public SKLMDB.KMTBACKUP getKMTBACKUP() {
        return kmtbackup;
    }

    public void setKMTBACKUP(SKLMDB.KMTBACKUP value) {
        this.kmtbackup = value;
    }

    // A handler that receives the root through ITableRestoreDataHandler.handleTemplateData can
    // reach the KMT_TEMPL rows through this getter. It returns null when the page held no
    // KMT_TEMPL element.
    public SKLMDB.KMTTEMPL getKMTTEMPL() {
        return kmttempl;
    }

    public void setKMTTEMPL(SKLMDB.KMTTEMPL value) {
        this.kmttempl = value;
    }

    public SKLMDB.KMTNOTIFICATIONS getKMTNOTIFICATIONS() {
        return kmtnotifications;
    }

    public void setKMTNOTIFICATIONS(SKLMDB.KMTNOTIFICATIONS value) {
        this.kmtnotifications = value;
    }

    public SKLMDB.KMTNOTIFICATIONPOLICY getKMTNOTIFICATIONPOLICY() {
        return kmtnotificationpolicy;
    }

    public void setKMTNOTIFICATIONPOLICY(SKLMDB.KMTNOTIFICATIONPOLICY value) {
        this.kmtnotificationpolicy = value;
    }

    public SKLMDB.KMTSCHTASK getKMTSCHTASK() {
        return kmtschtask;
    }

    public void setKMTSCHTASK(SKLMDB.KMTSCHTASK value) {
        this.kmtschtask = value;
    }

    public SKLMDB.KMTSCHTREG getKMTSCHTREG() {
        return kmtschtreg;
    }

    public void setKMTSCHTREG(SKLMDB.KMTSCHTREG value) {
        this.kmtschtreg = value;
    }

    public SKLMDB.KMTSCHLMGR getKMTSCHLMGR() {
        return kmtschlmgr;
    }

    public void setKMTSCHLMGR(SKLMDB.KMTSCHLMGR value) {
        this.kmtschlmgr = value;
    }

    public SKLMDB.KMTSCHLMPR getKMTSCHLMPR() {
        return kmtschlmpr;
    }

    // This is the last of the root setters. Like the others, it stores the wrapper with no
    // validation, so rows whose columns are null are accepted, and those columns are left out when
    // the document is marshalled.
    public void setKMTSCHLMPR(SKLMDB.KMTSCHLMPR value) {
        this.kmtschlmpr = value;
    }

    // Wrapper for the KMT_KEY table element, whose only content is a sequence of row elements in
    // list order. The class is static so that JAXB can build it through its implicit no-argument
    // constructor. The empty @XmlType name makes it an anonymous type local to the KMT_KEY element
    // rather than a named global type. The other table wrappers below follow the same pattern.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTKEY {

        // This field has no @XmlElement, so under field access JAXB names its elements after the
        // field: each row appears as a lowercase row element inside KMT_KEY. The field stays null
        // until the first row is unmarshalled or getRow is called.
        protected List<SKLMDB.KMTKEY.Row> row;

        // Creates the list on first call, so it never returns null and callers can add rows
        // straight to it. There is no setter, so this live list is the only way to change the
        // rows. Calling it on a new wrapper before marshalling still writes KMT_KEY as an empty
        // element, because the wrapper itself is non-null.
        public List<SKLMDB.KMTKEY.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTKEY.Row>();
            }
            return this.row;
        }

        // One KMT_KEY row. Each Java field is the column name lowercased with its underscores
        // removed; for example, LAST_CHANGED_DATE becomes the field lastchangeddate with the
        // getter getLASTCHANGEDDATE. The propOrder lists these field names and fixes the order in
        // which column elements are written. Every column uses a reference type (String, Integer,
        // BigDecimal, byte[] or XMLGregorianCalendar), so a column missing from the XML reads back
        // as null rather than as 0.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "uuid",
            "type",
            "description",
            "algorithm",
            "length",
            "creationdate",
            "expirationdate",
            "retiredate",
            "destroydate",
            "autostatechange",
            "activationdate",
            "compromisedate",
            "archivetime",
            "state",
            "prevstate",
            "owner",
            "hashvalue",
            "version",
            "pending",
            "format",
            "leasetime",
            "contactinfo",
            "lastchangeddate",
            "operationalpolicy",
            "compromiseoccurrencedate",
            "processstartdate",
            "protectstopdate",
            "revokereasoncode",
            "revokereasonmessage",
            "usagevalue",
            "usagetotal",
            "usagelimittype",
            "cryptousage",
            "keydata",
            "x509extski",
            "sha1pubkeyski",
            "originalcreationdate"
        })
        public static class Row {

            // UUID is a plain string. Nothing in this class checks its format or uniqueness, so
            // two rows with the same UUID unmarshal side by side in the list.
            @XmlElement(name = "UUID")
            protected String uuid;
            @XmlElement(name = "TYPE")
            protected String type;
            @XmlElement(name = "DESCRIPTION")
            protected String description;
            @XmlElement(name = "ALGORITHM")
            protected String algorithm;
            // Integer rather than int, so an absent LENGTH element reads back as null, and
            // marshalling leaves the element out instead of writing 0.
            @XmlElement(name = "LENGTH")
            protected Integer length;
            // @XmlSchemaType dateTime makes JAXB read and write this column in the xs:dateTime
            // lexical form. XMLGregorianCalendar keeps the timezone exactly as written; a value
            // written without one keeps its timezone field undefined instead of taking the local
            // zone. The other dateTime columns in these classes follow the same rule.
            @XmlElement(name = "CREATIONDATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar creationdate;
            @XmlElement(name = "EXPIRATIONDATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar expirationdate;
            @XmlElement(name = "RETIREDATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar retiredate;
            @XmlElement(name = "DESTROYDATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar destroydate;
            @XmlElement(name = "AUTOSTATECHANGE")
            protected Integer autostatechange;
            @XmlElement(name = "ACTIVATIONDATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar activationdate;
            @XmlElement(name = "COMPROMISEDATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar compromisedate;
            @XmlElement(name = "ARCHIVETIME")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar archivetime;
            @XmlElement(name = "STATE")
            protected Integer state;
            @XmlElement(name = "PREVSTATE")
            protected Integer prevstate;
            @XmlElement(name = "OWNER")
            protected String owner;
            // A byte[] column is carried as base64 text. For example, the three bytes 0x01 0x02
            // 0x03 become AQID, and a 20-byte value becomes 28 characters (four characters for
            // every three bytes, rounded up).
            @XmlElement(name = "HASHVALUE")
            protected byte[] hashvalue;
            @XmlElement(name = "VERSION")
            protected Integer version;
            @XmlElement(name = "PENDING")
            protected Integer pending;
            @XmlElement(name = "FORMAT")
            protected Integer format;
            // The element name keeps its underscore (LEASE_TIME) while the field and getter drop
            // it. Code that looks up a column by its database name has to use the annotation
            // value, not the field name.
            @XmlElement(name = "LEASE_TIME")
            protected Integer leasetime;
            @XmlElement(name = "CONTACT_INFO")
            protected String contactinfo;
            @XmlElement(name = "LAST_CHANGED_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastchangeddate;
            @XmlElement(name = "OPERATIONAL_POLICY")
            protected String operationalpolicy;
            @XmlElement(name = "COMPROMISE_OCCURRENCE_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar compromiseoccurrencedate;
            @XmlElement(name = "PROCESS_START_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar processstartdate;
            @XmlElement(name = "PROTECT_STOP_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar protectstopdate;
            @XmlElement(name = "REVOKE_REASON_CODE")
            protected Integer revokereasoncode;
            @XmlElement(name = "REVOKE_REASON_MESSAGE")
            protected String revokereasonmessage;
            // BigDecimal maps to xs:decimal and keeps the written scale. USAGE_VALUE text 10.50
            // reads back with scale 2 and is written out again as 10.50, not 10.5.
            @XmlElement(name = "USAGE_VALUE")
            protected BigDecimal usagevalue;
            @XmlElement(name = "USAGE_TOTAL")
            protected BigDecimal usagetotal;
            @XmlElement(name = "USAGE_LIMIT_TYPE")
            protected Integer usagelimittype;
            @XmlElement(name = "CRYPTO_USAGE")
            protected String cryptousage;
            // KEY_DATA holds binary content as base64, like HASHVALUE.
            @XmlElement(name = "KEY_DATA")
            protected byte[] keydata;
            @XmlElement(name = "X509EXT_SKI")
            protected String x509extski;
            @XmlElement(name = "SHA1PUBKEY_SKI")
            protected String sha1pubkeyski;
            @XmlElement(name = "ORIGINAL_CREATION_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar originalcreationdate;

            // A plain accessor. The upper-case getter names mirror the column names but play no
            // part in the XML mapping, which comes only from the field annotations.
            public String getUUID() {
                return uuid;
            }

            public void setUUID(String value) {
                this.uuid = value;
            }

            public String getTYPE() {
                return type;
            }

            public void setTYPE(String value) {
                this.type = value;
            }

            public String getDESCRIPTION() {
                return description;
            }

            public void setDESCRIPTION(String value) {
                this.description = value;
            }

            public String getALGORITHM() {
                return algorithm;
            }

            public void setALGORITHM(String value) {
                this.algorithm = value;
            }

            public Integer getLENGTH() {
                return length;
            }

            public void setLENGTH(Integer value) {
                this.length = value;
            }

            public XMLGregorianCalendar getCREATIONDATE() {
                return creationdate;
            }

            public void setCREATIONDATE(XMLGregorianCalendar value) {
                this.creationdate = value;
            }

            public XMLGregorianCalendar getEXPIRATIONDATE() {
                return expirationdate;
            }

            public void setEXPIRATIONDATE(XMLGregorianCalendar value) {
                this.expirationdate = value;
            }

            public XMLGregorianCalendar getRETIREDATE() {
                return retiredate;
            }

            public void setRETIREDATE(XMLGregorianCalendar value) {
                this.retiredate = value;
            }

            public XMLGregorianCalendar getDESTROYDATE() {
                return destroydate;
            }

            public void setDESTROYDATE(XMLGregorianCalendar value) {
                this.destroydate = value;
            }

            public Integer getAUTOSTATECHANGE() {
                return autostatechange;
            }

            public void setAUTOSTATECHANGE(Integer value) {
                this.autostatechange = value;
            }

            public XMLGregorianCalendar getACTIVATIONDATE() {
                return activationdate;
            }

            public void setACTIVATIONDATE(XMLGregorianCalendar value) {
                this.activationdate = value;
            }

            public XMLGregorianCalendar getCOMPROMISEDATE() {
                return compromisedate;
            }

            public void setCOMPROMISEDATE(XMLGregorianCalendar value) {
                this.compromisedate = value;
            }

            public XMLGregorianCalendar getARCHIVETIME() {
                return archivetime;
            }

            public void setARCHIVETIME(XMLGregorianCalendar value) {
                this.archivetime = value;
            }

            public Integer getSTATE() {
                return state;
            }

            public void setSTATE(Integer value) {
                this.state = value;
            }

            public Integer getPREVSTATE() {
                return prevstate;
            }

            public void setPREVSTATE(Integer value) {
                this.prevstate = value;
            }

            public String getOWNER() {
                return owner;
            }

            public void setOWNER(String value) {
                this.owner = value;
            }

            // Returns the stored array itself, not a copy, so changing its bytes changes the row
            // and the next marshalled output.
            public byte[] getHASHVALUE() {
                return hashvalue;
            }

            public void setHASHVALUE(byte[] value) {
                this.hashvalue = value;
            }

            public Integer getVERSION() {
                return version;
            }

            public void setVERSION(Integer value) {
                this.version = value;
            }

            public Integer getPENDING() {
                return pending;
            }

            public void setPENDING(Integer value) {
                this.pending = value;
            }

            public Integer getFORMAT() {
                return format;
            }

            public void setFORMAT(Integer value) {
                this.format = value;
            }

            public Integer getLEASETIME() {
                return leasetime;
            }

            public void setLEASETIME(Integer value) {
                this.leasetime = value;
            }

            public String getCONTACTINFO() {
                return contactinfo;
            }

            public void setCONTACTINFO(String value) {
                this.contactinfo = value;
            }

            public XMLGregorianCalendar getLASTCHANGEDDATE() {
                return lastchangeddate;
            }

            public void setLASTCHANGEDDATE(XMLGregorianCalendar value) {
                this.lastchangeddate = value;
            }

            public String getOPERATIONALPOLICY() {
                return operationalpolicy;
            }

            public void setOPERATIONALPOLICY(String value) {
                this.operationalpolicy = value;
            }

            public XMLGregorianCalendar getCOMPROMISEOCCURRENCEDATE() {
                return compromiseoccurrencedate;
            }

            public void setCOMPROMISEOCCURRENCEDATE(XMLGregorianCalendar value) {
                this.compromiseoccurrencedate = value;
            }

            public XMLGregorianCalendar getPROCESSSTARTDATE() {
                return processstartdate;
            }

            public void setPROCESSSTARTDATE(XMLGregorianCalendar value) {
                this.processstartdate = value;
            }

            public XMLGregorianCalendar getPROTECTSTOPDATE() {
                return protectstopdate;
            }

            public void setPROTECTSTOPDATE(XMLGregorianCalendar value) {
                this.protectstopdate = value;
            }

            public Integer getREVOKEREASONCODE() {
                return revokereasoncode;
            }

            public void setREVOKEREASONCODE(Integer value) {
                this.revokereasoncode = value;
            }

            public String getREVOKEREASONMESSAGE() {
                return revokereasonmessage;
            }

            public void setREVOKEREASONMESSAGE(String value) {
                this.revokereasonmessage = value;
            }

            public BigDecimal getUSAGEVALUE() {
                return usagevalue;
            }

            public void setUSAGEVALUE(BigDecimal value) {
                this.usagevalue = value;
            }

            public BigDecimal getUSAGETOTAL() {
                return usagetotal;
            }

            public void setUSAGETOTAL(BigDecimal value) {
                this.usagetotal = value;
            }

            public Integer getUSAGELIMITTYPE() {
                return usagelimittype;
            }

            public void setUSAGELIMITTYPE(Integer value) {
                this.usagelimittype = value;
            }

            public String getCRYPTOUSAGE() {
                return cryptousage;
            }

            public void setCRYPTOUSAGE(String value) {
                this.cryptousage = value;
            }

            public byte[] getKEYDATA() {
                return keydata;
            }

            public void setKEYDATA(byte[] value) {
                this.keydata = value;
            }

            public String getX509EXTSKI() {
                return x509extski;
            }

            public void setX509EXTSKI(String value) {
                this.x509extski = value;
            }

            public String getSHA1PUBKEYSKI() {
                return sha1pubkeyski;
            }

            public void setSHA1PUBKEYSKI(String value) {
                this.sha1pubkeyski = value;
            }

            public XMLGregorianCalendar getORIGINALCREATIONDATE() {
                return originalcreationdate;
            }

            // Stores the calendar as given, with no cross-check against the other date columns of
            // the row.
            public void setORIGINALCREATIONDATE(XMLGregorianCalendar value) {
                this.originalcreationdate = value;
            }

        }

    }

    // Wrapper for the KMT_CERT table element, built like the KMT_KEY wrapper: a lazily created
    // list whose entries are written as row elements in list order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTCERT {

        // Holds the certificate rows in document order. It stays null until a row is unmarshalled
        // or getRow is called.
        protected List<SKLMDB.KMTCERT.Row> row;

        // The first call on an empty wrapper installs a new ArrayList, and later calls return that
        // same list, so rows added through one caller's reference are seen by the next.
        public List<SKLMDB.KMTCERT.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTCERT.Row>();
            }
            return this.row;
        }

        // One KMT_CERT row. Many columns share names with KMT_KEY, but the propOrder differs:
        // ARCHIVETIME follows OWNER here, and ALGORITHM and LENGTH come near the end. The same
        // column therefore appears at a different position inside a row of each table.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "uuid",
            "description",
            "issuername",
            "serialnumber",
            "subjectname",
            "targetuuid",
            "creationdate",
            "activationdate",
            "expirationdate",
            "destroydate",
            "compromisedate",
            "retiredate",
            "autostatechange",
            "state",
            "prevstate",
            "owner",
            "archivetime",
            "hashvalue",
            "version",
            "notify",
            "trusted",
            "leasetime",
            "contactinfo",
            "lastchangeddate",
            "compromiseoccurrencedate",
            "operationalpolicy",
            "certificatetype",
            "processstartdate",
            "protectstopdate",
            "revokereasoncode",
            "revokereasonmessage",
            "usagevalue",
            "usagetotal",
            "usagelimittype",
            "keydata",
            "pendingtrust",
            "pendingtrustdate",
            "digitalsignaturealgorithm",
            "certificatelength",
            "x509extski",
            "sha1pubkeyski",
            "cryptousage",
            "algorithm",
            "length",
            "originalcreationdate"
        })
        public static class Row {

            @XmlElement(name = "UUID")
            protected String uuid;
            @XmlElement(name = "DESCRIPTION")
            protected String description;
            // Issuer name, serial number and subject name are stored as plain strings, with no
            // parsing or normalising here.
            @XmlElement(name = "ISSUERNAME")
            protected String issuername;
            @XmlElement(name = "SERIALNUMBER")
            protected String serialnumber;
            @XmlElement(name = "SUBJECTNAME")
            protected String subjectname;
            @XmlElement(name = "TARGETUUID")
            protected String targetuuid;
            @XmlElement(name = "CREATIONDATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar creationdate;
            @XmlElement(name = "ACTIVATIONDATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar activationdate;
            @XmlElement(name = "EXPIRATIONDATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar expirationdate;
            @XmlElement(name = "DESTROYDATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar destroydate;
            @XmlElement(name = "COMPROMISEDATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar compromisedate;
            @XmlElement(name = "RETIREDATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar retiredate;
            @XmlElement(name = "AUTOSTATECHANGE")
            protected Integer autostatechange;
            @XmlElement(name = "STATE")
            protected Integer state;
            @XmlElement(name = "PREVSTATE")
            protected Integer prevstate;
            @XmlElement(name = "OWNER")
            protected String owner;
            @XmlElement(name = "ARCHIVETIME")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar archivetime;
            @XmlElement(name = "HASHVALUE")
            protected byte[] hashvalue;
            @XmlElement(name = "VERSION")
            protected Integer version;
            // NOTIFY and TRUSTED are Integer columns whose values pass through unchanged; an
            // absent element stays null.
            @XmlElement(name = "NOTIFY")
            protected Integer notify;
            @XmlElement(name = "TRUSTED")
            protected Integer trusted;
            @XmlElement(name = "LEASE_TIME")
            protected Integer leasetime;
            @XmlElement(name = "CONTACT_INFO")
            protected String contactinfo;
            @XmlElement(name = "LAST_CHANGED_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastchangeddate;
            @XmlElement(name = "COMPROMISE_OCCURRENCE_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar compromiseoccurrencedate;
            @XmlElement(name = "OPERATIONAL_POLICY")
            protected String operationalpolicy;
            @XmlElement(name = "CERTIFICATE_TYPE")
            protected Integer certificatetype;
            @XmlElement(name = "PROCESS_START_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar processstartdate;
            @XmlElement(name = "PROTECT_STOP_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar protectstopdate;
            @XmlElement(name = "REVOKE_REASON_CODE")
            protected Integer revokereasoncode;
            @XmlElement(name = "REVOKE_REASON_MESSAGE")
            protected String revokereasonmessage;
            @XmlElement(name = "USAGE_VALUE")
            protected BigDecimal usagevalue;
            @XmlElement(name = "USAGE_TOTAL")
            protected BigDecimal usagetotal;
            @XmlElement(name = "USAGE_LIMIT_TYPE")
            protected Integer usagelimittype;
            @XmlElement(name = "KEY_DATA")
            protected byte[] keydata;
            // PENDING_TRUST is an Integer, while PENDING_TRUST_DATE below is a dateTime. They are
            // independent fields, and nothing here keeps them consistent with each other.
            @XmlElement(name = "PENDING_TRUST")
            protected Integer pendingtrust;
            @XmlElement(name = "PENDING_TRUST_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar pendingtrustdate;
            // An Integer column, unlike ALGORITHM further down, which is a String. The two are
            // mapped to separate elements and never compared here.
            @XmlElement(name = "DIGITAL_SIGNATURE_ALGORITHM")
            protected Integer digitalsignaturealgorithm;
            @XmlElement(name = "CERTIFICATE_LENGTH")
            protected Integer certificatelength;
            @XmlElement(name = "X509EXT_SKI")
            protected String x509extski;
            @XmlElement(name = "SHA1PUBKEY_SKI")
            protected String sha1pubkeyski;
            @XmlElement(name = "CRYPTO_USAGE")
            protected String cryptousage;
            @XmlElement(name = "ALGORITHM")
            protected String algorithm;
            // LENGTH here and CERTIFICATE_LENGTH above are separate Integer columns with separate
            // elements; setting one leaves the other unchanged.
            @XmlElement(name = "LENGTH")
            protected Integer length;
            @XmlElement(name = "ORIGINAL_CREATION_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar originalcreationdate;

            public String getUUID() {
                return uuid;
            }

            public void setUUID(String value) {
                this.uuid = value;
            }

            public String getDESCRIPTION() {
                return description;
            }

            public void setDESCRIPTION(String value) {
                this.description = value;
            }

            public String getISSUERNAME() {
                return issuername;
            }

            public void setISSUERNAME(String value) {
                this.issuername = value;
            }

            public String getSERIALNUMBER() {
                return serialnumber;
            }

            public void setSERIALNUMBER(String value) {
                this.serialnumber = value;
            }

            public String getSUBJECTNAME() {
                return subjectname;
            }

            public void setSUBJECTNAME(String value) {
                this.subjectname = value;
            }

            public String getTARGETUUID() {
                return targetuuid;
            }

            public void setTARGETUUID(String value) {
                this.targetuuid = value;
            }

            public XMLGregorianCalendar getCREATIONDATE() {
                return creationdate;
            }

            public void setCREATIONDATE(XMLGregorianCalendar value) {
                this.creationdate = value;
            }

            public XMLGregorianCalendar getACTIVATIONDATE() {
                return activationdate;
            }

            public void setACTIVATIONDATE(XMLGregorianCalendar value) {
                this.activationdate = value;
            }

            public XMLGregorianCalendar getEXPIRATIONDATE() {
                return expirationdate;
            }

            public void setEXPIRATIONDATE(XMLGregorianCalendar value) {
                this.expirationdate = value;
            }

            public XMLGregorianCalendar getDESTROYDATE() {
                return destroydate;
            }

            public void setDESTROYDATE(XMLGregorianCalendar value) {
                this.destroydate = value;
            }

            public XMLGregorianCalendar getCOMPROMISEDATE() {
                return compromisedate;
            }

            public void setCOMPROMISEDATE(XMLGregorianCalendar value) {
                this.compromisedate = value;
            }

            public XMLGregorianCalendar getRETIREDATE() {
                return retiredate;
            }

            public void setRETIREDATE(XMLGregorianCalendar value) {
                this.retiredate = value;
            }

            public Integer getAUTOSTATECHANGE() {
                return autostatechange;
            }

            public void setAUTOSTATECHANGE(Integer value) {
                this.autostatechange = value;
            }

            public Integer getSTATE() {
                return state;
            }

            public void setSTATE(Integer value) {
                this.state = value;
            }

            public Integer getPREVSTATE() {
                return prevstate;
            }

            public void setPREVSTATE(Integer value) {
                this.prevstate = value;
            }

            public String getOWNER() {
                return owner;
            }

            public void setOWNER(String value) {
                this.owner = value;
            }

            public XMLGregorianCalendar getARCHIVETIME() {
                return archivetime;
            }

            public void setARCHIVETIME(XMLGregorianCalendar value) {
                this.archivetime = value;
            }

            // Returns the stored array itself, so changes to its bytes show in the row.
            public byte[] getHASHVALUE() {
                return hashvalue;
            }

            public void setHASHVALUE(byte[] value) {
                this.hashvalue = value;
            }

            public Integer getVERSION() {
                return version;
            }

            public void setVERSION(Integer value) {
                this.version = value;
            }

            public Integer getNOTIFY() {
                return notify;
            }

            public void setNOTIFY(Integer value) {
                this.notify = value;
            }

            public Integer getTRUSTED() {
                return trusted;
            }

            public void setTRUSTED(Integer value) {
                this.trusted = value;
            }

            public Integer getLEASETIME() {
                return leasetime;
            }

            public void setLEASETIME(Integer value) {
                this.leasetime = value;
            }

            public String getCONTACTINFO() {
                return contactinfo;
            }

            public void setCONTACTINFO(String value) {
                this.contactinfo = value;
            }

            public XMLGregorianCalendar getLASTCHANGEDDATE() {
                return lastchangeddate;
            }

            public void setLASTCHANGEDDATE(XMLGregorianCalendar value) {
                this.lastchangeddate = value;
            }

            public XMLGregorianCalendar getCOMPROMISEOCCURRENCEDATE() {
                return compromiseoccurrencedate;
            }

            public void setCOMPROMISEOCCURRENCEDATE(XMLGregorianCalendar value) {
                this.compromiseoccurrencedate = value;
            }

            public String getOPERATIONALPOLICY() {
                return operationalpolicy;
            }

            public void setOPERATIONALPOLICY(String value) {
                this.operationalpolicy = value;
            }

            public Integer getCERTIFICATETYPE() {
                return certificatetype;
            }

            public void setCERTIFICATETYPE(Integer value) {
                this.certificatetype = value;
            }

            public XMLGregorianCalendar getPROCESSSTARTDATE() {
                return processstartdate;
            }

            public void setPROCESSSTARTDATE(XMLGregorianCalendar value) {
                this.processstartdate = value;
            }

            public XMLGregorianCalendar getPROTECTSTOPDATE() {
                return protectstopdate;
            }

            public void setPROTECTSTOPDATE(XMLGregorianCalendar value) {
                this.protectstopdate = value;
            }

            public Integer getREVOKEREASONCODE() {
                return revokereasoncode;
            }

            public void setREVOKEREASONCODE(Integer value) {
                this.revokereasoncode = value;
            }

            public String getREVOKEREASONMESSAGE() {
                return revokereasonmessage;
            }

            public void setREVOKEREASONMESSAGE(String value) {
                this.revokereasonmessage = value;
            }

            public BigDecimal getUSAGEVALUE() {
                return usagevalue;
            }

            public void setUSAGEVALUE(BigDecimal value) {
                this.usagevalue = value;
            }

            public BigDecimal getUSAGETOTAL() {
                return usagetotal;
            }

            public void setUSAGETOTAL(BigDecimal value) {
                this.usagetotal = value;
            }

            public Integer getUSAGELIMITTYPE() {
                return usagelimittype;
            }

            public void setUSAGELIMITTYPE(Integer value) {
                this.usagelimittype = value;
            }

            public byte[] getKEYDATA() {
                return keydata;
            }

            public void setKEYDATA(byte[] value) {
                this.keydata = value;
            }

            public Integer getPENDINGTRUST() {
                return pendingtrust;
            }

            public void setPENDINGTRUST(Integer value) {
                this.pendingtrust = value;
            }

            public XMLGregorianCalendar getPENDINGTRUSTDATE() {
                return pendingtrustdate;
            }

            public void setPENDINGTRUSTDATE(XMLGregorianCalendar value) {
                this.pendingtrustdate = value;
            }

            public Integer getDIGITALSIGNATUREALGORITHM() {
                return digitalsignaturealgorithm;
            }

            public void setDIGITALSIGNATUREALGORITHM(Integer value) {
                this.digitalsignaturealgorithm = value;
            }

            public Integer getCERTIFICATELENGTH() {
                return certificatelength;
            }

            public void setCERTIFICATELENGTH(Integer value) {
                this.certificatelength = value;
            }

            public String getX509EXTSKI() {
                return x509extski;
            }

            public void setX509EXTSKI(String value) {
                this.x509extski = value;
            }

            public String getSHA1PUBKEYSKI() {
                return sha1pubkeyski;
            }

            public void setSHA1PUBKEYSKI(String value) {
                this.sha1pubkeyski = value;
            }

            public String getCRYPTOUSAGE() {
                return cryptousage;
            }

            public void setCRYPTOUSAGE(String value) {
                this.cryptousage = value;
            }

            public String getALGORITHM() {
                return algorithm;
            }

            public void setALGORITHM(String value) {
                this.algorithm = value;
            }

            public Integer getLENGTH() {
                return length;
            }

            public void setLENGTH(Integer value) {
                this.length = value;
            }

            public XMLGregorianCalendar getORIGINALCREATIONDATE() {
                return originalcreationdate;
            }

            // Stores the calendar as given; the row does not compare it with CREATIONDATE.
            public void setORIGINALCREATIONDATE(XMLGregorianCalendar value) {
                this.originalcreationdate = value;
            }

        }

    }

    // Wrapper for the KMT_KEYSTR table element; its rows are written as row elements in list
    // order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTKEYSTR {

        protected List<SKLMDB.KMTKEYSTR.Row> row;

        // Creates the list lazily, so a wrapper read from an empty KMT_KEYSTR element still
        // returns an empty list rather than null.
        public List<SKLMDB.KMTKEYSTR.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTKEYSTR.Row>();
            }
            return this.row;
        }

        // One KMT_KEYSTR row. All columns are strings apart from the Integer VERSION and the
        // dateTime LAST_UPDATE_TIMESTAMP.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "uuid",
            "keystorename",
            "keystorelocation",
            "keystorepwd",
            "keystoretype",
            "userid",
            "version",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "UUID")
            protected String uuid;
            @XmlElement(name = "KEYSTORENAME")
            protected String keystorename;
            // The location is kept as the raw string from the archive; nothing here converts path
            // separators the way Util.formatPath does.
            @XmlElement(name = "KEYSTORELOCATION")
            protected String keystorelocation;
            @XmlElement(name = "KEYSTOREPWD")
            protected String keystorepwd;
            @XmlElement(name = "KEYSTORETYPE")
            protected String keystoretype;
            @XmlElement(name = "USERID")
            protected String userid;
            @XmlElement(name = "VERSION")
            protected Integer version;
            // The element keeps both underscores while the field lastupdatetimestamp has none.
            // Many tables below repeat this column with the same mapping and dateTime handling.
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getUUID() {
                return uuid;
            }

            public void setUUID(String value) {
                this.uuid = value;
            }

            public String getKEYSTORENAME() {
                return keystorename;
            }

            public void setKEYSTORENAME(String value) {
                this.keystorename = value;
            }

            public String getKEYSTORELOCATION() {
                return keystorelocation;
            }

            public void setKEYSTORELOCATION(String value) {
                this.keystorelocation = value;
            }

            public String getKEYSTOREPWD() {
                return keystorepwd;
            }

            public void setKEYSTOREPWD(String value) {
                this.keystorepwd = value;
            }

            public String getKEYSTORETYPE() {
                return keystoretype;
            }

            public void setKEYSTORETYPE(String value) {
                this.keystoretype = value;
            }

            public String getUSERID() {
                return userid;
            }

            public void setUSERID(String value) {
                this.userid = value;
            }

            public Integer getVERSION() {
                return version;
            }

            public void setVERSION(Integer value) {
                this.version = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_KEYSTR_RN table element. Its rows are kept as a list and written in list
    // order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTKEYSTRRN {

        protected List<SKLMDB.KMTKEYSTRRN.Row> row;

        // Returns the same list on every call, creating it on the first one, so it never returns
        // null.
        public List<SKLMDB.KMTKEYSTRRN.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTKEYSTRRN.Row>();
            }
            return this.row;
        }

        // One KMT_KEYSTR_RN row. It has the columns of KMT_CERTSTR_RN plus KEYPASSWORD, yet the
        // two are separate classes, so a row of one cannot be added to the other's list.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "uuid",
            "keystoreid",
            "alias",
            "devicetypeid",
            "keypassword",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "UUID")
            protected String uuid;
            @XmlElement(name = "KEYSTOREID")
            protected String keystoreid;
            @XmlElement(name = "ALIAS")
            protected String alias;
            // Short maps to xs:short, so this column holds only -32768 to 32767. A value such as
            // 40000 does not fit this field type.
            @XmlElement(name = "DEVICE_TYPE_ID")
            protected Short devicetypeid;
            @XmlElement(name = "KEYPASSWORD")
            protected String keypassword;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getUUID() {
                return uuid;
            }

            public void setUUID(String value) {
                this.uuid = value;
            }

            public String getKEYSTOREID() {
                return keystoreid;
            }

            public void setKEYSTOREID(String value) {
                this.keystoreid = value;
            }

            public String getALIAS() {
                return alias;
            }

            public void setALIAS(String value) {
                this.alias = value;
            }

            public Short getDEVICETYPEID() {
                return devicetypeid;
            }

            // Takes a Short object, so a caller holding an int must narrow it. Narrowing wraps
            // silently: (short) 40000 becomes -25536, since 40000 - 65536 = -25536.
            public void setDEVICETYPEID(Short value) {
                this.devicetypeid = value;
            }

            public String getKEYPASSWORD() {
                return keypassword;
            }

            public void setKEYPASSWORD(String value) {
                this.keypassword = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_CERTSTR_RN table element; its rows are written as row elements in list
    // order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTCERTSTRRN {

        protected List<SKLMDB.KMTCERTSTRRN.Row> row;

        // Lazily creates and then reuses the row list, so callers never have to handle null.
        public List<SKLMDB.KMTCERTSTRRN.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTCERTSTRRN.Row>();
            }
            return this.row;
        }

        // One KMT_CERTSTR_RN row holding key store id, alias, device type id and timestamp beside
        // the UUID. It has no password column.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "uuid",
            "keystoreid",
            "alias",
            "devicetypeid",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "UUID")
            protected String uuid;
            @XmlElement(name = "KEYSTOREID")
            protected String keystoreid;
            @XmlElement(name = "ALIAS")
            protected String alias;
            // Uses the same Short mapping and range as DEVICE_TYPE_ID in KMT_KEYSTR_RN.
            @XmlElement(name = "DEVICE_TYPE_ID")
            protected Short devicetypeid;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getUUID() {
                return uuid;
            }

            public void setUUID(String value) {
                this.uuid = value;
            }

            public String getKEYSTOREID() {
                return keystoreid;
            }

            public void setKEYSTOREID(String value) {
                this.keystoreid = value;
            }

            public String getALIAS() {
                return alias;
            }

            public void setALIAS(String value) {
                this.alias = value;
            }

            public Short getDEVICETYPEID() {
                return devicetypeid;
            }

            public void setDEVICETYPEID(Short value) {
                this.devicetypeid = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_POLICY table element, whose rows carry only a UUID and a timestamp.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTPOLICY {

        protected List<SKLMDB.KMTPOLICY.Row> row;

        // Creates the list on first use; later calls return the same instance.
        public List<SKLMDB.KMTPOLICY.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTPOLICY.Row>();
            }
            return this.row;
        }

        // One KMT_POLICY row with just two columns, UUID and LAST_UPDATE_TIMESTAMP, written in
        // that order.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "uuid",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "UUID")
            protected String uuid;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getUUID() {
                return uuid;
            }

            public void setUUID(String value) {
                this.uuid = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_KEYPOLICY_RN table element; its rows are kept in list order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTKEYPOLICYRN {

        protected List<SKLMDB.KMTKEYPOLICYRN.Row> row;

        // Never returns null: the first call installs an empty ArrayList.
        public List<SKLMDB.KMTKEYPOLICYRN.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTKEYPOLICYRN.Row>();
            }
            return this.row;
        }

        // One KMT_KEYPOLICY_RN row pairing UUID with POLICY_UUID. KMT_CERPOLICY_RN has the same
        // column set, but its Row is a distinct class.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "uuid",
            "policyuuid",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "UUID")
            protected String uuid;
            // The element is POLICY_UUID, the field policyuuid and the getter getPOLICYUUID. All
            // three forms must be kept in step when the column is renamed.
            @XmlElement(name = "POLICY_UUID")
            protected String policyuuid;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getUUID() {
                return uuid;
            }

            public void setUUID(String value) {
                this.uuid = value;
            }

            public String getPOLICYUUID() {
                return policyuuid;
            }

            public void setPOLICYUUID(String value) {
                this.policyuuid = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_CERPOLICY_RN table element, shaped like the KMT_KEYPOLICY_RN wrapper.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTCERPOLICYRN {

        protected List<SKLMDB.KMTCERPOLICYRN.Row> row;

        // Creates the list on first call so that rows can be added directly.
        public List<SKLMDB.KMTCERPOLICYRN.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTCERPOLICYRN.Row>();
            }
            return this.row;
        }

        // One KMT_CERPOLICY_RN row with the same three columns, in the same order, as
        // KMT_KEYPOLICY_RN.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "uuid",
            "policyuuid",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "UUID")
            protected String uuid;
            @XmlElement(name = "POLICY_UUID")
            protected String policyuuid;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getUUID() {
                return uuid;
            }

            public void setUUID(String value) {
                this.uuid = value;
            }

            public String getPOLICYUUID() {
                return policyuuid;
            }

            public void setPOLICYUUID(String value) {
                this.policyuuid = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_DEVICE_TYPE table element; its rows are written as row elements in list
    // order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTDEVICETYPE {

        protected List<SKLMDB.KMTDEVICETYPE.Row> row;

        // Lazily creates the row list; never returns null.
        public List<SKLMDB.KMTDEVICETYPE.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTDEVICETYPE.Row>();
            }
            return this.row;
        }

        // One KMT_DEVICE_TYPE row. Unlike most tables here, UUID comes after the descriptive
        // columns in propOrder and is a primitive int rather than a String.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "name",
            "basefamilyid",
            "rolename",
            "version",
            "uuid",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "NAME")
            protected String name;
            // BASE_FAMILY_ID is a Short, limited to -32768 through 32767.
            @XmlElement(name = "BASE_FAMILY_ID")
            protected Short basefamilyid;
            @XmlElement(name = "ROLE_NAME")
            protected String rolename;
            @XmlElement(name = "VERSION")
            protected Integer version;
            // A primitive int with required = true, so the element is declared mandatory and can
            // never be null. Marshalling always writes UUID, and a row read without it keeps the
            // default value 0.
            @XmlElement(name = "UUID", required = true)
            protected int uuid;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getNAME() {
                return name;
            }

            public void setNAME(String value) {
                this.name = value;
            }

            public Short getBASEFAMILYID() {
                return basefamilyid;
            }

            public void setBASEFAMILYID(Short value) {
                this.basefamilyid = value;
            }

            public String getROLENAME() {
                return rolename;
            }

            public void setROLENAME(String value) {
                this.rolename = value;
            }

            public Integer getVERSION() {
                return version;
            }

            public void setVERSION(Integer value) {
                this.version = value;
            }

            // Returns an int, so the value 0 cannot be told apart from a row whose UUID element
            // was absent.
            public int getUUID() {
                return uuid;
            }

            // Accepts an int, so the column cannot be cleared back to absent the way the nullable
            // columns can.
            public void setUUID(int value) {
                this.uuid = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_DEVICE_TYPE_ATTRIBUTES table element; its rows are kept in list order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTDEVICETYPEATTRIBUTES {

        protected List<SKLMDB.KMTDEVICETYPEATTRIBUTES.Row> row;

        // Creates the list on first access and returns that same list afterwards.
        public List<SKLMDB.KMTDEVICETYPEATTRIBUTES.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTDEVICETYPEATTRIBUTES.Row>();
            }
            return this.row;
        }

        // One row holding a name and value pair: ATTR_NAME and ATTR_VALUE are plain strings tied
        // to a Short DEVICE_TYPE_ID. Duplicate names for the same id are kept as separate rows.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "uuid",
            "attrname",
            "attrvalue",
            "devicetypeid",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "UUID")
            protected String uuid;
            @XmlElement(name = "ATTR_NAME")
            protected String attrname;
            @XmlElement(name = "ATTR_VALUE")
            protected String attrvalue;
            // This column is a Short, while the UUID of KMT_DEVICE_TYPE rows is an int, so an id
            // of 40000 fits that int but not this column.
            @XmlElement(name = "DEVICE_TYPE_ID")
            protected Short devicetypeid;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getUUID() {
                return uuid;
            }

            public void setUUID(String value) {
                this.uuid = value;
            }

            public String getATTRNAME() {
                return attrname;
            }

            public void setATTRNAME(String value) {
                this.attrname = value;
            }

            public String getATTRVALUE() {
                return attrvalue;
            }

            public void setATTRVALUE(String value) {
                this.attrvalue = value;
            }

            public Short getDEVICETYPEID() {
                return devicetypeid;
            }

            public void setDEVICETYPEID(Short value) {
                this.devicetypeid = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_DEVICE table element; its rows are written as row elements in list
    // order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTDEVICE {

        protected List<SKLMDB.KMTDEVICE.Row> row;

        // Never returns null: the first call stores a new ArrayList in the field.
        public List<SKLMDB.KMTDEVICE.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTDEVICE.Row>();
            }
            return this.row;
        }

        // One KMT_DEVICE row mixing strings, Short codes, a binary certificate, an Integer VERSION
        // and two dateTime columns.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "uuid",
            "serialno",
            "wwn",
            "devicetext",
            "description",
            "devicetype",
            "origdevicetype",
            "symalias",
            "keyalias1",
            "keyalias2",
            "devicecert",
            "devicepending",
            "devicependingdate",
            "version",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "UUID")
            protected String uuid;
            @XmlElement(name = "SERIALNO")
            protected String serialno;
            @XmlElement(name = "WWN")
            protected String wwn;
            @XmlElement(name = "DEVICETEXT")
            protected String devicetext;
            @XmlElement(name = "DESCRIPTION")
            protected String description;
            // DEVICETYPE and ORIGDEVICETYPE are separate Short columns; setting one never changes
            // the other.
            @XmlElement(name = "DEVICETYPE")
            protected Short devicetype;
            @XmlElement(name = "ORIGDEVICETYPE")
            protected Short origdevicetype;
            @XmlElement(name = "SYMALIAS")
            protected String symalias;
            @XmlElement(name = "KEYALIAS1")
            protected String keyalias1;
            @XmlElement(name = "KEYALIAS2")
            protected String keyalias2;
            // The certificate bytes are carried as base64 text inside the DEVICECERT element.
            @XmlElement(name = "DEVICECERT")
            protected byte[] devicecert;
            // DEVICEPENDING is a Short and DEVICEPENDINGDATE is a dateTime. The two are stored
            // independently.
            @XmlElement(name = "DEVICEPENDING")
            protected Short devicepending;
            @XmlElement(name = "DEVICEPENDINGDATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar devicependingdate;
            @XmlElement(name = "VERSION")
            protected Integer version;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getUUID() {
                return uuid;
            }

            public void setUUID(String value) {
                this.uuid = value;
            }

            public String getSERIALNO() {
                return serialno;
            }

            public void setSERIALNO(String value) {
                this.serialno = value;
            }

            public String getWWN() {
                return wwn;
            }

            public void setWWN(String value) {
                this.wwn = value;
            }

            public String getDEVICETEXT() {
                return devicetext;
            }

            public void setDEVICETEXT(String value) {
                this.devicetext = value;
            }

            public String getDESCRIPTION() {
                return description;
            }

            public void setDESCRIPTION(String value) {
                this.description = value;
            }

            public Short getDEVICETYPE() {
                return devicetype;
            }

            public void setDEVICETYPE(Short value) {
                this.devicetype = value;
            }

            public Short getORIGDEVICETYPE() {
                return origdevicetype;
            }

            public void setORIGDEVICETYPE(Short value) {
                this.origdevicetype = value;
            }

            public String getSYMALIAS() {
                return symalias;
            }

            public void setSYMALIAS(String value) {
                this.symalias = value;
            }

            public String getKEYALIAS1() {
                return keyalias1;
            }

            public void setKEYALIAS1(String value) {
                this.keyalias1 = value;
            }

            public String getKEYALIAS2() {
                return keyalias2;
            }

            public void setKEYALIAS2(String value) {
                this.keyalias2 = value;
            }

            // Returns the stored array itself, not a copy.
            public byte[] getDEVICECERT() {
                return devicecert;
            }

            public void setDEVICECERT(byte[] value) {
                this.devicecert = value;
            }

            public Short getDEVICEPENDING() {
                return devicepending;
            }

            public void setDEVICEPENDING(Short value) {
                this.devicepending = value;
            }

            public XMLGregorianCalendar getDEVICEPENDINGDATE() {
                return devicependingdate;
            }

            public void setDEVICEPENDINGDATE(XMLGregorianCalendar value) {
                this.devicependingdate = value;
            }

            public Integer getVERSION() {
                return version;
            }

            public void setVERSION(Integer value) {
                this.version = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_DEVAUDIT table element; its rows are kept in list order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTDEVAUDIT {

        protected List<SKLMDB.KMTDEVAUDIT.Row> row;

        // Lazily creates the row list so that callers can add rows without a null check.
        public List<SKLMDB.KMTDEVAUDIT.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTDEVAUDIT.Row>();
            }
            return this.row;
        }

        // One KMT_DEVAUDIT row. Every column is a String except the two dateTime columns,
        // TIME_STAMP and LAST_UPDATE_TIMESTAMP.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "uuid",
            "devicetypename",
            "dki",
            "keyalias1",
            "keyalias2",
            "kmipclientcertuuid",
            "serialno",
            "volserialno",
            "wwn",
            "extattr",
            "timestamp",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "UUID")
            protected String uuid;
            @XmlElement(name = "DEVICE_TYPE_NAME")
            protected String devicetypename;
            @XmlElement(name = "DKI")
            protected String dki;
            @XmlElement(name = "KEYALIAS1")
            protected String keyalias1;
            @XmlElement(name = "KEYALIAS2")
            protected String keyalias2;
            @XmlElement(name = "KMIP_CLIENT_CERT_UUID")
            protected String kmipclientcertuuid;
            @XmlElement(name = "SERIALNO")
            protected String serialno;
            @XmlElement(name = "VOLSERIALNO")
            protected String volserialno;
            @XmlElement(name = "WWN")
            protected String wwn;
            // EXTATTR is a single string, and any inner structure it has is not parsed here.
            @XmlElement(name = "EXTATTR")
            protected String extattr;
            // The element TIME_STAMP maps to the field timestamp and the getter getTIMESTAMP. It
            // is separate from LAST_UPDATE_TIMESTAMP, which maps to lastupdatetimestamp.
            @XmlElement(name = "TIME_STAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar timestamp;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getUUID() {
                return uuid;
            }

            public void setUUID(String value) {
                this.uuid = value;
            }

            public String getDEVICETYPENAME() {
                return devicetypename;
            }

            public void setDEVICETYPENAME(String value) {
                this.devicetypename = value;
            }

            public String getDKI() {
                return dki;
            }

            public void setDKI(String value) {
                this.dki = value;
            }

            public String getKEYALIAS1() {
                return keyalias1;
            }

            public void setKEYALIAS1(String value) {
                this.keyalias1 = value;
            }

            public String getKEYALIAS2() {
                return keyalias2;
            }

            public void setKEYALIAS2(String value) {
                this.keyalias2 = value;
            }

            public String getKMIPCLIENTCERTUUID() {
                return kmipclientcertuuid;
            }

            public void setKMIPCLIENTCERTUUID(String value) {
                this.kmipclientcertuuid = value;
            }

            public String getSERIALNO() {
                return serialno;
            }

            public void setSERIALNO(String value) {
                this.serialno = value;
            }

            public String getVOLSERIALNO() {
                return volserialno;
            }

            public void setVOLSERIALNO(String value) {
                this.volserialno = value;
            }

            public String getWWN() {
                return wwn;
            }

            public void setWWN(String value) {
                this.wwn = value;
            }

            public String getEXTATTR() {
                return extattr;
            }

            public void setEXTATTR(String value) {
                this.extattr = value;
            }

            public XMLGregorianCalendar getTIMESTAMP() {
                return timestamp;
            }

            public void setTIMESTAMP(XMLGregorianCalendar value) {
                this.timestamp = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_MACHINE table element; its rows are written as row elements.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTMACHINE {

        protected List<SKLMDB.KMTMACHINE.Row> row;

        // Creates the list on first call and returns the same list from then on.
        public List<SKLMDB.KMTMACHINE.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTMACHINE.Row>();
            }
            return this.row;
        }

        // One KMT_MACHINE row: strings for UUID, MACHINEID, MACHINETEXT and DESCRIPTION, Integer
        // FAMILYTYPE and VERSION, and a dateTime timestamp.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "uuid",
            "machineid",
            "machinetext",
            "description",
            "familytype",
            "version",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "UUID")
            protected String uuid;
            @XmlElement(name = "MACHINEID")
            protected String machineid;
            @XmlElement(name = "MACHINETEXT")
            protected String machinetext;
            @XmlElement(name = "DESCRIPTION")
            protected String description;
            // An Integer, so an absent FAMILYTYPE stays null instead of becoming 0.
            @XmlElement(name = "FAMILYTYPE")
            protected Integer familytype;
            @XmlElement(name = "VERSION")
            protected Integer version;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getUUID() {
                return uuid;
            }

            public void setUUID(String value) {
                this.uuid = value;
            }

            public String getMACHINEID() {
                return machineid;
            }

            public void setMACHINEID(String value) {
                this.machineid = value;
            }

            public String getMACHINETEXT() {
                return machinetext;
            }

            public void setMACHINETEXT(String value) {
                this.machinetext = value;
            }

            public String getDESCRIPTION() {
                return description;
            }

            public void setDESCRIPTION(String value) {
                this.description = value;
            }

            public Integer getFAMILYTYPE() {
                return familytype;
            }

            public void setFAMILYTYPE(Integer value) {
                this.familytype = value;
            }

            public Integer getVERSION() {
                return version;
            }

            public void setVERSION(Integer value) {
                this.version = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_MACHINE_DEVICE table element; its rows are kept in list order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTMACHINEDEVICE {

        protected List<SKLMDB.KMTMACHINEDEVICE.Row> row;

        // Never returns null, because the list is created on first use.
        public List<SKLMDB.KMTMACHINEDEVICE.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTMACHINEDEVICE.Row>();
            }
            return this.row;
        }

        // One KMT_MACHINE_DEVICE row. It has no UUID element: MACHINEID and DEVICEID are its
        // identifying strings, and this class does not reject two rows with the same pair.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "machineid",
            "deviceid",
            "pendingauto",
            "pendingdate",
            "version",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "MACHINEID")
            protected String machineid;
            @XmlElement(name = "DEVICEID")
            protected String deviceid;
            // PENDINGAUTO is an Integer and PENDING_DATE is a dateTime; the element name
            // PENDING_DATE has an underscore that the field pendingdate drops.
            @XmlElement(name = "PENDINGAUTO")
            protected Integer pendingauto;
            @XmlElement(name = "PENDING_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar pendingdate;
            @XmlElement(name = "VERSION")
            protected Integer version;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getMACHINEID() {
                return machineid;
            }

            public void setMACHINEID(String value) {
                this.machineid = value;
            }

            public String getDEVICEID() {
                return deviceid;
            }

            public void setDEVICEID(String value) {
                this.deviceid = value;
            }

            public Integer getPENDINGAUTO() {
                return pendingauto;
            }

            public void setPENDINGAUTO(Integer value) {
                this.pendingauto = value;
            }

            public XMLGregorianCalendar getPENDINGDATE() {
                return pendingdate;
            }

            public void setPENDINGDATE(XMLGregorianCalendar value) {
                this.pendingdate = value;
            }

            public Integer getVERSION() {
                return version;
            }

            public void setVERSION(Integer value) {
                this.version = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_LICENSE table element; its rows are kept in list order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTLICENSE {

        protected List<SKLMDB.KMTLICENSE.Row> row;

        // Creates the list lazily so that it is never null.
        public List<SKLMDB.KMTLICENSE.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTLICENSE.Row>();
            }
            return this.row;
        }

        // One KMT_LICENSE row with a Short DEVICETYPE, an Integer COUNT and two dateTime columns,
        // and no UUID column.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "devicetype",
            "count",
            "creationtime",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "DEVICETYPE")
            protected Short devicetype;
            // An Integer, holding up to 2147483647. An absent COUNT stays null, not 0.
            @XmlElement(name = "COUNT")
            protected Integer count;
            @XmlElement(name = "CREATIONTIME")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar creationtime;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public Short getDEVICETYPE() {
                return devicetype;
            }

            public void setDEVICETYPE(Short value) {
                this.devicetype = value;
            }

            public Integer getCOUNT() {
                return count;
            }

            public void setCOUNT(Integer value) {
                this.count = value;
            }

            public XMLGregorianCalendar getCREATIONTIME() {
                return creationtime;
            }

            public void setCREATIONTIME(XMLGregorianCalendar value) {
                this.creationtime = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_GROUP table element; its rows are written as row elements.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTGROUP {

        protected List<SKLMDB.KMTGROUP.Row> row;

        // The first call stores a new ArrayList; later calls return it unchanged.
        public List<SKLMDB.KMTGROUP.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTGROUP.Row>();
            }
            return this.row;
        }

        // One KMT_GROUP row: strings for UUID, GROUPNAME and LASTACTIVEMEMBER, Integer counts and
        // durations, a Short DEVICE_TYPE_ID and three dateTime columns.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "uuid",
            "groupname",
            "grouptype",
            "devicetypeid",
            "keycount",
            "keyunused",
            "lastactivemember",
            "activestateduration",
            "activationdate",
            "initializationdate",
            "version",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "UUID")
            protected String uuid;
            @XmlElement(name = "GROUPNAME")
            protected String groupname;
            @XmlElement(name = "GROUPTYPE")
            protected Integer grouptype;
            @XmlElement(name = "DEVICE_TYPE_ID")
            protected Short devicetypeid;
            // KEYCOUNT and KEYUNUSED are stored independently; nothing here relates one to the
            // other.
            @XmlElement(name = "KEYCOUNT")
            protected Integer keycount;
            @XmlElement(name = "KEYUNUSED")
            protected Integer keyunused;
            @XmlElement(name = "LASTACTIVEMEMBER")
            protected String lastactivemember;
            // An Integer column, passed through without conversion; an absent element stays null.
            @XmlElement(name = "ACTIVESTATEDURATION")
            protected Integer activestateduration;
            @XmlElement(name = "ACTIVATIONDATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar activationdate;
            @XmlElement(name = "INITIALIZATIONDATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar initializationdate;
            @XmlElement(name = "VERSION")
            protected Integer version;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getUUID() {
                return uuid;
            }

            public void setUUID(String value) {
                this.uuid = value;
            }

            public String getGROUPNAME() {
                return groupname;
            }

            public void setGROUPNAME(String value) {
                this.groupname = value;
            }

            public Integer getGROUPTYPE() {
                return grouptype;
            }

            public void setGROUPTYPE(Integer value) {
                this.grouptype = value;
            }

            public Short getDEVICETYPEID() {
                return devicetypeid;
            }

            public void setDEVICETYPEID(Short value) {
                this.devicetypeid = value;
            }

            public Integer getKEYCOUNT() {
                return keycount;
            }

            public void setKEYCOUNT(Integer value) {
                this.keycount = value;
            }

            public Integer getKEYUNUSED() {
                return keyunused;
            }

            public void setKEYUNUSED(Integer value) {
                this.keyunused = value;
            }

            public String getLASTACTIVEMEMBER() {
                return lastactivemember;
            }

            public void setLASTACTIVEMEMBER(String value) {
                this.lastactivemember = value;
            }

            public Integer getACTIVESTATEDURATION() {
                return activestateduration;
            }

            public void setACTIVESTATEDURATION(Integer value) {
                this.activestateduration = value;
            }

            public XMLGregorianCalendar getACTIVATIONDATE() {
                return activationdate;
            }

            public void setACTIVATIONDATE(XMLGregorianCalendar value) {
                this.activationdate = value;
            }

            public XMLGregorianCalendar getINITIALIZATIONDATE() {
                return initializationdate;
            }

            public void setINITIALIZATIONDATE(XMLGregorianCalendar value) {
                this.initializationdate = value;
            }

            public Integer getVERSION() {
                return version;
            }

            public void setVERSION(Integer value) {
                this.version = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_GROUP_MEMBERS table element; its rows are kept in list order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTGROUPMEMBERS {

        protected List<SKLMDB.KMTGROUPMEMBERS.Row> row;

        // Lazily creates the row list and then reuses it.
        public List<SKLMDB.KMTGROUPMEMBERS.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTGROUPMEMBERS.Row>();
            }
            return this.row;
        }

        // One KMT_GROUP_MEMBERS row. Its element names have no underscores (GROUPID, MEMBERID,
        // MEMBERTYPE), while KMT_KEY_GROUP_MEMBERS uses GROUP_ID, MEMBER_ID and MEMBER_TYPE for
        // the same Java field names, so XML of one table does not fill rows of the other.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "groupid",
            "memberid",
            "membertype",
            "memseqno",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "GROUPID")
            protected String groupid;
            @XmlElement(name = "MEMBERID")
            protected String memberid;
            @XmlElement(name = "MEMBERTYPE")
            protected Integer membertype;
            // MEMSEQNO is an Integer; nothing here sorts rows by it or checks it for gaps.
            @XmlElement(name = "MEMSEQNO")
            protected Integer memseqno;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getGROUPID() {
                return groupid;
            }

            public void setGROUPID(String value) {
                this.groupid = value;
            }

            public String getMEMBERID() {
                return memberid;
            }

            public void setMEMBERID(String value) {
                this.memberid = value;
            }

            public Integer getMEMBERTYPE() {
                return membertype;
            }

            public void setMEMBERTYPE(Integer value) {
                this.membertype = value;
            }

            public Integer getMEMSEQNO() {
                return memseqno;
            }

            public void setMEMSEQNO(Integer value) {
                this.memseqno = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_KEY_GROUPS table element; its rows are written in list order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTKEYGROUPS {

        protected List<SKLMDB.KMTKEYGROUPS.Row> row;

        // Creates the list on first use so that callers always get a list back.
        public List<SKLMDB.KMTKEYGROUPS.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTKEYGROUPS.Row>();
            }
            return this.row;
        }

        // One KMT_KEY_GROUPS row: string UUID, NAME, DESCRIPTION and REF_IDENTIFIER, an Integer
        // KEY_GROUP_TYPE and a dateTime timestamp.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "uuid",
            "name",
            "description",
            "keygrouptype",
            "refidentifier",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "UUID")
            protected String uuid;
            @XmlElement(name = "NAME")
            protected String name;
            @XmlElement(name = "DESCRIPTION")
            protected String description;
            // The element KEY_GROUP_TYPE maps to keygrouptype; an absent element leaves it null.
            @XmlElement(name = "KEY_GROUP_TYPE")
            protected Integer keygrouptype;
            @XmlElement(name = "REF_IDENTIFIER")
            protected String refidentifier;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getUUID() {
                return uuid;
            }

            public void setUUID(String value) {
                this.uuid = value;
            }

            public String getNAME() {
                return name;
            }

            public void setNAME(String value) {
                this.name = value;
            }

            public String getDESCRIPTION() {
                return description;
            }

            public void setDESCRIPTION(String value) {
                this.description = value;
            }

            public Integer getKEYGROUPTYPE() {
                return keygrouptype;
            }

            public void setKEYGROUPTYPE(Integer value) {
                this.keygrouptype = value;
            }

            public String getREFIDENTIFIER() {
                return refidentifier;
            }

            public void setREFIDENTIFIER(String value) {
                this.refidentifier = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_KEY_GROUP_MEMBERS table element; its rows are kept in list order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTKEYGROUPMEMBERS {

        protected List<SKLMDB.KMTKEYGROUPMEMBERS.Row> row;

        // Never returns null: it creates the list on the first call.
        public List<SKLMDB.KMTKEYGROUPMEMBERS.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTKEYGROUPMEMBERS.Row>();
            }
            return this.row;
        }

        // One KMT_KEY_GROUP_MEMBERS row, with group id, member id, member type and timestamp. Its
        // Java names match KMT_GROUP_MEMBERS, but its element names use underscores.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "groupid",
            "memberid",
            "membertype",
            "lastupdatetimestamp"
        })
        public static class Row {

            // The element GROUP_ID maps to groupid. In KMT_GROUP_MEMBERS the same field name maps
            // to GROUPID, so the annotation decides which element is read.
            @XmlElement(name = "GROUP_ID")
            protected String groupid;
            @XmlElement(name = "MEMBER_ID")
            protected String memberid;
            @XmlElement(name = "MEMBER_TYPE")
            protected Integer membertype;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getGROUPID() {
                return groupid;
            }

            public void setGROUPID(String value) {
                this.groupid = value;
            }

            public String getMEMBERID() {
                return memberid;
            }

            public void setMEMBERID(String value) {
                this.memberid = value;
            }

            public Integer getMEMBERTYPE() {
                return membertype;
            }

            public void setMEMBERTYPE(Integer value) {
                this.membertype = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_CLIENT table element; its rows are written as row elements.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTCLIENT {

        protected List<SKLMDB.KMTCLIENT.Row> row;

        // Lazily creates the list and returns the same instance on later calls.
        public List<SKLMDB.KMTCLIENT.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTCLIENT.Row>();
            }
            return this.row;
        }

        // One KMT_CLIENT row: mostly strings, with Integer TYPE and PORT, a Short DEV_TYPE_UUID,
        // and spare columns ADD_COL_1 through ADD_COL_5.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "uuid",
            "puuid",
            "name",
            "type",
            "iphostname",
            "port",
            "devtypeuuid",
            "capabilities",
            "mechanisms",
            "cryptousage",
            "info",
            "priemail",
            "priphone",
            "bkupemail",
            "bkupphone",
            "addcol1",
            "addcol2",
            "addcol3",
            "addcol4",
            "addcol5",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "UUID")
            protected String uuid;
            @XmlElement(name = "PUUID")
            protected String puuid;
            @XmlElement(name = "NAME")
            protected String name;
            // TYPE is an Integer here, while in KMT_OBJECT and KMT_KEY it is a String, so code
            // that copies TYPE between these tables needs a conversion.
            @XmlElement(name = "TYPE")
            protected Integer type;
            @XmlElement(name = "IP_HOSTNAME")
            protected String iphostname;
            // An Integer with no range check in the mapping, so a value above 65535 is stored as
            // given.
            @XmlElement(name = "PORT")
            protected Integer port;
            // A Short despite the UUID in its element name, so its value must fit -32768 through
            // 32767.
            @XmlElement(name = "DEV_TYPE_UUID")
            protected Short devtypeuuid;
            @XmlElement(name = "CAPABILITIES")
            protected String capabilities;
            @XmlElement(name = "MECHANISMS")
            protected String mechanisms;
            @XmlElement(name = "CRYPTO_USAGE")
            protected String cryptousage;
            @XmlElement(name = "INFO")
            protected String info;
            @XmlElement(name = "PRI_EMAIL")
            protected String priemail;
            @XmlElement(name = "PRI_PHONE")
            protected String priphone;
            @XmlElement(name = "BKUP_EMAIL")
            protected String bkupemail;
            @XmlElement(name = "BKUP_PHONE")
            protected String bkupphone;
            // The elements ADD_COL_1 to ADD_COL_5 map to addcol1 to addcol5, with the underscores
            // before the digits dropped.
            @XmlElement(name = "ADD_COL_1")
            protected String addcol1;
            @XmlElement(name = "ADD_COL_2")
            protected String addcol2;
            @XmlElement(name = "ADD_COL_3")
            protected String addcol3;
            @XmlElement(name = "ADD_COL_4")
            protected String addcol4;
            @XmlElement(name = "ADD_COL_5")
            protected String addcol5;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getUUID() {
                return uuid;
            }

            public void setUUID(String value) {
                this.uuid = value;
            }

            public String getPUUID() {
                return puuid;
            }

            public void setPUUID(String value) {
                this.puuid = value;
            }

            public String getNAME() {
                return name;
            }

            public void setNAME(String value) {
                this.name = value;
            }

            public Integer getTYPE() {
                return type;
            }

            public void setTYPE(Integer value) {
                this.type = value;
            }

            public String getIPHOSTNAME() {
                return iphostname;
            }

            public void setIPHOSTNAME(String value) {
                this.iphostname = value;
            }

            public Integer getPORT() {
                return port;
            }

            public void setPORT(Integer value) {
                this.port = value;
            }

            public Short getDEVTYPEUUID() {
                return devtypeuuid;
            }

            public void setDEVTYPEUUID(Short value) {
                this.devtypeuuid = value;
            }

            public String getCAPABILITIES() {
                return capabilities;
            }

            public void setCAPABILITIES(String value) {
                this.capabilities = value;
            }

            public String getMECHANISMS() {
                return mechanisms;
            }

            public void setMECHANISMS(String value) {
                this.mechanisms = value;
            }

            public String getCRYPTOUSAGE() {
                return cryptousage;
            }

            public void setCRYPTOUSAGE(String value) {
                this.cryptousage = value;
            }

            public String getINFO() {
                return info;
            }

            public void setINFO(String value) {
                this.info = value;
            }

            public String getPRIEMAIL() {
                return priemail;
            }

            public void setPRIEMAIL(String value) {
                this.priemail = value;
            }

            public String getPRIPHONE() {
                return priphone;
            }

            public void setPRIPHONE(String value) {
                this.priphone = value;
            }

            public String getBKUPEMAIL() {
                return bkupemail;
            }

            public void setBKUPEMAIL(String value) {
                this.bkupemail = value;
            }

            public String getBKUPPHONE() {
                return bkupphone;
            }

            public void setBKUPPHONE(String value) {
                this.bkupphone = value;
            }

            public String getADDCOL1() {
                return addcol1;
            }

            public void setADDCOL1(String value) {
                this.addcol1 = value;
            }

            public String getADDCOL2() {
                return addcol2;
            }

            public void setADDCOL2(String value) {
                this.addcol2 = value;
            }

            public String getADDCOL3() {
                return addcol3;
            }

            public void setADDCOL3(String value) {
                this.addcol3 = value;
            }

            public String getADDCOL4() {
                return addcol4;
            }

            public void setADDCOL4(String value) {
                this.addcol4 = value;
            }

            public String getADDCOL5() {
                return addcol5;
            }

            public void setADDCOL5(String value) {
                this.addcol5 = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_CLIENT_KEY_CERT_LIST table element; its rows are kept in list order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTCLIENTKEYCERTLIST {

        protected List<SKLMDB.KMTCLIENTKEYCERTLIST.Row> row;

        // Creates the list on first call so that callers never see null.
        public List<SKLMDB.KMTCLIENTKEYCERTLIST.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTCLIENTKEYCERTLIST.Row>();
            }
            return this.row;
        }

        // One row pairing CLIENT_UUID with KEYCERT_UUID, plus a binary hash, two spare string
        // columns and a timestamp.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "clientuuid",
            "keycertuuid",
            "keycerthash",
            "addcol1",
            "addcol2",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "CLIENT_UUID")
            protected String clientuuid;
            @XmlElement(name = "KEYCERT_UUID")
            protected String keycertuuid;
            // A byte[] carried as base64 text. The getter returns this array itself, not a copy.
            @XmlElement(name = "KEYCERT_HASH")
            protected byte[] keycerthash;
            @XmlElement(name = "ADD_COL_1")
            protected String addcol1;
            @XmlElement(name = "ADD_COL_2")
            protected String addcol2;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getCLIENTUUID() {
                return clientuuid;
            }

            public void setCLIENTUUID(String value) {
                this.clientuuid = value;
            }

            public String getKEYCERTUUID() {
                return keycertuuid;
            }

            public void setKEYCERTUUID(String value) {
                this.keycertuuid = value;
            }

            public byte[] getKEYCERTHASH() {
                return keycerthash;
            }

            public void setKEYCERTHASH(byte[] value) {
                this.keycerthash = value;
            }

            public String getADDCOL1() {
                return addcol1;
            }

            public void setADDCOL1(String value) {
                this.addcol1 = value;
            }

            public String getADDCOL2() {
                return addcol2;
            }

            public void setADDCOL2(String value) {
                this.addcol2 = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_OBJECT table element; its rows are written as row elements.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTOBJECT {

        protected List<SKLMDB.KMTOBJECT.Row> row;

        // Lazily creates the row list.
        public List<SKLMDB.KMTOBJECT.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTOBJECT.Row>();
            }
            return this.row;
        }

        // One KMT_OBJECT row: all strings apart from the dateTime LAST_UPDATE_TIMESTAMP, including
        // five spare ADD_COL columns.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "uuid",
            "puuid",
            "name",
            "type",
            "typetable",
            "addcol1",
            "addcol2",
            "addcol3",
            "addcol4",
            "addcol5",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "UUID")
            protected String uuid;
            @XmlElement(name = "PUUID")
            protected String puuid;
            @XmlElement(name = "NAME")
            protected String name;
            // TYPE is a String here, unlike the Integer TYPE of KMT_CLIENT.
            @XmlElement(name = "TYPE")
            protected String type;
            // The element TYPE_TABLE maps to typetable; its value is kept as a plain string.
            @XmlElement(name = "TYPE_TABLE")
            protected String typetable;
            @XmlElement(name = "ADD_COL_1")
            protected String addcol1;
            @XmlElement(name = "ADD_COL_2")
            protected String addcol2;
            @XmlElement(name = "ADD_COL_3")
            protected String addcol3;
            @XmlElement(name = "ADD_COL_4")
            protected String addcol4;
            @XmlElement(name = "ADD_COL_5")
            protected String addcol5;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getUUID() {
                return uuid;
            }

            public void setUUID(String value) {
                this.uuid = value;
            }

            public String getPUUID() {
                return puuid;
            }

            public void setPUUID(String value) {
                this.puuid = value;
            }

            public String getNAME() {
                return name;
            }

            public void setNAME(String value) {
                this.name = value;
            }

            public String getTYPE() {
                return type;
            }

            public void setTYPE(String value) {
                this.type = value;
            }

            public String getTYPETABLE() {
                return typetable;
            }

            public void setTYPETABLE(String value) {
                this.typetable = value;
            }

            public String getADDCOL1() {
                return addcol1;
            }

            public void setADDCOL1(String value) {
                this.addcol1 = value;
            }

            public String getADDCOL2() {
                return addcol2;
            }

            public void setADDCOL2(String value) {
                this.addcol2 = value;
            }

            public String getADDCOL3() {
                return addcol3;
            }

            public void setADDCOL3(String value) {
                this.addcol3 = value;
            }

            public String getADDCOL4() {
                return addcol4;
            }

            public void setADDCOL4(String value) {
                this.addcol4 = value;
            }

            public String getADDCOL5() {
                return addcol5;
            }

            public void setADDCOL5(String value) {
                this.addcol5 = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_OBJECT_CLIENT_RN table element; its rows are kept in list order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTOBJECTCLIENTRN {

        protected List<SKLMDB.KMTOBJECTCLIENTRN.Row> row;

        // Never returns null: the list is created on the first call.
        public List<SKLMDB.KMTOBJECTCLIENTRN.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTOBJECTCLIENTRN.Row>();
            }
            return this.row;
        }

        // One row with only two string columns, OBJECT_UUID and CLIENT_UUID, and no timestamp.
        // Duplicate pairs are kept as separate rows.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "objectuuid",
            "clientuuid"
        })
        public static class Row {

            @XmlElement(name = "OBJECT_UUID")
            protected String objectuuid;
            @XmlElement(name = "CLIENT_UUID")
            protected String clientuuid;

            public String getOBJECTUUID() {
                return objectuuid;
            }

            public void setOBJECTUUID(String value) {
                this.objectuuid = value;
            }

            public String getCLIENTUUID() {
                return clientuuid;
            }

            public void setCLIENTUUID(String value) {
                this.clientuuid = value;
            }

        }

    }

    // Wrapper for the KMT_KMIP_CLIENT_ENCRYPT_DECRYPT table element; its rows are kept in list
    // order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTKMIPCLIENTENCRYPTDECRYPT {

        protected List<SKLMDB.KMTKMIPCLIENTENCRYPTDECRYPT.Row> row;

        // Creates the list on first use and then returns it unchanged.
        public List<SKLMDB.KMTKMIPCLIENTENCRYPTDECRYPT.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTKMIPCLIENTENCRYPTDECRYPT.Row>();
            }
            return this.row;
        }

        // One row holding string KEY_UUID and CLIENT_UUID, Integer OPERATION and IV_FLAG, and a
        // dateTime timestamp.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "keyuuid",
            "clientuuid",
            "operation",
            "ivflag",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "KEY_UUID")
            protected String keyuuid;
            @XmlElement(name = "CLIENT_UUID")
            protected String clientuuid;
            // OPERATION and IV_FLAG are Integer codes passed through as numbers; no mapping of
            // their values happens here.
            @XmlElement(name = "OPERATION")
            protected Integer operation;
            @XmlElement(name = "IV_FLAG")
            protected Integer ivflag;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getKEYUUID() {
                return keyuuid;
            }

            public void setKEYUUID(String value) {
                this.keyuuid = value;
            }

            public String getCLIENTUUID() {
                return clientuuid;
            }

            public void setCLIENTUUID(String value) {
                this.clientuuid = value;
            }

            public Integer getOPERATION() {
                return operation;
            }

            public void setOPERATION(Integer value) {
                this.operation = value;
            }

            public Integer getIVFLAG() {
                return ivflag;
            }

            public void setIVFLAG(Integer value) {
                this.ivflag = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_ALIAS_HANDLE table element; its rows are written as row elements.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTALIASHANDLE {

        protected List<SKLMDB.KMTALIASHANDLE.Row> row;

        // Lazily creates the row list.
        public List<SKLMDB.KMTALIASHANDLE.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTALIASHANDLE.Row>();
            }
            return this.row;
        }

        // One KMT_ALIAS_HANDLE row: three strings and a Long, with no timestamp column.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "handleid",
            "prefix",
            "instanceid",
            "counteroffset"
        })
        public static class Row {

            @XmlElement(name = "HANDLE_ID")
            protected String handleid;
            @XmlElement(name = "PREFIX")
            protected String prefix;
            @XmlElement(name = "INSTANCE_ID")
            protected String instanceid;
            // Long maps to xs:long, so values beyond the int range, such as 3000000000, are held
            // without overflow.
            @XmlElement(name = "COUNTER_OFFSET")
            protected Long counteroffset;

            public String getHANDLEID() {
                return handleid;
            }

            public void setHANDLEID(String value) {
                this.handleid = value;
            }

            public String getPREFIX() {
                return prefix;
            }

            public void setPREFIX(String value) {
                this.prefix = value;
            }

            public String getINSTANCEID() {
                return instanceid;
            }

            public void setINSTANCEID(String value) {
                this.instanceid = value;
            }

            public Long getCOUNTEROFFSET() {
                return counteroffset;
            }

            public void setCOUNTEROFFSET(Long value) {
                this.counteroffset = value;
            }

        }

    }

    // Wrapper for the KMT_CFGT_INSTDETAILS table element; its rows are kept in list order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTCFGTINSTDETAILS {

        protected List<SKLMDB.KMTCFGTINSTDETAILS.Row> row;

        // Creates the list on first call and then reuses it.
        public List<SKLMDB.KMTCFGTINSTDETAILS.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTCFGTINSTDETAILS.Row>();
            }
            return this.row;
        }

        // One row holding a string INSTANCEID, a Long INPUTSEED and a dateTime GENERATEDTIME.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "instanceid",
            "inputseed",
            "generatedtime"
        })
        public static class Row {

            @XmlElement(name = "INSTANCEID")
            protected String instanceid;
            // A Long column, written as plain decimal digits in the XML.
            @XmlElement(name = "INPUTSEED")
            protected Long inputseed;
            @XmlElement(name = "GENERATEDTIME")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar generatedtime;

            public String getINSTANCEID() {
                return instanceid;
            }

            public void setINSTANCEID(String value) {
                this.instanceid = value;
            }

            public Long getINPUTSEED() {
                return inputseed;
            }

            public void setINPUTSEED(Long value) {
                this.inputseed = value;
            }

            public XMLGregorianCalendar getGENERATEDTIME() {
                return generatedtime;
            }

            public void setGENERATEDTIME(XMLGregorianCalendar value) {
                this.generatedtime = value;
            }

        }

    }

    // Wrapper for the KMT_KMIP_OBJECT_SECRET_DATA table element; its rows are written as row
    // elements.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTKMIPOBJECTSECRETDATA {

        protected List<SKLMDB.KMTKMIPOBJECTSECRETDATA.Row> row;

        // Never returns null, because the list is created lazily.
        public List<SKLMDB.KMTKMIPOBJECTSECRETDATA.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTKMIPOBJECTSECRETDATA.Row>();
            }
            return this.row;
        }

        // One KMT_KMIP_OBJECT_SECRET_DATA row. Compared with KMT_KEY, TYPE is an Integer, the size
        // column is CRYPTO_LENGTH, and the archive column is ARCHIVE_DATE rather than ARCHIVETIME.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "uuid",
            "type",
            "alias",
            "keystoreuuid",
            "format",
            "state",
            "prevstate",
            "pending",
            "keypassword",
            "version",
            "owner",
            "leasetime",
            "algorithm",
            "cryptolength",
            "contactinfo",
            "operationalpolicy",
            "cryptousage",
            "revokereasoncode",
            "revokereasonmessage",
            "usagetotal",
            "usagevalue",
            "usagelimittype",
            "activationdate",
            "archivedate",
            "compromisedate",
            "initialdate",
            "destroydate",
            "deactivationdate",
            "lastchangeddate",
            "compromiseoccurrencedate",
            "processstartdate",
            "protectstopdate",
            "originalcreationdate"
        })
        public static class Row {

            @XmlElement(name = "UUID")
            protected String uuid;
            // An Integer here, while KMT_KEY uses a String TYPE. The two are not interchangeable.
            @XmlElement(name = "TYPE")
            protected Integer type;
            @XmlElement(name = "ALIAS")
            protected String alias;
            @XmlElement(name = "KEYSTORE_UUID")
            protected String keystoreuuid;
            @XmlElement(name = "FORMAT")
            protected Integer format;
            @XmlElement(name = "STATE")
            protected Integer state;
            @XmlElement(name = "PREVSTATE")
            protected Integer prevstate;
            @XmlElement(name = "PENDING")
            protected Integer pending;
            @XmlElement(name = "KEYPASSWORD")
            protected String keypassword;
            @XmlElement(name = "VERSION")
            protected Integer version;
            @XmlElement(name = "OWNER")
            protected String owner;
            @XmlElement(name = "LEASE_TIME")
            protected Integer leasetime;
            @XmlElement(name = "ALGORITHM")
            protected String algorithm;
            // The element CRYPTO_LENGTH maps to cryptolength. It is not the LENGTH element used by
            // KMT_KEY and KMT_CERT.
            @XmlElement(name = "CRYPTO_LENGTH")
            protected Integer cryptolength;
            @XmlElement(name = "CONTACT_INFO")
            protected String contactinfo;
            @XmlElement(name = "OPERATIONAL_POLICY")
            protected String operationalpolicy;
            @XmlElement(name = "CRYPTO_USAGE")
            protected String cryptousage;
            @XmlElement(name = "REVOKE_REASON_CODE")
            protected Integer revokereasoncode;
            @XmlElement(name = "REVOKE_REASON_MESSAGE")
            protected String revokereasonmessage;
            // USAGE_TOTAL comes before USAGE_VALUE in this propOrder, which is the reverse of
            // KMT_KEY, so their elements are written in that order.
            @XmlElement(name = "USAGE_TOTAL")
            protected BigDecimal usagetotal;
            @XmlElement(name = "USAGE_VALUE")
            protected BigDecimal usagevalue;
            @XmlElement(name = "USAGE_LIMIT_TYPE")
            protected Integer usagelimittype;
            @XmlElement(name = "ACTIVATIONDATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar activationdate;
            // The element ARCHIVE_DATE maps to archivedate; KMT_KEY uses ARCHIVETIME for its
            // archive column.
            @XmlElement(name = "ARCHIVE_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar archivedate;
            @XmlElement(name = "COMPROMISEDATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar compromisedate;
            // INITIAL_DATE and DEACTIVATION_DATE appear in the KMIP object tables but not in
            // KMT_KEY.
            @XmlElement(name = "INITIAL_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar initialdate;
            @XmlElement(name = "DESTROYDATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar destroydate;
            @XmlElement(name = "DEACTIVATION_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar deactivationdate;
            @XmlElement(name = "LAST_CHANGED_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastchangeddate;
            @XmlElement(name = "COMPROMISE_OCCURRENCE_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar compromiseoccurrencedate;
            @XmlElement(name = "PROCESS_START_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar processstartdate;
            @XmlElement(name = "PROTECT_STOP_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar protectstopdate;
            @XmlElement(name = "ORIGINAL_CREATION_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar originalcreationdate;

            public String getUUID() {
                return uuid;
            }

            public void setUUID(String value) {
                this.uuid = value;
            }

            public Integer getTYPE() {
                return type;
            }

            public void setTYPE(Integer value) {
                this.type = value;
            }

            public String getALIAS() {
                return alias;
            }

            public void setALIAS(String value) {
                this.alias = value;
            }

            public String getKEYSTOREUUID() {
                return keystoreuuid;
            }

            public void setKEYSTOREUUID(String value) {
                this.keystoreuuid = value;
            }

            public Integer getFORMAT() {
                return format;
            }

            public void setFORMAT(Integer value) {
                this.format = value;
            }

            public Integer getSTATE() {
                return state;
            }

            public void setSTATE(Integer value) {
                this.state = value;
            }

            public Integer getPREVSTATE() {
                return prevstate;
            }

            public void setPREVSTATE(Integer value) {
                this.prevstate = value;
            }

            public Integer getPENDING() {
                return pending;
            }

            public void setPENDING(Integer value) {
                this.pending = value;
            }

            public String getKEYPASSWORD() {
                return keypassword;
            }

            public void setKEYPASSWORD(String value) {
                this.keypassword = value;
            }

            public Integer getVERSION() {
                return version;
            }

            public void setVERSION(Integer value) {
                this.version = value;
            }

            public String getOWNER() {
                return owner;
            }

            public void setOWNER(String value) {
                this.owner = value;
            }

            public Integer getLEASETIME() {
                return leasetime;
            }

            public void setLEASETIME(Integer value) {
                this.leasetime = value;
            }

            public String getALGORITHM() {
                return algorithm;
            }

            public void setALGORITHM(String value) {
                this.algorithm = value;
            }

            public Integer getCRYPTOLENGTH() {
                return cryptolength;
            }

            public void setCRYPTOLENGTH(Integer value) {
                this.cryptolength = value;
            }

            public String getCONTACTINFO() {
                return contactinfo;
            }

            public void setCONTACTINFO(String value) {
                this.contactinfo = value;
            }

            public String getOPERATIONALPOLICY() {
                return operationalpolicy;
            }

            public void setOPERATIONALPOLICY(String value) {
                this.operationalpolicy = value;
            }

            public String getCRYPTOUSAGE() {
                return cryptousage;
            }

            public void setCRYPTOUSAGE(String value) {
                this.cryptousage = value;
            }

            public Integer getREVOKEREASONCODE() {
                return revokereasoncode;
            }

            public void setREVOKEREASONCODE(Integer value) {
                this.revokereasoncode = value;
            }

            public String getREVOKEREASONMESSAGE() {
                return revokereasonmessage;
            }

            public void setREVOKEREASONMESSAGE(String value) {
                this.revokereasonmessage = value;
            }

            public BigDecimal getUSAGETOTAL() {
                return usagetotal;
            }

            public void setUSAGETOTAL(BigDecimal value) {
                this.usagetotal = value;
            }

            public BigDecimal getUSAGEVALUE() {
                return usagevalue;
            }

            public void setUSAGEVALUE(BigDecimal value) {
                this.usagevalue = value;
            }

            public Integer getUSAGELIMITTYPE() {
                return usagelimittype;
            }

            public void setUSAGELIMITTYPE(Integer value) {
                this.usagelimittype = value;
            }

            public XMLGregorianCalendar getACTIVATIONDATE() {
                return activationdate;
            }

            public void setACTIVATIONDATE(XMLGregorianCalendar value) {
                this.activationdate = value;
            }

            public XMLGregorianCalendar getARCHIVEDATE() {
                return archivedate;
            }

            public void setARCHIVEDATE(XMLGregorianCalendar value) {
                this.archivedate = value;
            }

            public XMLGregorianCalendar getCOMPROMISEDATE() {
                return compromisedate;
            }

            public void setCOMPROMISEDATE(XMLGregorianCalendar value) {
                this.compromisedate = value;
            }

            public XMLGregorianCalendar getINITIALDATE() {
                return initialdate;
            }

            public void setINITIALDATE(XMLGregorianCalendar value) {
                this.initialdate = value;
            }

            public XMLGregorianCalendar getDESTROYDATE() {
                return destroydate;
            }

            public void setDESTROYDATE(XMLGregorianCalendar value) {
                this.destroydate = value;
            }

            public XMLGregorianCalendar getDEACTIVATIONDATE() {
                return deactivationdate;
            }

            public void setDEACTIVATIONDATE(XMLGregorianCalendar value) {
                this.deactivationdate = value;
            }

            public XMLGregorianCalendar getLASTCHANGEDDATE() {
                return lastchangeddate;
            }

            public void setLASTCHANGEDDATE(XMLGregorianCalendar value) {
                this.lastchangeddate = value;
            }

            public XMLGregorianCalendar getCOMPROMISEOCCURRENCEDATE() {
                return compromiseoccurrencedate;
            }

            public void setCOMPROMISEOCCURRENCEDATE(XMLGregorianCalendar value) {
                this.compromiseoccurrencedate = value;
            }

            public XMLGregorianCalendar getPROCESSSTARTDATE() {
                return processstartdate;
            }

            public void setPROCESSSTARTDATE(XMLGregorianCalendar value) {
                this.processstartdate = value;
            }

            public XMLGregorianCalendar getPROTECTSTOPDATE() {
                return protectstopdate;
            }

            public void setPROTECTSTOPDATE(XMLGregorianCalendar value) {
                this.protectstopdate = value;
            }

            public XMLGregorianCalendar getORIGINALCREATIONDATE() {
                return originalcreationdate;
            }

            public void setORIGINALCREATIONDATE(XMLGregorianCalendar value) {
                this.originalcreationdate = value;
            }

        }

    }

    // Wrapper for the KMT_KMIP_OBJECT_OPAQUE table element; its rows are kept in list order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTKMIPOBJECTOPAQUE {

        protected List<SKLMDB.KMTKMIPOBJECTOPAQUE.Row> row;

        // Creates the list on first call so that it is never null.
        public List<SKLMDB.KMTKMIPOBJECTOPAQUE.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTKMIPOBJECTOPAQUE.Row>();
            }
            return this.row;
        }

        // One opaque-object row. It follows the secret-data columns but has no alias, key store or
        // key password, and adds OPAQUE_DATA_TYPE, DATA and LARGE_DATA.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "uuid",
            "opaquedatatype",
            "version",
            "data",
            "largedata",
            "state",
            "prevstate",
            "pending",
            "owner",
            "leasetime",
            "algorithm",
            "cryptolength",
            "contactinfo",
            "operationalpolicy",
            "cryptousage",
            "revokereasoncode",
            "revokereasonmessage",
            "usagetotal",
            "usagevalue",
            "usagelimittype",
            "activationdate",
            "archivedate",
            "compromisedate",
            "initialdate",
            "destroydate",
            "deactivationdate",
            "lastchangeddate",
            "compromiseoccurrencedate",
            "processstartdate",
            "protectstopdate",
            "originalcreationdate"
        })
        public static class Row {

            @XmlElement(name = "UUID")
            protected String uuid;
            @XmlElement(name = "OPAQUE_DATA_TYPE")
            protected Integer opaquedatatype;
            @XmlElement(name = "VERSION")
            protected Integer version;
            // DATA and LARGE_DATA are separate byte[] columns, both base64 in the XML. JAXB builds
            // each whole array in memory.
            @XmlElement(name = "DATA")
            protected byte[] data;
            @XmlElement(name = "LARGE_DATA")
            protected byte[] largedata;
            @XmlElement(name = "STATE")
            protected Integer state;
            @XmlElement(name = "PREVSTATE")
            protected Integer prevstate;
            @XmlElement(name = "PENDING")
            protected Integer pending;
            @XmlElement(name = "OWNER")
            protected String owner;
            @XmlElement(name = "LEASE_TIME")
            protected Integer leasetime;
            @XmlElement(name = "ALGORITHM")
            protected String algorithm;
            @XmlElement(name = "CRYPTO_LENGTH")
            protected Integer cryptolength;
            @XmlElement(name = "CONTACT_INFO")
            protected String contactinfo;
            @XmlElement(name = "OPERATIONAL_POLICY")
            protected String operationalpolicy;
            @XmlElement(name = "CRYPTO_USAGE")
            protected String cryptousage;
            @XmlElement(name = "REVOKE_REASON_CODE")
            protected Integer revokereasoncode;
            @XmlElement(name = "REVOKE_REASON_MESSAGE")
            protected String revokereasonmessage;
            @XmlElement(name = "USAGE_TOTAL")
            protected BigDecimal usagetotal;
            @XmlElement(name = "USAGE_VALUE")
            protected BigDecimal usagevalue;
            @XmlElement(name = "USAGE_LIMIT_TYPE")
            protected Integer usagelimittype;
            @XmlElement(name = "ACTIVATIONDATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar activationdate;
            @XmlElement(name = "ARCHIVE_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar archivedate;
            @XmlElement(name = "COMPROMISEDATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar compromisedate;
            @XmlElement(name = "INITIAL_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar initialdate;
            @XmlElement(name = "DESTROYDATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar destroydate;
            @XmlElement(name = "DEACTIVATION_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar deactivationdate;
            @XmlElement(name = "LAST_CHANGED_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastchangeddate;
            @XmlElement(name = "COMPROMISE_OCCURRENCE_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar compromiseoccurrencedate;
            @XmlElement(name = "PROCESS_START_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar processstartdate;
            @XmlElement(name = "PROTECT_STOP_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar protectstopdate;
            @XmlElement(name = "ORIGINAL_CREATION_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar originalcreationdate;

            public String getUUID() {
                return uuid;
            }

            public void setUUID(String value) {
                this.uuid = value;
            }

            public Integer getOPAQUEDATATYPE() {
                return opaquedatatype;
            }

            public void setOPAQUEDATATYPE(Integer value) {
                this.opaquedatatype = value;
            }

            public Integer getVERSION() {
                return version;
            }

            public void setVERSION(Integer value) {
                this.version = value;
            }

            public byte[] getDATA() {
                return data;
            }

            public void setDATA(byte[] value) {
                this.data = value;
            }

            // Returns the stored array itself, so changes to its bytes show in the row.
            public byte[] getLARGEDATA() {
                return largedata;
            }

            public void setLARGEDATA(byte[] value) {
                this.largedata = value;
            }

            public Integer getSTATE() {
                return state;
            }

            public void setSTATE(Integer value) {
                this.state = value;
            }

            public Integer getPREVSTATE() {
                return prevstate;
            }

            public void setPREVSTATE(Integer value) {
                this.prevstate = value;
            }

            public Integer getPENDING() {
                return pending;
            }

            public void setPENDING(Integer value) {
                this.pending = value;
            }

            public String getOWNER() {
                return owner;
            }

            public void setOWNER(String value) {
                this.owner = value;
            }

            public Integer getLEASETIME() {
                return leasetime;
            }

            public void setLEASETIME(Integer value) {
                this.leasetime = value;
            }

            public String getALGORITHM() {
                return algorithm;
            }

            public void setALGORITHM(String value) {
                this.algorithm = value;
            }

            public Integer getCRYPTOLENGTH() {
                return cryptolength;
            }

            public void setCRYPTOLENGTH(Integer value) {
                this.cryptolength = value;
            }

            public String getCONTACTINFO() {
                return contactinfo;
            }

            public void setCONTACTINFO(String value) {
                this.contactinfo = value;
            }

            public String getOPERATIONALPOLICY() {
                return operationalpolicy;
            }

            public void setOPERATIONALPOLICY(String value) {
                this.operationalpolicy = value;
            }

            public String getCRYPTOUSAGE() {
                return cryptousage;
            }

            public void setCRYPTOUSAGE(String value) {
                this.cryptousage = value;
            }

            public Integer getREVOKEREASONCODE() {
                return revokereasoncode;
            }

            public void setREVOKEREASONCODE(Integer value) {
                this.revokereasoncode = value;
            }

            public String getREVOKEREASONMESSAGE() {
                return revokereasonmessage;
            }

            public void setREVOKEREASONMESSAGE(String value) {
                this.revokereasonmessage = value;
            }

            public BigDecimal getUSAGETOTAL() {
                return usagetotal;
            }

            public void setUSAGETOTAL(BigDecimal value) {
                this.usagetotal = value;
            }

            public BigDecimal getUSAGEVALUE() {
                return usagevalue;
            }

            public void setUSAGEVALUE(BigDecimal value) {
                this.usagevalue = value;
            }

            public Integer getUSAGELIMITTYPE() {
                return usagelimittype;
            }

            public void setUSAGELIMITTYPE(Integer value) {
                this.usagelimittype = value;
            }

            public XMLGregorianCalendar getACTIVATIONDATE() {
                return activationdate;
            }

            public void setACTIVATIONDATE(XMLGregorianCalendar value) {
                this.activationdate = value;
            }

            public XMLGregorianCalendar getARCHIVEDATE() {
                return archivedate;
            }

            public void setARCHIVEDATE(XMLGregorianCalendar value) {
                this.archivedate = value;
            }

            public XMLGregorianCalendar getCOMPROMISEDATE() {
                return compromisedate;
            }

            public void setCOMPROMISEDATE(XMLGregorianCalendar value) {
                this.compromisedate = value;
            }

            public XMLGregorianCalendar getINITIALDATE() {
                return initialdate;
            }

            public void setINITIALDATE(XMLGregorianCalendar value) {
                this.initialdate = value;
            }

            public XMLGregorianCalendar getDESTROYDATE() {
                return destroydate;
            }

            public void setDESTROYDATE(XMLGregorianCalendar value) {
                this.destroydate = value;
            }

            public XMLGregorianCalendar getDEACTIVATIONDATE() {
                return deactivationdate;
            }

            public void setDEACTIVATIONDATE(XMLGregorianCalendar value) {
                this.deactivationdate = value;
            }

            public XMLGregorianCalendar getLASTCHANGEDDATE() {
                return lastchangeddate;
            }

            public void setLASTCHANGEDDATE(XMLGregorianCalendar value) {
                this.lastchangeddate = value;
            }

            public XMLGregorianCalendar getCOMPROMISEOCCURRENCEDATE() {
                return compromiseoccurrencedate;
            }

            public void setCOMPROMISEOCCURRENCEDATE(XMLGregorianCalendar value) {
                this.compromiseoccurrencedate = value;
            }

            public XMLGregorianCalendar getPROCESSSTARTDATE() {
                return processstartdate;
            }

            public void setPROCESSSTARTDATE(XMLGregorianCalendar value) {
                this.processstartdate = value;
            }

            public XMLGregorianCalendar getPROTECTSTOPDATE() {
                return protectstopdate;
            }

            public void setPROTECTSTOPDATE(XMLGregorianCalendar value) {
                this.protectstopdate = value;
            }

            public XMLGregorianCalendar getORIGINALCREATIONDATE() {
                return originalcreationdate;
            }

            public void setORIGINALCREATIONDATE(XMLGregorianCalendar value) {
                this.originalcreationdate = value;
            }

        }

    }

    // Wrapper for the KMT_KMIP_OBJECT_TEMPLATE table element; its rows are written as row
    // elements.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTKMIPOBJECTTEMPLATE {

        protected List<SKLMDB.KMTKMIPOBJECTTEMPLATE.Row> row;

        // Lazily creates the row list and returns the same one afterwards.
        public List<SKLMDB.KMTKMIPOBJECTTEMPLATE.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTKMIPOBJECTTEMPLATE.Row>();
            }
            return this.row;
        }

        // One template row holding the shared lifecycle, usage and date columns plus BODY_UUID,
        // with no data column of its own.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "uuid",
            "owner",
            "version",
            "bodyuuid",
            "state",
            "prevstate",
            "pending",
            "leasetime",
            "algorithm",
            "cryptolength",
            "contactinfo",
            "operationalpolicy",
            "cryptousage",
            "revokereasoncode",
            "revokereasonmessage",
            "usagetotal",
            "usagevalue",
            "usagelimittype",
            "activationdate",
            "archivedate",
            "compromisedate",
            "initialdate",
            "destroydate",
            "deactivationdate",
            "lastchangeddate",
            "compromiseoccurrencedate",
            "processstartdate",
            "protectstopdate",
            "originalcreationdate"
        })
        public static class Row {

            @XmlElement(name = "UUID")
            protected String uuid;
            @XmlElement(name = "OWNER")
            protected String owner;
            @XmlElement(name = "VERSION")
            protected Integer version;
            // The element BODY_UUID maps to bodyuuid and is stored as a plain string.
            @XmlElement(name = "BODY_UUID")
            protected String bodyuuid;
            @XmlElement(name = "STATE")
            protected Integer state;
            @XmlElement(name = "PREVSTATE")
            protected Integer prevstate;
            @XmlElement(name = "PENDING")
            protected Integer pending;
            @XmlElement(name = "LEASE_TIME")
            protected Integer leasetime;
            @XmlElement(name = "ALGORITHM")
            protected String algorithm;
            @XmlElement(name = "CRYPTO_LENGTH")
            protected Integer cryptolength;
            @XmlElement(name = "CONTACT_INFO")
            protected String contactinfo;
            @XmlElement(name = "OPERATIONAL_POLICY")
            protected String operationalpolicy;
            @XmlElement(name = "CRYPTO_USAGE")
            protected String cryptousage;
            @XmlElement(name = "REVOKE_REASON_CODE")
            protected Integer revokereasoncode;
            @XmlElement(name = "REVOKE_REASON_MESSAGE")
            protected String revokereasonmessage;
            @XmlElement(name = "USAGE_TOTAL")
            protected BigDecimal usagetotal;
            @XmlElement(name = "USAGE_VALUE")
            protected BigDecimal usagevalue;
            @XmlElement(name = "USAGE_LIMIT_TYPE")
            protected Integer usagelimittype;
            @XmlElement(name = "ACTIVATIONDATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar activationdate;
            @XmlElement(name = "ARCHIVE_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar archivedate;
            @XmlElement(name = "COMPROMISEDATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar compromisedate;
            @XmlElement(name = "INITIAL_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar initialdate;
            @XmlElement(name = "DESTROYDATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar destroydate;
            @XmlElement(name = "DEACTIVATION_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar deactivationdate;
            @XmlElement(name = "LAST_CHANGED_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastchangeddate;
            @XmlElement(name = "COMPROMISE_OCCURRENCE_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar compromiseoccurrencedate;
            @XmlElement(name = "PROCESS_START_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar processstartdate;
            @XmlElement(name = "PROTECT_STOP_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar protectstopdate;
            @XmlElement(name = "ORIGINAL_CREATION_DATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar originalcreationdate;

            public String getUUID() {
                return uuid;
            }

            public void setUUID(String value) {
                this.uuid = value;
            }

            public String getOWNER() {
                return owner;
            }

            public void setOWNER(String value) {
                this.owner = value;
            }

            public Integer getVERSION() {
                return version;
            }

            public void setVERSION(Integer value) {
                this.version = value;
            }

            public String getBODYUUID() {
                return bodyuuid;
            }

            public void setBODYUUID(String value) {
                this.bodyuuid = value;
            }

            public Integer getSTATE() {
                return state;
            }

            public void setSTATE(Integer value) {
                this.state = value;
            }

            public Integer getPREVSTATE() {
                return prevstate;
            }

            public void setPREVSTATE(Integer value) {
                this.prevstate = value;
            }

            public Integer getPENDING() {
                return pending;
            }

            public void setPENDING(Integer value) {
                this.pending = value;
            }

            public Integer getLEASETIME() {
                return leasetime;
            }

            public void setLEASETIME(Integer value) {
                this.leasetime = value;
            }

            public String getALGORITHM() {
                return algorithm;
            }

            public void setALGORITHM(String value) {
                this.algorithm = value;
            }

            public Integer getCRYPTOLENGTH() {
                return cryptolength;
            }

            public void setCRYPTOLENGTH(Integer value) {
                this.cryptolength = value;
            }

            public String getCONTACTINFO() {
                return contactinfo;
            }

            public void setCONTACTINFO(String value) {
                this.contactinfo = value;
            }

            public String getOPERATIONALPOLICY() {
                return operationalpolicy;
            }

            public void setOPERATIONALPOLICY(String value) {
                this.operationalpolicy = value;
            }

            public String getCRYPTOUSAGE() {
                return cryptousage;
            }

            public void setCRYPTOUSAGE(String value) {
                this.cryptousage = value;
            }

            public Integer getREVOKEREASONCODE() {
                return revokereasoncode;
            }

            public void setREVOKEREASONCODE(Integer value) {
                this.revokereasoncode = value;
            }

            public String getREVOKEREASONMESSAGE() {
                return revokereasonmessage;
            }

            public void setREVOKEREASONMESSAGE(String value) {
                this.revokereasonmessage = value;
            }

            public BigDecimal getUSAGETOTAL() {
                return usagetotal;
            }

            public void setUSAGETOTAL(BigDecimal value) {
                this.usagetotal = value;
            }

            public BigDecimal getUSAGEVALUE() {
                return usagevalue;
            }

            public void setUSAGEVALUE(BigDecimal value) {
                this.usagevalue = value;
            }

            public Integer getUSAGELIMITTYPE() {
                return usagelimittype;
            }

            public void setUSAGELIMITTYPE(Integer value) {
                this.usagelimittype = value;
            }

            public XMLGregorianCalendar getACTIVATIONDATE() {
                return activationdate;
            }

            public void setACTIVATIONDATE(XMLGregorianCalendar value) {
                this.activationdate = value;
            }

            public XMLGregorianCalendar getARCHIVEDATE() {
                return archivedate;
            }

            public void setARCHIVEDATE(XMLGregorianCalendar value) {
                this.archivedate = value;
            }

            public XMLGregorianCalendar getCOMPROMISEDATE() {
                return compromisedate;
            }

            public void setCOMPROMISEDATE(XMLGregorianCalendar value) {
                this.compromisedate = value;
            }

            public XMLGregorianCalendar getINITIALDATE() {
                return initialdate;
            }

            public void setINITIALDATE(XMLGregorianCalendar value) {
                this.initialdate = value;
            }

            public XMLGregorianCalendar getDESTROYDATE() {
                return destroydate;
            }

            public void setDESTROYDATE(XMLGregorianCalendar value) {
                this.destroydate = value;
            }

            public XMLGregorianCalendar getDEACTIVATIONDATE() {
                return deactivationdate;
            }

            public void setDEACTIVATIONDATE(XMLGregorianCalendar value) {
                this.deactivationdate = value;
            }

            public XMLGregorianCalendar getLASTCHANGEDDATE() {
                return lastchangeddate;
            }

            public void setLASTCHANGEDDATE(XMLGregorianCalendar value) {
                this.lastchangeddate = value;
            }

            public XMLGregorianCalendar getCOMPROMISEOCCURRENCEDATE() {
                return compromiseoccurrencedate;
            }

            public void setCOMPROMISEOCCURRENCEDATE(XMLGregorianCalendar value) {
                this.compromiseoccurrencedate = value;
            }

            public XMLGregorianCalendar getPROCESSSTARTDATE() {
                return processstartdate;
            }

            public void setPROCESSSTARTDATE(XMLGregorianCalendar value) {
                this.processstartdate = value;
            }

            public XMLGregorianCalendar getPROTECTSTOPDATE() {
                return protectstopdate;
            }

            public void setPROTECTSTOPDATE(XMLGregorianCalendar value) {
                this.protectstopdate = value;
            }

            public XMLGregorianCalendar getORIGINALCREATIONDATE() {
                return originalcreationdate;
            }

            public void setORIGINALCREATIONDATE(XMLGregorianCalendar value) {
                this.originalcreationdate = value;
            }

        }

    }

    // Wrapper for the KMT_KMIP_OBJECT_TEMPLATE_BODY table element; its rows are kept in list
    // order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTKMIPOBJECTTEMPLATEBODY {

        protected List<SKLMDB.KMTKMIPOBJECTTEMPLATEBODY.Row> row;

        // Never returns null: the first call installs an empty list.
        public List<SKLMDB.KMTKMIPOBJECTTEMPLATEBODY.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTKMIPOBJECTTEMPLATEBODY.Row>();
            }
            return this.row;
        }

        // One row with only UUID and a binary BODY, and no timestamp.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "uuid",
            "body"
        })
        public static class Row {

            @XmlElement(name = "UUID")
            protected String uuid;
            // A byte[] carried as base64; for example, a 6-byte body becomes 8 characters.
            @XmlElement(name = "BODY")
            protected byte[] body;

            public String getUUID() {
                return uuid;
            }

            public void setUUID(String value) {
                this.uuid = value;
            }

            public byte[] getBODY() {
                return body;
            }

            // Stores the array reference as given, so later changes made through the caller's
            // array appear here.
            public void setBODY(byte[] value) {
                this.body = value;
            }

        }

    }

    // Wrapper for the KMT_KMIP_ATTR_NAME table element; its rows are written as row elements.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTKMIPATTRNAME {

        protected List<SKLMDB.KMTKMIPATTRNAME.Row> row;

        // Creates the list on first use.
        public List<SKLMDB.KMTKMIPATTRNAME.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTKMIPATTRNAME.Row>();
            }
            return this.row;
        }

        // One row tying a MANAGED_OBJECT_UUID and an INDEX_ID to a NAME_UUID, with a timestamp.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "managedobjectuuid",
            "indexid",
            "nameuuid",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "MANAGED_OBJECT_UUID")
            protected String managedobjectuuid;
            // INDEX_ID is an Integer; rows are kept in document order, not sorted by it.
            @XmlElement(name = "INDEX_ID")
            protected Integer indexid;
            @XmlElement(name = "NAME_UUID")
            protected String nameuuid;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getMANAGEDOBJECTUUID() {
                return managedobjectuuid;
            }

            public void setMANAGEDOBJECTUUID(String value) {
                this.managedobjectuuid = value;
            }

            public Integer getINDEXID() {
                return indexid;
            }

            public void setINDEXID(Integer value) {
                this.indexid = value;
            }

            public String getNAMEUUID() {
                return nameuuid;
            }

            public void setNAMEUUID(String value) {
                this.nameuuid = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_KMIP_GLOBAL_NAMES table element; its rows are kept in list order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTKMIPGLOBALNAMES {

        protected List<SKLMDB.KMTKMIPGLOBALNAMES.Row> row;

        // Lazily creates the row list.
        public List<SKLMDB.KMTKMIPGLOBALNAMES.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTKMIPGLOBALNAMES.Row>();
            }
            return this.row;
        }

        // One row holding a NAME_UUID, its string value, an Integer NAME_TYPE, a
        // MANAGED_OBJECT_UUID, an Integer VERSION and a timestamp.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "nameuuid",
            "namevalue",
            "nametype",
            "managedobjectuuid",
            "version",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "NAME_UUID")
            protected String nameuuid;
            @XmlElement(name = "NAME_VALUE")
            protected String namevalue;
            // NAME_TYPE is an Integer code passed through unchanged.
            @XmlElement(name = "NAME_TYPE")
            protected Integer nametype;
            @XmlElement(name = "MANAGED_OBJECT_UUID")
            protected String managedobjectuuid;
            @XmlElement(name = "VERSION")
            protected Integer version;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getNAMEUUID() {
                return nameuuid;
            }

            public void setNAMEUUID(String value) {
                this.nameuuid = value;
            }

            public String getNAMEVALUE() {
                return namevalue;
            }

            public void setNAMEVALUE(String value) {
                this.namevalue = value;
            }

            public Integer getNAMETYPE() {
                return nametype;
            }

            public void setNAMETYPE(Integer value) {
                this.nametype = value;
            }

            public String getMANAGEDOBJECTUUID() {
                return managedobjectuuid;
            }

            public void setMANAGEDOBJECTUUID(String value) {
                this.managedobjectuuid = value;
            }

            public Integer getVERSION() {
                return version;
            }

            public void setVERSION(Integer value) {
                this.version = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_KMIP_ATTR_ALTERNATIVE_NAME table element; its rows are written as row
    // elements.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTKMIPATTRALTERNATIVENAME {

        protected List<SKLMDB.KMTKMIPATTRALTERNATIVENAME.Row> row;

        // Never returns null; the list is created on the first call.
        public List<SKLMDB.KMTKMIPATTRALTERNATIVENAME.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTKMIPATTRALTERNATIVENAME.Row>();
            }
            return this.row;
        }

        // One row holding MANAGED_OBJECT_UUID, INDEX_ID, a string ALTERNATIVE_NAME, an Integer
        // TYPE and a timestamp.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "managedobjectuuid",
            "indexid",
            "alternativename",
            "type",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "MANAGED_OBJECT_UUID")
            protected String managedobjectuuid;
            @XmlElement(name = "INDEX_ID")
            protected Integer indexid;
            @XmlElement(name = "ALTERNATIVE_NAME")
            protected String alternativename;
            @XmlElement(name = "TYPE")
            protected Integer type;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getMANAGEDOBJECTUUID() {
                return managedobjectuuid;
            }

            public void setMANAGEDOBJECTUUID(String value) {
                this.managedobjectuuid = value;
            }

            public Integer getINDEXID() {
                return indexid;
            }

            public void setINDEXID(Integer value) {
                this.indexid = value;
            }

            public String getALTERNATIVENAME() {
                return alternativename;
            }

            public void setALTERNATIVENAME(String value) {
                this.alternativename = value;
            }

            public Integer getTYPE() {
                return type;
            }

            public void setTYPE(Integer value) {
                this.type = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_KMIP_ATTR_APPINFO table element; its rows are kept in list order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTKMIPATTRAPPINFO {

        protected List<SKLMDB.KMTKMIPATTRAPPINFO.Row> row;

        // Creates the list on first call and then reuses it.
        public List<SKLMDB.KMTKMIPATTRAPPINFO.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTKMIPATTRAPPINFO.Row>();
            }
            return this.row;
        }

        // One row holding MANAGED_OBJECT_UUID, INDEX_ID, APP_NAMESPACE, APP_INFO and a timestamp.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "managedobjectuuid",
            "indexid",
            "appnamespace",
            "appinfo",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "MANAGED_OBJECT_UUID")
            protected String managedobjectuuid;
            @XmlElement(name = "INDEX_ID")
            protected Integer indexid;
            // APP_NAMESPACE and APP_INFO are separate strings; nothing here parses either one.
            @XmlElement(name = "APP_NAMESPACE")
            protected String appnamespace;
            @XmlElement(name = "APP_INFO")
            protected String appinfo;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getMANAGEDOBJECTUUID() {
                return managedobjectuuid;
            }

            public void setMANAGEDOBJECTUUID(String value) {
                this.managedobjectuuid = value;
            }

            public Integer getINDEXID() {
                return indexid;
            }

            public void setINDEXID(Integer value) {
                this.indexid = value;
            }

            public String getAPPNAMESPACE() {
                return appnamespace;
            }

            public void setAPPNAMESPACE(String value) {
                this.appnamespace = value;
            }

            public String getAPPINFO() {
                return appinfo;
            }

            public void setAPPINFO(String value) {
                this.appinfo = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_KMIP_ATTR_CERTISSUER table element; its rows are written as row
    // elements.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTKMIPATTRCERTISSUER {

        protected List<SKLMDB.KMTKMIPATTRCERTISSUER.Row> row;

        // Lazily creates the row list.
        public List<SKLMDB.KMTKMIPATTRCERTISSUER.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTKMIPATTRCERTISSUER.Row>();
            }
            return this.row;
        }

        // One row keyed by CERT_UUID and INDEX_ID and holding an ALTERNATIVE_NAME string, with the
        // same column set as KMT_KMIP_ATTR_CERTSUBJECT.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "certuuid",
            "indexid",
            "alternativename",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "CERT_UUID")
            protected String certuuid;
            @XmlElement(name = "INDEX_ID")
            protected Integer indexid;
            @XmlElement(name = "ALTERNATIVE_NAME")
            protected String alternativename;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getCERTUUID() {
                return certuuid;
            }

            public void setCERTUUID(String value) {
                this.certuuid = value;
            }

            public Integer getINDEXID() {
                return indexid;
            }

            public void setINDEXID(Integer value) {
                this.indexid = value;
            }

            public String getALTERNATIVENAME() {
                return alternativename;
            }

            public void setALTERNATIVENAME(String value) {
                this.alternativename = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_KMIP_ATTR_CERTSUBJECT table element; its rows are kept in list order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTKMIPATTRCERTSUBJECT {

        protected List<SKLMDB.KMTKMIPATTRCERTSUBJECT.Row> row;

        // Never returns null, because the list is created lazily.
        public List<SKLMDB.KMTKMIPATTRCERTSUBJECT.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTKMIPATTRCERTSUBJECT.Row>();
            }
            return this.row;
        }

        // Same columns as the issuer table, in the same order, but a distinct class, so rows of
        // the two tables cannot be mixed in one list.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "certuuid",
            "indexid",
            "alternativename",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "CERT_UUID")
            protected String certuuid;
            @XmlElement(name = "INDEX_ID")
            protected Integer indexid;
            @XmlElement(name = "ALTERNATIVE_NAME")
            protected String alternativename;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getCERTUUID() {
                return certuuid;
            }

            public void setCERTUUID(String value) {
                this.certuuid = value;
            }

            public Integer getINDEXID() {
                return indexid;
            }

            public void setINDEXID(Integer value) {
                this.indexid = value;
            }

            public String getALTERNATIVENAME() {
                return alternativename;
            }

            public void setALTERNATIVENAME(String value) {
                this.alternativename = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_KMIP_ATTR_CRYPTOPARAMS table element; its rows are written as row
    // elements.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTKMIPATTRCRYPTOPARAMS {

        protected List<SKLMDB.KMTKMIPATTRCRYPTOPARAMS.Row> row;

        // Creates the list on first use.
        public List<SKLMDB.KMTKMIPATTRCRYPTOPARAMS.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTKMIPATTRCRYPTOPARAMS.Row>();
            }
            return this.row;
        }

        // One row holding MANAGED_OBJECT_UUID and INDEX_ID plus Integer codes for cipher mode,
        // padding, hashing, role, algorithm and RANDOM_IV.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "managedobjectuuid",
            "indexid",
            "blockciphermode",
            "paddingmethod",
            "hashingalgorithm",
            "roletype",
            "cryptographicalgorithm",
            "randomiv",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "MANAGED_OBJECT_UUID")
            protected String managedobjectuuid;
            @XmlElement(name = "INDEX_ID")
            protected Integer indexid;
            @XmlElement(name = "BLOCK_CIPHER_MODE")
            protected Integer blockciphermode;
            @XmlElement(name = "PADDING_METHOD")
            protected Integer paddingmethod;
            @XmlElement(name = "HASHING_ALGORITHM")
            protected Integer hashingalgorithm;
            @XmlElement(name = "ROLE_TYPE")
            protected Integer roletype;
            @XmlElement(name = "CRYPTOGRAPHIC_ALGORITHM")
            protected Integer cryptographicalgorithm;
            // An Integer like the other parameter columns; an absent element stays null, which is
            // distinct from 0.
            @XmlElement(name = "RANDOM_IV")
            protected Integer randomiv;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getMANAGEDOBJECTUUID() {
                return managedobjectuuid;
            }

            public void setMANAGEDOBJECTUUID(String value) {
                this.managedobjectuuid = value;
            }

            public Integer getINDEXID() {
                return indexid;
            }

            public void setINDEXID(Integer value) {
                this.indexid = value;
            }

            public Integer getBLOCKCIPHERMODE() {
                return blockciphermode;
            }

            public void setBLOCKCIPHERMODE(Integer value) {
                this.blockciphermode = value;
            }

            public Integer getPADDINGMETHOD() {
                return paddingmethod;
            }

            public void setPADDINGMETHOD(Integer value) {
                this.paddingmethod = value;
            }

            public Integer getHASHINGALGORITHM() {
                return hashingalgorithm;
            }

            public void setHASHINGALGORITHM(Integer value) {
                this.hashingalgorithm = value;
            }

            public Integer getROLETYPE() {
                return roletype;
            }

            public void setROLETYPE(Integer value) {
                this.roletype = value;
            }

            public Integer getCRYPTOGRAPHICALGORITHM() {
                return cryptographicalgorithm;
            }

            public void setCRYPTOGRAPHICALGORITHM(Integer value) {
                this.cryptographicalgorithm = value;
            }

            public Integer getRANDOMIV() {
                return randomiv;
            }

            public void setRANDOMIV(Integer value) {
                this.randomiv = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_KMIP_ATTR_CUSTOM table element; its rows are kept in list order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTKMIPATTRCUSTOM {

        protected List<SKLMDB.KMTKMIPATTRCUSTOM.Row> row;

        // Lazily creates the row list and returns it on later calls.
        public List<SKLMDB.KMTKMIPATTRCUSTOM.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTKMIPATTRCUSTOM.Row>();
            }
            return this.row;
        }

        // One row holding MANAGED_OBJECT_UUID, INDEX_ID, string ATTR_NAME and ATTR_VALUE, an
        // Integer TYPE and a timestamp.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "managedobjectuuid",
            "indexid",
            "attrname",
            "attrvalue",
            "type",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "MANAGED_OBJECT_UUID")
            protected String managedobjectuuid;
            @XmlElement(name = "INDEX_ID")
            protected Integer indexid;
            @XmlElement(name = "ATTR_NAME")
            protected String attrname;
            // ATTR_VALUE is always carried as a String whatever TYPE says; no conversion by TYPE
            // happens here.
            @XmlElement(name = "ATTR_VALUE")
            protected String attrvalue;
            @XmlElement(name = "TYPE")
            protected Integer type;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getMANAGEDOBJECTUUID() {
                return managedobjectuuid;
            }

            public void setMANAGEDOBJECTUUID(String value) {
                this.managedobjectuuid = value;
            }

            public Integer getINDEXID() {
                return indexid;
            }

            public void setINDEXID(Integer value) {
                this.indexid = value;
            }

            public String getATTRNAME() {
                return attrname;
            }

            public void setATTRNAME(String value) {
                this.attrname = value;
            }

            public String getATTRVALUE() {
                return attrvalue;
            }

            public void setATTRVALUE(String value) {
                this.attrvalue = value;
            }

            public Integer getTYPE() {
                return type;
            }

            public void setTYPE(Integer value) {
                this.type = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_KMIP_ATTR_DIGEST table element; its rows are written as row elements.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTKMIPATTRDIGEST {

        protected List<SKLMDB.KMTKMIPATTRDIGEST.Row> row;

        // Never returns null: the list is created on first access.
        public List<SKLMDB.KMTKMIPATTRDIGEST.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTKMIPATTRDIGEST.Row>();
            }
            return this.row;
        }

        // One row holding MANAGED_OBJECT_UUID, INDEX_ID, an Integer HASHING_ALGORITHM,
        // DIGEST_VALUE, an Integer KEY_FORMAT and a timestamp.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "managedobjectuuid",
            "indexid",
            "hashingalgorithm",
            "digestvalue",
            "keyformat",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "MANAGED_OBJECT_UUID")
            protected String managedobjectuuid;
            @XmlElement(name = "INDEX_ID")
            protected Integer indexid;
            @XmlElement(name = "HASHING_ALGORITHM")
            protected Integer hashingalgorithm;
            // DIGEST_VALUE is a String, not a byte[], so it is written as its text rather than
            // base64 encoded.
            @XmlElement(name = "DIGEST_VALUE")
            protected String digestvalue;
            @XmlElement(name = "KEY_FORMAT")
            protected Integer keyformat;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getMANAGEDOBJECTUUID() {
                return managedobjectuuid;
            }

            public void setMANAGEDOBJECTUUID(String value) {
                this.managedobjectuuid = value;
            }

            public Integer getINDEXID() {
                return indexid;
            }

            public void setINDEXID(Integer value) {
                this.indexid = value;
            }

            public Integer getHASHINGALGORITHM() {
                return hashingalgorithm;
            }

            public void setHASHINGALGORITHM(Integer value) {
                this.hashingalgorithm = value;
            }

            public String getDIGESTVALUE() {
                return digestvalue;
            }

            public void setDIGESTVALUE(String value) {
                this.digestvalue = value;
            }

            public Integer getKEYFORMAT() {
                return keyformat;
            }

            public void setKEYFORMAT(Integer value) {
                this.keyformat = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_KMIP_ATTR_LINK table element; its rows are kept in list order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTKMIPATTRLINK {

        protected List<SKLMDB.KMTKMIPATTRLINK.Row> row;

        // Creates the list on first call.
        public List<SKLMDB.KMTKMIPATTRLINK.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTKMIPATTRLINK.Row>();
            }
            return this.row;
        }

        // One row holding a source object UUID, an INDEX_ID, an Integer LINK_TYPE and a target
        // object UUID, with a timestamp.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "linksourceobjectuuid",
            "indexid",
            "linktype",
            "linktargetobjectuuid",
            "lastupdatetimestamp"
        })
        public static class Row {

            // The source and target UUIDs are plain strings; nothing here checks that either one
            // exists elsewhere in the document.
            @XmlElement(name = "LINK_SOURCE_OBJECT_UUID")
            protected String linksourceobjectuuid;
            @XmlElement(name = "INDEX_ID")
            protected Integer indexid;
            @XmlElement(name = "LINK_TYPE")
            protected Integer linktype;
            @XmlElement(name = "LINK_TARGET_OBJECT_UUID")
            protected String linktargetobjectuuid;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getLINKSOURCEOBJECTUUID() {
                return linksourceobjectuuid;
            }

            public void setLINKSOURCEOBJECTUUID(String value) {
                this.linksourceobjectuuid = value;
            }

            public Integer getINDEXID() {
                return indexid;
            }

            public void setINDEXID(Integer value) {
                this.indexid = value;
            }

            public Integer getLINKTYPE() {
                return linktype;
            }

            public void setLINKTYPE(Integer value) {
                this.linktype = value;
            }

            public String getLINKTARGETOBJECTUUID() {
                return linktargetobjectuuid;
            }

            public void setLINKTARGETOBJECTUUID(String value) {
                this.linktargetobjectuuid = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_KMIP_ATTR_OBJECTGROUP table element; its rows are written as row
    // elements.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTKMIPATTROBJECTGROUP {

        protected List<SKLMDB.KMTKMIPATTROBJECTGROUP.Row> row;

        // Lazily creates the row list.
        public List<SKLMDB.KMTKMIPATTROBJECTGROUP.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTKMIPATTROBJECTGROUP.Row>();
            }
            return this.row;
        }

        // One row holding MEMBER_OBJECT_UUID, INDEX_ID, a GROUP_NAME string and a timestamp.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "memberobjectuuid",
            "indexid",
            "groupname",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "MEMBER_OBJECT_UUID")
            protected String memberobjectuuid;
            @XmlElement(name = "INDEX_ID")
            protected Integer indexid;
            @XmlElement(name = "GROUP_NAME")
            protected String groupname;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getMEMBEROBJECTUUID() {
                return memberobjectuuid;
            }

            public void setMEMBEROBJECTUUID(String value) {
                this.memberobjectuuid = value;
            }

            public Integer getINDEXID() {
                return indexid;
            }

            public void setINDEXID(Integer value) {
                this.indexid = value;
            }

            public String getGROUPNAME() {
                return groupname;
            }

            public void setGROUPNAME(String value) {
                this.groupname = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_METADATA table element; its rows are kept in list order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTMETADATA {

        protected List<SKLMDB.KMTMETADATA.Row> row;

        // Never returns null; the first call creates the list.
        public List<SKLMDB.KMTMETADATA.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTMETADATA.Row>();
            }
            return this.row;
        }

        // One name and value pair with a timestamp. Duplicate PROPERTY_NAME rows are kept side by
        // side.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "propertyname",
            "propertyvalue",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "PROPERTY_NAME")
            protected String propertyname;
            // PROPERTY_VALUE is always a String, so numbers or flags stored in it stay as text
            // here.
            @XmlElement(name = "PROPERTY_VALUE")
            protected String propertyvalue;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getPROPERTYNAME() {
                return propertyname;
            }

            public void setPROPERTYNAME(String value) {
                this.propertyname = value;
            }

            public String getPROPERTYVALUE() {
                return propertyvalue;
            }

            public void setPROPERTYVALUE(String value) {
                this.propertyvalue = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_BACKUP table element; its rows are written as row elements.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTBACKUP {

        protected List<SKLMDB.KMTBACKUP.Row> row;

        // Creates the list on first use.
        public List<SKLMDB.KMTBACKUP.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTBACKUP.Row>();
            }
            return this.row;
        }

        // One KMT_BACKUP row with two dateTime columns and no key column.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "lastbackupdate",
            "lastupdatetimestamp"
        })
        public static class Row {

            // LASTBACKUPDATE uses the xs:dateTime form, with the same timezone rule as the other
            // dateTime columns.
            @XmlElement(name = "LASTBACKUPDATE")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastbackupdate;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public XMLGregorianCalendar getLASTBACKUPDATE() {
                return lastbackupdate;
            }

            public void setLASTBACKUPDATE(XMLGregorianCalendar value) {
                this.lastbackupdate = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_TEMPL table element; its rows are kept in list order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTTEMPL {

        protected List<SKLMDB.KMTTEMPL.Row> row;

        // Lazily creates the row list and returns it on later calls.
        public List<SKLMDB.KMTTEMPL.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTTEMPL.Row>();
            }
            return this.row;
        }

        // One KMT_TEMPL row: strings UUID, TEMPLNAME, TYPE, APPNAME and TEMPL, an Integer VERSION
        // and a timestamp.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "uuid",
            "templname",
            "type",
            "appname",
            "templ",
            "version",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "UUID")
            protected String uuid;
            @XmlElement(name = "TEMPLNAME")
            protected String templname;
            // TYPE is a String here, as in KMT_OBJECT.
            @XmlElement(name = "TYPE")
            protected String type;
            @XmlElement(name = "APPNAME")
            protected String appname;
            // TEMPL holds its whole content as one string; if the text contains markup, JAXB
            // escapes it when writing and unescapes it when reading.
            @XmlElement(name = "TEMPL")
            protected String templ;
            @XmlElement(name = "VERSION")
            protected Integer version;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getUUID() {
                return uuid;
            }

            public void setUUID(String value) {
                this.uuid = value;
            }

            public String getTEMPLNAME() {
                return templname;
            }

            public void setTEMPLNAME(String value) {
                this.templname = value;
            }

            public String getTYPE() {
                return type;
            }

            public void setTYPE(String value) {
                this.type = value;
            }

            public String getAPPNAME() {
                return appname;
            }

            public void setAPPNAME(String value) {
                this.appname = value;
            }

            public String getTEMPL() {
                return templ;
            }

            public void setTEMPL(String value) {
                this.templ = value;
            }

            public Integer getVERSION() {
                return version;
            }

            public void setVERSION(Integer value) {
                this.version = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_NOTIFICATIONS table element; its rows are written as row elements.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTNOTIFICATIONS {

        protected List<SKLMDB.KMTNOTIFICATIONS.Row> row;

        // Never returns null, because the list is created lazily.
        public List<SKLMDB.KMTNOTIFICATIONS.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTNOTIFICATIONS.Row>();
            }
            return this.row;
        }

        // One KMT_NOTIFICATIONS row holding only a UUID and a timestamp.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "uuid",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "UUID")
            protected String uuid;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getUUID() {
                return uuid;
            }

            public void setUUID(String value) {
                this.uuid = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_NOTIFICATION_POLICY table element; its rows are kept in list order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTNOTIFICATIONPOLICY {

        protected List<SKLMDB.KMTNOTIFICATIONPOLICY.Row> row;

        // Creates the list on first call.
        public List<SKLMDB.KMTNOTIFICATIONPOLICY.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTNOTIFICATIONPOLICY.Row>();
            }
            return this.row;
        }

        // Same two columns as KMT_NOTIFICATIONS, in its own Row class.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "uuid",
            "lastupdatetimestamp"
        })
        public static class Row {

            @XmlElement(name = "UUID")
            protected String uuid;
            @XmlElement(name = "LAST_UPDATE_TIMESTAMP")
            @XmlSchemaType(name = "dateTime")
            protected XMLGregorianCalendar lastupdatetimestamp;

            public String getUUID() {
                return uuid;
            }

            public void setUUID(String value) {
                this.uuid = value;
            }

            public XMLGregorianCalendar getLASTUPDATETIMESTAMP() {
                return lastupdatetimestamp;
            }

            public void setLASTUPDATETIMESTAMP(XMLGregorianCalendar value) {
                this.lastupdatetimestamp = value;
            }

        }

    }

    // Wrapper for the KMT_SCH_TASK table element; its rows are written as row elements.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTSCHTASK {

        protected List<SKLMDB.KMTSCHTASK.Row> row;

        // Lazily creates the row list.
        public List<SKLMDB.KMTSCHTASK.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTSCHTASK.Row>();
            }
            return this.row;
        }

        // One KMT_SCH_TASK row. Its times are Long values rather than dateTime, VERSION is a
        // String, and there is no LAST_UPDATE_TIMESTAMP column.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "taskid",
            "version",
            "rowversion",
            "tasktype",
            "tasksuspended",
            "cancelled",
            "nextfiretime",
            "startbyinterval",
            "startbytime",
            "validfromtime",
            "validtotime",
            "repeatinterval",
            "maxrepeats",
            "repeatsleft",
            "taskinfo",
            "name",
            "autopurge",
            "failedcount",
            "maxattempts",
            "qos",
            "partitionid",
            "ownertoken",
            "createtime"
        })
        public static class Row {

            // TASKID is a Long, written as plain digits.
            @XmlElement(name = "TASKID")
            protected Long taskid;
            // VERSION is a String here, unlike the Integer VERSION columns of the other tables.
            @XmlElement(name = "VERSION")
            protected String version;
            // ROW_VERSION is an Integer column separate from VERSION.
            @XmlElement(name = "ROW_VERSION")
            protected Integer rowversion;
            @XmlElement(name = "TASKTYPE")
            protected Integer tasktype;
            // TASKSUSPENDED and CANCELLED are Short values, stored as numbers rather than
            // booleans.
            @XmlElement(name = "TASKSUSPENDED")
            protected Short tasksuspended;
            @XmlElement(name = "CANCELLED")
            protected Short cancelled;
            // The fire, start and validity times are Long numbers, so JAXB writes their digits as
            // they are, with no calendar or timezone conversion.
            @XmlElement(name = "NEXTFIRETIME")
            protected Long nextfiretime;
            // STARTBYINTERVAL and REPEATINTERVAL are strings, while STARTBYTIME is a Long; the
            // mapping keeps these types apart.
            @XmlElement(name = "STARTBYINTERVAL")
            protected String startbyinterval;
            @XmlElement(name = "STARTBYTIME")
            protected Long startbytime;
            @XmlElement(name = "VALIDFROMTIME")
            protected Long validfromtime;
            @XmlElement(name = "VALIDTOTIME")
            protected Long validtotime;
            @XmlElement(name = "REPEATINTERVAL")
            protected String repeatinterval;
            @XmlElement(name = "MAXREPEATS")
            protected Integer maxrepeats;
            @XmlElement(name = "REPEATSLEFT")
            protected Integer repeatsleft;
            // TASKINFO is a byte[] carried as base64 text.
            @XmlElement(name = "TASKINFO")
            protected byte[] taskinfo;
            @XmlElement(name = "NAME")
            protected String name;
            @XmlElement(name = "AUTOPURGE")
            protected Integer autopurge;
            @XmlElement(name = "FAILEDCOUNT")
            protected Integer failedcount;
            @XmlElement(name = "MAXATTEMPTS")
            protected Integer maxattempts;
            @XmlElement(name = "QOS")
            protected Integer qos;
            @XmlElement(name = "PARTITIONID")
            protected Integer partitionid;
            // OWNERTOKEN is a plain string, and CREATETIME below is another Long.
            @XmlElement(name = "OWNERTOKEN")
            protected String ownertoken;
            @XmlElement(name = "CREATETIME")
            protected Long createtime;

            public Long getTASKID() {
                return taskid;
            }

            public void setTASKID(Long value) {
                this.taskid = value;
            }

            public String getVERSION() {
                return version;
            }

            public void setVERSION(String value) {
                this.version = value;
            }

            public Integer getROWVERSION() {
                return rowversion;
            }

            public void setROWVERSION(Integer value) {
                this.rowversion = value;
            }

            public Integer getTASKTYPE() {
                return tasktype;
            }

            public void setTASKTYPE(Integer value) {
                this.tasktype = value;
            }

            public Short getTASKSUSPENDED() {
                return tasksuspended;
            }

            public void setTASKSUSPENDED(Short value) {
                this.tasksuspended = value;
            }

            public Short getCANCELLED() {
                return cancelled;
            }

            public void setCANCELLED(Short value) {
                this.cancelled = value;
            }

            public Long getNEXTFIRETIME() {
                return nextfiretime;
            }

            public void setNEXTFIRETIME(Long value) {
                this.nextfiretime = value;
            }

            public String getSTARTBYINTERVAL() {
                return startbyinterval;
            }

            public void setSTARTBYINTERVAL(String value) {
                this.startbyinterval = value;
            }

            public Long getSTARTBYTIME() {
                return startbytime;
            }

            public void setSTARTBYTIME(Long value) {
                this.startbytime = value;
            }

            public Long getVALIDFROMTIME() {
                return validfromtime;
            }

            public void setVALIDFROMTIME(Long value) {
                this.validfromtime = value;
            }

            public Long getVALIDTOTIME() {
                return validtotime;
            }

            public void setVALIDTOTIME(Long value) {
                this.validtotime = value;
            }

            public String getREPEATINTERVAL() {
                return repeatinterval;
            }

            public void setREPEATINTERVAL(String value) {
                this.repeatinterval = value;
            }

            public Integer getMAXREPEATS() {
                return maxrepeats;
            }

            public void setMAXREPEATS(Integer value) {
                this.maxrepeats = value;
            }

            public Integer getREPEATSLEFT() {
                return repeatsleft;
            }

            public void setREPEATSLEFT(Integer value) {
                this.repeatsleft = value;
            }

            public byte[] getTASKINFO() {
                return taskinfo;
            }

            public void setTASKINFO(byte[] value) {
                this.taskinfo = value;
            }

            public String getNAME() {
                return name;
            }

            public void setNAME(String value) {
                this.name = value;
            }

            public Integer getAUTOPURGE() {
                return autopurge;
            }

            public void setAUTOPURGE(Integer value) {
                this.autopurge = value;
            }

            public Integer getFAILEDCOUNT() {
                return failedcount;
            }

            public void setFAILEDCOUNT(Integer value) {
                this.failedcount = value;
            }

            public Integer getMAXATTEMPTS() {
                return maxattempts;
            }

            public void setMAXATTEMPTS(Integer value) {
                this.maxattempts = value;
            }

            public Integer getQOS() {
                return qos;
            }

            public void setQOS(Integer value) {
                this.qos = value;
            }

            public Integer getPARTITIONID() {
                return partitionid;
            }

            public void setPARTITIONID(Integer value) {
                this.partitionid = value;
            }

            public String getOWNERTOKEN() {
                return ownertoken;
            }

            public void setOWNERTOKEN(String value) {
                this.ownertoken = value;
            }

            public Long getCREATETIME() {
                return createtime;
            }

            public void setCREATETIME(Long value) {
                this.createtime = value;
            }

        }

    }

    // Wrapper for the KMT_SCH_TREG table element; its rows are kept in list order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTSCHTREG {

        protected List<SKLMDB.KMTSCHTREG.Row> row;

        // Creates the list on first use.
        public List<SKLMDB.KMTSCHTREG.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTSCHTREG.Row>();
            }
            return this.row;
        }

        // One key and value pair, both strings, with no timestamp column.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "regkey",
            "regvalue"
        })
        public static class Row {

            @XmlElement(name = "REGKEY")
            protected String regkey;
            @XmlElement(name = "REGVALUE")
            protected String regvalue;

            public String getREGKEY() {
                return regkey;
            }

            public void setREGKEY(String value) {
                this.regkey = value;
            }

            public String getREGVALUE() {
                return regvalue;
            }

            public void setREGVALUE(String value) {
                this.regvalue = value;
            }

        }

    }

    // Wrapper for the KMT_SCH_LMGR table element; its rows are written as row elements.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTSCHLMGR {

        protected List<SKLMDB.KMTSCHLMGR.Row> row;

        // Never returns null; the list is created on the first call.
        public List<SKLMDB.KMTSCHLMGR.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTSCHLMGR.Row>();
            }
            return this.row;
        }

        // One KMT_SCH_LMGR row holding LEASENAME, LEASEOWNER, a Long expiry time and DISABLED.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "leasename",
            "leaseowner",
            "leaseexpiretime",
            "disabled"
        })
        public static class Row {

            @XmlElement(name = "LEASENAME")
            protected String leasename;
            @XmlElement(name = "LEASEOWNER")
            protected String leaseowner;
            // The element LEASE_EXPIRE_TIME maps to leaseexpiretime and holds a Long.
            @XmlElement(name = "LEASE_EXPIRE_TIME")
            protected Long leaseexpiretime;
            // DISABLED is a String, not a boolean, so its text is kept exactly as written.
            @XmlElement(name = "DISABLED")
            protected String disabled;

            public String getLEASENAME() {
                return leasename;
            }

            public void setLEASENAME(String value) {
                this.leasename = value;
            }

            public String getLEASEOWNER() {
                return leaseowner;
            }

            public void setLEASEOWNER(String value) {
                this.leaseowner = value;
            }

            public Long getLEASEEXPIRETIME() {
                return leaseexpiretime;
            }

            public void setLEASEEXPIRETIME(Long value) {
                this.leaseexpiretime = value;
            }

            public String getDISABLED() {
                return disabled;
            }

            public void setDISABLED(String value) {
                this.disabled = value;
            }

        }

    }

    // Wrapper for the KMT_SCH_LMPR table element; its rows are kept in list order.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "row"
    })
    public static class KMTSCHLMPR {

        protected List<SKLMDB.KMTSCHLMPR.Row> row;

        // Lazily creates the row list.
        public List<SKLMDB.KMTSCHLMPR.Row> getRow() {
            if (row == null) {
                row = new ArrayList<SKLMDB.KMTSCHLMPR.Row>();
            }
            return this.row;
        }

        // One KMT_SCH_LMPR row holding LEASENAME, NAME and VALUE, all strings.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "leasename",
            "name",
            "value"
        })
        public static class Row {

            @XmlElement(name = "LEASENAME")
            protected String leasename;
            @XmlElement(name = "NAME")
            protected String name;
            // This is the only row field here named value, the same name the setters use for their
            // parameter.
            @XmlElement(name = "VALUE")
            protected String value;

            public String getLEASENAME() {
                return leasename;
            }

            public void setLEASENAME(String value) {
                this.leasename = value;
            }

            public String getNAME() {
                return name;
            }

            public void setNAME(String value) {
                this.name = value;
            }

            public String getVALUE() {
                return value;
            }

            // The parameter has the same name as the field, so the this. prefix is required;
            // without it, the line would assign the parameter to itself and leave the field
            // unchanged.
            public void setVALUE(String value) {
                this.value = value;
            }

        }

    }

}
