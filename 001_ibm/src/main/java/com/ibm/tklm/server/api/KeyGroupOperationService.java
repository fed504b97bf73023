/*
 * Gives callers a facade for key group management: creating, searching and deleting groups, adding
 * and removing keys, certificates and child groups, listing a group's contents, importing a group
 * from a file and asking for a group's next key. Every method forwards its arguments unchanged to
 * the SPI held since construction and returns the SPI's result. It adds no checks, logging or
 * state of its own. Most operations come in two forms, one without a device type and one whose
 * extra deviceType string is passed as the last argument. Keys and certificates can be named
 * either by UUID and group name strings or by value objects.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyGroup;
import com.ibm.tklm.server.api.spi.KeyGroupOperationServiceSpi;

import java.util.Collection;

public class KeyGroupOperationService implements KLMService {


	/**
	 * The only state: set once by the package-private constructor and never checked for null, so a
	 * missing SPI fails on the first call.
	 */
	private KeyGroupOperationServiceSpi spi;
	
	KeyGroupOperationService(KeyGroupOperationServiceSpi spi) {
		this.spi = spi;
	}
	
	/**
	 * Returns a single group built by the SPI from a name and a type string.
	 */
	public KLMKeyGroup generateKeyGroup(String groupName, String groupType) throws KLMException 
	{
		return this.spi.generateKeyGroup(groupName, groupType);
	}
	
	/**
	 * This form also takes collections of key and certificate IDs and returns a raw Collection,
	 * not one KLMKeyGroup. The element type is whatever the SPI puts in it.
	 */
	public Collection generateKeyGroup(String groupName, String groupType, Collection keyIDs, Collection certIDs) throws KLMException 
	{
		return this.spi.generateKeyGroup(groupName, groupType, keyIDs, certIDs);
	}
	
	/**
	 * Filtering by the type string is done entirely by the SPI; the result is a raw Collection.
	 */
	public Collection searchKeyGroups(String type) throws KLMException 
	{
		return this.spi.searchKeyGroups(type);
	}

	public KLMKeyGroup searchKeyGroup(String groupName) throws KLMException 
	{
		return this.spi.searchKeyGroup(groupName);
	}

	/**
	 * Removes a group by name; what happens to its keys and certificates is the SPI's rule.
	 */
	public void deleteKeyGroup(String groupName) throws KLMException 
	{
		this.spi.deleteKeyGroup(groupName);
	}

	public Collection searchKeyGroups(String type,String deviceType) throws KLMException 
	{
		return this.spi.searchKeyGroups(type,deviceType);
	}

	public KLMKeyGroup searchKeyGroup(String groupName,String deviceType) throws KLMException 
	{
		return this.spi.searchKeyGroup(groupName,deviceType);
	}

	public void deleteKeyGroup(String groupName,String deviceType) throws KLMException 
	{
		this.spi.deleteKeyGroup(groupName,deviceType);
	}
	
	/**
	 * This form names the key by UUID and the group by name. The next overload takes value objects
	 * instead.
	 */
	public void addKey(String keyUUID, String groupName) throws KLMException 
	{
		this.spi.addKey(keyUUID, groupName);
	}

	public void addKey(KLMKey key, KLMKeyGroup keyGroup) throws KLMException 
	{
		this.spi.addKey(key, keyGroup);
	}

	/**
	 * The group is named here by an alias string rather than a group object.
	 */
	public void addCertificate(String certUUID, String certGroupAlias) throws KLMException 
	{
		this.spi.addCertificate(certUUID, certGroupAlias);
	}
	
	public void addCertificate(KLMCertificate cert, KLMKeyGroup group) throws KLMException 
	{
		this.spi.addCertificate(cert, group);
	}
	
	public void addKey(String keyUUID, String groupName,String deviceType) throws KLMException 
	{
		this.spi.addKey(keyUUID, groupName,deviceType);
	}

	public void addKey(KLMKey key, KLMKeyGroup keyGroup,String deviceType) throws KLMException 
	{
		this.spi.addKey(key, keyGroup,deviceType);
	}

	public void addCertificate(String certUUID, String certGroupAlias,String deviceType) throws KLMException 
	{
		this.spi.addCertificate(certUUID, certGroupAlias,deviceType);
	}
	
	public void addCertificate(KLMCertificate cert, KLMKeyGroup group,String deviceType) throws KLMException 
	{
		this.spi.addCertificate(cert, group,deviceType);
	}

	/**
	 * The group parameter is called an alias here and a name in addKey. Both strings are passed to
	 * the SPI unchanged.
	 */
	public void removeKey(String keyUUID, String keyGroupAlias) throws KLMException 
	{
		this.spi.removeKey(keyUUID, keyGroupAlias);
	}

	public void removeKey(KLMKey key, KLMKeyGroup keyGroup) throws KLMException 
	{
		this.spi.removeKey(key, keyGroup);
	}

	public void removeCertificate(String certUUID, String certGroupAlias) throws KLMException 
	{
		this.spi.removeCertificate(certUUID, certGroupAlias);
	}
	
	public void removeCertificate(KLMCertificate cert, KLMKeyGroup group) throws KLMException 
	{
		this.spi.removeCertificate(cert, group);
	}
	
	public void removeKey(String keyUUID, String keyGroupAlias,String deviceType) throws KLMException 
	{
		this.spi.removeKey(keyUUID, keyGroupAlias,deviceType);
	}

	public void removeKey(KLMKey key, KLMKeyGroup keyGroup,String deviceType) throws KLMException 
	{
		this.spi.removeKey(key, keyGroup,deviceType);
	}

	public void removeCertificate(String certUUID, String certGroupAlias,String deviceType) throws KLMException 
	{
		this.spi.removeCertificate(certUUID, certGroupAlias,deviceType);
	}
	
	public void removeCertificate(KLMCertificate cert, KLMKeyGroup group,String deviceType) throws KLMException 
	{
		this.spi.removeCertificate(cert, group,deviceType);
	}

	/**
	 * Argument order matters: the first group receives the second as a child.
	 */
	public void addKeyGroup(KLMKeyGroup targetGroup, KLMKeyGroup childGroup) throws KLMException 
	{		
		this.spi.addKeyGroup(targetGroup, childGroup);
	}
	
	public void addKeyGroup(KLMKeyGroup targetGroup, KLMKeyGroup childGroup,String deviceType) throws KLMException 
	{		
		this.spi.addKeyGroup(targetGroup, childGroup,deviceType);
	}
	
	/**
	 * Takes a group object, whereas deleteKeyGroup takes a name. Both are separate SPI calls.
	 */
	public void removeKeyGroup(KLMKeyGroup group) throws KLMException 
	{		
		this.spi.removeKeyGroup(group);
	}

	/**
	 * The three listing methods return raw Collections from the SPI for the named group.
	 */
	public Collection getChildrenGroups(String groupName) throws KLMException 
	{		
		return spi.getChildrenGroups(groupName);
	}
	
	public Collection getKeys(String groupName) throws KLMException 
	{		
		return spi.getKeys(groupName);
	}

	public Collection getCertificates(String groupName) throws KLMException 
	{		
		return spi.getCertificates(groupName);
	}
	
	
	
	
	/**
	 * Only the file name string is passed on. This class does not open or read the file itself.
	 */
	public void importKeyGroup(String keyGroupFile, String groupName)
	throws KLMException 
{		
	spi.importKeyGroup(keyGroupFile, groupName);
}

	/**
	 * The SPI chooses which key is next and returns it as a String.
	 */
	public String getNextKey(String groupName) throws KLMException 
	{		
		return spi.getNextKey(groupName);
	}

	/**
	 * The deviceType forms below mirror the ones above, with deviceType added as the final SPI
	 * argument.
	 */
	public void removeKeyGroup(KLMKeyGroup group, String deviceType) throws KLMException 
	{
		this.spi.removeKeyGroup(group,deviceType);
	}
	public Collection getChildrenGroups(String groupName, String deviceType) throws KLMException 
	{		
		return spi.getChildrenGroups(groupName,deviceType);
	}

	public Collection getKeys(String groupName, String deviceType) throws KLMException 
	{		
		return spi.getKeys(groupName,deviceType);
	}

	public Collection getCertificates(String groupName, String deviceType) throws KLMException 
	{		
		return spi.getCertificates(groupName,deviceType);
	}

	public void importKeyGroup(String keyGroupFile, String groupName, String deviceType)
	throws KLMException 
	{		
	spi.importKeyGroup(keyGroupFile, groupName, deviceType);
	}

	public String getNextKey(String groupName, String deviceType) throws KLMException 
	{		
		return spi.getNextKey(groupName,deviceType);
	}


}
