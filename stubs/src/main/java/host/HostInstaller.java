/*
 * Stand-in for the host product's installer. On a new installation the installer created the
 * server's key store and its empty trust store before the server first ran; the server reads their
 * names from its config and has no screen of its own for them. On a start whose config names no key
 * store yet, this listener (after the database check in web.xml) does the same through the server's
 * own KeyStoreService, as the server identity: the JCEKS key store "defaultKeyStore" in the key
 * store folder, with a random password that the server keeps, and the trust store file that
 * com.ibm.tklm.server.api.TrustStore opens. The stubs module cannot see the server's classes, so
 * they are reached by name.
 */
package host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.PrivilegedExceptionAction;
import java.security.SecureRandom;
import java.util.Base64;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import com.ibm.ws.security.core.ContextManagerFactory;

public class HostInstaller implements ServletContextListener {

	static final String KEY_STORE_NAME = "defaultKeyStore";

	public void contextInitialized(ServletContextEvent sce) {
		try {
			Object config = Class.forName("com.ibm.tklm.common.config.Config").getMethod("getInstance").invoke(null);
			if (config.getClass().getMethod("get", String.class).invoke(config, "config.keystore.name") != null) {
				return;
			}
			String dir = (String) Class.forName("com.ibm.tklm.common.util.EncryptionManager").getMethod("getKeystoreDir").invoke(null);
			new File(dir).mkdirs();
			File trustStore = new File(dir, "tklmTruststore.jceks");
			if (!trustStore.exists()) {
				char[] trustPassword = (char[]) Class.forName("com.ibm.tklm.common.keystore.TrustStore").getMethod("getPassword").invoke(null);
				KeyStore ks = KeyStore.getInstance("JCEKS");
				ks.load(null, null);
				try (OutputStream out = new FileOutputStream(trustStore)) {
					ks.store(out, trustPassword);
				}
			}
			byte[] random = new byte[18];
			new SecureRandom().nextBytes(random);
			char[] password = Base64.getEncoder().encodeToString(random).toCharArray();
			String path = new File(dir, KEY_STORE_NAME + ".jceks").getPath();
			ContextManagerFactory.getInstance().runAsSystem((PrivilegedExceptionAction<Object>) () -> {
				Object service = Class.forName("com.ibm.tklm.server.api.ServiceFactory").getMethod("getKeyStoreService").invoke(null);
				for (java.lang.reflect.Method m : service.getClass().getMethods()) {
					if (m.getName().equals("addKeyStore") && m.getParameterCount() == 6) {
						return m.invoke(service, null, path, "jceks", password, KEY_STORE_NAME, null);
					}
				}
				throw new NoSuchMethodException("addKeyStore");
			});
		} catch (Exception e) {
			throw new IllegalStateException("cannot create the server's key store", e);
		}
	}

	public void contextDestroyed(ServletContextEvent sce) {
	}
}
