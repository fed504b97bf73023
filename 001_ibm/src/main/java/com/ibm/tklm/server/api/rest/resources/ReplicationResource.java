/*
 * Exposes replication control as REST endpoints under v1/replicate: start, stop, status and an
 * immediate replication run. Each handler first checks user authentication and returns that
 * failure response unchanged. It then re-checks that the replication config file exists and passes
 * validation, and calls the replication service obtained at construction with the caller's
 * session. Service return codes are mapped to message codes with localized text and wrapped into
 * JSON objects or arrays. The config-validity and master flags are static, so each request
 * overwrites whatever the previous request left in them.
 */
package com.ibm.tklm.server.api.rest.resources;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.config.ReplicationConfigValidator;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.ReplicationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.rest.AuthVerificationException;
import com.ibm.tklm.server.api.rest.Util;

import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;

@Path("v1/replicate")
public class ReplicationResource extends APIResource {
	/**
	 * Canonical name of the runtime class, passed to every debug entry, trace and exit call as the
	 * trace source.
	 */
	private final String CLASS_NAME = this.getClass().getCanonicalName();
	/**
	 * Set once in the constructor from the service factory; every endpoint routes its work through
	 * this object.
	 */
	private ReplicationService replicationService;
	/**
	 * Instance used only for the per-request value check; existence and master role are read
	 * through the validator's static methods instead.
	 */
	private final ReplicationConfigValidator rcv;
	
	/**
	 * Static, so shared by all instances of this resource; each handler assigns it before reading
	 * it. It records whether the config file exists and its values validate.
	 */
	private static boolean isReplicationConfigFileValid = false;
	/**
	 * Assigned only by replicationNow, and only when the config is valid; with a missing or
	 * invalid config it keeps its old value, but validity is tested first, so it is not read then.
	 */
	private static boolean isReplicationConfigFileMaster = false;
	
	/**
	 * Reported by every endpoint when the config file is missing or fails validation; the text
	 * comes from the resource bundle under the same code.
	 */
	private final String REPLICATION_NO_CONFIG =           "CTGKM2222E";

	// Message codes for start, stop and status results
	private static final String REPLICATION_START_SUCCESSFUL    = "CTGKM2205I";
	private static final String REPLICATION_START_FAILED        = "CTGKM2206E";
	private static final String REPLICATION_ALREADY_UP          = "CTGKM2207W";
	private static final String REPLICATION_STOP_SUCCESSFUL     = "CTGKM2208I";
	private static final String REPLICATION_STOP_FAILED         = "CTGKM2209E";
	private static final String REPLICATION_ALREADY_DOWN        = "CTGKM2210W";
	/**
	 * The task-state codes from here on are used only by getReplicationStatus; the start and stop
	 * codes above match the service's 0, 1 and -1 return values.
	 */
	private static final String REPLICATION_TASK_UP             = "CTGKM2215I";
	private static final String REPLICATION_TASK_DOWN           = "CTGKM2216I";	
	private static final String REPLICATION_NEXT_SCHEDULED      = "CTGKM2217I";
	private static final String REPLICATION_LAST_COMPLETE       = "CTGKM2218I";
	private static final String REPLICATION_LAST_NONE           = "CTGKM2220I";
	private static final String REPLICATION_NEXT_NONE           = "CTGKM2221I";
	private static final String REPLICATION_SCHEDULED_REACHED   = "CTGKM2238I";
	
	// Message codes for replicate results
    private static final String REPLICATION_SUCCESSFUL      = "CTGKM2200I";
    private static final String REPLICATION_NOT_REQUIRED    = "CTGKM2201W";    
    private static final String REPLICATION_FAILED          = "CTGKM2202E"; 
    private static final String REPLICATION_CONNECTION_ERROR= "CTGKM2203E"; 
    private static final String REPLICATION_VALIDATION_ERROR= "CTGKM2204E"; 
    private static final String REPLICATION_TIMEOUT         = "CTGKM2212E";
    /**
     * Used as the KLMException message key when a master gets only one of hostname and port;
     * replicationNow turns that into a 400 response.
     */
    private static final String REPLICATION_MISSING_PARM    = "CTGKM2214E";
    /**
     * Returned as the single 200 entry when the config is valid but this server is not the master.
     */
    private static final String REPLICATION_NOT_MASTER      = "CTGKM2243E";

