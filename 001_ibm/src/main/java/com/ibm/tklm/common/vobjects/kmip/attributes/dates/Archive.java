/*
 * Archive date attribute: the constructor hands the given date to AttributeDate tagged with the
 * ARCHIVE_DATE type.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.dates;

import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

import java.util.Date;

public class Archive extends AttributeDate {

	private static final long serialVersionUID = 1L;

	public Archive(Date date) {
		super(Attribute.Types.ARCHIVE_DATE, date);
	}
}
