package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.vobjects.KLMDeviceType;

/**
 * Receives notifications of device type cache changes: update, add and delete, the last keyed only
 * by the device type id.
 */
public interface IDeviceTypeCacheUpdateEventListener {
	
	/**
	 * Called on update of the specified device type
	 * @param deviceType Type to update
	 * @param dt The updated device type
	 */
	public void onUpdate(int deviceType, KLMDeviceType dt);

	/**
	 * Called when an item is put into the device type cache
	 * @param dt The new element to put into cache
	 */
	public void onAdd(KLMDeviceType dt);

	/**
	 * Called when an element is being
	 * removed from the devicetype cache
	 * @param deviceType The deviceType id to remove
	 */
	public void onDelete(int deviceType);
	

}
