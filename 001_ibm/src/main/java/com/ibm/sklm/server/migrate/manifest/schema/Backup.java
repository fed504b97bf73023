package com.ibm.sklm.server.migrate.manifest.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The JAXB root of the backup manifest. The propOrder list fixes the order in which the child
 * elements are written.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = { "info", "sourceOS", "klmInfo", "files" })
@XmlRootElement(name = "Backup")
public class Backup {

	@XmlElement(name = "Info", required = true)
	protected InfoType info;
	@XmlElement(name = "SourceOS", required = true)
	protected SourceOSType sourceOS;
	@XmlElement(name = "KLMInfo", required = true)
	protected KLMType klmInfo;
	@XmlElement(name = "Files", required = true)
	protected List<FileType> files;

	/**
	 * Gets the value of the info property.
	 * 
	 * @return possible object is {@link InfoType }
	 * 
	 */
	public InfoType getInfo() {
		return info;
	}

	/**
	 * Sets the value of the info property.
	 * 
	 * @param value
	 *            allowed object is {@link InfoType }
	 * 
	 */
	public void setInfo(InfoType value) {
		this.info = value;
	}

	/**
	 * Gets the value of the sourceOS property.
	 * 
	 * @return possible object is {@link SourceOSType }
	 * 
	 */
	public SourceOSType getSourceOS() {
		return sourceOS;
	}

	/**
	 * Sets the value of the sourceOS property.
	 * 
	 * @param value
	 *            allowed object is {@link SourceOSType }
	 * 
	 */
	public void setSourceOS(SourceOSType value) {
		this.sourceOS = value;
	}

	/**
	 * Gets the value of the klmInfo property.
	 * 
	 * @return possible object is {@link KLMType }
	 * 
	 */
	public KLMType getKLMInfo() {
		return klmInfo;
	}

	/**
	 * Sets the value of the klmInfo property.
	 * 
	 * @param value
	 *            allowed object is {@link KLMType }
	 * 
	 */
	public void setKLMInfo(KLMType value) {
		this.klmInfo = value;
	}

	/**
	 * Gets the value of the files property.
	 * 
	 * <p>
	 * This accessor method returns a reference to the live list, not a
	 * snapshot. Therefore any modification you make to the returned list will
	 * be present inside the JAXB object. This is why there is not a
	 * <CODE>set</CODE> method for the files property.
	 * 
	 * <p>
	 * For example, to add a new item, do as follows:
	 * 
	 * <pre>
	 * getFiles().add(newItem);
	 * </pre>
	 * 
	 * 
	 * <p>
	 * Objects of the following type(s) are allowed in the list
	 * {@link FileType }
	 * 
	 * 
	 */
	public List<FileType> getFiles() {
		// The list is created lazily, so getFiles never returns null, even after unmarshalling a
		// document that has no Files elements.
		if (files == null) {
			files = new ArrayList<FileType>();
		}
		return this.files;
	}

}
