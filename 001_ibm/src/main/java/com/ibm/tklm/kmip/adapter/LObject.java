package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.common.vobjects.kmip.UsageSet;

/**
 * Static helpers for converting stored values.
 */
public class LObject
{
	public static final int INTNULL = -1;
	
	/**
	 * Get usage mask from string format
	 * @param s
	 * @return UsageSet us
	 */
	public static UsageSet getUsagefromString(final String s){
		UsageSet us = new UsageSet();
		for(UsageSet.Usage u:UsageSet.Usage.values()){
			int i=u.ordinal();
			{
				if(s.charAt(i) == '1') us.set(i); 
			}
		}
		return us;
	}
}
