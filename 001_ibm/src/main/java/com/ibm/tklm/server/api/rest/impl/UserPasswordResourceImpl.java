/*
 * Changes the logged-in user's password by connecting as that user to the local application
 * server's SOAP admin connector and running its changeMyPassword command. The connector port is
 * read from the server index XML under the WAS_HOME profile, falling back to 8880 when no SOAP
 * endpoint entry is found. Failures from the command result, the connector or the command
 * framework are all rethrown as KLMException carrying a message for the caller.
 */
package com.ibm.tklm.server.api.rest.impl;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.websphere.management.AdminClient;
import com.ibm.websphere.management.AdminClientFactory;
import com.ibm.websphere.management.cmdframework.AdminCommand;
import com.ibm.websphere.management.cmdframework.CommandException;
import com.ibm.websphere.management.cmdframework.CommandMgr;
import com.ibm.websphere.management.cmdframework.CommandMgrInitException;
import com.ibm.websphere.management.cmdframework.CommandNotFoundException;
import com.ibm.websphere.management.cmdframework.CommandResult;
import com.ibm.websphere.management.exception.ConnectorException;
import com.ibm.websphere.wim.exception.PasswordCheckFailedException;
import com.ibm.websphere.wim.exception.WIMApplicationException;

import java.io.File;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class UserPasswordResourceImpl {
	private final String CLASS_NAME = this.getClass().getCanonicalName();
	protected KMSDebug debug = KMSDebug.getDebug();
	
	/**
	 * Name of the environment variable holding the server install directory, used to locate
	 * serverindex.xml.
	 */
	public static final String WAS_HOME = "WAS_HOME";
	
	/**
	 * Updates current logged in user password with the input params
	 * 
	 * @param currentUserPw user current password
	 * @param newUserPw new password
	 * @param reenterNewUserPw Reenter new password
	 * 
	 */

	public void updatePassword(KLMUserSession session, String currentUserPw,
			String newUserPw, String reenterNewUserPw)throws KLMException {
		final String METHOD_NAME = "updatePassword";
		debug.entry("server", CLASS_NAME, METHOD_NAME);
		String port = null;;
		String host = "localhost";
		String user = session.getUsername();
        // The path is fixed to the KLMProfile profile, SKLMCell cell and SKLMNode node below that
        // directory.
        String WorkingDir = System.getenv(WAS_HOME) +"/profiles/KLMProfile/config/cells/SKLMCell/nodes/SKLMNode/";
        String fileName = "serverindex.xml";
        WorkingDir.replace("\\","/");
        String filePath =  WorkingDir+ fileName;
        // The port lookup happens before connecting; if the file cannot be read or parsed,
        // getSOAPPort throws KLMException and no password change is attempted.
        port = getSOAPPort(filePath);//Dynamic port   
		
		Properties config = new Properties();
		config.put("host", host);
		config.put("port", port);
		config.put("type","SOAP");
		config.put("username", user);
		// The current password is both the SOAP login credential and the command's oldPassword, so
		// a wrong current password can fail during connection or command setup rather than in the
		// command result.
		config.put("password",currentUserPw);
		
			try{
				AdminClient soapClient = AdminClientFactory.createAdminClient(config);
				CommandMgr cmdMgr = CommandMgr.getCommandMgr(soapClient); 

				AdminCommand cmd = cmdMgr.createCommand("changeMyPassword");    
				cmd.setParameter("oldPassword",currentUserPw);    
				cmd.setParameter("newPassword", newUserPw);    
				cmd.setParameter("confirmNewPassword", reenterNewUserPw);    

				// The outcome is read from the command result; an unsuccessful result is mapped to
				// KLMException below, with the type of its exception deciding the message.
				cmd.execute();    
				CommandResult result = cmd.getCommandResult();
				// An unsuccessful result whose exception is neither WIMApplicationException nor
				// PasswordCheckFailedException is reported as a generic KLMException.
				if (result.isSuccessful()) {    
					debug.exit("server", CLASS_NAME, METHOD_NAME);
				}  
				else {
					Throwable t = result.getException();
					if(t instanceof WIMApplicationException){
						WIMApplicationException e = (WIMApplicationException) t;
						String msg = e.getMessage();
						// A CWWIM5500E failure, where the new and confirmation values differ, is
						// replaced by a fixed message naming the two password fields.
						if(msg.contains("CWWIM5500E")){
							WIMApplicationException e1 = new WIMApplicationException("CWWIM5500E  The values for {0} and {1} do not match.", new Object[] {"newUserPasword", "confirmNewUserPassword"});
							throw new KLMException(e1.getMessage(), false);
						}else {
							throw new KLMException(msg, false);
						}	
					}
					else if(t instanceof PasswordCheckFailedException){
						PasswordCheckFailedException e = (PasswordCheckFailedException) t;
						throw new KLMException(e.getMessage(), false);
					}
					else {
						throw new KLMException(t != null ? t.getMessage() : "changeMyPassword failed", false);
					}
				}
			}catch (ConnectorException ce) {
				debug.exit("server", CLASS_NAME, METHOD_NAME);
				throw new KLMException(ce.getMessage(), false);
			} catch (CommandMgrInitException e) {
				debug.exit("server", CLASS_NAME, METHOD_NAME);
				throw new KLMException(e.getMessage(), false);
			} catch (CommandNotFoundException e) {
				debug.exit("server", CLASS_NAME, METHOD_NAME);
				throw new KLMException(e.getMessage(), false);
			} catch (CommandException e) {
				debug.exit("server", CLASS_NAME, METHOD_NAME);
			
				// If the framework denies getCommandMetaInfo (ADMN0022E), the failure is reported
				// as a password match failure for the quoted user name; any other cause's message
				// is passed through as is.
				String authIssue = e.getCause().getMessage();
				if(authIssue.contains("ADMN0022E: Access is denied for the getCommandMetaInfo")){
					PasswordCheckFailedException e1 = new PasswordCheckFailedException("CWWIM4513E  The password match failed for the {0} principal name.", new Object[] {"'"+user+"'"});
				    throw new KLMException(e1.getMessage(), false);
				}else{
					throw new KLMException(e.getCause().getMessage(), false);
				}
			} 
	}
	
	/**
	 * Parses the XML at filePath and walks the specialEndpoints elements. For the first whose
	 * endPointName equals SOAP_CONNECTOR_ADDRESS, ignoring case, it returns the port attribute of
	 * its first endPoint child. Without a match the default 8880 is returned; any parse, IO or
	 * XPath error becomes a KLMException.
	 */
	private String getSOAPPort(String filePath) throws KLMException {
		String portValue = "8880";
		try{ 
			String searchText ="SOAP_CONNECTOR_ADDRESS";
			String endpointNameAttr = "endPointName";
			String portAttr = "port";
			String endpointTagName = "endPoint";

			String expression = "/ServerIndex/serverEntries/specialEndpoints";
			File inputFile = new File(filePath);

			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Entity references are left unexpanded, in line with the external entity restrictions
			// set above.
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(inputFile);
			doc.getDocumentElement().normalize();
			XPath xPath = XPathFactory.newInstance().newXPath();
			NodeList nodeList = (NodeList) xPath.compile(expression).evaluate(doc, XPathConstants.NODESET);
	        String endPointNamevalue = null;
			for (int i = 0; i < nodeList.getLength(); i++) {
				Node nNode = nodeList.item(i);

				// Only element nodes carry the endPointName attribute; getAttribute returns an
				// empty string when the attribute is absent, which never matches the search text.
				if (nNode.getNodeType() == Node.ELEMENT_NODE) {
					Element eElement = (Element) nNode;
					endPointNamevalue = eElement.getAttribute(endpointNameAttr);
					if(endPointNamevalue.equalsIgnoreCase(searchText )){
						Element e2 = (Element) eElement.getElementsByTagName(endpointTagName).item(0);
						portValue = e2.getAttribute(portAttr);
						return portValue;
					}
				}
			}
		}catch (Exception e) {
			throw new KLMException(e.getMessage(), false);
		}
		return portValue.trim();
	}
	
	
}
