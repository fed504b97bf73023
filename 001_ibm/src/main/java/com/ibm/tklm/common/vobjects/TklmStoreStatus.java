package com.ibm.tklm.common.vobjects;

import java.io.Serializable;

/**
 * The outcome of one update in a batch update of store objects (the batch update is not
 * implemented, so nothing reads it yet).
 */
public class TklmStoreStatus implements Serializable {

	/**
	 * Has no fields, so a serialized instance carries no data.
	 */
	private static final long serialVersionUID = -3546209938217452107L;
}
