package com.ibm.tklm.server.api.spi;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.server.api.KLMService;

import java.util.Collection;
import java.util.Set;

/**
 * Keystore contract; passwords are passed as char arrays throughout.
 */
public abstract class KeyStoreServiceSpi implements KLMService {

      // -- keystore call
	
      public abstract Collection <KLMKeyStore> getKeyStoresInfo(KLMUserSession user) throws KLMException;

      /**
       * The short form names the key store defaultKeyStore; the longer overload also takes a name
       * and a user id.
       */
      public abstract KLMKeyStore addKeyStore(KLMUserSession user, String location, String type, char[] pwd) throws KLMException;

      public abstract KLMKeyStore addKeyStore(KLMUserSession user, String location, String type, char[] pwd, String name, String userId) throws KLMException;

      public abstract KLMKeyStore generateKeyStore(KLMUserSession user, String ksName, String type, char[] password) throws KLMException;

      /**
       * Adds an algorithm argument to the four-argument form.
       */
      public abstract KLMKeyStore generateKeyStore(KLMUserSession user, String ksName, String type, char[] password, String algorithm) throws KLMException;

      public abstract Collection <KLMKeyStore> listKeyStores(KLMUserSession user) throws KLMException;
      
      /**
       * Looks a keystore up by name; the next method looks it up by UUID.
       */
      public abstract KLMKeyStore getKeyStoreByName(KLMUserSession user, String ksName) throws KLMException;

      public abstract KLMKeyStore getKeyStoreByUuid(KLMUserSession user, String uuid) throws KLMException;

      /**
       * Removes the keystore from the repository, but does not attempt to delete it from the file system
       * 
       * @param user
       * @param keyStore
       * @return
       * @throws KLMException
       */
      
      public abstract boolean removeKeyStore(KLMUserSession user, KLMKeyStore keyStore) throws KLMException;

      /**
       * Removes the keystore from the repository and deletes it from the file system.  Any LKLMs that
       * use this keystore will encounter an error when using it next
       * 
       * @param user
       * @param keyStore
       * @return
       * @throws KLMException
       */
      
      public abstract boolean deleteKeyStore(KLMUserSession user, KLMKeyStore keyStore) throws KLMException;

      /**
       * Update the repository key store resource with information from the passed in keyStore.
       * The keyStore object must already exist in the repository and the information that would
       * be used to look up the keyStore must be part of the input keyStore object.
       * 
       * @param user
       * @param keyStore
       * @throws KLMException
       */
      
      public abstract void refreshKeyStore(KLMUserSession user, KLMKeyStore keyStore) throws KLMException;

      /**
       * Save an individual keystore don't save the keystore until requested
       */
      
       public abstract void saveKeyStore(KLMUserSession user, KLMKeyStore keyStore) throws KLMException;

       /**
        * Renames by name alone, so no KLMKeyStore object is needed.
        */
       public abstract void renameKeyStore(KLMUserSession user, String oldName, String newName) throws KLMException;

       /**
        * Despite the parameter name, this overload picks the keystore by a String name; the other
        * overload takes the KLMKeyStore object.
        */
       public abstract void changePassword(KLMUserSession user, String keyStore, char[] oldPwd, char[] newPwd) throws KLMException;

       public abstract void changePassword(KLMUserSession user, KLMKeyStore keyStore, char[] oldPW, char[] newPW) throws KLMException;

       /**
        * 
        * Imports the given file into the database and as a keystore on the filesystem
        * 
        * @param name
        *        name of the kmip.
        * @param simpleFileName
        *        name of the file to import.
        * @param kmipPwd
        *        kmip password - to access kmip.
        */

       public abstract void importKeyStore(KLMUserSession user, String name, String simpleFileName, char[] kmipPwd) throws KLMException;

       /**
        * 
        * Imports the given file into the database and as a keystore on the filesystem allowing to specify the KeyStore type
        * 
        * @param name
        *        name of the kmip.
        * @param simpleFileName
        *        name of the file to import.
        * @param kmipPwd
        *        kmip password - to access kmip.
        * @param filesKmipTye
        *        a kmip type - to associate an unknown data type provided in case of a file without extension               
        */

       public abstract void importKeyStore(KLMUserSession user, String name, String simpleFileName, char[] kmipPwd, String filesKmipTye) throws KLMException;


       /**
        * Declares no checked exception, unlike the other methods here.
        */
       public abstract Set<String> getValidKeyStoreTypes(KLMUserSession user);


       /**
        * Checks that the type is a valid keystore type and that the location and user id it
        * requires are given.
        */
       public abstract void validateKeyStoreType(KLMUserSession user, String type, String location, String userId) throws KLMException;

}
