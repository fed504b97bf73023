/*
 * Builds the public service objects by loading a named implementation class through reflection,
 * checking that it implements the matching SPI interface, and wrapping it in the corresponding
 * service type. Every getter that loads a class goes through the private getInstance, which turns
 * a class that cannot be found or instantiated into a KLMException with the original exception as
 * its cause. Nothing is cached, so each call produces a new implementation object and a new
 * wrapper. Authorization is the only service whose implementation class can be chosen through
 * configuration; every other getter uses a fixed class name.
 */
package com.ibm.tklm.server.api;

import com.ibm.tklm.common.config.Config;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.server.api.spi.AliasHandleServiceSPI;
import com.ibm.tklm.server.api.spi.ArchiveServiceSpi;
import com.ibm.tklm.server.api.spi.AuditServiceSpi;
import com.ibm.tklm.server.api.spi.AuthorizationServiceSpi;
import com.ibm.tklm.server.api.spi.BackupServiceSpi;
import com.ibm.tklm.server.api.spi.CertificateOperationServiceSpi;
import com.ibm.tklm.server.api.spi.ConfigServiceSpi;
import com.ibm.tklm.server.api.spi.ConflictResolutionServiceSpi;
import com.ibm.tklm.server.api.spi.DeviceServiceSpi;
import com.ibm.tklm.server.api.spi.ExportServiceSpi;
import com.ibm.tklm.server.api.spi.GroupServiceSpi;
import com.ibm.tklm.server.api.spi.ImportServiceSpi;
import com.ibm.tklm.server.api.spi.InfoServiceSpi;
import com.ibm.tklm.server.api.spi.InstanceServiceSPI;
import com.ibm.tklm.server.api.spi.KMIPEncryptDecryptSpi;
import com.ibm.tklm.server.api.spi.KMIPMACSpi;
import com.ibm.tklm.server.api.spi.KMIPServiceSpi;
import com.ibm.tklm.server.api.spi.KMIPSignSpi;
import com.ibm.tklm.server.api.spi.KMIPTemplateServiceSpi;
import com.ibm.tklm.server.api.spi.KMIPrngSpi;
import com.ibm.tklm.server.api.spi.KMTObjectServiceSpi;
import com.ibm.tklm.server.api.spi.KeyDistributionKeyServingServiceSpi;
import com.ibm.tklm.server.api.spi.KeyGroupOperationServiceSpi;
import com.ibm.tklm.server.api.spi.KeyGroupServiceSpi;
import com.ibm.tklm.server.api.spi.KeyOperationServiceSpi;
import com.ibm.tklm.server.api.spi.KeyPairOperationServiceSpi;
import com.ibm.tklm.server.api.spi.KeyServerServiceSpi;
import com.ibm.tklm.server.api.spi.KeyStoreServiceSpi;
import com.ibm.tklm.server.api.spi.MachineIdentityServiceSpi;
import com.ibm.tklm.server.api.spi.OpaqueObjectOperationServiceSpi;
import com.ibm.tklm.server.api.spi.PendingAutoServiceSpi;
import com.ibm.tklm.server.api.spi.ReplicationServiceSpi;
import com.ibm.tklm.server.api.spi.TaskSchedulerServiceSpi;
import com.ibm.tklm.server.api.spi.TemplateServiceSpi;

/**
 * All members are static and the class has no fields, so the factory keeps no state between calls
 * and no setup call is needed before using any getter.
 */
public class ServiceFactory {

	public static KLMService getService(int service_type) {
		return null;
	}
	
        /**
         * For example, if KeyOperationServiceImpl is on the classpath with a public no-argument
         * constructor, getInstance returns a new object of it, the instanceof test passes, and the
         * caller gets a new KeyOperationService around it. The test turns a class of the wrong
         * type into a KLMException with a message, rather than a ClassCastException at the cast.
         */
        public static KeyOperationService getKeyOperationService() throws KLMException {

			Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.KeyOperationServiceImpl" );
			if(obj instanceof KeyOperationServiceSpi){        	
			KeyOperationServiceSpi keyOpService = (KeyOperationServiceSpi) obj;
				return new KeyOperationService(keyOpService);
			}else{
				throw new KLMException("The instantiated object is not instance of KeyOperationServiceSpi");
			}
	}

