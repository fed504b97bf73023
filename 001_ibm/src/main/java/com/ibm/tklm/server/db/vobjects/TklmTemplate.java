/*
 * Holds one stored template row as a serializable bean: id, name, type, application name, the
 * template text itself and an int version that stays -1 until set. Each field has a plain getter
 * and setter.
 */
package com.ibm.tklm.server.db.vobjects;

import java.io.Serializable;

/**
 * Row of KMT_TEMPL: a stored template and its text.
 */
public class TklmTemplate implements Serializable {

	private static final long serialVersionUID = 874633605141383228L;

	private String templateId;
	private String templateName;
	private String templateType;
	private String applicationName;
	private String template;
	/**
	 * -1 lets a reader tell a version that was never set from any version that was, including 0.
	 */
	private int version = -1;

	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getTemplateType() {
		return templateType;
	}

	public void setTemplateType(String templateType) {
		this.templateType = templateType;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getTemplate() {
		return template;
	}

	public void setTemplate(String template) {
		this.template = template;
	}

	public int getVersion() {
		return version;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Unlike the password in the key store relation, the full template text is printed, so this
	 * string can be as long as the template.
	 */
	public String toString() {
		return "TklmTemplate [" + "templateId=" + templateId + ", "
				+ "templateName=" + templateName + ", "
				+ "templateType=" + templateType + ", "
				+ "applicationName=" + applicationName + ", "
				+ "template=" + template + ", "
				+ "version=" + version + "]";
	}
}
