/*
 * Applies a partial change to one machine row in KMT_MACHINE under optimistic versioning. update
 * checks the caller's version and reads the current row through lookupMachineForUpdate. It rejects
 * the change if the stored version is newer. Otherwise it writes the fields from detectChanges
 * plus an incremented VERSION, filtered on UUID. The new version is then copied back into the
 * caller's object, so the same object can be submitted again without a stale-version rejection
 * unless another write happened in between.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ConcurrentUpdateException;
import com.ibm.tklm.common.exception.db.dao.InvalidVersionException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Update;

public class MachineMetaDataUpdate {
	
	private static final String CLASS_NAME = MachineMetaDataUpdate.class.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	
	private static MachineMetaDataUpdate theInstance = null;
	
	private MachineMetaDataUpdate(){}
	
	public static MachineMetaDataUpdate getInstance(){
		if(theInstance == null){
			theInstance = new MachineMetaDataUpdate();
		}
		return theInstance;
	}
	
	public void update(String uuid, KLMMachineIdentifier changes) throws TklmDataStoreException{
		final String methodName = "update(uuid, KLMMachineIdentifier)";
		// Null arguments make this a no-op: only entry and exit are traced, and nothing is written
		// or thrown.
		if(changes == null || uuid == null){
			debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{"Null parameters"});
			debug.exit("klmstoreapi", CLASS_NAME, methodName);
			return;
		}
		
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{uuid, changes.toString()});
		
		int versionInUpdateRequest = changes.getVersion();
		// Negative versions are rejected before any database access; zero is accepted.
		if(versionInUpdateRequest < 0){
			InvalidVersionException ive = new InvalidVersionException();
			ive.setVersion(versionInUpdateRequest);
			throw ive;
		}
		
		KLMMachineIdentifier currentMachine = lookupMachineForUpdate(uuid);
		// A missing row is reported as a DEVICE object that carries the uuid.
		if (currentMachine == null){
			ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
			odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.DEVICE);
			odnee.setObjectUUID(uuid);
			throw odnee;
		}
		
		int versionInStore = currentMachine.getVersion();
		// Equal versions pass, and so does a request version larger than the stored one. Example:
		// with store 3, request 2 throws, while request 3 or request 5 both write version 4,
		// because the new value is derived from the store and not from the request.
		if(versionInStore > versionInUpdateRequest){
			ConcurrentUpdateException cue = new ConcurrentUpdateException();
			cue.setVersionInStore(versionInStore);
			cue.setVersionInUpdateRequest(versionInUpdateRequest);
			throw cue;
		}
		
		NamedParameters filterParams = new NamedParameters();
		filterParams.addParam("UUID", uuid);
		
		// VERSION is added after detectChanges, so every write increments it, even when no other
		// field changed and the update list holds only VERSION.
		NamedParameters updateParams = detectChanges(changes);
		int newVersion = versionInStore + 1;
		updateParams.addParam("VERSION", newVersion);
		
		Update update = new Update();
		update.execute("KMT_MACHINE", "", updateParams, filterParams);
		
		//updating the object with new version number
		changes.setVersion(newVersion);
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
	}
	
	/**
	 * Builds the update list from only the non-null fields of changes, so a null field leaves its
	 * column untouched. update never passes null here, because it returns early on a null
	 * argument.
	 */
	private NamedParameters detectChanges(KLMMachineIdentifier changes) throws TklmDataStoreException{
		final String methodName = "detectChanges(KLMMachineIdentifier)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{changes != null?changes.toString():(String)null});
		
		NamedParameters np = new NamedParameters();
		if(changes.getMachineID() != null){
			np.addParam("MACHINEID", changes.getMachineID());
		}
		if(changes.getMachineText() != null){
			np.addParam("MACHINETEXT", changes.getMachineText());
		}
		if(changes.getDescription() != null){
			// an empty description clears the column
			if(changes.getDescription().equals("")){
				np.addNullParam("DESCRIPTION");
			}else{
				np.addParam("DESCRIPTION", changes.getDescription());
			}
		}
		
		debug.exit("klmstoreapi", CLASS_NAME, methodName);
		return np;
	}
	
	private KLMMachineIdentifier lookupMachineForUpdate(String uuid) throws TklmDataStoreException{
		final String methodName = "lookupMachineForUpdate(String)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{uuid});
		
		MachineMetaDataSearch search = MachineMetaDataSearch.getInstance();
		KLMMachineIdentifier machineIdentifier = search.lookupForUpdate(uuid);
		
		debug.exit("klmstoreapi", CLASS_NAME, methodName, machineIdentifier == null? null : "MachineIdentifier = " + machineIdentifier.toString());
		return machineIdentifier;
	}
}
