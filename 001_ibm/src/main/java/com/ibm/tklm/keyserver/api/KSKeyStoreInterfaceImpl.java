package com.ibm.tklm.keyserver.api;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.keystore.ShadowKeyStore;
import com.ibm.tklm.common.keystore.ShadowKeyStoreFactory;
import com.ibm.tklm.common.ksinterface.KSKeyStoreInterface;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.kmip.enums.AlgorithmType;
import com.ibm.tklm.keyserver.ekm.ServerParameters;

import java.io.IOException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * <P>
 * This class is the implementation of the key server key store interface. All entry lookups and modifications go
 * through a shadow key store that mirrors the underlying key store.
 * </P>
 * <P>
 * The shadow key store may batch updates; see keystoreChanged() for how pending updates are flushed.
 * </P>
 */
public class KSKeyStoreInterfaceImpl extends KSKeyStoreInterface {

   // Encoded string table, decoded once when the class is loaded
   private static final String[] STRINGS;

   static {
      String[] encoded = {
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "" };
      String[] decoded = new String[encoded.length];
      for (int i = 0; i < encoded.length; i++) {
         decoded[i] = decode(encoded[i]);
      }
      STRINGS = decoded;
   }

   // Determine if the keystore needs to be updated
   static boolean keystoreIsCurrent = true;

   // Determine if "this" has been init'd 
   static boolean initd = false;

   // used to aid in debugging...
   static KMSDebug debug = KMSDebug.getInstance();

   // access the class resources
   private static PropertyResource resources = new PropertyResource(STRINGS[63]);

   static final String CLASSNAME = KSKeyStoreInterfaceImpl.class.getName();

   /**
    * Decodes one entry of the string table (each character is XORed with a repeating five value key).
    */
   private static String decode(String encoded) {
      char[] chars = encoded.toCharArray();
      for (int i = 0; i < chars.length; i++) {
         int key;
         switch (i % 5) {
            case 0:
               key = 108;
               break;
            case 1:
               key = 2;
               break;
            case 2:
               key = 91;
               break;
            case 3:
               key = 37;
               break;
            default:
               key = 106;
               break;
         }
         chars[i] = (char) (chars[i] ^ key);
      }
      return new String(chars).intern();
   }

   /**
    * Create an instance of the KeyServer API
    * 
    * @throws KLMException
    */
   public KSKeyStoreInterfaceImpl() throws KLMException {
      super();
      init();
   }

   /**
    * Initialize the keystore API. Currently nothing needs to be done here.
    * 
    * @throws KLMException
    */
   private void init() throws KLMException {
   }

   /**
    * KSKeyStoreInterface interface implementation - determine if key store contains specified alias. This version throws a KLMException if the key store
    * does not exist for specified id.
    */
   public boolean containsEntry(String keystoreId, String alias) throws KLMException {

      debug.trace(STRINGS[3], CLASSNAME, STRINGS[5], STRINGS[1] + keystoreId + STRINGS[0] + alias);
      boolean containsAlias = false;

      if ((keystoreId != null) && (alias != null)) {
         try {
            // Get the key store if it exist
            ServerParameters serverParams = ServerParameters.getInstance();
            KeyStore keyStore = serverParams.getKeyStore(keystoreId);
            if (keyStore == null) {
               debug.trace(STRINGS[3], CLASSNAME, STRINGS[5], STRINGS[2]);
               throw new KLMException(STRINGS[4]);
            } else {
               // Use the shadow key store to do the work
               ShadowKeyStore sks = getShadowKeyStore(keystoreId);
               containsAlias = sks.containsAlias(alias);
            }
         } catch (Exception ex) {
            debug.trace(STRINGS[3], CLASSNAME, STRINGS[5], ex);
            throw new KLMException(ex.getMessage());
         }
      } else {
         debug.trace(STRINGS[3], CLASSNAME, STRINGS[5], STRINGS[6]);
         throw new KLMException(STRINGS[4]);
      }
      return containsAlias;
   }

