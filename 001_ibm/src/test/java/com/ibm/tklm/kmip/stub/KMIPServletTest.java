/*
 * Starts the KMIP servlet with class names for its SSL server, stub, dispatcher, adapter and
 * service placed in the system properties. It then destroys the servlet and checks that the SSL
 * server's shutdown ran. The SSL server class is Listener, whose only effect is to set the static
 * shutDown flag.
 */
package com.ibm.tklm.kmip.stub;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.ibm.tklm.kmip.KMIPDispatcherInterface;
import com.ibm.tklm.kmip.util.ContextProperties;
import com.ibm.tklm.kmip.util.SystemProperties;

class KMIPServletTest {

	/**
	 * The flag is static so the test can read it without a reference to the Listener the servlet
	 * uses; it is never reset, so it stays true after the first destroy in the JVM.
	 */
	static boolean shutDown;

	/** The SSL server the servlet started is shut down with the servlet. */
	@Test
	void destroyShutsSslServerDown() throws Exception {
		if (System.getProperty("tklm.config.root") == null) {
			System.setProperty("tklm.config.root", new File("target/test-config").getAbsolutePath());
		}
		ContextProperties props = new ContextProperties();
		props.setProperty("KMIPSSLServer", Listener.class.getName());
		props.setProperty("KMIPStub", KMIPStub.class.getName());
		props.setProperty("KMIPDispatcher", "com.ibm.tklm.kmip.kmipadapter.KMIPv11Dispatcher");
		props.setProperty("KLMAdapter", "com.ibm.tklm.kmip.adapter.KLMAdapter");
		props.setProperty("KMIPService", "com.ibm.tklm.kmip.adapter.KMIPService");
		// The properties are in place before the servlet is created and initialised.
		SystemProperties.setProperties(props);
		KMIPServlet servlet = new KMIPServlet();
		servlet.init();

		servlet.destroy();

		assertTrue(shutDown);
	}

	/** A listener that only notes its shutdown. */
	public static class Listener implements KMIPSSLServer {
		/**
		 * Apart from shutdown, each method here either does nothing or returns null.
		 */
		public void init(Properties props) {
		}

		public void run() {
		}

		public void shutdown() {
			shutDown = true;
		}

		public void setDispatcher(KMIPDispatcherInterface dispatcher) {
		}

		public KMIPDispatcherInterface getDispatcher() {
			return null;
		}

		public void setEncoderClass(Class<?> encoderClass) {
		}

		public Class<?> getEncoderClass() {
			return null;
		}

		public void setDecoderClass(Class<?> decoderClass) {
		}

		public Class<?> getDecoderClass() {
			return null;
		}
	}
}