	/**
	 * The JAX-RS context values go to the base class; debug, resource, locale and userSession are
	 * not declared here and are inherited. A KLMException from the factory fails construction.
	 */
	public ReplicationResource(@Context HttpHeaders headers, @Context ServletContext context,
			@Context HttpServletRequest request) throws KLMException {
		super(headers, context, request);
		this.replicationService = ServiceFactory.getReplicationService();
		this.rcv = new ReplicationConfigValidator();
	}

	@POST
	@Path("start")
	@Produces({ "application/json" })
	public Response startReplication() {
		final String METHOD_NAME = "startReplication";
		final String methodName  = METHOD_NAME;
		// METHOD_NAME and methodName hold the same string; each debug call is tagged with the
		// fixed server component and this class name.
		debug.entry("server", CLASS_NAME, methodName);
		OrderedJSONObject obj = new OrderedJSONObject();
		
		try {
			// Runs before any config check, so an unauthenticated caller gets the exception's own
			// response and the service is never reached.
			verifyUserAuthentication();
		} catch (AuthVerificationException e) {
			debug.trace("server", CLASS_NAME, methodName,"Authentication Failed");
			debug.exit("server", CLASS_NAME, methodName);
			return e.getResponse();
		}
		
		// Step 0 - Validate the replication config file.
		if (ReplicationConfigValidator.existsConfigFile()) {
			// Value validation runs only after existence is confirmed; a missing file or failed
			// validation both leave the static flag false for this request.
			if (rcv.validateConfigFileValues()) {
				isReplicationConfigFileValid = true;
			} else {
				isReplicationConfigFileValid = false;
			}
		} else {
			isReplicationConfigFileValid = false;
		}
		
		try {
			if (isReplicationConfigFileValid ) {
				// Called only with a valid config; the integer result picks the message code
				// below. Any value other than 0, 1 or -1 adds nothing, leaving an empty JSON
				// object as the body.
				int result = replicationService.startReplication(userSession);
				if (result == 0) {
					// The raw service code is echoed into the body beside the message code and its
					// localized text.
					obj.put("result", result);
					obj.put("code", REPLICATION_START_SUCCESSFUL);
					obj.put("status", resource.getString(REPLICATION_START_SUCCESSFUL));
				} else if (result == 1) {
					obj.put("result", result);
					obj.put("code", REPLICATION_START_FAILED);
					obj.put("status", resource.getString(REPLICATION_START_FAILED));
				} else if (result == -1) {
					obj.put("result", result);
					obj.put("code", REPLICATION_ALREADY_UP);
					obj.put("status", resource.getString(REPLICATION_ALREADY_UP));
				}
			} else {
				// The literal 2 marks the missing-config case, distinct from the service codes 0,
				// 1 and -1.
				obj.put("result", 2);
				obj.put("code", REPLICATION_NO_CONFIG);
				obj.put("status", resource.getString(REPLICATION_NO_CONFIG));
			}
		} catch (KLMException e) {
			// Service failures become a 500 whose body is the exception's localized message; the
			// stack trace also goes to standard error.
			debug.trace("server", CLASS_NAME, methodName, e.getLocalizedMessage());
			debug.exit("server", CLASS_NAME, METHOD_NAME);
			e.printStackTrace();
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
		}
		
		debug.exit("server", CLASS_NAME, methodName);
		// Reached after either a service call or the no-config branch; the single object is the
		// body.
		return Util.successResponse(obj, locale);
	}
	
	/**
	 * Stops the replication task and maps service result 0, 1 and -1 to stopped, failed and
	 * already down. The config check does not gate the call here; it only decides whether a
	 * no-config entry follows the result.
	 */
	@POST
	@Path("stop")
	@Produces({ "application/json" })
	public Response stopReplication() {
        final String METHOD_NAME = "stopReplication";
        final String methodName  = METHOD_NAME;
        debug.entry("server", CLASS_NAME, methodName);
        OrderedJSONObject obj = new OrderedJSONObject();
        JSONArray responseArray = new JSONArray();
        
		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException e) {
			debug.trace("server", CLASS_NAME, methodName,"Authentication Failed");
			debug.exit("server", CLASS_NAME, methodName);
			return e.getResponse();
		}
		
