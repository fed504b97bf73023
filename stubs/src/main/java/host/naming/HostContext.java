// Stand-in for the host's naming service: one JVM-wide flat name space. Names are whole strings
// ("java:comp/env/jdbc/sklmDS", "local:ejb/ejb/...", "UserRegistry"). It serves the data source
// (host.db2), the application name, the EJB homes of the descriptor (host.ejb), and the host
// services whose classes are named in the environment ("host.naming.class.<name>", defaults
// below), created on first lookup. bind/rebind/unbind work on the same space. It also installs
// the container's in-JVM PortableRemoteObject implementation, which narrows the homes it serves.
package host.naming;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;

import host.db2.Db2DataSource;
import host.ejb.EjbContainer;
import host.ejb.LocalRemoteObjectDelegate;

public class HostContext implements Context {

	/** Environment key prefix naming the class that serves a name. */
	public static final String CLASS_PREFIX = "host.naming.class.";

	public static final String APP_NAME = "SKLM";

	private static final Map<String, Object> BINDINGS = new ConcurrentHashMap<>();

	private static final Map<String, String> DEFAULT_CLASSES = new HashMap<>();

	private static final Db2DataSource DATA_SOURCE = new Db2DataSource();

	static {
		if (System.getProperty(LocalRemoteObjectDelegate.PROPERTY) == null) {
			System.setProperty(LocalRemoteObjectDelegate.PROPERTY, LocalRemoteObjectDelegate.class.getName());
		}
		DEFAULT_CLASSES.put("UserRegistry", "com.ibm.ws.security.registry.FileRegistry");
		DEFAULT_CLASSES.put("sched/sklmScheduler", "com.ibm.ws.scheduler.SchedulerImpl");
		DEFAULT_CLASSES.put("ejb/com/ibm/tklm/server/scheduler/handlers/ScheduledTaskHandlerHome",
				"com.ibm.ws.scheduler.TaskHandlerHomeImpl");
	}

	private final Hashtable<Object, Object> environment;

	public HostContext(Hashtable<?, ?> environment) {
		this.environment = environment == null ? new Hashtable<>() : new Hashtable<>(environment);
	}

	@Override
	public Object lookup(String name) throws NamingException {
		// An empty name is looked up like any other and ends in NameNotFoundException unless
		// something is bound or configured under it, whereas the Context contract returns a new
		// instance of this context for it.
		Object obj = BINDINGS.get(name);
		if (obj != null) {
			return obj;
		}
		switch (name) {
		case "java:comp/env/jdbc/sklmDS":
		case "jdbc/sklmDS":
			return DATA_SOURCE;
		case "java:app/AppName":
			return APP_NAME;
		default:
			break;
		}
		obj = EjbContainer.lookup(name);
		if (obj != null) {
			return obj;
		}
		String className = (String) environment.get(CLASS_PREFIX + name);
		if (className == null) {
			className = DEFAULT_CLASSES.get(name);
		}
		if (className == null) {
			throw new NameNotFoundException(name);
		}
		obj = create(name, className);
		Object earlier = BINDINGS.putIfAbsent(name, obj);
		return earlier != null ? earlier : obj;
	}

	/** An instance of the class: its static getInstance() if it has one, else a new one. */
	private static Object create(String name, String className) throws NamingException {
		try {
			ClassLoader cl = Thread.currentThread().getContextClassLoader();
			Class<?> c = Class.forName(className, true, cl != null ? cl : HostContext.class.getClassLoader());
			try {
				Method m = c.getMethod("getInstance");
				if (Modifier.isStatic(m.getModifiers())) {
					return m.invoke(null);
				}
			} catch (NoSuchMethodException e) {
				// no factory method: use the constructor
			}
			return c.getConstructor().newInstance();
		} catch (ReflectiveOperationException | LinkageError e) {
			NameNotFoundException nnfe = new NameNotFoundException(name + ": cannot create " + className);
			nnfe.setRootCause(e);
			throw nnfe;
		}
	}

