/*
 * Keeps a usage limits attribute value made of a total, a count and a unit enumeration, each
 * stored as a tagged KMIP data object. Objects are built from Java values or by parsing a
 * KMIPDataStruct, validated by checkAllFields and written back out by getKMIPData. setCount is the
 * only setter, and it replaces or clears the count alone. In equals a missing count stands in as
 * the total, so an object without a count matches one whose count equals its total.
 */
package com.ibm.tklm.kmip.attributes;

import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPText;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataLongInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataStruct;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.parser.ParsingContext;
import com.ibm.tklm.kmip.util.Utilities;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class UsageLimits extends KMIPAttributeValue 
{
	private static Logger logger = Logger.getLogger(UsageLimits.class.getName());
	
	/**
	 * Protected, so subclasses can read or replace them directly; any of the three may be null.
	 */
	protected KMIPDataLongInteger total;
	protected KMIPDataLongInteger count;
	protected KMIPDataEnumeration unit;

	/**
	 * Each null argument leaves its field unset; unlike the other constructors this one declares
	 * no KMIPException, and nothing is validated until checkAllFields.
	 */
	public UsageLimits(Long aTotal, Long aCount, Integer aUnit)
	{
		if (aTotal != null)
			total = new KMIPDataLongInteger(KMIP.TAG_USAGE_LIMITS_TOTAL, aTotal.longValue());
		if (aCount != null)
			count = new KMIPDataLongInteger(KMIP.TAG_USAGE_LIMITS_COUNT, aCount.longValue());
		if (aUnit != null)
			unit = new KMIPDataEnumeration(KMIP.TAG_USAGE_LIMITS_UNIT, aUnit.intValue());
	}
	
	/**
	 * Child order does not matter and null children are skipped. A known tag is stored only when
	 * Utilities.writeValue, given the field's current value and the tag, returns true. Unknown
	 * tags go to handleUnrecognized with the usage limits tag as parent.
	 */
	public UsageLimits(ParsingContext context, KMIPDataStruct struct)
		throws KMIPException
	{
		logger.debug(Messages.getString("UsageLimits.0")); //$NON-NLS-1$
		
		ArrayList<KMIPDataTypeObject> inputData = struct.getValue();
		KMIPDataTypeObject currentData = null;
		int inputDataSize = 0;
		if (inputData != null && (inputDataSize = inputData.size()) > 0)
		{
			int index = 0;
			while (index < inputDataSize)
			{
				currentData = inputData.get(index++);
				if (currentData == null)
				{
					logger.debug(KMIPText.getParsedObjectIsNullText());
					continue;
				}
				
				int dataTag = currentData.getTag();
				switch(dataTag)
				{
					case KMIP.TAG_USAGE_LIMITS_COUNT:
						if (Utilities.writeValue(count, dataTag))
							count = currentData.getDataLongInteger(dataTag);
						break;
						
					case KMIP.TAG_USAGE_LIMITS_TOTAL:
						if (Utilities.writeValue(total, dataTag))
							total = currentData.getDataLongInteger(dataTag);
						break;
	
					case KMIP.TAG_USAGE_LIMITS_UNIT:
						if (Utilities.writeValue(unit, dataTag))
							unit = currentData.getDataEnum(dataTag);
						break;
	
					default:
						handleUnrecognized(context, KMIP.TAG_USAGE_LIMITS, currentData);
				}
			}
		}
	}
	
	@Override
	public void checkAllFields() throws KMIPException {
		
		// Total and unit are required; count may be absent, and equals then treats it as the
		// total.
		if (total == null)
		{
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, 
					"Usage Limits Total");
		}
		
		if (unit == null)
		{
			throw new KMIPException(KMIP.REASON_INVALID_FIELD, 
					"Usage Limits Unit");
		}
	}

	public Long getTotal()
	{
		if (total != null)
			return Long.valueOf(total.getValue());
		else return null;
	}

	public Long getCount()
	{
		if (count != null)
			return Long.valueOf(count.getValue());
		else return null;
	}

	public Integer getUnit()
	{
		if (unit != null)
			return Integer.valueOf(unit.getValue());
		else return null;
	}

	/**
	 * Null clears the count; otherwise a new tagged object replaces the old one rather than
	 * changing it in place.
	 */
	public void setCount(Long aCount)
	{
		if (aCount == null)
		{
			count = null;
		}
		else
		{
			count = new KMIPDataLongInteger(KMIP.TAG_USAGE_LIMITS_COUNT, aCount.longValue());
		}
	}
	
	@Override
	public KMIPDataTypeObject getKMIPData() 
	{
		// Always emitted under the attribute value tag, whatever tag the parsed input had, in the
		// order total, count, unit.
		KMIPDataStruct struct = new KMIPDataStruct(KMIP.TAG_ATTRIBUTE_VALUE);
		struct.add(total);
		struct.add(count);
		struct.add(unit);
		
		return struct;
	}
	
	@Override
	public int hashCode() 
	{
		int hash = 342981;
		if (total != null)
			hash += total.hashCode(); 
		
		if (count != null)
			hash += count.hashCode();
	
		if (unit != null)
			hash += unit.hashCode();
		
		return hash;
	}

	@Override
	public boolean equals(Object o)
	{
		if (o == null)
			return false;
		
		if (o instanceof UsageLimits)
		{
			UsageLimits other = (UsageLimits) o;
			if (!Utilities.equals(total, other.total))
				return false;

			if (!Utilities.equals(unit, other.unit))
				return false;
	
			// A missing count is compared as if it were equal to the total
			Long c1 = null; Long c2 = null;
			// Example: total 100 with no count against total 100 with count 100 gives c1 = 100 and
			// c2 = 100, so they are equal. With a count of 40 instead, c2 = 40 and they differ.
			if (count != null)
			{
				c1 = count.getValue();
			}
			else
			{
				if (c1 == null && total != null)
					c1 = total.getValue();
			}
			
			if (other.count != null)
				c2 = other.count.getValue();
			else
			{
				if (c2 == null && other.total != null)
					c2 = other.total.getValue();
			}
			
			return Utilities.equals(c1, c2);
		}
		
		return false;
	}
	
	@Override
	public String toOnelineString()
	{
		StringBuilder sb = new StringBuilder();
		sb.append(" ");
		sb.append(Messages.getString("UsageLimits.4")); //$NON-NLS-1$
		sb.append(" { ");
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_USAGE_LIMITS_TOTAL, total, ""));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_USAGE_LIMITS_COUNT, count));
		sb.append(Utilities.getVariableValueAsString(KMIP.TAG_USAGE_LIMITS_UNIT, unit));
		sb.append(" } ");
		
		return sb.toString();
	}

	/**
	 * These three forward to getTotal, getCount and getUnit under other names.
	 */
	public Long getTotalCount() {
		return getTotal();
	}	
	
	public Long getCurrentCount() {
		return getCount();
	}
	
	public Integer getCountType() {
		return getUnit();
	}

}
