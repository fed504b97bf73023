/*
 * Gives the UI servlet tests a running back end and a way to call a servlet without a container.
 * startServer copies the project's config tree into target/test-config and points tklm.config.root
 * at it. It then starts the MBeans through MBeansServlet.init and sets the administrator as
 * caller, all before any call. call builds proxy request and response objects, invokes doGet or
 * doPost by reflection, and parses the written body as JSON.
 */
package com.ibm.tklm.ui.servlets;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.json.java.JSONObject;
import com.ibm.tklm.server.mbeans.MBeansServlet;
import com.ibm.ws.security.core.ContextManagerImpl;
import com.ibm.ws.security.registry.FileRegistry;

/**
 * Runs the console servlets as the server does: a copy of config/ as the config root, the MBeans
 * registered by MBeansServlet, the administrator as the caller; requests and responses are fakes.
 */
final class ServletFakes {

	private ServletFakes() {
	}

	static void startServer() throws Exception {
		// Both paths are relative to the working directory, so the config directory must sit one
		// level above it.
		Path from = new File("../config").toPath();
		Path root = new File("target/test-config").toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = root.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else if (!p.toString().contains(File.separator + "db" + File.separator)) {
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		System.setProperty("tklm.config.root", root.toAbsolutePath().toString());
		// The init parameter map is empty, so every getInitParameter on this config returns null.
		new MBeansServlet().init((ServletConfig) fake(ServletConfig.class, new HashMap<String, String>(), null));
		ContextManagerImpl.setCallerSubject(FileRegistry.createSubject("SKLMAdmin"));
	}

	/** The reply of a GET (post false) or POST, without its comment wrapper if any, parsed. */
	static JSONObject call(HttpServlet servlet, boolean post, Map<String, String> params) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		HttpServletRequest req = (HttpServletRequest) fake(HttpServletRequest.class, params, null);
		HttpServletResponse resp = (HttpServletResponse) fake(HttpServletResponse.class, null, body);
		// getDeclaredMethod finds only a doGet or doPost declared on the servlet's own class, not
		// one inherited; these protected methods are reachable because this class shares the
		// servlets' package.
		servlet.getClass().getDeclaredMethod(post ? "doPost" : "doGet", HttpServletRequest.class, HttpServletResponse.class)
				.invoke(servlet, req, resp);
		String s = body.toString("UTF-8");
		return JSONObject.parse(s.startsWith("/*") ? s.substring(2, s.length() - 2) : s);
	}

	/**
	 * One handler serves all three faked interfaces: the params map answers parameter lookups, the
	 * body stream collects output, and any other method returns false, 0 or null depending on its
	 * return type.
	 */
	private static Object fake(Class<?> type, final Map<String, String> params, final ByteArrayOutputStream body) {
		return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
			switch (m.getName()) {
			case "getParameter":
			case "getInitParameter":
				return params.get(args[0]);
			case "getLocale":
				return Locale.ENGLISH;
			case "getOutputStream":
				return new ServletOutputStream() {
					public void write(int b) {
						body.write(b);
					}

					public boolean isReady() {
						return true;
					}

					public void setWriteListener(WriteListener l) {
					}
				};
			default:
				// Primitive boolean and int returns get false and 0, since a null for a primitive
				// return type would throw.
				return m.getReturnType() == boolean.class ? Boolean.FALSE : m.getReturnType() == int.class ? 0 : null;
			}
		});
	}
}
