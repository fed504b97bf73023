package com.ibm.tklm.common.vobjects.kmip.attributes;

import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

/**
 * The server attribute "y-Fresh": a KMIP attribute the server keeps as a custom
 * attribute, so its value is also a custom text value.
 */
public class FreshSimulation extends CustomServer {

	private static final long serialVersionUID = 1L;

	public FreshSimulation() {
		super(Attribute.Types.FRESH_SIMULATION.getName());
	}

	public FreshSimulation(FreshSimulationValue value) {
		this();
		addEntry(new IndexedAttributeValue(0, value));
	}

	public FreshSimulation(Boolean value) {
		this(new FreshSimulationValue(value));
	}

	@Override
	public FreshSimulationValue getValue() {
		return (FreshSimulationValue) super.getValue();
	}

	public static class FreshSimulationValue extends CustomValue {

		private static final long serialVersionUID = 1L;

		public FreshSimulationValue(Boolean value) {
			super(String.valueOf(value));
		}
	}
}
