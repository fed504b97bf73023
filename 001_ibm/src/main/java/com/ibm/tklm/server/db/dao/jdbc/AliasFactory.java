package com.ibm.tklm.server.db.dao.jdbc;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.AliasHandle;
import com.ibm.tklm.common.vobjects.SKLMInstance;
import com.ibm.tklm.server.api.AliasHandleService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Composes key aliases from a prefix, the instance id and a per-prefix counter.
 */
public class AliasFactory {
	
	/**
	 * All static state below is filled on the first successful getInstance call and kept for the
	 * life of the class.
	 */
	private static AliasFactory factoryInst = null;
	private static SKLMInstance sklmInstance = null;
	private static String instanceId = null;
	private static AliasHandleService aliasService =null;
	private static String className = AliasFactory.class.getName();
	
	private static KMSDebug debug = APIUtil.getDebug();
	/**
	 * Zero padding used for the counter part of an alias 
	 */
	private static String MAX_STRING="000000000";
	/**
	 * Placed between the prefix and the instance id, so an alias reads prefix + "00" + instanceId
	 * + nine-digit counter.
	 */
	private static String PREFIX_INSTANCEID_SEPARATOR = "00";
	
	private static final String UUID_GENERATION_FAILS =  "CTGKM2926E";
	//	 register an NLS bundle by specifying the bundle name
    protected static PropertyResource resource = new PropertyResource("com.ibm.tklm.messages.");
	
	/**
	 * Upper bound on a counter value; 999999999 is 3b9ac9ff in hex, which fits the nine-digit
	 * padding.
	 */
	private long MAX_ALLOWED_VAL = 999999999;
		
	
	public static AliasFactory getInstance() throws KLMException{
		
		// The factory is stored only once the instance id and the alias service are set, so a call
		// after a failure tries again.
		if(factoryInst == null){
			sklmInstance = SKLMInstance.getSKLMInstance();
			instanceId = sklmInstance.getInstanceId();
			// An instance id is required because it is part of every alias.
			if(instanceId == null){
				final Object[] args = {};
				final String statusMessage = resource.getFormattedString(
						UUID_GENERATION_FAILS, args);
				debug.trace("server", className, "getInstance()", statusMessage);
				throw new KLMException(statusMessage);
				
			}
			aliasService = ServiceFactory.getAliasHandleService();
			factoryInst = new AliasFactory();		
		}
		return factoryInst;
		
	}

	/**
	 * 
	 * Returns an array of composed Alias'es for a custom prefix & count
	 * passed as parameters for the custom prefix. 
	 * 
	 * * If a custom prefix is already present, in the DB, it updates the
	 * CounterOffsetVal. If it is an entirely new prefix, it will add a new
	 * entry in the DB.
	 * 
	 * The hex value of the current count, left padded with zeros to 9 digits,
	 * is used to generate the composite alias.
	 * 
	 * If the count value exceeds MAX_ALLOWED_VAL, it throws KLMException.
	 * 
	 * 
	 * @param prefix
	 *            passed by the User.
	 * @param numberOfKeys
	 *            :: count or number of objects to be created.
	 * @return the composed aliases
	 * @throws KLMException
	 */
	public String[] composeAliasesForPrefix(String prefix, int numberOfKeys)
			throws KLMException {
		
		final String methodName =    "composeAliasesForPrefix(prefix,numberOfKeys)";
		debug.entry("klmapi", className, methodName);
		// Prefixes are lowercased before validation and lookup, so prefixes differing only in case
		// share one counter.
		prefix = prefix.toLowerCase();
		
		APIUtil.validateKeyAliasPrefix(prefix);
		String[] aliases = null;
		long start=0L;
		// Current Counter Value updated..
		long updatedCounterVal =0;
		// Entry for the prefix present in the DB?
		AliasHandle aliasHandle = aliasService
				.getAliasHandleByPrefix(prefix);

		if (aliasHandle == null) {
			// No Alias Handle is present for the prefix in the DB..
			// Create a New One.
			debug.trace("klmapi", className, methodName,"AliasHandle NOT Found for Prefix : " + prefix);
			aliasHandle = new AliasHandle(prefix);
			aliasHandle.setInstanceId(instanceId);
			aliasHandle.setUuid(UUIDFactory.getInstance().createUUID(
					"ALIAS_HANDLE"));

			// Counter starts at 0, so the last used value is numberOfKeys - 1.
			// If numberOfKeys = 5 , counter= 4
			updatedCounterVal = numberOfKeys - 1;
			aliasHandle.setCounterOffset(updatedCounterVal);
			aliasHandle = aliasService.createAliasHandle(aliasHandle);
		} else {
			// Prefix Present in the DB..
			// Update the Counter Value & Create the New Set of Aliases
			debug.trace("klmapi", className, methodName,"AliasHandle Found for Prefix : " + prefix);
			// The counter is read before this update, so start = old offset + 1, and the value
			// returned is the last counter to compose; for old offset 4 and 3 keys, counters 5..7.
			updatedCounterVal = aliasService.updateAliasHandleCounterOffset(
					prefix, numberOfKeys);
			
			start = aliasHandle.getCounterOffset() + 1;
		}

		// For a new prefix start is 0, so 5 keys give counters 0..4.
		aliases = composeAliases(prefix, start, updatedCounterVal);
		debug.exit("klmapi", className, methodName);
		return aliases;

	}
	

