/*
 * Original creation date attribute: the constructor hands the given date to AttributeDate tagged
 * with the ORIGINAL_CREATION_DATE type.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.dates;

import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

import java.util.Date;

public class OriginalCreation extends AttributeDate {

	private static final long serialVersionUID = 1L;

	public OriginalCreation(Date date) {
		super(Attribute.Types.ORIGINAL_CREATION_DATE, date);
	}
}
