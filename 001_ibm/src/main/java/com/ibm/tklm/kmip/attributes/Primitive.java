package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.text.MessageFormat;

import org.apache.log4j.Logger;

/**
 * Wraps any KMIP data object as an attribute value without further
 * interpretation.
 */
public class Primitive extends KMIPAttributeValue {

	private static Logger logger = Logger.getLogger(Primitive.class.getName());

	protected KMIPDataTypeObject value;

	/**
	 * Primitive class constructor - initialized with any data
	 * 
	 * @param value
	 *            - data for the Primitive - any data type
	 */
	public Primitive(KMIPDataTypeObject value) {
		super();
		this.value = value;

		// A null value throws NullPointerException here, though setValue and hashCode accept null.
		int tag = value.getTag();
		if (tag != KMIP.TAG_ATTRIBUTE_VALUE) {
			logger.error(MessageFormat.format(Messages.getString("Primitive.0"), Utilities.getTagAsString(tag))); //$NON-NLS-1$
			// The passed object is re-tagged in place, so the caller's instance changes as well.
			value.setTag(KMIP.TAG_ATTRIBUTE_VALUE);
		}
	}

	/**
	 * No field checks apply, since the wrapped value is not interpreted.
	 */
	@Override
	public void checkAllFields() throws KMIPException {
	}

	@Override
	public KMIPDataTypeObject getKMIPData() {
		return value;
	}

	/**
	 * @param value
	 */
	public void setValue(KMIPDataTypeObject value) {
		this.value = value;
	}

	@Override
	public String toOnelineString() {
		return value.getValueAsString();
	}

	@Override
	public String toString() {
		return toString(0);
	}

	@Override
	public String toString(int level) {
		try {
			// If formatting fails, the one-line form is returned instead so toString never throws.
			return Utilities.formatKMIPDataTypeObjectOutput(getKMIPData(), level);
		} catch (Exception e) {
			logger.error(Messages.getString("Primitive.2"), e); //$NON-NLS-1$
			return toOnelineString();
		}
	}

	@Override
	public int hashCode() {
		if (value == null) {
			return 9823475;
		}
		return value.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		if (o instanceof Primitive) {
			// oData stays null if getKMIPData throws, and that case returns false before reaching
			// the final null comparison.
			KMIPDataTypeObject oData = null;
			try {
				oData = ((Primitive) o).getKMIPData();
				if (value != null) {
					return value.equals(oData);
				}
			} catch (Exception e) {
				logger.debug(e);
				return false;
			}
			// if we get here, the other and I have no data - so we are equals!
			return (oData == null);
		}
		return false;
	}

}
