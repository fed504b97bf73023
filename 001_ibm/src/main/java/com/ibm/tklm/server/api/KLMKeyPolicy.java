/*
 * Makes key policies a subtype of the general policy interface, adding no members.
 */
package com.ibm.tklm.server.api;

public interface KLMKeyPolicy extends KLMPolicy{

}
