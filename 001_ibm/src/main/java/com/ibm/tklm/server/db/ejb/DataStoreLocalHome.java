/*
 * Local EJB home of the data store bean. Its create returns a DataStoreLocal and may throw
 * TklmDataStoreException as well as CreateException.
 */
package com.ibm.tklm.server.db.ejb;

import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public abstract interface DataStoreLocalHome extends EJBLocalHome
{
    public static final String COMP_NAME = "java:comp/env/ejb/DataStoreBean";

    public static final String JNDI_NAME = "local:ejb/ejb/com/ibm/tklm/server/db/ejb/DataStoreLocalHome";

    public abstract DataStoreLocal create()
            throws TklmDataStoreException, CreateException;
}
