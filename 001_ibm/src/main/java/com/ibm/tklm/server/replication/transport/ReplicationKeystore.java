package com.ibm.tklm.server.replication.transport;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.keystore.KeyStoreLoaderInterface;
import com.ibm.tklm.common.keystore.TKLMKeyManager;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.keyserver.ekm.keystore.KeyStoreLoader;
import com.ibm.tklm.server.api.spi.impl.APIUtil;

import java.security.KeyStore;
import java.security.cert.Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * Key and trust managers for the replication sockets: the server's SSL certificate from the data
 * store, and the server trust store as the key store loader gives it to the other TLS listeners.
 */
public class ReplicationKeystore implements KeyStoreLoaderInterface
{
  private static final String SSL_CERT_ALIAS = "config.keystore.ssl.certalias";

  public ReplicationKeystore()
  {
  }

  /**
   * The server's SSL certificate (config.keystore.ssl.certalias) with its private key, as the data
   * store holds them; null when no certificate is configured. The password only guards the
   * in-memory key entry.
   */
  public KeyManager[] loadKeyManagers(String keyStoreName, char[] password) throws KLMException
  {
    String alias = (String) TKLMUtil.getConfig().get(SSL_CERT_ALIAS);
    // Returns null, not an empty array, when no SSL certificate alias is configured.
    if (alias == null) {
      return null;
    }
    try {
      KLMCertificate cert = APIUtil.getDataStore().getCertificateMaterialByAlias(alias);
      KLMKey[] keys = APIUtil.getDataStore().getKeyMaterialByAlias(alias, ObjectType.ObjectTypes.PRIVATE_KEY);
      // A certificate without its private key, or a key without a certificate, cannot form a key
      // entry. Either case is reported with the alias.
      if (cert == null || cert.getCertificateMaterial() == null || keys == null || keys.length == 0) {
        throw new KLMException("CTGKM0544E", new Object[] { alias });
      }
      // The same pwd guards the entry and goes to the key manager, so the two always agree.
      char[] pwd = password == null ? new char[0] : password;
      KeyStore ks = KeyStore.getInstance("JCEKS");
      // load(null, null) makes an empty in-memory store. Nothing is read from or written to disk.
      ks.load(null, null);
      // Only the first private key found under the alias is used.
      ks.setKeyEntry(alias, keys[0].getKeyMaterial(), pwd, new Certificate[] { cert.getCertificateMaterial() });
      return new KeyManager[] { new TKLMKeyManager(ks, pwd, alias) };
    } catch (KLMException e) {
      throw e;
    } catch (Exception e) {
      throw new KLMException(e);
    }
  }

  public TrustManager[] loadTrustManagers(String targetKeyStore) throws KLMException
  {
    return getLoader().loadTrustManagers(targetKeyStore);
  }

  private KeyStoreLoader getLoader() throws KLMException
  {
    return KeyStoreLoader.getInstance(TKLMUtil.getConfig(), TKLMUtil.getDebug());
  }
}