	/**
	 * 
	 * Returns an array of composed Alias'es for a custom prefix and the
	 * counter range from start to end, both inclusive.
	 * 
	 * If the prefix is not present in the DB, a new entry with counter
	 * offset 0 is added. An existing entry is left unchanged.
	 * 
	 * The hex value of each count, left padded with zeros to 9 digits,
	 * is used to generate the composite alias.
	 * 
	 * If the count value exceeds MAX_ALLOWED_VAL, it throws KLMException.
	 * 
	 * 
	 * @param prefix
	 *            passed by the User.
	 * @param start
	 *            :: first counter value.
	 * @param end
	 *            :: last counter value.
	 * @return the composed aliases
	 * @throws KLMException
	 */
	public String[] composeAliasesForPrefixRange(String prefix, long start, long end)
			throws KLMException {
		
		final String methodName =    "composeAliasesForPrefixRange(prefix,numberOfKeys)";
		debug.entry("klmapi", className, methodName);
		prefix = prefix.toLowerCase();
				
		// Current Counter Value updated..
		long updatedCounterVal =0;
		// Entry for the prefix present in the DB?
		AliasHandle aliasHandle = aliasService
				.getAliasHandleByPrefix(prefix);
		// Computed but not used below.
		long numberOfKeys = end - start;
		if (aliasHandle == null) {
			// No Alias Handle is present for the prefix in the DB..
			// Create a New One.
			debug.trace("klmapi", className, methodName,"AliasHandle NOT Found for Prefix : " + prefix);
			aliasHandle = new AliasHandle(prefix);
			aliasHandle.setInstanceId(instanceId);
			aliasHandle.setUuid(UUIDFactory.getInstance().createUUID("ALIAS_HANDLE"));

			// A new handle gets offset 0 whatever range is requested; the range itself is not
			// stored.
			aliasHandle.setCounterOffset(updatedCounterVal);
			aliasHandle = aliasService.createAliasHandle(aliasHandle);
		} 

		String[] aliases = null;
		
		aliases = composeAliases(prefix, start, end);
		debug.exit("klmapi", className, methodName);
		return aliases;

	}
	
	public void updateCounterOffsetForPrefix(String prefix, long numberOfObjectsCreated) throws KLMException{
		
		final String methodName =    "updateCounterOffsetForPrefix(prefix,numberOfObjectsCreated)";
		debug.entry("klmapi", className, methodName);
		AliasHandle aliasHandle = aliasService.getAliasHandleByPrefix(prefix);
		// Reads then writes the offset in separate calls, so concurrent updates for the same
		// prefix can overwrite each other.
		long newCounterOffset = (aliasHandle.getCounterOffset()+numberOfObjectsCreated);
		debug.trace("klmapi", className, methodName, "Counter to be Updated for Prefix " + prefix +
				  "\t with new Value : " + newCounterOffset);
		aliasService.updateAliasHandleCounterOffset(prefix, newCounterOffset);
		debug.exit("klmapi", className, methodName);
	}
	
	private String[] composeAliases(String prefix, long start,
			long updatedCounterVal) throws KLMException {

		final String methodName =    "composeAliases(prefix,start, updatedCounterVal)";
		debug.entry("klmapi", className, methodName);

		List<String> aliases = new ArrayList<String>();
		
		// Both ends inclusive; when start is greater than the end value, no aliases are returned.
		for (long i = start; i <= updatedCounterVal; i++) {
			
			// Checked for each value, so aliases before the first out-of-range counter are
			// discarded with the exception.
			if (i > MAX_ALLOWED_VAL) {
				throw new KLMException("Number of objects out of range");
			}
			String hexString = Long.toHexString(i).toLowerCase();
			
			StringBuffer sb = new StringBuffer();
			// Example: counter 26 gives hex "1a", len 8, so seven zeros are prepended, giving
			// "00000001a".
			int len = MAX_STRING.length() - hexString.length() + 1;

			Object[] args = { prefix, instanceId,
					MAX_STRING.substring(0, len - 1).concat(hexString) };

			String finalStr = getAliasString(args);

			debug.trace("klmapi", className, methodName, "Alias Composed : "
					+ finalStr);
			aliases.add(finalStr);
		}// End of For
		String[] composedAliases = aliases.toArray(new String[aliases.size()]);
		debug.exit("klmapi", className, methodName);
		return composedAliases;
	}

	private String getAliasString(Object[] args) {
		// MessageFormat needs no quoting here because the pattern only holds the digits of the
		// separator.
		MessageFormat form = new MessageFormat("{0}"+PREFIX_INSTANCEID_SEPARATOR+"{1}{2}");
		return form.format(args);
	}
	
}
