package com.ibm.sklm.server.migrate.v2v.manifest.schema;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Elements are written in propOrder order, so RollforwardStopTime comes before Size even though
 * the field order here is different.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FileType", propOrder = { "name", "type", "path", "backupType", "backupTime", "lastModifiedTime",
		"rollforwardStopTime", "size" })
public class FileType {

	// propOrder lists Java field names, not element names, so renaming a field such as name to
	// fileName means editing propOrder too. Changing only the XmlElement name leaves propOrder as
	// it is.
	@XmlElement(name = "Name", required = true)
	protected String name;
	@XmlElement(name = "Type", required = true)
	protected String type;
	@XmlElement(name = "Path", required = true)
	protected String path;
	@XmlElement(name = "BackupType", required = true)
	protected String backupType;
	// XMLGregorianCalendar keeps a missing timezone as undefined rather than assuming one.
	// Comparing such a value with a zoned one can therefore give INDETERMINATE instead of before
	// or after.
	@XmlElement(name = "BackupTime", required = true)
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar backupTime;
	@XmlElement(name = "LastModifiedTime", required = true)
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar lastModifiedTime;
	// Size maps to xs:positiveInteger, so a schema-valid manifest needs a size of at least 1.
	// setSize checks nothing and accepts zero, negative values and null.
	@XmlElement(name = "Size", required = true)
	@XmlSchemaType(name = "positiveInteger")
	protected BigInteger size;
	@XmlElement(name = "RollforwardStopTime", required = true)
	@XmlSchemaType(name = "dateTime")
	protected XMLGregorianCalendar rollforwardStopTime;
	// These two fields are private and not in propOrder. If they were bound, propOrder would fail
	// at context creation, so they are presumably excluded from binding. They travel only with the
	// Java object.
	private String backupTimestamp;
	private String rollforwardStopTimestamp;

	/**
	 * Gets the value of the name property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the value of the name property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setName(String value) {
		this.name = value;
	}

	/**
	 * Gets the value of the type property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getType() {
		return type;
	}

	/**
	 * Sets the value of the type property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setType(String value) {
		this.type = value;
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
	 * Gets the value of the backupType property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getBackupType() {
		return backupType;
	}

	/**
	 * Sets the value of the backupType property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setBackupType(String value) {
		this.backupType = value;
	}

	/**
	 * Gets the value of the backupTime property.
	 * 
	 * @return possible object is {@link XMLGregorianCalendar }
	 * 
	 */
	public XMLGregorianCalendar getBackupTime() {
		return backupTime;
	}

	/**
	 * Sets the value of the backupTime property.
	 * 
	 * @param value
	 *            allowed object is {@link XMLGregorianCalendar }
	 * 
	 */
	public void setBackupTime(XMLGregorianCalendar value) {
		this.backupTime = value;
	}

	/**
	 * Gets the value of the lastModifiedTime property.
	 * 
	 * @return possible object is {@link XMLGregorianCalendar }
	 * 
	 */
	public XMLGregorianCalendar getLastModifiedTime() {
		return lastModifiedTime;
	}

	/**
	 * Sets the value of the lastModifiedTime property.
	 * 
	 * @param value
	 *            allowed object is {@link XMLGregorianCalendar }
	 * 
	 */
	public void setLastModifiedTime(XMLGregorianCalendar value) {
		this.lastModifiedTime = value;
	}

	/**
	 * Gets the value of the size property.
	 * 
	 * @return possible object is {@link BigInteger }
	 * 
	 */
	public BigInteger getSize() {
		return size;
	}

	/**
	 * Sets the value of the size property.
	 * 
	 * @param value
	 *            allowed object is {@link BigInteger }
	 * 
	 */
	public void setSize(BigInteger value) {
		this.size = value;
	}

	/**
	 * @return the rollforwardStopTime
	 */
	public XMLGregorianCalendar getRollforwardStopTime() {
		return rollforwardStopTime;
	}

	/**
	 * @param rollforwardStopTime
	 *            the rollforwardStopTime to set
	 */
	public void setRollforwardStopTime(XMLGregorianCalendar rollforwardStopTime) {
		// The parameter has the same name as the field, so the this. qualifier is what makes this
		// assign the field.
		this.rollforwardStopTime = rollforwardStopTime;
	}

	// backupTimestamp is a separate String from backupTime. Setting either one never updates the
	// other, so callers must keep them consistent themselves.
	public void setBackupTimestamp(String backupTimestamp) {
		this.backupTimestamp = backupTimestamp;
	}

	public String getBackupTimestamp() {
		return backupTimestamp;
	}

	public void setRollforwardStopTimestamp(String rollforwardStopTimestamp) {
		this.rollforwardStopTimestamp = rollforwardStopTimestamp;
	}

	public String getRollforwardStopTimestamp() {
		return rollforwardStopTimestamp;
	}
}
