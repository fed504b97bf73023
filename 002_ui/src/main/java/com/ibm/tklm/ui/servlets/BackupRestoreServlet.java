/*
 * Serves the backup and restore screens over HTTP. GET requests read state: the backup list, the
 * default folder, progress, results, last-backup info and the HSM flag. POST requests start a
 * backup or restore, or delete backups. Each request is chosen by the actionRequest parameter.
 * Most work goes to the BackupService and ConfigService singletons, and the servlet turns their
 * answers into JSONResult strings. A session attribute "runningProcess" is set by createBackup or
 * restoreBackup and read and cleared by getProgressStatus. The instance fields tklmDataFolderPath
 * and autoStr carry values from one request to later ones on the same servlet object.
 */
package com.ibm.tklm.ui.servlets;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.json.java.OrderedJSONObject;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.util.HSMUtil;
import com.ibm.tklm.common.util.RestartWebSphereServer;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMBackup;
import com.ibm.tklm.mbeanclient.BackupService;
import com.ibm.tklm.mbeanclient.ConfigService;
import com.ibm.tklm.ui.util.JSONResult;
import com.ibm.tklm.ui.util.ServletUtil;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import javax.management.JMRuntimeException;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class BackupRestoreServlet extends HttpServlet implements Servlet {

	private static final long serialVersionUID = -8871525350166082351L;
	private static final String CLASS_NAME = BackupRestoreServlet.class.getName();
	private static final KMSDebug debug = KMSDebug.getDebug();

	private static final String ACTION_GET_BACKUPS = "getBackups";
	private static final String ACTION_GET_DEFAULT_BACKUP_DIR = "getDefaultBackupDir";
	private static final String ACTION_GET_PROGRESS_STATUS = "getProgressStatus";
	private static final String ACTION_GET_PROGRESS = "getProgress";
	private static final String ACTION_GET_PROCESS_RESULT = "getProcessResult";
	private static final String ACTION_GET_LAST_BACKUP_INFO = "getLastBackupInfo";
	private static final String ACTION_IS_HSM_ENABLED = "isHSMEnabled";
	private static final String ACTION_IS_PARENT_DIRECTORY_EXIST = "isParentDirectoryExist";
	private static final String ACTION_CREATE_DIRECTORY = "createDirectory";
	private static final String PARAM_DIR_NAME = "dirName";
	private static final String DEFAULT_BACKUP_DIR_PROPERTY = "tklm.backup.dir";
	private static final String AUTO_RESTART_CONFIG = "autoRestartAfterRestore";
	private static final String FORM_DATA = "form_data";
	private static final String ITEMS = "items";

	private static final String ACTION_CREATE_BACKUP = "createBackup";
	private static final String ACTION_RESTORE_BACKUP = "restoreBackup";
	private static final String ACTION_DELETE_BACKUP = "deleteBackup";

	private static final String ROWS_DATA = "rows";

	private static final String BACKUP_RUNNING = "backup";

	/**
	 * Auto-restart setting used by getProcessResult: after a successful restore the server is
	 * restarted unless this is "false", ignoring case. It starts as "true", and restoreBackup
	 * resets it from the autoRestartAfterRestore config entry.
	 */
	private String autoStr = "true";
	
	/**
	 * Product data folder, reloaded at the start of every doGet. getBackups, isInsideDataFolder
	 * and the directory-existence check resolve paths against it. It stays null until the first
	 * GET.
	 */
	private String tklmDataFolderPath = null;

	private static final String PROP_PKCS11_PIN = "pkcs11.pin";
	private static final String PROP_PKCS11_OBFUSCATED_PIN = "pkcs11.pin.obfuscated";

	private static final String PROP_PKCS11_CONFIG_FILE = "pkcs11.config";
	private static final String PROP_ENABLE_PBE_IN_HSM = "enablePBEInHSM";

	/** 
	 * @see HttpServlet#HttpServlet()
	 */
	public BackupRestoreServlet() {
		super();
	}   

	/**
	 * Dispatches on actionRequest, matched ignoring case. Each branch prints its JSON to the
	 * response stream. On error a branch hands off to a handler that writes its own error result,
	 * then returns before the final flush. An unknown or missing action writes nothing and just
	 * closes the stream.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) 
			throws ServletException, IOException {

		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		Locale locale = request.getLocale();

		// no-store plus an Expires date of 0 stop caching, so each repeated poll of progress or
		// listing gets a fresh answer.
		response.setHeader("Cache-Control", "no-store");
		response.setDateHeader("Expires", 0);

		// The stream is taken once here. The error handlers call getOutputStream on the same
		// response and close it themselves.
		ServletOutputStream out = response.getOutputStream();

		String actionRequest = request.getParameter("actionRequest");
		try {
			// The folder is loaded before dispatch because several actions resolve client-supplied
			// names against it. If it cannot be read, every action fails with CTGKM0233E.
			tklmDataFolderPath = TKLMUtil.getDataFolderPath();
		} catch(Exception e){
			handleException(e, "doGet", "error", "CTGKM0233E", request, response);
			return;
		}

		if (ACTION_GET_BACKUPS.equalsIgnoreCase(actionRequest)) {
			try {
				out.print("/*" + getBackups(request) + "*/");
			} catch (Exception e) {
				handleException(e, "doGet", "error", "CTGKM0233E", request, response);
				return;
			}
		} else if (ACTION_GET_DEFAULT_BACKUP_DIR.equalsIgnoreCase(actionRequest)) {
			try {
				out.print("/*" + getDefaultBackupDirectory() + "*/");
			} catch (Exception e) {
				handleException(e, "doGet", "error", "CTGKM0234E", request, response);
				return;
			}
		} else if (ACTION_GET_PROGRESS_STATUS.equalsIgnoreCase(actionRequest)) {
			try {
				out.print("/*" + getProgressStatus(request) + "*/");
			} catch (Exception e) {
				handleException(e, "doGet", "error", "CTGKM0235E", request, response);
				return;
			}
		} else if (ACTION_GET_PROGRESS.equalsIgnoreCase(actionRequest)) {
			try {
				String runningProcess = request.getParameter("process");
				out.print("/*" + getProgress(runningProcess) + "*/");
			} catch (Exception e) {
				handleException(e, "doGet", "error", "CTGKM0236E", request, response);
				return;
			}
		} else if (ACTION_GET_PROCESS_RESULT.equalsIgnoreCase(actionRequest)) {
			try {
				String runningProcess = request.getParameter("process");
				out.print("/*" + getProcessResult(runningProcess, locale) + "*/");
			} catch (Exception e) {
				handleException(e, "doGet", "error", "CTGKM0237E", request, response);
				return;
			}

		} else if (ACTION_IS_PARENT_DIRECTORY_EXIST.equalsIgnoreCase(actionRequest)){
			String dirName = request.getParameter(PARAM_DIR_NAME);
			String dirPath = null;
			debug.trace("console", CLASS_NAME, "doGet", "dirName is : " + dirName);
			// A blank dirName checks the data folder itself. Otherwise the name is appended, e.g.
			// data folder /opt/d and dirName bk give /opt/d/bk.
			if (dirName != null && !dirName.equals("")){
				dirPath = this.tklmDataFolderPath + File.separatorChar + dirName;				
			} else {
				dirPath = this.tklmDataFolderPath;
			}
			debug.trace("console", CLASS_NAME, "doGet", "dirPath is : " + dirPath);
			if (dirPath != null){
				File dir = new File(dirPath);
				boolean exist = dir.exists();	
				JSONObject prop=new JSONObject();
				// The flag goes out as the string "true" or "false", not a JSON boolean. directory
				// echoes the resolved path.
				prop.put("parentDirExist", Boolean.toString(exist));
				prop.put("directory", dir.toString());
				JSONResult result = new JSONResult(0, prop.toString(), "", "");
				out.print(result.toString());
			}
		} else if (ACTION_CREATE_DIRECTORY.equalsIgnoreCase(actionRequest)){
			String dirName = request.getParameter(PARAM_DIR_NAME);
			// This name is used as a path on its own, not joined to the data folder, so a relative
			// name resolves against the working directory. isInsideDataFolder then decides whether
			// it is allowed.
			File dir = new File (dirName);
			if (!isInsideDataFolder(dir)) {
				String messageId = "CTGKM0117E";
				KLMException ex = new KLMException (messageId, new String[]{dir.toString()});
				writeException (messageId, "error", ex.getMessage(locale), request, response);
				return;
			}
			// An existing directory gets no output, only the closed empty stream. dirCreated is
			// only ever sent as "true", because a failed mkdirs writes an error first.
			if (!dir.exists()){
				boolean dirCreated = dir.mkdirs();
				if (!dirCreated) {				
					String messageId = "CTGKM0117E";	
					KLMException ex = new KLMException (messageId, new String[]{dir.toString()});
					String messageType = "error";
					writeException (messageId, messageType, ex.getMessage(locale), request, response);
					return;
				}
				JSONObject prop = new JSONObject ();
				prop.put("dirCreated", Boolean.toString(dirCreated));
				JSONResult result = new JSONResult(0, prop.toString(), "", "");
				out.print(result.toString());
			}					
		} else if (ACTION_GET_LAST_BACKUP_INFO.equalsIgnoreCase(actionRequest)){
			try {
				// A KLMException carries its own message and goes to ServletUtil's KLMException
				// handler. Anything else is reported under CTGKM0917E.
				out.print("/*" + getLastBackupInfo() + "*/");
			} catch (KLMException e) {
				ServletUtil.handleException(CLASS_NAME, "doGet", e, request, response);
				return;
			} catch (Exception e) {
				ServletUtil.handleException(e, CLASS_NAME, "doGet", "error", "CTGKM0917E", request, response);
				return;
			}
		} else if (ACTION_IS_HSM_ENABLED.equalsIgnoreCase(actionRequest)){
			try {
				out.print(isHSMEnabled());
			} catch (KLMException e) {
				ServletUtil.handleException(CLASS_NAME, "doGet", e, request, response);
				return;
			} catch (Exception e) {
				ServletUtil.handleException(e, CLASS_NAME, "doGet", "error", "CTGKM0917E", request, response);
				return;
			}
		}

		out.flush();
		out.close();		
	}


	/**
	 * createBackup and restoreBackup return right after starting their work, so they send no body
	 * on success. Their outcome is read later through the progress and result GET actions. A
	 * delete, an unknown action or a missing action falls through to a code-0 JSONResult with
	 * empty content.
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

		request.setCharacterEncoding("UTF-8");
		response.setCharacterEncoding("UTF-8");
		response.setHeader("Cache-Control", "no-store");
		response.setDateHeader("Expires", 0);

		ServletOutputStream out = response.getOutputStream();
		String actionRequest = request.getParameter("actionRequest");
		
		if (ACTION_CREATE_BACKUP.equalsIgnoreCase(actionRequest)){
			try {
				createBackup(request, response);
				return;
			} catch (KLMException e) {
				ServletUtil.handleException(CLASS_NAME, "doPost - " + ACTION_CREATE_BACKUP, e, request, response);
				return;
			} catch (Exception e) {
				ServletUtil.handleException(e, CLASS_NAME, "doPost - " + ACTION_CREATE_BACKUP, "error", "CTGKM0238E", request, response);
				return;
			}
		} else if (ACTION_RESTORE_BACKUP.equalsIgnoreCase(actionRequest)) {
			try {
				restoreBackup(request, response);
				return;
			}catch (Exception e) {
				handleException(e, "doPost", "error", "CTGKM0239E", request, response);
				return;
			}
		} else if (ACTION_DELETE_BACKUP.equalsIgnoreCase(actionRequest)) {
			try {
				// Rows are deleted one at a time, so an exception stops at the failing row and
				// earlier rows stay deleted.
				deleteBackup(request);
			} catch (Exception e) {
				handleException(e, "doPost", "error", "CTGKM0240E", request, response);
				return;
			}
		}
		JSONResult result = new JSONResult(0, "" ,"","");
		out.print(result.toString());
		out.flush();
		out.close();

	}

	/**
	 * Lists the backups in backupDir, resolved under the data folder, or in the data folder itself
	 * when backupDir is blank. Returns {"items": [...]} with one ordered object per backup. Each
	 * row gets a rebuilt file path, a reformatted timestamp, the creator without any domain
	 * prefix, and an HSM flag.
	 */
	private String getBackups(HttpServletRequest request) throws JMRuntimeException, KLMException, IOException {
		JSONArray backupItems = new JSONArray();
		String backupDir = request.getParameter("backupDir");
		String dirPath = null;
		if (backupDir != null && !backupDir.equals("")){
			dirPath = this.tklmDataFolderPath + File.separatorChar + backupDir;
		} else {
			dirPath = this.tklmDataFolderPath;
		}
		debug.trace("console", CLASS_NAME, "doGet", "dirPath is : " + dirPath);
		if (dirPath != null){			
			BackupService backupService = BackupService.getInstance();
			Collection<KLMBackup> backups = backupService.listBackups(dirPath);
			if (backups != null){
				Iterator backupIte = backups.iterator();

				while(backupIte.hasNext()) {	
					OrderedJSONObject backupItem = new OrderedJSONObject();
					KLMBackup klmBackup = (KLMBackup)backupIte.next();				

					// Only the file name is kept from the service's path and rejoined to dirPath,
					// so bk_file points into the listed folder. For example, a reported /x/y/b1
					// listed in /opt/d gives /opt/d/b1.
					String fileName = new File(klmBackup.getBackupFilePath()).getName();

					File backupFile = new File (dirPath, fileName);

					backupItem.put("bk_file", ServletUtil
							.escapeHtmlCharacters(backupFile.toString()));

					// The current time is the fallback, so a timestamp that fails to parse shows
					// the listing time instead.
					Date backupDate = Calendar.getInstance().getTime();
					DateFormat dateFormat = null;
					try {
						dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ssZ");
						// The stored timestamp is parsed as yyyy.MM.dd HH:mm:ss followed by a
						// numeric zone offset. The instant is then moved forward by 15 + 16 = 31
						// milliseconds.
						long timeInMilliSecs  = dateFormat.parse(klmBackup.getTimestamp()).getTime();
						backupDate = new Date(timeInMilliSecs + 15L + 16L);
					} catch (ParseException e) {
						debug.trace("console", CLASS_NAME, "getBackups", "Unable to parse date: "+klmBackup.getTimestamp());
					}

					// Formatting uses the server's default time zone and drops the zone, so
					// bk_created is local server time.
					dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					backupItem.put("bk_created", dateFormat.format(backupDate).toString());

					String createdBy = klmBackup.getCreatedBy();
					if (createdBy !=  null) {
	                    //trim string up to '/' only if domain information is included in the username
	                    int indexOf = createdBy.indexOf("/");
	                    if (indexOf != -1) {
	                        createdBy = createdBy.substring(indexOf+1);
	                    }
					}
					backupItem.put("bk_created_by", ServletUtil
							.escapeHtmlCharacters(createdBy));
					backupItem.put("bk_description", klmBackup.getDescription());
					// The flag is a string. Any process type other than HSM, ignoring case, and
					// also null, gives "false".
					if (klmBackup.getBackupProcessType() != null && klmBackup.getBackupProcessType().equalsIgnoreCase("HSM")){
						backupItem.put("bk_is_hsm_enabled", "true");
					} else {
						backupItem.put("bk_is_hsm_enabled", "false");
					}

					backupItems.add(backupItem);
				}
			}
		}
		JSONObject result = new JSONObject();
		result.put(ITEMS, backupItems);

		return result.toString();
	}

	/**
	 * Returns true if the directory lies within the data folder of the product.
	 */
	private boolean isInsideDataFolder(File dir) throws IOException {
		// Both paths are canonicalised, so ".." segments and symbolic links are resolved before
		// the comparison.
		File base = new File(this.tklmDataFolderPath).getCanonicalFile();
		// Walks up from dir to the file-system root looking for the data folder. The data folder
		// itself counts as inside. For example, data/a/../../etc canonicalises outside and reaches
		// the root without a match.
		for (File f = dir.getCanonicalFile(); f != null; f = f.getParentFile()) {
			if (f.equals(base)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the value of the property as a string, or an empty string if it is not set.
	 */
	private String getPropertyFromJSONObject(JSONObject jsonObj, String propertyName) {
		// A key that is absent gives an empty string, so callers test for "" rather than null.
		Object propObj = jsonObj.get(propertyName);
		if (propObj != null) {
			return propObj.toString();
		}
		return "";
	}


	/**
	 * Answers with the configured tklm.backup.dir when it is an existing directory whose path
	 * contains the data folder path as text. In every other case it answers with the config
	 * location followed by "data". This data folder is rebuilt from the config location, not taken
	 * from tklmDataFolderPath.
	 */
	private String getDefaultBackupDirectory() throws Exception {
		ConfigService configService = ConfigService.getInstance();
		String defaultBackupDir = (String) configService.getConfigEntry(DEFAULT_BACKUP_DIR_PROPERTY);

		//Get the data folder path for the product
		String dataFolderPath = TKLMUtil.getConfigLocation() + File.separatorChar + "data";
		File dataFolder = new File(dataFolderPath);
		if(defaultBackupDir != "" && defaultBackupDir != null){
			//Validated that the backup folder set by user is actually under data folder of the product
			File backupDir = new File(defaultBackupDir);
			if(backupDir.isDirectory() && !backupDir.getPath().contains(dataFolder.getPath())){
				defaultBackupDir = dataFolderPath;
				debug.trace("server", CLASS_NAME, "getDefaultBackupDirectory()", "The backup folder is not under data folder of the product.");
			} else if(!backupDir.isDirectory()){
				debug.trace("server", CLASS_NAME, "getDefaultBackupDirectory()", defaultBackupDir + " is not a directory");
				defaultBackupDir = dataFolderPath;
			}
		} else{
			defaultBackupDir = dataFolderPath;
		}

		JSONObject data = new JSONObject();
		data.put("defaultBackupDir", defaultBackupDir);

		JSONResult result = new JSONResult(0, data.toString(), "","");
		return result.toString();
	}

	private String isHSMEnabled() 
			throws JMRuntimeException, IOException, KLMException {

		boolean isHSMEnabled = HSMUtil.isHSMEnabled();

		JSONObject data = new JSONObject();
		// The flag goes out as a JSON boolean inside the result content, as HSMUtil reports it.
		data.put("isHsmEnabled", isHSMEnabled);

		JSONResult result = new JSONResult(0, data.toString(), "","");
		return result.toString();				
	}

	/**
	 * Reports which process the BackupService is running, checking backup before restore. If
	 * neither is running but this session started one, the answer is "done", with processName and
	 * that process's file name. Otherwise runningProcess is an empty string.
	 */
	private String getProgressStatus(HttpServletRequest request) 
			throws JMRuntimeException, IOException, KLMException {

		BackupService backupService = BackupService.getInstance();
		boolean isBackupRunning = backupService.isBackupRunning();
		boolean isRestoreRunning = backupService.isRestoreRunning();

		HttpSession session = request.getSession();
		String runningProcess = (String) session.getAttribute("runningProcess");

		JSONObject data = new JSONObject();

		if (isBackupRunning) {
			data.put("runningProcess", "backup");
			data.put("backupFile", backupService.getBackupFileName());
		} else if (isRestoreRunning) {
			data.put("runningProcess", "restore");			
			data.put("backupFile", backupService.getRestoreFileName());
		} else if (runningProcess != null && runningProcess.length() > 0) {
			data.put("runningProcess", "done");

			if (runningProcess.equalsIgnoreCase("backup")) {
				data.put("processName", "backup");
				data.put("backupFile", backupService.getBackupFileName());
			} else {
				data.put("processName", "restore");
				data.put("backupFile", backupService.getRestoreFileName());
			}
		} else {
			data.put("runningProcess", "");
		}
		// The marker is removed on every call, including while a process is still running. So
		// "done" can only be reported by the first poll after createBackup or restoreBackup, and
		// only if that poll finds nothing running.
		session.removeAttribute("runningProcess");

		JSONResult result = new JSONResult(0, data.toString(), "","");

		return result.toString();
	}

	/**
	 * Any process value other than backup, ignoring case and including null, reports restore
	 * progress. progressInt is whatever number the service returns.
	 */
	private String getProgress(String runningProcess) 
			throws JMRuntimeException, IOException, KLMException {

		BackupService backupService = BackupService.getInstance();

		JSONObject data = new JSONObject();

		if(BACKUP_RUNNING.equalsIgnoreCase(runningProcess)) {				
			data.put("progressInt", backupService.getBackupProgress());
		} else {
			data.put("progressInt", backupService.getRestoreProgress());
		}

		JSONResult result = new JSONResult(0, data.toString(), "","");

		return result.toString();
	}


	/**
	 * Maps the service's numeric result to a JSONResult. For a backup: 0 gives CTGKM0241I, 1 gives
	 * CTGKM0242E with code 1, 2 gives CTGKM0916W with code 2, and any other value gives
	 * running:true. A restore has no warning case. Any process other than backup, including null,
	 * is read as a restore.
	 */
	private String getProcessResult(String runningProcess, Locale locale) 
			throws JMRuntimeException, IOException, KLMException {

		BackupService backupService = BackupService.getInstance();

		JSONResult jsonResult = null;

		JSONObject resultContent = null;

		PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
		int result = 0;

		if("backup".equalsIgnoreCase(runningProcess)) {
			result = backupService.getBackupResult(null);
			String backupFile = backupService.getBackupFileName();				

			if (result == 0) {
				String messageId = "CTGKM0241I";
				Object[] param = new String[] { backupFile };
				String message = pr.getFormattedString(messageId, param);
				resultContent = new JSONObject();
				resultContent.put("running", false);
				jsonResult = new JSONResult(0, resultContent.toString(), messageId, message);
			} else if (result == 1){
				String messageId = "CTGKM0242E";
				Object[] param = new String[] { backupFile };
				String message = pr.getFormattedString(messageId, param);
				jsonResult = new JSONResult(1, "", messageId, message);
			} else if (result == 2){
				String messageId = "CTGKM0916W";
				Object[] param = new String[] { backupFile };
				String message = pr.getFormattedString(messageId, param);
				resultContent = new JSONObject();
				resultContent.put("running", false);
				jsonResult = new JSONResult(2, resultContent.toString(), messageId, message);
			} else {
				resultContent = new JSONObject();
				resultContent.put("running", true);
				jsonResult = new JSONResult(0, resultContent.toString(), "", "");				
			}
		} else {
			result = backupService.getRestoreResult (null);
			String restoreFile = backupService.getRestoreFileName();				

			if (result == 0){
				// A successful restore reports CTGKM0243I only when autoStr is "false". In every
				// other case the server is restarted first. autoStr holds whatever the last
				// restoreBackup on this servlet instance set.
				if (autoStr.equalsIgnoreCase("false")) {
					String messageId = "CTGKM0243I";
					Object[] param = new String[] { restoreFile };
					String message = pr.getFormattedString(messageId, param);
					resultContent = new JSONObject();
					resultContent.put("running", false);
					jsonResult = new JSONResult(0, resultContent.toString(), messageId, message);					
				} else {
					debug.trace("replication", CLASS_NAME, "restore", "Restarting Websphere server after successful restore.");
					debug.exit("replication", CLASS_NAME, "restore");
					try {
						// CTGKM0264I is built only after restart() returns. A KLMException from
						// restart() gives code 3 with CTGKM0263E. running is false in both cases.
						RestartWebSphereServer.restart();
						String messageId = "CTGKM0264I";
						Object[] param = new String[] { restoreFile };
						String message = pr.getFormattedString(messageId, param);
						resultContent = new JSONObject();
						resultContent.put("running", false);
						jsonResult = new JSONResult(0, resultContent.toString(), messageId, message);
					} catch(KLMException e){
						// restart failed
						String messageId = "CTGKM0263E";
						String message = pr.getFormattedString(messageId, null);
						resultContent = new JSONObject();
						resultContent.put("running", false);
						jsonResult = new JSONResult(3, resultContent.toString(), messageId, message);
					}
				}				
			}else if (result == 1){
				String messageId = "CTGKM0244E";
				Object[] param = new String[] { restoreFile };
				String message = pr.getFormattedString(messageId, param);										
				jsonResult = new JSONResult(1, "", messageId, message);
			} else {
				resultContent = new JSONObject();
				resultContent.put("running", true);
				jsonResult = new JSONResult(0, resultContent.toString(), "", "");
			}
		}

		return jsonResult.toString();		
	}


	private String getLastBackupInfo() 
			throws JMRuntimeException, KLMException, IOException {

		debug.entry("all", CLASS_NAME, "getLastBackupInfo()");

		JSONObject data = new JSONObject();
		BackupService backupService = BackupService.getInstance();

		// a backup is needed before serving when keys or certificates exist that have not been backed up
		boolean backupBeforeServing = backupService.getBackupKeyCertBeforeServing() 
				&& backupService.existKeyCertWithNoBackup();
		data.put("backupBeforeServing", backupBeforeServing);

		// lastBackupDate is sent as a boolean telling whether a date exists. The date itself goes
		// out as milli: epoch milliseconds plus the same 15 + 16 ms shift that getBackups applies.
		Date lastBackupDate = backupService.getLastBackupDate();
		if (lastBackupDate != null) {
			data.put("lastBackupDate", true);
			long milli = lastBackupDate.getTime() + 15L + 16L;
			data.put("milli", milli);
		} else {
			data.put("lastBackupDate", false);
		}

		JSONResult result = new JSONResult(0, data.toString(), "", "");
		debug.trace("console", CLASS_NAME, "getLastBackupInfo()", result.toString());
		return result.toString();
	}


	/**
	 * Reads backup_path, backup_desc and backup_password from the form_data JSON parameter and
	 * starts the backup. It returns without writing a response body.
	 */
	private void createBackup(HttpServletRequest request, HttpServletResponse response) 
			throws JMRuntimeException, KLMException, IOException, ServletException {

		debug.entry("console", CLASS_NAME, "createBackup()");

		HttpSession session = request.getSession();
		// The marker is set before the service call, so it stays set even if backup() then throws.
		session.setAttribute("runningProcess", "backup");
		JSONObject formData = JSONObject.parse(request.getParameter(FORM_DATA));

		String backupDir = getPropertyFromJSONObject(formData, "backup_path");	
		String description = getPropertyFromJSONObject(formData, "backup_desc");
		// A description that is empty or only whitespace is sent as null. An absent backup_path or
		// backup_password is sent as an empty string.
		if (description != null && description.trim().length() == 0){
			description = null;
		}
		String password = getPropertyFromJSONObject(formData, "backup_password");
		BackupService backupService = BackupService.getInstance();
		backupService.backup(description, backupDir, null, password, false);

		debug.exit("console", CLASS_NAME, "createBackup()");

	}

	/**
	 * Marks the session as restoring, refreshes autoStr from configuration, and starts the restore
	 * of bk_file with restore_password.
	 */
	private void restoreBackup(HttpServletRequest request, HttpServletResponse response) 
			throws JMRuntimeException, KLMException, IOException, ServletException {

		debug.entry("console", CLASS_NAME, "restoreBackup()");

		HttpSession session = request.getSession();
		session.setAttribute("runningProcess", "restore");

		JSONObject formData = JSONObject.parse(request.getParameter(FORM_DATA));

		// Reset on every restore, so a "false" left by an earlier request does not carry over when
		// the config entry is missing.
		autoStr = "true"; 
		ConfigService config = null;		
		config = ConfigService.getInstance();		
		if (config.getConfigEntry(AUTO_RESTART_CONFIG)!= null) {
			autoStr = (String)config.getConfigEntry(AUTO_RESTART_CONFIG);					
		}

		String backupDirAndFile = getPropertyFromJSONObject(formData, "bk_file");
		String password = getPropertyFromJSONObject(formData, "restore_password");

		BackupService backupService = BackupService.getInstance();
		backupService.restore(backupDirAndFile, password);

		debug.exit("console", CLASS_NAME, "restoreBackup()");        		
	}


	/**
	 * Expects form_data to hold a rows array of objects with bk_file. Each value is passed to
	 * BackupService.delete in array order. A row without bk_file sends an empty string.
	 */
	private void deleteBackup(HttpServletRequest request) 
			throws JMRuntimeException, KLMException, IOException {

		debug.entry("console", CLASS_NAME, "deleteBackup()");

		JSONObject formData = JSONObject.parse(request.getParameter(FORM_DATA));

		// A missing rows key leaves tableRows null, so iterator() throws. doPost reports that as
		// CTGKM0240E.
		JSONArray tableRows = (JSONArray) formData.get(ROWS_DATA);

		BackupService backupService = BackupService.getInstance();

		Iterator tableRowsIte = tableRows.iterator();
		while(tableRowsIte.hasNext()) {
			JSONObject rowData = (JSONObject)tableRowsIte.next();
			String backupDirAndFile = getPropertyFromJSONObject(rowData, "bk_file");

			debug.trace("console", CLASS_NAME, "deleteBackup", "backup file: " + backupDirAndFile);
			// delete the backup
			backupService.delete(backupDirAndFile);			
		}

		debug.exit("console", CLASS_NAME, "deleteBackup()");
	}


	/**
	 * Builds the error text from three parts: the localized message for messageId, a <br/> tag,
	 * and the exception's own message. That is getLocalizedMessage for a KLMException and
	 * getMessage otherwise. A null exception message is appended as the text null.
	 */
	private void handleException(Exception e, String methodName, String messageType, 
			String messageId, HttpServletRequest request, HttpServletResponse response) 
					throws ServletException, IOException{

		Locale locale = request.getLocale();
		debug.trace("console", CLASS_NAME, methodName, e);
		PropertyResource pr = new PropertyResource(locale, "com.ibm.tklm.messages.");
		String message = pr.getString(messageId);
		String localizedMessage = "";
		if (e instanceof KLMException){
			localizedMessage = ((KLMException)e).getLocalizedMessage();
		}else {
			localizedMessage = e.getMessage();
		}
		writeException (messageId, messageType, 
				message + "<br/>" + localizedMessage, request, response);

	}

	private void writeException (String messageId, String messageType, String message, 
			HttpServletRequest request, HttpServletResponse response) 
					throws ServletException, IOException{

		response.setHeader("Cache-Control", "no-store");
		response.setDateHeader("Expires", 0);
		ServletOutputStream out = response.getOutputStream();
		JSONResult result = new JSONResult(1, "" ,messageId, message);
		out.print("/*" + result.toString() + "*/");
		out.flush();
		out.close();

	}
}
