package com.ibm.sklm.server.migrate.ekm21.manifest.schema;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The operating system the backup was taken on: its type (SOURCE-OS-TYPE, e.g. WINDOWS, AIX,
 * UNIX) and description (SOURCE-OS-DESCRIPTION, os.name:os.arch:os.version).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SourceOSType", propOrder = { "type", "description" })
public class SourceOSType {

	// Written Type first, then Description. The same XML type name is also declared in the other
	// manifest schema package, and each class is bound within its own package.
	@XmlElement(name = "Type", required = true)
	protected String type;
	@XmlElement(name = "Description", required = true)
	protected String description;

	public String getType() {
		return type;
	}

	public void setType(String value) {
		this.type = value;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String value) {
		this.description = value;
	}
}
