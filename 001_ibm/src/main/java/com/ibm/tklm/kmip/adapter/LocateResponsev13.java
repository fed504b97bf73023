package com.ibm.tklm.kmip.adapter;

/**
 * <b>KMIP-1.3 Locate response.</b>
 *
 * Extends the Locate response with the number of located items.
 */
public class LocateResponsev13 extends LocateResponse{

	 /**
     * The number of items located by the LOCATE operation.
     */
    private Integer locatedItems;
    
    
	public Integer getLocatedItems() {
		return locatedItems;
	}

	public void setLocatedItems(Integer locatedItems) {
		this.locatedItems = locatedItems;
	}

}
