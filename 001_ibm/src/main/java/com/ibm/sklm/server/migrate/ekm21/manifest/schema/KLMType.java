package com.ibm.sklm.server.migrate.ekm21.manifest.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for KLMType complex type.
 *
 * <p>The following schema fragment specifies the expected content contained within this class.
 *
 * <pre>
 * &lt;complexType name="KLMType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="ProductVersion" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         &lt;element name="ProductHome" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *
 *
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KLMType", propOrder = {
    "productVersion",
    "productHome"
})
public class KLMType {

    // Field access means JAXB reads and writes this field directly, bypassing the setter, so any
    // validation added to the setter would not apply while unmarshalling.
    @XmlElement(name = "ProductVersion", required = true)
    protected String productVersion;
    // The element is declared required and as a plain schema string; an empty ProductHome element
    // becomes an empty string, while a missing one leaves this field null.
    @XmlElement(name = "ProductHome", required = true)
    protected String productHome;

    /**
     * Gets the value of the productVersion property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProductVersion() {
        // The version is returned exactly as stored, with no parsing or trimming, so comparisons
        // against it work on the raw text.
        return productVersion;
    }

    /**
     * Sets the value of the productVersion property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProductVersion(String value) {
        this.productVersion = value;
    }

    /**
     * Gets the value of the productHome property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getProductHome() {
        return productHome;
    }

    /**
     * Sets the value of the productHome property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setProductHome(String value) {
        this.productHome = value;
    }

}