        /**
         * If OpaqueObjectOperationServiceImpl cannot be found, getInstance throws a KLMException
         * whose cause is the ClassNotFoundException, and the type check below never runs.
         */
        public static OpaqueObjectOperationService getOpaqueObjectOperationService() throws KLMException {

			Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.OpaqueObjectOperationServiceImpl" );
			if(obj instanceof OpaqueObjectOperationServiceSpi){
				OpaqueObjectOperationServiceSpi opaqueObjopService = (OpaqueObjectOperationServiceSpi) obj;
				return new OpaqueObjectOperationService(opaqueObjopService);
			}else{
				throw new KLMException("The instantiated object is not instance of OpaqueObjectOperationServiceSpi");
			}
        }
        
	/**
	 * Two calls return two distinct KeyPairOperationService objects over two distinct
	 * implementation instances. Any state meant to be shared between callers has to live inside
	 * the implementation class, not in this factory.
	 */
	public static KeyPairOperationService getKeyPairOperationService() throws KLMException {

			Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.KeyPairOperationServiceImpl" );
			if(obj instanceof KeyPairOperationServiceSpi){
				KeyPairOperationServiceSpi keyPairOpService = (KeyPairOperationServiceSpi) obj;
				return new KeyPairOperationService(keyPairOpService);
			}else{
				throw new KLMException("The instantiated object is not instance of KeyPairOperationServiceSpi");
			}
	}

	/**
	 * The else branch is reached only when the class loads and instantiates but does not implement
	 * ArchiveServiceSpi, because Class.newInstance never returns null.
	 */
	public static ArchiveService getArchiveService() throws KLMException {
	
			Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.ArchiveServiceImpl" );
			if(obj instanceof ArchiveServiceSpi){
				ArchiveServiceSpi archiveService= (ArchiveServiceSpi) obj;
				return new ArchiveService(archiveService);
			}else{
				throw new KLMException("The instantiated object is not instance of ArchiveServiceSpi");
			}
	}

	/**
	 * Exceptions thrown by the AuditServiceImpl constructor are not wrapped by getInstance.
	 * Class.newInstance passes them through unchanged, so they reach the caller as they were
	 * thrown.
	 */
	public static AuditService getAuditService() throws KLMException {
		
			Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.AuditServiceImpl" );
			if(obj instanceof AuditServiceSpi){       	
				AuditServiceSpi auditService= (AuditServiceSpi) obj;
				return new AuditService(auditService);
			}else{
				throw new KLMException("The instantiated object is not instance of AuditServiceSpi");
			}
	}

	/**
	 * Follows the same load, check, wrap sequence, using PendingAutoServiceImpl and
	 * PendingAutoServiceSpi.
	 */
	public static PendingAutoService getPendingAutoService() throws KLMException {
		
			Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.PendingAutoServiceImpl" );
			if(obj instanceof PendingAutoServiceSpi){       	
				PendingAutoServiceSpi pendingAutoService= (PendingAutoServiceSpi) obj;
				return new PendingAutoService(pendingAutoService);
			}else{
				throw new KLMException("The instantiated object is not instance of PendingAutoServiceSpi");
			}
	}
	
	/**
	 * The implementation is looked up by its string name only, so renaming or moving
	 * InfoServiceImpl needs this literal updated. Without that change, the failure shows up only
	 * at run time as a KLMException.
	 */
	public static InfoService getInfoService() throws KLMException {
			
			Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.InfoServiceImpl" );
			if(obj instanceof InfoServiceSpi){          	
				InfoServiceSpi infoService= (InfoServiceSpi) obj;
				return new InfoService(infoService);
        		}else{
				throw new KLMException("The instantiated object is not instance of InfoServiceSpi");
      			}
	}
	
