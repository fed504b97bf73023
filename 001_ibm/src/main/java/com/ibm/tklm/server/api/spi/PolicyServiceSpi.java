/*
 * Declares the abstract policy service: searching, finding, creating, updating and deleting
 * KLMPolicy objects, and attaching them to or detaching them from certificates and keys, singly or
 * as collections. Results come as raw Collections and boolean outcomes, and no call takes a user
 * session or declares a checked exception.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.server.api.KLMPolicy;
import com.ibm.tklm.server.api.KLMService;

import java.util.Collection;

public abstract class PolicyServiceSpi implements KLMService {
	/*
	 * Instance methods.
	 */

    public abstract Collection searchPolicies(String searchCriteria);
	public abstract Collection searchPolicies(KLMKey key);
    public abstract Collection searchPoicies(KLMCertificate cert);
    public abstract boolean updatePolicy(KLMPolicy searchCriteriaObj, KLMPolicy klmPolicy);
    /**
     * The category argument selects which kind of policy to return for the key; the certificate
     * overload below takes the same argument.
     */
    public abstract KLMPolicy findPolicy(KLMKey key, int category);
  	public abstract KLMPolicy findPolicy(KLMCertificate cert, int category);
	/**
	 * Pages through policies by page number and entries per page rather than by offset.
	 */
	public abstract Collection findPolicies(int nPageNum, int nEntriesPerPage);
	public abstract KLMPolicy findPolicy(String name );
    public abstract boolean deletePolicy(String name );
    public abstract boolean deletePolicy(KLMPolicy policy);
    public abstract boolean attachPolicyToCert(KLMPolicy policy, KLMCertificate cert);
    public abstract boolean detachPolicyFromCert(KLMPolicy policy, KLMCertificate cert);
    public abstract boolean attachPoliciesToCert(Collection policies, KLMCertificate cert);
    public abstract boolean detachPoliciesFromCert(Collection policies, KLMCertificate cert);
    
    public abstract boolean detachPolicyFromKey(KLMPolicy policy, KLMKey key);
  	public abstract boolean attachPoliciesToKey(Collection policies, KLMKey key);
  	public abstract boolean detachPoliciesFromKey(Collection policies, KLMKey key);
    
    public abstract boolean createPolicy(KLMPolicy pols);
    public abstract Collection getPolicies();

    public abstract void setServiceTarget(String srvcTarget);
    public abstract String getServiceTarget();
    
}
