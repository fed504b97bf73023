package com.ibm.sklm.server.migrate.manifest.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds the product version and product home of the source installation. Both are required.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "KLMType", propOrder = { "productVersion", "productHome" })
public class KLMType {

	@XmlElement(name = "ProductVersion", required = true)
	protected String productVersion;
	@XmlElement(name = "ProductHome", required = true)
	protected String productHome;

	/**
	 * Gets the value of the productVersion property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getProductVersion() {
		return productVersion;
	}

	/**
	 * Sets the value of the productVersion property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setProductVersion(String value) {
		this.productVersion = value;
	}

	/**
	 * Gets the value of the productHome property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getProductHome() {
		return productHome;
	}

	/**
	 * Sets the value of the productHome property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setProductHome(String value) {
		this.productHome = value;
	}

}
