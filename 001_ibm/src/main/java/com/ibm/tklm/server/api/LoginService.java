package com.ibm.tklm.server.api;

import com.ibm.websphere.wim.client.LocalServiceProvider;
import com.ibm.websphere.wim.exception.PasswordCheckFailedException;
import com.ibm.websphere.wim.util.PasswordUtil;
import com.ibm.websphere.wim.util.SDOHelper;

import commonj.sdo.DataObject;

/**
 * The LoginService class implements the methods to authenticate a user
 *
 */
public class LoginService {	
    /**
	 * Authenticate a user by logging in through the local VMM service provider.
	 * @param userName     	The user name of the proposed authenticated user 
	 * @param password	  	The password of the proposed authenticated user 
	 * @return 				True if the user is authenticated
	 */
    public boolean authenticateUser(String userName, String password) 
    {
		try 
        {
			// A null passed to the provider constructor selects its default configuration.
			LocalServiceProvider vmmSvcProvider = new LocalServiceProvider(
					null);
			DataObject vmmSearchandLogInRequest = SDOHelper
					.createRootDataObject();
			DataObject personAccount = SDOHelper
					.createEntityDataObject(
							vmmSearchandLogInRequest, null, "PersonAccount");
			personAccount
					.set("principalName", userName);
			// The password is converted to the byte form expected by the VMM request before it is
			// set.
			personAccount.set("password",
					PasswordUtil.getByteArrayPassword(password));
			DataObject loginControl = SDOHelper
					.createControlDataObject(
							vmmSearchandLogInRequest, null, "LoginControl");
			// Only uid and cn are requested back; the returned object is reassigned but never
			// read.
			loginControl.getList("properties").add("uid");
			loginControl.getList("properties").add("cn");
			vmmSearchandLogInRequest = vmmSvcProvider
					.login(vmmSearchandLogInRequest);
			// Success means only that login threw nothing; any exception, including a password
			// check failure, yields false.
			return true;
		} catch (PasswordCheckFailedException e) {
			System.out.println(e.getMessage());
			return false;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return false;
		}
	}
}