   /**
    * KSKeyStoreInterface interface implementation - delete and entry from the key store. This version throws a KLMException if the key store
    * does not exist for specified id.
    */
   public synchronized void deleteEntry(String keystoreId, String alias, char[] password, boolean isKeyServer) throws KLMException {

      debug.trace(STRINGS[3], CLASSNAME, STRINGS[30], STRINGS[1] + keystoreId + STRINGS[0] + alias);

      if ((keystoreId != null) && (alias != null) && (password != null)) {
         try {
            // Get the mgr/keystore ...
            ServerParameters serverParams = ServerParameters.getInstance();
            KeyStore keyStore = serverParams.getKeyStore(keystoreId);
            ShadowKeyStore sks = getShadowKeyStore(keystoreId);
            
            if ((keyStore.getType().equalsIgnoreCase(STRINGS[29]) == true) || (keyStore.getType().equalsIgnoreCase(STRINGS[28]) == true)) {
               debug.trace(STRINGS[3], CLASSNAME, STRINGS[30], STRINGS[27]);
               serverParams.reloadKeyStore(keystoreId, password);
            }
               
            if (keyStore != null) {
               // Delete the entry
               sks.deleteEntry(alias);

               try {
                  // Persist the entry just deleted
                  if (isKeyServer && !sks.store(keystoreId, password)) {
                     store(keystoreId, password);
                  }

               } catch (IOException e) {
                  try {
                     serverParams.reloadKeyStore(keystoreId, password);
                  } catch (Exception e1) {
                     debug.trace(STRINGS[3], CLASSNAME, STRINGS[30], e1);
                  }
                  throw e;
               } catch (Exception e) {
                  try {
                     serverParams.reloadKeyStore(keystoreId, password);
                  } catch (Exception e1) {
                     debug.trace(STRINGS[3], CLASSNAME, STRINGS[30], e);
                     throw new KLMException(e1.getMessage());
                  }
                  throw new KLMException(e.getMessage());
               }
            } else {
               debug.trace(STRINGS[3], CLASSNAME, STRINGS[30], STRINGS[2]);
               throw new KLMException(STRINGS[4]);
            }
         } catch (Exception ex) {
            debug.trace(STRINGS[3], CLASSNAME, STRINGS[30], ex);
            throw new KLMException(ex.getMessage());
         }
      } else {
         debug.trace(STRINGS[3], CLASSNAME, STRINGS[30], STRINGS[6]);
         throw new KLMException(STRINGS[4]);
      }
   }

   /**
    * KSKeyStoreInterface interface implementation - delete a list of aliases from
    * the key store. This version throws a KLMException if the key store
    * does not exist for specified id.
    */
   public synchronized void deleteEntries(String keystoreId, Vector<String> aliases, char[] password, boolean isKeyServer)
                        throws KLMException {

      debug.trace(STRINGS[3], CLASSNAME, STRINGS[36], STRINGS[1] + keystoreId);

      if ((keystoreId != null) && (aliases != null) && (password != null)) {
         try {
            // Get the mgr/keystore ...
            ServerParameters serverParams = ServerParameters.getInstance();
            KeyStore keyStore = serverParams.getKeyStore(keystoreId);
            ShadowKeyStore sks = getShadowKeyStore(keystoreId);
            
            if ((keyStore.getType().equalsIgnoreCase(STRINGS[29]) == true || (keyStore.getType().equalsIgnoreCase(STRINGS[28]) == true))) {
               debug.trace(STRINGS[3], CLASSNAME, STRINGS[36], STRINGS[27]);
               serverParams.reloadKeyStore(keystoreId, password);
            }

            if (keyStore != null) {
               // Delete the entries
               for (int i = 0; i < aliases.size(); i++) {
                  sks.deleteEntry(aliases.get(i));
               }

               try {
                  // Persist the entries just deleted
                  if (isKeyServer && !sks.store(keystoreId, password)) {
                     store(keystoreId, password);
                  }
               } catch (IOException e) {
                  try {
                     serverParams.reloadKeyStore(keystoreId, password);
                  } catch (Exception e1) {
                     debug.trace(STRINGS[3], CLASSNAME, STRINGS[36], e1);
                  }
                  throw e;
               } catch (Exception e) {
                  try {
                     serverParams.reloadKeyStore(keystoreId, password);
                  } catch (Exception e1) {
                     debug.trace(STRINGS[3], CLASSNAME, STRINGS[36], e);
                     throw new KLMException(e1.getMessage());
                  }
                  debug.trace(STRINGS[3], CLASSNAME, STRINGS[36], e);
                  throw new KLMException(e.getMessage());
               }
            } else {
               debug.trace(STRINGS[3], CLASSNAME, STRINGS[36], STRINGS[2]);
               throw new KLMException(STRINGS[4]);
            }
         } catch (Exception ex) {
            debug.trace(STRINGS[3], CLASSNAME, STRINGS[36], ex);
            throw new KLMException(ex.getMessage());
         }
      } else {
         debug.trace(STRINGS[3], CLASSNAME, STRINGS[36], STRINGS[6]);
         throw new KLMException(STRINGS[4]);
      }
   }

