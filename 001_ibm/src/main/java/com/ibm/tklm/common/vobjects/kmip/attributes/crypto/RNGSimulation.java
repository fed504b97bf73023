package com.ibm.tklm.common.vobjects.kmip.attributes.crypto;

import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.CustomServer;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

/**
 * The server attribute "y-RNGSimulation": a KMIP attribute the server keeps as a custom
 * attribute, so its value is also a custom text value.
 */
public class RNGSimulation extends CustomServer {

	private static final long serialVersionUID = 1L;

	public RNGSimulation() {
		super(Attribute.Types.RNG_SIMULATION.getName());
	}

	/**
	 * Stores the value as the only entry, at index 0. The no-argument constructor adds no entry.
	 */
	public RNGSimulation(RNGSimulationValue value) {
		this();
		addEntry(new IndexedAttributeValue(0, value));
	}

	public RNGSimulation(String value) {
		this(new RNGSimulationValue(value));
	}

	/**
	 * The cast holds when the stored entry is an RNGSimulationValue, as the constructors here add.
	 */
	@Override
	public RNGSimulationValue getValue() {
		return (RNGSimulationValue) super.getValue();
	}

	public static class RNGSimulationValue extends CustomValue {

		private static final long serialVersionUID = 1L;

		public RNGSimulationValue(String value) {
			super(value);
		}
	}
}
