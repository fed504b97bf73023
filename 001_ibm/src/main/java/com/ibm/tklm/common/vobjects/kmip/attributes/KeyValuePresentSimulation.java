package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

/**
 * The server attribute "y-KeyValuePresent": a KMIP attribute the server keeps as a custom
 * attribute, so its value is also a custom text value.
 */
public class KeyValuePresentSimulation extends CustomServer {

	private static final long serialVersionUID = 1L;

	public KeyValuePresentSimulation() {
		super(Attribute.Types.KEY_VALUE_PRESENT_SIMULATION.getName());
	}

	public KeyValuePresentSimulation(KeyValuePresentSimulationValue value) {
		this();
		addEntry(new IndexedAttributeValue(0, value));
	}

	public KeyValuePresentSimulation(Boolean value) {
		this(new KeyValuePresentSimulationValue(value));
	}

	@Override
	public KeyValuePresentSimulationValue getValue() {
		return (KeyValuePresentSimulationValue) super.getValue();
	}

	public static class KeyValuePresentSimulationValue extends CustomValue {

		private static final long serialVersionUID = 1L;

		public KeyValuePresentSimulationValue(Boolean value) {
			super(String.valueOf(value));
		}
	}
}
