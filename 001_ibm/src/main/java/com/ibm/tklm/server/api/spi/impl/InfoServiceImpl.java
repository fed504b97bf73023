/*
 * Reports the versions of the components the key server runs on, after a Version_Info permission
 * check. The Versions singleton is filled once. While it is incomplete, getVersions gathers the
 * Java runtime description from system properties, the database version from the data store, and
 * the application server version by running that server's version script and parsing its output.
 * It then stores these together with fixed product version and build strings. Once the singleton
 * is complete, later calls return it directly.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.Versions;
import com.ibm.tklm.server.api.AuthorizationService;
import com.ibm.tklm.server.api.KLMConfig;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.InfoServiceSpi;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Pattern;

public class InfoServiceImpl extends InfoServiceSpi {
	
	private static KMSDebug debug = APIUtil.getDebug();
	private static String className = InfoServiceImpl.class.getName();
	
	/**
	 * Resolved when the instance is created, so a failed lookup makes the constructor throw.
	 */
	private com.ibm.tklm.server.api.AuthorizationService authService = ServiceFactory.getAuthorizationService();

	private static final String VERSION_PATTERN = ".*Version: ([0-9\\.]+).*";
	private static final Pattern PATTERN = Pattern.compile(VERSION_PATTERN);
	
	private static final String LINUX_COMMAND = "sh /usr/ibm/common/acsi/bin/listIU.sh";
	
	public InfoServiceImpl() throws KLMException {
	
	}
	
	@Override
	public Versions getVersions(KLMUserSession user) throws KLMException{
		debug.entry("klmapi", className, "getVersions");
		Versions v;
		authService.checkPermission(user, KLMOperation.Version_Info, new KLMConfig());
		// Once Versions reports complete, none of the lookups below run again.
		if(Versions.isComplete()){
			return Versions.getInstance();
		} else {
			v = Versions.getInstance();
			
			String javaVersion = "JRE " + System.getProperty("java.version") +
					" " + System.getProperty("java.vm.name") +
					" " + System.getProperty("java.vm.version");
			
			String DB2Version = APIUtil.getDataStore().lookupDBVersion();
			if(DB2Version != null && DB2Version.startsWith("DB2 v")){
				DB2Version = DB2Version.substring("DB2 v".length());
			}
			
			String WASVersion = null;
			try {
				String command = generateCommand();
				Runtime r = Runtime.getRuntime();
		
				Process proc = null;
				try {
					proc = r.exec(command);
				} catch (Exception e) {
					e.printStackTrace();
					// If exec throws, the command is retried once wrapped in double quotes; a
					// second failure reaches the outer catch.
					proc = r.exec("\"" + command + "\"");
				}
	
				BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
				String line;
				
				String versionLine = "";
				boolean isReadVersion = false;
				// A "Version" line is captured only after a line naming the application server,
				// and the flag is cleared after each capture, so the last matching block in the
				// output wins.
				while ((line = reader.readLine()) != null) {
					if (line.contains("Name") && line.contains("IBM WebSphere Application Server")) {
						isReadVersion = true;
					}
					if (line.contains("Version") && isReadVersion) {
						versionLine = new String(line);
						isReadVersion = false;
					}

				}

				WASVersion = versionLine.replaceAll(" ", "").substring("Version".length());
				
			} catch (Exception ex) {
				debug.trace("klmcli", className, "doCmdExecute", ex);
				throw new KLMException("CTGKM0929E", new Object[0]);
			}

			// Set the TKLM Version and Build Version
			String TKLMVersion = "2.7.0.3";
			String TKLMBuild = "201712220349";
			v.setVersions(DB2Version, javaVersion, TKLMVersion, TKLMBuild, WASVersion);
		}
		debug.exit("klmapi", className, "getVersions");
		return v;
	}
	
	/**
	 * Builds the path of the server's version script from the WAS_HOME environment variable: the
	 * batch file on Windows, the shell script elsewhere.
	 */
	private String generateCommand(){
		debug.entry("klmapi", className, "generateCommand");
		String wasHome = System.getenv("WAS_HOME");
		String command;
		if (java.lang.System.getProperty("os.name").startsWith("Windows")) {
			command = wasHome + "\\bin\\versionInfo.bat";
		} else {
			command = wasHome + "/bin/versionInfo.sh";
		}
		debug.exit("klmapi", className, "generateCommand");
		return command;
	}

}
