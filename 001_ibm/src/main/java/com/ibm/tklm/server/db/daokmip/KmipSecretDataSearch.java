/*
 * Reads secret-data rows from the KMT_KMIP_OBJECT_SECRET_DATA table. lookupByUuid turns one row
 * into a SecretData. It Base64-decodes and decrypts the KEYPASSWORD column, maps the TYPE column
 * to a SecretData.Type, reads the optional PREVSTATE and FORMAT columns, and passes the remaining
 * attributes to KmipEntityUtils. getAllWithSecret maps the UUID of each row that has no destroy
 * date and has a stored secret to its stored, undecrypted KEYPASSWORD text. Both methods close the
 * statement and result set before they return.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.ObjectDoesNotExistException;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.util.EncryptionManager;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.server.db.dao.jdbc.Search;
import com.ibm.tklm.server.db.dao.jdbc.Utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

class KmipSecretDataSearch {

    private final static String CLASS_NAME = KmipSecretDataSearch.class.getName();
    private final KMSDebug debug = KMSDebug.getDebug();

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static KmipSecretDataSearch theInstance = null;
    /**
     * Returns only rows that are not destroyed and still hold a secret, and only the two columns
     * that getAllWithSecret puts into its map.
     */
    private static final String GET_ALL_WITH_KEYMATERIAL = 
    		"SELECT UUID,KEYPASSWORD FROM KMT_KMIP_OBJECT_SECRET_DATA WHERE DESTROYDATE IS NULL AND KEYPASSWORD IS NOT NULL";
	
    private KmipSecretDataSearch() {
    	
    }
    
    public static KmipSecretDataSearch getInstance() {
        if (theInstance == null) {
            theInstance = new KmipSecretDataSearch();            
        }
        return theInstance;
    }

    /**
     * Looks up a SecretData object in the DataStore, given the UUID. 
     * @param uuid UUID
     * @return SecretData SecretData object
     * @throws TklmDataStoreException If lookup failed.
     */
	public SecretData lookupByUuid(String uuid) throws TklmDataStoreException {

		final String methodName = "lookup(String)";

		debug.entry("klmstoreapi", CLASS_NAME, methodName, new Object[] {
				uuid});

		SecretData result = null;
        // Search.lookup hands back an open result set; the finally block below releases it.
        ResultSet rs = new Search().lookup("KMT_KMIP_OBJECT_SECRET_DATA", null, "UUID", uuid);
        try {
            // A missing row raises ObjectDoesNotExistException with the UUID and the SECRET_DATA
            // type, so this method never returns null for an unknown UUID.
            if (!rs.next()) {
                debug.exit("klmstoreapi", CLASS_NAME, methodName, "SecretData=null");
                ObjectDoesNotExistException odnee = new ObjectDoesNotExistException();
                odnee.setObjectUUID(uuid);
                odnee.setObjectType(TklmDataStoreException.OBJECT_TYPE.SECRET_DATA);
                throw odnee;
     
            }
            result = new SecretData();
            result.setObjectType(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.SECRET_DATA)));
            // The column-name set lets the optional PREVSTATE and FORMAT columns be read only when
            // the row has them.
            Set<String> colNameSet = Utils.getColumnNameSet(rs);

            String sValue = rs.getString("ALIAS");
            if (sValue != null) {
                result.setAlias(sValue);
            }
            
            Object value = rs.getObject("TYPE");
            // When TYPE is SQL NULL, type stays 0, so the ordinal lookup below picks the first
            // SecretData.Type constant.
            int type = 0;

            if (value != null) {
                result.setType((Integer) value);
                type = (Integer) value;
            }
            
			// A NULL VERSION is read as 0 by getInt.
			int version = rs.getInt("VERSION");
			result.setVersion(version);

            sValue = rs.getString("KEYSTORE_UUID");
            if (sValue != null) {
                result.setKeyStoreId(sValue);
            }

            sValue = rs.getString("KEYPASSWORD");
            
            if (sValue != null) {
                byte[] decryptedB = null;
                
                try {
                    // The stored KEYPASSWORD text is the Base64 of the ciphertext.
                    byte[] encryptedB = Base64.getDecoder().decode(sValue);
                    // Any decoding or decryption failure, such as malformed Base64, is rethrown as
                    // TklmDataStoreException.
                    decryptedB = EncryptionManager.getInstance().decrypt(encryptedB);
                } catch (Exception e) {
                    debug.trace("klmstoreapi", CLASS_NAME, "lookup(String)", e);   
                    throw new TklmDataStoreException(e);
                }
                
                SecretData.Type sdt = SecretData.Type.PASSWORD;
                
                try {
                    // TYPE is used as an ordinal, so a value of 1 selects the second constant; an
                    // out-of-range value throws and is rethrown as TklmDataStoreException, and the
                    // PASSWORD default is never kept.
                    sdt = SecretData.Type.values()[type];
                } catch (Exception e) {
                    debug.trace("klmstoreapi", CLASS_NAME, "lookup(String)", e);   
                    throw new TklmDataStoreException(e);
                }
                
                result.setKeyPassword(decryptedB, sdt);
                
                // Clear the decrypted secret from memory.
                Arrays.fill(decryptedB, (byte) 0);
            }
 
            if (colNameSet.contains("PREVSTATE")) {
                result.setPreviousState(rs.getInt("PREVSTATE"));
            }

            
            if (colNameSet.contains("FORMAT")) {
            	int format = rs.getInt("FORMAT");
            	// getInt returns 0 for NULL, so wasNull is what tells a missing FORMAT apart from
            	// ordinal 0 of KeyFormat.
            	if (!rs.wasNull()) {
            		result.setKeyFormat(KeyFormat.values()[format]);
            	}
            }
            
            // Single-valued attributes come from this row; the multi-valued ones are then added to
            // the same object.
            KmipEntityUtils.appendSinglevaluedAttributes(rs, result, colNameSet);

            KmipEntityUtils.appendMultivaluedAttributes(result);

        } catch (SQLException sqlException) {
            // If the handler returns without throwing, the partly filled result is returned.
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
        } finally {
            try {
                if (rs != null) {
                    // The statement is closed before the result set, and any error while closing
                    // is ignored.
                    rs.getStatement().close();
                    rs.close();
                }
            } catch (SQLException sqlException) {            	
            }
            rs = null;                     
        }
        
        debug.exit("klmstoreapi", CLASS_NAME, methodName, result);
        
        return result;
    }

    
   /**
    * Returns null if the query could not be run, and an empty map if it ran but matched no rows.
    */
   public Map<String, String> getAllWithSecret() throws TklmDataStoreException {

    	final String methodName = "getAllWithSecret";
    	
    	debug.entry("klmstoreapi", CLASS_NAME, methodName);
        
        Statement st = null;  
        ResultSet rs = null;
        
        try {     
            st = Utils.createStatement();
            // construct the select string		                
            String selectCmd = GET_ALL_WITH_KEYMATERIAL;
            debug.trace("klmstoreapi", CLASS_NAME, methodName, "selectCmd=" + selectCmd);
            
            rs = st.executeQuery(selectCmd);                        
        } catch (SQLException sqlException) {
            // The statement is closed here because rs stays null, so the finally block further
            // down never runs for this path.
            Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);                      
            if (st != null) {
                try {
                    st.close();
                } catch (SQLException sqlException1) {
                    Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException1);  
                }              
            }
        }
        
        // Returning null here keeps a failed query distinct from a query with no matches.
        if (rs == null) {
        	debug.exit("klmstoreapi", CLASS_NAME, methodName, new Object[] {0});
            return null;            
        }
        
        
        Map<String, String> keyDataMap = new HashMap<String, String>();
        
        try {
            try { // inner try
                while (rs.next()) {                	
                	String uuid = rs.getString("UUID"); 
                	String keyData = rs.getString("KEYPASSWORD");
 
                	// Values stay in their stored Base64 ciphertext form; a repeated UUID would
                	// overwrite the earlier entry.
                	keyDataMap.put(uuid, keyData); 
                }             
            } catch (SQLException sqlException) {
                Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);                
            } finally {
                try {
                    if (rs != null) {
                        // Closing the statement that owns the result set releases both, whether or
                        // not the loop ended early.
                        rs.getStatement().close();
                        rs.close();
                        rs = null;
                    }                
                } catch (SQLException sqlException) {
                    Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);
                }
            }
        } catch (Throwable throwable) {
        	// Rethrows any failure from reading or closing unchanged, after the finally block has
        	// run.
        	throw throwable;
        }
        

        debug.exit("klmstoreapi", CLASS_NAME, methodName, "SecretData Count: " + keyDataMap.size());

        return keyDataMap;

    }
   
}