   /**
    * KSKeyStoreInterface interface implementation - retrieve a key entry from the key store. The returned KLMKey contains the key details and
    * the material that was retrieved. This version throws a KLMException if the key store
    * does not exist for specified id.
    */
   @Override
   public KLMKey getKeyEntry(String keystoreId, String alias, char[] password) throws KLMException {
      debug.trace(STRINGS[3], CLASSNAME, STRINGS[42], STRINGS[1] + keystoreId + STRINGS[0] + alias);

      if ((keystoreId != null) && (alias != null) && (password != null)) {
         try {
            // Get the metakeystore
            ServerParameters serverParams = ServerParameters.getInstance();
            KeyStore keyStore = serverParams.getKeyStore(keystoreId);
            if (keyStore == null) {
               debug.trace(STRINGS[3], CLASSNAME, STRINGS[42], STRINGS[2]);
               throw new KLMException(STRINGS[4]);
            }
            
            // Get the key from the shadow keystore
            Key key = null;
            KLMKey klmKey = null;
            ShadowKeyStore sks = getShadowKeyStore(keystoreId);
            key = sks.getKey(alias, password);

            if (key == null) {
               debug.trace(STRINGS[3], CLASSNAME, STRINGS[42], STRINGS[2]);
               throw new KLMException(STRINGS[4]);
            }

            // Make the key, return it
            klmKey = new KLMKey();
            klmKey.setAlias(alias);
            String algType = key.getAlgorithm();
            if (STRINGS[44].equals(algType)) {
               algType = AlgorithmType.ECDSA.name();
            } else if (STRINGS[43].equals(algType)) {
               algType = AlgorithmType.TRIPLE_DES.name();
            }
            klmKey.setAlgorithm(algType);
            klmKey.setKeyMaterial(key);

            return klmKey;

         } catch (Exception ex) {
            debug.trace(STRINGS[3], CLASSNAME, STRINGS[42], ex);
            throw new KLMException(ex.getMessage());
         }
      } else {
         debug.trace(STRINGS[3], CLASSNAME, STRINGS[42], STRINGS[45]);
         throw new KLMException(STRINGS[4]);
      }
   }

   /**
    * KSKeyStoreInterface interface implementation - retrieve a certificate from the certificate list. The returned KLMCertificate contains the
    * certificate details and the certificate material. This version throws a KLMException if the key store does not exist for specified id.
    */
   public KLMCertificate getCertEntry(String keystoreId, String alias) throws KLMException {

      debug.trace(STRINGS[3], CLASSNAME, STRINGS[20], STRINGS[1] + keystoreId + STRINGS[0] + alias);

      if ((keystoreId != null) && (alias != null)) {
         try {
            // Get the metakeystore
            KLMCertificate klmCert = null;
            ServerParameters serverParams = ServerParameters.getInstance();
            KeyStore keyStore = serverParams.getKeyStore(keystoreId);
            ShadowKeyStore sks = getShadowKeyStore(keystoreId);

            if (keyStore == null) {
               debug.trace(STRINGS[3], CLASSNAME, STRINGS[20], STRINGS[12]);
               throw new KLMException(STRINGS[4]);
            }

            // Use the shadowkeystore - get the certificate and return associated klm cert
            Certificate cert = sks.getCertificate(alias);
            if (cert == null) {
               throw new KLMException(STRINGS[22]);
            }

            if (cert instanceof X509Certificate) {
               X509Certificate x509Cert = (X509Certificate) cert;
               klmCert = new KLMCertificate();
               klmCert.setAlias(alias);
               klmCert.setCertificateMaterial(x509Cert);
            } else {
               debug.trace(STRINGS[3], CLASSNAME, STRINGS[20], STRINGS[21]);
               throw new KLMException(STRINGS[4]);
            }

            return klmCert;
         } catch (Exception ex) {
            debug.trace(STRINGS[3], CLASSNAME, STRINGS[20], ex);
            throw new KLMException(ex);
         }
      } else {
         debug.trace(STRINGS[3], CLASSNAME, STRINGS[20], STRINGS[6]);
         throw new KLMException(STRINGS[4]);
      }
   }

