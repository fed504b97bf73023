/*
 * Reports this node's replication state as JSON for a GUI endpoint. getReplicationStatus reads a
 * five-element status list from the replication service and turns it into an array of single-key
 * objects: status, role, last replication and next replication. On a master node it also appends a
 * clone table built by getCloneDetails. That table comes from the replication configuration
 * listing. getCloneDetails splits the listing into key=value lines, processCloneProperty pulls the
 * numeric clone index from each backup.Client key, and formatResponse merges IP, port and status
 * into the shared clones map under that index.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.config.ReplicationConfigValidator;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.ReplicationConfigService;
import com.ibm.tklm.server.api.ReplicationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("v2/replicate")
public class GUIReplicationResource extends GUIBaseResource {

	private final String CLASS_NAME = getClass().getCanonicalName();
	private ReplicationService replicationService;
	private ReplicationConfigService replicationConfigService;
	private final ReplicationConfigValidator rcv;
	OrderedJSONObject error;

	/**
	 * Clone details keyed by index, with slot 0 for IP, slot 1 for port and slot 2 for status. The
	 * TreeMap makes the table list clones in ascending index order. Entries are only added or
	 * overwritten, never removed, so they stay across calls on the same instance.
	 */
	private SortedMap<Integer, String[]> clones = new TreeMap<Integer, String[]>();

	/**
	 * Static, so every instance shares it. This class only ever sets it to true, so once one
	 * request finds a valid config file, every later request treats the config as valid.
	 */
	private static boolean isReplicationConfigFileValid = false;

	private final String REPLICATION_NO_CONFIG = "CTGKM2222E";
	private static final String REPLICATION_TASK_UP = "CTGKM2215I"; //$NON-NLS-1$
	private static final String REPLICATION_TASK_DOWN = "CTGKM2216I"; //$NON-NLS-1$
	private static final String REPLICATION_LAST_NONE = "CTGKM2220I"; //$NON-NLS-1$
	private static final String REPLICATION_NEXT_NONE = "CTGKM2221I"; //$NON-NLS-1$
	private static final String REPLICATION_SCHEDULED_REACHED = "CTGKM2238I"; // $NON-NLS-1$

	private static final String REPLICATION_STATUS = "status";
	private static final String REPLICATION_ROLE = "role";
	private static final String REPLICATION_LAST_REPLICATION = "lastReplication";
	private static final String REPLICATION_NEXT_REPLICATION = "nextReplication";

	/**
	 * The services come from ServiceFactory, and the validator is created once per resource
	 * instance; the handlers below rely on all three being set here.
	 */
	public GUIReplicationResource(@Context HttpHeaders httpHeaders, @Context ServletContext servletContext,
			@Context HttpServletRequest request) throws KLMException {
		super(httpHeaders, servletContext, request);
		replicationService = ServiceFactory.getReplicationService();
		replicationConfigService = ServiceFactory.getReplicationConfigService();
		rcv = new ReplicationConfigValidator();
	}

	@SuppressWarnings({ "unused", "unchecked" })
	@GET
	@Path("status")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getReplicationStatus() {

		final String METHOD_NAME = "getReplicationStatus";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		OrderedJSONObject responseObject = new OrderedJSONObject();
		JSONArray responseArray = new JSONArray();
		try {
			// Remember whether the replication config file exists and holds valid values
			if (ReplicationConfigValidator.existsConfigFile() && rcv.validateConfigFileValues()) {
				isReplicationConfigFileValid = true;
			}
			@SuppressWarnings("rawtypes")
			ArrayList replicationStatusArray = replicationService.statusReplication(session);
			Boolean isReplicationTaskStarted = (Boolean) replicationStatusArray.get(0);
			Boolean isMasterRole = (Boolean) replicationStatusArray.get(1);
			String lastSuccessfulReplication = (String) replicationStatusArray.get(2);
			String nextReplication = (String) replicationStatusArray.get(3);
			Boolean isListenerRunning = (Boolean) replicationStatusArray.get(4);
			String replicationRole = "NOT SET";
			// Exactly one of the two checks below matches, so "NOT SET" can only come from the
			// no-config branch further down.
			if (isMasterRole)
				replicationRole = "MASTER";

			if (!isMasterRole)
				replicationRole = "CLONE";
			// Full details need both the task and the listener running. For example, a started
			// task with a stopped listener falls to the else branch and reports only status and
			// role.
			if (isReplicationTaskStarted && isListenerRunning) {
				responseObject.put(REPLICATION_STATUS, resource.getString(REPLICATION_TASK_UP));
				responseArray.add(responseObject);
				responseObject = new OrderedJSONObject();
				responseObject.put(REPLICATION_ROLE, replicationRole);
				responseArray.add(responseObject);
				responseObject = new OrderedJSONObject();
				if (lastSuccessfulReplication == null)
					responseObject.put(REPLICATION_LAST_REPLICATION, resource.getString(REPLICATION_LAST_NONE));
				else
					responseObject.put(REPLICATION_LAST_REPLICATION, lastSuccessfulReplication);
				responseArray.add(responseObject);
				responseObject = new OrderedJSONObject();
				if (nextReplication == null)
					responseObject.put(REPLICATION_NEXT_REPLICATION, resource.getString(REPLICATION_NEXT_NONE));
				else {
					// The service marks a due run with this literal, compared ignoring case, and
					// it is shown as the localized message instead of the raw text.
					if (nextReplication.equalsIgnoreCase("scheduledtimereached")) {
						responseObject.put(REPLICATION_NEXT_REPLICATION, resource
								.getString(REPLICATION_SCHEDULED_REACHED));
					}else{
						responseObject.put(REPLICATION_NEXT_REPLICATION, nextReplication);
					}
				}
				responseArray.add(responseObject);
			} else { 
				// Without a valid config the role is forced to NOT SET, which also stops the clone
				// lookup below from running.
				if(!isReplicationConfigFileValid){
					responseObject.put(REPLICATION_STATUS, resource.getString(REPLICATION_NO_CONFIG));
					responseArray.add(responseObject);
					replicationRole = "NOT SET";
					responseObject = new OrderedJSONObject();
					responseObject.put(REPLICATION_ROLE, replicationRole);
					responseArray.add(responseObject);
				}else{
					responseObject.put(REPLICATION_STATUS, resource.getString(REPLICATION_TASK_DOWN));
					responseArray.add(responseObject);
					responseObject = new OrderedJSONObject();
					responseObject.put(REPLICATION_ROLE, replicationRole);
					responseArray.add(responseObject);
				}
			}

			//Extract the details of clones at master node (if node is configured as master and replication configured)
			debug.trace("server", CLASS_NAME, METHOD_NAME,"Fetching clone details");
			// Clones are listed only for a master, including a master whose task is down but whose
			// config is valid. An empty table adds no "clones" entry.
			if(replicationRole.equals("MASTER")){
				debug.trace("server", CLASS_NAME, METHOD_NAME,"Fetching clone details for master");
				JSONArray clones = getCloneDetails();
				if(clones.size() > 0 ){
					responseObject = new OrderedJSONObject();
					responseObject.put("clones", clones);
					responseArray.add(responseObject);
				}
			}
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			e.printStackTrace();
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e,
					locale), locale);
		}

		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return Util.successResponse(responseArray, locale);
	}

	@SuppressWarnings("unchecked")
	private JSONArray getCloneDetails(){

		final String METHOD_NAME = "getCloneDetails";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		String propertyList = null;
		JSONArray responseArray = new JSONArray();
		OrderedJSONObject obj = null;

		try {
			// The listing holds one property per line in key=value form. A null listing gives an
			// empty array.
			propertyList = replicationConfigService.listReplicationConfig(session);
			if (propertyList != null) {
				String[] list = propertyList.split("\n");

				for (int i = 0; i < list.length; i++) {
					String[] parts = list[i].split("=");

					// Only backup.Client keys are parsed, and parts[1] is read only for them. A
					// matching line with no value, such as "backup.ClientIP0=", splits to one
					// element because split drops trailing empty strings, so it throws and is
					// caught below.
					if (parts[0].startsWith("backup.Client")){
						processCloneProperty(parts[0],parts[1]);
					}

				}

				//construct a table of string and put into the response
				for (Map.Entry<Integer, String[]> entry : clones.entrySet()) {

					int key = entry.getKey();
					String[] value = entry.getValue();

					JSONArray objArray = new JSONArray();

					obj = new OrderedJSONObject();
					String cloneDetailsStr = "Clone-"+key+": "+value[0] +": "+value[1];
					obj.put("clone", cloneDetailsStr);
					objArray.add(obj);

					obj = new OrderedJSONObject();
					// A clone with no status yet shows the localized "no last replication"
					// message.
					String cloneStatusStr = (value[2] != null) ? value[2] :  resource.getString(REPLICATION_LAST_NONE);
					obj.put("status", cloneStatusStr);
					objArray.add(obj);

					debug.trace("server", CLASS_NAME, METHOD_NAME,obj.toString());

					responseArray.add(objArray);

				}
			}

		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
			e.printStackTrace();
		}
		catch(ArrayIndexOutOfBoundsException e){
			error = Util.errorMessage(new KLMException("CTGKM6002E"), locale);
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			e.printStackTrace();
		}
		debug.trace("server", CLASS_NAME, METHOD_NAME,responseArray.toString());
		debug.exit("server", CLASS_NAME, METHOD_NAME);
		return responseArray;
	}

	/**
	 * The property as key is not in uniform way. It is introduced different as client0, client1 etc.
	 * Required details of the clone must be linked to each-other through that index.
	 * @param clonePropertyKey
	 * @param clonePropertyValue
	 */
	private void processCloneProperty(String clonePropertyKey, String clonePropertyValue){

		final String METHOD_NAME = "processCloneProperty";
		String property = "";
		String propertyValue = "";
		int cloneIndex = -1;

		// The key's type is chosen by substring, tested in the order Port, IP, Status. The index
		// is whatever follows the matching prefix: for example, "backup.ClientPort3" gives 3 after
		// skipping the 17 characters of "backup.ClientPort".
		if(clonePropertyKey.contains("Port")){

			int clonePropertySubStrIndex = "backup.ClientPort".length();
			property = "Port";
			propertyValue = clonePropertyValue;
			try{
				cloneIndex = Integer.parseInt(clonePropertyKey.substring(clonePropertySubStrIndex));
			}catch(Exception e){
				debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
			}

		}
		else if(clonePropertyKey.contains("IP")){

			int clonePropertySubStrIndex = "backup.ClientIP".length();
			property = "IP";
			propertyValue = clonePropertyValue;
			try{
				cloneIndex = Integer.parseInt(clonePropertyKey.substring(clonePropertySubStrIndex));
			}catch(Exception e){
				debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
			}
		}
		else if(clonePropertyKey.contains("Status")){

			int clonePropertySubStrIndex = "backup.ClientStatus".length();
			property = "Status";
			propertyValue = clonePropertyValue;
			try{
				cloneIndex = Integer.parseInt(clonePropertyKey.substring(clonePropertySubStrIndex));
			}catch(Exception e){
				debug.trace("server", CLASS_NAME, METHOD_NAME, e.getLocalizedMessage());
			}
		}

		// Only a known type with a non-empty value and a parsed index reaches the map; anything
		// else is silently ignored.
		if(!property.equals("") && !propertyValue.equals("") && !(cloneIndex == -1)){
			formatResponse(cloneIndex,property,propertyValue);
		}

	}


	/**
	 * Details of clone to be put into a map
	 */
	private void formatResponse(int cloneIndex, String property, String propertyValue){

		// Reuses the existing array for this index, so IP, Port and Status lines arriving in any
		// order fill one record. A new record starts with all three slots null.
		String[] cloneDetails = clones.get(cloneIndex);
		if(cloneDetails == null){
			cloneDetails = new String[3];
		}

		if(property.equals("IP")){
			cloneDetails[0] = propertyValue;
		}else if(property.equals("Port")){
			cloneDetails[1] = propertyValue;
		}
		else if(property.equals("Status")){
			cloneDetails[2] = propertyValue;
		}

		// The put matters only for a newly created array; for an existing one it stores the same
		// reference again.
		clones.put(cloneIndex, cloneDetails);

	}

}
