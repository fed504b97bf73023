/*
 * Local EJB home whose create returns a KMIPDataStoreLocal. KMIPDataStoreBeanUtil looks it up
 * under JNDI_NAME.
 */
package com.ibm.tklm.server.db.ejb;

import javax.ejb.CreateException;
import javax.ejb.EJBLocalHome;

public abstract interface KMIPDataStoreLocalHome extends EJBLocalHome
{
    public static final String COMP_NAME = "java:comp/env/ejb/KMIPDataStoreBean";

    public static final String JNDI_NAME = "local:ejb/ejb/com/ibm/tklm/server/db/ejb/KMIPDataStoreLocalHome";

    public abstract KMIPDataStoreLocal create()
            throws CreateException;
}
