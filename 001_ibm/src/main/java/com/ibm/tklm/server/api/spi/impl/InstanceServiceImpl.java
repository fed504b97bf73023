/*
 * Creates, or returns the already stored, instance record of the key server with a generated
 * hexadecimal instance id. getSKLMInstance first asks the data store for an existing instance.
 * Only when none exists does it pick a seed generator by input type, generate a seed and derive
 * the id through calculateInstanceID. It then stores the new record with its seed and creation
 * time. Data store errors are rethrown as KLMException carrying the same message.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.SKLMInstance;
import com.ibm.tklm.server.api.INPUTSEEDTYPE;
import com.ibm.tklm.server.api.ISeedGeneration;
import com.ibm.tklm.server.api.MACSeedGeneration;
import com.ibm.tklm.server.api.TimestampSeedGeneration;
import com.ibm.tklm.server.api.spi.InstanceServiceSPI;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.security.SecureRandom;
import java.sql.Timestamp;
import java.util.Date;

public class InstanceServiceImpl extends InstanceServiceSPI {

	private static String CLASS_NAME = InstanceServiceImpl.class.getName();
	private static com.ibm.tklm.common.debug.KMSDebug debug = com.ibm.tklm.server.api.spi.impl.APIUtil
			.getDebug();
	/**
	 * Alphabet of the instance id; each id character is one of these 16.
	 */
	public static final String CHAR_LIST = "0123456789abcdef";
	private DataStoreLocal store = null;

	/**
	 * Kept as a field and chosen again on each call that has to generate a new instance.
	 */
	private ISeedGeneration seedGeneration;

	public InstanceServiceImpl() throws KLMException {
		this.store = com.ibm.tklm.server.api.spi.impl.APIUtil.getDataStore();
	}

	@Override
	public SKLMInstance getSKLMInstance(String inputSeedType, int instanceIdLength) throws KLMException {

		String methodName = "getSKLMInstance";
		debug.entry("kmipserver", CLASS_NAME, methodName);
		SKLMInstance sklmInstance = null;
		long inputSeed = -1;

		try {

			// Get the  SKLM Instance in case it is already created..
			sklmInstance = store.getSKLMInstance();

			if (sklmInstance != null) {
				debug.trace("kmipserver", CLASS_NAME, "SKLMInstance Already Genenrated : ", sklmInstance.getInstanceId());
				return sklmInstance;
			}

			debug.trace("kmipserver", CLASS_NAME, "Generarting SKLMInstance: ", "");

			sklmInstance = SKLMInstance.getSKLMInstance();

			//check input type
			if (inputSeedType.equals(INPUTSEEDTYPE.MAC.getInputType())) {
				// The MAC generator is tried here to see whether it works; if it throws
				// KLMException, the timestamp generator is used instead.
				seedGeneration = new MACSeedGeneration();
				try {
					//generate seed through MACID
					inputSeed = seedGeneration.generateSeed();
				} catch (KLMException ex) {
					debug.trace("kmipserver", CLASS_NAME, "Generarting SKLMInstance through Timestamp Becaue MAC ID failed: ", "");
					//Or Generate seed through TimeStamp
					seedGeneration = new TimestampSeedGeneration();
				}

			} else  if (inputSeedType.equals(INPUTSEEDTYPE.TIMESTAMP.getInputType())) {
				seedGeneration = new TimestampSeedGeneration();
			}

			//generate seed
			inputSeed = seedGeneration.generateSeed();

			//get Instance ID based on seed
			String instanceID = calculateInstanceID(inputSeed, instanceIdLength);			

			//Set Instance ID in SKLM Instance
			sklmInstance.setInputSeed(inputSeed);
			sklmInstance.setInstanceId(instanceID);

			Date date = new Date();
			sklmInstance.setGeneratedTime(new Timestamp(date.getTime()));			

			//Store in DB
			store.createSKLMInstance(sklmInstance);

		} catch (TklmDataStoreException e) {
			throw new KLMException(e.getMessage());
		}
		debug.exit("kmipserver", CLASS_NAME, methodName);
		return sklmInstance;
	}


	/**
	 * Draws a nine-digit number from a SecureRandom seeded with inputSeed, then builds one
	 * character per position. The number's current last digit times the 1-based position, with 0
	 * raised to 1, seeds a fresh SecureRandom whose nextInt(16) picks from CHAR_LIST. Digits are
	 * consumed right to left and restart from the full number after nine positions. For 123456789,
	 * position 1 uses seed 9, position 2 uses 16, position 9 uses 9 and position 10 uses 90.
	 */
	private String calculateInstanceID(long inputSeed, int instanceIdLength) {

		String methodName = "calculateInstanceID";
		debug.entry("kmipserver", CLASS_NAME, methodName);
		String instanceID = null;
		int number = 0;

		//get the seed number from inputSeed
		SecureRandom generator = new SecureRandom();
		//generate number from seed
		generator.setSeed(inputSeed);

		// nextInt(999999999) returns 0 to 999999998, so redrawing until the value reaches
		// 100000000 leaves exactly nine digits.
		while (number < 100000000) {				
			number = generator.nextInt(999999999);
		}
		debug.trace("kmipserver", CLASS_NAME, "inputseed number :" + number, "");
		StringBuilder sb = new StringBuilder();
		int num2 = number;
		int counter = 1;

		do {

			long num1 = (long)(num2 % 10) * (counter);

			//if numb1 value is 0 increment value by 1.
			if (num1 == 0) {
				debug.trace("kmipserver", CLASS_NAME, "Incrementing NUM1", "");
				num1 = num1 + 1;
			}

			generator = new SecureRandom();
			debug.trace("kmipserver", CLASS_NAME, "NUM1 :" + num1, "");
			generator.setSeed(num1);
			int charNum = generator.nextInt(CHAR_LIST.length());
			debug.trace("kmipserver", CLASS_NAME, "CharNum :" + charNum, "");
			sb.append(CHAR_LIST.charAt(charNum));
			num2 = num2 / 10;
			counter++;

			// After the ninth digit num2 reaches 0 and is reset, so ids longer than nine
			// characters reuse the digits with larger multipliers.
			if (num2 == 0) {
				num2 = number;
			}

		} while (counter < instanceIdLength + 1);

		instanceID = sb.toString();
		debug.trace("kmipserver", CLASS_NAME, "instanceID :", instanceID);
		debug.exit("kmipserver", CLASS_NAME, methodName);

		return instanceID; 
	}

}
