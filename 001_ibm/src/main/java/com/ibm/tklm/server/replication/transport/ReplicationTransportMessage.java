/*
 * Holds one replication message as a single byte array laid out as header bytes followed by body
 * bytes. One constructor copies raw received data and parses the header from it; the others
 * concatenate the header's bytes with a body, or with length bytes and then data. getMessageBody
 * returns everything after the header, so a message built with a length prefix yields that prefix
 * plus the data.
 */
package com.ibm.tklm.server.replication.transport;

import com.ibm.tklm.common.exception.KLMException;

/**
 * Replication transport message.
 *
 * The transport message handles interactions between a replication protocol 
 * message and the byte[] representation used for the transport layer.
 */
public class ReplicationTransportMessage
{
  private ReplicationMessageHeader header = null;
  private byte[] message = null;
  
  /**
   * The header is parsed from the caller's array, while the stored message is a copy.
   */
  public ReplicationTransportMessage(byte[] data) throws KLMException
  {
    this.message = data.clone();
    this.header = new ReplicationMessageHeader(data);
  }
  
  public ReplicationTransportMessage(ReplicationMessageHeader header, byte[] messageBody)
  {
    this.header = header;
    byte[] headerData = header.getHeader();
    
    this.message = new byte[headerData.length + messageBody.length];
    System.arraycopy(headerData, 0, this.message, 0, headerData.length);
    System.arraycopy(messageBody, 0, this.message, headerData.length, 
      messageBody.length);
  }
  
  /**
   * With a 4-byte length and 10 data bytes after the header, the array is header length plus 14
   * bytes and the data starts 4 bytes past the header.
   */
  public ReplicationTransportMessage(ReplicationMessageHeader header, byte[] length, byte[] data)
  {
    this.header = header;
    byte[] headerData = header.getHeader();
    
    this.message = new byte[headerData.length + data.length + length.length];
    System.arraycopy(headerData, 0, this.message, 0, headerData.length);
    System.arraycopy(length, 0, this.message, headerData.length, length.length);
    System.arraycopy(data, 0, this.message, headerData.length + length.length, 
        data.length);
  }
  
  public ReplicationMessageHeader getMessageHeader()
  {
    return header;
  }
  
  /**
   * Body length is total length minus header length, computed from header.getHeader() on each
   * call.
   */
  public byte[] getMessageBody()
  {
    byte[] headerData = header.getHeader();
    byte[] result = new byte[message.length - headerData.length]; 
    System.arraycopy(message, headerData.length, result, 0, result.length);

    return result;
  }
  
  /**
   * Returns the stored array itself, so changes the caller makes alter this message.
   */
  public byte[] getMessage()
  {
    return message;
  }
}
