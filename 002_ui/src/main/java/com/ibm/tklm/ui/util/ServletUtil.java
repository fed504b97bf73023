/*
 * Turns server-side errors into a JSON reply for the browser. Both handleException variants log
 * the failure, build a message in the request locale and pass it to writeException. writeException
 * wraps a JSONResult in comment markers and closes the response stream, so it can run only once
 * per response. The remaining helpers read a JSON property as text and replace HTML-special
 * characters in a string.
 */
package com.ibm.tklm.ui.util;

import com.ibm.json.java.JSONObject;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;

import java.util.Locale;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/*
 * This class provides methods to process user request.
 */
public class ServletUtil {

	public static final String ACTION_REQUEST = "actionRequest";
	public static final String TEMPLATE = "template";
	public static final String FILE_NAME = "fileName";
	public static final String FORM_DATA = "form_data";
	public static final String DEVICE_TYPE = "deviceType";
	public static final String DEVICE_TYPE_VERSION = "deviceTypeVersion";
	public static final String DEVICE_FAMILY = "deviceFamily";
	public static final String DEVICE_FAMILY_ID = "deviceFamilyId";
	public static final String DEVICE_ID = "deviceId";
	public static final String DEVICE_TYPE_NAME = "deviceTypeName";

	private static final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * This method handles an error and write its result back, using the
	 * localized message for the given message id.
	 * 
	 * @param e
	 * @param className
	 * @param methodName
	 * @param messageType
	 * @param messageId
	 * @param request
	 * @param response
	 */
	public static void handleException(Exception e, String className,
	    String methodName, String messageType, String messageId, HttpServletRequest request,
	    HttpServletResponse response) {

		Locale locale = request.getLocale();
		debug.trace("console", className, methodName, e);
		debug.trace("console", className, "handleException", e.toString());

		// The text is looked up by messageId in resources under the com.ibm.tklm.messages. prefix,
		// using the requester's locale.
		PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
		String message = pr.getString(messageId);

		String localizedMessage = "";
		if (e instanceof Exception) {
		}

		writeException(messageId, messageType, message + "<br/>" + localizedMessage, request,
				response);
	}

	/**
	 * This method handles an error and write its result back according to the
	 * KLMException passed.
	 * 
	 * @param className
	 * @param methodName
	 * @param klmEx
	 *            KLMException for the error
	 * @param request
	 * @param response
	 */
	public static void handleException(String className,
	    String methodName, KLMException klmEx, HttpServletRequest request,
	    HttpServletResponse response) {

		Locale locale = request.getLocale();
		debug.trace("console", className,methodName, klmEx);
		debug.trace("console", className, "handleException", klmEx.toString());

		String message = klmEx.getMessage(locale);
		Throwable cause = klmEx.getCause();
		// Only one level of cause is examined: a KLMException cause adds its own localized message
		// on a new HTML line, and deeper causes are ignored.
		if (cause instanceof KLMException) {
			message += "<br/>" + ((KLMException) cause).getMessage(locale);
		}
		String messageid = klmEx.getMessageID();

		// Ids ending in W are reported as warnings under their own id. Any other id, for example
		// one ending in E, is reported as an error under the generic CTGKM0570E id, with that
		// generic message appended.
		if (messageid.endsWith("W"))
			ServletUtil.writeException(klmEx.getMessageID(), "warning", message, request, response);
		else {
			KLMException generic = new KLMException("CTGKM0570E");
			message += "<br/>" + generic.getMessage(locale);

			ServletUtil.writeException(generic.getMessageID(), "error", message, request, response);
		}
	}

	/**
	 * This method write error or warning result back.
	 * 
	 * @param messageId
	 * @param messageType
	 * @param message
	 * @param request
	 * @param response
	 */
	public static void writeException(String messageId, String messageType,
	    String message, HttpServletRequest request,
	    HttpServletResponse response) {
		try {
			// These headers stop caches from keeping the reply, and an Expires date of 0 marks it
			// as already expired.
			response.setHeader("Cache-Control", "no-store");
			response.setDateHeader("Expires", 0);
			ServletOutputStream out = response.getOutputStream();
			// Only the exact string "error" yields the failure code, and any other type becomes
			// the warning code; a null type throws here and is only traced.
			int jsonMessageType = (messageType.equals("error")) ? JSONResult.RESULT_CODE_FAILURE
			    : JSONResult.RESULT_CODE_WARNING;
			JSONResult result = new JSONResult(jsonMessageType, "", messageId, message);
			out.print("/*" + result.toString() + "*/");
			debug.trace("console", "ServletUtil", "writeException", result.toString());
			out.flush();
			out.close();
		} catch (Exception e) {
			debug.trace("console", "ServletUtil", "writeException", e.toString());
		}
	}

	/**
	 * Returns the value's toString form, or an empty string when the property is absent or maps to
	 * null.
	 */
	public static String getPropertyFromJSONObject(JSONObject jsonObj, String propertyName) {
		Object propObj = jsonObj.get(propertyName);
		if (propObj != null) {
			return propObj.toString();
		}
		return "";
	}

	/**
	 * Builds the result one character at a time, so a<b c becomes a&lt;b&nbsp;c; single quotes
	 * pass through unchanged and null input returns null.
	 */
	public static String escapeHtmlCharacters(String value) {
		String escapedCharacter = "";
		char tmpChar = ' ';

		if (value == null) {
			return null;
		}

		for (int i = 0; i < value.length(); i++) {
			tmpChar = value.charAt(i);
			switch (tmpChar) {
			case '<':
				escapedCharacter += "&lt;";
				break;

			case '>':
				escapedCharacter += "&gt;";
				break;

			case '&':
				escapedCharacter += "&amp;";
				break;

			case '\"':
				escapedCharacter += "&quot;";
				break;
			case ' ':
				escapedCharacter += "&nbsp;";
				break;

			default:
				escapedCharacter += tmpChar;
				break;
			}
		}
		return escapedCharacter;
	}
}
