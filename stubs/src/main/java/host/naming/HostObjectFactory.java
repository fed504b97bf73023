// Stand-in for the host's naming service, inside a servlet container that has a naming service
// of its own: the references HostNamingListener binds there resolve through this factory to the
// objects the stand-in serves (HostContext), created on first lookup.
package host.naming;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.RefAddr;
import javax.naming.Reference;
import javax.naming.spi.ObjectFactory;

public class HostObjectFactory implements ObjectFactory {

	/** Address type holding the name the reference stands for. */
	public static final String NAME = "host-name";

	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws Exception {
		if (!(obj instanceof Reference)) {
			return null;
		}
		RefAddr addr = ((Reference) obj).get(NAME);
		if (addr == null) {
			return null;
		}
		Hashtable<Object, Object> env = new Hashtable<>(HostNamingListener.ENVIRONMENT);
		if (environment != null) {
			env.putAll(environment);
		}
		return new HostContext(env).lookup((String) addr.getContent());
	}
}
