package com.ibm.sklm.server.migrate.backup;

import com.ibm.sklm.server.migrate.manifest.schema.Backup;
import com.ibm.sklm.server.migrate.v2v.backup.RestoreHandlerInterface;
import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

public class RestoreHandlerAdapter implements RestoreHandlerInterface
{
    /*
     * The class name, to be used in logging.
     */
    private static final String CLASS_NAME = RestoreHandlerAdapter.class.getName();

    /*
     * This is class KMS debug setter, you need it if you want to log some
     * debugging info or exceptions.
     */
    private static KMSDebug debug = KMSDebug.getDebug();

    /**
     * This is a lazily created singleton with no synchronization, so concurrent first calls can
     * create more than one instance.
     */
    private static RestoreHandlerAdapter theInstance = null;
    
    private RestoreHandlerAdapter()
    {
    }
    
    public static RestoreHandlerAdapter getInstance()
    {
    	if (theInstance == null)
    	{
    		theInstance = new RestoreHandlerAdapter();
    	}
    	return theInstance;
    }
    
	/**
	 * This default delegate serves the progress queries until restore() chooses a handler.
	 */
	protected RestoreHandlerInterface restoreHandlerInterface = RestoreHandler.getInstance();

    /*
     * These properties are used to push localized strings into the context of a message.
     * By doing this, one can see the string inside of the runtime messages in their appropriate
     * context.
     */
    private static PropertyResource resource = null;

    /*
     * Static initializer of this class, we need it to define how to use a property resource
     * to retrieve a string from it implicitly when we push an exception.
     */
    static
    {
        resource = new PropertyResource("com.ibm.tklm.messages.");
        resource.setLocale(Locale.US);
    }