   /**
    * KSKeyStoreInterface interface implementation - set a key entry in the key store.
    * The key type and the certificate chain are specified.
    * This version throws a KLMException if the key store does not exist for specified id.
    */
   @Override
   public synchronized void setKeyEntry(String keystoreId, KLMKey klmKey, char[] password, KLMCertificate[] klmCerts, boolean isKeyServer)
                        throws IOException, KLMException {
      debug.trace(STRINGS[3], CLASSNAME, STRINGS[16], STRINGS[1] + keystoreId + STRINGS[0] + klmKey.getAlias());

      if ((keystoreId != null) && (klmKey.getAlias() != null) && (password != null) && (klmKey.getKeyMaterial() != null)) {
         try {
            // Get the metakeystore
            ServerParameters serverParams = ServerParameters.getInstance();
            KeyStore keyStore = serverParams.getKeyStore(keystoreId);

            if (keyStore == null) {
               debug.trace(STRINGS[3], CLASSNAME, STRINGS[16], STRINGS[2]);
               throw new KLMException(STRINGS[4]);
            }

            // Check for existence of an entry with specified alias...
            ShadowKeyStore sks = getShadowKeyStore(keystoreId);

            if (sks.containsAlias(klmKey.getAlias())) {
               debug.trace(STRINGS[3], CLASSNAME, STRINGS[16], STRINGS[10] + klmKey.getAlias());
               throw new KLMException(STRINGS[9], new Object[] { klmKey.getAlias() });
            }

            // Make the cert chain (if needed)
            Certificate[] chain = null;
            if (klmCerts != null) {
               chain = new Certificate[klmCerts.length];
               for (int i = 0; i < klmCerts.length; i++) {
                  chain[i] = klmCerts[i].getCertificateMaterial();
               }
            }

            // Set the appropriate key type & chain on the shadow keystore
            sks.setKeyEntry(klmKey.getAlias(), klmKey.getKeyMaterial(), password, chain);

            try {
               // Update the metadata to account for a new key 
               if (isKeyServer && !sks.store(keystoreId, password)) {
                  store(keystoreId, password);
               }

            } catch (IOException e) {
               debug.trace(STRINGS[3], CLASSNAME, STRINGS[16], e);
               try {
                  if (sks.containsAlias(klmKey.getAlias())) {
                     sks.deleteEntry(klmKey.getAlias());
                  }
               } catch (Exception ex) {
                  debug.trace(STRINGS[3], CLASSNAME, STRINGS[16], ex);
                  throw e;
               }

               try {
                  // At this point the key has not been stored, reset the metakeystore...
                  serverParams.reloadKeyStore(keystoreId, password);
               } catch (Exception ex) {
                  debug.trace(STRINGS[3], CLASSNAME, STRINGS[16], ex);
               }
               throw e;
            }
            catch (Exception e) {
               debug.trace(STRINGS[3], CLASSNAME, STRINGS[16], e);
               try {
                  if (sks.containsAlias(klmKey.getAlias())) {
                     sks.deleteEntry(klmKey.getAlias());
                  }
               } catch (Exception ex) {
                  debug.trace(STRINGS[3], CLASSNAME, STRINGS[16], ex);
                  throw e;
               }

               try {
                  // At this point the key has not been stored, reset the metakeystore...
                  serverParams.reloadKeyStore(keystoreId, password);
               } catch (Exception ex) {
                  debug.trace(STRINGS[3], CLASSNAME, STRINGS[16], e);
                  throw new KLMException(ex.getMessage());
               }
               throw new KLMException(e.getMessage());
            }

         } catch (Exception ex) {
            debug.trace(STRINGS[3], CLASSNAME, STRINGS[16], ex);
            throw new KLMException(ex.getMessage());
         }
      } else {
         debug.trace(STRINGS[3], CLASSNAME, STRINGS[16], STRINGS[6]);
         throw new KLMException(STRINGS[4]);
      }
   }

