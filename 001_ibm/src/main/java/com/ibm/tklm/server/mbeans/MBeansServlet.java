/*
 * At servlet start, activates a fixed list of MBeans with the application server's MBean factory,
 * each backed by a runtime collaborator class that is loaded by name. At shutdown, it deactivates
 * them and stops a cleanup thread through reflection, and on GET it reports each bean's status as
 * an HTML table. The static mBeanDefs table drives all three paths, and each entry derives its ID,
 * descriptor and implementation class from one base name. Every failure is printed and then passed
 * over, so one bean's failure never stops the loop over the others.
 */
package com.ibm.tklm.server.mbeans;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.websphere.management.AdminServiceFactory;
import com.ibm.websphere.management.MBeanFactory;
import com.ibm.websphere.management.RuntimeCollaborator;
import com.ibm.websphere.management.exception.AdminException;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import javax.management.InstanceNotFoundException;
import javax.management.ObjectName;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MBeansServlet extends HttpServlet {

	private static final long serialVersionUID = 222170442363584305L;

	/**
	 * Derives every name for one bean from its base name. For example, "InfoServiceMBean" gives
	 * the ID "InfoServiceMBeanId", the descriptor "InfoServiceMBean.xml" and the class
	 * com.ibm.tklm.server.mbeans.impl.InfoServiceMBeanImpl.
	 */
	private static class MBeanDef {

		private String mbeanName;

		MBeanDef(String mbeanName) {
			this.mbeanName = mbeanName;
		}

		public String getMBeanName() {
			return mbeanName;
		}

		/**
		 * This is the ID that findMBean looks up in isActive and destroy. It matches the ID
		 * constant in each MBean interface, such as "PendingAutoServiceMBeanId".
		 */
		public String getMBeanID() {
			return mbeanName + "Id";
		}

		public String getMBeanDescr() {
			return mbeanName + ".xml";
		}

		/**
		 * The class is loaded by getInstance during init, so a bean whose class cannot be found is
		 * reported and skipped rather than failing init.
		 */
		public String getMBeanImplClass() {

			return "com.ibm.tklm.server.mbeans.impl." + mbeanName + "Impl";
		}

		public String toString() {
			return "MBean " + getMBeanName() + "\n MBean ID: " + getMBeanID()
					+ "\n MBean Descriptor: " + getMBeanDescr()
					+ "\n collaborator: " + getMBeanImplClass();
		}

	}

	/**
	 * The order of this array fixes the order of activation, deactivation and status rows. A new
	 * bean needs an entry here plus an Impl class and a descriptor named by the MBeanDef rules.
	 */
	private static final MBeanDef[] mBeanDefs = {
			new MBeanDef("ConfigServiceMBean"),
			new MBeanDef("ReplicationConfigServiceMBean"),
			new MBeanDef("DeviceServiceMBean"),
			new MBeanDef("TemplateServiceMBean"),
			new MBeanDef("KeyCertManagementMBean"),
			new MBeanDef("KeyStoreServiceMBean"),
			new MBeanDef("GroupServiceMBean"),
			new MBeanDef("BackupServiceMBean"),
			new MBeanDef("TaskSchedulerServiceMBean"),
			new MBeanDef("KeyServerServiceMBean"),
			new MBeanDef("AuthorizationServiceMBean"),
			new MBeanDef("MachineIdentityServiceMBean"),
			new MBeanDef("PendingAutoServiceMBean"),
			new MBeanDef("InfoServiceMBean"),
			new MBeanDef("KMIPServiceMBean"),
			new MBeanDef("ReplicationServiceMBean") };

	@Override
	public void init(ServletConfig config) throws ServletException {
		System.out.println("TKLM MBeansServlet init");
		super.init(config);
		// If the factory cannot be obtained, getMBeanFactory has already printed the error, and
		// init then activates nothing but still completes normally.
		MBeanFactory mbfactory = getMBeanFactory();
		if (mbfactory != null) {
			for (MBeanDef mbeanDef : mBeanDefs) {
				System.out.println("TKLM MBeansServlet, initializing "
						+ mbeanDef.toString());
				String beanName = mbeanDef.getMBeanName();
				// Beans the factory already finds by ID are left as they are and only reported, so
				// a restart of this servlet does not activate them a second time.
				if (!isActive(mbeanDef, mbfactory))
					try {
						// The implementation class must be a RuntimeCollaborator; if it is not,
						// the ClassCastException falls to the last catch and is reported like any
						// other failure.
						RuntimeCollaborator beanImpl = (RuntimeCollaborator) getInstance(mbeanDef
								.getMBeanImplClass());
						mbfactory.activateMBean(beanName, beanImpl,
								mbeanDef.getMBeanID(), mbeanDef.getMBeanDescr());
						System.out.println("MBean " + beanName + " activated");
					} catch (AdminException e) {
						System.out.println("MBean " + beanName
								+ " activation failed: " + e.toString());
					} catch (KLMException e) {
						// getInstance wraps every loading error in KLMException, so the cause is
						// what separates a missing class from one that was found but could not be
						// instantiated.
						if (e.getCause() instanceof ClassNotFoundException) {
							System.out
									.println("MBean "
											+ beanName
											+ " Implementation class not found: "
											+ mbeanDef.getMBeanImplClass());
						} else {
							System.out.println("MBean " + beanName
									+ " activation failed: " + e.toString());
						}
					} catch (Exception e) {
						System.out.println("MBean " + beanName
								+ " activation failed: " + e.toString());
					}
				else
					System.out.println("MBean " + beanName
							+ " already activated");
			}
		}
	}

	/**
	 * Returns null instead of throwing, and prints the error, so every caller must test the result
	 * for null.
	 */
	private MBeanFactory getMBeanFactory() {
		MBeanFactory mbfactory = null;
		try {
			mbfactory = AdminServiceFactory.getMBeanFactory();
		} catch (Exception e) {
			System.out
					.println("Error obtaining WAS Admin Service MBean Factory: "
							+ e.getMessage());
		}
		return mbfactory;
	}

	/**
	 * A bean counts as active when findMBean returns a name. The InstanceNotFoundException for an
	 * unknown ID also means not active.
	 */
	private boolean isActive(MBeanDef mbeanDef, MBeanFactory mbfactory) {
		try {
			ObjectName runtimeMBeanObjs = mbfactory
					.findMBean(mbeanDef.getMBeanID());
			return runtimeMBeanObjs != null;
		} catch (InstanceNotFoundException ie) {
			return false;

		}
	}

	@Override
	public void destroy() {
		MBeanFactory mbfactory = getMBeanFactory();
		if (mbfactory != null) {
			// Each bean is deactivated on its own: one that is not found is skipped silently, an
			// AdminException is printed, and the loop goes on to the next bean.
			for (MBeanDef mbeanDef : mBeanDefs) {
				String beanName = mbeanDef.getMBeanName();
				String beanID = mbeanDef.getMBeanID();
				try {
					ObjectName mBeanObjs;

					mBeanObjs = mbfactory.findMBean(beanID);
					mbfactory.deactivateMBean(mBeanObjs);
				} catch (InstanceNotFoundException e) {

				} catch (AdminException e) {

					System.out.println("Exception destroying MBean " + beanName
							+ ": " + e.getMessage());
				}
			}
		}

		// Because CleanUpCache is reached by name and reflection, a missing class or missing
		// stopThread method only prints a message, and shutdown still reaches super.destroy().
		Class classObj = null;
		try {
			classObj = Class
					.forName("com.ibm.tklm.server.api.spi.impl.CleanUpCache");
		} catch (ClassNotFoundException ex) {
			System.out.println("Cannot find CleanUpCach class: " + ex);
		}
		if (classObj != null) {
			Method stopThread= null;
			try{
				stopThread = classObj.getMethod("stopThread", null);
			} catch (Exception ex) {
				System.out.println("Exception getting stopThread method " + ex);
			} 
			if (stopThread != null) {
				try {
					stopThread.invoke(classObj, null);
				} catch (Exception ex) {
					System.out.println("Exception invoking stopThread method "
							+ ex);
				}
			}
		}

		super.destroy();
	}

	/**
	 * Loads the class by name and calls its no-argument constructor. A failure in either step,
	 * including a missing class, is thrown as a KLMException whose cause is the original
	 * exception, which init then inspects.
	 */
	private static Object getInstance(String providerClass)
			throws KLMException {
		Class classObj = null;
		Object obj = null;

		try {
			classObj = Class.forName(providerClass);
			obj = null;
		} catch (Exception e) {
			throw new KLMException(e);
		}
		try {
			obj = classObj.newInstance();
		} catch (Exception e) {
			throw new KLMException(e);
		}

		return obj;
	}

	public void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {

	}

	/**
	 * Looks up the factory again on each request and queries every bean, so the page shows status
	 * at request time. It writes one row per entry in mBeanDefs order, marked "Active" or "Not
	 * Active", or an error paragraph when there is no factory.
	 */
	public void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		try {
			resp.setContentType("text/html");
			PrintWriter out = resp.getWriter();
			// Build and return html response
			out.println("<html>");
			out
					.println("<style type=\"text/css\"><!--"
							+ "");
			out.println("body      {  font-family: Tahoma, Helvetica, sans-serif; text-decoration: none; background-color: #9bb0c4 }");
			out.println("code      {  color: white }");
			out.println("--></style>");
			out.println("<body>");
			out.println("<B>TKLM MBeans status</B>");
			out.println("<hr>");
			MBeanFactory mbfactory = getMBeanFactory();
			if (mbfactory != null) {
				out

						.println("<table class=\"header\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">");
				out.print("<th>");
				out.print("<td>Bean name</td>");
				out.print("<td>Status</td>");
				out.println("</th>");
				for (MBeanDef mbeanDef : mBeanDefs) {
					String beanName = mbeanDef.getMBeanName();
					boolean isActive = isActive(mbeanDef, mbfactory);
					out.print("<tr>");
					out.print("<td>" + beanName + "</td>");
					out.print("<td>" + (isActive ? "Active" : "Not Active")
							+ "</td>");
					out.println("</tr>");
				}
				out.println("</table>");
			} else {
				out.println("<P><B>Error obtaining WAS Admin Service MBean Factory</B></P>");

			}
			out.println("</body>");
			out.println("</html>");
			out.flush();
		} catch (IOException e) {
			throw e;
		}
	}

}
