// Stand-in for the host's naming service: the InitialContextFactory named in jndi.properties.
// Every context it gives is a view of one JVM-wide name space (HostContext).
package host.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

public class HostContextFactory implements InitialContextFactory {

	@Override
	public Context getInitialContext(Hashtable<?, ?> environment) {
		return new HostContext(environment);
	}
}
