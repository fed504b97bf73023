package com.ibm.tklm.common.vobjects;

import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * User interface defaults: for each attribute its default value and whether it is shown and
 * editable.
 */
public class KLMUITemplate extends KLMTemplate {

	private static final long serialVersionUID = -2309012813604925427L;

	/**
	 * Insertion order is kept. A definition with an existing name replaces the old one but keeps
	 * its place.
	 */
	private final Map<String, AttributeDefinition> definitions = new LinkedHashMap<String, AttributeDefinition>();

	public AttributeDefinition getAttributeDefinition(String name) {
		return definitions.get(name);
	}

	public void setAttributeDefinition(AttributeDefinition definition) {
		// Keyed by the name at the time of the call, so renaming a definition later does not move
		// it in the map.
		definitions.put(definition.getName(), definition);
	}

	/**
	 * The default of the attribute, or null when the template has no such attribute.
	 */
	public String getDefault(String name) {
		AttributeDefinition definition = definitions.get(name);
		// A missing attribute and an attribute with a null default both give null.
		return (definition == null) ? null : definition.getDefault();
	}

	/**
	 * Attribute name to default value.
	 */
	public Map<String, String> getDefaults() {
		// A new HashMap on each call, so the definitions' order is lost and changes to it do not
		// reach the template.
		Map<String, String> defaults = new HashMap<String, String>();
		for (AttributeDefinition definition : definitions.values()) {
			defaults.put(definition.getName(), definition.getDefault());
		}
		return defaults;
	}

	/**
	 * One attribute of the template.
	 */
	public static class AttributeDefinition implements Serializable {

		private static final long serialVersionUID = 1L;

		private String name = null;
		private String defaultValue = null;
		/**
		 * Each attribute starts enabled and visible.
		 */
		private Boolean isEnabled = Boolean.TRUE;
		private Boolean isVisible = Boolean.TRUE;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDefault() {
			return defaultValue;
		}

		public void setDefault(String defaultValue) {
			this.defaultValue = defaultValue;
		}

		public Boolean getIsEnabled() {
			return isEnabled;
		}

		public void setIsEnabled(Boolean isEnabled) {
			this.isEnabled = isEnabled;
		}

		public Boolean getIsVisible() {
			return isVisible;
		}

		public void setIsVisible(Boolean isVisible) {
			this.isVisible = isVisible;
		}
	}
}
