package com.ibm.sklm.server.migrate.v2v.manifest.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Information about the backup itself. All six elements are required and are written in propOrder
 * order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InfoType", propOrder = { "description", "version", "time", "algorithm", "path", "createdBy" })
public class InfoType {

	// As in FileType, propOrder holds field names. A new bound field has to be added to propOrder,
	// and a renamed field has to be renamed there too, or context creation fails.
	@XmlElement(name = "Description", required = true)
	protected String description;
	@XmlElement(name = "Version", required = true)
	protected String version;
	// Time is a dateTime held as XMLGregorianCalendar. If the manifest omits the timezone, it
	// stays undefined here.
	@XmlElement(name = "Time", required = true)
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar time;
	// Algorithm is plain text. Nothing here checks it against a fixed set of names, so any string,
	// including null, is stored as given.
	@XmlElement(name = "Algorithm", required = true)
	protected String algorithm;
	@XmlElement(name = "Path", required = true)
	protected String path;
	@XmlElement(name = "CreatedBy", required = true)
	protected String createdBy;

	/**
	 * Gets the value of the description property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Sets the value of the description property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setDescription(String value) {
		this.description = value;
	}

	/**
	 * Gets the value of the version property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * Sets the value of the version property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setVersion(String value) {
		this.version = value;
	}

	/**
	 * Gets the value of the time property.
	 * 
	 * @return possible object is {@link XMLGregorianCalendar }
	 * 
	 */
	public XMLGregorianCalendar getTime() {
		return time;
	}

	/**
	 * Sets the value of the time property.
	 * 
	 * @param value
	 *            allowed object is {@link XMLGregorianCalendar }
	 * 
	 */
	public void setTime(XMLGregorianCalendar value) {
		this.time = value;
	}

	/**
	 * Gets the value of the algorithm property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getAlgorithm() {
		return algorithm;
	}

	/**
	 * Sets the value of the algorithm property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setAlgorithm(String value) {
		this.algorithm = value;
	}

	/**
	 * Gets the value of the path property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Sets the value of the path property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setPath(String value) {
		this.path = value;
	}

	/**
	 * Gets the value of the createdBy property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getCreatedBy() {
		return createdBy;
	}

	/**
	 * Sets the value of the createdBy property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setCreatedBy(String value) {
		this.createdBy = value;
	}

	// Like backupIdentifier below, this field is absent from propOrder. With FIELD access an
	// unlisted bound field makes context creation fail, so these fields do not appear in the XML.
	protected String backupProcessType;

	public String getBackupProcessType() {
		return backupProcessType;
	}

	public void setBackupProcessType(String backupProcessType) {
		this.backupProcessType = backupProcessType;
	}

	// backupIdentifier is set independently of Path and Time. Nothing in this class links them or
	// checks that they describe the same backup.
	protected String backupIdentifier;

	public String getBackupIdentifier() {
		return backupIdentifier;
	}

	public void setBackupIdentifier(String backupIdentifier) {
		this.backupIdentifier = backupIdentifier;
	}
}