        /**
         * Loads MachineIdentityServiceImpl. The wrapper takes the SPI object as its only
         * constructor argument, which is the contract every getter here relies on.
         */
        public static MachineIdentityService getMachineIdentityService() throws KLMException {
				Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.MachineIdentityServiceImpl" );
				if(obj instanceof MachineIdentityServiceSpi){
					MachineIdentityServiceSpi machineidentityService= (MachineIdentityServiceSpi) obj;
					return new MachineIdentityService(machineidentityService);
				}else{
					throw new KLMException("The instantiated object is not instance of MachineIdentityServiceSpi");
				}
        }


	/**
	 * The template service for the KMIP protocol is separate from getTemplateService. Each uses
	 * its own implementation class and its own SPI interface.
	 */
	public static KMIPTemplateService getKMIPTemplateService() throws KLMException {

			Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.KMIPTemplateServiceImpl" );
			if(obj instanceof KMIPTemplateServiceSpi){
				KMIPTemplateServiceSpi kmiptemplateService= (KMIPTemplateServiceSpi) obj;
				return new KMIPTemplateService(kmiptemplateService);
			}else{
				throw new KLMException("The instantiated object is not instance of KMIPTemplateServiceSpi");
			}
 	}


	/**
	 * Each call creates a new KMIPServiceImpl instance. Callers that need one instance across
	 * several requests have to keep the returned KMIPService themselves.
	 */
	public static KMIPService getKMIPService() throws KLMException {

			Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.KMIPServiceImpl" );
			if(obj instanceof KMIPServiceSpi){
				KMIPServiceSpi kmipService= (KMIPServiceSpi) obj;
				return new KMIPService(kmipService);
			}else{
				throw new KLMException("The instantiated object is not instance of KMIPServiceSpi");
			}
	}
	
	
	/**
	 * The loaded class is KMIPrngImpl and the facade is KMIPRandomNumberGenerationService, so the
	 * implementation name does not mirror the facade name. This literal and the KMIPrngSpi check
	 * have to stay in step.
	 */
	public static KMIPRandomNumberGenerationService getKMIPRandomNumberGenerationService() throws KLMException {
		
			Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.KMIPrngImpl" );
			if(obj instanceof KMIPrngSpi){
				KMIPrngSpi KMIPService= (KMIPrngSpi) obj;
				return new KMIPRandomNumberGenerationService(KMIPService);
			}else{
				throw new KLMException("The instantiated object is not instance of KMIPrngSpi");
			}
	}

	/**
	 * Looks for a provider class name in configuration first. Only when none is set, or the
	 * configured class cannot be used as an AuthorizationServiceSpi, does it load the default
	 * AuthorizationServiceImpl.
	 */
	public static AuthorizationService getAuthorizationService() throws KLMException {

		// The first name is the configuration implementation handed to Config.getInstance. The
		// second is the property key whose value names a custom authorization provider class.
		String CONFIG_IMPL_CLASS = "com.ibm.tklm.common.config.ConfigImpl";
		String AUTH_CLASS =  "authorization.provider.class";

		Config config = Config.getInstance(CONFIG_IMPL_CLASS);
		// init is called on every invocation of this getter, before the property lookup, so the
		// lookup never runs against an uninitialized Config.
		config.init();

		// The cast sits outside any try block. A non-String value stored under the key would
		// therefore throw ClassCastException out of this method instead of falling back to the
		// default.
		String providerClass = (String) config.get(AUTH_CLASS);

		// A null value means no custom provider is configured, and the default implementation
		// below is used directly.
		if (providerClass != null) {
			// Any Exception from loading, from instantiation or from the provider's constructor is
			// discarded, including the KLMException from getInstance. A class that loads but does
			// not implement AuthorizationServiceSpi also leaves this block without a return.
			// Errors are not caught.
			try {
				Object obj = getInstance(providerClass);
				if(obj instanceof AuthorizationServiceSpi){
					AuthorizationServiceSpi authService= (AuthorizationServiceSpi) obj;
					return new AuthorizationService(authService);
				}
			} catch (Exception e) { }
			// an unusable configured provider falls back to the default one
		}

		// Unlike the configured path, failures on this default path are not swallowed. They reach
		// the caller as KLMException, or as whatever the constructor threw.
		Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.AuthorizationServiceImpl" );
		if(obj instanceof AuthorizationServiceSpi){
			AuthorizationServiceSpi authService= (AuthorizationServiceSpi) obj;
			return new AuthorizationService(authService);
		}else{
			 throw new KLMException("The instantiated object is not instance of AuthorizationServiceSpi");
		}
    }

