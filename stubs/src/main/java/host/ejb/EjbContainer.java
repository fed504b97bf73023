// Stand-in for the host's EJB container: reads the application's EJB descriptor
// (META-INF/ejb-jar.xml: session beans with their local home and local interfaces, the bean class
// and, as mapped-name, the JNDI name of the home), and serves each home as a proxy whose create()
// gives a new bean instance behind its local interface. Every business method runs in
// one container transaction on the thread's connection (host.db2.Db2DataSource), joining the
// caller's if one is active: commit on return, roll back after setRollbackOnly() or a system
// exception.
package host.ejb;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.ejb.EJBException;
import javax.ejb.SessionContext;
import javax.ejb.TransactionRolledbackLocalException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import host.db2.Db2DataSource;

public final class EjbContainer {

	public static final String DESCRIPTOR = "META-INF/ejb-jar.xml";

	/** One session bean of the descriptor. */
	static final class BeanDef {
		String ejbName;
		String jndiName;
		String homeInterface;
		String componentInterface;
		String beanClass;
	}

	private static volatile Map<String, BeanDef> definitions;

	private static final Map<String, Object> HOMES = new ConcurrentHashMap<>();

	private EjbContainer() {
	}

	/** The home bound at the JNDI name, or null if the descriptor binds none there. */
	public static Object lookup(String jndiName) throws NamingException {
		BeanDef def = definitions().get(jndiName);
		if (def == null) {
			return null;
		}
		Object home = HOMES.get(jndiName);
		if (home == null) {
			try {
				home = createHome(def);
			} catch (ClassNotFoundException | LinkageError e) {
				NameNotFoundException nnfe = new NameNotFoundException(jndiName + ": cannot load " + def.ejbName);
				nnfe.setRootCause(e);
				throw nnfe;
			}
			Object earlier = HOMES.putIfAbsent(jndiName, home);
			if (earlier != null) {
				home = earlier;
			}
		}
		return home;
	}

	/** The JNDI names of the homes the descriptor declares. */
	public static Set<String> names() throws NamingException {
		return definitions().keySet();
	}

