/*
 * Reads KMT_MACHINE rows and turns them into KLMMachineIdentifier objects. It looks rows up by
 * UUID, lists all rows, matches rows against a template (optionally paged, sorted and filtered),
 * and looks a row up for update. processResultSet does the row-to-object mapping for most of these
 * reads and closes the result set afterwards. getNamedParametersMap turns a template into the AND
 * filter given to Search. The template searches return null when nothing matches, while searchAll
 * returns an empty collection.
 */
package com.ibm.tklm.server.db.dao;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.exception.db.dao.TklmStoreSqlException;
import com.ibm.tklm.common.vobjects.KLMMachineIdentifier;
import com.ibm.tklm.server.api.rest.CountHolder;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

public class MachineMetaDataSearch  {
	private static final String CLASS_NAME = MachineMetaDataSearch.class
			.getName();
	private final KMSDebug debug = KMSDebug.getDebug();
	private static MachineMetaDataSearch theInstance = null;

	private MachineMetaDataSearch() {
	}

	public static MachineMetaDataSearch getInstance() {
		if (theInstance == null) {
			theInstance = new MachineMetaDataSearch();
		}
		return theInstance;
	}

	/**
	 * 
	 * @throws TklmDataStoreException
	 *             If an error occurs.
	 */
	public KLMMachineIdentifier lookup(String machineUUID)
			throws TklmDataStoreException {
		String methodName = "lookup (MachineUUID)";
		debug.entry("klmapi", CLASS_NAME, methodName, machineUUID);
		// A null UUID returns null without an exit trace; it does not throw.
		if (machineUUID == null) {
			return null;
		}
		Search search = new Search();
		ResultSet rs = search.searchByName(MachineMetaDataEntity.TABLE_NAME, "",
				"UUID", machineUUID);
		Collection<KLMMachineIdentifier> retMachines = processResultSet(rs);
		KLMMachineIdentifier machine = null;
		// Only the first mapped row is kept if more than one comes back.
		if (retMachines.size() > 0)
			machine = retMachines.iterator().next();

		// No matching row is reported as ObjectDoesNotExistException carrying the UUID and
		// MACHINETYPE, so a non-null return always holds a machine.
		if (machine == null) {
			ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
			odnee.setObjectUUID(machineUUID);
			odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.MACHINETYPE);
			throw odnee;
		}
		debug.exit("klmapi", CLASS_NAME, methodName, machine);
		return machine;
	}

	/**
	 * Runs an unfiltered search of the whole table. An empty table gives an empty collection, not
	 * null.
	 */
	public Collection<KLMMachineIdentifier> searchAll() throws TklmDataStoreException {
		String methodName = "searchAll()";
		debug.entry("klmapi", CLASS_NAME, methodName);
		Search search = new Search();
		ResultSet rs = search.searchAll(MachineMetaDataEntity.TABLE_NAME, "");
		Collection<KLMMachineIdentifier> machines = processResultSet(rs);
		debug.exit("klmapi", CLASS_NAME, methodName, "Number of machines found: "+machines.size());
		return machines;
	}

	/**
	 * The method searches the database for machines matching the template. Only
	 * attributes specified in the template are being used.
	 * @throws TklmDataStoreException 
	 */
	public Collection<KLMMachineIdentifier> searchByTemplate(
			KLMMachineIdentifier machineSearchTemplate) throws TklmDataStoreException {
		String methodName = "searchByTemplate()";
		debug.entry("klmapi", CLASS_NAME, methodName);
		Search search = new Search();
		// Builds the AND filter from the template; see getNamedParametersMap for which fields take
		// part.
		NamedParameters np = getNamedParametersMap(machineSearchTemplate);
		ResultSet rs = search.searchByANDFilter(MachineMetaDataEntity.TABLE_NAME, "",
				np);
		Collection<KLMMachineIdentifier> retMachines = processResultSet(rs);

		// No matches give null rather than an empty collection, so callers must check for null.
		if ((retMachines == null) || (retMachines.size() == 0)) {
			debug.exit("klmapi", CLASS_NAME, methodName,
					"The search criteria does not match any device.");
			return null;
		}
		debug.exit("klmstoreapi", CLASS_NAME, methodName, retMachines);
		return retMachines;
	}

	/**
	 * Creates a collection of KLMMachineIdentifier object filled with the
	 * properties of the machine found.
	 * @throws TklmStoreSqlException 
	 */
	private Collection<KLMMachineIdentifier> processResultSet(ResultSet rs) throws TklmStoreSqlException {
		String methodName = "processResultSet(rs)";
		debug.entry("klmapi", CLASS_NAME, methodName);
		Collection<KLMMachineIdentifier> klmMachines = new ArrayList<KLMMachineIdentifier>();
		try {
			// Each row becomes a new identifier holding UUID, description, text, machine ID,
			// family type and version. No rows leaves the list empty.
			while (rs.next()) {
				KLMMachineIdentifier klmMachine = new KLMMachineIdentifier();
				klmMachine.setUuid(rs.getString("UUID"));
				klmMachine.setDescription(rs.getString( MachineMetaDataEntity.COLUMN_DESCRIPTION));
				klmMachine.setMachineText(rs.getString(MachineMetaDataEntity.COLUMN_MACHINETEXT));
				klmMachine.setMachineID(rs.getString(MachineMetaDataEntity.COLUMN_MACHINEID));
				// By the JDBC rules, getInt returns 0 for SQL NULL, so a null FAMILYTYPE or
				// VERSION is read as 0.
				klmMachine.setFamilyType(rs.getInt(MachineMetaDataEntity.COLUMN_FAMILYTYPE));
				klmMachine.setVersion(rs.getInt("VERSION"));
				klmMachines.add(klmMachine);
			}
		} catch (SQLException sqlException) {
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
		} finally {
		    // Closes the statement and then the result set, on success and on failure alike, so a
		    // result set passed in here is used up and cannot be read again.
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
		debug.exit("klmapi", CLASS_NAME, methodName, "Number of machines found: "+klmMachines.size());
		return klmMachines;
	}

	/**
	 * Turns a search template into column-value pairs for an AND filter. A set UUID is used on its
	 * own. Otherwise each non-null text field is added, and each number field that is greater than
	 * -1.
	 */
	private NamedParameters getNamedParametersMap(
			KLMMachineIdentifier machineSearchTemplate) {
		String methodName = "getNamedParametersMap(machineSearchTemplate)";
		debug.entry("klmapi", CLASS_NAME, methodName , machineSearchTemplate);
		NamedParameters np = new NamedParameters();
		// Example: a template with UUID "u1" and machine text "x" yields only UUID=u1, and the
		// text is ignored.
		if (machineSearchTemplate.getUuid() != null) {
			debug.trace("klmapi", CLASS_NAME, methodName, "UUID="+machineSearchTemplate.getUuid());
			np.addParam( "UUID", machineSearchTemplate.getUuid());
			debug.exit("klmapi", CLASS_NAME, methodName, "UUID specified-Other parameters will not be used.");
			return np;
		} else {
			if (machineSearchTemplate.getMachineText() != null) {
				String text = machineSearchTemplate.getMachineText();
				debug.trace("klmapi", CLASS_NAME, methodName, "Machine text="+text);
				np.addParam(MachineMetaDataEntity.COLUMN_MACHINETEXT, text);
			}
			if( machineSearchTemplate.getDescription() != null){
				String description = machineSearchTemplate.getDescription();
				debug.trace("klmapi", CLASS_NAME, methodName, "Machine description="+description);
				np.addParam(MachineMetaDataEntity.COLUMN_DESCRIPTION, description);
			}
			if (machineSearchTemplate.getMachineID() != null) {
				String macID = machineSearchTemplate.getMachineID();
				debug.trace("klmapi", CLASS_NAME, methodName, "MachineID="+macID);
				np.addParam(MachineMetaDataEntity.COLUMN_MACHINEID, macID);
			}
			// A value of -1 or below means "not given". Example: family type 3 with version -1
			// adds FAMILYTYPE=3 and leaves VERSION out, while family type 0 still adds
			// FAMILYTYPE=0.
			if ( machineSearchTemplate.getFamilyType() > -1) {
				int familyType = machineSearchTemplate.getFamilyType();
				debug.trace("klmapi", CLASS_NAME, methodName, "Family type="+familyType);
				np.addParam(MachineMetaDataEntity.COLUMN_FAMILYTYPE, familyType);				
			}
			if (machineSearchTemplate.getVersion() > -1) {
               int version = machineSearchTemplate.getVersion();
               debug.trace("klmapi", CLASS_NAME, methodName, "version="+ version);
               np.addParam("VERSION" , machineSearchTemplate.getVersion()); 
			}
		}
		debug.exit("klmapi", CLASS_NAME, methodName);
		return np;
	}
	
	 /**
     * Locates the machine table row identified by the uuid passed as a
     * parameter and returns an instance of type
     * <code>KLMMachineIdentifier</code> holding its UUID and version. select
     * query is for Update, thereby locking the row and preventing it from
     * being updated by another transaction.
     *
     * @param uuid
     *            a unique identifier.
     *
     * @return an instance of type <code>KLMMachineIdentifier</code> holding the
     *         machine table row's UUID and version or <code>null</code> if
     *         the uuid is <code>null</code>.
     *
     * @throws TklmDataStoreException
     *             If an error occurs.
     */
     public KLMMachineIdentifier lookupForUpdate(String uuid)
             throws TklmDataStoreException {
         // Unlike lookup, the row is read through Search.lookupForUpdate, and only UUID and
         // VERSION are copied into the result. A null UUID returns null, and a missing row throws
         // ObjectDoesNotExistException.
         String methodName = "lookupMachineForUpdate (String)";
         debug.entry("klmapi", CLASS_NAME, methodName, uuid);

         if (uuid == null)
             return null;

         Search search = new Search();
         ResultSet rs = search.lookupForUpdate(MachineMetaDataEntity.TABLE_NAME, "",
                 uuid);
         KLMMachineIdentifier machine = null;
         try {
             // Only the first row is read, and it is converted only after next() has placed the
             // cursor on it.
             if (rs.next()) {
                 machine = processForUpdateRow(rs);
             } else {
                 debug.exit("klmapi", CLASS_NAME, methodName, "Machine with uuid "
                         + uuid + "does not exist.");
                 ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
                 odnee.setObjectUUID(uuid);
                 odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.MACHINETYPE);
                 throw odnee;
             }
         } catch (SQLException sqlException) {
             Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
         }
         debug.exit("klmapi", CLASS_NAME, methodName, machine.toString());

         return machine;
     }
     /**
      * Retrieves a row of the machine table and converts it to an instance
      * of the type KLMMachineIdentifier.
      *
      * @param rs
      *            The <code>ResultSet</code> object to be processed.
      *
      * @return an instance of type <code>KLMMachineIdentifier</code> holding the
      *         machine table row's UUID and version.
      *
      * @throws SQLException
      */
      private KLMMachineIdentifier processForUpdateRow(ResultSet rs) throws SQLException {
    	 // Expects the cursor to already be on a row. It reads only the UUID and VERSION columns
    	 // and leaves the other fields of the new identifier unset.
    	 String methodName = "processForUpdateRow(ResultSet)";
    	
    	 KLMMachineIdentifier machine = new KLMMachineIdentifier();
    	 machine.setUuid(rs.getString("UUID"));
    	 machine.setVersion(rs.getInt("VERSION"));
          debug.exit("klmapi", CLASS_NAME, methodName, "UUID=" +  machine.getUuid() + ",Version=" + machine.getVersion());
          return machine;
      }

     /**
      * Works like the single-argument searchByTemplate, but passes offset and count to Search for
      * paging. An empty page still returns null.
      */
     public Collection<KLMMachineIdentifier> searchByTemplate(KLMMachineIdentifier machineSearchTemplate, int offset, int count) throws TklmDataStoreException {
 		String methodName = "searchByTemplate(machineSearchTemplate, offset, count)";
 		debug.entry("klmapi", CLASS_NAME, methodName);
 		Search search = new Search();
 		NamedParameters np = getNamedParametersMap(machineSearchTemplate);
 		ResultSet rs = search.searchByANDFilter(MachineMetaDataEntity.TABLE_NAME, "",
 				np, offset, count);
 		Collection<KLMMachineIdentifier> retMachines = processResultSet(rs);

 		if ((retMachines == null) || (retMachines.size() == 0)) {
 			debug.exit("klmapi", CLASS_NAME, methodName,
 					"The search criteria does not match any device.");
 			return null;
 		}
 		debug.exit("klmstoreapi", CLASS_NAME, methodName, retMachines);
 		return retMachines;
 	}
     
     /**
      * Also passes a sort column, extra column filters and a count request to Search, along with
      * the CountHolder. The template filter is built in the same way, and an empty result still
      * returns null.
      */
     public Collection<KLMMachineIdentifier> searchByTemplate(KLMMachineIdentifier machineSearchTemplate, int offset, 
    		 int count, String sortCol, Map <String,String> filters, boolean needCount, CountHolder cntHolder) 
     				throws TklmDataStoreException {
  		String methodName = "searchByTemplate(machineSearchTemplate, offset, count)";
  		debug.entry("klmapi", CLASS_NAME, methodName);
  		Search search = new Search();
  		NamedParameters np = getNamedParametersMap(machineSearchTemplate);
  		ResultSet rs = search.searchByANDFilter(MachineMetaDataEntity.TABLE_NAME, "",
  				np, offset, count, sortCol, filters, needCount, cntHolder);
  		Collection<KLMMachineIdentifier> retMachines = processResultSet(rs);

  		if ((retMachines == null) || (retMachines.size() == 0)) {
  			debug.exit("klmapi", CLASS_NAME, methodName,
  					"The search criteria does not match any device.");
  			return null;
  		}
  		debug.exit("klmstoreapi", CLASS_NAME, methodName, retMachines);
  		return retMachines;
  	}
}
