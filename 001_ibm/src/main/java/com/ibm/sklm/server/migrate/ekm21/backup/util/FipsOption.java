package com.ibm.sklm.server.migrate.ekm21.backup.util;

import com.ibm.crypto.fips.provider.IBMJCEFIPS;
import com.ibm.keymanager.config.Config;
import com.ibm.sklm.server.migrate.ekm21.debug.EKM21Debug;

import java.security.Security;

public class FipsOption {
	/**
	 * Built once when the class loads, so the FIPS setting is read only once per JVM.
	 */
	static private FipsConfig option = new FipsConfig();

	public static String Provider(String value)
	{
		return option.ProviderName(value);
	}
	public static String ProviderDefault()
	{
		return option.ProviderName(null);
	}
	private static class FipsConfig {
			private String className = FipsOption.class.getName();
			private EKM21Debug	debug	= EKM21Debug.getInstance();
			boolean FIPS = false;
			FipsConfig()
			{
				SetupFips(isFipsModeRequested());
			}
	
			String ProviderName(String value)
			{
		
				// FIPS mode overrides any requested provider; otherwise null selects IBMJCE.
				if (FIPS)
					return "IBMJCEFIPS";
				else if (null == value)
					return "IBMJCE"; 
				else
					return value;
			}
			/**
			 * Extract the fips property to see if FIPS processing is requested.
			 * @return - true or false.<br>
			 * 			true means FIPS is requested, otherwise return false . 
			 */
			private boolean isFipsModeRequested() {
				boolean FIPS = false;
		  
				Config config;
				try {
					// Config is fetched without calling init here; any failure is treated as FIPS
					// off.
					config = Config.getInstance("com.ibm.keymanager.config.ConfigImpl");
					String configValue = null;
					String fipsValue = null;
					configValue = "fips";
					fipsValue = (String) config.get(configValue);

					// Only the value "ON", in any case, turns FIPS on; a missing value leaves it
					// off.
					if ("ON".equalsIgnoreCase(fipsValue)) {
						FIPS = true;
						debug.trace("all",className,"isFipsModeRequested()","FIPS requested.");
					}
				} catch (Exception e) {
					FIPS = false;
					debug.trace("all",className,"isFipsModeRequested()", e);
				}
		  		return FIPS;

			}

			/**
			 * Adds the IBMJCEFIPS Java Security provider when FIPS mode is requested.
			 */
			private void SetupFips(boolean FIPS) {
				if (FIPS) {
					/* Adding the IBMJCEFIPS provider */
					debug.trace("all",className,"SetupFips()","using FIPS mode.");
					// addProvider puts the provider at the end of the list, so it is used when
					// requested by name.
					Security.addProvider(new IBMJCEFIPS());
				} else {
					debug.trace("all",className,"SetupFips()","FIPS is not required.");
				}
			}
	}
}
