package com.ibm.tklm.ui.servlets;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.ui.util.FileComparator;
import com.ibm.tklm.ui.util.JSONResult;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Collections;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class FileBrowseControllerServlet
 */
public class FileBrowseControllerServlet extends HttpServlet implements Servlet 
{

	private static final long serialVersionUID = 6148634685306970696L;

	private static final String CLASS_NAME = FileBrowseControllerServlet.class.getName();

	private static final KMSDebug debug = KMSDebug.getDebug();

	private static final String ACTION_CREATE_DIRECTORY = "createDirectory";

	private static final String PARAM_FOLDER_NAME = "folderName";

	private static final String BROWSE_RESTRICTED = "browse.restricted";

	/**
	 * Static and shared by all instances; it starts true and is turned off only when the
	 * configured value equals "false" ignoring case, so a missing setting keeps browsing
	 * restricted.
	 */
	private static boolean browseRestrict = true;

	private static final String BROWSE_ROOT_LOC = "browse.root.dir";

	/**
	 * Set in init; when the configured directory is unset or is not an existing directory, it
	 * becomes the config location plus a "data" subfolder. Refused or restricted listings show
	 * only this value.
	 */
	private static String browseRootLoc = null;

	/**
	 * Overwritten on every listing request in doGet before the directory path is built from it; if
	 * the lookup throws, the previous value stays, which is null before the first successful
	 * lookup.
	 */
	private String tklmDataFolderPath = null;

	/*
	 * @see HttpServlet#HttpServlet()
	 */
	public FileBrowseControllerServlet() 
	{
		super();
	}

	@Override
	public void init(ServletConfig config) throws ServletException
	{
		super.init(config);

		try {
			Config sklmconfig = Config.getInstance();
			String browseRestrictStr = (String) sklmconfig.get(BROWSE_RESTRICTED);
			browseRootLoc = (String) sklmconfig.get(BROWSE_ROOT_LOC);
			File browseLoc = null;
			if (browseRootLoc != null) {
				browseLoc = new File(browseRootLoc);
			}
			// Covers both the unset case and a configured path that is missing or names a plain
			// file; either way the default data location replaces it.
			if (browseRootLoc == null || (browseLoc != null && !browseLoc.isDirectory())) {
				browseRootLoc = TKLMUtil.getConfigLocation() + File.separatorChar + "data"; 
			}
			debug.trace("klmapi", CLASS_NAME, "browseRestrictStr is " + browseRestrictStr, "");
			debug.trace("klmapi", CLASS_NAME, "browseRootLoc is " + browseRootLoc, "");

			if (browseRestrictStr != null && browseRestrictStr.equalsIgnoreCase("false")) {
				browseRestrict = false;
			}
		} catch (Exception e) {
			// Any failure while reading the configuration is only traced, so the servlet still
			// starts with whatever values were set before the failure.
			debug.trace("klmapi", CLASS_NAME, "message :" + e.getMessage(), e);
		}
	}