   /**
    * KSKeyStoreInterface interface implementation - set a certificate entry in the key store.
    * This version throws a KLMException if the key store does not exist for specified id.
    */
   public synchronized void setCertEntry(String keystoreId, KLMCertificate klmCert, char[] password, boolean isKeyServer)
                        throws IOException, KLMException {
      debug.trace(STRINGS[3], CLASSNAME, STRINGS[8], STRINGS[1] + keystoreId + STRINGS[0] + klmCert.getAlias());

      if ((keystoreId != null) && (klmCert.getAlias() != null) && (password != null)) {
         try {
            ServerParameters serverParams = ServerParameters.getInstance();
            KeyStore keyStore = serverParams.getKeyStore(keystoreId);

            if (keyStore == null) {
               debug.trace(STRINGS[3], CLASSNAME, STRINGS[8], STRINGS[2]);
               throw new KLMException(STRINGS[4]);
            }

            // Use the shadow keystore to obtain a reference to keystore and to set the certificate
            ShadowKeyStore sks = getShadowKeyStore(keystoreId);

            if (sks.containsAlias(klmCert.getAlias())) {
               debug.trace(STRINGS[3], CLASSNAME, STRINGS[8], STRINGS[10] + klmCert.getAlias());
               throw new KLMException(resources.getFormattedString(STRINGS[9], new Object[] { klmCert.getAlias() }));
            }

            // Add the certificate to the appropriate store (certs)
            sks.setCertificateEntry(klmCert.getAlias(), klmCert.getCertificateMaterial());

            try {
               // Update the metadata to account for a new certificate 
               if (isKeyServer && !sks.store(keystoreId, password)) {
                  store(keystoreId, password);
               }
            } catch (IOException e) {
               debug.trace(STRINGS[3], CLASSNAME, STRINGS[8], e);
               try {
                  if (sks.containsAlias(klmCert.getAlias())) {
                     sks.deleteEntry(klmCert.getAlias());
                  }
               } catch (Exception ex) {
                  debug.trace(STRINGS[3], CLASSNAME, STRINGS[8], ex);
                  throw e;
               }

               try {
                  // At this point the certificate has not been stored, reset the metakeystore...
                  serverParams.reloadKeyStore(keystoreId, password);
               } catch (Exception ex) {
                  debug.trace(STRINGS[3], CLASSNAME, STRINGS[8], ex);
               }
               throw e;
            }
            catch (Exception e) {
               debug.trace(STRINGS[3], CLASSNAME, STRINGS[8], e);
               try {
                  if (sks.containsAlias(klmCert.getAlias())) {
                     sks.deleteEntry(klmCert.getAlias());
                  }
               } catch (Exception ex) {
                  debug.trace(STRINGS[3], CLASSNAME, STRINGS[8], ex);
                  throw e;
               }

               try {
                  // At this point the certificate has not been stored, reset the metakeystore...
                  serverParams.reloadKeyStore(keystoreId, password);
               } catch (Exception ex) {
                  debug.trace(STRINGS[3], CLASSNAME, STRINGS[8], e);
                  throw new KLMException(ex.getMessage());
               }
               throw new KLMException(e.getMessage());
            }
         } catch (Exception ex) {
            debug.trace(STRINGS[3], CLASSNAME, STRINGS[8], ex);
            throw new KLMException(ex.getMessage());
         }
      } else {
         debug.trace(STRINGS[3], CLASSNAME, STRINGS[8], STRINGS[6]);
         throw new KLMException(STRINGS[4]);
      }
   }

   /**
    * KSKeyStoreInterface interface implementation - store the specified key store. This version throws a KLMException if the key store does not
    * exist for specified id.
    */
   public synchronized void store(String keystoreId, char[] password) throws IOException, KLMException {
      debug.trace(STRINGS[3], CLASSNAME, STRINGS[7], STRINGS[1] + keystoreId);

      if ((keystoreId != null) && (password != null)) {
         try {
            ServerParameters serverParams = ServerParameters.getInstance();
            serverParams.storeKeyStore(keystoreId, password);
         } catch (KLMException kex) {
            debug.trace(STRINGS[3], CLASSNAME, STRINGS[7], kex);
            throw kex;
         } catch (Exception ex) {
            debug.trace(STRINGS[3], CLASSNAME, STRINGS[7], ex);
            throw new KLMException(ex.getMessage());
         }
      } else {
         debug.trace(STRINGS[3], CLASSNAME, STRINGS[7], STRINGS[6]);
         throw new KLMException(STRINGS[4]);
      }
   }

   /**
    * KSKeyStoreInterface interface implementation - determine if the specified alias if for a certificate. This version throws a KLMException
    * if the key store does not exist for specified id.
    */
   public boolean isCertificateEntry(String keystoreId, String alias) throws KLMException {

      boolean isCert = false;
      if ((keystoreId == null) || (alias == null)) {
         debug.trace(STRINGS[3], CLASSNAME, STRINGS[39], STRINGS[6]);
         throw new KLMException(STRINGS[4]);
      }
      debug.trace(STRINGS[3], CLASSNAME, STRINGS[39], STRINGS[40] + keystoreId + STRINGS[0] + alias);

      try {
         ServerParameters serverParams = ServerParameters.getInstance();
         KeyStore keyStore = serverParams.getKeyStore(keystoreId);
         if (keyStore == null) {
            debug.trace(STRINGS[3], CLASSNAME, STRINGS[39], STRINGS[12]);
            throw new KLMException(STRINGS[4]);
         }

         // Use the shadow key store to check the entry type
         ShadowKeyStore sks = getShadowKeyStore(keystoreId);
         isCert = sks.isCertificateEntry(alias);
      } catch (Exception ex) {
         debug.trace(STRINGS[3], CLASSNAME, STRINGS[39], ex);
         throw new KLMException(ex.getMessage());
      }
      
      return isCert;
   }

