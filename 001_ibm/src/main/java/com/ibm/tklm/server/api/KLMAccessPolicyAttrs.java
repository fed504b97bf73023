/*
 * Role permission attributes as a KLMPolicyAttrs. getPermissions returns null for every role and
 * setPermission keeps nothing, so callers must handle a null result.
 */
package com.ibm.tklm.server.api;

import java.util.BitSet;
import java.util.HashMap;

public class KLMAccessPolicyAttrs implements KLMPolicyAttrs
{
	private HashMap pairs;
	
	class RolePermissionsPair 
	{
				
		RolePermissionsPair(BitSet permissions, KLMRole role) {
		}				
	}
	
	public BitSet getPermissions(KLMRole role) {
		return null;
	}
	
	public void setPermission(BitSet permissions, KLMRole role) {
	}
}
