// Stand-in for the host's local configuration service, holding only what the project reads: one
// cell and its admin authorization table, loaded from <tklm.config.root>/admin-authz.properties
// with lines "<role>.users=u1,u2", "<role>.groups=g1", "<role>.special=EVERYONE|ALLAUTHENTICATED".
package com.ibm.ws.management;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.QueryExp;

import com.ibm.websphere.management.Session;
import com.ibm.websphere.management.configservice.ConfigService;
import com.ibm.websphere.management.exception.ConfigServiceException;

/**
 * This stub ignores the session and scope arguments throughout, unlike the real WebSphere config
 * service, which works on the session's workspace and limits lookups to the given scope.
 */
public final class AuthorizationTableConfigService implements ConfigService {

	public static final String DOMAIN = "WebSphere";
	public static final String TYPE_KEY = "_Websphere_Config_Data_Type";
	public static final String ID_KEY = "_Websphere_Config_Data_Id";
	public static final String AUTHZ_FILE = "admin-authz.properties";

	private static final AuthorizationTableConfigService INSTANCE = new AuthorizationTableConfigService();

	/** Config object name to its attributes. */
	private volatile Map<ObjectName, Map<String, Object>> objects = new HashMap<ObjectName, Map<String, Object>>();

	private AuthorizationTableConfigService() {
	}

	public static AuthorizationTableConfigService getInstance() {
		return INSTANCE;
	}

	private static ObjectName name(String type, String id) throws MalformedObjectNameException {
		return new ObjectName(DOMAIN + ":" + TYPE_KEY + "=" + type + "," + ID_KEY + "=" + id);
	}

	/** Reads the role assignments file into config objects. */
	private void load() throws ConfigServiceException {
		Properties p = new Properties();
		File f = new File(System.getProperty("tklm.config.root", "."), AUTHZ_FILE);
		try (InputStream in = new FileInputStream(f)) {
			p.load(in);
		} catch (IOException e) {
			throw new ConfigServiceException("Cannot read " + f + ": " + e);
		}
		try {
			Map<ObjectName, Map<String, Object>> m = new HashMap<ObjectName, Map<String, Object>>();
			ObjectName cell = name("Cell", "cells/SKLMCell");
			ObjectName table = name("AuthorizationTableExt", "admin-authz");
			m.put(cell, new HashMap<String, Object>());
			Map<String, Object> tableAttrs = new HashMap<String, Object>();
			m.put(table, tableAttrs);

			Set<String> roleNames = new LinkedHashSet<String>();
			for (String key : p.stringPropertyNames()) {
				int dot = key.lastIndexOf('.');
				if (dot > 0) {
					roleNames.add(key.substring(0, dot));
				}
			}
			ArrayList<ObjectName> roles = new ArrayList<ObjectName>();
			ArrayList<ObjectName> authorizations = new ArrayList<ObjectName>();
			int n = 0;
			for (String roleName : roleNames) {
				int r = roles.size();
				ObjectName role = name("AdminRole", "role" + r);
				Map<String, Object> roleAttrs = new HashMap<String, Object>();
				roleAttrs.put("roleName", roleName);
				m.put(role, roleAttrs);
				roles.add(role);

				ObjectName authz = name("RoleAssignmentExt", "authz" + r);
				Map<String, Object> authzAttrs = new HashMap<String, Object>();
				authzAttrs.put("role", role);
				ArrayList<ObjectName> users = new ArrayList<ObjectName>();
				for (String u : split(p.getProperty(roleName + ".users"))) {
					ObjectName on = name("UserExt", "user" + (n++));
					m.put(on, nameAttr(u));
					users.add(on);
				}
				ArrayList<ObjectName> groups = new ArrayList<ObjectName>();
				for (String g : split(p.getProperty(roleName + ".groups"))) {
					ObjectName on = name("GroupExt", "group" + (n++));
					m.put(on, nameAttr(g));
					groups.add(on);
				}
				ArrayList<ObjectName> specials = new ArrayList<ObjectName>();
				for (String s : split(p.getProperty(roleName + ".special"))) {
					String type = "EVERYONE".equalsIgnoreCase(s) ? "EveryoneExt" : "AllAuthenticatedUsersExt";
					ObjectName on = name(type, "special" + (n++));
					m.put(on, new HashMap<String, Object>());
					specials.add(on);
				}
				authzAttrs.put("users", users);
				authzAttrs.put("groups", groups);
				authzAttrs.put("specialSubjects", specials);
				m.put(authz, authzAttrs);
				authorizations.add(authz);
			}
			tableAttrs.put("roles", roles);
			tableAttrs.put("authorizations", authorizations);
			objects = m;
		} catch (MalformedObjectNameException e) {
			throw new ConfigServiceException(e.toString());
		}
	}

	private static Map<String, Object> nameAttr(String name) {
		Map<String, Object> a = new HashMap<String, Object>();
		a.put("name", name);
		return a;
	}

	private static List<String> split(String v) {
		List<String> l = new ArrayList<String>();
		if (v != null) {
			for (String s : v.split("[,|]")) {
				if (!s.trim().isEmpty()) {
					l.add(s.trim());
				}
			}
		}
		return l;
	}

	/** Config objects of the type within the scope; the table is the only object in the cell. */
	public ObjectName[] resolve(Session session, ObjectName scope, String type) throws ConfigServiceException {
		List<ObjectName> l = new ArrayList<ObjectName>();
		for (ObjectName on : objects.keySet()) {
			if (type.equals(on.getKeyProperty(TYPE_KEY))) {
				l.add(on);
			}
		}
		return l.toArray(new ObjectName[0]);
	}

	public Object getAttribute(Session session, ObjectName obj, String attr, boolean includeDefault)
			throws ConfigServiceException {
		Map<String, Object> attrs = objects.get(obj);
		if (attrs == null) {
			throw new ConfigServiceException("Config object not found: " + obj);
		}
		Object v = attrs.get(attr);
		return v instanceof ArrayList ? new ArrayList<Object>((ArrayList<?>) v) : v;
	}

	/** Starts a reading: the file is loaded again, so edits are seen. */
	public ObjectName[] queryConfigObjects(Session session, ObjectName scope, ObjectName pattern, QueryExp query)
			throws ConfigServiceException {
		load();
		List<ObjectName> l = new ArrayList<ObjectName>();
		for (ObjectName on : objects.keySet()) {
			if (pattern == null || pattern.apply(on)) {
				l.add(on);
			}
		}
		return l.toArray(new ObjectName[0]);
	}

	/**
	 * This does nothing in the stub. The real discard throws away the session's unsaved workspace
	 * changes.
	 */
	public void discard(Session session) {
	}
}
