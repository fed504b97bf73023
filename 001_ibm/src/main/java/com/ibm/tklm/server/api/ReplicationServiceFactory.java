/*
 * Builds the server's service facades by instantiating provider classes by name through reflection
 * and wrapping each in its matching service class. Most getters follow one pattern: getInstance
 * loads and constructs a fixed implementation class, an instanceof check confirms it implements
 * the expected SPI interface, and the wrapper is returned, otherwise a KLMException is thrown. The
 * authorization getter differs by first consulting a replication configuration property for a
 * provider class and falling back to a fixed class. No state is kept between calls, so getters can
 * be called in any order and each reflective call yields new objects.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.config.ReplicationConfig;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.spi.ArchiveServiceSpi;
import com.ibm.tklm.server.api.spi.AuditServiceSpi;
import com.ibm.tklm.server.api.spi.AuthorizationServiceSpi;
import com.ibm.tklm.server.api.spi.BackupServiceSpi;
import com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi;
import com.ibm.tklm.server.api.spi.ConfigServiceSpi;
import com.ibm.tklm.server.api.spi.DeviceServiceSpi;
import com.ibm.tklm.server.api.spi.GroupServiceSpi;
import com.ibm.tklm.server.api.spi.InfoServiceSpi;
import com.ibm.tklm.server.api.spi.KMIPServiceSpi;
import com.ibm.tklm.server.api.spi.KMIPTemplateServiceSpi;
import com.ibm.tklm.server.api.spi.KeyDistributionKeyServingServiceSpi;
import com.ibm.tklm.server.api.spi.KeyGroupOperationServiceSpi;
import com.ibm.tklm.server.api.spi.KeyOperationServiceSpi;
import com.ibm.tklm.server.api.spi.KeyServerServiceSpi;
import com.ibm.tklm.server.api.spi.KeyStoreServiceSpi;
import com.ibm.tklm.server.api.spi.MachineIdentityServiceSpi;
import com.ibm.tklm.server.api.spi.PendingAutoServiceSpi;
import com.ibm.tklm.server.api.spi.TaskSchedulerServiceSpi;
import com.ibm.tklm.server.api.spi.TemplateServiceSpi;

public class ReplicationServiceFactory {

	public static KLMService getService(int service_type){

		return null;
	}

	/**
	 * Each call constructs a new KeyOperationServiceImpl and a new KeyOperationService around it;
	 * nothing is cached, so callers that want to share one instance must keep the returned object
	 * themselves.
	 */
	public static KeyOperationService getKeyOperationService()  throws KLMException{

		// The class name must be read from the config file
		
		Object impl = getInstance("com.ibm.tklm.server.api.spi.impl.KeyOperationServiceImpl");
		
		// getInstance returns Object, so this check turns a loaded class that does not implement
		// the SPI into a KLMException with a descriptive message instead of a ClassCastException
		// at the cast.
		if (impl instanceof KeyOperationServiceSpi){
			return new KeyOperationService((KeyOperationServiceSpi)impl);
		}
		else
			throw new KLMException("The instantiated object is not instance of KeyOperationServiceSpi");

	}
	
	public static ArchiveService getArchiveService() throws KLMException {

		Object impl = getInstance("com.ibm.tklm.server.api.spi.impl.ArchiveServiceImpl");
		
		if (impl instanceof ArchiveServiceSpi){
			return new ArchiveService((ArchiveServiceSpi)impl);
		}
		else
			throw new KLMException("The instantiated object is not instance of ArchiveServiceSpi");

	}

	public static AuditService getAuditService() throws KLMException {
		// The class name must be read from the config file
		Object impl = getInstance("com.ibm.tklm.server.api.spi.impl.AuditServiceImpl");
		
		if (impl instanceof AuditServiceSpi){
			return new AuditService((AuditServiceSpi)impl);
		}
		else
			throw new KLMException("The instantiated object is not instance of AuditServiceSpi");

	}
	
	public static PendingAutoService getPendingAutoService() throws KLMException {
		// The class name must be read from the config file
		Object impl = getInstance("com.ibm.tklm.server.api.spi.impl.PendingAutoServiceImpl");
		
		if (impl instanceof PendingAutoServiceSpi){
			return new PendingAutoService((PendingAutoServiceSpi)impl);
		}
		else
			throw new KLMException("The instantiated object is not instance of PendingAutoServiceSpi");

	}
	
	public static InfoService getInfoService() throws KLMException {
		// The class name must be read from the config file
		Object impl = getInstance("com.ibm.tklm.server.api.spi.impl.InfoServiceImpl");
		
		if (impl instanceof InfoServiceSpi){
			return new InfoService((InfoServiceSpi)impl);
		}
		else
			throw new KLMException("The instantiated object is not instance of InfoServiceSpi");

	}
	
	public static MachineIdentityService getMachineIdentityService() throws KLMException {
		Object impl = getInstance("com.ibm.tklm.server.api.spi.impl.MachineIdentityServiceImpl");
		
		if (impl instanceof MachineIdentityServiceSpi){
			return new MachineIdentityService((MachineIdentityServiceSpi)impl);
		}
		else
			throw new KLMException("The instantiated object is not instance of MachineIdentityServiceSpi");
	}

	public static GroupService getGroupService() throws KLMException {

		Object impl = getInstance("com.ibm.tklm.server.api.spi.impl.GroupServiceImpl");
		
		if (impl instanceof GroupServiceSpi){
			return new GroupService((GroupServiceSpi)impl);
		}
		else
			throw new KLMException("The instantiated object is not instance of GroupServiceImpl");

		
	}

	public static KMIPTemplateService getKMIPTemplateService() throws KLMException {
		Object impl = getInstance("com.ibm.tklm.server.api.spi.impl.KMIPTemplateServiceImpl");
		
		if (impl instanceof KMIPTemplateServiceSpi){
			return new KMIPTemplateService((KMIPTemplateServiceSpi)impl);
		}
		else
			throw new KLMException("The instantiated object is not instance of KMIPTemplateServiceSpi");
	}

	public static KMIPService getKMIPService() throws KLMException {
		Object impl = getInstance("com.ibm.tklm.server.api.spi.impl.KMIPServiceImpl");
		
		if (impl instanceof KMIPServiceSpi){
			return new KMIPService((KMIPServiceSpi)impl);
		}
		else
			throw new KLMException("The instantiated object is not instance of KMIPServiceSpi");
	}

	/**
	 * Resolves the authorization provider in two stages: a class named by the configuration
	 * property is tried first, and the fixed default implementation is used if the property is
	 * absent, the class cannot be instantiated, or it does not implement AuthorizationServiceSpi.
	 */
	public static AuthorizationService getAuthorizationService() throws KLMException {
		final String CONFIG_IMPL_CLASS = "com.ibm.tklm.common.config.ReplicationConfigImpl";
		final String AUTH_CLASS = "authorization.provider.class";

		// The configuration implementation is itself selected by class name, and init() runs on
		// every call before any property is read.
		ReplicationConfig config = ReplicationConfig.getInstance(CONFIG_IMPL_CLASS);
		config.init();
		// The cast sits outside the try block, so a property holding a non-String value throws
		// ClassCastException here instead of reaching the fallback.
		String providerClass = (String) config.get(AUTH_CLASS);
		// A missing property skips straight to the default provider.
		if(providerClass != null) {
			try {
				Object impl = getInstance(providerClass);		
				// If the configured class loads but is not an AuthorizationServiceSpi, no
				// exception is raised; control simply leaves the try block and the default is
				// used.
				if (impl instanceof AuthorizationServiceSpi){
					return new AuthorizationService((AuthorizationServiceSpi)impl);
				}

			}catch(Exception ex) {
				/*
				 * if any exception occurs fall back on default authorization impl
				 */
			}
		}
		// The class name must be read from the config file
		Object impl = getInstance("com.ibm.tklm.server.api.spi.impl.AuthorizationServiceImpl");

		// Unlike the configured provider, failures for the default class are not caught, so a
		// default that cannot be loaded or is not the SPI type reaches the caller as KLMException.
		if (impl instanceof AuthorizationServiceSpi) {
			return new AuthorizationService((AuthorizationServiceSpi)impl);
		}
		else {
			throw new KLMException("The instantiated object is not instance of AuthorizationServiceSpi");
		}
	}

	public static BackupService getBackupService() throws KLMException {
		// The class name must be read from the config file
		Object impl = getInstance("com.ibm.tklm.server.api.spi.impl.BackupServiceImpl");
		
		if (impl instanceof BackupServiceSpi){
			return new BackupService((BackupServiceSpi)impl);
		}
		else
			throw new KLMException("The instantiated object is not instance of BackupServiceSpi");
	}

	/**
	 * Returns the certificate facade; the check and error path match the key operation getter, so
	 * a classpath lacking CertificateOperationServiceImpl fails inside getInstance before the
	 * check runs.
	 */
	public static CertificateOperationService getCertOperationService()  throws KLMException{

		// The class name must be read from the config file
		
		Object impl = getInstance("com.ibm.tklm.server.api.spi.impl.CertificateOperationServiceImpl");
		
		if (impl instanceof CertificateOperationServiceSpi){
			return new CertificateOperationService((CertificateOperationServiceSpi)impl);
		}
		else
			throw new KLMException("The instantiated object is not instance of CertificateOperationServiceSpi");

	}
	
	
	public static ReplicationConfigService getReplicationConfigService()  throws KLMException{

		// The class name must be read from the config file
		
		Object impl = getInstance("com.ibm.tklm.server.api.spi.impl.ReplicationConfigServiceImpl");
		
		// The wrapper is named for replication configuration but its provider contract is
		// ConfigServiceSpi, which is the type checked here.
		if (impl instanceof ConfigServiceSpi){
			return new ReplicationConfigService((ConfigServiceSpi)impl);
		}
		else
			throw new KLMException("The instantiated object is not instance of ConfigServiceSpi");

	}

	public static DeviceService getDeviceService()  throws KLMException{

		// The class name must be read from the config file
		
		Object impl = getInstance("com.ibm.tklm.server.api.spi.impl.DeviceServiceImpl");
		
		if (impl instanceof DeviceServiceSpi){
			return new DeviceService((DeviceServiceSpi)impl);
		}
		else
			throw new KLMException("The instantiated object is not instance of DriveServiceSpi");

	}

	public static KeyDistributionKeyServingService getKeyDistributionAndServingService()  throws KLMException{

		// The class name must be read from the config file
		
		Object impl = getInstance("com.ibm.tklm.server.api.spi.impl.KeyDistributionKeyServingServiceImpl");
		
		if (impl instanceof KeyDistributionKeyServingServiceSpi){
			return new KeyDistributionKeyServingService((KeyDistributionKeyServingServiceSpi)impl);
		}
		else
			throw new KLMException("The instantiated object is not instance of KeyDistributionKeyServingServiceSpi");

	}

	public static KeyGroupOperationService getKeyGroupOperationService()  throws KLMException{

		Object impl = getInstance("com.ibm.tklm.server.api.spi.impl.KeyGroupOperationServiceImpl");

		if (impl instanceof KeyGroupOperationServiceSpi){
			return new KeyGroupOperationService((KeyGroupOperationServiceSpi)impl);
		}
		else
			throw new KLMException("The instantiated object is not instance of KeyGroupOperationServiceSpi");

	}

	public static KeyStoreService getKeyStoreService()  throws KLMException{
		Object impl = getInstance("com.ibm.tklm.server.api.spi.impl.KeyStoreServiceImpl");
		
		if (impl instanceof KeyStoreServiceSpi){
			return new KeyStoreService((KeyStoreServiceSpi)impl);
		}
		else
			throw new KLMException("The instantiated object is not instance of KeyStoreServiceSpi");
	}

	public static TaskSchedulerService getTaskSchedulerService()  throws KLMException{
		Object impl = getInstance("com.ibm.tklm.server.api.spi.impl.TaskSchedulerServiceImpl");
		
		if (impl instanceof TaskSchedulerServiceSpi){
			return new TaskSchedulerService((TaskSchedulerServiceSpi)impl);
		}
		else
			throw new KLMException("The instantiated object is not instance of TaskSchedulerServiceSpi");
	}
	
	public static LKLMService getLKLMService() throws KLMException {
		return null;
	}

	public static PolicyService getPolicyService() {
		return null;
	}

	public static TemplateService getTemplateService() throws KLMException {

		// Remove the hard coded class name
		Object impl = getInstance("com.ibm.tklm.server.api.spi.impl.TemplateServiceImpl");
		
		if (impl instanceof TemplateServiceSpi){
			return new TemplateService((TemplateServiceSpi)impl);
		}
		else
			throw new KLMException("The instantiated object is not instance of TemplateServiceSpi");
	}
	
	public static KeyServerService getKeyServerService() throws KLMException {
		Object impl = getInstance("com.ibm.tklm.server.api.spi.impl.KeyServerServiceImpl");
		
		if (impl instanceof KeyServerServiceSpi){
			return new KeyServerService((KeyServerServiceSpi)impl);
		}
		else
			throw new KLMException("The instantiated object is not instance of KeyServerServiceSpi");
	}

	public static UserService getUserService() {
		return null;
	}


	
	/**
	 * Loads className with Class.forName and calls its no-argument constructor, wrapping the three
	 * checked reflection failures in KLMException with the original exception kept as the cause;
	 * on success it never returns null, since newInstance either returns an object or throws.
	 */
	private static Object getInstance(String className) throws KLMException{

		Class clazz = null;
		Object impl = null;
		try{
			// Class.forName also initializes the class, so errors from its static initializers
			// occur here and are not caught by this method.
			clazz = Class.forName(className);
			try{
				// newInstance needs an accessible no-argument constructor: an abstract class,
				// interface or class without one raises InstantiationException, an inaccessible
				// one IllegalAccessException, and any exception the constructor itself throws
				// passes through unwrapped.
				impl = clazz.newInstance();
			}catch(InstantiationException ie){
				// initCause returns Throwable, hence the cast back; the exception is built with
				// the no-argument constructor, so details of the reflective failure travel in the
				// cause.
				throw (KLMException)new KLMException().initCause(ie);
			}catch(IllegalAccessException ia){
				throw (KLMException)new KLMException().initCause(ia);
			}
		}catch(ClassNotFoundException cnf){
			// A mistyped or absent implementation class name ends here.
			throw (KLMException)new KLMException().initCause(cnf);
		}
		return impl;
	}
	
}
