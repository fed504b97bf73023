package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.server.api.KLMRole;
import com.ibm.tklm.server.api.KLMService;
import com.ibm.tklm.server.api.KLMUser;

import java.util.Collection;

/**
 * <P>
 * <B>USERS API</B><BR>
 * The KMS (Key Management System) API Service Provider Interface.<BR>
 * This allows for multiple implementations or extensions of the interface.
 * 
 */
public abstract class UserServiceSpi implements KLMService {

	/**
	 * Add a user with the username and attributes specified in <code>user</code>.
	 * 
	 * @param user
	 *            the user to register.
	 * @return Password generated for the new user.
	 */
	public abstract String registerNewUser(KLMUser user);

	/**
	 * Modify the user's information such as password, email, description, etc.
	 * 
	 * @param orig
	 *            user information.
	 * @param modified
	 *            the new user information.
	 * @return False when there is no need to update the user profile.
	 */
	public abstract boolean updateUser(KLMUser orig, KLMUser modified);

	/**
	 * To delete a user
	 * 
	 * @param userId
	 *            ID of the user to delete.
	 */
	public abstract void deleteUser(String userId);
	
	/**
	 * Overload of deleteUser that takes the user object instead of its ID; each implementation
	 * decides which field identifies the user to remove.
	 */
	public abstract void deleteUser(KLMUser user);

	/**
	 * Assign the specified role to the specified user.
	 * 
	 * @param user
	 *            the user to assign the role to.
	 * @param role
	 *            the role to be assigned.
	 */
	public abstract void assignRole(KLMUser user, KLMRole role);
	
	/**
	 * Bulk form of assignRole. The collection is raw-typed, so implementations must cast its
	 * elements and decide what to do with entries that are not roles.
	 */
	public abstract void assignRoles(KLMUser user, java.util.Collection roles);

	/**
	 * Revoke a role from a user.
	 * 
	 * @param user
	 *            the user to delete a role from.
	 * @param role
	 *            the role to be deleted.
	 */

	public abstract void deleteRole(KLMUser user, KLMRole role);

	/**
	 * Find a user by ID.
	 * 
	 * @param userId
	 *            the user ID.
	 * @return <code>KLMUser</code> a user.
	 */
	public abstract KLMUser searchUser(String userId);

	/**
	 * Search all users by the specied user: this API provides a partial search function.
	 * 
	 * if only userID, email is populated, then search by userID or email; if username, description is populated, then
	 * search by username, description
	 * 
	 * @param user
	 *            a user profile which has data populated to use for searching by attributes
	 * @return <code>Collection</code> of users.
	 */
	public abstract java.util.Collection searchUsers(KLMUser user);

	/**
	 * To validate if a user information is valid for authentication.
	 * 
	 * @param user
	 *            user with the userId and password populated for valiating.
	 * @return boolean true, if the user is valid, return false otherwise.
	 */
	public abstract boolean isUserValid(KLMUser user);

}