	/** The names this name space serves without a bind: built-in, descriptor and class names. */
	public Set<String> servedNames() throws NamingException {
		Set<String> names = new LinkedHashSet<>();
		names.add("java:comp/env/jdbc/sklmDS");
		names.add("jdbc/sklmDS");
		names.add("java:app/AppName");
		names.addAll(EjbContainer.names());
		names.addAll(DEFAULT_CLASSES.keySet());
		for (Object key : environment.keySet()) {
			if (key instanceof String && ((String) key).startsWith(CLASS_PREFIX)) {
				names.add(((String) key).substring(CLASS_PREFIX.length()));
			}
		}
		return names;
	}

	@Override
	public Object lookup(Name name) throws NamingException {
		return lookup(name.toString());
	}

	@Override
	public void bind(String name, Object obj) throws NamingException {
		// Only explicit bindings are checked, so binding a served name such as jdbc/sklmDS
		// succeeds and shadows it, where the Context contract would throw
		// NameAlreadyBoundException.
		if (BINDINGS.putIfAbsent(name, obj) != null) {
			throw new NameAlreadyBoundException(name);
		}
	}

	@Override
	public void bind(Name name, Object obj) throws NamingException {
		bind(name.toString(), obj);
	}

	@Override
	public void rebind(String name, Object obj) {
		BINDINGS.put(name, obj);
	}

	@Override
	public void rebind(Name name, Object obj) {
		rebind(name.toString(), obj);
	}

	@Override
	public void unbind(String name) {
		// Only explicit bindings are removed, so a served name still resolves after unbind, and
		// after rename its old name does too.
		BINDINGS.remove(name);
	}

	@Override
	public void unbind(Name name) {
		unbind(name.toString());
	}

	@Override
	public void rename(String oldName, String newName) throws NamingException {
		Object obj = lookup(oldName);
		bind(newName, obj);
		unbind(oldName);
	}

	@Override
	public void rename(Name oldName, Name newName) throws NamingException {
		rename(oldName.toString(), newName.toString());
	}

	@Override
	public Object lookupLink(String name) throws NamingException {
		return lookup(name);
	}

	@Override
	public Object lookupLink(Name name) throws NamingException {
		return lookup(name);
	}

	@Override
	public NameParser getNameParser(String name) {
		return n -> new CompositeName(n);
	}

	@Override
	public NameParser getNameParser(Name name) {
		return getNameParser(name.toString());
	}

	@Override
	public String composeName(String name, String prefix) {
		return prefix == null || prefix.isEmpty() ? name : prefix + "/" + name;
	}

	@Override
	public Name composeName(Name name, Name prefix) throws NamingException {
		return ((Name) prefix.clone()).addAll(name);
	}

	@Override
	public Object addToEnvironment(String propName, Object propVal) {
		return environment.put(propName, propVal);
	}

	@Override
	public Object removeFromEnvironment(String propName) {
		return environment.remove(propName);
	}

	@Override
	public Hashtable<?, ?> getEnvironment() {
		return new Hashtable<>(environment);
	}

	@Override
	public void close() {
	}

	@Override
	public String getNameInNamespace() {
		return "";
	}

	@Override
	public NamingEnumeration<javax.naming.NameClassPair> list(String name) throws NamingException {
		// Listing is not offered, unlike a full JNDI provider; servedNames gives the names served
		// without a bind.
		throw new OperationNotSupportedException("list");
	}

	@Override
	public NamingEnumeration<javax.naming.NameClassPair> list(Name name) throws NamingException {
		throw new OperationNotSupportedException("list");
	}

	@Override
	public NamingEnumeration<javax.naming.Binding> listBindings(String name) throws NamingException {
		throw new OperationNotSupportedException("listBindings");
	}

	@Override
	public NamingEnumeration<javax.naming.Binding> listBindings(Name name) throws NamingException {
		throw new OperationNotSupportedException("listBindings");
	}

	@Override
	public void destroySubcontext(String name) throws NamingException {
		throw new OperationNotSupportedException("destroySubcontext");
	}

	@Override
	public void destroySubcontext(Name name) throws NamingException {
		throw new OperationNotSupportedException("destroySubcontext");
	}

	@Override
	public Context createSubcontext(String name) throws NamingException {
		// The name space is flat, so slash-separated names are never subcontexts and none can be
		// created.
		throw new OperationNotSupportedException("createSubcontext");
	}

	@Override
	public Context createSubcontext(Name name) throws NamingException {
		throw new OperationNotSupportedException("createSubcontext");
	}
}
