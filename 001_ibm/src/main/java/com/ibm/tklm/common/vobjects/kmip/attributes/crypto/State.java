/*
 * Holds an object state as an int in a single-valued attribute registered under STATE. The outer
 * class accepts only a StateValue and can render the int as a StateType constant name by ordinal,
 * while StateValue compares and hashes by the number alone.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.crypto;

import com.ibm.tklm.common.vobjects.kmip.AttributeValueInterface;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.StateType;

import java.io.Serializable;

/**
 * The KMIP "State" attribute (single-valued).
 */
public class State extends Attribute {

	private static final long serialVersionUID = 1L;

	public State(StateValue value) {
		super(Attribute.Types.STATE.getName());
		setValue(value);
	}

	public State(int state) {
		this(new StateValue(state));
	}

	@Override
	public void setValue(AttributeValueInterface value) {
		// Null also fails instanceof, so constructing with a null value throws
		// IllegalArgumentException.
		if (!(value instanceof StateValue)) {
			throw new IllegalArgumentException("Invalid State value.");
		}
		setSingleValue(value);
	}

	/**
	 * The StateType name of the state, or the number when it is outside StateType.
	 */
	public String getName() {
		int st = getValue().getIntValue();
		// Numbers from 0 to length minus one index StateType by ordinal; anything else is printed
		// as is, so a state of -1 yields "-1".
		return (st >= 0 && st < StateType.values().length) ? StateType.values()[st].name() : String.valueOf(st);
	}

	@Override
	public StateValue getValue() {
		return (StateValue) super.getValue();
	}

	public static class StateValue implements Serializable, AttributeValueInterface {

		private static final long serialVersionUID = 1L;
		private int state;

		public StateValue(int state) {
			this.state = state;
		}

		public int getIntValue() {
			return this.state;
		}



		public boolean equals(Object obj) {
			if (!(obj instanceof StateValue)) {
				return false;
			}
			StateValue o = (StateValue) obj;
			return this.state == o.state;
		}

		public int hashCode() {
			return java.util.Objects.hashCode(this.state);
		}

		public String toString() {
			return String.valueOf(this.state);
		}
	}
}