        /**
         * Loads BackupServiceImpl through the same reflective path. There is no configuration
         * override here.
         */
        public static BackupService getBackupService() throws KLMException {

			Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.BackupServiceImpl" );
			if(obj instanceof BackupServiceSpi){
				BackupServiceSpi backupService= (BackupServiceSpi) obj;
				return new BackupService(backupService);
			}else{
				throw new KLMException("The instantiated object is not instance of BackupServiceSpi");
			}
    }
  		
	/**
	 * The getter name is shortened to getCertOperationService, but it loads
	 * CertificateOperationServiceImpl and checks it against CertificateOperationServiceSpi.
	 */
	public static CertificateOperationService getCertOperationService() throws KLMException {

			Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.CertificateOperationServiceImpl" );
			if(obj instanceof CertificateOperationServiceSpi){
				CertificateOperationServiceSpi certOpService= (CertificateOperationServiceSpi) obj;
				return new CertificateOperationService(certOpService);
			}else{
				throw new KLMException("The instantiated object is not instance of CertificateOperationServiceSpi");
			}
	}


	/**
	 * ConfigServiceSpi is the contract used for both the general and the replication configuration
	 * services. Only the loaded class and the wrapper type differ between the two getters.
	 */
	public static ConfigService getConfigService() throws KLMException {

		Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.ConfigServiceImpl");
		if (obj instanceof ConfigServiceSpi) {
			ConfigServiceSpi configService = (ConfigServiceSpi) obj;
			return new ConfigService(configService);
		} else {
			throw new KLMException("The instantiated object is not instance of ConfigServiceSpi");
		}
	}

	/**
	 * The SPI interface here is spelled InstanceServiceSPI, with an upper-case suffix, and the
	 * check must use that exact type.
	 */
	public static InstanceService getInstanceService() throws KLMException {

		Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.InstanceServiceImpl");
		if (obj instanceof InstanceServiceSPI) {
			InstanceServiceSPI instanceService = (InstanceServiceSPI) obj;
			return new InstanceService(instanceService);
		} else {
			throw new KLMException("The instantiated object is not instance of InstanceServiceSPI");
		}
	}
	
	/**
	 * ReplicationConfigServiceImpl is accepted as long as it implements ConfigServiceSpi. The
	 * result is wrapped in ReplicationConfigService rather than ConfigService.
	 */
	public static ReplicationConfigService getReplicationConfigService() throws KLMException {

		Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.ReplicationConfigServiceImpl");
		if (obj instanceof ConfigServiceSpi) {
			ConfigServiceSpi configService = (ConfigServiceSpi) obj;
			return new ReplicationConfigService(configService);
		} else {
			throw new KLMException("The instantiated object is not instance of ConfigServiceSpi");
		}
	}
  	
    /**
     * Loads DeviceServiceImpl. A class without an accessible no-argument constructor fails inside
     * getInstance before the type check runs.
     */
    public static DeviceService getDeviceService() throws KLMException {

			Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.DeviceServiceImpl" );
			if(obj instanceof DeviceServiceSpi){
				DeviceServiceSpi deviceService= (DeviceServiceSpi) obj;
				return new DeviceService(deviceService);
			}else{
				throw new KLMException("The instantiated object is not instance of DeviceServiceSpi");
			}
    }
  		
