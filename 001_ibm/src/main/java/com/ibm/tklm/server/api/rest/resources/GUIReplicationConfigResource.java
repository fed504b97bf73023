/*
 * Serves the replication settings screen over REST, under v2/replicationConfigProperties. The GET
 * reads the service's newline-separated key=value listing and returns it as JSON, with dots in
 * keys turned into underscores. The update PUT maps underscores back to dots and writes only the
 * values that changed and that the requested role allows. It then deletes from the file every
 * entry the request did not handle, except the role's keep list. addClone and removeClone write or
 * delete backup.Client entries directly. getCurrentProperties re-reads the file into a map, and
 * the update works on that map, so its order of cleanup, re-read, write loop and final deletion
 * matters.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.SmudgedBytes;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.server.api.ReplicationConfigService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("v2/replicationConfigProperties")
public class GUIReplicationConfigResource extends GUIBaseResource {

	/**
	 * Tag passed with every debug.entry, trace and exit call in this class.
	 */
	private final String CLASS_NAME = this.getClass().getCanonicalName();
	/**
	 * Every read and write below goes through this service with the session inherited from
	 * GUIBaseResource.
	 */
	private ReplicationConfigService replicationConfigService = ServiceFactory.getReplicationConfigService();
	private static final String CODE = "code";
	private static final String STATUS = "status";
	/**
	 * Instance field that getConfigProperties overwrites before building an error response.
	 */
	OrderedJSONObject error;
	/**
	 * Whitelist for the MASTER role; backup.Client keys are accepted separately, by prefix, in
	 * isPropertyValidForRole.
	 */
	private static ArrayList masterProperties = new ArrayList();
	/**
	 * Whitelist for the CLONE role, checked by exact, case-sensitive name.
	 */
	private static ArrayList cloneProperties; 

	/**
	 * Keys left in the file when cleanup runs for MASTER.
	 */
	private static ArrayList propertiesNotSetFromUIInMaster;
	/**
	 * Filled with nothing, so cleanup for CLONE keeps no entry on the strength of this list.
	 */
	private static ArrayList propertiesNotSetFromUIInClone;



	static {
		//List of properties that can be set from UI for MASTER role/backup
		masterProperties.add("replication.role");
		masterProperties.add("replication.MasterListenPort");
		// The update PUT receives the plain password as backup_EncryptionPassword and stores the
		// encoded form under this key.
		masterProperties.add("backup.ObfuscatedEncryptionPassword");
		masterProperties.add("replication.auditLogName");
		masterProperties.add("replication.MaxLogFileSize");
		masterProperties.add("replication.MaxLogFileNum");
		masterProperties.add("replication.BackupDestDir");
		masterProperties.add("replication.MaxBackupNum");
		masterProperties.add("backup.CheckFrequency");
		masterProperties.add("backup.DailyStartReplicationBackupTime");
		masterProperties.add("backup.SerializeRestores");
		masterProperties.add("backup.TLSCertAlias");

		//List of properties that can be set from UI for CLONE role/restore
		cloneProperties = new ArrayList();
		cloneProperties.add("replication.role");
		cloneProperties.add("replication.MasterListenPort");
		cloneProperties.add("restore.ListenPort");
		cloneProperties.add("restore.TipadminUsername");
		cloneProperties.add("restore.TipadminPassword");
		cloneProperties.add("replication.auditLogName");
		cloneProperties.add("replication.MaxLogFileSize");
		cloneProperties.add("replication.MaxLogFileNum");
		cloneProperties.add("replication.retry");

		//Properties not set from UI in MASTER role/backup; they are kept in the file
		//when the remaining properties are deleted for the MASTER role
		propertiesNotSetFromUIInMaster = new ArrayList();
		// Both keys are also in masterProperties, so a request can overwrite them, and they
		// survive cleanup when a request leaves them out.
		propertiesNotSetFromUIInMaster.add("backup.TLSCertAlias");
		propertiesNotSetFromUIInMaster.add("backup.SerializeRestores");

		//Properties not set from UI in CLONE role/restore; they are kept in the file
		//when the remaining properties are deleted for the CLONE role
		propertiesNotSetFromUIInClone = new ArrayList();



	}

	/**
	 * The JAX-RS context objects go to the base class, which supplies the debug, session and
	 * locale fields used here.
	 */
	public GUIReplicationConfigResource(
			@Context HttpHeaders httpHeaders, 
			@Context ServletContext servletContext,
			@Context HttpServletRequest request
			) throws KLMException {
		super(httpHeaders, servletContext, request);
	}



	@GET		
	@Path("properties")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getConfigProperties() {

		final String METHOD_NAME = "getConfigProperties";

		debug.entry(
				"server",
				CLASS_NAME, 
				METHOD_NAME);

		OrderedJSONObject obj = new OrderedJSONObject();
		String propertyList = null;
		// The listing line for this key is not returned as listed; the value comes from a separate
		// entry lookup.
		String passKey = "backup.ObfuscatedEncryptionPassword";
		String passValue= new String();;

		try {
			propertyList = replicationConfigService.listReplicationConfig(session);
			//password values are masked before tracing
			debug.trace(
					"server",
					CLASS_NAME,
					METHOD_NAME,
					"propertyList is : " + (propertyList == null ? null
							: propertyList.replaceAll("(?im)^([^=\\n]*Password[^=\\n]*=).*$", "$1********")));

			// Read before the null check below, so a failing lookup surfaces as a KLMException and
			// a 500.
			passValue=(String) replicationConfigService.getReplicationConfigEntry(session, passKey, null);


			// A null listing returns 400 with a fixed error code rather than an empty object.
			if (propertyList == null) {
				error = Util.errorMessage(new KLMException("CTGKM6002E"), locale);
				debug.exit(
						"server",
						CLASS_NAME,
						METHOD_NAME);
				return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, error, locale);
			}

			// Each line of the listing is one property; a line without '=' is skipped.
			String list[] = propertyList.split("\n");
			String key = "";
			String value = "";

			for(int i=0; i < list.length ; i++){
				if(list[i].contains("=")){

					// The limit of 2 keeps any later '=' in the value, so "a.b=x=y" gives key
					// "a.b" and value "x=y", and "a.b=" gives an empty value.
					String parts[]=list[i].split("=", 2);
					if (parts.length == 2 ){
						key=parts[0];
						value=parts[1];
					}
					else{
						key=parts[0];
					}
					
					// Case-insensitive, so the listed value is replaced by passValue whatever the
					// key's case in the file.
					if(key.equalsIgnoreCase(passKey)){
						value=passValue;
					}
					
					// Example: "replication.role" becomes "replication_role", the form the update
					// PUT expects back.
					key = key.replace(".","_");
					obj.put(key, value);
				}
			}

		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME,e.getLocalizedMessage());
			e.printStackTrace();
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);

		} catch (ArrayIndexOutOfBoundsException e) {
			error = Util.errorMessage(new KLMException("CTGKM6002E"), locale);
			debug.exit(
					"server",
					CLASS_NAME,
					METHOD_NAME);
			e.printStackTrace();
			return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, error, locale);

		}

		debug.trace("server", CLASS_NAME, METHOD_NAME,obj.keySet().toString());

		debug.exit(
				"server",
				CLASS_NAME,
				METHOD_NAME);
		// Added after the properties, so in the ordered object they come last.
		obj.put(CODE, "0");
		obj.put(STATUS,  "Succeeded");
		return Util.successResponse(obj, locale);
	}

	@PUT
	@Path("update")
	@Produces(MediaType.APPLICATION_JSON)
	public Response updateConfiguration(OrderedJSONObject properties) {


		final String METHOD_NAME = "updateConfiguration";
		debug.entry(
				"server",
				CLASS_NAME, 
				METHOD_NAME);
		OrderedJSONObject result = new OrderedJSONObject();

		String propertyValue = null;
		String propertyName = null;
		String presentRole = null;


		try {
			// An invalid body skips all processing and still reports success.
			if(JSONObject.isValidObject(properties)) {
				Set propertyNames = properties.keySet();

				// proceed only when there are some properties. 
				if(propertyNames != null){

					//role is mandatory and its value is MASTER/CLONE
					String role = (String)properties.get("replication_role");
					Iterator itr = propertyNames.iterator();

					//retrieve existing properties
					Map currentProperties = getCurrentProperties();

					//when the call is to switch role -> delete not specifc porperties for both roles
					if(!currentProperties.isEmpty()){
						// On a role switch the cleanup runs with the new role before any write.
						// Switching to CLONE deletes every entry; switching to MASTER keeps only
						// TLSCertAlias, SerializeRestores and any ClientStatus keys. An empty file
						// skips this step.
						presentRole=(String) currentProperties.get("replication.role");
						if(!role.equalsIgnoreCase(presentRole)){
							//delete not role specific properties from both roles
							deleteNotRoleSpecificProperties(currentProperties,role);
						}
					}

					//retrieve the existing properties after deletion from deleteNotRoleSpecificProperties
					currentProperties = getCurrentProperties();
					// Each request key that is written or unchanged is removed from
					// currentProperties. What is left at the end, including keys sent with an
					// empty or disallowed value, goes to the final cleanup.
					while(itr.hasNext()){

						propertyName = (String)itr.next();
						Object obj  = properties.get(propertyName);
						// An Integer such as 5 becomes "5"; other types use toString.
						propertyValue=(obj instanceof Integer) ? Integer.toString((Integer)obj) : obj.toString();
						// Replaces every underscore, e.g. "replication_MasterListenPort" becomes
						// "replication.MasterListenPort".
						propertyName = propertyName.replace("_",".");

						if(propertyName.equalsIgnoreCase("backup.EncryptionPassword"))
						{
							propertyName = "backup.ObfuscatedEncryptionPassword";
							SmudgedBytes encPaswdSmudgedBytes;

							encPaswdSmudgedBytes = new SmudgedBytes(propertyValue.getBytes());
							propertyValue = TKLMUtil.byteArrayToHexString(encPaswdSmudgedBytes.contents);
						}

						debug.trace("server", CLASS_NAME, METHOD_NAME,"PropertyName = "+propertyName+" ; PropertyValue ="
								+(propertyName.contains("Password") ? "********" : propertyValue));

						//update only when the new value is not null or empty and the property is valid for the role
						if(propertyValue != null && !propertyValue.trim().equals("") && isPropertyValidForRole(role,propertyName)){

							//check and update in the properites file if the value is changed
							if(checkIfValueIsChanged(currentProperties,propertyName,propertyValue)){
								debug.trace("server", CLASS_NAME, METHOD_NAME,"Updating properties file for "+propertyName);
								replicationConfigService.updateReplicationConfig(session, propertyName, propertyValue, null);

							}
							//remove property from currentProperties list for further processing
							debug.trace("server", CLASS_NAME, METHOD_NAME,"Removing  "+propertyName+" from currentProperties list");
							// Marks the property as handled so the final cleanup does not delete
							// it.
							currentProperties.remove(propertyName);

							//additional processing when role = MASTER since client data is dynamic in nature
							if(propertyName.contains("backup.Client") && role.trim().equalsIgnoreCase("MASTER")){
								String statusPropertyName;
								int cloneIndex = 0;
								if(propertyName.contains("backup.ClientIP") ){
									cloneIndex = Integer.parseInt(propertyName.substring("backup.ClientIP".length()));
									statusPropertyName = "backup.ClientStatus"+cloneIndex;
									//remove property from currentProperties list for further processing
									debug.trace("server", CLASS_NAME, METHOD_NAME,"Removing  "+propertyName+" from currentProperties list");
									currentProperties.remove(statusPropertyName);

								}else if(propertyName.contains("backup.ClientPort")){
									cloneIndex = Integer.parseInt(propertyName.substring("backup.ClientPort".length()));
									statusPropertyName = "backup.ClientStatus"+cloneIndex;
									//remove property from currentProperties list for further processing
									debug.trace("server", CLASS_NAME, METHOD_NAME,"Removing  "+propertyName+" from currentProperties list");
									currentProperties.remove(statusPropertyName);
								}
							}
						}

					}


					//post processing removal of property entries in the properties file 
					deleteNotRoleSpecificProperties(currentProperties,role);
				}
			}
			// Reached only when no KLMException was thrown; the result is returned as a JSON
			// string.
			result.put("code", "0");
			result.put("status", "Succeeded"); 

		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME,e.getLocalizedMessage());
			e.printStackTrace();
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
		}
		debug.exit(
				"server",
				CLASS_NAME,
				METHOD_NAME);

		return Util.successResponse(result.toString(), locale);
	}

	@PUT
	@Path("addClone")
	@Produces(MediaType.APPLICATION_JSON)
	public Response addClone(OrderedJSONObject properties) {


		final String METHOD_NAME = "addClone";

		debug.entry(
				"server",
				CLASS_NAME, 
				METHOD_NAME);

		OrderedJSONObject result = new OrderedJSONObject();

		String propertyValue = null;

		String propertyName = null;


		try {
			if(JSONObject.isValidObject(properties)) {
				Set propertyNames = properties.keySet();
				if(propertyNames != null){
					Iterator itr = propertyNames.iterator();
					while(itr.hasNext()){
						propertyName = (String)itr.next();
						// Each value is cast to String, so non-string JSON values are not
						// converted as in updateConfiguration.
						propertyValue=(String)properties.get(propertyName);
						propertyName = propertyName.replace("_",".");

						//update only client properties
						if(isPropertyValidForClone(propertyName)) {
							// Written without a role check or a change check; keys without the
							// backup.Client prefix are ignored.
							replicationConfigService.updateReplicationConfig(session, propertyName, propertyValue, null);
						}

					}

				}
			}
			result.put("code", "0");
			result.put("status", "Succeeded"); 

		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME,e.getLocalizedMessage());
			e.printStackTrace();
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
		}
		debug.exit(
				"server",
				CLASS_NAME,
				METHOD_NAME);

		return Util.successResponse(result.toString(), locale);
	}

	@PUT
	@Path("removeClone")
	@Produces(MediaType.APPLICATION_JSON)
	public Response removeClone(OrderedJSONObject properties) {


		final String METHOD_NAME = "removeClone";
		debug.entry(
				"server",
				CLASS_NAME, 
				METHOD_NAME);
		String propertyValue = null;
		String propertyName = null;
		OrderedJSONObject result = new OrderedJSONObject();


		try {
			if(JSONObject.isValidObject(properties)) {
				Set propertyNames = properties.keySet();
				if(propertyNames != null){
					Iterator itr = propertyNames.iterator();
					while(itr.hasNext()){
						propertyName = (String)itr.next();
						propertyValue=(String)properties.get(propertyName);
						propertyName = propertyName.replace("_",".");
						if(isPropertyValidForClone(propertyName)) {
							// Deletes each named client key, whatever the value sent with it.
							replicationConfigService.deleteReplicationConfigEntry(session, propertyName, null);
						}

					}
					// The index is the last character of the last key processed, e.g.
					// "backup_ClientPort3" gives 3, so only a single-digit index is read.
					int cloneIndex = Integer.parseInt(propertyName.substring(propertyName.length()-1));
					String statusPropertyName = "backup.ClientStatus"+cloneIndex;
					// a clone not yet replicated to has no status entry
					if (getCurrentProperties().containsKey(statusPropertyName)) {
						replicationConfigService.deleteReplicationConfigEntry(session, statusPropertyName, null);
					}

				}
			}
			result.put("code", "0");
			result.put("status", "Succeeded");

		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME,e.getLocalizedMessage());
			e.printStackTrace();
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
		}
		debug.exit(
				"server",
				CLASS_NAME,
				METHOD_NAME);

		return Util.successResponse(result.toString(), locale);
	}
	/**
	 * The role is trimmed and compared ignoring case; any role other than MASTER or CLONE allows
	 * nothing, so no property gets written.
	 */
	private boolean isPropertyValidForRole(String role, String propertyName){
		if(role.trim().equalsIgnoreCase("MASTER")){
			if(propertyName.startsWith("backup.Client")){
				return true;
			}else{
				return masterProperties.contains(propertyName);
			}
		}else if(role.trim().equalsIgnoreCase("CLONE")){
			return cloneProperties.contains(propertyName);
		}
		return false;
	}

	/**
	 * Used by addClone and removeClone, which take any backup.Client key, IP, port or status
	 * alike.
	 */
	private boolean isPropertyValidForClone(String propertyName){
		if(propertyName.startsWith("backup.Client")){
			return true;
		}
		return false;
	}
	/**
	 * Mutates the caller's map: it removes the role's keep list and, for MASTER, every key
	 * containing backup.ClientStatus. It then deletes every remaining key from the file.
	 */
	private void deleteNotRoleSpecificProperties(Map currentProperties,String role){
		final String METHOD_NAME = "deleteNotRoleSpecificProperties";

		debug.trace("server", CLASS_NAME, METHOD_NAME,"Removing property for "+role+ "  from currentProperites list");
		if(role.trim().equalsIgnoreCase("MASTER")){
			for(int i=0;i<propertiesNotSetFromUIInMaster.size();i++){
				currentProperties.remove(propertiesNotSetFromUIInMaster.get(i));
			}
			// Iterates over a copy of the keys so that removing from the map does not disturb the
			// iteration.
			List list = new ArrayList(currentProperties.keySet());

			for (Iterator it = list.iterator(); it.hasNext();) {
				Object key = it.next();
				if(((String) key).contains("backup.ClientStatus")){
					currentProperties.remove(key);
				}
			}
		}else if(role.trim().equalsIgnoreCase("CLONE")){
			for(int i=0;i<propertiesNotSetFromUIInClone.size();i++){
				currentProperties.remove(propertiesNotSetFromUIInClone.get(i));
			}
		}
		deleteReplicationConfigEntry(currentProperties);
	}

	/**
	 * A failure on one key does not stop the loop. Failures whose message carries the given error
	 * code are not printed; all others are printed and skipped.
	 */
	private void deleteReplicationConfigEntry(Map currentProperties) {
		final String METHOD_NAME = "deleteReplicationConfigEntry";
		for (Object propertyKey : currentProperties.keySet()) {
			String propertyName = ((String) propertyKey).toString();
			debug.trace("server", CLASS_NAME, METHOD_NAME,"Removing property for "+propertyName+" from properties file");
			try {
				replicationConfigService.deleteReplicationConfigEntry(session, propertyName, null);
			} catch (Exception e) {
				if(!e.getMessage().contains("CTGKM0556E")){
					e.printStackTrace();
				}
			}
		}
	}

	//Utility method to get the properties existing in the properties file
	private Map getCurrentProperties() {
		// Keys are trimmed and values kept as listed. A null listing or a KLMException yields an
		// empty map, which updateConfiguration treats as a file with no entries.
		final String METHOD_NAME = "getCurrentProperties";
		String propertyList = null;

		Map currentproperties = new HashMap();
		debug.trace("server", CLASS_NAME, METHOD_NAME,"fetching current replication properties");
		try {
			propertyList = replicationConfigService.listReplicationConfig(session);
		if(propertyList != null){

			String list[] = propertyList.split("\n");
			for(int i=0; i < list.length ; i++){
				if(list[i].contains("=")){
					String parts[]=list[i].split("=", 2);
					// Splitting with a limit of 2 on a line containing '=' always yields two
					// parts, the second possibly empty.
					currentproperties.put(parts[0].trim(),parts[1]);
				}
			}
		}
		debug.trace("server", CLASS_NAME, METHOD_NAME,"Total "+currentproperties.size()+ "properties fetched");
		} catch (KLMException e) {
		debug.trace("server", CLASS_NAME, METHOD_NAME,e.getLocalizedMessage());
		e.printStackTrace();
		}
		return currentproperties;
	}

	/**
	 * Returns true when the key is absent or its value differs by exact, case-sensitive
	 * comparison; e.g. stored "1111" and new "1111" give false, and no write happens.
	 */
	private boolean checkIfValueIsChanged(Map currentProperties, String propertyName, String propertyValue) {
		String currentValue = (String)currentProperties.get(propertyName);
		if(currentValue != null && currentValue.equals(propertyValue)){
			return false;
		}
		return true;
	}
}
