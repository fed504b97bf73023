/*
 * Serializable pair linking a usage id, 0 until set, to a uuid, null until set.
 */
package com.ibm.tklm.server.db.vobjects;

import java.io.Serializable;

public class TklmUsageRelation implements Serializable{
	private static final long serialVersionUID = 6781862908252011935L;
	
	private int usageId=0;
	private String uuid=null;
	
	public int getUsageId() {
		return usageId;
	}
	public void setUsageId(int usageId) {
		this.usageId = usageId;
	}
	public String getUuid() {
		return uuid;
	}
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

}