		// Step 0 - Validate the replication config file.
		if (ReplicationConfigValidator.existsConfigFile()) {
			// The flag set here is read only after the stop call, to add the no-config entry.
			if (rcv.validateConfigFileValues()) {
				isReplicationConfigFileValid  = true;
			} else {
				isReplicationConfigFileValid = false;
			}
		} else {
			isReplicationConfigFileValid = false;
		}
		
		try {
	           // The service is called whatever the config state, unlike startReplication.
	           int result = replicationService.stopReplication(userSession);
	           if (result == 0) {
	               obj.put("result", result);
	               obj.put("code", REPLICATION_STOP_SUCCESSFUL);
	               obj.put("status", resource.getString(REPLICATION_STOP_SUCCESSFUL));
	           } else if (result == 1) {
	               obj.put("result", result);
	               obj.put("code", REPLICATION_STOP_FAILED);
	               obj.put("status", resource.getString(REPLICATION_STOP_FAILED));
	            } else if (result == -1) {
	               obj.put("result", result);
	               obj.put("code", REPLICATION_ALREADY_DOWN);
	               obj.put("status", resource.getString(REPLICATION_ALREADY_DOWN));
	           }
	           responseArray.add(obj);
	           if (!isReplicationConfigFileValid) {
	        	   // A fresh object keeps the result entry already added to the array from being
	        	   // overwritten; the no-config entry carries the same numeric result.
	        	   obj = new OrderedJSONObject();
                   obj.put("result", result);
                   obj.put("code", REPLICATION_NO_CONFIG);
                   obj.put("status", resource.getString(REPLICATION_NO_CONFIG));
                   responseArray.add(obj);
	           } 
		      
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, methodName, e.getLocalizedMessage());
			debug.exit("server", CLASS_NAME, methodName);
			e.printStackTrace();
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
		}
		
		debug.exit("server", CLASS_NAME, methodName);
		// obj is whichever object was built last: the no-config entry when the flag is false,
		// otherwise the stop result.
		return Util.successResponse(obj, locale);
	}
	
	@GET
	@Path("status")
	@Produces({ "application/json" })
	public Response getReplicationStatus() {
		final String METHOD_NAME = "getReplicationStatus";
		final String methodName = METHOD_NAME;
		debug.entry("server", CLASS_NAME, methodName);
		OrderedJSONObject responseObject     = new OrderedJSONObject();
		JSONArray responseArray = new JSONArray();
		
		try {
			verifyUserAuthentication();
		} catch (AuthVerificationException e) {
			debug.trace("server", CLASS_NAME, methodName,
					"Authentication Failed");
			debug.exit("server", CLASS_NAME, methodName);
			return e.getResponse();
		}
		
		// Step 0 - Validate the replication config file.
        if (ReplicationConfigValidator.existsConfigFile()) {
            if (rcv.validateConfigFileValues()) {
                isReplicationConfigFileValid = true;
            } else {
                isReplicationConfigFileValid = false;
            }
        } else {
            isReplicationConfigFileValid = false;
        }

        try {
            // The list is untyped and read by position: task started, master role, last successful
            // run text, next run text, listener running. The service must return at least five
            // elements in that order and those types, or the casts fail at runtime.
            ArrayList replicationStatusArray = replicationService.statusReplication(userSession);
            Boolean isReplicationTaskStarted = (Boolean) replicationStatusArray.get(0);
            Boolean isMasterRole = (Boolean) replicationStatusArray.get(1);
            String lastSuccessfulReplication = (String) replicationStatusArray.get(2);
            String nextReplication = (String)  replicationStatusArray.get(3);
            Boolean isListenerRunning = (Boolean) replicationStatusArray.get(4);

            // For a non-null value exactly one of the two tests below holds, so the NOT SET
            // default is then replaced by MASTER or CLONE.
            String replicationRole = "NOT SET";
            if (isMasterRole) {
                replicationRole = "MASTER";
            }
            if (!isMasterRole) {
                replicationRole = "CLONE";
            }
            
            if (isReplicationTaskStarted && isListenerRunning) {
                // Each entry's two key names are themselves localized strings looked up from the
                // bundle; one key holds the message code, the other the message text.
                responseObject.put(resource.getString("CTGKM6008I"),REPLICATION_TASK_UP);
                // The role is appended to the task-up text, for example the text followed by Role
                // set to: CLONE.
                responseObject.put(resource.getString("CTGKM6010I"),resource.getString(REPLICATION_TASK_UP) + " Role set to: " + replicationRole);
                responseArray.add(responseObject);
                responseObject = new OrderedJSONObject();
                // A null last-run string selects the none message; otherwise the string is
                // appended to the completed message after a space.
                if (lastSuccessfulReplication == null) {
                    responseObject.put(resource.getString("CTGKM6008I"),REPLICATION_LAST_NONE);
                    responseObject.put(resource.getString("CTGKM6010I"),resource.getString(REPLICATION_LAST_NONE));
                } else {
                    responseObject.put(resource.getString("CTGKM6008I"),REPLICATION_LAST_COMPLETE);
                    responseObject.put(resource.getString("CTGKM6010I"),resource.getString(REPLICATION_LAST_COMPLETE) + " " + lastSuccessfulReplication);
                }
                responseArray.add(responseObject);
                responseObject = new OrderedJSONObject();
                if (nextReplication == null) {
                    responseObject.put(resource.getString("CTGKM6008I"),REPLICATION_NEXT_NONE);
                    responseObject.put(resource.getString("CTGKM6010I"),resource.getString(REPLICATION_NEXT_NONE));
                }else if (nextReplication.equalsIgnoreCase("scheduledtimereached")) {
                    responseObject.put(resource.getString("CTGKM6008I"),REPLICATION_SCHEDULED_REACHED);
                    responseObject.put(resource.getString("CTGKM6010I"),resource.getString(REPLICATION_SCHEDULED_REACHED));
                } else {
                    responseObject.put(resource.getString("CTGKM6008I"),REPLICATION_NEXT_SCHEDULED);
                    responseObject.put(resource.getString("CTGKM6010I"),resource.getString(REPLICATION_NEXT_SCHEDULED) + " " + nextReplication);
                }
                responseArray.add(responseObject);
            } else {
                // Task not started or listener stopped: one entry only, and the last and next run
                // values are not reported.
                responseObject.put(resource.getString("CTGKM6008I"),REPLICATION_TASK_DOWN);
                responseObject.put(resource.getString("CTGKM6010I"),resource.getString(REPLICATION_TASK_DOWN));
                responseArray.add(responseObject);
            }
            
            // Appended after the state entries in both branches, so an invalid config gives four
            // entries when the task is up and two when it is down, against three and one when
            // valid.
            if (!isReplicationConfigFileValid) {
                responseObject = new OrderedJSONObject();
                responseObject.put(resource.getString("CTGKM6008I"),REPLICATION_NO_CONFIG);
                responseObject.put(resource.getString("CTGKM6010I"),resource.getString(REPLICATION_NO_CONFIG));
                responseArray.add(responseObject);
            } 
            
		} catch (KLMException e) {
			debug.trace("server", CLASS_NAME, methodName, e.getLocalizedMessage());
			debug.exit("server", CLASS_NAME, methodName);
			e.printStackTrace();
			return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
		}
		
		debug.exit("server", CLASS_NAME, methodName);
		return Util.successResponse(responseArray, locale);
	}
	
        /**
         * Allowed top-level keys for the replicationNow body, filled once by the static
         * initializer and passed to validateRequestParameterNames before any value is read.
         */
        private static final ArrayList<String> NowValidParamNames = new ArrayList<String>();
        static {
            NowValidParamNames.add("replicationTargetFromConfig");
            NowValidParamNames.add("hostname");
            NowValidParamNames.add("port");
        }
	
	@POST
	@Path("now")
	@Produces( {"application/json" })
	public Response replicationNow(OrderedJSONObject reqBody) {
         final String METHOD_NAME="replicationNow";
         final String methodName = METHOD_NAME;
         debug.entry("server", CLASS_NAME, methodName);
         OrderedJSONObject responseObjectFor200     = new OrderedJSONObject();
         OrderedJSONObject responseObjectFor500     = new OrderedJSONObject();
         JSONArray responseArrayFor200 = new JSONArray();
         JSONArray responseArrayFor500 = new JSONArray();
         
         String replicationTargetFromConfig = null;
         String hostname = null;
         Integer port = null;
         
         // Starts true and is cleared only on the master path when the host and port pair is
         // consistent, and replicate is called only when it is false.
         boolean isHostPortInValid = true;
         // True means no target has yet reported success or not-required. It decides which of the
         // two response arrays is returned.
         boolean InternalServerError500 = true;
 		 
         try {
             verifyUserAuthentication();
         } catch (AuthVerificationException e) {
             debug.trace("server", CLASS_NAME, methodName,
             "Authentication Failed");
             debug.exit("server", CLASS_NAME, methodName);
             return e.getResponse();
         }

         // Step 1 - Extract required parameters
         try {
             // Any KLMException from the key check or the getters below is caught further down and
             // returned as a 400.
             validateRequestParameterNames(reqBody, NowValidParamNames);
             replicationTargetFromConfig = getParameterStringNonBlank(reqBody, "replicationTargetFromConfig");
             debug.trace("server", CLASS_NAME, methodName, "get replicationTargetFromConfig parameter");
             // Only the exact lowercase yes selects targets from the config; a missing value or
             // anything else, such as Yes, makes hostname and port required.
             if (replicationTargetFromConfig == null || !replicationTargetFromConfig.equals("yes")) {
                 debug.trace("server", CLASS_NAME, methodName, "get hostname parameter");
                 hostname = getParameterStringRequiredNonBlank(reqBody, "hostname");
                 debug.trace("server", CLASS_NAME, methodName, "get port parameter");
                 // port is a boxed Integer so that null can mean it was not read.
                 port = getParameterIntRequired(reqBody,"port");
             }

             // Step 2 - Validate the replication config file.
             if (ReplicationConfigValidator.existsConfigFile()) {
                 if (rcv.validateConfigFileValues()) {
                     isReplicationConfigFileValid = true;
                     debug.trace("server", CLASS_NAME, methodName, "config file OK");
                     // Only a master checks the host and port pair; for a clone the later block
                     // answers with REPLICATION_NOT_MASTER and no replication runs.
                     if (ReplicationConfigValidator.isMaster()) {
                         isReplicationConfigFileMaster = true;
                         debug.trace("server", CLASS_NAME, methodName, "Master server");
                         debug.trace("server", CLASS_NAME, methodName, "validate hostname and port both coded");
                         // Both null is the config-target case and both set is an explicit single
                         // target. Exactly one set throws REPLICATION_MISSING_PARM with both
                         // values as message arguments.
                         if (hostname == null && port == null) {
                             isHostPortInValid = false;
                         } else if (hostname != null && port == null) {
                             isHostPortInValid = true;
                             throw new KLMException(REPLICATION_MISSING_PARM,new Object[] {hostname,port});
                         } else if (hostname == null && port != null) {
                             isHostPortInValid = true;
                             throw new KLMException(REPLICATION_MISSING_PARM,new Object[] {hostname,port});
                         } else {
                             isHostPortInValid = false;
                         }
                     } else {
                         isReplicationConfigFileMaster = false;
                     }
                 } else {
                     isReplicationConfigFileValid = false;
                 }
             } else {
                 isReplicationConfigFileValid = false;
             }
         } catch (KLMException e) {
             // Parameter and config-check errors, including the missing-parameter exception above,
             // return 400 with the localized exception message.
             debug.trace("server", CLASS_NAME, methodName, e.getLocalizedMessage());
             return Util.errorResponse(HttpServletResponse.SC_BAD_REQUEST, Util.errorMessage(e, locale), locale);
         }

         try {
             if (isReplicationConfigFileValid) {
                 if (isReplicationConfigFileMaster) {
                     if (!isHostPortInValid) {
                         debug.trace("server", CLASS_NAME, methodName, "Call replication.");
                         // hostname and port are both null when targets come from the config file;
                         // otherwise they name the one target.
                         final ArrayList resultArray = replicationService.replicate(userSession, hostname, port);
                         debug.trace("server", CLASS_NAME, methodName, "Back from replication.");
                         
                         String host = null;
                         Integer portnum = null;
                         Integer rc = null;
                         
                         // Results come in groups of three: host, port, return code
                         debug.trace("server", CLASS_NAME, methodName, "Read through results.");
                         // Steps by three; a list whose size is not a multiple of three makes a
                         // later get run past the end and throw IndexOutOfBoundsException.
                         for (int i=0; i < resultArray.size(); i=i+3 ) {
                            debug.trace("server", CLASS_NAME, methodName, "Counter = " + i);
                            host = (String) resultArray.get(i);
                            debug.trace("server", CLASS_NAME, methodName, "hostname = " + host);
                            portnum = (Integer) resultArray.get(i+1);
                            debug.trace("server", CLASS_NAME, methodName, "Port = " + portnum);
                            rc = (Integer) resultArray.get(i+2);
                            debug.trace("server", CLASS_NAME, methodName, "rc = " + rc);
                            // Once any target returns 0 or 1 the flag stays false for the rest of
                            // the loop. Example: triples with rc -2 then 1 clear it at the second,
                            // so the 200 array holding both entries is returned.
                            if (InternalServerError500) {
                                 if (rc == 0 || rc == 1) {
                                     InternalServerError500 = false;
                                 }
                            }
                            // Each target's entry goes into both arrays; the response returns one
                            // of them whole.
                            responseObjectFor200 = buildResponseObjectFor200(host,portnum,rc);
                            responseArrayFor200.add(responseObjectFor200);
                            // The two builders map codes identically, so both arrays hold the same
                            // entries; only the choice at the end differs.
                            responseObjectFor500 = buildResponseObjectFor500(host,portnum,rc);
                            responseArrayFor500.add(responseObjectFor500);
                         }
                     }
                 } else {
                     // Valid config but not master: no replication call, one NOT_MASTER entry, and
                     // the flag is cleared so this array is returned.
                     responseObjectFor200.put("code", REPLICATION_NOT_MASTER);
                     responseObjectFor200.put("status", resource.getString(REPLICATION_NOT_MASTER));
                     responseArrayFor200.add(responseObjectFor200);
                     InternalServerError500 = false;
                 }
             } else {
                 // Missing or invalid config gives one no-config entry, and the master and
                 // host-port checks were skipped.
                 responseObjectFor200.put("code", REPLICATION_NO_CONFIG);
                 responseObjectFor200.put("status", resource.getString(REPLICATION_NO_CONFIG));
                 responseArrayFor200.add(responseObjectFor200);
                 InternalServerError500 = false;
             }
         } catch (KLMException e) {
             // Failures from replicate become a 500 carrying the exception's localized message.
             debug.trace("server", CLASS_NAME, methodName, e.getLocalizedMessage());
             e.printStackTrace();
             return Util.errorResponse(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, Util.errorMessage(e, locale), locale);
         }

         // The flag is still true whenever no triple reported 0 or 1, including an empty result
         // list.
         if (InternalServerError500) {
             // Example: a single triple with rc -4 leaves the flag true, so the body is this array
             // holding one timeout entry.
             return Util.successResponse(responseArrayFor500, locale);
         } 
         return Util.successResponse(responseArrayFor200, locale);
	}
	   
	   
    /**
     * Maps one target's return code to a message code and a status made of the localized text, a
     * space and host:port. 0 is success, 1 not required, -2 connection error, -3 validation error,
     * -4 timeout. The Integer arguments are unboxed into the int parameters at the call. Example:
     * host node1, port 9000, rc -2 gives REPLICATION_CONNECTION_ERROR with its text followed by
     * node1:9000.
     */
    private OrderedJSONObject buildResponseObjectFor200(final String host, final int port, final int rc) throws KLMException {
        final String METHOD_NAME = "buildResponseObjectFor200";
        final String methodName  = METHOD_NAME;
        debug.entry("server", CLASS_NAME, methodName);
        debug.trace("server", CLASS_NAME, methodName, "rc = " + rc);
        OrderedJSONObject responseObject     = new OrderedJSONObject();
        
        if (rc == 0) {
           responseObject.put("code", REPLICATION_SUCCESSFUL);
           responseObject.put("status", resource.getString(REPLICATION_SUCCESSFUL)+" " +host+":"+port);
        } else if (rc == 1) {
           responseObject.put("code", REPLICATION_NOT_REQUIRED);
           responseObject.put("status", resource.getString(REPLICATION_NOT_REQUIRED)+" "+host+":"+port);
        } else if (rc == -1 || rc == -5) { 
           responseObject.put("code", REPLICATION_FAILED);
           responseObject.put("status", resource.getString(REPLICATION_FAILED)+" "+host+":"+port);
        } else if (rc == -2) {
           responseObject.put("code", REPLICATION_CONNECTION_ERROR);
           responseObject.put("status", resource.getString(REPLICATION_CONNECTION_ERROR)+" "+host+":"+port);
        } else if (rc == -3) {
           responseObject.put("code", REPLICATION_VALIDATION_ERROR);
           responseObject.put("status", resource.getString(REPLICATION_VALIDATION_ERROR)+" "+host+":"+port);
        } else if (rc == -4) {
            responseObject.put("code", REPLICATION_TIMEOUT);
            responseObject.put("status", resource.getString(REPLICATION_TIMEOUT)+" "+host+":"+port);
       } else {
           responseObject.put("code", REPLICATION_FAILED);
           responseObject.put("status", resource.getString(REPLICATION_FAILED)+" "+host+":"+port);
       }

       debug.exit("server", CLASS_NAME, methodName);
       return responseObject;
    }
    
    /**
     * Same mapping and status format as buildResponseObjectFor200, entry for entry; replicationNow
     * fills its second array from this method, so either array can be returned whole.
     */
    private OrderedJSONObject buildResponseObjectFor500(final String host, final int port, final int rc) throws KLMException {
        final String METHOD_NAME = "buildResponseObjectFor500";
        final String methodName  = METHOD_NAME;
        debug.entry("server", CLASS_NAME, methodName);
        debug.trace("server", CLASS_NAME, methodName, "rc = " + rc);
        OrderedJSONObject responseObject     = new OrderedJSONObject();
        
        if (rc == 0) {
           responseObject.put("code", REPLICATION_SUCCESSFUL);
           responseObject.put("status", resource.getString(REPLICATION_SUCCESSFUL)+" " +host+":"+port);
        } else if (rc == 1) {
           responseObject.put("code", REPLICATION_NOT_REQUIRED);
           responseObject.put("status", resource.getString(REPLICATION_NOT_REQUIRED)+" "+host+":"+port);
        } else if (rc == -1 || rc == -5) { 
           responseObject.put("code", REPLICATION_FAILED);
           responseObject.put("status", resource.getString(REPLICATION_FAILED)+" "+host+":"+port);
        } else if (rc == -2) {
           responseObject.put("code", REPLICATION_CONNECTION_ERROR);
           responseObject.put("status", resource.getString(REPLICATION_CONNECTION_ERROR)+" "+host+":"+port);
        } else if (rc == -3) {
           responseObject.put("code", REPLICATION_VALIDATION_ERROR);
           responseObject.put("status", resource.getString(REPLICATION_VALIDATION_ERROR)+" "+host+":"+port);
        } else if (rc == -4) {
            responseObject.put("code", REPLICATION_TIMEOUT);
            responseObject.put("status", resource.getString(REPLICATION_TIMEOUT)+" "+host+":"+port);
       } else {
           responseObject.put("code", REPLICATION_FAILED);
           responseObject.put("status", resource.getString(REPLICATION_FAILED)+" "+host+":"+port);
       }

       debug.exit("server", CLASS_NAME, methodName);
       return responseObject;
    }

}
