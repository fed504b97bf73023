package com.ibm.sklm.server.migrate.ekm21.manifest.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{}Info"/>
 *         &lt;element ref="{}SourceOS"/>
 *         &lt;element ref="{}KLMInfo"/>
 *         &lt;element ref="{}Files"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "info",
    "sourceOS",
    "klmInfo",
    "files"
})
@XmlRootElement(name = "Backup")
public class Backup {

    // Marshalling writes these four elements in the propOrder sequence (Info, SourceOS, KLMInfo,
    // Files), so renaming a field here requires the same change in propOrder.
    @XmlElement(name = "Info", required = true)
    protected InfoType info;
    // Although marked required, nothing here rejects null; an unmarshalled document lacking
    // SourceOS simply leaves this field null.
    @XmlElement(name = "SourceOS", required = true)
    protected SourceOSType sourceOS;
    // The XML element is named KLMInfo while its type is KLMType; the accessors use the uppercase
    // form getKLMInfo and setKLMInfo.
    @XmlElement(name = "KLMInfo", required = true)
    protected KLMType klmInfo;
    // The list holds one entry per Files element in document order; no setter exists, so callers
    // fill it through getFiles.
    @XmlElement(name = "Files", required = true)
    protected List<FileType> files;

    /**
     * Gets the value of the info property.
     * 
     * @return
     *     possible object is
     *     {@link InfoType }
     *     
     */
    public InfoType getInfo() {
        return info;
    }

    /**
     * Sets the value of the info property.
     * 
     * @param value
     *     allowed object is
     *     {@link InfoType }
     *     
     */
    public void setInfo(InfoType value) {
        this.info = value;
    }

    /**
     * Gets the value of the sourceOS property.
     * 
     * @return
     *     possible object is
     *     {@link SourceOSType }
     *     
     */
    public SourceOSType getSourceOS() {
        return sourceOS;
    }

    /**
     * Sets the value of the sourceOS property.
     * 
     * @param value
     *     allowed object is
     *     {@link SourceOSType }
     *     
     */
    public void setSourceOS(SourceOSType value) {
        this.sourceOS = value;
    }

    /**
     * Gets the value of the klmInfo property.
     * 
     * @return
     *     possible object is
     *     {@link KLMType }
     *     
     */
    public KLMType getKLMInfo() {
        return klmInfo;
    }

    /**
     * Sets the value of the klmInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link KLMType }
     *     
     */
    public void setKLMInfo(KLMType value) {
        this.klmInfo = value;
    }

    /**
     * Gets the value of the files property.
     * 
     * <p>This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the files property.
     * 
     * <p>For example, to add a new item, do as follows:
     * <pre>
     *    getFiles().add(newItem);
     * </pre>
     * 
     * 
     * <p>Objects of the following type(s) are allowed in the list
     * {@link FileType }
     * 
     * 
     */
    public List<FileType> getFiles() {
        // The list is created lazily, so a Backup built by hand or read from a document with no
        // Files element never returns null here.
        if (files == null) {
            files = new ArrayList<FileType>();
        }
        // The returned reference is the stored list itself, and items added by callers are written
        // out on the next marshal.
        return this.files;
    }

}
