package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

/**
 * The server attribute "y-KeyValueLocation": a KMIP attribute the server keeps as a custom
 * attribute, so its value is also a custom text value.
 */
public class KeyValueLocationSimulation extends CustomServer {

	private static final long serialVersionUID = 1L;

	public KeyValueLocationSimulation() {
		super(Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName());
	}

	public KeyValueLocationSimulation(KeyValueLocationSimulationValue value) {
		this();
		addEntry(new IndexedAttributeValue(0, value));
	}

	public KeyValueLocationSimulation(String value) {
		this(new KeyValueLocationSimulationValue(value));
	}

	@Override
	public KeyValueLocationSimulationValue getValue() {
		return (KeyValueLocationSimulationValue) super.getValue();
	}

	public static class KeyValueLocationSimulationValue extends CustomValue {

		private static final long serialVersionUID = 1L;

		public KeyValueLocationSimulationValue(String value) {
			super(value);
		}
	}
}