	private static ClassLoader loader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		return cl != null ? cl : EjbContainer.class.getClassLoader();
	}

	private static Map<String, BeanDef> definitions() throws NamingException {
		Map<String, BeanDef> defs = definitions;
		if (defs == null) {
			synchronized (EjbContainer.class) {
				if (definitions == null) {
					definitions = readDescriptors();
				}
				defs = definitions;
			}
		}
		return defs;
	}

	private static Map<String, BeanDef> readDescriptors() throws NamingException {
		Map<String, BeanDef> defs = new HashMap<>();
		try {
			Enumeration<URL> urls = loader().getResources(DESCRIPTOR);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			while (urls.hasMoreElements()) {
				try (InputStream in = urls.nextElement().openStream()) {
					NodeList sessions = dbf.newDocumentBuilder().parse(in).getElementsByTagName("session");
					for (int i = 0; i < sessions.getLength(); i++) {
						Element s = (Element) sessions.item(i);
						BeanDef def = new BeanDef();
						def.ejbName = text(s, "ejb-name");
						def.beanClass = text(s, "ejb-class");
						def.homeInterface = text(s, "local-home");
						def.componentInterface = text(s, "local");
						def.jndiName = text(s, "mapped-name");
						if (def.jndiName == null && def.homeInterface != null) {
							def.jndiName = "local:ejb/ejb/" + def.homeInterface.replace('.', '/');
						}
						// Beans without a local home are skipped, so a remote-only session bean is
						// never served here, unlike a real container.
						if (def.jndiName != null && def.homeInterface != null && def.beanClass != null) {
							defs.put(def.jndiName, def);
						}
					}
				}
			}
		} catch (IOException | javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
			NamingException ne = new NamingException("cannot read " + DESCRIPTOR);
			ne.setRootCause(e);
			throw ne;
		}
		return defs;
	}

	private static String text(Element parent, String tag) {
		NodeList nl = parent.getElementsByTagName(tag);
		if (nl.getLength() == 0) {
			return null;
		}
		String t = nl.item(0).getTextContent();
		return t == null || t.trim().isEmpty() ? null : t.trim();
	}

	private static Object createHome(BeanDef def) throws ClassNotFoundException {
		ClassLoader cl = loader();
		Class<?> homeIf = Class.forName(def.homeInterface, false, cl);
		Class<?> componentIf = def.componentInterface == null ? null : Class.forName(def.componentInterface, false, cl);
		Class<?> beanClass = Class.forName(def.beanClass, false, cl);
		return Proxy.newProxyInstance(homeIf.getClassLoader(), new Class<?>[] { homeIf }, (proxy, m, args) -> {
			String n = m.getName();
			if (n.startsWith("create")) {
				return newInstance(beanClass, componentIf, proxy, args);
			}
			switch (n) {
			// remove on the home does nothing and returns null, whereas the EJB specification has
			// remove(Object) on a session bean's local home throw RemoveException.
			case "remove":
				return null;
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			case "toString":
				return "home of " + def.ejbName;
			default:
				throw new UnsupportedOperationException(n);
			}
		});
	}

	/** A new bean with its session context, ejbCreate called, behind the component interface. */
	private static Object newInstance(Class<?> beanClass, Class<?> componentIf, Object home, Object[] createArgs) throws Throwable {
		Object bean = beanClass.getConstructor().newInstance();
		Map<Method, Method> targets = new ConcurrentHashMap<>();
		Object[] self = new Object[1];
		SessionContext ctx = (SessionContext) Proxy.newProxyInstance(EjbContainer.class.getClassLoader(),
				new Class<?>[] { SessionContext.class }, (proxy, m, args) -> {
					switch (m.getName()) {
					case "setRollbackOnly":
						Db2DataSource.setRollbackOnly();
						return null;
					case "getRollbackOnly":
						return Db2DataSource.getRollbackOnly();
					case "getEJBLocalObject":
						return self[0];
					case "getEJBLocalHome":
						return home;
					case "equals":
						return proxy == args[0];
					case "hashCode":
						return System.identityHashCode(proxy);
					case "toString":
						return "session context of " + beanClass.getName();
					default:
						throw new UnsupportedOperationException(m.getName());
					}
				});
		invokeIfPresent(bean, "setSessionContext", new Class<?>[] { SessionContext.class }, ctx);
		invokeIfPresent(bean, "ejbCreate", types(createArgs), createArgs);
		if (componentIf == null) {
			return bean;
		}
		self[0] = Proxy.newProxyInstance(componentIf.getClassLoader(), new Class<?>[] { componentIf }, (proxy, m, args) -> {
			switch (m.getName()) {
			case "remove":
				if (m.getParameterCount() == 0) {
					// After ejbRemove the proxy still forwards calls to the same bean, whereas a
					// real container makes later calls on a removed session object fail with
					// NoSuchObjectLocalException.
					invokeIfPresent(bean, "ejbRemove", new Class<?>[0]);
					return null;
				}
				break;
			case "isIdentical":
				return proxy == args[0];
			case "getEJBLocalHome":
				return home;
			case "getPrimaryKey":
				throw new EJBException("a session bean has no primary key");
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			case "toString":
				return beanClass.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
			default:
				break;
			}
			Method target = targets.get(m);
			if (target == null) {
				target = beanClass.getMethod(m.getName(), m.getParameterTypes());
				targets.put(m, target);
			}
			return invokeInTransaction(bean, target, args);
		});
		return self[0];
	}

	private static Class<?>[] types(Object[] args) {
		if (args == null) {
			return new Class<?>[0];
		}
		Class<?>[] t = new Class<?>[args.length];
		for (int i = 0; i < args.length; i++) {
			t[i] = args[i] == null ? Object.class : args[i].getClass();
		}
		return t;
	}

	private static void invokeIfPresent(Object bean, String name, Class<?>[] types, Object... args) throws Throwable {
		Method m;
		try {
			m = bean.getClass().getMethod(name, types);
		} catch (NoSuchMethodException e) {
			return;
		}
		try {
			m.invoke(bean, args);
		} catch (InvocationTargetException e) {
			throw e.getCause();
		}
	}

	/**
	 * Runs one business method in the thread's container transaction (started here unless the
	 * caller already runs in one). A runtime exception from the bean marks the transaction for
	 * rollback and reaches the caller as an EJBException, as the container's system exceptions do.
	 */
	static Object invokeInTransaction(Object bean, Method target, Object[] args) throws Throwable {
		// Every business method gets this Required-like handling; transaction attributes in the
		// descriptor are not read, whereas a real container applies them per method.
		boolean owner = !Db2DataSource.inTransaction();
		if (owner) {
			try {
				Db2DataSource.begin();
			} catch (SQLException e) {
				throw new EJBException(e);
			}
		}
		Throwable failure = null;
		Object result = null;
		try {
			result = target.invoke(bean, args);
		} catch (InvocationTargetException e) {
			failure = e.getCause();
			if (failure instanceof RuntimeException || failure instanceof Error) {
				// The bean instance stays in use after a system exception, whereas the EJB
				// specification has the container discard it.
				Db2DataSource.setRollbackOnly();
				if (failure instanceof RuntimeException && !(failure instanceof EJBException)) {
					failure = owner ? new EJBException((Exception) failure)
							: new TransactionRolledbackLocalException(failure.toString(), (Exception) failure);
				}
			}
		} finally {
			if (owner) {
				try {
					Db2DataSource.end();
				} catch (SQLException e) {
					if (failure == null) {
						failure = new TransactionRolledbackLocalException("commit failed", e);
					}
				}
			}
		}
		if (failure != null) {
			throw failure;
		}
		return result;
	}
}
