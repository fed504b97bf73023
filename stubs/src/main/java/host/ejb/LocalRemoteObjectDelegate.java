// Stand-in for the host ORB's javax.rmi.PortableRemoteObject implementation: the homes the
// container serves live in this JVM, so narrowing only checks the type, and there is nothing to
// export or connect. Installed by the naming stand-in (host.naming.HostContext) before any
// home is looked up.
package host.ejb;

import java.rmi.Remote;

import javax.rmi.CORBA.PortableRemoteObjectDelegate;

public class LocalRemoteObjectDelegate implements PortableRemoteObjectDelegate {

	/** The system property javax.rmi.PortableRemoteObject reads its implementation from. */
	public static final String PROPERTY = "javax.rmi.CORBA.PortableRemoteObjectClass";

	@Override
	public Object narrow(Object narrowFrom, Class narrowTo) {
		// Just a type check, whereas an ORB's narrow may convert stubs.
		if (narrowFrom == null || narrowTo.isInstance(narrowFrom)) {
			return narrowFrom;
		}
		throw new ClassCastException(narrowFrom.getClass().getName() + " is not a " + narrowTo.getName());
	}

	@Override
	public void exportObject(Remote obj) {
	}

	@Override
	public Remote toStub(Remote obj) {
		return obj;
	}

	@Override
	public void unexportObject(Remote obj) {
	}

	@Override
	public void connect(Remote target, Remote source) {
	}
}
