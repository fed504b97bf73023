/*
 * Process start date attribute: the constructor hands the given date to AttributeDate tagged with
 * the PROCESS_START_DATE type.
 */
package com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto;

import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;

import java.util.Date;

public class ProcessStart extends AttributeDate {

	private static final long serialVersionUID = 1L;

	public ProcessStart(Date date) {
		super(Attribute.Types.PROCESS_START_DATE, date);
	}
}
