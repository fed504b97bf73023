package com.ibm.tklm.server.api;

import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;

import java.util.Collection;

/**
 * Abstract contract for policy lookup and for attaching policies to keys and certificates. The
 * factory's getPolicyService always returns null, so callers cannot obtain an instance through it.
 */
public abstract class PolicyService implements KLMService {
	
	/**
	 * Search for policies associated with a key
	 * @param key	Key for which the search should be performed 
	 * @return 		Collection of matching policies
	 */
	public abstract Collection searchPolicies(KLMKey key);

	/**
	 * Search for policies associated with a certificate
	 * @param cert		Certificate for which the search should be performed
	 * @return  	Returns matches for the certificate
	 */
	public abstract Collection searchPoicies(KLMCertificate cert);

	/**
	 * Search for policies
	 * @param name 	Match criteria for policy name
	 * @return 		Collection of matching KLMPolicy objects
	 */	
	public abstract Collection searchPolicies(String name);

	/**
	 * Attempts to find a policy based on the specified key and
	 * version. 
	 *
	 * @return Returns the policy if found, null otherwise.
	 */
	public abstract KLMPolicy findPolicy(KLMKey key, int version);
	
	/**
	 * Attempts to find a policy based on the specified cert and
	 * version.
	 *
	 * @return Returns the policy if found, null otherwise.
	 */
	public abstract KLMPolicy findPolicy(KLMCertificate cert, int version);

	/** Find all policies */
	public abstract Collection findPolicies(int offset, int sizeLimit);
	
	/**
	 * Returns the policy corresponding to the unique name
	 * if found, null otherwise.
	 */
	public abstract KLMPolicy findPolicy(String name);

	/**
	 * Deletes the policy corresponding to the unique name.
	 */
	public abstract boolean deletePolicy(String name);
	
	/**
	 * Deletes the specified policy.
	 */
	public abstract boolean deletePolicy(KLMPolicy policy);
	
	/**
	 * Attaches the specified policy with the certificate
	 * @param policy
	 * @param cert
	 * @return true if attached otherwise false
	 */
	public abstract boolean attachPolicyToCert(KLMPolicy policy, KLMCertificate cert);

	/**
	 * Detaches the specified policy with the certificate
	 * @param policy
	 * @param cert
	 * @return true if detached otherwise false.
	 */
	public abstract boolean detachPolicyFromCert(KLMPolicy policy, KLMCertificate cert);

	/* Manage policies directly on the key */
	
	/**
	 * Detaches the specified policy from the key
	 * @param policy
	 * @param key
	 * @return true if detached otherwise false
	 */
	public abstract boolean detachPolicyFromKey(KLMPolicy policy, KLMKey key);

	/**
	 * Attaches the specified policies with the key
	 * @param policies
	 * @param key
	 * @return true if attached otherwise false
	 */
	public abstract boolean attachPoliciesToKey(Collection policies, KLMKey key);

	/**
	 * Detaches the specified policies from the key
	 * @param policies
	 * @param key
	 * @return true if detached otherwise false.
	 */
	public abstract boolean detachPoliciesFromKey(Collection policies, KLMKey key);
	
	
	/**
	 * Creates a new policy.
	 * @param policy
	 * @return true if successful
	 */
	public abstract boolean createPolicy(KLMPolicy policy);

	/**
	 * Takes both the old and the new policy; the boolean result reports success the same way the
	 * other mutators here do.
	 */
	public abstract boolean updatePolicy(KLMPolicy oldPolicy, KLMPolicy newPolicy);
	
	/**
	 * Returns an untyped Collection, so callers must cast each element themselves.
	 */
	public abstract Collection getPolicies();
	
	
	/**
	 * The service target is plain state set through these accessors; this class gives no rule on
	 * its format or on when it must be set.
	 */
	public abstract void setServiceTarget(String target);
	public abstract String getServiceTarget();
		
	/**
	 * Attaches the specified policies with the certificate
	 * @param policies
	 * @param cert
	 * @return true if attached otherwise false
	 */
	public abstract boolean attachPoliciesToCert(Collection policies, KLMCertificate cert);

	/**
	 * Detaches the specified policies from the certificate
	 * @param policies
	 * @param cert
	 * @return true if detached otherwise false.
	 */
	public abstract boolean detachPoliciesFromCert(Collection policies, KLMCertificate cert);

}
