/*
 * Empty marker interface giving the policy attribute holders one common type.
 */
package com.ibm.tklm.server.api;

public interface KLMPolicyAttrs {
}
