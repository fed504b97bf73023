/*
 * Resolves a last-used timestamp through the data store, either for a whole key group as the
 * latest date among its keys, or for a single key or certificate by alias and UUID.
 */
package com.ibm.tklm.server.api.rest.impl;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.db.ejb.DataStoreLocal;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LastUsedDateResourceImpl {

	/**
	 * grpId takes precedence over uuid; with neither set, the passed-in lastUsedDate is returned
	 * unchanged.
	 */
	public Timestamp getLastUsedDateForKeyOrCertificate(String grpId, String alias, String uuid, Timestamp lastUsedDate) throws TklmDataStoreException, KLMException {
		List keys = new ArrayList();
		List dates = new ArrayList();
		Iterator itr = null;
		DataStoreLocal ds = APIUtil.getDataStore();
		if (grpId != null) {
			keys = ds.searchKeysInGroup(grpId, null, -1);
			// A null search result is treated as error CTGKM0420E rather than as an empty group.
			if(keys == null) {
				KLMException ex = new KLMException("CTGKM0420E");
				throw ex;
			}
			itr = keys.iterator();
			while(itr.hasNext()) {
				KLMKey key = (KLMKey)itr.next();
				String keyAlias = key.getAlias();
				Timestamp dt = ds.getLastUsedDate(keyAlias, null); 
				dates.add(dt);
			}
			lastUsedDate = getMaxDate(dates);
		}
		else if(uuid != null){
			lastUsedDate = ds.getLastUsedDate(alias, uuid);
		} 
		return lastUsedDate;
	}
	
	/**
	 * Null dates are skipped, so [null, 10:00, 12:00] yields 12:00; an empty list or a list of
	 * only nulls yields null.
	 */
	private Timestamp getMaxDate(List dates) {
		Iterator itr = dates.iterator();
		Timestamp max = null;
		Timestamp dt = null;
		if(itr.hasNext()) {
			max = (Timestamp)itr.next();
		}
		while(itr.hasNext()) {
			dt = (Timestamp)itr.next();
			if(dt != null) {
				if(max == null)
					max = dt;
				else if(dt.after(max))
					max = dt;
			}
		}
		return max;
	}

}
