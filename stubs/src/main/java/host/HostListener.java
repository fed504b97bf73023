/*
 * Stand-in for the host program's start-up: the application server registered the vendor's
 * JCA/JSSE providers (IBMJCE, IBMJCEFIPS, IBMJSSE2) in its JVM before any application ran. This
 * listener, named first in web.xml, does the same for the web application.
 */
package host;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import com.ibm.crypto.provider.IBMJCE;

public class HostListener implements ServletContextListener {

	public void contextInitialized(ServletContextEvent sce) {
		IBMJCE.install();
	}

	public void contextDestroyed(ServletContextEvent sce) {
	}
}
