/*
 * Checks at web application start, as a servlet context listener, whether a connection can be
 * obtained from the data source at JNDI name jdbc/sklmDS. contextInitialized reads the NumOfRetry
 * and SleepTime init parameters and loops over getDataSource and getConnection until one succeeds
 * or the tries run out, keeping the connection in the conn field; contextDestroyed does nothing.
 */
package com.ibm.tklm.server.mbeans;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.DataStoreNamingException;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.sql.Connection;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.sql.DataSource;

public class DBConnectionChecker implements ServletContextListener {

	private static String CLASS_NAME =
            DBConnectionChecker.class.getName();

    private static KMSDebug debug = APIUtil.getDebug();

    private static final String DATASOURCE_JNDI_NAME = "jdbc/sklmDS";

    /**
     * Set only by contextInitialized; once it is non-null the retry loop stops.
     */
    Connection conn = null;

	public DBConnectionChecker() {
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
	}

	/**
     * Checks whether a database connection can be obtained, retrying up to the
     * "NumOfRetry" init parameter times and waiting "SleepTime" minutes between tries.
	 * @param event
	 */
	@Override
	public void contextInitialized(ServletContextEvent event) {

		String methodName = "contextInitialized";
        debug.entry("klmstoreapi", CLASS_NAME, methodName, null);

        try {
            ServletContext sc = event.getServletContext();
            String numOfRetry = sc.getInitParameter("NumOfRetry");
            String sleepTime = sc.getInitParameter("SleepTime");

            // new Integer throws NumberFormatException when a parameter is missing or not a
            // number; the outer catch turns that into a RuntimeException carrying only the
            // message.
            Integer numOfRetryInt = new Integer(numOfRetry);
            Integer sleepTimeInt = new Integer(sleepTime);
            try {
                // A NumOfRetry of zero or less skips the loop, so no connection is tried. Example:
                // NumOfRetry 3 and SleepTime 2 give three tries with a two-minute wait after each
                // failed one, the last included.
                for(int i=0;i<numOfRetryInt;i++){
                    try {
                        DataSource ds = getDataSource();
                        conn = ds.getConnection();
                    } catch (Exception e) {
                        debug.trace("klmstoreapi", CLASS_NAME, "contextInitialized", e);
                    }
                    // finding out whether data source connection is OK or not.
                    if(conn !=null )
                    {
                        break ;
                    }
                    else {
                        debug.trace("klmstoreapi", CLASS_NAME, "contextInitialized",   "No database connection exists");
                    }

                    // Converts minutes to milliseconds in int arithmetic; SleepTime 2 gives
                    // 120000, but above 35791 the product overflows to a negative value,
                    // Thread.sleep throws, and the Throwable catch below ends the loop.
                    Thread.sleep(sleepTimeInt * 60 * 1000);
                }
               debug.exit("klmstoreapi", CLASS_NAME, "contextInitialized");
            } catch (Throwable t) {
                debug.trace("klmstoreapi", CLASS_NAME, "contextInitialized", t);
            }


        }
        catch (Exception e) {
            debug.trace("kmipserver", CLASS_NAME, "DataSource connection failed", e.getMessage());
            throw new RuntimeException(e.getMessage());
        }

    }
    /**
     * Builds a new InitialContext on each call and wraps a NamingException in
     * DataStoreNamingException tagged with the JNDI name; the caller only traces it and tries
     * again.
     */
    private DataSource getDataSource() throws DataStoreNamingException {

        DataSource ds= null;

        try {
            InitialContext initCtx = new InitialContext();
            ds = (DataSource)   initCtx.lookup(DATASOURCE_JNDI_NAME);
        } catch (NamingException namingException) {
            DataStoreNamingException dsne = new DataStoreNamingException(namingException);
            dsne.setDataSourceName(DATASOURCE_JNDI_NAME);
            throw dsne;
        }
        return ds;
    }
}