	/*
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		try {
			request.setCharacterEncoding("UTF-8");
			response.setCharacterEncoding("UTF-8");

			// no-store and an Expires of 0 keep browsers and proxies from reusing an old listing
			// after the folder changes.
			response.setHeader("Cache-Control", "no-store");
			response.setDateHeader("Expires", 0);

			ServletOutputStream out = response.getOutputStream();

			String actionRequest = request.getParameter("actionRequest");
			debug.trace("klmapi", CLASS_NAME, "actionRequest is " + actionRequest, "");
			// The action match ignores case; every other value, including none, falls through to a
			// listing.
			if (ACTION_CREATE_DIRECTORY.equalsIgnoreCase(actionRequest)) {
				out.print("/*" + createDirectory(request) + "*/");
			} else {
				String pathContext = request.getParameter("path");
				String type = request.getParameter("type");
				debug.trace("console", CLASS_NAME, "doGet", "pathContext is : " + pathContext);
				debug.trace("console", CLASS_NAME, "doGet", "type is : " + type);
				try {
					tklmDataFolderPath = TKLMUtil.getDataFolderPath();
				} catch (Exception e) {
					debug.trace("console", CLASS_NAME, "doGet", e.getMessage());
				}
				String dirPath = null;
				// An absent or empty path lists the data folder itself; otherwise the path is
				// appended below it. For example, data folder /srv/data and path keys/backup give
				// /srv/data/keys/backup where the separator is '/'.
				if (pathContext == null || (pathContext != null && pathContext.isEmpty())) {
					dirPath = tklmDataFolderPath;
				} else {
					dirPath = tklmDataFolderPath + File.separatorChar + pathContext;
				}
				pathContext = dirPath;
				debug.trace("console", CLASS_NAME, "doGet", "dirPath is : " + dirPath);
				// Only the exact, case-sensitive type "rootDrives" selects the drive list;
				// "folder", any other value or none go to getFileSystem.
				if (type != null && type.equals("rootDrives")) {
					out.print("/*" + getRootDrives(pathContext) + "*/");
				} else {
					out.print("/*" + getFileSystem(type, pathContext) + "*/");
				}
			}
			out.flush();
			out.close();
		} catch (Exception e) {
			debug.trace("console", CLASS_NAME, "doGet", e);
			throw new ServletException(e);
		}
	}

	/*
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Both methods share one handler, so the parameters may arrive in the query string or as
		// form fields.
		doGet(request, response);
	}

	/**
	 * Returns JSONResult text: code 0 with the property text {"dirCreated":"true"} on success,
	 * otherwise code 1 with a message id and a message localized to the request's locale.
	 */
	private String createDirectory(HttpServletRequest request) {
		String fileName = request.getParameter(PARAM_FOLDER_NAME);
		File file = new File(fileName);
		boolean dirCreated = false;
		JSONResult result = null;

		boolean isInDataFolder = false;
		try {
			// The folder name is used as given; if the containment check throws, the request is
			// refused the same way as a path outside the data folder.
			isInDataFolder = TKLMUtil.isFileWithinDataFolderPath(file);
		} catch (Exception e) {
			debug.trace("console", CLASS_NAME, "createDirectory", e.getMessage(), e);
			isInDataFolder = false;
		}
		if (!isInDataFolder) {
			String messageId = "CTGKM0117E";
			KLMException ex = new KLMException(messageId, new String[] {file.toString()});
			String message = ex.getMessage(request.getLocale());
			result = new JSONResult(1, "", messageId, message);
			return result.toString();
		}

		if (!file.exists()) {
			// mkdir creates only the last path element, so a name whose parent does not exist
			// fails here and gets CTGKM0117E.
			dirCreated = file.mkdir();
			if (!dirCreated) {
				String messageId = "CTGKM0117E";
				KLMException ex = new KLMException(messageId, new String[] {file.toString()});
				String message = ex.getMessage(request.getLocale());
				result = new JSONResult(1, "", messageId, message);
			} else {
				JSONObject prop = new JSONObject();
				prop.put("dirCreated", Boolean.toString(dirCreated));
				result = new JSONResult(0, prop.toString(), "", "");
			}
		} else {
			// A name that already exists, whether a directory or a file, is reported with
			// CTGKM0118E and nothing is changed.
			String messageId = "CTGKM0118E";
			KLMException ex = new KLMException(messageId);
			String message = ex.getMessage(request.getLocale());
			result = new JSONResult(1, "", messageId, message);
		}
		return result.toString();
	}
	
	/**
	 * Builds a {label, items} object of drive names. When browsing is restricted, the only item is
	 * the configured root location; if building that throws, the code falls through to the
	 * unrestricted listing below.
	 */
	private String getRootDrives(String rootPath)
	{
		debug.entry("console", "FileBrowseControllerServlet", "getRootDrives()");
		if (browseRestrict) {
			try {
				JSONObject result = new JSONObject();
				JSONArray fileItems = new JSONArray();

				result.put("label", "name");
				JSONObject file = new JSONObject();
				file.put("name", browseRootLoc);
				fileItems.add(file);
				result.put("items", fileItems);
				return result.toString();
			} catch (Exception e) {
				e.printStackTrace();
				debug.trace("console", CLASS_NAME, "getRootDrives", e.getMessage(), e);
			}
		}
		File[] files = File.listRoots();
		JSONObject result = new JSONObject();
		JSONArray fileItems = new JSONArray();
		String contextPath = "";
		result.put("label", "name");
		JSONObject file = new JSONObject();
		// The resolved data folder path goes first, and any filesystem root equal to it is left
		// out below so it is not listed twice.
		if (rootPath != null) {
			contextPath = rootPath;
			file.put("name", rootPath);
			fileItems.add(file);
			debug.trace("console", CLASS_NAME, "getRootDrives", "Added file items in rootdrives");
		}
		String fileSeperator = System.getProperty("file.separator");
		for (int i = 0; i < files.length; i++) {
			file = new JSONObject();
			// Roots whose text is "A:\\" are never listed.
			if (!files[i].toString().equals("A:\\")) {
				// With '/' as separator the comparison with the context path is case-sensitive; on
				// other systems it ignores case, so a context of C:\ also drops a root printed as
				// c:\.
				if ("/".equals(fileSeperator) && !files[i].toString().equals(contextPath)) {
					file.put("name", files[i].toString());
					fileItems.add(file);
				} else if (!files[i].toString().equalsIgnoreCase(contextPath)) {
					file.put("name", files[i].toString());
					fileItems.add(file);
				}
			}

		}
		result.put("items", fileItems);
		debug.trace("console", CLASS_NAME, "getRootDrives", result.toString());
		debug.exit("console", "FileBrowseControllerServlet", "getRootDrives()");
		return result.toString();
	}

	/*
	 * @param String rootPath
	 * @return String
	 */
	private String getFileSystem(String type, String rootPath)
	{
		debug.entry("console", "FileBrowseControllerServlet", "getFileSystem()");

		// From doGet, the path is empty only when the data folder path is empty and no path was
		// sent; with restriction on, the caller then gets just the root location.
		if (rootPath.isEmpty() && browseRestrict) {
			try {
				JSONObject result = new JSONObject();
		    JSONArray fileItems = new JSONArray();
		      
				result.put("label", "name");
				JSONObject file = new JSONObject();
				file.put("name", browseRootLoc);
				fileItems.add(file);
				result.put("items", fileItems);
				return result.toString();
			} catch (Exception e) {
				e.printStackTrace();
				debug.trace("console", CLASS_NAME, "getFileSystem", e.getMessage(), e);
			}
	    }

		File dir = new File(rootPath);
		
		boolean isRootPathInDataFolder = false;
		
		try
		{
			// An exception from the containment check counts as outside the data folder.
			isRootPathInDataFolder = TKLMUtil.isFileWithinDataFolderPath(dir);
		}
		catch(Exception ioe)
		{
			ioe.printStackTrace();

			debug.trace("console", CLASS_NAME, "getFileSystem", ioe.getMessage(), ioe);
			isRootPathInDataFolder = false;
		}
		// A refused path gets the same single-item answer as the restricted case, not an error.
		if(isRootPathInDataFolder == false)
		{
			JSONObject result = new JSONObject();
			JSONArray fileItems = new JSONArray();
      
			result.put("label", "name");
			JSONObject file = new JSONObject();
			file.put("name", browseRootLoc);
			fileItems.add(file);
			result.put("items", fileItems);
			return result.toString();
		}
		
    JSONObject result = new JSONObject();
    JSONArray dirItems = new JSONArray();
    JSONArray fileItems = new JSONArray();

    FileFilter dirFilter = new FileFilter() {
      @Override
      public boolean accept(File file)
      {
        // Lists visible subdirectories only; used when the type is "folder".
        return !file.isHidden() && file.isDirectory();
      }
    };

    FileFilter fileFilter = new FileFilter() {
      @Override
      public boolean accept(File file)
      {
        // Keeps every non-hidden entry except regular files whose names start with a dot; a
        // dot-named directory that is not hidden still passes.
        if (!file.isHidden()) {
          if (file.isFile() && file.getName().startsWith(".")) {
            return false;
          }
          return true;
        }
          return false;
      }
    };

		result.put("label", "name");
		File[] files = null;
		if (type != null && type.equalsIgnoreCase("folder")) {
			files = dir.listFiles(dirFilter);
		} else {
			files = dir.listFiles(fileFilter);
		}
		// listFiles returns null when the path is not a directory or cannot be read, which leaves
		// the items array empty.
		if (files != null) {
			for (int i=0; i < files.length; i++) {
				File fileName = files[i];
				JSONObject file = new JSONObject();  
				file.put("name", fileName.getName());
				if (fileName.isDirectory()) {
					file.put("type", "folder");
					JSONArray children = null;
					// Children use the same filter as the top level, so a folder-only request
					// shows only subfolders one level down.
					if (type != null && type.equalsIgnoreCase("folder")) {
						children = getChildren(fileName, dirFilter);
					} else {
						children = getChildren(fileName, fileFilter);
					}
					// The children key is added only when the list is non-empty, so clients must
					// treat its absence as having no visible entries.
					if (children.size() > 0) {
						file.put("children", children);
					}
					dirItems.add(file);
				} else {
					file.put("type", "file");
					fileItems.add(file);
				}
			}
		}
		// Each group is sorted with FileComparator, then the files are appended after the folders,
		// so every folder precedes every file.
		Collections.sort(fileItems, new FileComparator());
		Collections.sort(dirItems, new FileComparator());
		dirItems.addAll(fileItems);
		result.put("items", dirItems);

		debug.trace("console", CLASS_NAME, "getFileSystem", result.toString());
		debug.exit("console", "FileBrowseControllerServlet", "getFileSystem()");

		return result.toString();
	}

	/**
	 * Lists one level of dir with the given filter and returns folders, then files, each group
	 * sorted. It does not recurse, so grandchildren never appear and nested entries have no
	 * children key.
	 */
	private JSONArray getChildren(File dir, FileFilter filter)
	{
		JSONArray dirItems = new JSONArray();
		JSONArray fileItems = new JSONArray();
		File[] files = dir.listFiles(filter);
		if (files != null) {
			for (int j=0; j < files.length; j++) {
				File fileName = files[j];
				JSONObject file = new JSONObject();
				file.put("name", fileName.getName());
				if (fileName.isDirectory()) {
					file.put("type", "folder");
					dirItems.add(file);
				} else {
					file.put("type", "file");
					fileItems.add(file);
				}
			}
		}
		Collections.sort(fileItems, new FileComparator());
		Collections.sort(dirItems, new FileComparator());
		dirItems.addAll(fileItems);
		return dirItems;
	}
}
