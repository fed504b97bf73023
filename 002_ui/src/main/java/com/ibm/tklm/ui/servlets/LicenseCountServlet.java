package com.ibm.tklm.ui.servlets;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.OEMVendorProperties;
import com.ibm.tklm.common.vobjects.KLMLicenseInfo;
import com.ibm.tklm.mbeanclient.ConfigService;
import com.ibm.tklm.ui.util.JSONResult;

import java.io.IOException;
import java.util.Collection;
import java.util.Locale;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LicenseCountServlet extends HttpServlet implements Servlet {
	private static final long serialVersionUID = 2384214821231066680L;

	private static final String CLASS_NAME = LicenseCountServlet.class.getName();
	private static final KMSDebug debug = KMSDebug.getDebug();
	
	private static final String ITEMS = "items";
	
	private static final String ACTION_GET_LICENSE_COUNT = "getLicenseCount";
	private static final String ACTION_GET_LICENSE_STATUS = "getLicenseStatus";
	
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Cache-Control", "no-store");
		response.setDateHeader("Expires", 0);

		ServletOutputStream out = response.getOutputStream();

		String actionRequest = request.getParameter("actionRequest");
		if (ACTION_GET_LICENSE_COUNT.equalsIgnoreCase(actionRequest)) {
			try {
				out.print("/*" + getLicenseCount() + "*/");
			} catch (Exception e) {
				handleException(e, "doGet", "error", "CTGKM1934E", request, response);
				return;
			}
		} else if (ACTION_GET_LICENSE_STATUS.equalsIgnoreCase(actionRequest)) {
			try {
				out.print("/*" + getLicenseStatus() + "*/");
			} catch (Exception e) {
				handleException(e, "doGet", "error", "CTGKM1934E", request, response);
				return;
			}
		}

		out.flush();
		out.close();
	}

	private String getLicenseCount() throws KLMException {
		debug.entry("all", CLASS_NAME, "getLicenseCount()");

		// Gather license counts
		JSONArray licenseInfos = new JSONArray();
		
		ConfigService configService = ConfigService.getInstance();
		Collection<KLMLicenseInfo> licenses = configService.countLicense(null);

		for (KLMLicenseInfo license : licenses) {
			OrderedJSONObject item = new OrderedJSONObject();
			item.put("type", license.getDeviceGroupName());
			
			// true if exceeded
			item.put("status", license.getNumberOfDevices() > license.getNumberOfLicenses()); 
			item.put("purchased", license.getNumberOfLicenses());
			item.put("in_use", license.getNumberOfDevices());
			
			licenseInfos.add(item);
		}

		JSONObject result = new JSONObject();
		result.put(ITEMS, licenseInfos);

		debug.exit("console", CLASS_NAME, "getLicenseCount()");
		
		return result.toString();
	}

	private String getLicenseStatus() throws KLMException {
		debug.entry("console", CLASS_NAME, "getLicenseStatus()");

		JSONObject data = new JSONObject();
		
		boolean enabled = OEMVendorProperties.isLicenseEnabled();
		// When licensing is disabled, countLicense is not called and limitExceeded is left out
		// instead of being set to false.
		data.put("isEnabled", enabled);
		if (enabled) {
			// Gather license counts
			ConfigService configService = ConfigService.getInstance();
			Collection<KLMLicenseInfo> licenses = configService.countLicense(null);
	
			boolean exceeded = false;
			// Stops at the first group over its limit; an empty collection leaves limitExceeded
			// false.
			for (KLMLicenseInfo license : licenses) {
				if (license.getNumberOfDevices() > license.getNumberOfLicenses()) {
					exceeded = true;
					break;
				}
			}
			data.put("limitExceeded", exceeded);
		}
		
		JSONResult result = new JSONResult(0, data.toString(), "", "");
		debug.trace("console", CLASS_NAME, "getLicenseStatus()", result.toString());

		return result.toString();
	}
	
	/**
	 * Joins the catalog text for messageId with the exception's own message, separated by an HTML
	 * line break. The message is localized through KLMException.getMessage(locale) when the
	 * exception is of that type. Another exception with no message shows the text null after the
	 * break.
	 */
	private void handleException(Exception e, String methodName, String messageType, String messageId, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		Locale locale = request.getLocale();
		
		debug.trace("console", CLASS_NAME, methodName, e);
		
		PropertyResource pr = new PropertyResource(locale,
				"com.ibm.tklm.messages.");
		String message = pr.getString(messageId);
		String localizedMessage = "";
		if (e instanceof KLMException) {
			localizedMessage = ((KLMException)e).getMessage(locale);
		} else {
			localizedMessage = e.getMessage();
		}
	
		writeException(messageId, messageType, message +"<br/>"+ localizedMessage, request, response);
	}
	
	private void writeException(String messageId, String messageType, String message, HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {
		response.setHeader("Cache-Control", "no-store");
		response.setDateHeader("Expires", 0);

		ServletOutputStream out = response.getOutputStream();

		JSONResult result = new JSONResult(1, "", messageId, message);
		
		out.print("/*" + result.toString() + "*/");
		out.flush();
		out.close();
	}
}