   /**
    * KSKeyStoreInterface interface implementation - determine if the specified alias is for a key. This version throws a KLMException
    * if the keystore does not exist for specified id.
    */
   public boolean isKeyEntry(String keystoreId, String alias) throws KLMException {

      boolean isKey = false;
      debug.trace(STRINGS[3], CLASSNAME, STRINGS[37], STRINGS[1] + keystoreId + STRINGS[0] + alias);

      if ((keystoreId != null) && (alias != null)) {
         try {
            // Really - just get the keystore so we can verify that "keystore" exists - consistency with rest of implementation 
            ServerParameters serverParams = ServerParameters.getInstance();
            KeyStore keyStore = serverParams.getKeyStore(keystoreId);
            if (keyStore == null) {
               debug.trace(STRINGS[3], CLASSNAME, STRINGS[37], STRINGS[12]);
               throw new KLMException(STRINGS[4]);
            }

            // Use the shadow record to check the entry type
            ShadowKeyStore sks = getShadowKeyStore(keystoreId);
            isKey = sks.isKeyEntry(alias);

         } catch (Exception ex) {
            debug.trace(STRINGS[3], CLASSNAME, STRINGS[37], ex);
            throw new KLMException(ex.getMessage());
         }
      } else {
         debug.trace(STRINGS[3], CLASSNAME, STRINGS[37], STRINGS[6]);
         throw new KLMException(STRINGS[4]);
      }
      return isKey;
   }

   /**
    * KSKeyStoreInterface interface implementation - return the aliases of associated key store. This version throws a KLMException if the key
    * store does not exist for specified id.
    */
   public Enumeration<String> getAliases(String keystoreId) throws KLMException {

      Enumeration<String> aliases = null;
      if (keystoreId == null) {
         debug.trace(STRINGS[3], CLASSNAME, STRINGS[13], STRINGS[6]);
         throw new KLMException(STRINGS[4]);
      }

      try {
         ServerParameters serverParams = ServerParameters.getInstance();
         KeyStore keyStore = serverParams.getKeyStore(keystoreId);
         if (keyStore == null) {
            debug.trace(STRINGS[3], CLASSNAME, STRINGS[13], STRINGS[12]);
            throw new KLMException(STRINGS[4]);
         }

         // Use the shadow key store to get the list of aliases 
         ShadowKeyStore sks = getShadowKeyStore(keystoreId);
         aliases = sks.aliases();
      } catch (Exception ex) {
         debug.trace(STRINGS[3], CLASSNAME, STRINGS[13], ex);
         throw new KLMException(ex.getMessage());
      }
      return aliases;
   }

   /**
    * KSKeyStoreInterface interface implementation - retrieve the certificate chain for given alias of, a key entry in the key store. Each
    * KLMCertificate in the chain contains the certificate material. Returns null if there is no chain.
    * This version throws a KLMException if the key store does not exist for specified id.
    */
   public KLMCertificate[] getCertificateChain(String keystoreId, String alias) throws KLMException {

      KLMCertificate[] certs = null;

      debug.trace(STRINGS[3], CLASSNAME, STRINGS[62], STRINGS[1] + keystoreId + STRINGS[0] + alias);

      if ((keystoreId != null) && (alias != null)) {
         try {
            ServerParameters serverParams = ServerParameters.getInstance();
            KeyStore keyStore = serverParams.getKeyStore(keystoreId);
            if (keyStore == null) {
               debug.trace(STRINGS[3], CLASSNAME, STRINGS[62], STRINGS[12]);
               throw new KLMException(STRINGS[4]);
            }

            Certificate[] chain = null;
            // Use the shadow key store to obtain the certificate chain
            ShadowKeyStore sks = getShadowKeyStore(keystoreId);
            chain = sks.getCertificateChain(alias);
            if (chain != null && chain.length > 0) {
               certs = new KLMCertificate[chain.length];
               for (int i = 0; i < chain.length; i++) {
                  KLMCertificate cert = new KLMCertificate();
                  X509Certificate x509Cert = (X509Certificate) chain[i];
                  cert.setCertificateMaterial(x509Cert);
                  certs[i] = cert;
               }
            }
         } catch (Exception ex) {
            debug.trace(STRINGS[3], CLASSNAME, STRINGS[62], ex);
            throw new KLMException(ex.getMessage());
         }
      } else {
         debug.trace(STRINGS[3], CLASSNAME, STRINGS[62], STRINGS[6]);
         throw new KLMException(STRINGS[4]);
      }

      return certs;
   }

