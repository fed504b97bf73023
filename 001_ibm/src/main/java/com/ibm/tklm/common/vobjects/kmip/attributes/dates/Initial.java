/*
 * Initial date attribute: the constructor hands the given date to AttributeDate tagged with the
 * INITIAL_DATE type.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.dates;

import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

import java.util.Date;

public class Initial extends AttributeDate {

	private static final long serialVersionUID = 1L;

	public Initial(Date date) {
		super(Attribute.Types.INITIAL_DATE, date);
	}
}
