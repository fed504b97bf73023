/*
 * Finds the KMIP data store's local EJB home through JNDI and keeps it in a static field. A lookup
 * runs only while that field is null, and each later getLocalHome call reuses the result.
 * lookupHome closes its context after each fetch.
 */
package com.ibm.tklm.server.db.ejb;

import java.rmi.Remote;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class KMIPDataStoreBeanUtil
{
    private static KMIPDataStoreLocalHome _dataStoreHomeHome = null;

    private static Object lookupHome(Hashtable environment,
                                     String jndiName,
                                     Class narrowTo)
      throws NamingException
    {
      InitialContext initialContext = new InitialContext(environment);

      try
      {
        Object objRef = initialContext.lookup(jndiName);
        // Narrowing is needed only for remote interfaces; a local home is returned as the lookup
        // gave it.
        if (!Remote.class.isAssignableFrom(narrowTo))
          return objRef;
        return PortableRemoteObject.narrow(objRef, narrowTo);
      }
      finally {
        initialContext.close();
      }
    }

    public static KMIPDataStoreLocalHome getLocalHome()
            throws NamingException {
        boolean isDataStoreOk = testDataStoreHome();
        if (isDataStoreOk) {
            return _dataStoreHomeHome;
        }
        // This name has the same value as KMIPDataStoreLocalHome.JNDI_NAME. If the lookup throws,
        // the cached field keeps its null value.
        _dataStoreHomeHome =  (KMIPDataStoreLocalHome) lookupHome(null, "local:ejb/ejb/com/ibm/tklm/server/db/ejb/KMIPDataStoreLocalHome", KMIPDataStoreLocalHome.class);

        return _dataStoreHomeHome;
    }

    private static boolean testDataStoreHome() {
      if (_dataStoreHomeHome == null) {
        return false;
      }
      return true;
    }
}
