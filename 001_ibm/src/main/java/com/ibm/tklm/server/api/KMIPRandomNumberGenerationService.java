package com.ibm.tklm.server.api;

import com.ibm.tklm.common.exception.kmip.KMIPException;
import com.ibm.tklm.server.api.spi.KMIPrngSpi;

/**
 * Thin pass-through to the random-number provider.
 */
public class KMIPRandomNumberGenerationService implements KLMService
{
  private KMIPrngSpi spi;
  
  public KMIPRandomNumberGenerationService(KMIPrngSpi spi)
  {
    this.spi = spi;
  }

  /** 
   * Retrieves random bytes from the provider.
   * @param numberOfBytes
   * @return
   * @throws KMIPException
   */
  public byte[] retrieve(Integer numberOfBytes) throws KMIPException
  {
    // Size checks and null handling are left to the provider.
    return spi.retrieve(numberOfBytes);
  }


}
