/*
 * Last-changed date attribute: the constructor tags the given date with LAST_CHANGED_DATE, whose
 * KMIP name is "Last Change Date".
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.dates;

import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

import java.util.Date;

public class LastChanged extends AttributeDate {

	private static final long serialVersionUID = 1L;

	public LastChanged(Date date) {
		super(Attribute.Types.LAST_CHANGED_DATE, date);
	}
}
