package com.ibm.tklm.server.replication.transport;

import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.keystore.KeyStoreLoaderInterface;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.keyserver.ekm.keystore.KeyStoreLoader;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;

/**
 * Key and trust managers for the replication sockets: the server's SSL certificate and trust
 * store, as the key store loader gives them to the other TLS listeners.
 */
public class ReplicationKeystore implements KeyStoreLoaderInterface
{
  public ReplicationKeystore()
  {
  }

  public KeyManager[] loadKeyManagers(String keyStoreName, char[] password) throws KLMException
  {
    return getLoader().loadKeyManagers(keyStoreName, password);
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