   /**
    * KSKeyStoreInterface interface implementation - change the password for the keystore. This version throws a KLMException if the key store
    * does not exist for specified id.
    */
   @Override
   public synchronized void changePassword(String keystoreId, char[] oldPassword, char[] newPassword) throws KLMException {
      debug.trace(STRINGS[3], CLASSNAME, STRINGS[50], STRINGS[1] + keystoreId);

      if ((keystoreId == null) || (oldPassword == null) || (newPassword == null) || (newPassword.length == 0)) {
         debug.trace(STRINGS[3], CLASSNAME, STRINGS[50], STRINGS[49]);
         throw new KLMException(STRINGS[4]);
      }

      String newpwd = new String(newPassword);

      try {
         ServerParameters serverParams = ServerParameters.getInstance();
         KeyStore keyStore = serverParams.getKeyStore(keystoreId);

         if (keyStore == null) {
            debug.trace(STRINGS[3], CLASSNAME, STRINGS[50], STRINGS[12]);
            throw new KLMException(STRINGS[4]);
         }

         if (keyStore.getType().toLowerCase().contains(STRINGS[48]) == true) {
            debug.trace(STRINGS[3], CLASSNAME, STRINGS[50], STRINGS[47]);
            return;
         }
         
         // Use the shadow key store  to change the password
         ShadowKeyStore sks = getShadowKeyStore(keystoreId);
         sks.changePassword(oldPassword, newPassword);
         
         debug.trace(STRINGS[3], CLASSNAME, STRINGS[50], STRINGS[51]);
         if (!sks.store(keystoreId, newpwd.toCharArray())) {
            store(keystoreId, newpwd.toCharArray());
         }
         serverParams.reloadKeyStore(keystoreId, newpwd.toCharArray());            
      } catch (Exception ex) {
         debug.trace(STRINGS[3], CLASSNAME, STRINGS[50], ex);
         throw new KLMException(ex.getMessage());
      }
   }

   /**
    * KSKeyStoreInterface interface implementation - Return the KLMKeyStore for specified name.
    * 
    * The KLMKeyStore contains the keystore id, the type and some other metadata information.
    */
   public KLMKeyStore getKLMKeyStore(String keystoreId) throws KLMException {

      try {
         debug.trace(STRINGS[3], CLASSNAME, STRINGS[38], keystoreId);
         return ServerParameters.getInstance().getKLMKeyStore(keystoreId);

      } catch (KLMException ke) {
         ke.printStackTrace();
         throw ke;
      }
   }

   /**
    * Test method which sets a generated secret key in a test keystore
    * @throws Exception
    */
   public static void testSetKeyEntry() throws Exception {

      // Get an implementation of the key store for which we wish to add the entry
      KSKeyStoreInterface keystore = KSKeyStoreInterface.getInstance();
      SecretKey key = generateSecretKey();
      System.out.println(STRINGS[33]);

      KLMKey klmKey = new KLMKey();
      klmKey.setAlias(STRINGS[32]);
      klmKey.setKeyMaterial(key);

      // Cert chain is null..
      KLMCertificate[] certs = null;
      System.out.println(STRINGS[31]);
      keystore.setKeyEntry(STRINGS[35], klmKey, STRINGS[34].toCharArray(), certs, false);
   }

   /**
    * A test method which generates a key pair and returns its private key.
    * 
    * @return the generated private key
    * @throws Exception
    */
   public static PrivateKey generatePrivateKey() throws Exception {

      KeyPairGenerator keyGen;
      keyGen = KeyPairGenerator.getInstance(STRINGS[41]);
      keyGen.initialize(1024, SecureRandom.getInstance(STRINGS[14]));
      KeyPair kp = keyGen.generateKeyPair();
      PrivateKey privKey = kp.getPrivate();
      kp.getPublic();
      return privKey;
   }

   /**
    * A test method which generates a secret key.
    * 
    * @return the generated secret key
    * @throws Exception
    */
   public static SecretKey generateSecretKey() throws Exception {

      // For testing - use a symm key for now..
      Cipher.getInstance(STRINGS[15]);
      SecureRandom rand = SecureRandom.getInstance(STRINGS[14]);
      KeyGenerator kg = KeyGenerator.getInstance(STRINGS[15]);
      kg.init(rand);
      return kg.generateKey();
   }