	/**
	 * The getter name says "And" while the implementation and SPI names do not. The literal and
	 * the instanceof type are what decide the class used.
	 */
	public static KeyDistributionKeyServingService getKeyDistributionAndServingService() throws KLMException {
	
			Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.KeyDistributionKeyServingServiceImpl");
			if(obj instanceof KeyDistributionKeyServingServiceSpi){
				KeyDistributionKeyServingServiceSpi keyDistribution= (KeyDistributionKeyServingServiceSpi) obj;
				return new KeyDistributionKeyServingService(keyDistribution);
			}else{
				throw new KLMException("The instantiated object is not instance of KeyDistributionKeyServingServiceSpi");
			}
	}
		
	/**
	 * Key group operations come from KeyGroupOperationServiceImpl, which is a different class and
	 * SPI from the one loaded by getKeyGroupService further down.
	 */
	public static KeyGroupOperationService getKeyGroupOperationService() throws KLMException {

			Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.KeyGroupOperationServiceImpl" );
			if(obj instanceof KeyGroupOperationServiceSpi){
				KeyGroupOperationServiceSpi keyGroupService= (KeyGroupOperationServiceSpi) obj;
				return new KeyGroupOperationService(keyGroupService);
			}else{
				throw new KLMException("The instantiated object is not instance of KeyGroupOperationServiceSpi");
			}
	}
	
     /**
      * Loads GroupServiceImpl and requires it to implement GroupServiceSpi.
      */
     public static GroupService getGroupService() throws KLMException {

			Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.GroupServiceImpl" );
			if(obj instanceof GroupServiceSpi){
				GroupServiceSpi groupService= (GroupServiceSpi) obj;
				return new GroupService(groupService);
			}else{
				throw new KLMException("The instantiated object is not instance of GroupServiceImpl");
			}
	}

    /**
     * Loads KeyStoreServiceImpl. Every call yields a new, independent implementation object.
     */
    public static KeyStoreService getKeyStoreService() throws KLMException {

			Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.KeyStoreServiceImpl" );
			if(obj instanceof KeyStoreServiceSpi){
				KeyStoreServiceSpi keyStoreService= (KeyStoreServiceSpi) obj;
				return new KeyStoreService(keyStoreService);
			}else{
				throw new KLMException("The instantiated object is not instance of KeyStoreServiceSpi");
			}
    }
 

    /**
     * Loads TaskSchedulerServiceImpl. Because each call builds a new instance, any scheduling
     * state must be held by the implementation, not by this factory.
     */
    public static TaskSchedulerService getTaskSchedulerService() throws KLMException {

			Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.TaskSchedulerServiceImpl" );
			if(obj instanceof TaskSchedulerServiceSpi){
				TaskSchedulerServiceSpi taskSchedulerService= (TaskSchedulerServiceSpi) obj;
				return new TaskSchedulerService(taskSchedulerService);
			}else{
				throw new KLMException("The instantiated object is not instance of TaskSchedulerServiceSpi");
			}
    }

    public static LKLMService getLKLMService() throws KLMException {
    	return null;
    }
		
	public static PolicyService getPolicyService() {
		return null;
	}
  	
	/**
	 * Loads the general TemplateServiceImpl, which is distinct from the KMIP template
	 * implementation.
	 */
	public static TemplateService getTemplateService() throws KLMException {
		
			Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.TemplateServiceImpl" );
			if(obj instanceof TemplateServiceSpi){
				TemplateServiceSpi templateService= (TemplateServiceSpi) obj;
				return new TemplateService(templateService);
			}else{
				throw new KLMException("The instantiated object is not instance of TemplateServiceSpi");
			}
	}

