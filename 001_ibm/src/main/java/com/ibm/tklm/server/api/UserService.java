/*
 * Declares the user and role operations that a concrete KLMService subclass must supply:
 * registration, update, deletion by login id or by object, role assignment and removal, lookup,
 * and validity checks. No behavior is defined here.
 */
package com.ibm.tklm.server.api;

import java.util.Collection;

public abstract class UserService 
  implements KLMService
{
  public abstract String registerNewUser(KLMUser user);
  public abstract boolean updateUser(KLMUser user, KLMUser newUserObj);
  public abstract void deleteUser(String loginid);
  public abstract void deleteUser(KLMUser user);
  public abstract void assignRole(KLMUser user, KLMRole role);
  public abstract void assignRoles(KLMUser user, Collection roles);
  public abstract void deleteRole(KLMUser user, KLMRole role);
  
  public abstract KLMUser searchUser(String loginid);
  public abstract Collection searchUsers(KLMUser user);
  
  public abstract boolean isUserValid(KLMUser user);
}
