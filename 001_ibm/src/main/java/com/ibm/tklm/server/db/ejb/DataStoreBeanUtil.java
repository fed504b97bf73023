/*
 * Finds the data store's local EJB home through JNDI and caches it in a static field. The first
 * getLocalHome call does the lookup, and later calls return the cached home. lookupHome opens a
 * context, fetches the name and narrows only remote types.
 */
package com.ibm.tklm.server.db.ejb;

import java.rmi.Remote;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class DataStoreBeanUtil
{
    /**
     * Stays null until a lookup succeeds, so after a failed lookup the next call tries again.
     */
    private static DataStoreLocalHome _dataStoreHomeHome = null;

    private static Object lookupHome(Hashtable environment,
                                     String jndiName,
                                     Class narrowTo)
      throws NamingException
    {
      InitialContext initialContext = new InitialContext(environment);

      try
      {
        Object objRef = initialContext.lookup(jndiName);
        // Local homes do not extend Remote, so they come back unnarrowed.
        if (!Remote.class.isAssignableFrom(narrowTo))
          return objRef;
        return PortableRemoteObject.narrow(objRef, narrowTo);
      }
      finally {
        // In finally, so the context is closed whether the lookup returns or throws.
        initialContext.close();
      }
    }

    public static DataStoreLocalHome getLocalHome()
            throws NamingException {
        boolean isDataStoreOk = testDataStoreHome();
        if (isDataStoreOk) {
            return _dataStoreHomeHome;
        }
        _dataStoreHomeHome =  (DataStoreLocalHome) lookupHome(null, "local:ejb/ejb/com/ibm/tklm/server/db/ejb/DataStoreLocalHome", DataStoreLocalHome.class);

        return _dataStoreHomeHome;
    }

    private static boolean testDataStoreHome() {
      if (_dataStoreHomeHome == null) {
        return false;
      }
      return true;
    }
}