    /**
     * This function validates a restore backup jar file. It compares the current product
     * version with the restore backup jar product version. If the both are same, it returns
     * true else false.
     *
     * @param backupFilePath Backup files.
     * @return true if the both product versions are same.
     * @throws KLMException Throws exception when any error is thrown.
     */
    private boolean validateRestoreBackupFile(String backupFilePath) throws KLMException
    {
        debug.entry("klmapi", CLASS_NAME, "validateRestoreBackupFile");
        String curProdVer = Config.getProductVersion().trim();
        debug.trace("klmapi", CLASS_NAME, "validateRestoreBackupFile", "curProdVer " + curProdVer);

        FileInputStream stream = null;
        JarInputStream jarStream = null;
        String backupProdVer = "";

        // If the manifest cannot be read, the exception is thrown, so this fallback value is never
        // actually compared.
        backupProdVer = curProdVer;

        File restoreFile = null;

        try
        {
        	restoreFile = new File(backupFilePath);

        	// A missing path or a directory is rejected with CTGKM0906E before any attempt is made
        	// to open the jar.
        	if (restoreFile == null || restoreFile.isDirectory() || ! restoreFile.exists()) {

       		 	String messageId = "CTGKM0906E";
                Object[] args = {backupFilePath};

                debug.trace("klmapi", CLASS_NAME, "initialize", resource.getFormattedString(messageId, args));

                throw new KLMException(messageId, args);
        	}
        } finally { restoreFile = null; }

        try
        {

            stream = new FileInputStream(backupFilePath);
            jarStream = new JarInputStream(stream);
            Manifest mf = jarStream.getManifest();

            // Read the backup product version from the manifest of the backup jar
            backupProdVer = mf.getMainAttributes().getValue("PRODUCT-VERSION").trim();
            debug.trace("klmapi", CLASS_NAME, "validateRestoreBackupFile", "backupProdVer " + backupProdVer);
        }
        catch (IOException e)
        {
            throw new KLMException(e);
        }
        finally
        {
            try
            {
                // The underlying file stream is closed before the jar stream wraps it. Closing the
                // jar stream afterwards closes the same file again.
                if (stream != null)
                {
                    stream.close();
                }
                if (jarStream != null)
                {
                    jarStream.close();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        // Compare the major, minor and fix pack versions of the current and restore backup jar
        // products. We do not consider patches (4th part of product version)
        String major = "";
        String minor = "";
        String fix = "";
        String ver = curProdVer;

        major = ver.substring(0, ver.indexOf('.'));
        ver = ver.substring(ver.indexOf('.') + 1);
        minor = ver.substring(0, ver.indexOf('.'));
        ver = ver.substring(ver.indexOf('.') + 1);
        fix = ver.substring(0, ver.indexOf('.'));

        curProdVer = major + "." + minor + "." + fix;

        ver = backupProdVer;
        major = ver.substring(0, ver.indexOf('.'));
        ver = ver.substring(ver.indexOf('.') + 1);
        minor = ver.substring(0, ver.indexOf('.'));
        ver = ver.substring(ver.indexOf('.') + 1);
        fix = ver.substring(0, ver.indexOf('.'));
        backupProdVer = major + "." + minor + "." + fix;

        // If both product versions are same return true else return false
        if(curProdVer.equals(backupProdVer))
        {
            debug.trace("klmapi", CLASS_NAME, "validateRestoreBackupFile", "Valid jar file. Current product version: " + curProdVer + " and backup jar product version: " + backupProdVer);
            debug.exit("klmapi", CLASS_NAME, "validateRestoreBackupFile");
            return true;
        }
        else
        {
            debug.trace("klmapi", CLASS_NAME, "validateRestoreBackupFile", "Error! Invalid jar file. Current product version: " + curProdVer + " and backup jar product version: " + backupProdVer);
            debug.exit("klmapi", CLASS_NAME, "validateRestoreBackupFile");
            return false;
        }
    }

    /***************************************** PROGRESS SERVICE FOR BACKUP RESTORE OPERATION *************************/
    /**
     * @return true if the restore operation is running.
     */
    @Override
    public synchronized boolean isRunning()
    {
		return this.restoreHandlerInterface.isRunning();
    }

    /**
     * Returns the progress of this operation as a percent.
     * @return int from 0 to 100%
     */
    @Override
    public synchronized int getProgress()
    {
		return this.restoreHandlerInterface.getProgress();
    }

    /**
     * @return The status of this restore, if completed or running.
     */
    @Override
    public synchronized int getResult(String restoreTaskId)
    {
    	return this.restoreHandlerInterface.getResult(restoreTaskId);
    }

	@Override
	public String getRestoreFilePath()
	{
		return this.restoreHandlerInterface.getRestoreFilePath();
	}
	/**
	 * Starts the restore of a backup database.
	 *
	 * @param restoreId A unique identifier for the restore operation.
	 * @param restoreFilePath The path to the restore backup file.
	 * @param password The password to use for the credentials zip.
	 *
	 * @return The code that indicates the progress of the operation.
	 * @throws KLMException
	 */
	@Override
	public int restore(String restoreId, String restoreFilePath, String password) throws KLMException
	{
		// A backup from the same major.minor.fix release uses the in-version handler. Any other
		// release is handed to the version-to-version handler, which is loaded by name.
		if (validateRestoreBackupFile(restoreFilePath))
		{
			this.restoreHandlerInterface = RestoreHandler.getInstance();
		}
		else
		{
			this.restoreHandlerInterface  = (RestoreHandlerInterface)getInstance("com.ibm.sklm.server.migrate.v2v.backup.RestoreHandlerV2V");
		}
		// The restore id is not passed on, so the delegate always receives null.
		return this.restoreHandlerInterface.restore(null, restoreFilePath, password);
	}

    /**
     * The class must expose a public static no-argument getInstance(). Class lookup failures and
     * invocation failures are both wrapped as the cause of a KLMException.
     */
    private static Object getInstance(String className) throws KLMException
	{
    	Object theInstance = null;
    	Class theClass = null;
    	
		try
		{
	        theClass = Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw (KLMException)(new KLMException()).initCause(e);
		}
		
		try
		{
	        Method method = theClass.getMethod("getInstance");
	        theInstance = method.invoke(null, (Object[]) null);
		}
		catch (Exception e)
		{
			throw (KLMException)(new KLMException()).initCause(e);
		}
		
		return theInstance;
	}
    
    /**
     * This static function is used to peek into the backup file, read the descriptor
     * into a Backup object and return it to the caller.
     * 
     * @param file
     * 			the backup file name to directly extract the Backup object.
     * @return
     * 			the parsed Backup object.
     * @throws KLMException
     */
    public static Backup readBackupDescriptor(File file) throws KLMException
    {
    	return RestoreHandler.readBackupDescriptor(file);
    }
}
