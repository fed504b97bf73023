/*
 * Destroy date attribute: the constructor hands the given date to AttributeDate tagged with the
 * DESTROY_DATE type.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.dates;

import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

import java.util.Date;

public class Destroy extends AttributeDate {

	private static final long serialVersionUID = 1L;

	public Destroy(Date date) {
		super(Attribute.Types.DESTROY_DATE, date);
	}
}