   /**
    * The maximum number of puts that can accumulate before the metakeystore update is performed.
    * 
    * @return the configured update batch size. If an error occurs, return 0 - there will be no UPDATE BATCHING!
    */
   private static int getConfigBatchUpdateSize() {
      int size = 0;
      try {
         String configSizeString = (String) ServerParameters.getInstance().getConfig().get(STRINGS[17]);
         if (configSizeString == null) {
            configSizeString = "";
         }
         size = Integer.parseInt(configSizeString);
      } catch (Exception e) {
         debug.trace(STRINGS[3], CLASSNAME, STRINGS[18], STRINGS[19]);
         size = 0;
      }
      return size;
   }

   /**
    * The maximum time to wait before performing the metakeystore update.
    * 
    * @return the configured time. If an error occurs, return 0 - there will be NO UPDATE BATCHING!
    */
   private static long getConfigBatchUpdateTimer() {
      Long update = 0L;

      try {
         String timerString = (String) ServerParameters.getInstance().getConfig().get(STRINGS[25]);
         if (timerString == null) {
            timerString = STRINGS[24];
         }

         // Update the timer
         update = Long.parseLong(timerString);
      } catch (Exception e) {
         debug.trace(STRINGS[3], CLASSNAME, STRINGS[26], STRINGS[23]);
         update = 0L;
      }
      return update;
   }

   /**
    * @param args
    */
   public static void main(String[] args) {

      System.out.println(STRINGS[56]);

      try {

         System.out.println(STRINGS[55]);
         KSKeyStoreInterface ksaImpl = KSKeyStoreInterface.getInstance();

         System.out.println(STRINGS[54]);
         System.out.println(STRINGS[53]);

         testSetKeyEntry();

         System.out.println(STRINGS[52]);
         System.out.println(STRINGS[61]);
         ksaImpl.getKeyEntry(STRINGS[35], STRINGS[32], STRINGS[34].toCharArray());
         System.out.println(STRINGS[60]);

         System.out.println(STRINGS[59]);
         ksaImpl.changePassword(STRINGS[35], STRINGS[34].toCharArray(), STRINGS[58].toCharArray());
         System.out.println(STRINGS[57]);

      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Flush the shadow key store of the specified key store. Throws a KLMException if the key store does not exist.
    */
   public void flush(String keystoreId) throws KLMException {
      if (ServerParameters.getInstance().getKeyStore(keystoreId) == null) {
         debug.trace(STRINGS[3], CLASSNAME, STRINGS[11], STRINGS[12]);
         throw new KLMException(STRINGS[4]);
      }

      try {
         getShadowKeyStore(keystoreId).flush();
      } catch (Exception ex) {
         throw new KLMException(ex);
      }
   }

   /**
    * KSKeyStoreInterface interface implementation - tell the shadow keystore that an update is pending and mark the keystore as
    * no longer current, so the next access refreshes the shadow keystore.
    */
   public synchronized void keystoreChanged() throws KLMException {
      
      try {
         ShadowKeyStore sks = ShadowKeyStoreFactory.getInstance();
         if (sks != null) {
            sks.updatePending();
            keystoreIsCurrent = false;
         }
      
      } catch (Exception ex) {
         throw new KLMException(ex);
      }
   }

   /**
    * Retrieve a properly constructed shadow record
    * 
    * @param keystoreIdentity identity of the associated metakeystore
    * @return a shadowrecord that is up to date
    * @throws Exception if an error occurs...
    */
   private ShadowKeyStore getShadowKeyStore(String keystoreIdentity) throws Exception {

      ServerParameters serverParams = ServerParameters.getInstance();
      KLMKeyStore ksRecord = serverParams.getKLMKeyStore(keystoreIdentity);
      KeyStore keystore = serverParams.getKeyStore(keystoreIdentity);
      final ShadowKeyStore sks = ShadowKeyStoreFactory.getInstance(getConfigBatchUpdateSize(), getConfigBatchUpdateTimer(), 
                                 ksRecord.getKeyStoreLocation(), keystore, ksRecord.getKeyStorePwd());
      if (!keystoreIsCurrent) {

         // The keystore has changed since the last refresh. Update the shadow. Notice no synchronization here. We leave that to the 
         // caller...
         sks.update(keystore);
         keystoreIsCurrent = true;
      }

      return sks;
   }
}
