/*
 * Plain per-user record with public fields. The string fields start empty, and the two Date fields
 * are null until assigned.
 */
package com.ibm.tklm.server.api.rest;

import java.util.Date;

public class UserContext {
	public String userID = "";
	public String userAuthID = "";
	public Date userLoginTime;
	public Date userLastAccessTime;
	public String userHost = "";
}
