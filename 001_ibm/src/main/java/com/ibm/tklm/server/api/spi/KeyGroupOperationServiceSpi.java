/*
 * Declares key group operations that are mostly keyed by group name. It generates, searches and
 * deletes key groups, adds and removes keys, certificates and child groups, lists a group's
 * children, keys and certificates, imports from a file and returns the next key. Every operation
 * except generateKeyGroup comes in a pair, one form without and one with a trailing userId string.
 * No method takes a session object, and results are raw Collections whose elements callers must
 * cast.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.server.api.KLMService;

import java.util.Collection;

public abstract class KeyGroupOperationServiceSpi implements KLMService {

	public abstract KLMKeyGroup generateKeyGroup(String groupName, String groupType) throws KLMException;

	/**
	 * Also takes raw collections of keys and certificates. It returns a raw Collection rather than
	 * a single KLMKeyGroup.
	 */
	public abstract Collection generateKeyGroup(String groupName, String groupType,
			Collection keys, Collection certificates) throws KLMException;

	/**
	 * searchKeyGroups returns a raw Collection for a name, while searchKeyGroup returns one
	 * KLMKeyGroup.
	 */
	public abstract Collection searchKeyGroups(String groupName) throws KLMException;
	
	public abstract KLMKeyGroup searchKeyGroup(String groupName) throws KLMException;

	/**
	 * deleteKeyGroup takes a group name, while removeKeyGroup takes the group object.
	 */
	public abstract void deleteKeyGroup( String groupName) throws KLMException;

	public abstract Collection searchKeyGroups( String groupName,
			String userId) throws KLMException;

	public abstract KLMKeyGroup searchKeyGroup( String groupName,
			String userId) throws KLMException;

	public abstract void deleteKeyGroup( String groupName,
			String userId) throws KLMException;

	/**
	 * A key or certificate can be given either by alias and group name, or by the value objects
	 * themselves. Each form returns a boolean.
	 */
	public abstract boolean addKey(String keyAlias, String groupName) throws KLMException;

	public abstract boolean addKey(KLMKey key, KLMKeyGroup keyGroup) throws KLMException;

	public abstract boolean addCertificate( String certificateAlias,
			String groupName) throws KLMException;

	public abstract boolean addCertificate( KLMCertificate certificate,
			KLMKeyGroup keyGroup) throws KLMException;

	public abstract boolean addKey( String keyAlias, String groupName,
			String userId) throws KLMException;

	public abstract boolean addKey( KLMKey key, KLMKeyGroup keyGroup,
			String userId) throws KLMException;

	public abstract boolean addCertificate( String certificateAlias,
			String groupName, String userId) throws KLMException;

	public abstract boolean addCertificate( KLMCertificate certificate,
			KLMKeyGroup keyGroup, String userId) throws KLMException;

	/**
	 * Removal mirrors addition. Each member is given by alias and group name, or by objects, and
	 * each form returns a boolean.
	 */
	public abstract boolean removeKey( String keyAlias, String groupName) throws KLMException;

	public abstract boolean removeKey( KLMKey key, KLMKeyGroup keyGroup)
			throws KLMException;

	public abstract boolean removeCertificate( String certificateAlias,
			String groupName) throws KLMException;

	public abstract boolean removeCertificate( KLMCertificate certificate,
			KLMKeyGroup keyGroup) throws KLMException;

	public abstract boolean removeKey( String keyAlias, String groupName,
			String userId) throws KLMException;

	public abstract boolean removeKey( KLMKey key, KLMKeyGroup keyGroup,
			String userId) throws KLMException;

	public abstract boolean removeCertificate( String certificateAlias,
			String groupName, String userId) throws KLMException;

	public abstract boolean removeCertificate( KLMCertificate certificate,
			KLMKeyGroup keyGroup, String userId) throws KLMException;
	
	/**
	 * Places childGroup under parentGroup. Both are passed as objects rather than names.
	 */
	public abstract boolean addKeyGroup( KLMKeyGroup childGroup,
			KLMKeyGroup parentGroup) throws KLMException;

	public abstract boolean addKeyGroup( KLMKeyGroup childGroup,
			KLMKeyGroup parentGroup, String userId) throws KLMException;

	public abstract boolean removeKeyGroup( KLMKeyGroup keyGroup) throws KLMException;
	
	public abstract Collection getChildrenGroups( String gname)  throws KLMException;

	public abstract Collection getKeys(String gname) throws KLMException;

	/**
	 * getCertifiates and getCertificates are separate abstract methods with the same parameters,
	 * so a subclass must implement both.
	 */
	public abstract Collection getCertifiates(String gname) throws KLMException;

	public abstract void importKeyGroup(String gname, String keygroupfilelocation) throws KLMException;

	public abstract Collection getCertificates(String gname) throws KLMException;

	/**
	 * Returns the next key as a String, not as a KLMKey.
	 */
	public abstract String getNextKey(String gname) throws KLMException;

	public abstract boolean removeKeyGroup(KLMKeyGroup keyGroup, String userId) throws KLMException;
	
	/**
	 * The userId forms from here on repeat the name-only forms above, with the userId appended.
	 */
	public abstract Collection getChildrenGroups( String gname,
			String userId)  throws KLMException;

	public abstract Collection getKeys(String gname,
			String userId) throws KLMException;

	public abstract Collection getCertifiates(String gname,
			String userId) throws KLMException;

	public abstract void importKeyGroup(String gname, String keygroupfilelocation,
			String userId) throws KLMException;

	public abstract Collection getCertificates(String gname,
			String userId) throws KLMException;

	public abstract String getNextKey(String gname,
			String userId) throws KLMException;

}