     /**
      * Loads KeyServerServiceImpl through the shared reflective helper.
      */
     public static KeyServerService getKeyServerService() throws KLMException {

			Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.KeyServerServiceImpl" );
			if(obj instanceof KeyServerServiceSpi){
				KeyServerServiceSpi keyServerService= (KeyServerServiceSpi) obj;
				return new KeyServerService(keyServerService);
			}else{
				throw new KLMException("The instantiated object is not instance of KeyServerServiceSpi");
			}
     }

    public static UserService getUserService() {
    	return null;
    }
    
    /**
     * Loads ReplicationServiceImpl, which is separate from the replication configuration service
     * built by getReplicationConfigService.
     */
    public static ReplicationService getReplicationService() throws KLMException {

			Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.ReplicationServiceImpl" );
			if(obj instanceof ReplicationServiceSpi){
				ReplicationServiceSpi replicationService= (ReplicationServiceSpi) obj;
				return new ReplicationService(replicationService);
			}else{
				throw new KLMException("The instantiated object is not instance of ReplicationServiceSpi");
			}
     }
  		
	/**
	 * Turns a fully qualified class name into a new instance, or a KLMException carrying the
	 * underlying reflective exception as its cause. The result is never null.
	 */
	@SuppressWarnings("rawtypes")
	private static Object getInstance(String providerClass) throws KLMException {

		Class classObj = null;
		try {
			// Class.forName with one argument uses the class loader that defined this factory, so
			// every implementation named here must be visible to that loader. Static
			// initialization runs at this point, and errors it raises are not caught.
			classObj = Class.forName(providerClass);
		} catch (ClassNotFoundException e) {
		   // initCause returns Throwable, so the result is cast back to KLMException. The
		   // exception has no message of its own; the detail is in the chained cause.
		   throw (KLMException) new KLMException().initCause(e);
		}

		try {
			// newInstance needs a concrete class with a no-argument constructor that this class
			// can access. An interface, an abstract class or a missing nullary constructor leads
			// to InstantiationException, and an inaccessible constructor leads to
			// IllegalAccessException.
			return classObj.newInstance();
		} catch (InstantiationException e) {
			throw (KLMException) new KLMException().initCause(e);
		} catch (IllegalAccessException e) {
			throw (KLMException) new KLMException().initCause(e);
		}
	
	}
	
	/**
	 * Wraps KMTObjectServiceImpl in KMTObjectOperationService. The SPI type is
	 * KMTObjectServiceSpi, so the facade and SPI names differ.
	 */
	public static KMTObjectOperationService getKMTObjectService() throws KLMException {

			Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.KMTObjectServiceImpl" );
			if(obj instanceof KMTObjectServiceSpi){
				KMTObjectServiceSpi kmtObjectService = (KMTObjectServiceSpi) obj;
				return new KMTObjectOperationService(kmtObjectService);
			}else{
				throw new KLMException("The instantiated object is not instance of KMTObjectOperationService");
			}
	}

        /**
         * Loads KMIPEncryptDecryptImpl, whose name has no "Service" suffix, and requires it to
         * implement KMIPEncryptDecryptSpi.
         */
        public static KMIPEncryptDecryptService getKMIPEncryptionDecryptionService() throws KLMException {

			Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.KMIPEncryptDecryptImpl");
			if(obj instanceof KMIPEncryptDecryptSpi){
				KMIPEncryptDecryptSpi kmipEncDecSSpi = (KMIPEncryptDecryptSpi) obj;

                        return new KMIPEncryptDecryptService(kmipEncDecSSpi);

                       }
			else{
				throw new KLMException("The instantiated object is not instance of KMIPEncryptDecryptService");
			}
	}


	 /**
	  * Loads KMIPSignImpl and wraps it in KMIPSignService once the KMIPSignSpi check passes.
	  */
	 public static KMIPSignService getKMIPSignService() throws KLMException {

        		Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.KMIPSignImpl" );
        		if(obj instanceof KMIPSignSpi){
                			KMIPSignSpi kmipSignService = (KMIPSignSpi) obj;
                        		return new KMIPSignService(kmipSignService);
                			}else{
                				throw new KLMException("The instantiated object is not instance of getKMIPSignService");
         			}
	 }



