/*
 * Gives callers one place to create, read, update and delete rows of the KMT_MACHINE table, and to
 * ask whether any machine changed since the last backup. Creating is handed to
 * MachineMetaDataFactory, lookups and full listings to MachineMetaDataSearch, and updates to
 * MachineMetaDataUpdate. Deleting and the backup check run SQL here, through the jdbc Delete and
 * Search helpers. A null argument ends a call early, returning null or doing nothing.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.server.db.dao.jdbc.Delete;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;

public class MachineMetaDataEntity extends TklmEntity {
    public static final String TABLE_NAME = "KMT_MACHINE";
    public static final String COLUMN_MACHINETEXT = "MACHINETEXT";
    public static final String COLUMN_DESCRIPTION = "DESCRIPTION";
    public static final String COLUMN_MACHINEID = "MACHINEID";
    public static final String COLUMN_FAMILYTYPE = "FAMILYTYPE";
	
	private static final String CLASS_NAME = MachineMetaDataEntity.class
			.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	
	private static MachineMetaDataEntity theInstance = null;
	/**
	 * Selects the UUID of each machine joined to a KMT_MACHINE_DEVICE row whose PENDINGAUTO is 1.
	 * There is no DISTINCT, so a machine with two such devices appears twice. The same select is
	 * embedded as the subquery of EXIST_MACHINE_WITH_NO_BACKUP.
	 */
	private static final String GET_MACHINES_OF_PENDING_DEVICES_QUERY = "SELECT KMT_MACHINE.UUID FROM KMT_MACHINE" + 
    " INNER JOIN KMT_MACHINE_DEVICE ON KMT_MACHINE.UUID = KMT_MACHINE_DEVICE.MACHINEID" +
    " WHERE KMT_MACHINE_DEVICE.PENDINGAUTO = 1";
	
	/**
	 * Pairs every machine with every KMT_BACKUP row. A pair matches when that backup has no
	 * LASTBACKUPDATE, or when the machine was updated after it, and the machine has no
	 * pending-auto device. FETCH FIRST ROW ONLY stops at the first match, because the caller only
	 * needs to know whether one exists.
	 */
	private static final String EXIST_MACHINE_WITH_NO_BACKUP = "SELECT KMT_MACHINE.UUID FROM KMT_MACHINE, KMT_BACKUP" + 
	    " WHERE ((KMT_BACKUP.LASTBACKUPDATE IS NULL) OR " +
	    "(KMT_MACHINE.LAST_UPDATE_TIMESTAMP > KMT_BACKUP.LASTBACKUPDATE)) AND " +
	    "KMT_MACHINE.UUID NOT IN " + 
	    "(" + 
	    	"SELECT KMT_MACHINE.UUID FROM KMT_MACHINE" +  
	    	" INNER JOIN KMT_MACHINE_DEVICE ON KMT_MACHINE.UUID = KMT_MACHINE_DEVICE.MACHINEID" +
	    	" WHERE KMT_MACHINE_DEVICE.PENDINGAUTO = 1" +
	    ")" +
	    " FETCH FIRST ROW ONLY";
	
	 private MachineMetaDataEntity() {}
	 
	 /**
	  * Builds the shared instance the first time it is asked for, and returns that same object on
	  * every later call.
	  */
	 public static MachineMetaDataEntity getInstance(){
	      if(theInstance == null){
	         theInstance = new MachineMetaDataEntity();
	      }
	      return theInstance;
	 }

	/**
	 * Returns null for a null machine, so the factory, which calls toString on its argument, is
	 * never handed null. Otherwise it returns whatever the factory returns: the same object, now
	 * holding its generated UUID and version.
	 */
	public KLMMachineIdentifier create( KLMMachineIdentifier machine)
			throws TklmDataStoreException {
		String methodName = "create(KLMMachineIdentifier)";
		debug.entry("klmapi", CLASS_NAME, methodName, (machine!=null) ? machine.toString(): null);
		if(machine == null){
			debug.exit("klmapi", CLASS_NAME, methodName, null);
			return null;
		}
		
		KLMMachineIdentifier KLMMachine = MachineMetaDataFactory.getInstance().create(machine);
		debug.exit("klmapi", CLASS_NAME, methodName, machine.toString());		
		return KLMMachine;
	}

	/**
	 * Any exception from the delete, whatever its cause, is rethrown as
	 * ObjectDoesNotExistException carrying the UUID and MACHINETYPE. A null UUID returns quietly
	 * and deletes nothing.
	 */
	public void delete(String machineUUID) throws TklmDataStoreException {
		String methodName = "delete(machineUUID)";
		debug.entry("klmapi", CLASS_NAME, methodName, machineUUID);
		if(machineUUID == null){
			debug.exit("klmapi", CLASS_NAME, methodName, null);
			return;
		}
		
		 Delete delete = new Delete();
		try {
			delete.delete(TABLE_NAME, "", "UUID", machineUUID);
		} catch (Exception exc) {
			ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
	        odnee.setObjectUUID(machineUUID);
	        odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.MACHINETYPE);
	        throw odnee;
		}
		debug.exit("klmapi", CLASS_NAME, methodName);
	}

	public KLMMachineIdentifier lookup(String machineUUID)
			throws TklmDataStoreException {
		String methodName = "lookup(deviceClassName)";
		debug.entry("klmapi", CLASS_NAME, methodName, machineUUID);
		if(machineUUID == null){
			debug.exit("klmapi", CLASS_NAME, methodName, null);
			return null;
		}
		MachineMetaDataSearch search = MachineMetaDataSearch.getInstance();
		KLMMachineIdentifier device = search.lookup(machineUUID);
		debug.exit("klmapi", CLASS_NAME, methodName, device);		
		return device;
	}

	public Collection<KLMMachineIdentifier> searchAll()
			throws TklmDataStoreException {
		String methodName = "searchAll()";
		debug.entry("klmapi", CLASS_NAME, methodName);
		MachineMetaDataSearch search = MachineMetaDataSearch.getInstance();
		Collection<KLMMachineIdentifier> devices = search.searchAll();
		debug.exit("klmapi", CLASS_NAME, methodName);		
		return devices;
	}

	/**
	 * If either argument is null the call only logs and returns, so the caller gets no error and
	 * nothing is updated.
	 */
	public void update(String uuid, KLMMachineIdentifier changes) throws TklmDataStoreException {
		String methodName = "update (String, KLMCertificate)";
		debug.entry("klmapi", CLASS_NAME, methodName, uuid,changes);
		if( uuid == null || changes == null){
			debug.exit("klmapi", CLASS_NAME, methodName, "Null Parameters");
			return;
		}
		MachineMetaDataUpdate update = MachineMetaDataUpdate.getInstance();
		update.update(uuid,changes);
		debug.exit("klmapi", CLASS_NAME, methodName);
	}
	
	/**
    *
     *         Retrieves if a machine with no completed backup exists.
    *
    *
    * @throws TklmDataStoreException
     *             If an error occurs.
    */
    public boolean existsMachinesWithNoBackup() throws TklmDataStoreException {
        String methodName = "existsMachinesWithNoBackup ()";
        debug.entry("klmstoreapi", CLASS_NAME, methodName);
        
        Search search = new Search();
        String sql = EXIST_MACHINE_WITH_NO_BACKUP;
        NamedParameters filterParams = new NamedParameters();
        ResultSet rs = search.executeSQL(sql, filterParams);
        // A null ResultSet from the search is taken to mean that no such machine exists.
        if (rs == null)
            return false;

        try {
            // One row is enough, since the query returns at most one row.
            if (rs.next()) {
                return true;
            } else {
                return false;
            }
        } catch (SQLException sqlException) {
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
        } finally {
            try {
                if (rs != null) {
                    rs.getStatement().close();
                    rs.close();
                    rs = null;
                }
            } catch (SQLException sqlException) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
            }
        }
        // Reached only when the SQL exception handler returns without throwing, in which case the
        // answer is false.
        return false;
    }
}
