package com.ibm.tklm.server.replication.transport;

import com.ibm.tklm.common.exception.KLMException;

/**
 * The 5-byte header that starts every replication message (version, two message indicators,
 * major and minor type). Its content is checked by ReplicationProtocol.
 */
public class ReplicationMessageHeader
{
  /** The size of a replication message header */
  public static final int HEADER_SIZE = 5;

  private byte[] header = null;

  /**
   * Takes the header from the start of a message.
   *
   * @param msg The message, or at least its first HEADER_SIZE bytes
   * @throws KLMException if the message is shorter than a header
   */
  public ReplicationMessageHeader(byte[] msg) throws KLMException
  {
    if (msg == null || msg.length < HEADER_SIZE)
      throw new KLMException("invalid header");

    // Copies the bytes, so later changes to msg don't alter the header. Bytes past HEADER_SIZE are
    // ignored.
    this.header = new byte[HEADER_SIZE];
    System.arraycopy(msg, 0, this.header, 0, HEADER_SIZE);
  }

  public byte[] getHeader()
  {
    // Returns a copy, so callers cannot change the stored header.
    return header.clone();
  }
}
