// Stand-in for the host's naming service, inside a servlet container that has a naming service
// of its own (and so ignores the application's jndi.properties): at start-up it binds every name
// the stand-in serves into the container's name space, as a reference resolved by
// HostObjectFactory on lookup. Where the stand-in's own naming is active it does nothing.
package host.naming;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.StringRefAddr;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

public class HostNamingListener implements ServletContextListener {

	/** The stand-in's environment, as its jndi.properties gives it. */
	static final Hashtable<Object, Object> ENVIRONMENT = new Hashtable<>();

	@Override
	public void contextInitialized(ServletContextEvent event) {
		try {
			ENVIRONMENT.putAll(jndiProperties());
			InitialContext ic = new InitialContext();
			try {
				if (HostContext.APP_NAME.equals(ic.lookup("java:app/AppName"))) {
					return;
				}
			} catch (NamingException e) {
				// the container's naming service: bind the names below
			}
			for (String name : new HostContext(ENVIRONMENT).servedNames()) {
				Reference ref = new Reference(Object.class.getName(), new StringRefAddr(HostObjectFactory.NAME, name),
						HostObjectFactory.class.getName(), null);
				bind(ic, name, ref);
			}
		} catch (NamingException | IOException e) {
			throw new IllegalStateException("cannot bind the host's names", e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
	}

	/** Binds the name, creating the intermediate contexts it needs. */
	private static void bind(Context ctx, String name, Object obj) throws NamingException {
		int slash = name.indexOf('/');
		while (slash > 0) {
			String prefix = name.substring(0, slash);
			try {
				ctx.lookup(prefix);
			} catch (NameNotFoundException e) {
				ctx.createSubcontext(prefix);
			}
			slash = name.indexOf('/', slash + 1);
		}
		ctx.rebind(name, obj);
	}

	private static Properties jndiProperties() throws IOException {
		Properties props = new Properties();
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		try (InputStream in = (cl != null ? cl : HostNamingListener.class.getClassLoader()).getResourceAsStream("jndi.properties")) {
			if (in != null) {
				props.load(in);
			}
		}
		return props;
	}
}
