/*
 * Decides whether a user session may run an operation on a resource: a check returns normally to
 * allow and throws KLMAuthorizationException to deny, and most outcomes are also recorded as audit
 * events. The decisions read static tables shared by every instance. These are device types from
 * the data store, keyed by role name, type name, upper-cased name and instance id; required
 * permissions per operation, parsed from an XML resource on the class path; and per-user
 * permissions built from the application server's authorization table for users and groups. The
 * first constructor call runs init to fill these tables. Later checks reload the device types and
 * one user's roles when that user's unique id is first seen or a device type cannot be found.
 * Decisions are cached per unique id under a key built from the operation name and the resource.
 * KMIP sessions go to a separate check based on object ownership policy or on the session's device
 * metadata.
 */
package com.ibm.tklm.server.api.spi.impl;

import com.ibm.tklm.common.audit.Audit;
import com.ibm.tklm.common.audit.Authz_Event;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMAuthorizationException;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDevice;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMManagedCryptoObjectBase;
import com.ibm.tklm.common.vobjects.KLMPermission;
import com.ibm.tklm.common.vobjects.KLMPermissions;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate;
import com.ibm.tklm.server.api.DeviceService;
import com.ibm.tklm.server.api.KLMConfig;
import com.ibm.tklm.server.api.KLMDeviceTypeObject;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KLMResource;
import com.ibm.tklm.server.api.KMIPPolicy;
import com.ibm.tklm.server.api.KMIPResourceObject;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.MachineIdentityService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.TrustStore;
import com.ibm.tklm.server.api.spi.AuthorizationServiceSpi;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;
import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.configservice.ConfigServiceFactory;
import com.ibm.websphere.management.configservice.ConfigServiceHelper;
import com.ibm.websphere.management.exception.AdminException;
import com.ibm.websphere.security.UserRegistry;
import com.ibm.websphere.security.WSSecurityException;
import com.ibm.websphere.security.auth.WSSubject;
import com.ibm.ws.security.common.auth.WSPrincipalImpl;
import com.ibm.ws.security.core.ContextManagerFactory;
import com.ibm.ws.security.token.AuthenticationTokenImpl;
import com.ibm.ws.security.token.AuthorizationTokenImpl;
import com.ibm.ws.security.token.SingleSignonTokenImpl;

import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import javax.management.ObjectName;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every instance works on the same static tables, so a reload started through one instance changes
 * the answers given by all of them.
 */
public class AuthorizationServiceImpl extends AuthorizationServiceSpi {
	private static KMSDebug debug = APIUtil.getDebug();
	/**
	 * User name to KLMPermissions. A full load in init replaces the whole table; later changes go
	 * one user at a time through loadUserRoles(String) or through the group fallback in
	 * getUserPermissions(KLMUserSession).
	 */
	private static Hashtable userPermTable;
	/**
	 * Operation name to the KLMPermissions that operation requires, as built by parsePermTable. It
	 * is null until loadPermBundle runs and is an empty map when the XML resource is not found.
	 */
	private static HashMap operationPermTable;

	/**
	 * Per-user decision cache keyed by unique id. Each inner table maps a key from concat to
	 * Boolean.TRUE or Boolean.FALSE, so a repeated check for the same operation and resource skips
	 * the permission comparison.
	 */
	private static Hashtable<String, Hashtable> userOpPermTable = new Hashtable<String, Hashtable>();

	/**
	 * Upper-cased role name to device type name. This and the next four maps are replaced as whole
	 * objects by loadDeviceRoles and are never changed in place; the volatile field lets readers
	 * in other threads see a newly assigned map.
	 */
	private static volatile HashMap deviceRoles;

	/**
	 * Device type name to its base device family id, boxed as Integer. It is used to match
	 * permissions by family when no permission names the type itself.
	 */
	private static volatile HashMap deviceFamilies;

	/**
	 * Device type instance id, boxed as Integer, to device type name. It is also handed to every
	 * KLMPermissions built here, and parseRawPerms reads numeric permission strings as keys of
	 * this map.
	 */
	private static volatile HashMap deviceTypeMap;
	
	/**
	 * Upper-cased device type name to the name as stored, so a type can be matched without regard
	 * to case and then used with its stored spelling.
	 */
	private static volatile HashMap deviceTypeUname;
	
	/**
	 * Ordinal of each of the five default types SPIKE, SPIKEClient, SSL, SSLClient and SYSLOG,
	 * mapped to that type's upper-cased name. A device type resource that matches one of these is
	 * checked as a KLMConfig resource instead.
	 */
	private static volatile HashMap deviceConfigTypes;

	/**
	 * Unique ids of users whose roles have already been reloaded since the id was first seen. The
	 * first check for an id not in this list reloads that user's roles. The list is synchronized,
	 * but each contains and each add is a separate call.
	 */
	private static List userUniqueId = Collections.synchronizedList(new ArrayList());

	/**
	 * Set once init or reload has loaded the tables. The constructor and getAccessibleResources
	 * call init again while it is false.
	 */
	private static boolean initialized;

	private static String className = AuthorizationServiceImpl.class.getName();

	/**
	 * The server subject. getKLMUser treats only a caller whose subject equals it as privileged,
	 * and checkKMIPPermission runs its device and machine service calls as this subject. It stays
	 * null if init could not obtain it.
	 */
	private static Subject privilegedSubject;
	
	// cleanUp all active objects in background
	private static CleanUpCache cleanUp;

	/**
	 * Sink for the Authz_Event records built by audit().
	 */
	private static Audit audit;

	/**
	 * Fetched from ServiceFactory the first time a device group with machine affinity enabled is
	 * checked, then kept for every instance.
	 */
	private static MachineIdentityService machService;

	/**
	 * Fetched from ServiceFactory on the first DS5K family check in checkKMIPPermission, then kept
	 * for every instance.
	 */
	private static DeviceService devService;

	/**
	 * A failed init is traced and swallowed, so construction succeeds even when the tables could
	 * not be loaded. initialized then stays false, and the next constructor call or
	 * getAccessibleResources tries init again.
	 */
	public AuthorizationServiceImpl() throws KLMException {
		super();
		debug.entry("klmapi", className, "AuthorizationServiceImpl()");
		if (!initialized) {
			try {
				init();
			} catch (KLMException ex) {
				debug.trace("klmapi", className, "AuthorizationServiceImpl()", ex);
			}
		}
		debug.exit("klmapi", className, "AuthorizationServiceImpl()");
	}

	static {
		// Runs once when the class is loaded, before any constructor, so audit and debug are set
		// before any check can run.
		audit = APIUtil.getAudit();
		debug = APIUtil.getDebug();
		debug.entry("klmapi", className, "static initalizer");
		// CleanUpCache is obtained through getInstance and started here, once per class load
		// rather than once per instance.
		cleanUp = CleanUpCache.getInstance();
		cleanUp.start();
		debug.exit("klmapi", className, "static initalizer");
	}

	/**
	 * The order of the three loads matters. Device types come first because parseRawPerms reads
	 * deviceTypeMap and deviceFamilies, and parsePerms reads deviceRoles. Each load is skipped
	 * when its table already holds data; an empty deviceRoles map is loaded again.
	 */
	private synchronized void init() throws KLMException {
		debug.entry("klmapi", className, "init");

		debug.trace("klmapi", className, "init", "load device roles");
		// A KLMException from the data store leaves this method here, before initialized is set,
		// so a later caller retries the whole init.
		if (deviceRoles == null || deviceRoles.isEmpty()) {
			loadDeviceRoles();
		}

		debug.trace("klmapi", className, "init", "load perm bundle");
		if (operationPermTable == null) {
			loadPermBundle();
		}

		debug.trace("klmapi", className, "init", "load user roles");
		if ( userPermTable == null ){
			loadUserRoles();
		}
		
		try {
			// If the server subject cannot be obtained, the failure is only traced;
			// privilegedSubject stays null and getKLMUser then never marks a caller as privileged.
			privilegedSubject = ContextManagerFactory.getInstance().getServerSubject();
			debug.trace("klmapi", className, "init", "get privileged subject:"+privilegedSubject);
		} catch (WSSecurityException e) {
			debug.trace("klmapi", className, "init", e);
		}
		// Set only after all three loads have returned without an exception.
		initialized = true;
		debug.exit("klmapi", className, "init");
	}

	/**
	 * Fills five local maps and assigns them to the static fields only after the search has
	 * completed. A reader therefore sees either the old set of maps or the new one, never one that
	 * is half filled. If the data store throws, the old maps stay in place and the exception is
	 * passed on.
	 */
	private void loadDeviceRoles() throws KLMException {
		debug.entry("klmapi", className, "loadDeviceRoles");
		// These locals shadow the static fields of the same names; the statics change only through
		// the explicit class-qualified assignments further down.
		HashMap deviceRoles = new HashMap();
		HashMap deviceFamilies = new HashMap();
		HashMap deviceTypeMap = new HashMap();
		HashMap deviceTypeUname = new HashMap();
		HashMap deviceConfigTypes = new HashMap();
		
		DataStoreLocal dataStore;
		try {
			// Obtaining the data store can fail; the failure is traced and rethrown, so no map is
			// replaced.
			dataStore = APIUtil.getDataStore();
		} catch (KLMException ex) {
			debug.trace("klmapi", className, "init", ex);
			throw ex;
		}

		// The DefaultDeviceType ordinals serve as instance ids when looking up the five default
		// types in the data store.
		int SPIKE_deviceType_int = KLMDeviceType.DefaultDeviceType.SPIKE.ordinal();
		int SPIKECLIENT_deviceType_int = KLMDeviceType.DefaultDeviceType.SPIKEClient.ordinal();
		int SSL_deviceType_int = KLMDeviceType.DefaultDeviceType.SSL.ordinal();
		int SSLClient_deviceType_int = KLMDeviceType.DefaultDeviceType.SSLClient.ordinal();
		int SYSLOG_deviceType_int = KLMDeviceType.DefaultDeviceType.SYSLOG.ordinal();

		KLMDeviceType SPIKE_deviceType = dataStore.lookupDeviceType(SPIKE_deviceType_int);
		KLMDeviceType SPIKECLIENT_deviceType = dataStore.lookupDeviceType(SPIKECLIENT_deviceType_int);
		KLMDeviceType SSL_deviceType = dataStore.lookupDeviceType(SSL_deviceType_int);
		KLMDeviceType SSLClient_deviceType = dataStore.lookupDeviceType(SSLClient_deviceType_int);
		KLMDeviceType SYSLOG_deviceType = dataStore.lookupDeviceType(SYSLOG_deviceType_int);
		
		// Names are stored upper-cased so that checkPermission can compare them with an
		// upper-cased name through containsValue.
		deviceConfigTypes.put(SPIKE_deviceType_int, SPIKE_deviceType.getName().toUpperCase());
		deviceConfigTypes.put(SPIKECLIENT_deviceType_int, SPIKECLIENT_deviceType.getName().toUpperCase());
		deviceConfigTypes.put(SSL_deviceType_int, SSL_deviceType.getName().toUpperCase());
		deviceConfigTypes.put(SSLClient_deviceType_int, SSLClient_deviceType.getName().toUpperCase());
		deviceConfigTypes.put(SYSLOG_deviceType_int, SYSLOG_deviceType.getName().toUpperCase());

		debug.trace("klmapi", className, "loadDeviceRoles", "device config types: " + deviceConfigTypes);
		
		try {
			// The search uses a newly created KLMDeviceType as its template, and every type it
			// returns is examined in turn.
			Collection dTypeList = APIUtil.getDataStore().searchDeviceTypeByTemplate(
				new KLMDeviceType());
			if (dTypeList != null) {
				debug.trace("klmapi", className, "loadDeviceRoles", "device roles as KLMDeviceType collection are "+dTypeList);
				Iterator it = dTypeList.iterator();
				while (it.hasNext()) {
					KLMDeviceType dtype = (KLMDeviceType) it.next();
					debug.trace("klmapi", className, "loadDeviceRoles", "get a device type: "+dtype);
					// Types of the INTERNAL base family are left out of all four maps, so
					// checkPermission and the lookups built on these maps treat them as unknown.
					// deviceConfigTypes was filled before this loop and is not filtered this way.
					int familyId = dtype.getBaseDeviceFamily();	
					
					// add to the device collection only if the device type is not internal
					if (familyId != KLMDeviceType.BaseDeviceFamily.INTERNAL.ordinal()) {
						// Role names are stored upper-cased because parsePerms upper-cases each
						// role before looking it up; for example, a type whose role name is "Foo"
						// is stored under "FOO".
						deviceRoles.put(dtype.getRoleName().toUpperCase(), dtype.getName());
						deviceFamilies.put(dtype.getName(),new Integer(dtype.getBaseDeviceFamily()));
						deviceTypeMap.put(new Integer(dtype.getInstanceId()),dtype.getName());
						deviceTypeUname.put(dtype.getName().toUpperCase(),dtype.getName());
					}
				}
				
				debug.trace("klmapi", className, "loadDeviceRoles", "device roles are "+deviceRoles);
			}
			// Published only after the loop has finished.
			AuthorizationServiceImpl.deviceRoles = deviceRoles;
			AuthorizationServiceImpl.deviceFamilies = deviceFamilies;
			AuthorizationServiceImpl.deviceTypeMap = deviceTypeMap;
			AuthorizationServiceImpl.deviceTypeUname = deviceTypeUname;
			AuthorizationServiceImpl.deviceConfigTypes = deviceConfigTypes;
		} catch (KLMException ex) {
			debug.trace("klmapi", className, "loadDeviceRoles", ex);
			throw ex;
		}
		finally {
			// The exit trace runs on both the success and the failure path and prints the local
			// maps.
			debug.exit("klmapi", className, "loadDeviceRoles",
					"deviceFamilies:"+deviceFamilies+", deviceRoles: "+deviceRoles+", deviceTypeMap: "+deviceTypeMap+", deviceTypeUname:"+deviceTypeUname);		
		}
	}

