package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ConcurrentUpdateException;
import com.ibm.tklm.common.exception.db.dao.InvalidVersionException;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Update;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Data-access helper that writes KMIP secret data rows using optimistic version checks on top of a
 * locked row read.
 */
class KmipSecretDataUpdate {

    private static final KMSDebug debug = KMSDebug.getDebug();
    public static final String CLASS_NAME = KmipSecretDataUpdate.class.getName();

    private static KmipSecretDataUpdate theInstance = null;

    private KmipSecretDataUpdate() {
    }

    /**
     * Lazily creates the shared instance without synchronization.
     */
    public static KmipSecretDataUpdate getInstance() {
        if (theInstance == null) {
            theInstance = new KmipSecretDataUpdate();
        }
        return theInstance;
    }

    /**
     * @param changes This object as a changes to it that will be reflected in the persistence object identified by @param uuid.
     * @param uuid The UUID of the persistence object that will be updated with @param changes.
     * @throws TklmDataStoreException If update failed.
     */
    public void update(String uuid, SecretData changes)
    		throws TklmDataStoreException {

        final String methodName = "update(String, SecretData)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{
            uuid, changes.toString()});

        // Reject update request if the version specified in the update request is less than zero.
        int versionInUpdateRequest = changes.getVersion();
        if (versionInUpdateRequest < 0) {
            InvalidVersionException ive = new InvalidVersionException();
            ive.setVersion(versionInUpdateRequest);
            throw ive;
        }

        // The row is read through lookupForUpdate, which throws when it is missing, so the null
        // branch below is a second guard.
        SecretData currentKey = lookupForUpdate(uuid);
        if (currentKey == null) {
            ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
            odnee.setObjectUUID(uuid);
            odnee.setObjectName(changes.getAlias());
            odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.SECRET_DATA);
            throw odnee;
        }

        // Reject update request if the version specified in the update request is older than the version in the store.
        int versionInStore = currentKey.getVersion();
        // An equal version is accepted; only a request older than the stored version is rejected.
        // For example, a stored 3 with a request of 2 is refused, while a request of 3 or 5 goes
        // ahead.
        if (versionInStore > versionInUpdateRequest) {
            ConcurrentUpdateException cue = new ConcurrentUpdateException();
            cue.setVersionInStore(versionInStore);
            cue.setVersionInUpdateRequest(versionInUpdateRequest);
            throw cue;
        }

        // The UUID of this object cannot be changed.
        changes.setUUID(uuid);
        // The version is bumped only when at least one column changes; multivalued attributes are
        // written either way.
        NamedParameters updateParams = detectChanges(changes);
        
		// Perform update here only if there are some common attributes that can
		// be upserted into persistence store.
		if ((updateParams != null) && (updateParams.size() > 0)) {
            
			// The new version is always the stored version plus one, whatever version the request
			// carried; for example, a stored 3 with a request of 5 gives 4.
			int newVersion = versionInStore + 1;
			updateParams.addParam("VERSION", newVersion);
		
			
            NamedParameters filterParams = new NamedParameters();
            filterParams.addParam("UUID", uuid);

            Update update = new Update();
		
            update.execute("KMT_KMIP_OBJECT_SECRET_DATA", "", updateParams, filterParams);

			// The caller's object is updated to the new version so that it can be used for a
			// follow-up update.
			changes.setVersion(newVersion);
		}
		
		KmipEntityUtils.updateMultivaluedAttributes(changes);					

    	debug.exit("klmstoreapi", CLASS_NAME, methodName);
    }
    
    
    /**
     * Update the secret (new) of Secret Data identified by @param uuid.
     * @param uuid The UUID of the secret data
     * @param secret The secret
     * @param version The version of the secret data in the update request
     * @throws TklmDataStoreException If updating failed.
     */
    public void updateSecret(String uuid, String secret, 
            int version)
    		throws TklmDataStoreException {

        final String methodName = "updateSecret(uuid,secret,version)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName);

        // Reject update request if the version specified in the update request is less than zero.
        if (version < 0) {
            InvalidVersionException ive = new InvalidVersionException();
            ive.setVersion(version);
            throw ive;
        }

        SecretData currentKey = lookupForUpdate(uuid);
        if (currentKey == null) {
            ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
            odnee.setObjectUUID(uuid);            
            odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.SECRET_DATA);
            throw odnee;
        }

        // Reject update request if the version specified in the update request is older than the version in the store.
        int versionInStore = currentKey.getVersion();
        if (versionInStore > version) {
            ConcurrentUpdateException cue = new ConcurrentUpdateException();
            cue.setVersionInStore(versionInStore);
            cue.setVersionInUpdateRequest(version);
            throw cue;
        }

        NamedParameters updateParams = new NamedParameters();
        updateParams.addParam("KEYPASSWORD", secret);
        
		// Increment the version.
        int newVersion = versionInStore + 1;
        updateParams.addParam("VERSION", newVersion);
        
		NamedParameters filterParams = new NamedParameters();
		filterParams.addParam("UUID", uuid);

		Update update = new Update();
		update.execute("KMT_KMIP_OBJECT_SECRET_DATA", "", updateParams, filterParams);

    	debug.exit("klmstoreapi", CLASS_NAME, methodName);
    }

    
    /**
     * @param changes
     * @return NamedParameters
     * @throws TklmDataStoreException 
     */
    private NamedParameters detectChanges(SecretData changes) throws TklmDataStoreException {
    
        final String methodName = "detectChanges(SecretData)";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[]{
            changes.toString()});        
    	
    	NamedParameters np = new NamedParameters();

    	// A value of -1 means PREVSTATE is unset and it is not written.
    	if (changes.getPreviousState() != -1) {
    		np.addParam("PREVSTATE", changes.getPreviousState());
    	}
	
    	KmipEntityUtils.appendSinglevaluedAttributes(np, changes);
    	    	
        debug.exit("klmstoreapi", CLASS_NAME, methodName);

        return np;
    }
    
    
        
    /**
     * Select SECRETDATA row in lock mode from DataStore with the given UUID.
     * @param uuid UUID
     * @return Minimal set of fields for update. 
     * @throws TklmDataStoreException if Update failed
     */
	private static SecretData lookupForUpdate(String uuid)
			throws TklmDataStoreException {

		final String methodName = "lookupForUpdate (String)";

		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] { uuid });

		Search search = new Search();
		ResultSet rs = search.lookupForUpdate("KMT_KMIP_OBJECT_SECRET_DATA", "", uuid);

		SecretData secretData = null;

		try {
			if (rs.next()) {
				secretData = processForUpdateRow(rs);
			} else {
				debug.exit("klmstoreapi", CLASS_NAME, methodName, "Key with uuid " + uuid
						+ "does not exist.");
				ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
				odnee.setObjectUUID(uuid);
				// This reports the object type as KEY, not SECRET_DATA.
				odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.KEY);
				throw odnee;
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

		// This dereferences secretData, so it relies on the SQL error handler throwing; otherwise
		// it fails with a NullPointerException.
		debug.exit("klmstoreapi", CLASS_NAME, methodName, secretData.toString());
		return secretData;
	}
    
    /**
     * Reads only the UUID and VERSION columns, which is all that the version check needs.
     */
    private static SecretData processForUpdateRow(ResultSet rs) throws SQLException {   
        
        final String methodName = "processForUpdateRow(ResultSet)"; 

        // Create minimal set of fields required for the update.
        SecretData secretData = new SecretData();
        secretData.setUUID(rs.getString("UUID"));
        int version = rs.getInt("VERSION");
        secretData.setVersion(version);        
        
        debug.exit("klmstoreapi", CLASS_NAME, methodName, "Uuid=" + secretData.getUUID() +
        		",Version=" + secretData.getVersion());
        return secretData;

    }
    
}
