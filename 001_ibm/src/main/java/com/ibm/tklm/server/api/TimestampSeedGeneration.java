/*
 * Supplies a seed equal to the current wall-clock time in milliseconds since the epoch, as its
 * ISeedGeneration implementation.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.sql.Timestamp;
import java.util.Date;

public class TimestampSeedGeneration implements ISeedGeneration {
	
	private static String CLASS_NAME = TimestampSeedGeneration.class.getName();
	
	private static KMSDebug debug = APIUtil.getDebug();

	public TimestampSeedGeneration(){
		
	}
	
	@Override
	public long generateSeed() throws KLMException {
		
		String METHOD_NAME = "generateSeed";
		debug.entry("kmipserver",CLASS_NAME,METHOD_NAME);
		
		long inputSeed = 0L;
		try{
			Date date = new Date();
			Timestamp ts = new Timestamp(date.getTime());
			// Wrapping the time in a Timestamp leaves the millisecond value unchanged, so the seed
			// equals date.getTime(); two calls within the same millisecond give the same seed.
			inputSeed = ts.getTime();
		} catch(Exception e){
			// Any failure is traced and rethrown as a KLMException that carries only the message.
			debug.trace("kmipserver", CLASS_NAME, METHOD_NAME, e.getMessage() );
			throw new KLMException(e.getMessage());
		}
		
		return inputSeed;
	}

}