	/**
	 * Resolves the caller, then normalizes a device type resource (filling in its name by id, or
	 * replacing a config type with KLMConfig). The first time a user id is seen it reloads that
	 * user's roles, then lets a security officer through. After that it consults the per-user
	 * decision cache and finally compares the user's permissions with the operation's. It returns
	 * to allow and throws to deny.
	 */
	public void checkPermission(KLMUserSession user, KLMOperation operation, KLMResource resource)
			throws KLMAuthorizationException {
		debug.entry("klmapi", className, "checkPermission");
		
		debug.trace("klmapi", className, "checkPermission", "operation is "+operation+", resource is "+resource);
		// When true, the first-time reload for a new user also reloads the device types. It is set
		// false where the device types were just reloaded or where the resource does not depend on
		// them.
		boolean loadDeviceRoles=true;
		
		// With no session given, the identity comes from the current thread's subject; a caller
		// whose subject is the server subject is allowed at once.
		if (user == null) {
			user = getKLMUser();
			// this is the internal super user
			if (user.isPrivilegedCaller()) {
				audit(user, "permitted", operation, resource, true,null);
				debug.exit("klmapi", className, "checkPermission", "caller is privileged caller");
				return;
			}
		} else {
			// KMIP sessions are decided entirely by checkKMIPPermission and skip the rest of this
			// method.
			if (user instanceof KMIPUserSession) {
				checkKMIPPermission((KMIPUserSession) user, operation, resource);
				return;
			} else if (user.isPrivilegedCaller()) {
				debug.trace("klmapi", className, "checkPermission",
						"privileged flag is set in KLMUserSession");
				user = getKLMUser();
				// this is the internal super user
				if (user.isPrivilegedCaller()) {
					audit(user, "permitted", operation, resource, true,"Caller is a privileged caller");
					debug.exit("klmapi", className, "checkPermission", "caller is privileged caller");
					return;
				} else {
					debug.trace("klmapi", className, "checkPermission",
							"not a privileged caller, treat it as regular caller");
				}
			}
		}

		// Only device type resources need to be normalized; every other resource skips straight to
		// the operation checks.
		if (resource != null && resource instanceof KLMDeviceTypeObject) {
			KLMDeviceTypeObject res = (KLMDeviceTypeObject)resource;
			KLMDeviceType resDType = res.getDeviceType();
			debug.trace("klmapi", className, "checkPermission", "resource device type:"+resDType+"reDType getname:"+resDType.getName()+"|");
			
			// With no name on the resource, the type is identified by its instance id alone.
			if (resDType.getName() == null) {
				// A resource with no type set carries -1 here, and that value is handled after the
				// reload below.
				int resDTypeId = resDType.getInstanceId();
				
				// check Unknown, Conflicted and Unset device types
				if (resDTypeId == KLMDeviceType.DefaultDeviceType.UNKNOWN.ordinal()
					|| resDTypeId == KLMDeviceType.DefaultDeviceType.CONFLICTED.ordinal()
					|| resDTypeId == KLMDeviceType.DefaultDeviceType.UNSET.ordinal()) {
					// checkPermissionForInternalType either returns true or throws, so these three
					// ids never reach the table lookups below.
					if (checkPermissionForInternalType(user, operation, res)) {
						return;
					}
				}
				
				// An id missing from deviceTypeMap may belong to a type added after the last load,
				// so the maps are rebuilt from the data store before the id is given up on.
				if (deviceTypeMap.get(resDTypeId) == null) {
					debug.trace("klmapi", className, "checkPermission",
							"cannot find the device type, reload ");			
					try {
						loadDeviceRoles();
						
						// The maps were just rebuilt, so the first-time reload further down does
						// not repeat this step.
						loadDeviceRoles = false;

						// no device type (as after a device type is deleted): the operation is
						// checked without one
						if (-1 == resDTypeId) {
							// An id of -1 is checked as if no resource had been given. The session
							// is non-null at this point, so the recursive call goes straight to
							// the permission tables.
							checkPermission(user, operation, null);
							return;
						}
					} catch (KLMException ex) {
						debug.trace("klmapi", className, "checkPermission", ex);
						// A data store failure is turned into an authorization failure carrying
						// the same message id and tokens.
						throw new KLMAuthorizationException(ex.getMessageID(), ex.getTokens());
					}
				}
				
				// retry after the reload
				if (deviceTypeMap.get(resDTypeId) == null) {
					
					// An id still missing after the reload but belonging to one of the five
					// default config types is checked as a KLMConfig resource.
					if (deviceConfigTypes.containsKey(resDTypeId)) {
						debug.trace("klmapi", className, "checkPermission",
								"checking for access to config resource");							
						resource = new KLMConfig();
						loadDeviceRoles = false;
						debug.trace("klmapi", className, "checkPermission",
								"set loadDeviceRoles to false");													
					} else {
						// the security officer may access any device type
						if (this.isSecurityOfficer(user)) {
							// A security officer is let through for an unknown type without an
							// audit record or a cache entry. isSecurityOfficer reads userPermTable
							// as it stands, before the first-time reload further down.
							return;
						} else {
							// The message token is the name when there is one, otherwise the id;
							// here the name is null, so the boxed id is used.
							KLMAuthorizationException ex = new KLMAuthorizationException("CTGKM3020E",
									new Object[] {resDType.getName()==null?new Integer(resDType.getInstanceId()):resDType.getName()});				
							audit(user, "denied", operation, resource, false,ex.getMessage());
							throw ex;
						}
					}
				} else {
					// This is a device type object...
					if (resDTypeId == -1) {
						// An id of -1 is refused even when deviceTypeMap holds an entry for it.
						throw new KLMAuthorizationException("CTGKM3029E");
					}						
					// The name is filled in on the resource's own device type object and a new
					// resource is built around it, so that concat and the name comparisons below
					// see the name. For example, if deviceTypeMap maps id 7 to "Foo", the resource
					// becomes a type with id 7 and name "Foo".
					resDType.setName((String) deviceTypeMap.get(resDTypeId));
					debug.trace("klmapi", className, "checkPermission",
							"getting device type name:"+resDType);		
					resource = new KLMDeviceTypeObject(resDType);
				}		
			} else {
				// resDType.getName() is not null
				String name = resDType.getName();
				
				// check Unknown, Conflicted and Unset device types
				if (name.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.UNKNOWN
						.getDeviceTypeName())
						|| name.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.CONFLICTED
								.getDeviceTypeName())
						|| name.equalsIgnoreCase(KLMDeviceType.DefaultDeviceType.UNSET
								.getDeviceTypeName())) {
					// The three default type names are matched without regard to case; as with the
					// id path, the internal-type check either allows or throws.
					if (checkPermissionForInternalType(user, operation, res)) {
						return;
					}
				}
				
				// The name is matched case-insensitively through its upper-cased form; a supported
				// type keeps its resource unchanged.
				if (deviceTypeUname.containsKey(resDType.getName().toUpperCase())) {
					debug.trace("klmapi", className, "checkPermission",
							"device type is supported"+resDType.getName());					
				} else {
					// check whether this reDType.getName() is a config type
					if (deviceConfigTypes.containsValue(resDType.getName().toUpperCase())) {
						debug.trace("klmapi", className, "checkPermission",
								"device type is one of the config type"+resDType.getName());							
						// Unlike the id path, loadDeviceRoles stays true here, so a first-time
						// user check still reloads the device types.
						resource = new KLMConfig();
					} else {
						debug.trace("klmapi", className, "checkPermission",
								"cannot find the device type name, reload ");													
						// A name that matches neither a known type nor a config type triggers a
						// reload, after which the same two tests are tried again.
						try {
							loadDeviceRoles();
							loadDeviceRoles = false;
						} catch (KLMException ex) {
							debug
									.trace("klmapi", className, "checkPermission", ex);
							throw new KLMAuthorizationException(ex.getMessageID(), ex.getTokens());
						}
						
						// reload and retry
						if (deviceTypeUname.containsKey(resDType.getName().toUpperCase())) {
							// On the retry the resource stays a device type object and is checked
							// against the user's device type permissions further down.
							debug.trace("klmapi", className, "checkPermission",
									"device type is supported"+resDType.getName());							
						} else {
							if (deviceConfigTypes.containsValue(resDType.getName().toUpperCase())) {
								debug.trace("klmapi", className, "checkPermission",
										"device type is one of the config type"+resDType.getName());							
								resource = new KLMConfig();
							} else {
								// the security officer may access any device type
								if (this.isSecurityOfficer(user)) {
									// As on the id path, a security officer is let through without
									// an audit record or a cache entry.
									return;
								} else {
									KLMAuthorizationException ex = new KLMAuthorizationException("CTGKM3020E",
											new Object[] {resDType.getName()==null?new Integer(resDType.getInstanceId()):resDType.getName()});				
									audit(user, "denied", operation, resource, false,ex.getMessage());
									throw ex;
								}
							}
						}							
					}
				}
			}
		} else {
			// Resources that are not device types, and a null resource, do not depend on the
			// device type maps, so the first-time reload loads the user's roles only.
			loadDeviceRoles = false;			
			debug.trace("klmapi", className, "checkPermission",
			"set loadDeviceRoles to false");															
		}
		
		// A missing operation is refused only after the resource has been normalized; audit()
		// accepts the null operation and records no resource text.
		if ( operation == null ) {
			KLMAuthorizationException ex = new KLMAuthorizationException("CTGKM3021E");
			audit(user, "denied", operation, resource, false,ex.getMessage());
			throw ex;
		}

		// On the first check for this unique id, the user's roles are reloaded (and the device
		// types too, unless already done above) before the id is recorded, so the reload is not
		// repeated on later checks.
		if (!userUniqueId.contains(user.getUserUniqueID())) {
			debug.trace("klmapi", className, "checkPermission", "user ids in cache: "+userUniqueId);
			debug.trace("klmapi", className, "checkPermission", "this user id: "+user.getUserUniqueID());
			reload(user.getUsername(), loadDeviceRoles);
			userUniqueId.add(user.getUserUniqueID());
		}
	
		// the security officer has all permissions so..
		if (this.isSecurityOfficer(user)) {
			// A security officer passes before the cache is consulted, and these grants are never
			// written to the cache.
			audit(user, "permitted", operation, resource, true,null);
			debug.exit("klmapi", className, "checkPermission");				
			return;
		}

		if(operation.equals(KLMOperation.DestroyedObj_List)){
			// only the security officer may operate on a destroyed key or certificate
			debug.trace("klmapi", className, "checkPermission", "this is operation on a destroyed key or certificate");
			
			// Every user who reaches this point is refused for this operation, since security
			// officers returned above.
			KLMAuthorizationException ex = new KLMAuthorizationException("CTGKM3041E", new Object[] {user.getUsername()});
			audit(user, "denied", operation, resource, false,ex.getMessage());
			debug.exit("klmapi", className, "checkPermission", "throw exception " + ex.getLocalizedMessage());
			throw ex;
		}
		
		// Null means no decision has yet been cached for this user.
		Hashtable opPermTable = userOpPermTable.get(user.getUserUniqueID());

		// concat operation and resource into a cache key
		String opString = concat(operation, resource);
		
		// For example, operation "Op" on a device type resource named "Foo" gives the key
		// "[operation:Op]Foo", and with no resource the key is "[operation:Op]".
		debug.trace(
				"klmapi",
				className,
				"checkPermission",
				"cancat operation: " + operation + " resource "+resource+" to be "
						+ opString);

		// use the cached decision if there is one
		if (opPermTable != null) {
			debug.trace("klmapi", className, "checkPermission", "User already logged on, " +
					"found user in userOpPermTable"+opPermTable);
			
			// The cache stores only the Boolean.TRUE and Boolean.FALSE constants, which is why the
			// identity comparison below matches them.
			Boolean perm = (Boolean) opPermTable.get(opString);
			if (perm != null) {
				if (perm == Boolean.TRUE) {
					audit(user, "permitted", operation, resource, true,null);
					debug.exit("klmapi", className, "checkPermission", "return true");
					return;
				} else {
					// A cached refusal is thrown again with the operation's required permissions,
					// read afresh from operationPermTable, in the message.
					KLMAuthorizationException ex = new KLMAuthorizationException(
							"CTGKM3022E", new Object[] {
									user.getUsername(),
									getPermissionsInString((KLMPermissions) operationPermTable.get(operation.getName()), resource) });
					audit(user, "denied", operation, resource, false,ex.getMessage());
					debug.exit("klmapi", className, "checkPermission", "throw exception "+ex.getLocalizedMessage());
					throw ex;
				}
			}
		} else {
			// The user's cache is created empty here and filled with each decision made below.
			opPermTable = new Hashtable();
			userOpPermTable.put(user.getUserUniqueID(), opPermTable);
		}
		
		debug.trace("klmapi", className, "checkPermission", "print out userOpPermTable: "+userOpPermTable);

		// check user perm table and operation perm table
		KLMPermissions userPerms = getUserPermissions(user.getUsername());
		// getUserPermissions(String) tries the exact name first and then any name equal to it
		// ignoring case.
		debug.trace("klmapi", className, "checkPermission", "perm table:"+userPermTable);
		debug.trace("klmapi", className, "checkPermission", "this user has these permissions:"+userPerms);
		
		// A user with no permission entry is refused without a cache entry, so the lookup is
		// repeated on the next call.
		if (userPerms == null) {
			KLMAuthorizationException ex = new KLMAuthorizationException("CTGKM3023E",
					new Object[] { user.getUsername() });
			audit(user, "denied", operation, resource, false,ex.getMessage());
			debug.exit("klmapi", className, "checkPermission", "throw exception "+ex.getLocalizedMessage());
			throw ex;
		}

		// The required permissions are looked up by operation name; an operation missing from the
		// XML, or left with no permissions after parsing, is refused with CTGKM3024E.
		KLMPermissions opPerms = (KLMPermissions) operationPermTable
				.get(operation.getName());
		debug.trace("klmapi", className, "checkPermission", "operation perm table:"+operationPermTable);
		debug.trace("klmapi", className, "checkPermission", 
				operation.getName()+" requires these permissions "+opPerms);
		
		if (opPerms == null) {
			KLMAuthorizationException ex = new KLMAuthorizationException("CTGKM3024E",
					new Object[] { operation.getName() });
			audit(user, "denied", operation, resource, false,ex.getMessage());
			debug.exit("klmapi", className, "checkPermission", "throw exception "+ex.getLocalizedMessage());
			throw ex;
		}

		// if everyone has permission, then return
		if (opPerms.hasPermission(KLMPermission.EVERYONE)) {			
			// Operations marked "*" in the XML are granted to any user who gets this far, and the
			// grant is cached.
			opPermTable.put(opString, Boolean.TRUE);
			audit(user, "permitted", operation, resource, true,null);
			debug.exit("klmapi", className, "checkPermission", "everyone has permission on "+operation.getName());
			return;
		}
		
		// no resource or a config resource: check the user permissions against the operation permissions
		if (resource == null
				|| (resource != null && resource instanceof KLMConfig)) {
			// License_Import is always checked against a KLMConfig resource, so the configure
			// branch of userHasPermission can match it even when no resource was given.
			if (operation.equals(KLMOperation.License_Import)) {
				resource = new KLMConfig();
			}

			if (opPerms.requireDeviceTypePermission()) {
				KLMAuthorizationException ex = new KLMAuthorizationException("CTGKM3025E",new Object[]{ operation.getName(), resource });
				audit(user, "denied", operation, resource, false,ex.getMessage());
			}

			// Any one of the user's permissions is enough to grant access, and the decision is
			// cached either way.
			if (userHasPermission(userPerms, opPerms, resource)) {
				opPermTable.put(opString, Boolean.TRUE);
				audit(user, "permitted", operation, resource, true,null);
				debug.exit("klmapi", className, "checkPermission");
				return;
			} else {
				opPermTable.put(opString, Boolean.FALSE);
				KLMAuthorizationException ex = new KLMAuthorizationException("CTGKM3022E",
						new Object[] { user.getUsername(),
								getPermissionsInString(opPerms, resource) });
				audit(user, "denied", operation, resource, false,ex.getMessage());
				debug.exit("klmapi", className, "checkPermission", "throw exception "+ex.getLocalizedMessage());
				throw ex;
			}
		}
		
		// other resources: device type objects are checked against the user's device type permission
		if (resource != null && !(resource instanceof KLMConfig)) {						
			// Everything left is a resource that is neither null nor KLMConfig. Device type
			// objects are checked by type; KMIP objects, TrustStore and other resources are
			// handled further down.
			if (resource instanceof KLMDeviceTypeObject) {
				debug.trace("klmapi", className, "checkPermission", "resource is KLMDeviceTypeObject");
				
				KLMDeviceTypeObject deviceTypeObj = (KLMDeviceTypeObject)resource;
				
				// The stored spelling is taken from the upper-cased name; this fails only if the
				// maps changed after the normalization above.
				String deviceTypeName  = (String) deviceTypeUname.get(deviceTypeObj.getDeviceType().getName().toUpperCase());
				if (deviceTypeName == null) {
					debug.trace("klmapi", className, "checkPermission",
							"device type name not found:"+deviceTypeObj.getDeviceType().getName());									
					KLMAuthorizationException ex = new KLMAuthorizationException(
							"CTGKM3026E");
					audit(user, "denied", operation, resource, false,ex.getMessage());
					debug.exit("klmapi", className, "checkPermission", "throw exception "+ex.getLocalizedMessage());
					throw ex;
				}
				
				// deviceRoles holds device type names as its values, so this tests whether any
				// role grants rights on this type.
				if (deviceRoles.containsValue(deviceTypeName)) {
					debug.trace("klmapi", className, "checkPermission",
							"deviceRoles contains "+deviceTypeName);
					
					KLMDeviceType templ = new KLMDeviceType();
					templ.setName(deviceTypeName);
					// The user's permission is looked up with a template carrying only the type
					// name.
					KLMPermission userPerm = userPerms.getPermission(templ);
					
					debug.trace("klmapi", className, "checkPermission",
							"user permissions="+userPerms);
					
					debug.trace("klmapi", className, "checkPermission",
							"based on device type "+deviceTypeName+"get user permission="+userPerm);
					
					if (userPerm != null) {
						// The user's permission on this type must share an action with what the
						// operation requires for the type or its family.
						if (userHasPermission(userPerm, opPerms, resource)) {
							opPermTable.put(opString, Boolean.TRUE);
							audit(user, "permitted", operation, resource, true,null);
							debug.exit("klmapi", className, "checkPermission");
							return;
						} else {
							opPermTable.put(opString, Boolean.FALSE);
							KLMAuthorizationException ex = new KLMAuthorizationException("CTGKM3022E",
									new Object[] { user.getUsername(),
											getPermissionsInString(opPerms, resource) });
							audit(user, "denied", operation, resource, false,ex.getMessage());
							debug.exit("klmapi", className, "checkPermission", "throw exception "+ex.getLocalizedMessage());
							throw ex;
						}
					} else {
						// the user has no permission on this device type
						if( userHasAdminDevicePermission(userPerms, opPerms) ){
							// With no permission on this type, a user still passes when both the
							// user and the operation hold AdminDeviceType.
							opPermTable.put(opString, Boolean.TRUE);
							audit(user, "permitted", operation, resource, true,null);
							debug.exit("klmapi", className, "checkPermission");
							return;
						}else{
							opPermTable.put(opString, Boolean.FALSE);
							KLMAuthorizationException ex = new KLMAuthorizationException("CTGKM3022E",
								new Object[] { user.getUsername(),
										getPermissionsInString(opPerms, resource) });
						
							audit(user, "denied", operation, resource, false,ex.getMessage());
							debug.exit("klmapi", className, "checkPermission", "throw exception "+ex.getLocalizedMessage());
							throw ex;							
						}
					}					
				} else {
					// the security officer may access any device type
					if (this.isSecurityOfficer(user)) {
						// Reached only when the type has no role; a security officer passes
						// without an audit record or a cache entry.
						return;
					} else {
						// The refusal is cached, so a later check for the same key fails from the
						// cache.
						opPermTable.put(opString, Boolean.FALSE);
						KLMAuthorizationException ex = new KLMAuthorizationException("CTGKM3020E",
								new Object[] { deviceTypeName });
						audit(user, "denied", operation, resource, false,ex.getMessage());
						debug.exit("klmapi", className, "checkPermission", "throw exception "+ex.getLocalizedMessage());
						throw ex;
					}
				}				
			} else if (resource instanceof KMIPResourceObject) {
				// check the secret data and template here
				debug.trace("klmapi", className, "checkPermission", "resource is KMIPResourceObject");
				// Secret data and templates are refused to everyone who got this far; any other
				// KMIP object falls through and is permitted.
				KMIPResourceObject kmipResourceObj = (KMIPResourceObject) resource;
				KMIPObject kmipObject = kmipResourceObj.getObject();
				// The message lists the operation's required permissions as read from
				// operationPermTable.
				if (kmipObject instanceof SecretData || kmipObject instanceof KMIPTemplate) {
				  KLMAuthorizationException ex = new KLMAuthorizationException("CTGKM3022E",
	          new Object[] { user.getUsername(),
	              getPermissionsInString((KLMPermissions) operationPermTable.get(operation.getName()), resource) });
	  			audit(user, "denied", operation, resource, false, ex.getMessage());
	  			debug.exit("klmapi", className, "checkPermission", "throw exception "+ex.getLocalizedMessage());
	  			throw ex;
        }
	    }  else if ( resource != null && resource instanceof TrustStore ){
				// The TrustStore resource is refused only for the TrustStore operation itself;
				// other operations on it fall through and are permitted.
				if( operation == KLMOperation.TrustStore ){
					// Unlike the other refusals, this exception carries literal text rather than a
					// message id.
					KLMAuthorizationException ex = new KLMAuthorizationException("Only security officers may access the trusted certificate store");
					audit(user, "denied", operation, resource, false,ex.getMessage());
					throw ex;
				}
			}	
			// other resources are permitted
			audit(user, "permitted", operation, resource, true,null);
			debug.exit("klmapi", className, "checkPermission");
			return;	
		}
	}
	
	/**
	 * Looks up a user by exact name first, then scans every key for one equal to it ignoring case.
	 * For example, "UserA" stored and "USERA" asked misses the first lookup and matches on the
	 * scan. Non-string keys are skipped, and null comes back when nothing matches.
	 */
	private KLMPermissions getUserPermissions(String username) {
		
		// The fast path for the usual case in which the name is spelled as stored.
		KLMPermissions userPerms = (KLMPermissions) userPermTable.get(username);
		if( userPerms != null ){
			return userPerms;
		}else{
			Iterator itUsers = userPermTable.keySet().iterator();		
			while( itUsers.hasNext() ){
				Object object = itUsers.next();
				if (object instanceof String) {
					String htUserName = (String) object;				
					if (username.equalsIgnoreCase(htUserName)) {
						return (KLMPermissions) userPermTable.get(htUserName);
					} 
				}
			}
		}
		
		return null;		
	}
	
	/**
	 * A null, privileged or KMIP session is replaced by the thread's identity and must pass
	 * Permission_Get; the server subject then gets a one-element collection holding
	 * SecurityOfficer. Any other session given is not run through checkPermission here. The result
	 * comes from the synchronized getUserPermissions, or is null when the user has no permissions.
	 */
	public Collection<KLMPermission> getPermissions(KLMUserSession user)
			throws KLMAuthorizationException {
		debug.entry("klmapi", className, "getPermissions(KLMUserSession)");

		if (user == null || user.isPrivilegedCaller() || user instanceof KMIPUserSession) {
			user = getKLMUser();
			
			// A refusal from checkPermission propagates to the caller as
			// KLMAuthorizationException.
			checkPermission(user, KLMOperation.Permission_Get, null);
			debug.trace("klmapi", className, "getPermissions(KLMUserSession)", "retrieve user from subject:"+user);
			
			if (user.isPrivilegedCaller()) {
				Collection<KLMPermission> col = new ArrayList<KLMPermission>();
				debug.trace("klmapi", className, "getPermissions(KLMUserSession)", 
						"privileged user has all permissions");							
				col.add(KLMPermission.SecurityOfficer);				
				debug.exit("klmapi", className, "getPermissions(KLMUserSession)");
				return col;
			}
		} 		
		
		debug.trace("klmapi", className, "getPermissions(KLMUserSession)", 
				"try to get permissions for user"+user);							
		// This overload may reload the user's roles and may fill userPermTable from group
		// permissions.
		KLMPermissions perms = getUserPermissions(user);
		if (perms != null) {
			debug.exit("klmapi", className, "getPermissions(KLMUserSession)", "return permissions:"+perms.getPermissions());					
			return perms.getPermissions();
		} 
		
		debug.exit("klmapi", className, "getPermissions(KLMUserSession)", "return null");					
		return null;
	}
	
	/**
	 * Returns the user's permission on one device type. The type is checked before the caller is
	 * resolved: a null type gives CTGKM3027E and an unknown one gives CTGKM3020E. The privileged
	 * caller and security officers get a permission with the fixed action value 31 on the type.
	 * Other users get whatever permission their table holds for that type name, possibly null.
	 */
	public KLMPermission getPermission(KLMUserSession user, String deviceType)
			throws KLMAuthorizationException {
		debug.entry("klmapi", className, "getPermission(KLMUserSession, String)");

		// the device type must be given and supported
		if (deviceType == null) {
			throw new KLMAuthorizationException("CTGKM3027E");
		} else {
			// The type name is matched case-insensitively through deviceTypeUname, so "foo" finds
			// a type stored as "Foo".
			if (!deviceTypeUname.containsKey(deviceType.toUpperCase())) {
				throw new KLMAuthorizationException("CTGKM3020E", new Object[] {deviceType});
			}
		}
		
		// As in getPermissions, only a null, privileged or KMIP session is replaced and run
		// through Permission_Get.
		if (user == null || user.isPrivilegedCaller() || user instanceof KMIPUserSession) {
			user = getKLMUser();
			
			checkPermission(user, KLMOperation.Permission_Get, null);
			debug.trace("klmapi", className, "getPermission(KLMUserSession, String)", "retrieve user from subject:"+user);
			
			if (user.isPrivilegedCaller()) {
				int actions = 31;	
				
				// The type name in the result is the stored spelling, not the spelling given.
				KLMPermission perm = new KLMPermission(actions, (String) deviceTypeUname.get(deviceType.toUpperCase()));
				debug.exit("klmapi", className, "getPermission(KLMUserSession, String)", 
						"this is a privileged caller, return "+perm);
				
				return perm;
			}
		} 		
		
		KLMPermissions perms = getUserPermissions(user);
		
		// Security officers get the same result as the privileged caller.
		if (perms != null && perms.hasPermission(KLMPermission.SecurityOfficer)) {
			int actions = 31;	
			
			KLMPermission perm = new KLMPermission(actions, (String) deviceTypeUname.get(deviceType.toUpperCase()));
			
			debug.exit("klmapi", className, "getPermission(KLMUserSession, String)",
					"this is a security officer, return all permission on this device type"+perm);
			
			return perm;			
		}
		
		if (perms != null) {
			KLMDeviceType dtype = new KLMDeviceType();
			
			// The lookup template carries only the stored name, so the match depends on how
			// KLMPermissions.getPermission compares names.
			dtype.setName((String) deviceTypeUname.get(deviceType.toUpperCase()));			
			debug.exit("klmapi", className, "getPermission(KLMUserSession, String)", 
					"return "+perms.getPermission(dtype));	
			return perms.getPermission(dtype);
		}
		
		debug.exit("klmapi", className, "getPermission(KLMUserSession, String)", "return null");					
		return null;		
	}
	
	/**
	 * Same resolution as getPermissions. The privileged caller and security officers get one
	 * permission with action value 31 for every type in deviceTypeMap; other users get their own
	 * device type permissions; a user with no entry gets null.
	 */
	public Collection getDeviceTypePermissions(KLMUserSession user)
			throws KLMAuthorizationException {
		debug.entry("klmapi", className, "getDeviceTypePermissions");

		// A refusal of Permission_Get is thrown to the caller.
		if (user == null || user.isPrivilegedCaller() || user instanceof KMIPUserSession) {
			user = getKLMUser();
			
			checkPermission(user, KLMOperation.Permission_Get, null);
			debug.trace("klmapi", className, "getDeviceTypePermissions",
					"retrieve user from subject:"+user);
			
			if (user.isPrivilegedCaller()) {
				// get all device permissions
				Collection permCol = getAllDeviceTypePermissions();			
				debug.exit("klmapi", className, "getDeviceTypePermissions",
						"return all permissions on all device types "+permCol);	
				
				return permCol;
			}
		} 		
		
		// May reload the user's roles on the first call for this id.
		KLMPermissions perms = getUserPermissions(user);
		if (perms != null && perms.hasPermission(KLMPermission.SecurityOfficer)) {
			Collection permCol = getAllDeviceTypePermissions();			
			debug.exit("klmapi", className, "getDeviceTypePermissions",
					"return all permissions on all device types "+permCol);	
			
			return permCol;
		}
		
		if (perms != null) {
			debug.exit("klmapi", className, "getDeviceTypePermissions",
					"return "+perms.getDeviceTypePermissions());	
			
			return perms.getDeviceTypePermissions();
		}
		
		debug.exit("klmapi", className, "getDeviceTypePermissions", "return null");					
		return null;		
	}

	/**
	 * Lists the device type resources, plus config resources where allowed, on which the user may
	 * run the operation; an empty result is thrown as CTGKM3022E rather than returned. KMIP
	 * sessions are the exception: they get a one-element list holding their own device group, or
	 * null.
	 */
	public Collection<KLMResource> getAccessibleResources(KLMUserSession user,
			KLMOperation operation) throws KLMAuthorizationException {
		debug.entry("klmapi", className,
				"getAccessibleResources(KLMUserSession, KLMOperation)");

		// Both a null operation and one with no name are refused with CTGKM3021E before any table
		// is read.
		if (operation == null || operation.getName()==null) {
			debug.exit("klmapi", className,
					"getAccessibleResources(KLMUserSession, KLMOperation)",
					"operation is not specified, return null");
			throw new KLMAuthorizationException("CTGKM3021E");

		}

		// Tables may be missing if the constructor's init failed; an init failure here is rethrown
		// as an authorization failure.
		if (!initialized) {
			debug.trace("klmapi", className,"getAccessibleResources(KLMUserSession, KLMOperation)",
				"not initialized, try again");				
			try {
				init();
			} catch (KLMException ex) {
				throw new KLMAuthorizationException(ex.getMessageID(), ex
						.getTokens());
			}
		}

		// The operation must be in operationPermTable; getResources below relies on this because
		// it reads the entry without checking it.
		KLMPermissions opPerms = (KLMPermissions) operationPermTable.get(operation.getName());
		if (opPerms == null) {
			debug.exit("klmapi", className,
					"getAccessibleResources(KLMUserSession, KLMOperation)",
					"cannot find matching operation from operation table, return null");
			throw new KLMAuthorizationException("CTGKM3024E", new Object [] {operation.getName()});			
		}
		
		// A KMIP session is answered only from its device metadata's group name, without any
		// permission table.
		if (user instanceof KMIPUserSession) {
			KMIPUserSession kmipUser = (KMIPUserSession) user;
			String deviceGroup = null;
			if (kmipUser != null) {
				DeviceMetadata dm = kmipUser.getDeviceMetadata();
				if (dm != null) {
					deviceGroup = dm.getDeviceGroup();
				}
				
				if (deviceGroup != null) {
					debug.trace("klmapi", className,
					"getAccessibleResources(KLMUserSession, KLMOperation",
					"Construct KLMResource for KMIP User ");
					
					KLMDeviceType dType = null;
					
					try{
				          // The group name is looked up in the data store; a failure there is
				          // rethrown with its message id and tokens.
				          dType = APIUtil.getDataStore().lookupDeviceType(deviceGroup);
				        } catch (KLMException ex) {
				        	debug.trace("klmapi", className,
					"getAccessibleResources(KLMUserSession, KLMOperation", ex);
				        	throw new KLMAuthorizationException(ex.getMessageID(), ex.getTokens());
				        }
					
				        if (dType != null) {
				        	ArrayList<KLMResource> resources = new ArrayList<KLMResource>();
				        	KLMDeviceTypeObject resource = new KLMDeviceTypeObject(dType);
				        	resources.add(resource);
				        	return resources;
				        }
				      }
			    }
			
			// Reached when the session has no metadata, no group name, or a group unknown to the
			// data store.
			return null;
		} else if (user == null || user.isPrivilegedCaller()) {
			debug.trace("klmapi", className, "getAccessibleResources(KLMUserSession, KLMOperation)",
					"user is null or privileged flag is set in KLMUserSession");
			
			// As in checkPermission, a privileged flag alone is not enough; the session is rebuilt
			// from the thread's subject.
			user = getKLMUser();
			
			if (user.isPrivilegedCaller()) {
				debug.trace("klmapi", className, "getAccessibleResources(KLMUserSession, KLMOperation)",
						"caller is privileged caller");				
				// return all device type resources
				Collection<KLMResource> col = getResources(operation, true);	
				// For the privileged caller, every device type of the operation's families is
				// listed, plus config resources when the operation requires Configure.
				debug.exit("klmapi", className,
						"getAccessibleResources(KLMUserSession, KLMOperation)",
						"return all device type resources:"+col);
				
				if (col == null || col.isEmpty()) {
					KLMAuthorizationException ex = new KLMAuthorizationException("CTGKM3022E",
							new Object[] { user.getUsername(), getPermissionsInString(opPerms)});
					throw ex;
				}
				
				return col;			
			}
		} 
		
		// Read before the officer test, so the first call for this id also reloads the user's
		// roles here.
		KLMPermissions perms = getUserPermissions(user);
		debug.trace(
				"klmapi",
				className,
				"getAccessibleResources(KLMUserSession, KLMOperation)",
				"user permission is "+perms);		

		// the security officer has all permissions so..
		if (isSecurityOfficer(user)) {
			// Security officers get the same full list as the privileged caller.
			Collection<KLMResource> col = getResources(operation, true);	
			debug.exit("klmapi", className,
					"getAccessibleResources(KLMUserSession, KLMOperation)",
					"return all device type resources:"+col);				
			
			if (col == null || col.isEmpty()) {
				KLMAuthorizationException ex = new KLMAuthorizationException("CTGKM3022E",
						new Object[] { user.getUsername(), getPermissionsInString(opPerms)});
				throw ex;
			}
			return col;
		}
		
		// Config resources are left out here; the private overload adds them only when the user
		// holds Configure.
		Collection<KLMResource> targetRes = getResources(operation, false);
		
		// A user without permissions is refused with CTGKM3023E.
		if (perms == null) {
			throw new KLMAuthorizationException("CTGKM3023E", new Object[] {user.getUsername()});
		}

		// based on user permissions and operation permissions and resources, 
		// return a list of accessible resources.
		Collection<KLMResource> accessibleResources = getAccessibleResources(perms, targetRes, opPerms);
		// An empty list is reported as a refusal listing the operation's required permissions.
		if (accessibleResources == null || accessibleResources.isEmpty()) {
			KLMAuthorizationException ex = new KLMAuthorizationException("CTGKM3022E",
					new Object[] { user.getUsername(), getPermissionsInString(opPerms)});
			throw ex;
		}
		debug.exit("klmapi", className,
				"getAccessibleResources(KLMUserSession, KLMOperation)",
				"return accessible resources:"+accessibleResources);				
		return accessibleResources;
	}
	
	/**
	 * Synchronized on the instance. On the first call for a unique id it reloads the device types
	 * and the user's roles. It then returns the user's exact-name entry. Failing that, it builds
	 * permissions from the user's groups and stores them in userPermTable so later lookups,
	 * including isSecurityOfficer, see them. It returns null for a null user name or when no group
	 * gives any permission.
	 */
	private synchronized KLMPermissions getUserPermissions(KLMUserSession user) throws KLMAuthorizationException {
		
		debug.entry("klmapi", className, "getUserPermissions");

		// This reload always includes the device types, unlike the one in checkPermission, which
		// may skip them.
		if (!userUniqueId.contains(user.getUserUniqueID())) {
			try {
				this.reload(user.getUsername(), true);
			} catch (KLMAuthorizationException ex) {
				debug.trace("klmapi", className, "getUserPermissions", ex);
				throw ex;
			}
			userUniqueId.add(user.getUserUniqueID());		
		}
		
		String username = user.getUsername();
		// regular user
		if (username != null) {
			// Only the exact name is tried here, not the case-insensitive scan of the String
			// overload.
			KLMPermissions perms = (KLMPermissions)userPermTable.get(username);					
			if (perms != null) {
				debug.exit("klmapi", className, "getUserPermissions",
						"find user permission in userPermTable, return "+perms.getPermissions());									
				return perms;
			} else {		
				debug.exit("klmapi", className, "getUserPermissions",
						"does not find permissions in the table, look up the group");											
				HashSet<String> userSet = new HashSet<String>();
				userSet.add(user.getUsername());
			try {
				// The group lookup runs for this single user.
				HashMap permMap = this.getUserGroupsPerms(userSet);
				
				// An empty map also results when the user registry cannot be found in JNDI,
				// because getUserGroupsPerms then returns an empty map.
				if (permMap.isEmpty()) {
					debug.exit("klmapi", className, "getUserPermissions",
							"return null permission");	
					return null;
				}

				// The collection is the concatenated permission list of all of the user's groups.
				Collection groupPerms = (Collection)permMap.get(user.getUsername());				
				KLMPermissions gPerms = new KLMPermissions(deviceTypeMap);
				gPerms.add(groupPerms);	
				// Cached so that the group lookup is not repeated for this name until the next
				// reload of this user.
				userPermTable.put(user.getUsername(), gPerms);
				debug.exit("klmapi", className, "getUserPermissions",
						"return user's group perms"+gPerms);				
				return gPerms;
			} catch (KLMException ex) {
				debug.exit("klmapi", className, "getUserPermissions", ex);
				// A lookup failure is rethrown with its message id and tokens.
				throw new KLMAuthorizationException(ex.getMessageID(), ex.getTokens());
			}
		}
		}
		
		debug.exit("klmapi", className, "getUserPermissions", "return null");
		return null;
	}

	public boolean isInPolicy(KLMUserSession user, String policy,
			String operation, String uuid) throws KLMAuthorizationException {
		return false;
	}

	public boolean isInPolicy(KLMUserSession user,
			String policy, Collection operations, Collection uuid)
			throws KLMAuthorizationException {
		return false;
	}

	/**
	 * Locates the operation-permission XML through the class loader and parses it into
	 * operationPermTable. If the stream cannot be opened, the table stays an empty map, and every
	 * operation check then fails with CTGKM3024E.
	 */
	private void loadPermBundle() {
		debug.entry("klmapi", className, "loadPermBundle");
		// The dotted resource name becomes a path below:
		// "com.ibm.tklm.server.api.spi.impl.operation-perms" becomes
		// "com/ibm/tklm/server/api/spi/impl/operation-perms.xml".
		String PROPERTIES_FILE = "com.ibm.tklm.server.api.spi.impl.operation-perms";
		
		// Set before the lookup, so the table is never null after this method, even when the
		// resource is missing.
		operationPermTable = new HashMap();
		String resName	= PROPERTIES_FILE.replace('.', '/') + ".xml";

		// The class loader is reached inside doPrivileged so the lookup is not limited by the
		// permissions of the calling code.
		InputStream stream = (InputStream)AccessController.doPrivileged( new PrivilegedAction()
        {
           public Object run()
           {
               ClassLoader loader = AuthorizationServiceImpl.class == null ? null : AuthorizationServiceImpl.class.getClassLoader();
               if (loader != null) {
            	   debug.exit("klmapi", className, "loadPermBundle", "loader is not null");
               	   return loader.getResourceAsStream(resName);
              }
              else {
            	  debug.exit("klmapi", className, "loadPermBundle", "loader is  null");
            	   // Without a class loader for this class, the resource is looked up through the
            	   // system class loader.
            	   return ClassLoader.getSystemResourceAsStream(resName);
               }
           }
        });

		// Only an opened stream replaces the empty table.
		if (stream != null) {
			debug.trace("klmapi", className, "loadPermBundle", "get stream not null");					
			operationPermTable = parsePermTable(stream);
		} 
		debug.exit("klmapi", className, "loadPermBundle","operationPermTable="+operationPermTable);				
	}	


	/**
	 * Reads the first operation-perms element. Each direct "operation" child gives an entry keyed
	 * by its name attribute, holding the text of its "permission" children. Each "operationExt"
	 * child adds one entry per ';'-separated suffix of its name attribute, named primary name plus
	 * suffix, whose permissions are the extension's own plus the primary's. For example, operation
	 * "Key" with operationExt name "_A;_B" yields "Key", "Key_A" and "Key_B". The raw string sets
	 * are then turned into KLMPermissions by parseRawPerms.
	 */
	private HashMap parsePermTable(InputStream stream)
	{
		debug.entry("klmapi", className, "parsePermTable");
		
		HashMap initMap = new HashMap();
		HashMap secMap  = new HashMap();

		// Every call creates a new builder factory.
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		try {
			// External general and parameter entities are turned off before parsing; if the parser
			// does not support these features, the failure is only traced and parsing continues.
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ex) {
			debug.trace("klmapi", className, "parsePermTable", "cannot disable external entities" + ex.toString());
		}
		DocumentBuilder db = null;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException ex) {
			debug.trace("klmapi", className, "parsePermTable", "get exception newdocumentBuilder" + ex.toString());							
		}

		Document doc = null;
		try {
			// Parse errors are traced rather than thrown.
			doc = db.parse(stream);
		} catch (Exception ex) {
			debug.trace("klmapi", className, "parsePermTable", "get exception parse xml file" + ex.toString());							
		}
		doc.getDocumentElement().normalize();
		debug.trace("klmapi", className, "parsePermTable", "Root element " + doc.getDocumentElement().getNodeName());							
		NodeList nodeLst = doc.getElementsByTagName("operation-perms");
		debug.trace("klmapi", className, "parsePermTable", "Information of all operations:"+nodeLst.getLength());							
		// Only the first operation-perms element is read; nested elements deeper than operation
		// and operationExt are ignored.
		Node root = nodeLst.item(0);
		NodeList opLst = root.getChildNodes();
		debug.trace("klmapi", className, "parsePermTable", "how many nodes are under root : "+opLst.getLength());							
		for (int i = 0; i < opLst.getLength(); i++) 
		{
			Node n = opLst.item(i);
			if (n instanceof Element) {
				// a child element to process
				debug.trace("klmapi", className, "parsePermTable", "find an element");
				debug.trace("klmapi", className, "parsePermTable", "node name:"+n.getNodeName());							
				if (n.getNodeName().equals("operation")) {
					// get attributes
					NamedNodeMap attrs = n.getAttributes();
					// The name attribute holds the primary operation name; the extended names
					// below are built by appending to it.
					Node att = attrs.getNamedItem("name");
					System.out.println("attr content: "+att.getTextContent());
					String primaryOpName = att.getTextContent();
					
					// get children
					NodeList children = n.getChildNodes();
					// Both sets are created anew for each operation element.
					HashSet permissions = new HashSet();
					HashSet oppermMaps = new HashSet();
					
					for (int j=0;j<children.getLength();j++) {
						Node cn = children.item(j);
						if (cn instanceof Element) {
							debug.trace("klmapi", className, "parsePermTable", "find a child element");
							debug.trace("klmapi", className, "parsePermTable", "node name: "+cn.getNodeName());
							
							String nodeName = cn.getNodeName();
							// Permission text is kept as raw strings here; "*", numbers and action
							// names are told apart later in parseRawPerms.
							if (nodeName.equals("permission")) {
								debug.trace("klmapi", className, "parsePermTable", "node text content: "+ cn.getTextContent());
								permissions.add(cn.getTextContent());
							}							
							
							if (nodeName.equals("operationExt")) {
								NamedNodeMap attrs2 = cn.getAttributes();
								Node att2 = attrs2.getNamedItem("name");
								debug.trace("klmapi", className, "parsePermTable",
										"extended operation name is "+att2.getTextContent());												
								// get the attribute of the extended op
								String extendedOpName = att2.getTextContent(); 
															
								// extended names are separated by ';', convert them into a list first
								ArrayList opNames = new ArrayList();
								// Each token becomes a suffix. For example, primary "Key" and
								// attribute "_A;_B" give "Key_A" and "Key_B"; empty tokens between
								// separators are skipped by StringTokenizer.
								StringTokenizer st = new StringTokenizer(extendedOpName, ";");
								while (st.hasMoreTokens()) {
									String op = st.nextToken();
									op = primaryOpName+op;
									debug.trace("klmapi", className, "parsePermTable",
											"get a extended op name to be "+op);	
									opNames.add(op);
								}
								
								
								// find the extended permission
								HashSet exPerm = new HashSet();
								// Only direct permission children of the operationExt element
								// count toward the extension's set.
								NodeList children2 = cn.getChildNodes();
								
								for (int k=0;k<children2.getLength();k++) {
									Node cn2 = children2.item(k);
									if (cn2 instanceof Element) {
										String nodeName2 = cn2.getNodeName();
										
										debug.trace("klmapi", className, "parsePermTable",
												"get a child node name is "+nodeName2);																	
										if (nodeName2.equals("permission")) {
											String perm2 = cn2.getTextContent();
											debug.trace("klmapi", className, "parsePermTable",
													"get permission name"+ perm2);																	
											exPerm.add(perm2);
										}
									}  
								}

								// associate the operation name and permission set
								for (int l=0;l<opNames.size();l++) {
									// Every name produced from one operationExt maps to the same
									// exPerm set object, so all of those names end up with
									// identical permissions.
									HashMap oppermMap = new HashMap();
									oppermMap.put(opNames.get(l), exPerm);
									oppermMaps.add(oppermMap);
								}
							}
						}

					} // end of for child
					
					// The primary entry holds only the operation's own permissions, never those of
					// its extensions.
					initMap.put(primaryOpName, permissions);
					
					// if there is extended operation for this primary operation
					if (!oppermMaps.isEmpty()) {
						Iterator it0 = oppermMaps.iterator();
						while(it0.hasNext()) {
							HashMap oppermMap = (HashMap)it0.next();
							if (!oppermMap.isEmpty()) {
								debug.trace("klmapi", className, "parsePermTable",
									"extended op map is not empty");						
								Set keySet = oppermMap.keySet();
								Iterator it = keySet.iterator();
								while (it.hasNext()) {
									Object key = it.next();
									debug.trace("klmapi", className, "parsePermTable",
											"get extened op is "+key);				
									HashSet permSet = (HashSet) oppermMap.get(key);
									// The primary's permissions are merged into the extension's
									// set in place; the extended operation therefore needs no
									// separate copy of them.
									permSet.addAll(permissions);
									debug.trace("klmapi", className, "parsePermTable",
											"after adding all from primary permission set "+permSet);															
									initMap.put(key, permSet);
								}
							}
						}
					}
				}
			} // end of if find an element
		} // end of for i

		debug.trace("klmapi", className, "parsePermTable",
				"get initMap "+initMap);
		
		// Operations whose permissions produce no KLMPermission are dropped here, so they are
		// absent from operationPermTable.
		secMap = parseRawPerms(initMap);
		
		debug.trace("klmapi", className, "parsePermTable",
				"get secMap "+secMap);
		debug.exit("klmapi", className, "parsePermTable");
		return secMap;
	}

	/**
	 * Turns each operation's set of raw permission strings into KLMPermissions. "*" becomes
	 * EVERYONE and stops reading that set. A number found as a key in deviceTypeMap names a device
	 * type. Any other string is read as an action name: the five device actions are ORed into one
	 * value, and the other known actions each become a permission with no device type. For
	 * example, type id 3 naming "T" plus two device actions with bits A and B gives one permission
	 * with action A|B on T's base family.
	 */
	private HashMap parseRawPerms(HashMap initMap) {
		debug.entry("klmapi", className, "parseRawPerms");
		Set operations = initMap.keySet();
		Iterator it = operations.iterator();
		HashMap secMap = new HashMap();
		try {
		// Any exception thrown in this loop ends it, and the map built so far is returned.
		while (it.hasNext()) {
			String op = (String)it.next();
			HashSet permSet = (HashSet)initMap.get(op);
			debug.trace("klmapi", className, "parseRawPerms", "operation="+op);	
			debug.trace("klmapi", className, "parseRawPerms", "permission set="+permSet);			

			// based on the permissions, to assign the right KLMPermission for this operation
			Iterator it2 = permSet.iterator();
			// Built for each operation, so nothing is carried over from one operation to the next.
			ArrayList<KLMPermission> permList = new ArrayList<KLMPermission>();
			ArrayList<String> deviceFamilyTypes = new ArrayList<String>();
			// Collects the five device action bits seen for this operation.
			int action = 0;
			while (it2.hasNext()) {
				String permS = (String)it2.next();
				debug.trace("klmapi", className, "parseRawPerms", "perm="+permS);	

				// Because the set is a HashSet, any permission strings iterated before "*" are
				// added as well, and any after it are ignored.
				if (permS.equals("*")) {
					debug.trace("klmapi", className, "parseRawPerms", "get a * for operation "+op);					
					permList.add(KLMPermission.EVERYONE);
					break;
				}

				// Action names are not numbers, so the NumberFormatException here is the expected
				// route to the action lookup below.
				Integer permInt = null;
				try {
					permInt = new Integer(permS);
				} catch (NumberFormatException ex) {
					debug.trace("klmapi",className,"parseRawPerms", "Cannot convert "+ permS+" to an int");
				}

				// A number that is not a key of deviceTypeMap is passed on to the action lookup,
				// like a name would be.
				if (permInt != null && deviceTypeMap.containsKey(permInt)) {
					String familyDeviceType = (String)deviceTypeMap.get(permInt);
					debug.trace("klmapi",className,"parseRawPerms", "using deviceTypeMap, find this family id, device family type "+familyDeviceType);
					deviceFamilyTypes.add(familyDeviceType);
					continue;
				}

				//perm is action
				int action2 = getActionRole(permS); 
				// An unknown action name reaches the default case and is ignored.
				debug.trace("klmapi", className, "parseRawPerms", "get action role="+action2);				

				switch (action2)
				{
				case KLMPermission.ACTION_CREATE:
				case KLMPermission.ACTION_MODIFY:
				case KLMPermission.ACTION_DELETE:
				case KLMPermission.ACTION_GET:
				case KLMPermission.ACTION_VIEW: {
					// store as collective permissions
					action = (action | action2); 
					// For example, action bits 0x1 and 0x4 give 0x5, which is applied to every
					// device type found in the same set.
					break;
				}				
				case KLMPermission.ACTION_ADMIN_DEVICE_TYPE:
				case KLMPermission.ACTION_CONFIGURE:
				case KLMPermission.ACTION_BACKUP:
				case KLMPermission.ACTION_RESTORE:
				case KLMPermission.ACTION_AUDIT:
				case KLMPermission.ACTION_SECURITY_OFFICER:{ 
					// These actions are kept as separate permissions, not combined with the device
					// actions.
					KLMPermission permission = new KLMPermission(action2);
					permList.add(permission);
					debug.trace("klmapi", className, "parseRawPerms", 
							"add a non device type permission="+permission);	
					break;
				}
				default: {

				}
				} // end switch
			}

			// add collective permissions here
			if (!deviceFamilyTypes.isEmpty() && action > 0) {
				// Device type permissions are created only when at least one device type and at
				// least one device action were found; otherwise both are dropped.
				for (int i=0;i<deviceFamilyTypes.size();i++) {
					
					KLMDeviceType dtype = new KLMDeviceType();
					// The permission is keyed on the type's base family rather than the type
					// itself, so it covers every type of that family.
					Integer familyTypeId = (Integer)deviceFamilies.get(deviceFamilyTypes.get(i));
					dtype.setBaseDeviceFamily(familyTypeId);
					
					KLMPermission permission = new KLMPermission(action,dtype);
					permList.add(permission);
					debug.trace("klmapi", className, "parseRawPerms", "device type permission="+permission);
				}
			}
			
			if (!permList.isEmpty()) {
				debug.trace("klmapi", className, "parseRawPerms", "get operation permission list: "+permList);
				// Built with deviceTypeMap like every KLMPermissions here.
				KLMPermissions perms = new KLMPermissions(deviceTypeMap);
				try {
					perms.add(permList);					
	            } catch (KLMException ex) {                
            		debug.trace("klmapi", className, "parseRawPerms",ex);
	            } catch (Exception ex) {                
            		ex.printStackTrace();
	            	debug.trace("klmapi", className, "parseRawPerms",ex);
	            }
				// Stored even if the add above failed part way through.
				secMap.put(op, perms);
			}
		}
		} catch (Exception ex) {
			debug.trace("klmapi", className, "parseRawPerms",ex);
		}
		debug.exit("klmapi", className, "parseRawPerms","return secMap="+secMap);		
		return secMap;
			
	}

	/**
	 * Full load of user permissions. Direct roles per user are read from the authorization table,
	 * group permissions are found for those same users, and the two are merged into a new table
	 * that replaces userPermTable. Users whose only permissions come from groups are not in the
	 * new table; they are added later by loadUserRoles(String) or
	 * getUserPermissions(KLMUserSession).
	 */
	private void loadUserRoles() throws KLMException {
		debug.entry("klmapi", className, "loadUserRoles()");
		HashMap userPermSet = new HashMap();		
		// The role parsing in getUserPermSet uses deviceRoles, so the device types must already be
		// loaded.
		userPermSet = this.getUserPermSet();
		debug.trace("klmapi", className, "loadUserRoles()", 
				"user permission set ="+userPermSet);
		
		Set users = userPermSet.keySet();		
		// Group permissions are looked up only for users that have direct roles.
		HashMap userGroupsPerms = this.getUserGroupsPerms(users);
		debug.trace("klmapi", className, "loadUserRoles()", 
				"user group permission set="+userGroupsPerms);
		
		// Replaced as a whole, so any single-user entries added since the last full load are gone
		// after this.
		userPermTable = mergeUserPermSet(userPermSet, userGroupsPerms);
		debug.exit("klmapi", className, "loadUserRoles()");
	}
	
	/**
	 * Rebuilds only this user's entry in userPermTable, in one of three ways: direct roles merged
	 * with group permissions, group permissions alone, or removal when neither exists. The full
	 * table is created if it is still null.
	 */
	private void loadUserRoles(String username) throws KLMException {
		debug.entry("klmapi", className, "loadUserRoles(String), username="+username);
		
		HashMap userPermSet = new HashMap();		
		// Direct roles are matched to the user name exactly, with case significant.
		userPermSet = this.getUserPermSet(username);
		debug.trace("klmapi", className, "loadUserRoles(String)",
		"user permission set ="+userPermSet);
		
		// The group lookup is done for this one name.
		Set users = new HashSet();
		users.add(username);
		
		HashMap userGroupsPerms = this.getUserGroupsPerms(users);
		debug.trace("klmapi", className, "loadUserRoles(String)",
				"user group permission set="+userGroupsPerms);
		
		debug.exit("klmapi", className, "loadUserRoles(String)");		

		// Allows a single-user load before any full load has run.
		if ( userPermTable == null ){
			userPermTable = new Hashtable<String, KLMPermissions>();
		}
		
		// only the entry of this user is changed
		if (!userPermSet.isEmpty()) {			
			// The merge builds an entry for each user in userPermSet, which here holds at most
			// this user.
			Hashtable temp = mergeUserPermSet(userPermSet, userGroupsPerms);		
			// Each Hashtable call is synchronized on its own, so between remove and put another
			// thread can briefly find no entry for this user.
			userPermTable.remove(username);
			userPermTable.put(username, (KLMPermissions)(temp.get(username)));
			debug.trace("klmapi", className, "loadUserRoles(String)", "user "+username+" permissions are reloaded "+userPermTable.get(username));
			
		} else if (!userGroupsPerms.isEmpty()) {
			// Group permissions alone become the user's entry.
			Collection permCol = (Collection)userGroupsPerms.get(username);
			KLMPermissions perms = new KLMPermissions(deviceTypeMap);
			perms.add(permCol);
			userPermTable.remove(username);
			userPermTable.put(username, perms);
			debug.trace("klmapi", className, "loadUserRoles(String)", "user" +
					username+ " has no permissions, user inherits group permissions "+userPermTable.get(username));
		} else {
			// Without direct or group permissions the user's entry is removed, so later checks
			// refuse the user with CTGKM3023E.
			debug.trace("klmapi", className, "loadUserRoles(String)", "do not find user permissions or group permissions, remove user from perm table");
			userPermTable.remove(username);
		}
 		debug.trace("klmapi", className, "loadUserRoles(String)", "after loading, user perm table ="+userPermTable);					
		debug.exit("klmapi", className, "loadUserRoles(String)");		

	}
	
	/**
	 * Builds one KLMPermissions per user in userPermSet, holding first that user's direct
	 * permissions and then any group permissions. Users found only in userGroupsPerms are not in
	 * the result. A failure while adding is traced, and the user keeps whatever was added before
	 * it.
	 */
	private Hashtable mergeUserPermSet(HashMap userPermSet, HashMap userGroupsPerms) {
		debug.entry("klmapi", className, "mergeUserPermSet");
		Hashtable result = new Hashtable();
		Set users = userPermSet.keySet();
		Iterator it = users.iterator();
		while (it.hasNext()) {
			// Created inside the loop so that no two users share a permission object.
			KLMPermissions perms = new KLMPermissions(deviceTypeMap);
			String user = (String)it.next();
			Collection permCol = (Collection)userPermSet.get(user);
			try {
				perms.add(permCol);
			} catch (KLMException ex) {
				debug.trace("klmapi", className, "mergeUserPermSet", ex);				
			}			
			// An empty or missing group list adds nothing.
			permCol = (Collection)userGroupsPerms.get(user);
			if (permCol!= null && permCol.size()>0) {
				try {
					perms.add(permCol);
				} catch (KLMException ex) {
					debug.trace("klmapi", className, "mergeUserPermSet", ex);
				}
			}
			result.put(user, perms);
		}
		debug.exit("klmapi", className, "mergeUserPermSet", "return "+result);						
		return result;
	}
	
	/**
	 * Maps each given user to the concatenated permission lists of all their registry groups that
	 * appear in the authorization table's group entries. Users with no groups, or whose groups
	 * carry no permissions, are left out. If the registry cannot be found in JNDI, an empty map is
	 * returned, so group permissions simply disappear from the result.
	 */
	private HashMap getUserGroupsPerms(Set users) throws KLMException {
		debug.entry("klmapi", className, "getUserGroupsPerms");
		HashMap usrGrps = new HashMap();
		UserRegistry reg = null;
		try {
			// The registry is looked up on every call rather than kept.
			InitialContext ctx = new InitialContext();
			reg = (UserRegistry) ctx.lookup("UserRegistry");
		} catch (NamingException ex) {
			debug.trace("klmapi", className, "getUserGroupsPerms", ex);
			return new HashMap();
		}

		// The group permission table is built from the authorization table on each call.
		HashMap groupPerms = this.getGroupPerms();

		Iterator itUserIds = users.iterator();
		while (itUserIds.hasNext()) {
			String u = (String) itUserIds.next();
			debug.trace("klmapi", className, "getUserGroupsPerms", "get user id="+u);				
			
			List groups = null;
			try {
				// A failing group lookup is traced and treated like a user with no groups.
				groups = reg.getGroupsForUser(u);
			} catch (Exception ex) {
				debug.trace("klmapi", className, "getUserGroupsPerms", ex);
			}
			
			if (groups != null && !groups.isEmpty()) {
				debug.trace("klmapi", className, "getUserGroupsPerms", "get groups for user "+u+":"+groups);				
				ArrayList pList = new ArrayList();
				Iterator it = groups.iterator();
				while (it.hasNext()) {
					// Groups absent from the authorization table give null here and are skipped.
					List permList = (List) groupPerms.get((String) it.next());
					if (permList != null) {
						pList.addAll(permList);
					}
				}
				// A user whose groups give no permissions gets no entry at all, rather than an
				// empty list.
				if (!pList.isEmpty()) {
					debug.trace("klmapi", className, "getUserGroupsPerms", 
							"get group permission for user "+u+pList);						
					usrGrps.put(u, pList);
				}
			}
			else {
				debug.trace("klmapi", className, "getUserGroupsPerms", "can not find groups for user "+u);				
			}
		}
		debug.exit("klmapi", className, "getUserGroupsPerms");								
		return usrGrps;
	}

	/**
	 * Turns the authorization table's role-to-groups map into group-to-roles, then has parsePerms
	 * turn each group's roles into permissions. For example, "administrator" holding [g1] and
	 * "deployer" holding [g1, g2] give g1 with [administrator, deployer] and g2 with [deployer];
	 * the role order within a list follows HashMap iteration. A null or empty table gives an empty
	 * map.
	 */
	private HashMap getGroupPerms() throws KLMException {
		debug.entry("klmapi", className, "getGroupPerms");
		HashMap groupIDs = new HashMap();
		try {

			// The "groups" attribute of each authorization entry is read; a null result means no
			// authorization table was found.
			HashMap resourceRoleMap = listIDsOfAuthozGroup("groups");
			if (resourceRoleMap != null && !resourceRoleMap.isEmpty()) {
				Set roles = resourceRoleMap.keySet();
				Iterator rolesIt = roles.iterator();
				while (rolesIt.hasNext()) {

					String role = (String) rolesIt.next();
					List groupList = (List) resourceRoleMap.get(role);
					if (groupList != null && !groupList.isEmpty()) {
						Iterator groupIt = groupList.iterator();
						while (groupIt.hasNext()) {
							String group = (String) groupIt.next();
							List gpRoles = (List) groupIDs.get(group);

							// The role is appended to the group's existing list; the remove and
							// put leave the same list object in the map.
							if (gpRoles != null) {
								gpRoles.add(role);
								groupIDs.remove(group);
								groupIDs.put(group, gpRoles);
							} else {
								gpRoles = new ArrayList();
								gpRoles.add(role);
								groupIDs.put(group, gpRoles);
							}
						}

					}
				}
			}
		} catch (Exception cse) {
			// Any failure while reading the table is wrapped as a KLMException.
			debug.trace("klmapi", className, "getGroupPerms", cse);
			throw new KLMException(cse);
		}
		
		
		HashMap groupRoles = new HashMap();
		debug.trace("klmapi", className, "getGroupPerms", "get group ids and roles: "+groupIDs);		

		if (groupIDs == null || groupIDs.isEmpty()) {			
			debug.trace("klmapi", className, "getGroupPerms", "groupIDs is empty, returns groupRoles:"+groupIDs);		
			return groupRoles;
		}
		// Groups whose roles produce no permission are dropped by parsePerms.
		groupRoles = parsePerms(groupIDs);
		debug.trace("klmapi", className, "getGroupPerms", "get group ids and roles: "+groupRoles);				
		return groupRoles;
	}

	/**
	 * Turns a map from user or group name to role list into a map from that name to a permission
	 * list. A role whose upper-cased form is a key of deviceRoles adds that device type. Any other
	 * role is read as an action: the five device actions are ORed together, and the other known
	 * actions become permissions with no device type. The combined device action is then applied
	 * to every device type of the same name, so for example roles for types T1 and T2 plus one
	 * action A give (A, T1) and (A, T2). Names with no permissions are left out.
	 */
	private HashMap parsePerms(HashMap roles) {
		debug.entry("klmapi", className, "parsePerms");
		Set keySet = roles.keySet();
		Iterator it = keySet.iterator();
		HashMap perms = new HashMap();
		while (it.hasNext()) {
			String key = (String) it.next();
			debug.trace("klmapi", className, "parsePerms", "key (user id or group id)="+key);					
			ArrayList roleList = (ArrayList) roles.get(key);
			debug.trace("klmapi", className, "parsePerms", "role list ="+roleList.size());					

			// based on the roles, to assign the right KLMPermission for this key
			ArrayList<KLMPermission> permList = new ArrayList<KLMPermission>();
			ArrayList<String> deviceTypes = new ArrayList<String>();
			int action = 0; 
			for (int i=0;i<roleList.size();i++) {
				String role = (String)roleList.get(i);
				debug.trace("klmapi", className, "parsePerms", "role is "+role);					
				// Role names are matched case-insensitively because deviceRoles is keyed
				// upper-case.
				if (isSupportedDeviceType(role.toUpperCase())) {
					deviceTypes.add((String)deviceRoles.get(role.toUpperCase()));
				} else {
					// Unknown role names reach the default case and add nothing.
					int operation = getActionRole(role); 	
					// assign permissions
					switch (operation)
					{
					case KLMPermission.ACTION_CREATE:
					case KLMPermission.ACTION_MODIFY:
					case KLMPermission.ACTION_DELETE:
					case KLMPermission.ACTION_GET:
					case KLMPermission.ACTION_VIEW: {
						// store as collective permissions
						action = (action | operation); 
						break;
					}				
					case KLMPermission.ACTION_ADMIN_DEVICE_TYPE:
					case KLMPermission.ACTION_CONFIGURE:
					case KLMPermission.ACTION_BACKUP:
					case KLMPermission.ACTION_RESTORE:
					case KLMPermission.ACTION_AUDIT:
					case KLMPermission.ACTION_SECURITY_OFFICER:{ 
						// These actions are given an explicit null device type name.
						KLMPermission permission = new KLMPermission(operation, (String)null);
						permList.add(permission);
						debug.trace("klmapi", className, "parsePerms", 
								"device type permission="+permission);	
						break;
					}
					default: {

					}
					} // end switch
				}
			}

			// add collective permissions here
			if (!deviceTypes.isEmpty() && action > 0) {
				// Device type permissions need both a device role and at least one device action;
				// a device role alone gives nothing.
				for (int i=0;i<deviceTypes.size();i++) {
					KLMPermission permission = new KLMPermission(action,deviceTypes.get(i));
					permList.add(permission);
					debug.trace("klmapi", className, "parsePerms", "device type permission="+permission);	
				}
			}
			
			// Omitting empty lists means callers can treat a missing key as "no permissions".
			if (!permList.isEmpty()) {
				perms.put(key, permList);
			}
		}		
		debug.exit("klmapi", className, "parsePerms");								
		return perms;

	}

	/**
	 * Delegates the mapping from action name to action bit to KLMPermission.
	 */
	private int getActionRole(String role) {
		return KLMPermission.getAction(role);
	}

	/**
	 * Expects the role already upper-cased, as parsePerms passes it.
	 */
	private boolean isSupportedDeviceType(String role) {
		if (deviceRoles.containsKey(role)) {
			return true;
		}
		return false;
	}

	/**
	 * Reads the "users" attribute of the authorization table into role-to-users, inverts it into
	 * user-to-roles, and has parsePerms turn each user's roles into permissions. For example,
	 * "operator" holding [u1] and "monitor" holding [u1, u2] give u1 with [operator, monitor] and
	 * u2 with [monitor] before parsing.
	 */
	private HashMap getUserPermSet() throws KLMException {
		debug.entry("klmapi", className, "getUserPermSet()");
		HashMap userPermSet = new HashMap();
		// A null map from the authorization table is passed on unchecked.
		HashMap userIDs = getUserRoles();
		Set userKey = userIDs.keySet();
		Iterator it = userKey.iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			debug.trace("klmapi", className, "getUserPermSet()", "get key="+key);					
			List list = (List) userIDs.get(key);
			if (list != null && !list.isEmpty()) {
				Iterator userIt = list.iterator();
				while (userIt.hasNext()) {
					String user = (String) userIt.next();
					// The remove and put in the else branch keep the same list object; the role is
					// simply appended.
					if (userPermSet.get(user) == null) {
						debug.trace("klmapi", className, "getUserPermSet()", "get a new user="+user);				
						ArrayList roleList = new ArrayList();
						roleList.add(key);
						userPermSet.put(user, roleList);
					} else {
						debug.trace("klmapi", className, "getUserPermSet()", "user is already in the hashmap="+user);				
						ArrayList roleList = (ArrayList)userPermSet.get(user);
						roleList.add(key);
						userPermSet.remove(user);
						userPermSet.put(user, roleList);
					}
				}
			} else {
				debug.trace("klmapi", className, "getUserPermSet()", "no user id for key"+key);
			}
		}
		
		debug.trace("klmapi", className, "getUserPermSet()", userPermSet.toString());		
		// Users whose roles give no permission are dropped by parsePerms.
		HashMap result = parsePerms(userPermSet);
		debug.exit("klmapi", className, "getUserPermSet()", "after parse perms, result="+result);							
		return result;
	}
	
	/**
	 * Same as getUserPermSet() but keeps only the entry whose name equals username exactly, case
	 * included, so the result has at most one key.
	 */
	private HashMap getUserPermSet(String username) throws KLMException {
		debug.entry("klmapi", className, "getUserPermSet(String)");
		HashMap userPermSet = new HashMap();
		HashMap userIDs = getUserRoles();
		Set userKey = userIDs.keySet();
		Iterator it = userKey.iterator();
		while (it.hasNext()) {
			String key = (String) it.next();
			debug.trace("klmapi", className, "getUserPermSet(String)", "get key="+key);					
			List list = (List) userIDs.get(key);
			if (list != null && !list.isEmpty()) {
				Iterator userIt = list.iterator();
				while (userIt.hasNext()) {
					String user = (String) userIt.next();
					// Names differing only in case do not match here, unlike the lookup in
					// getUserPermissions(String).
					if (user.equals(username)) {
						if (userPermSet.get(user) == null) {
							debug.trace("klmapi", className, "getUserPermSet(String)", "get a new user="+user);				
							ArrayList roleList = new ArrayList();
							roleList.add(key);
							userPermSet.put(user, roleList);
						} else {
							debug.trace("klmapi", className, "getUserPermSet(String)", "user is already in the hashmap="+user);				
							ArrayList roleList = (ArrayList)userPermSet.get(user);
							roleList.add(key);
							userPermSet.remove(user);
							userPermSet.put(user, roleList);
						}
					} else {
						debug.trace("klmapi", className, "getUserPermSet(String)", "user name "+user+" is not "+username);
					}
				}
			} else {
				debug.trace("klmapi", className, "getUserPermSet(String)", "no user id for key"+key);
			}
		}
		
		debug.trace("klmapi", className, "getUserPermSet(String)", userPermSet.toString());		
		HashMap result = parsePerms(userPermSet);
		debug.exit("klmapi", className, "getUserPermSet(String)", "after parse perms, result="+result);							
		return result;
	}

	/**
	 * Reads the users of every authorization entry, grouped by role name; any failure is wrapped
	 * as a KLMException.
	 */
	private HashMap getUserRoles() throws KLMException {
		debug.entry("klmapi", className, "getUserRoles()");
		HashMap resourceRoleMap = null;
		try {
			// The finally block below traces the exit on both the success and the failure path.
			resourceRoleMap = listIDsOfAuthozGroup("users");
			return resourceRoleMap;
		} catch (Exception cse) {
			debug.trace("klmapi", className, "getUserRoles()", cse);
			throw new KLMException(cse);
		} finally {
        	debug.exit("klmapi", className, "getUserRoles()");
		}
	}

	/**
	 * type names the attribute read from each authorization entry, "users" or "groups". The method
	 * finds the cell's AuthorizationTableExt through the configuration service and walks its
	 * authorizations. Each role name is resolved and mapped to the names of the entries of that
	 * type, plus markers for the special subjects. It returns null when no table is found.
	 */
	private HashMap listIDsOfAuthozGroup(String type) throws Exception {

		debug.entry("klmapi", className,
				"listIDsOfAuthozGroup(String)", new Object[] { type });

		// The server subject is needed to read the authorization table; without it the method
		// fails with a KLMException.
		Subject subject = null;

		try {
			subject = ContextManagerFactory.getInstance().getServerSubject();
		} catch (WSSecurityException e) {
			debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", e.getMessage());
			
			throw new KLMException(e);
		}

		try {
			// When no configuration service exists yet, a local one is created; a failure to
			// create it is thrown as a KLMException.
			ConfigService cfgService = ConfigServiceFactory.getConfigService();
			if (cfgService == null) {
				debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", "config service is null");				
				Properties prop = new Properties();
				prop.setProperty("location", "local");

				try {
					cfgService = ConfigServiceFactory.createConfigService(
							true, prop);
				} catch (AdminException e) {
					debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)",
							"Error connecting to WAS Admin interface locally: "
									+ e.getMessage());
					throw new KLMException(e);
				}
			}

			// Copied into a final variable so the anonymous actions below can use it.
			final ConfigService configService = cfgService;

			/* Create the session */
			final Session session = new Session();
			debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", "Create a new session");				

			/*get Cell ObjectName, authz file details are related to Cell */
			final String authzGrpName = null;
			// The authorization table is attached to the cell, so the cell object is the root of
			// the resolve.
			final ObjectName authzGrpObjName = getCellObjectName(session,
					configService);

			debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", 
					"getCellObjectName, authzGrpObjName="+authzGrpObjName);				

			ObjectName[] authzTables = configService.resolve(session,
					authzGrpObjName, "AuthorizationTableExt");
			// The table is resolved again as the server subject, and this result replaces the one
			// above.
			authzTables = (ObjectName[]) ContextManagerFactory.getInstance().runAsSpecified( subject, new PrivilegedExceptionAction() {
			public Object run() throws Exception
			{
				debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", "get Authorization table in runAsSpecified block");	
			    return configService.resolve(session,
						authzGrpObjName, "AuthorizationTableExt");			    
			}
			});
			
			// An empty result ends the search with null, which getGroupPerms treats as having no
			// groups.
			if (authzTables != null && authzTables.length == 0) {
				debug.exit("klmapi", className, "listIDsOfAuthozGroup(String)", "return null");
				return null;
			}
			// Only the first table found is read.
			final ObjectName authzTable = authzTables[0];
			
			debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", "authzTable="+authzTable);
			
			// The six administrative roles are present from the start, each with an empty list, so
			// they appear in the result even when no entry names them.
			final HashMap resourceRoleMap = createResourceRoleMap();
			ArrayList authorizationsList = null;
			// The list of authorizations is read as the server subject.
			authorizationsList = (ArrayList) ContextManagerFactory.getInstance().runAsSpecified( subject, new PrivilegedExceptionAction() {
			public Object run() throws Exception
			{
			    debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", "get Authorization table in runAsSpecified block");	
				return (ArrayList) configService.getAttribute(session,
						authzTable, "authorizations", false);
			}
			});
			
			/*to get each Authorization(administrator, operator, configurator...) in authz file */
			for (int k = 0; k < authorizationsList.size(); k++) {
				// Final so the action below can read it; each authorization is read in its own
				// privileged action.
				final ObjectName authz = (ObjectName) authorizationsList.get(k);
				
				debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", 
						"Object name authz is "+authz.toString());				
				ContextManagerFactory.getInstance().runAsSpecified( subject, new PrivilegedExceptionAction() 
				{
				public Object run() throws Exception
				{
					ObjectName authzRoleID = (ObjectName) configService.getAttribute(session,
							authz, "role", false);
					
					// Translates the role object id into its role name via the table's roles list;
					// null when no role object matches.
					String roleName = resolveRoleIDToRoleName(session,
							configService, authzTable, authzRoleID);
					
					debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", 
							"role name is "+roleName);				

					// type selects "users" or "groups" on this authorization entry.
					ArrayList ids = (ArrayList) configService.getAttribute(session, authz,
							type, false);
					
					debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", 
							"ids:"+ids.toString());				
					
					ArrayList resourcesList = (ArrayList) resourceRoleMap
							.get(roleName);
					
					// A role name not in the prefilled map gets a new empty list before names are
					// added.
					if (resourcesList == null) {
						addResourceRoleMap(roleName, resourceRoleMap);
					} 

					resourcesList = (ArrayList) resourceRoleMap
							.get(roleName);
					if (resourcesList != null) {
						for (int l = 0; l < ids.size(); l++) {
							ObjectName id = (ObjectName) ids.get(l);
							String IDName = (String) configService.getAttribute(session,
									id, "name", false);
							
							debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", 
									"Id name is "+IDName);				
					
							// Entries with no name attribute are skipped.
							if (IDName != null) {
								resourcesList.add(IDName);
							}

							debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", 
									"Authorization role:  " + roleName + ".  Name:  " + IDName);
						}
						// Special subjects are read for each authorization entry as well.
						ArrayList specialSubjectsids = (ArrayList) configService
								.getAttribute(session, authz, "specialSubjects",
										false);
						for (int m = 0; m < specialSubjectsids.size(); m++) {
							final ObjectName specialSubject = (ObjectName) specialSubjectsids
									.get(m);
							final String specialSubjectType = ConfigServiceHelper
									.getConfigDataType(specialSubject);
							// The two special subject types are recorded as the marker names
							// "EVERYONE" and "ALLAUTHENTICATED", which callers then treat like
							// user or group names; other special subject types are ignored.
							if (specialSubjectType.equals("EveryoneExt")) {
								resourcesList.add("EVERYONE");
							} else if (specialSubjectType
									.equals("AllAuthenticatedUsersExt")) {
								resourcesList.add("ALLAUTHENTICATED");
							}
						}
					} else {
						debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", 
								"resource list is null ");				
					}
				    return null;

				}
				}); // end of run() in privileged block
			}

			// discard the session
			debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", "discard session");				    
			// The session is discarded only after all reads have finished.
			configService.discard(session);
			debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", "admin-authz.xml name is "+authzTable.getCanonicalName());
			debug.exit("klmapi", className, "listIDsOfAuthozGroup(String)", "get resource role map="+resourceRoleMap);							
			return resourceRoleMap;

		} catch (Exception cse) {
			debug.trace("klmapi", className, "listIDsOfAuthozGroup(String)", cse);							
			throw cse;
		}
	}

	/**
	 * Finds the first Cell configuration object. A failed query, including one that finds no cell,
	 * is traced and gives null.
	 */
	private ObjectName getCellObjectName(Session session,
			ConfigService configService) throws KLMException {
		debug.entry("klmapi", className, "getCellObjectName");
		ObjectName pattern;

		pattern = ConfigServiceHelper.createObjectName(null, "Cell");

		ObjectName cell = null;
		try {
			// The query is run with a null scope over the whole configuration, and element 0 is
			// taken.
			cell = configService.queryConfigObjects(session, null, pattern,
					null)[0];
		} catch (Exception ex) {
			debug.trace("klmapi", className, "getCellObjectName", ex);
		}

		debug.trace("klmapi", className, "getCellObjectName", 
				"Cell ObjectName is "+cell);										

		debug.exit("klmapi", className, "getCellObjectName", cell);										
		return cell;
	}

	/**
	 * Creates the role-to-names map with the six administrative role names present from the start,
	 * each with its own empty list.
	 */
	private HashMap createResourceRoleMap() {
		debug.entry("klmapi", className, "createResourceRoleMap");
		HashMap resourceRoleMap = new HashMap(5);

		ArrayList adminList = new ArrayList();
		ArrayList operatorList = new ArrayList();
		ArrayList configuratorList = new ArrayList();
		ArrayList monitorList = new ArrayList();
		ArrayList deployerList = new ArrayList();
		ArrayList asmList = new ArrayList();

		resourceRoleMap.put("administrator", adminList);
		resourceRoleMap.put("operator", operatorList);
		resourceRoleMap.put("configurator", configuratorList);
		resourceRoleMap.put("monitor", monitorList);
		resourceRoleMap.put("deployer", deployerList);
		resourceRoleMap.put("adminsecuritymanager", asmList);
		
		debug.exit("klmapi", className, "createResourceRoleMap", resourceRoleMap);										
		return resourceRoleMap;
	}

	/**
	 * Scans the table's roles list for the object equal to roleID and returns its roleName
	 * attribute; it returns null when none matches. A failure reading either attribute is wrapped
	 * as a KLMException.
	 */
	private String resolveRoleIDToRoleName(Session session,
			ConfigService configService, ObjectName authzTable,
			ObjectName roleID) throws KLMException {
		debug.entry("klmapi", className, "resolveRoleIDToRoleName");
		String result = null;
		ArrayList roleList = null;

		try {
			roleList = (ArrayList) configService.getAttribute(session,
					authzTable, "roles", false);
		} catch (Exception ex) {
			debug.trace("klmapi", className, "resolveRoleIDToRoleName", ex);							
			throw new KLMException(ex);
		}

		// The scan stops at the first match.
		for (int i = 0; i < roleList.size(); i++) {
			ObjectName roles = (ObjectName) roleList.get(i);
			if (roles.equals(roleID)) {
				try {
					result = (String) configService.getAttribute(session,
							roles, "roleName", false);
				} catch (Exception ex) {
					debug.trace("klmapi", className, "resolveRoleIDToRoleName", ex);															
					throw new KLMException(ex);
				}
				break;
			}
		}
		debug.exit("klmapi", className, "resolveRoleIDToRoleName");										
		return result;
	}

	/**
	 * Registers a role name that was not prefilled, giving it a new empty list; an existing entry
	 * for the same name would be replaced.
	 */
	private void addResourceRoleMap(String roleName, HashMap roleMap) {
		debug.entry("klmapi", className, "createResourceRoleMap");
		roleMap.put(roleName, new ArrayList());
		debug.exit("klmapi", className, "createResourceRoleMap");										
	}

	/**
	 * Builds a session for the identity running on this thread: the caller subject, or the run-as
	 * subject when there is no caller subject. The session is marked privileged only when that
	 * subject equals the server subject saved by init. The user name comes from the subject's
	 * first principal, and an expiration time from its tokens is passed to the session when one is
	 * found.
	 */
	protected KLMUserSession getKLMUser() {
		debug.entry("klmapi", className, "getKLMUser");
		
		// get subject
		boolean isPrivileged = false;
		
		// The subject is read inside doPrivileged; a WSSecurityException is traced, and the
		// subject then stays null.
		Subject subject = (Subject) AccessController.doPrivileged( new PrivilegedAction()
		{
		  public Object run()
		  {
		    Subject subject = null;
		      
		  try {
		    // The caller subject is preferred; the run-as subject is used only when it is null.
		    subject = WSSubject.getCallerSubject();
		    if (subject == null)
		    {
		      debug.trace("klmapi", className, "getKLMUser", "getCallerSubject returns null");
		  
		      subject = WSSubject.getRunAsSubject();
		      debug.trace("klmapi", className, "getKLMUser", "getRunAsSubject returns " + subject);
		    }
		  }
		  catch (WSSecurityException wse)
		  {
		    debug.trace("klmapi", className, "getKLMUser", wse);
		  }
		  debug.trace("klmapi", className, "getKLMUser", "get subject: "+subject);
		  return subject;
		    }
		});

		// With no server subject saved, no caller is ever marked privileged.
		if (privilegedSubject != null) {
			debug.trace("klmapi", className, "getKLMUser", "check if the subject is privilegedSubject");			
			if (subject.equals(privilegedSubject)) {
				isPrivileged = true;
				debug.trace("klmapi", className, "getKLMUser", "subject equals privilegedSubject");							
			}
		}

		// The first principal in the subject's set supplies the name.
		String user = getSubjectUser(subject);
		
		long timestamp = this.getTimeStamp(subject);
		// A zero timestamp means no token with an expiration was found, and the two-argument
		// session constructor is used instead.
		if (timestamp != 0) {
			KLMUserSession userSession = null;
			try{
				userSession = new KLMUserSession(user, timestamp, isPrivileged);
			} catch (KLMException ex) {
			}
				
			debug.exit("klmapi", className, "getKLMUser","return "+userSession);			
			return userSession;
		}
		KLMUserSession userSession = new KLMUserSession(user, isPrivileged);
		debug.exit("klmapi", className, "getKLMUser", "return "+userSession);			
		return userSession;
	}

	/**
	 * Returns the expiration time of the first authorization or authentication token found among
	 * the subject's private credentials, and stops there. A single sign-on token records its
	 * expiration but the scan continues, so a later authorization or authentication token replaces
	 * it. Which token comes first depends on the credential set's iteration order. Zero means none
	 * was found.
	 */
	private long getTimeStamp(Subject subject) {
		debug.entry("klmapi", className, "getTimestamp");
		long expiration = 0;

		// The null test covers a credential set that is absent.
		Set privCreds = subject.getPrivateCredentials();
		if (privCreds != null) {
			Iterator it = privCreds.iterator();
			while (it.hasNext()) {
				Object credObj = it.next();
				// The first authorization or authentication token found ends the scan.
				if (credObj instanceof AuthorizationTokenImpl) {
					debug.trace("klmapi", className, "getTimestamp", "get authorization token");
					AuthorizationTokenImpl token = (AuthorizationTokenImpl) credObj;
					expiration = token.getExpiration();
					break;
				} else {
					if (credObj instanceof AuthenticationTokenImpl) {
						debug.trace("klmapi", className, "getTimestamp", "get authentication token");
						AuthenticationTokenImpl token = (AuthenticationTokenImpl) credObj;
						expiration = token.getExpiration();
						break;
					} else if (credObj instanceof SingleSignonTokenImpl) {
						// No break here, so a later token of the other two kinds can overwrite
						// this value.
						debug.trace("klmapi", className, "getTimestamp", "get singleSignon token");
						SingleSignonTokenImpl token = (SingleSignonTokenImpl) credObj;
						expiration = token.getExpiration();
					}
				}
			}
		}
		debug.exit("klmapi", className, "getTimestamp", "time stamp is "+Long.toString(expiration));
		return expiration;
	}

	/**
	 * Returns the user name of the first principal of the subject, or null when the subject is
	 * null. The principal is cast to WSPrincipalImpl.
	 */
	private String getSubjectUser(Subject subject) {
		debug.entry("klmapi", className, "getSubjectUser");
		String user = null;

		if (subject != null) {
			Set principals = subject.getPrincipals();
			if (principals != null) {
					StringBuffer sb = new StringBuffer();
					Iterator it = principals.iterator();
					if (it != null) {
						// Set iteration order decides which principal is taken when a subject
						// holds several.
						user = ((WSPrincipalImpl) it.next()).getUserName();	
					}
			}

		}
		debug.exit("klmapi", className, "getSubjectUser", "return user "+user);
		return user;
	}

	/**
	 * Builds the decision-cache key. A device type resource contributes its resource name; any
	 * other resource contributes its class name, so all resources of one class share a cache entry
	 * per operation. For example, operation "Op" on a KLMConfig gives "[operation:Op]" followed by
	 * the class name of KLMConfig.
	 */
	private String concat(KLMOperation operation, KLMResource resource) {
		if (resource != null)
		{
			// Device type resources are told apart by name, so each type gets its own cached
			// decision.
			if (resource instanceof KLMDeviceTypeObject) {
				return "[operation:" + operation.getName() + "]" + resource.getResourceName();
			}
			return "[operation:" + operation.getName() + "]" + resource.getClass().getName();
		}
		else {
			return "[operation:" + operation.getName() + "]";
		}
	}

	/**
	 * Reads userPermTable by exact name only and triggers no reload, so a user whose entry has not
	 * been loaded yet is not treated as a security officer.
	 */
	private boolean isSecurityOfficer(KLMUserSession user) {
		KLMPermissions permissions = (KLMPermissions) userPermTable.get(user.getUsername());
		if (permissions != null && permissions.hasPermission(KLMPermission.SecurityOfficer))
			return true;
		else
			return false;
	}

	/**
	 * Grants when any single permission of the user matches the operation for this resource.
	 */
	private boolean userHasPermission(KLMPermissions userPermissions, KLMPermissions operationPermissions, KLMResource resource) {
		debug.entry("klmapi", className, "userHasPermission(KLMPermissions, KLMPermissions, KLMResource)");
		Collection userPermSet = userPermissions.getPermissions();
		Iterator it = userPermSet.iterator();
		while (it.hasNext()) {
			if (userHasPermission((KLMPermission) it.next(),
					operationPermissions, resource)) {
				debug.exit("klmapi", className, "userHasPermission(KLMPermissions, KLMPermissions, KLMResource)"
						, "return true");
				return true;
			}
		}
		debug.exit("klmapi", className, "userHasPermission(KLMPermissions, KLMPermissions, KLMResource)",
				"return false");									
		return false;
	}

	/**
	 * Without a device type name, the user permission matches by kind. AdminDeviceType, Backup,
	 * Restore and Audit hold on any resource except KLMConfig when the operation lists the same
	 * permission. Configure holds only on a KLMConfig resource when the operation lists Configure.
	 * SecurityOfficer always holds. With a device type name, the resource must be a device type of
	 * that name, and the action bits must overlap with those the operation requires for the type
	 * or its family.
	 */
	private boolean userHasPermission(KLMPermission userPermission,
			KLMPermissions operationPermissions, KLMResource resource) {
		debug.entry("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource");
		
		debug.trace("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource", 
				"operationPermissions: "+operationPermissions+ " " +
						"resource: "+resource);						
		
		// A null name marks a permission that is not tied to a device type.
		String deviceType = userPermission.getDeviceTypeName();
		
		// A permission not tied to a type never grants a device type resource.
		if  (deviceType == null) {
			if (resource != null && resource instanceof KLMDeviceTypeObject) {
				debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
				"return false");									
				return false;			
			}
			
			int action = userPermission.getAction();
			switch (action ) {
			// This permission does not cover config resources; they need ACTION_CONFIGURE.
			case KLMPermission.ACTION_ADMIN_DEVICE_TYPE:
				if ( ( resource != null ) && ( resource instanceof KLMConfig ) ){
					debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
					"To access config resource, but user's permission is klmAdminDeviceType, return false");							
					return false;					
				}				
				
				if (operationPermissions
						.hasPermission(KLMPermission.AdminDeviceType)) {
					debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
					"op has admindevice type perm,return true");															
					return true;
				}
				
				break;
			// Same rule as for AdminDeviceType, with Backup on both sides.
			case KLMPermission.ACTION_BACKUP:
				if ( ( resource != null ) && ( resource instanceof KLMConfig ) ){
					debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
					"To access config resource, but user's permission is backup, return false");													
					return false;					
				}				
				
				if (operationPermissions
						.hasPermission(KLMPermission.Backup)) {
					debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
					"return true");					
					return true;
				}
				
				break;
			case KLMPermission.ACTION_RESTORE:
				if ( ( resource != null ) && ( resource instanceof KLMConfig ) ){
					debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
					"To access config resource, but user's permission is restore, return false");									
					return false;					
				}				
				
				if (operationPermissions
						.hasPermission(KLMPermission.Restore)) {
					debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
					"return true");					
					return true;
				}

				break;
			case KLMPermission.ACTION_AUDIT:
				if ( ( resource != null ) && ( resource instanceof KLMConfig ) ){
					debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
					"To access config resource, but user's permission is audit, return false");									
					return false;					
				}				
				
				if (operationPermissions
						.hasPermission(KLMPermission.Audit)) {
					debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
					"return true");					
					return true;
				}

				break;
			// Configure covers only KLMConfig resources; any other resource, or none, falls to the
			// false at the end.
			case KLMPermission.ACTION_CONFIGURE:
				// this should be for config resource only
				if ( resource == null ){
					// A null resource has already been turned into KLMConfig for License_Import in
					// checkPermission, so that operation can match here.
					debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
					"To access non config resource, but user's permission is config, return false");									
					return false;					
				}				
				
				if (resource instanceof KLMConfig && operationPermissions
						.hasPermission(KLMPermission.Configure)) {
					debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
					"To access config resource,and user permission is config, return true");	
					
					return true;
				}

				break;
			// A security officer permission grants every operation and resource that reaches this
			// switch.
			case KLMPermission.ACTION_SECURITY_OFFICER:
				debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
				"return true");				
				return true;
			default:
				debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
				"By default, return false");					
				return false;				
			}							
		} else {
			// user perms is deviceType
			if ( resource == null || resource instanceof KLMConfig ) {
				// A permission tied to a device type never covers config resources or a missing
				// resource.
				debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
				"Not a device type resource, but user permission is device type, return false");													
				return false;
			} else if ( !deviceType.equalsIgnoreCase( ( (KLMDeviceTypeObject)resource).getDeviceType().getName())) {
				debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
				"Device type resource does not match device type of user permission, return false");							
				return false;
			}
			
			// The operation's permission is first sought by exact device type name.
			KLMDeviceType dType = new KLMDeviceType();
			dType.setName(deviceType);
			
			KLMPermission opPerm = operationPermissions.getPermission(dType);
			if (opPerm == null) {
				// look up the operation permission by device family
				dType = new KLMDeviceType();
				// Failing a match by name, the operation's permission is sought by the type's base
				// family, as parseRawPerms stores it.
				Integer familyId = (Integer)deviceFamilies.get(deviceType);
				if (familyId ==null) {			
					debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
					"device family ID of user permission is not found in operation permission, return false");														
					return false;
				}				
				
				// For example, a user permission on "Foo" whose family is 2 matches an operation
				// permission keyed on family 2.
				dType.setBaseDeviceFamily(familyId);
				opPerm = operationPermissions.getPermission(dType);
				if (opPerm == null) {
					debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
					"operation permission is not found for the family in user permission, return false");													
					return false;
				}				
			}
			
			if ( opPerm == null ) {
				debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
				"operation permission not found for the device type, return false");													
				return false;	
			}

			// check the action
			int action = userPermission.getAction();
			// The action comparison below looks at the six lowest bits only.
			debug.trace("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource)",
					"user action is "+Integer.toHexString(action));														

			int opAction = opPerm.getAction();
			debug.trace("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource)",
					"operation action is "+Integer.toHexString(opAction));																	
			
			// Grants when any of the six low bits is set in both values. For example, user action
			// 0x5 and operation action 0x4 share bit 0x4 and grant; 0x1 and 0x2 share nothing and
			// fall to the false at the end.
			int mask=1;
			for (int i=0;i<6;i++)
			{
				if ( (action & mask) == (opAction & mask) && (action & mask) == mask  ) {					
					debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
							"Action in user permission matches the action in operation permission, return true");													
					return true;
				}
				
				mask = mask << 1;
			}
		}
		debug.exit("klmapi", className, "userHasPermission(KLMPermission, KLMPermissions, KLMResource",
				"return false at the end");																	
		return false;
	}

	private Collection<KLMResource> getAllDeviceTypeResources() {
		debug.entry("klmapi", className, "getAllDeviceTypeResources");
		Collection<KLMResource> resources = new ArrayList<KLMResource>();
		Set instanceIdSet = deviceTypeMap.keySet();
		KLMDeviceType type = new KLMDeviceType();
		
		Iterator it = instanceIdSet.iterator();
		while (it.hasNext()) {
			Integer id = (Integer)it.next();
			String deviceTypeName = (String)deviceTypeMap.get(id);
			
			type.setInstanceId(id.intValue());
			type.setName(deviceTypeName);
			
			resources.add(new KLMDeviceTypeObject(type));
		}

		Collection<KLMResource> configRes = getConfigResources();
		resources.addAll(configRes);
		
		debug.exit("klmapi", className, "getAllDeviceTypeResources", "return all resources:"+resources);									

		return resources;
	}

	/**
	 * Builds one device type resource for each of the five default config types, with the ordinal
	 * as id and the upper-cased name from deviceConfigTypes.
	 */
	private Collection<KLMResource> getConfigResources() {
		debug.entry("klmapi", className, "getConfigResources");
		ArrayList resources = new ArrayList();
		KLMDeviceType type = new KLMDeviceType();
		// A new KLMDeviceType is created for each entry so the five resources do not share one
		// object.
		type.setInstanceId(KLMDeviceType.DefaultDeviceType.SPIKE.ordinal());
		type.setName((String)deviceConfigTypes.get(KLMDeviceType.DefaultDeviceType.SPIKE.ordinal()));
		resources.add(new KLMDeviceTypeObject(type));
		
		type = new KLMDeviceType();
		type.setInstanceId(KLMDeviceType.DefaultDeviceType.SPIKEClient.ordinal());
		type.setName((String)deviceConfigTypes.get(KLMDeviceType.DefaultDeviceType.SPIKEClient.ordinal()));
		resources.add(new KLMDeviceTypeObject(type));
		
		type = new KLMDeviceType();
		type.setInstanceId(KLMDeviceType.DefaultDeviceType.SSL.ordinal());
		type.setName((String)deviceConfigTypes.get(KLMDeviceType.DefaultDeviceType.SSL.ordinal()));
		resources.add(new KLMDeviceTypeObject(type));
		
		type = new KLMDeviceType();
		type.setInstanceId(KLMDeviceType.DefaultDeviceType.SSLClient.ordinal());
		type.setName((String)deviceConfigTypes.get(KLMDeviceType.DefaultDeviceType.SSLClient.ordinal()));
		resources.add(new KLMDeviceTypeObject(type));

		type = new KLMDeviceType();
		type.setInstanceId(KLMDeviceType.DefaultDeviceType.SYSLOG.ordinal());
		type.setName((String)deviceConfigTypes.get(KLMDeviceType.DefaultDeviceType.SYSLOG.ordinal()));
		resources.add(new KLMDeviceTypeObject(type));	
		debug.exit("klmapi", className, "getConfigResources", "return config resources:"+resources);				
		return resources;
	}
	
	/**
	 * Keeps the device type resources on which the user's permission shares an action bit with the
	 * operation's permission for that type's family. It then adds the five config resources when
	 * the user holds Configure and the operation holds Configure plus at least one device type
	 * permission. Every element of resources must be a KLMDeviceTypeObject.
	 */
	private Collection<KLMResource> getAccessibleResources(KLMPermissions userPermissions, Collection resources, 
			KLMPermissions opPerms) {
		debug.entry("klmapi", className, "getAccessibleResources(KLMPermissions, Collection, KLMPermissions)");
		Collection<KLMResource> col = new ArrayList<KLMResource>();
		
		userPermissions.getDeviceTypePermissions();
		Iterator it = resources.iterator();
		while (it.hasNext()) {
			KLMDeviceTypeObject res = (KLMDeviceTypeObject)it.next();			
			res.getDeviceType();
			
			if (this.hasPermission(userPermissions,opPerms, res)) {
				col.add(res);
			} 
		}

		// All three conditions must hold before config resources are added.
		if ( userPermissions.hasPermission(KLMPermission.Configure) && !opPerms.getDeviceTypePermissions().isEmpty() && 
				opPerms.hasPermission(KLMPermission.Configure) ) {
			// a user with config permission also gets the config resources
			Collection configRes = getConfigResources();
			col.addAll(configRes);
		}
		
		debug.exit("klmapi", className, "getAccessibleResources(KLMPermissions, Collection, KLMPermissions)");
		return col;
	}
	
	/**
	 * Looks up the user's permission with the resource's full device type and the operation's
	 * permission with a template holding only that type's base family, then compares their action
	 * bits.
	 */
	private boolean hasPermission(KLMPermissions userPerms, KLMPermissions operationPerms,
			KLMDeviceTypeObject res) {
		debug.entry("klmapi", className, "hasPermission");		
		
		res.getDeviceType().getName();
		// A user with no permission on this type is refused at once.
		KLMPermission userPerm = userPerms.getPermission(res.getDeviceType());
		if (userPerm != null) {
			debug.trace("klmapi", className, "hasPermission", 
					"get a user permission "+userPerm+" based on target device type "+res.getDeviceType());
			// The operation's permission is keyed on the family, as parseRawPerms builds it.
			KLMDeviceType dtype = new KLMDeviceType();
			dtype.setBaseDeviceFamily(res.getDeviceType().getBaseDeviceFamily());
			KLMPermission opPerm = operationPerms.getPermission(dtype);
			if (opPerm != null) {
				debug.trace("klmapi", className, "hasPermission", "get an operation permission "+opPerm);
				// hasAction only requires the two action values to share a bit.
				if (hasAction(userPerm.getAction(), opPerm.getAction())) {
					debug.exit("klmapi", className, "hasPermission", "return true");					
					return true;
				} else {
					debug.trace("klmapi", className, "hasPermission", "user has no action that target operation requires");
				}
			}
		}
		
		debug.exit("klmapi", className, "hasPermission", "return false");					
		return false;
	}
	
	/**
	 * True when the two values share any of the six lowest bits. For example, 0x12 and 0x03 share
	 * bit 0x2, so the loop returns true at its second step.
	 */
	private boolean hasAction(int userPermAction, int opPermAction) {
		debug.entry("klmapi", className, "hasAction");		
		int mask=1;
		for (int i=0;i<6;i++)
		{
			if ( ((userPermAction & mask) == mask) && ((opPermAction & mask) == mask)) {
				debug.exit("klmapi", className, "hasAction", "return true");					
				return true;
			}
			mask = mask << 1;
		}
		
		debug.exit("klmapi", className, "hasAction", "return false");					
		return false;
	}
	
	/**
	 * Lists the device types of every base family named in the operation's device type
	 * permissions, plus the five config resources when includeConfig is set and the operation
	 * requires Configure. The operation must be present in operationPermTable.
	 */
	private Collection<KLMResource> getResources(KLMOperation operation, boolean includeConfig) {
		debug.entry("klmapi", className, "getResources");		
		Collection<KLMResource> resCol = new ArrayList<KLMResource>();
		// A missing operation gives null here; the public getAccessibleResources checks the
		// operation first.
		KLMPermissions opPerms = (KLMPermissions) operationPermTable.get(operation.getName());
		debug.trace("klmapi", className, "getResources",
				"get permissions for opertion"+operation.getName()+":"+opPerms);		
		// Each device type permission contributes its base family id.
		Collection dPerms = opPerms.getDeviceTypePermissions();
		if (dPerms != null ) {
			ArrayList<Integer> familyIds = new ArrayList<Integer>();
			Iterator it = dPerms.iterator();
			while (it.hasNext()) {
				KLMPermission dPerm = (KLMPermission)it.next();
				KLMDeviceType dtype = dPerm.getDeviceType();
				int familyId = dtype.getBaseDeviceFamily();
				debug.trace("klmapi", className, "getResources",
						"Get a device type from a permission:"+dtype);	
				// Permissions with no family set, marked by -1, are skipped.
				if (familyId > -1) {
					familyIds.add(familyId);
				}
			}
			
			// Every known device type of these families is listed, not only the types the
			// permissions named.
			Collection<KLMDeviceTypeObject> dtypeRes = getDeviceTypeObjects(familyIds);
			resCol.addAll(dtypeRes);
		}
		
		// Config resources are added only when the caller asks for them and the operation lists
		// Configure.
		if (includeConfig && opPerms.hasPermission(KLMPermission.Configure)) {
			resCol.addAll(getConfigResources());
		}
		debug.exit("klmapi", className, "getResources",
				"return all resources for this operation:"+resCol+", including config resources?"+includeConfig);		

		return resCol;
	}
		
	/**
	 * Builds a new device type object for every type in deviceFamilies whose family is in
	 * familyIds, filling its id in by a reverse lookup in deviceTypeMap.
	 */
	private Collection<KLMDeviceTypeObject> getDeviceTypeObjects(ArrayList familyIds) {
		debug.entry("klmapi", className, "getDeviceTypeObjects");
		Collection<KLMDeviceTypeObject> dTypeRes = new ArrayList<KLMDeviceTypeObject>();
		Set deviceTypeNameSet = deviceFamilies.keySet();
		Iterator it = deviceTypeNameSet.iterator();
		while (it.hasNext()) {
			String deviceTypeName = (String)it.next();
			Integer familyId = (Integer)deviceFamilies.get(deviceTypeName);
			debug.trace("klmapi", className, "getDeviceTypeObjects", 
					"get deviceTypeName="+deviceTypeName+", familyId="+familyId);																		
			
			// familyIds holds Integer values, so contains compares them by value.
			if (familyIds.contains(familyId)) {
				KLMDeviceType dtype = new KLMDeviceType();
				dtype.setName(deviceTypeName);
				
				// Gives -1 when the name has no entry in deviceTypeMap.
				int id = this.getDeviceTypeId(deviceTypeName);
				dtype.setInstanceId(id);
				dtype.setBaseDeviceFamily(familyId.intValue());
				
				KLMDeviceTypeObject dTypeObj = new KLMDeviceTypeObject(dtype);				
				dTypeRes.add(dTypeObj);
			}
		}
		debug.exit("klmapi", className, "getDeviceTypeObjects", 
				"return device type resource for the specified family ids"+dTypeRes);												
		return dTypeRes;
	}
	
	/**
	 * Reverse lookup from device type name to instance id by scanning deviceTypeMap, with a
	 * case-sensitive match; it returns -1 when no name matches.
	 */
	private int getDeviceTypeId(String deviceTypeName) {
		debug.entry("klmapi", className, "getDeviceTypeId");
		
		Set deviceIdSet = deviceTypeMap.keySet();
		
		Iterator it = deviceIdSet.iterator();
		while (it.hasNext()) {
			Integer id = (Integer)it.next();
			String dTypeName = (String)deviceTypeMap.get(id);
			debug.trace("klmapi", className, "getDeviceTypeId", 
					"get device type ="+dTypeName+" device Id ="+id);																	

			if (dTypeName.equals(deviceTypeName)) {
				debug.exit("klmapi", className, "getDeviceTypeId");			
				return id.intValue();
			}
		}
		
		debug.exit("klmapi", className, "getDeviceTypeId");			
		return -1;
	}
	
	/**
	 * Reloads one user's roles, and the device types first when asked. It loads the operation
	 * table as well if init never completed. Failures are rethrown as authorization failures with
	 * the same message id and tokens.
	 */
	private void reload(String username, boolean loadDeviceRoles) throws KLMAuthorizationException {
		// only the permissions of this user are reloaded
		try {
			// Device types come first because parsePerms, used by loadUserRoles, reads
			// deviceRoles.
			if ( loadDeviceRoles ) {
				this.loadDeviceRoles();
			}		
			
			// Only this user's entry in userPermTable changes.
			this.loadUserRoles(username); 
		} catch (KLMException ex) {
			throw new KLMAuthorizationException(ex.getMessageID(), ex.getTokens());
		}
		
		// Covers the case in which init failed before loading the operation table; initialized is
		// then set here.
		if (!initialized) {
			this.loadPermBundle();
			initialized = true;
		}
		
	}
	
	/**
	 * One permission with the fixed action value 31 for each type name in deviceTypeMap, which
	 * lists only types outside the INTERNAL family.
	 */
	private Collection getAllDeviceTypePermissions() {
		debug.entry("klmapi", className, "getAllDeviceTypePermissions");
		int actions = 31;
		// The map's values are the stored type names.
		Collection deviceTypes = deviceTypeMap.values();
		debug.trace("klmapi", className, "getAllDeviceTypePermissions", 
				"get device type collections:"+deviceTypes);					

		Collection<KLMPermission> permCol = new ArrayList<KLMPermission>();
		Iterator it = deviceTypes.iterator();
		while (it.hasNext()) {
			String deviceTypeName = (String) it.next();
			permCol.add(new KLMPermission(actions, deviceTypeName));
	       
		}
		debug.exit("klmapi", className, "getAllDeviceTypePermissions",
				"return all permissions on all device types "+permCol);					
		return permCol;	
	}
	
	/**
	 * Returns the live shared decision cache, not a copy; removing a user's entry makes that
	 * user's next check decide afresh.
	 */
	static Hashtable getUserCache() {
		return userOpPermTable;
	}
	
	/**
	 * Returns the live list of unique ids, not a copy; removing an id makes that user's next check
	 * reload the user's roles.
	 */
	static List getUserIds() {
		return userUniqueId;
	}
	
	/**
	 * Records an authorization event. The resource text is the operation name, plus ": " and the
	 * resource name when a resource is given; for example, "Op" on a resource named "Foo" gives
	 * "Op: Foo". It is null when there is no operation. A failure to record is only traced, so
	 * auditing never changes a decision.
	 */
	private void audit(KLMUserSession user, String autType, KLMOperation operation, KLMResource resource, boolean outcome, String mesg) {
		
		try{
			String resString	=	null;
			if(operation	!=	null){
				resString	=	operation.getName();
				if	(resource!=	null) { 
					resString	=	resString + ": " + resource.getResourceName();				
				}
			}
			
			// The event is tagged "TKLM_RBAC" and records the caller's user name and the outcome.
			Authz_Event authzEvent =	new Authz_Event(this, autType,new String[]{"TKLM_RBAC"},user.getUsername(), resString, outcome);
			if(mesg!=null){
				authzEvent.setAuditMsg(mesg);	
			}
			// Refusals also carry the reason "authzRuleUnauthorized".
			if(!outcome){
				authzEvent.setAccessDecisionReason("authzRuleUnauthorized");
			}
			audit.record(authzEvent);			
		} catch(KLMException ex){
			debug.trace("klmapi", className, "audit", ex);
		}
	}
	
	private String getPermissionsInString(KLMPermissions permissions, KLMResource resource) {
		return this.getPermissionsInString(permissions);		
	}

	/**
	 * Formats permissions for error messages: the device type permissions first, each as given by
	 * getDeviceTypePermissionInString, then the recognized permissions that are not tied to a
	 * device type, each as its bracketed action string, all separated by ", ". For example, one
	 * permission on "T" with actions a and b plus Audit gives "[T|userdevicegroup, a|b], ["
	 * followed by Audit's action string and "]".
	 */
	private String getPermissionsInString(KLMPermissions permissions) {
		String permsStr = "";
		
		// Device type permissions are listed first.
		Collection	deviceTypePerms = permissions.getDeviceTypePermissions();		
		if (deviceTypePerms != null && !deviceTypePerms.isEmpty()) {
			Iterator it = deviceTypePerms.iterator();
			while (it.hasNext()) {
				KLMPermission devPerm = (KLMPermission) it.next(); 
				if (permsStr == "") {
					permsStr = permsStr + getDeviceTypePermissionInString(devPerm);
				}else {
					permsStr = permsStr+", "+getDeviceTypePermissionInString(devPerm);
				}
			}		
		}

		// Permissions whose action is not one of the listed cases give an empty string and are
		// skipped.
		Collection	perms = permissions.getPermissions();		
		Iterator it = perms.iterator();
		while (it.hasNext()) {
			KLMPermission perm = (KLMPermission) it.next();			
			
			String temp = "";
			// Each action of interest becomes a bracketed name.
			switch(perm.getAction()) {
				case KLMPermission.ACTION_ADMIN_DEVICE_TYPE:
					temp = "["+KLMPermission.getActionString(KLMPermission.ACTION_ADMIN_DEVICE_TYPE)+"]";
					break;
				case KLMPermission.ACTION_CONFIGURE:
					temp = "["+KLMPermission.getActionString(KLMPermission.ACTION_CONFIGURE)+"]";					
					break;
				case KLMPermission.ACTION_BACKUP:
					temp = "["+KLMPermission.getActionString(KLMPermission.ACTION_BACKUP)+"]";
					break;
				case KLMPermission.ACTION_RESTORE:
					temp = "["+KLMPermission.getActionString(KLMPermission.ACTION_RESTORE)+"]";
					break;
				case KLMPermission.ACTION_AUDIT:
					temp = "["+KLMPermission.getActionString(KLMPermission.ACTION_AUDIT)+"]";
					break;
				case KLMPermission.ACTION_SECURITY_OFFICER:
					temp = "["+KLMPermission.getActionString(KLMPermission.ACTION_SECURITY_OFFICER)+"]";
					break;
				case 2048:
					temp = "["+KLMPermission.getActionString(2048)+"]";
					break;
			}//if (switch)
			
			if (temp == ""){
				continue;
			}			
			
			if (permsStr.length() == 0){
				permsStr = permsStr + temp;	
			}
			else{
				permsStr = permsStr + ", " + temp;
			}
			
		}
		
		return permsStr;			
	}
	
	/**
	 * Formats one device type permission as "[name|userdevicegroup, actions]", with the action
	 * names joined by "|". For example, type "T" with actions "a" and "b" gives
	 * "[T|userdevicegroup, a|b]".
	 */
	private String getDeviceTypePermissionInString(KLMPermission permission) {
		debug.entry("klmapi", className, "getDeviceTypePermissionInString");
		
		String deviceTypeStr = null;
		// The name comes from the permission's type when it has one; otherwise deviceTypeMap is
		// read with the instance id.
		if (permission.getDeviceType().getName() != null) {
			deviceTypeStr = permission.getDeviceType().getName();
		}
		else if (permission.getDeviceType().getInstanceId() != -1) {
			deviceTypeStr = (String) deviceTypeMap.get(permission.getDeviceType().getInstanceId());
		}
		else {
			// With neither a name nor an id, the base family value is used as a key into
			// deviceTypeMap, which is keyed by instance id.
			deviceTypeStr = (String) deviceTypeMap.get(permission.getDeviceType().getBaseDeviceFamily());
		}
		
		// Every action bit the permission holds becomes one name in this array.
		String[] actions = permission.getActionAsString(permission.getAction());
		String action = ""; 
		if (actions.length==1) {
			action = actions[0];
		} else {
			action = actions[0];
			for (int i=1;i<actions.length;i++) {
				action = action + "|"+actions[i];
			}
		}
		
		String result = "[" + deviceTypeStr + "|" + "userdevicegroup" + ", " + action + "]";
		
		debug.exit("klmapi", className, "getDeviceTypePermissionInString", 
				permission + " after format is " + result);	
		
		return result;
	}
	
	private String getPermissionInString(KLMPermission permission) {
		
		String[] actions = permission.getActionAsString(permission.getAction());
		String action = ""; 
		if (actions.length==1) {
			action = actions[0];
		} else {
			action = actions[0];
			for (int i=1;i<actions.length;i++) {
				action = action + "|"+actions[i];
			}
		}
		return "[" + action + "]";
	}
	
	/**
	 * True only when both the user and the operation hold AdminDeviceType; this lets such a user
	 * act on any device type the operation allows.
	 */
	private boolean userHasAdminDevicePermission(KLMPermissions userPerms, KLMPermissions opPerms){
		debug.entry("klmapi", className, "userHasAdminDevicePermission");
		
		boolean result = false;
		
		if( userPerms.hasPermission(KLMPermission.AdminDeviceType) &&
				opPerms.hasPermission(KLMPermission.AdminDeviceType) ){
			result = true;
		}
		
		debug.exit("klmapi", className, "userHasAdminDevicePermission");
		
		return result;
	}
	
	/**
	 * Decides KMIP sessions by the kind of credential they carry. A String credential is checked
	 * against the object's owner under the default KMIPPolicy. DeviceMetadata ties the session to
	 * one device group: objects and device types of other groups are refused, DS5K groups with
	 * machine affinity require a matching machine, and delete-type operations need the group's
	 * enableKMIPDelete property. Any other credential is refused with CTGKM3096E.
	 */
	private void checkKMIPPermission(KMIPUserSession user, KLMOperation operation, KLMResource res) throws KLMAuthorizationException{
		debug.entry("klmapi", className, "checkKMIPPermission");
		
		boolean ok = false;
		// The credential type alone selects which of the two checks below applies.
		Object creds = user.getCreds();
		if (creds instanceof String) {
			debug.trace("klmapi", className, "checkKMIPPermission", "this KMIP user has String cred"+creds);
			// A String credential can only be used on KMIP objects; anything else is refused with
			// CTGKM3092E.
			if (!(res instanceof KMIPResourceObject)) {
				throw new KLMAuthorizationException("CTGKM3092E");
			} else {
				debug.trace("klmapi", className, "checkKMIPPermission", "this is KMIPResource"+res);
				
				String kmipOp = null;
				String kmipObjType = null;
				KMIPResourceObject resource = null;
				resource = (KMIPResourceObject) res;
				int policy = -1;
				// An object with no owner is allowed without an audit record, unless it is a
				// managed crypto object whose device type differs from the GENERIC family's
				// ordinal.
				if (resource.getOwner() == null) {
					// no owner: only objects of the GENERIC device type are allowed
					KMIPObject obj = resource.getObject();
					if (obj != null && obj instanceof KLMManagedCryptoObjectBase) {
						if (((KLMManagedCryptoObjectBase)obj).getDeviceType() != KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal()) {			
							KLMAuthorizationException ex = new KLMAuthorizationException("CTGKM3090E");
		    					audit(user, "denied", operation, resource, false,ex.getMessage());	
		    					throw ex;						
						}
					}
					return;
				}
				// check the policy to see what the user can do
				KMIPPolicy defaultPolicy = KMIPPolicy.getInstance(null);
				// The policy is looked up by operation name and target object type.
				kmipOp = operation.getName();
				debug.trace("klmapi", className, "checkKMIPPermission", "oerpation name is "+kmipOp);
				ObjectType targetObjType = resource.getObject().getObjectType();
				debug.trace("klmapi", className, "checkKMIPPermission", 
						"target obj type is "+targetObjType);
				// The policy result decides the outcome: -1 refuses, 0 allows only the owner, 1
				// allows anyone, and any other value falls through to a normal return.
				policy = defaultPolicy.getPolicy(kmipOp, targetObjType);

				switch (policy) {
					case -1: {
						KLMAuthorizationException ex = new KLMAuthorizationException("CTGKM3091E");
						audit(user, "denied", operation, resource, false,ex.getMessage());				
						throw ex;
					}				
					// The owner must equal the credential string exactly; a null credential gives
					// CTGKM3089E and a mismatch gives CTGKM3090E.
					case 0: {
						String clientCert = (String)user.getCreds();
						if (clientCert == null) {
							KLMAuthorizationException ex = new KLMAuthorizationException("CTGKM3089E"); 
							audit(user, "denied", operation, resource, false,ex.getMessage());				
							throw ex;							
						}
						
						if (clientCert.equals(resource.getOwner())) {
							audit(user, "permitted", operation, resource, true,null);
							debug.exit("klmapi", className, "checkKMIPPermission");
							return;
						}
						
						KLMAuthorizationException ex = new KLMAuthorizationException("CTGKM3090E");
	 					audit(user, "denied", operation, resource, false,ex.getMessage());				
						throw ex;						
					}
					// Policy 1 allows every String-credential session.
					case 1: {
						audit(user, "permitted", operation, resource, true,null);
						debug.exit("klmapi", className, "checkKMIPPermission");
						return;
					}
					default:
						break;
				}
			}
		} else if (creds instanceof DeviceMetadata) {
			// get the device type name out
			String deviceTypeName = ((DeviceMetadata) creds).getDeviceGroup();
			String dsnName = ((DeviceMetadata) creds).getDeviceSerialNumber();
			String machineID = ((DeviceMetadata) creds).getMachineID();
			String machineText = ((DeviceMetadata) creds).getMachineText();

			
			debug.trace("klmapi", className, "checkKMIPPermission", 
					"device type name in device meta data cred is "+deviceTypeName);				
			
			// A session without a device group name is refused with CTGKM3093E before any lookup.
			if (deviceTypeName == null) {
					throw new KLMAuthorizationException("CTGKM3093E");
				}
			
			KLMDeviceType devType = null;
			try {
				// The group name is resolved to a device type in the data store; a lookup failure
				// is refused with CTGKM3087E and audited.
				devType = APIUtil.getDataStore().lookupDeviceType(deviceTypeName);
				debug.trace("klmapi", className, "checkKMIPPermission",
						"device type gotten from device meta data is "+devType);				
			} catch (KLMException ex) {
				debug.trace("klmapi", className, "checkKMIPPermission getLocalizedMessage", ex.getLocalizedMessage());
				KLMAuthorizationException ex2 = new KLMAuthorizationException(
      			"CTGKM3087E", ex);
        	audit(user, "denied", operation, res, false,ex2.getMessage());				
        	throw ex2;
      }

			// An unknown group is refused with CTGKM3020E naming the group.
			if (devType == null) {
				throw new KLMAuthorizationException("CTGKM3020E", new Object[] { deviceTypeName });
			}
			
			// For KMIP objects, only managed crypto objects are bound to a group; other object
			// kinds skip the group test.
			if (res != null && res instanceof KMIPResourceObject) {
				
				KMIPResourceObject resource = (KMIPResourceObject) res;
				
				KMIPObject obj = resource.getObject();
				if (obj != null && obj instanceof KLMManagedCryptoObjectBase) {
					debug.trace("klmapi", className, "checkKMIPPermission", 					
					"resource is a KLMManagedCryptoObjectBase "+obj);				
					KLMManagedCryptoObjectBase cryptoObj = (KLMManagedCryptoObjectBase)obj;
					int deviceType = cryptoObj.getDeviceType();
					// an unset device type is treated as GENERIC
					if (deviceType == -1) {
						// For example, an object whose device type is -1 is compared as if it
						// belonged to GENERIC.
						deviceType = KLMDeviceType.BaseDeviceFamily.GENERIC.ordinal();
					}
					// An object of another device group is refused with CTGKM3095E, without an
					// audit record.
					if (deviceType != devType.getInstanceId()) {
						// the user tries to use another device group's key/certificate
						throw new KLMAuthorizationException("CTGKM3095E");
					}
					
					// Final so the privileged action below can read it.
					final int famDevType = devType.getBaseDeviceFamily();
					
					// Machine affinity is checked only when the group's base family equals the
					// DS5K default type's ordinal.
					if (famDevType == KLMDeviceType.DefaultDeviceType.DS5K.ordinal()) {
						// The property name read from the device type attributes; only the value
						// "true", in any case, turns affinity on.
						String enableAffinity = "device.enableMachineAffinity";
						Properties devProps = null;
						boolean isMachAffinity=false;
						try {
							if (devService == null) {
								devService = ServiceFactory.getDeviceService();
							}
							// The device type attributes are read as the server subject; failures
							// become CTGKM3096E.
							devProps = (Properties) ContextManagerFactory.getInstance().runAsSpecified(privilegedSubject, 
									new PrivilegedExceptionAction() {
								public Object run() throws Exception {									
									return devService.getDeviceTypeAttributes(null,famDevType);
								}
							});
							String machAffinity = null;
							if (devProps != null) {
								machAffinity = devProps.getProperty(enableAffinity);
							}
							debug.trace("klmapi", className, "checkKMIPPermission",
									"machAffinity = "+machAffinity);							
							isMachAffinity = "true".equalsIgnoreCase(machAffinity);
						}catch(KLMException ke) {
							debug.trace("klmapi", className, "checkKMIPPermission",
									"could not get the device properties..."+dsnName);
							throw new KLMAuthorizationException("CTGKM3096E");
						}
						catch(PrivilegedActionException e) {
							debug.trace("klmapi", className, "checkKMIPPermission",
									"could not get the device properties..."+dsnName);
							throw new KLMAuthorizationException("CTGKM3096E", e);
						}
						  // With affinity on, the device is found by its serial number and its
						  // machine relationship must be settled and matching.
						  if (isMachAffinity) {
							  KLMDevice device = null;
							  try {
								  final String dsnNameF = dsnName;
								  // The device entry is read as the server subject; a failure is
								  // refused with CTGKM3096E.
								  device = (KLMDevice)ContextManagerFactory.getInstance().runAsSpecified(privilegedSubject, new PrivilegedExceptionAction() {
									  	public Object run() throws Exception {
									  		return devService.getDeviceEntry(null, dsnNameF);
									  	}
								  });
								  ok = false;
							  }catch (PrivilegedActionException e) {
								  debug.trace("klmapi", className, "checkKMIPPermission",
										  "could not locate device..."+dsnName);
								  throw new KLMAuthorizationException("CTGKM3096E",e);
							  }
							  try {
								  if (machService == null) {
									  machService = ServiceFactory.getMachineIdentityService();
								  }
								  final KLMDevice deviceF = device;
								  final String machineIDF = machineID;
								  final String machineTextF = machineText;
								  
								  // A relationship that is still pending is refused with
								  // CTGKM1430E.
								  ok = (Boolean)ContextManagerFactory.getInstance().runAsSpecified(privilegedSubject, 
										  new PrivilegedExceptionAction() {
								  public Object run() throws Exception {									
									return machService.isRelationshipPending(null,deviceF.getDeviceUuid(), machineIDF, machineTextF);
								  }
								  });
								  debug.trace("klmapi", className, "checkKMIPPermission",
										  "isRelationshipPending = "+ok);															  
								  
								  if (ok) { 
									  throw new KLMAuthorizationException("CTGKM1430E");
								  	}								  	
								  	
								  	// The device must have affinity with the machine named in the
								  	// metadata, or the session is refused with CTGKM1436E naming
								  	// the serial number and machine id.
								  	ok = (Boolean)ContextManagerFactory.getInstance().runAsSpecified(privilegedSubject, 
											  new PrivilegedExceptionAction() {
									  public Object run() throws Exception {									
											return machService.isMachineAffinity(null,deviceF.getDeviceUuid(), machineIDF, machineTextF);
									  }
									  });
								  	debug.trace("klmapi", className, "checkKMIPPermission",
											"isMachineAffinity = "+ok);		
								  	if (!ok) {
								  		throw new KLMAuthorizationException("CTGKM1436E",new Object[]{dsnName,machineID});
								  	}
							  	}catch(KLMException e) {
							  		// Service exceptions that are not already authorization
							  		// failures are wrapped, so callers only ever see
							  		// KLMAuthorizationException.
							  		KLMException ke = e;
							  		debug.trace("klmapi", className, "checkKMIPPermission",
												ke);
							  		if (!(ke instanceof KLMAuthorizationException)) {
							  			ke = new KLMAuthorizationException(ke);
							  		}
							  		throw (KLMAuthorizationException)ke;
							  	}
							  catch(PrivilegedActionException e) {
							  		// The cause is unwrapped from the privileged action before
							  		// being wrapped the same way.
							  		Exception ke = e.getException();
							  		debug.trace("klmapi", className, "checkKMIPPermission",
											ke);						  		
							  		if (!(ke instanceof KLMAuthorizationException)) {
							  			ke = new KLMAuthorizationException(ke);
							  		}
							  		throw (KLMAuthorizationException)ke;
							  }
						  }
						}
				    }				
			}
			else if (res != null && res instanceof KLMDeviceTypeObject) {
				// check if the device type matches
				KLMDeviceTypeObject resource = (KLMDeviceTypeObject) res;
				// A device type resource must resolve to the session's own group, by id when it
				// has one and by name otherwise.
				KLMDeviceType devType2 = resource.getDeviceType();
				String deviceTypeName2 = devType2.getName();
				int devTypeInt = devType2.getInstanceId();
				// A non-negative instance id takes priority over the name.
				if (devTypeInt >= 0) {				
					try {
						devType2 = APIUtil.getDataStore().lookupDeviceType(devTypeInt);
						debug.trace("klmapi", className, "checkKMIPPermission",
								"device type gotten from KLMResource is "+devType2);				
					} catch (KLMException ex) {
						debug.trace("klmapi", className, "checkKMIPPermission getLocalizedMessage", ex.getLocalizedMessage());
						KLMAuthorizationException ex2 = new KLMAuthorizationException("CTGKM3087E", ex);
			        	audit(user, "denied", operation, resource, false,ex2.getMessage());				
			        	throw ex2;
			        }
				} else { // no id, try the name
					if (devTypeInt < 0) {
						// The name is used only when no id is set; with neither, the session is
						// refused with CTGKM3094E.
						if (deviceTypeName2 != null) {
							try {
								devType2 = APIUtil.getDataStore().lookupDeviceType(deviceTypeName2);
								debug.trace("klmapi", className, "checkKMIPPermission",
										"device type gotten from KLMResource is "+devType2);				
							} catch (KLMException ex) {
								debug.trace("klmapi", className, "checkKMIPPermission getLocalizedMessage", ex.getLocalizedMessage());
								KLMAuthorizationException ex2 = new KLMAuthorizationException("CTGKM3087E", ex);
				        	audit(user, "denied", operation, resource, false,ex2.getMessage());				
				        	throw ex2;
				        }
						} else { // neither id nor name is set
							KLMAuthorizationException ex = new KLMAuthorizationException("CTGKM3094E");
							audit(user, "denied", operation, resource, false,ex.getMessage());							
							throw ex;
						}
					}
				}
				
				// A resource naming a type unknown to the data store is refused with CTGKM3020E.
				if (devType2 == null) {
					throw new KLMAuthorizationException("CTGKM3020E", new Object[] { deviceTypeName });
				}
				// Only the group's own device type passes; any other is refused with CTGKM3095E.
				if (devType2.getInstanceId() != devType.getInstanceId()) {
					throw new KLMAuthorizationException("CTGKM3095E");
				}
			}
			
			// These delete-type operations are allowed for a device group only through its
			// extended property.
			if ((operation == KLMOperation.Certificate_Delete) || 
					(operation == KLMOperation.Device_Delete) ||
					(operation == KLMOperation.Group_Delete) ||
					(operation == KLMOperation.DeviceMachine_Delete) ||
					(operation == KLMOperation.Group_DeleteEntry) ||
					(operation == KLMOperation.Key_Delete) ||
					(operation == KLMOperation.Machine_Delete) ||
					(operation == KLMOperation.RollOverLTO_Delete) ||
					(operation == KLMOperation.RollOverTS3592_Delete) ||
					(operation == KLMOperation.KMIP_Destroy) ||
					(operation == KLMOperation.KMIP_DeleteAttribute)
			) {
				// The group's extended properties decide; only "true", in any case, allows the
				// deletion.
				Properties props = devType.getExtendedProperties();
				String kmipDelete = props.getProperty("enableKMIPDelete");
				if ("true".equalsIgnoreCase(kmipDelete)) {
					debug.exit("klmapi", className, "checkKMIPPermission",
							"allowed to delete the object");						
					return;
				} else {
					KLMAuthorizationException ex = new KLMAuthorizationException("CTGKM3087E");
					audit(user, "denied", operation, res, false,ex.getMessage());
					throw ex;
				}
			}
		} else {
			// Sessions whose credential is neither a String nor DeviceMetadata are refused here.
			throw new KLMAuthorizationException("CTGKM3096E");
		}
		
		debug.exit("klmapi", className, "checkKMIPPermission");
		return;
	}
	
	/**
	 * Decides operations on the Unknown, Conflicted and Unset device types. It returns true to
	 * allow and throws CTGKM3022E or CTGKM3097E to deny; it never returns false. Security officers
	 * pass, and the three delete operations are refused to everyone else. Configure allows any
	 * operation whose name starts with "Key" or "Cert". The remaining cases need a matching action
	 * bit on the DS8K, LTO or TS3592 device type permission.
	 */
	private boolean checkPermissionForInternalType(KLMUserSession user, KLMOperation operation, KLMDeviceTypeObject resource) throws KLMAuthorizationException {
		debug.entry("klmapi", className, "checkPermissionForInternalType");		
		// This runs before checkPermission's first-time reload, so the synchronized overload does
		// its own reload for a new user id.
		KLMPermissions perms = this.getUserPermissions(user);
		
		// the security officer has all permissions
		if (this.isSecurityOfficer(user)) {
			audit(user, "permitted", operation, resource, true, null);
			debug.exit("klmapi", className, "checkPermissionForInternalType");
			return true;
		}
		
		// Deleting certificates, keys or devices of these types is left to security officers only.
		if (operation.equals(KLMOperation.Certificate_Delete) || operation.equals(KLMOperation.Key_Delete) || 
				operation.equals(KLMOperation.Device_Delete)) {
			String permission = "["+KLMPermission.getActionString(KLMPermission.ACTION_SECURITY_OFFICER)+"]";
			KLMAuthorizationException ex = new KLMAuthorizationException("CTGKM3022E",
					new Object[] { user.getUsername(),  permission});						
			audit(user, "denied", operation, resource, false,ex.getMessage());				
			debug.exit("klmapi", className, "checkPermissionForInternalType");						
			throw ex;					
		}
		
		if (perms != null) {				
			// Configure alone covers every operation whose name begins with "Key" or "Cert" on
			// these types.
			if (perms.hasPermission(KLMPermission.Configure) && 
					(operation.getName().startsWith("Key") || operation.getName().startsWith("Cert"))) {
				audit(user, "permitted", operation, resource, true, null);
				debug.exit("klmapi", className, "checkPermissionForInternalType");						
				return true;
			}
			
			// The user's permissions on three default types stand in for rights on these types;
			// each lookup may give null.
			KLMDeviceType ds8kDeviceType = new KLMDeviceType();
			ds8kDeviceType.setName(KLMDeviceType.DefaultDeviceType.DS8K.getDeviceTypeName());
			KLMPermission ds8kPermission = perms.getPermission(ds8kDeviceType);
			
			KLMDeviceType ltoDeviceType = new KLMDeviceType();
			ltoDeviceType.setName(KLMDeviceType.DefaultDeviceType.LTO.getDeviceTypeName());
			KLMPermission ltoPermission = perms.getPermission(ltoDeviceType);
			
			KLMDeviceType ts3592DeviceType = new KLMDeviceType();
			ts3592DeviceType.setName(KLMDeviceType.DefaultDeviceType.TS3592.getDeviceTypeName());
			KLMPermission ts3592Permission = perms.getPermission(ts3592DeviceType);

			// Export needs the GET bit on the DS8K or TS3592 permission.
			if (operation.equals(KLMOperation.Certificate_Export) || operation.equals(KLMOperation.Key_Export)) {
				if ((ds8kPermission != null && (ds8kPermission.getAction() & KLMPermission.ACTION_GET) != 0) || 
						(ts3592Permission != null && (ts3592Permission.getAction() & KLMPermission.ACTION_GET) != 0)) {
					audit(user, "permitted", operation, resource, true, null);
					debug.exit("klmapi", className, "checkPermissionForInternalType");
					return true;
				}
			}
			
			// Listing needs the VIEW bit on the DS8K or TS3592 permission.
			if (operation.equals(KLMOperation.Certificate_List) || operation.equals(KLMOperation.Key_List)) {
				if ((ds8kPermission != null && (ds8kPermission.getAction() & KLMPermission.ACTION_VIEW) != 0) || 
						(ts3592Permission != null && (ts3592Permission.getAction() & KLMPermission.ACTION_VIEW) != 0)) {
					audit(user, "permitted", operation, resource, true, null);
					debug.exit("klmapi", className, "checkPermissionForInternalType");
					return true;
				}
			}
			// Updating needs the MODIFY bit on the DS8K or TS3592 permission.
			if (operation.equals(KLMOperation.Certificate_Update) || operation.equals(KLMOperation.Key_Update)) {
				if ((ds8kPermission != null && (ds8kPermission.getAction() & KLMPermission.ACTION_MODIFY) != 0) || 
						(ts3592Permission != null && (ts3592Permission.getAction() & KLMPermission.ACTION_MODIFY) != 0)) {
					audit(user, "permitted", operation, resource, true, null);
					debug.exit("klmapi", className, "checkPermissionForInternalType");
					return true;
				}
			}
			// Device listing looks at LTO and TS3592 instead of DS8K.
			if (operation.equals(KLMOperation.Device_List)) {
				if ((ltoPermission != null && (ltoPermission.getAction() & KLMPermission.ACTION_VIEW) != 0) || 
						(ts3592Permission != null && (ts3592Permission.getAction() & KLMPermission.ACTION_VIEW) != 0)) {
					audit(user, "permitted", operation, resource, true, null);
					debug.exit("klmapi", className, "checkPermissionForInternalType");
					return true;
				}
			}
			// Device updates need the MODIFY bit on the LTO or TS3592 permission.
			if (operation.equals(KLMOperation.Device_Update)) {
				if ((ltoPermission != null && (ltoPermission.getAction() & KLMPermission.ACTION_MODIFY) != 0) || 
						(ts3592Permission != null && (ts3592Permission.getAction() & KLMPermission.ACTION_MODIFY) != 0)) {
					audit(user, "permitted", operation, resource, true, null);
					debug.exit("klmapi", className, "checkPermissionForInternalType");
					return true;
				}
			}
			// This lookup is allowed for any user with a permission entry, without an audit
			// record.
			if (operation.equals(KLMOperation.DeviceType__InternalLookup)) {
				return true;
			}
			// KMIP_Put is allowed for any user with a permission entry.
			if (operation.equals(KLMOperation.KMIP_Put)) {
				audit(user, "permitted", operation, resource, true, null);
				debug.exit("klmapi", className, "checkPermissionForInternalType");						
				return true;
			}
		} 
		// Every other case, including a user with no permissions, ends in CTGKM3097E.
		KLMAuthorizationException ex = new KLMAuthorizationException("CTGKM3097E");
		audit(user, "denied", operation, resource, false,ex.getMessage());				
		throw ex;
	}
}
