package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyPair;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.api.spi.KeyPairOperationServiceSpi;

import java.util.ArrayList;

/**
 * The KeyPairOperationService class provides the methods to create and rekey key pairs.
 * Clients should implement the KeyPairOperationServiceSpi interface to provide the implementation
 *
 */
public class KeyPairOperationService implements KLMService {

   /**
    * Every call delegates to this provider; a null provider passed in is not checked here and only
    * fails on the first operation.
    */
   private KeyPairOperationServiceSpi spi = null;

   /**
    * Creates a KeyPairOperationService object with a specific KeyPairOperationServiceSpi implementation class .
    *
    * @param aSpi KeyPairOperationServiceSpi - The KeyPairOperationServiceSpi implementation class to be used for the operation by this class.
    */
   public KeyPairOperationService(KeyPairOperationServiceSpi aSpi) {
      this.spi = aSpi;
   }

   /**
    * Create the key pair on the given key store.
    */
   public KLMKeyPair createKeyPair(KLMUserSession anUser, String appName, KLMKeyStore ks,
		   Name[] commonTemplName, Attribute[] commonAttrs,
		   Name[] privateTempNames, Attribute[] privateAttrs,
		   Name[] publicTempNames,  Attribute[] publicAttrs,
		   ArrayList<Attribute> serverSuppliedAttrsPrivate,
		   ArrayList<Attribute> serverSuppliedAttrsPublic) throws KLMException {
		// Template names and attribute arrays are passed through unchanged in common, private,
		// public order; the provider decides how they combine with the server-supplied lists.
		return spi.createKeyPair(anUser, appName, ks, commonTemplName, commonAttrs,
		     privateTempNames, privateAttrs, publicTempNames, publicAttrs,
		     serverSuppliedAttrsPrivate, serverSuppliedAttrsPublic);
   }
   
   /*
    * Rekey the given private and public key pair.
    */
   public KLMKeyPair rekey(KLMUserSession context, String appName, KLMKey oldPrivateKey, KLMKey oldPublicKey, 
		   Integer offset, Name[] commonTempNames, Attribute[] commonAttrs, 
		   Name[] privateKeyTemplName, Attribute[] privateKeyAttrs,
		   Name[] publicKeyTemplName, Attribute[] publicKeyAttrs,
		   ArrayList<Attribute> serverSuppliedAttrsPrivate,
		   ArrayList<Attribute> serverSuppliedAttrsPublic,
		   boolean needRefreshedKLMKeys) throws KLMException {
       // The offset and the needRefreshedKLMKeys flag pass straight to the provider; this class
       // applies no defaults or checks to either.
       return spi.rekey(context, appName, oldPrivateKey, oldPublicKey, offset,
    		   commonTempNames, commonAttrs,
       		   privateKeyTemplName, privateKeyAttrs,
       		   publicKeyTemplName, publicKeyAttrs,
       		   serverSuppliedAttrsPrivate, serverSuppliedAttrsPublic, needRefreshedKLMKeys);
   }

}