         /**
          * Loads KMIPMACImpl. The MAC service is built separately from the sign and
          * encrypt/decrypt services, with its own SPI type.
          */
         public static KMIPMACService getKMIPMACService() throws KLMException {

                        Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.KMIPMACImpl" );
                        if(obj instanceof KMIPMACSpi){
                                KMIPMACSpi kmipMACService = (KMIPMACSpi) obj;

                        return new KMIPMACService(kmipMACService);

                		}
                    	else{
                    			throw new KLMException("The instantiated object is not instance of getKMIPMACService");
                    			}
         }


		/**
		 * Key group management comes from KeyGroupServiceImpl and KeyGroupServiceSpi, not from the
		 * key group operation implementation loaded earlier.
		 */
		public static KeyGroupService getKeyGroupService() throws KLMException {

			Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.KeyGroupServiceImpl" );
			if(obj instanceof KeyGroupServiceSpi){
				KeyGroupServiceSpi keyGroupService= (KeyGroupServiceSpi) obj;
				return new KeyGroupService(keyGroupService);
			}else{
				throw new KLMException("The instantiated object is not instance of KeyGroupServiceSpi");
			}			 
		 }
  
	 	/**
	 	 * Loads ExportServiceImpl. A wrong type is reported with a KLMException that names
	 	 * ExportServiceSpi.
	 	 */
	 	public static ExportService getExportService() throws KLMException {

	 		Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.ExportServiceImpl" );
	 		if(obj instanceof ExportServiceSpi){
	 			ExportServiceSpi exportService= (ExportServiceSpi) obj;
	 			return new ExportService(exportService);
	 		}else{
	 			throw new KLMException("The instantiated object is not instance of ExportServiceSpi");
	 		}			 
	 	}
  
	 	/**
	 	 * Loads ImportServiceImpl. This mirrors getExportService, but the two share no state
	 	 * because each call creates its own instance.
	 	 */
	 	public static ImportService getImportService() throws KLMException {

	 		Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.ImportServiceImpl" );
	 		if(obj instanceof ImportServiceSpi){
	 			ImportServiceSpi importService= (ImportServiceSpi) obj;
	 			return new ImportService(importService);
	 		}else{
	 			throw new KLMException("The instantiated object is not instance of ImportServiceSpi");
	 		}			 
	 	}
	 	
	 	/**
	 	 * The SPI interface here is spelled AliasHandleServiceSPI, and the instanceof and cast
	 	 * must use that exact type.
	 	 */
	 	public static AliasHandleService getAliasHandleService() throws KLMException {

	 		Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.AliasHandleServiceImpl" );
	 		if(obj instanceof AliasHandleServiceSPI){
	 			AliasHandleServiceSPI aliasHandleServiceSPI= (AliasHandleServiceSPI) obj;
	 			return new AliasHandleService(aliasHandleServiceSPI);
	 		}else{
	 			throw new KLMException("The instantiated object is not instance of AliasHandleServiceSpi");
	 		}			 
	 	}
	 	
	 /**
	  * Loads ConflictResolutionServiceImpl and wraps it in ConflictResolutionService after the
	  * ConflictResolutionServiceSpi check. This follows the same load, check, wrap order as every
	  * other reflective getter.
	  */
	 public static ConflictResolutionService getConflictResolutionService() throws KLMException {
		 Object obj = getInstance("com.ibm.tklm.server.api.spi.impl.ConflictResolutionServiceImpl" );
		 if(obj instanceof ConflictResolutionServiceSpi){
		  ConflictResolutionServiceSpi cRService= (ConflictResolutionServiceSpi) obj;
		  return new ConflictResolutionService(cRService);
		 }else{
		  throw new KLMException("The instantiated object is not instance of ConflictResolutionServiceSpi");
		 }
		}
	 
}
