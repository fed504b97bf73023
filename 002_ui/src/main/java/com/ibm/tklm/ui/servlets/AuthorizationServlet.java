package com.ibm.tklm.ui.servlets;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMDeviceType;
import com.ibm.tklm.common.vobjects.KLMPermission;
import com.ibm.tklm.mbeanclient.AuthorizationService;
import com.ibm.tklm.ui.util.JSONResult;
import com.ibm.tklm.ui.util.ServletUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthorizationServlet extends HttpServlet implements
		Servlet {

	private static final long serialVersionUID = 5101477637079121872L;

	private final static String CLASS_NAME = AuthorizationServlet.class
			.getName();
	private static final KMSDebug debug = KMSDebug.getDebug();

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		request.getLocale();
		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");

		request.getSession();

		// no-store together with an Expires of 0 stops clients from reusing an old reply.
		response.setHeader("Cache-Control", "no-store");
		response.setDateHeader("Expires", 0);

		ServletOutputStream out = response.getOutputStream();
		String actionRequest = request.getParameter("actionRequest");

		// the requested action is dispatched to the public method of that name
		Class[] types = new Class[] { HttpServletRequest.class,
				HttpServletResponse.class };
		try {
			// getMethod finds only public methods with exactly these two parameter types. An
			// unknown name throws NoSuchMethodException and a missing parameter throws
			// NullPointerException; both fall into the generic catch and are only traced.
			Method actionMethod = AuthorizationServlet.class.getMethod(
					actionRequest, types);

			Object[] arglist = new Object[] { request, response };
			Object retobj = actionMethod.invoke(this, arglist);

			out.print("/*" + (String) retobj + "*/");

			out.flush();
			out.close();

		} catch (InvocationTargetException e) {
			// Exceptions thrown inside the action arrive wrapped. Only a KLMException cause is
			// reported to the client through ServletUtil.
			Throwable target = e.getTargetException();
			if (target instanceof KLMException) {
				ServletUtil.handleException(CLASS_NAME, "doGet",
						(KLMException) target, request, response);
			}
		} catch (Exception e) {
			debug.trace("console", CLASS_NAME, "doGet", e.toString());
		}

	}

	protected void doPost(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

	}

	public String getPermissions(HttpServletRequest request,
			HttpServletResponse response) throws KLMException {
		JSONObject permObj = new JSONObject();
		JSONArray deviceTypePerms = new JSONArray();
		JSONObject generalPerms = new JSONObject();
		AuthorizationService authService = AuthorizationService.getInstance();
		// A null collection still produces both sections, just empty.
		Collection permissions = authService.getPermissions();
		if (permissions != null) {
			Iterator itr = permissions.iterator();
			while (itr.hasNext()) {
				KLMPermission perm = (KLMPermission) itr.next();
				KLMDeviceType deviceType = perm.getDeviceType();
				if (deviceType != null) {
					// device type permission
					JSONObject deviceTypePerm = new JSONObject();
					deviceTypePerm.put("deviceType", deviceType.getName());
					JSONObject deviceTypeActions = new JSONObject();

					// Each action string is both key and value, so actions ["a","b"] become
					// {"a":"a","b":"b"}, a set that can be looked up by name.
					String[] actions = perm.getActionAsString(perm.getAction());
					for (int i = 0; i < actions.length; i++) {
						deviceTypeActions.put(actions[i], actions[i]);
					}
					deviceTypePerm.put("actions", deviceTypeActions);
					deviceTypePerms.add(deviceTypePerm);
				} else {
					// general permission
					String action = perm.getActionAsString(perm.getAction())[0];
					generalPerms.put(action, action);
				}

			}
		}
		// The result shape is
		// {"deviceTypePermissions":{"items":[...]},"generalPermissions":{...}}.
		JSONObject deviceTypeItems = new JSONObject();
		deviceTypeItems.put("items", deviceTypePerms);
		permObj.put("deviceTypePermissions", deviceTypeItems);
		permObj.put("generalPermissions", generalPerms);

		// The JSON text goes into a JSONResult, and its toString is the value doGet writes.
		JSONResult result = new JSONResult(0, permObj.toString(), "", "");

		return result.toString();
	}

}
