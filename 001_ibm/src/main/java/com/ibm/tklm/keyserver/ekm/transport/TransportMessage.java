/*
 * Holds one complete wire message: a five-byte MessageHeader followed by a payload. Incoming bytes
 * are copied and their header is decoded. Outgoing messages are built by joining the encoded
 * header with one or two payloads. getMessageBody strips the header length back off.
 */
package com.ibm.tklm.keyserver.ekm.transport;

import com.ibm.tklm.common.exception.KLMException;

/**
 * This class takes care of the processing and creation of messages sent and
 * received on the transport.
 */
public class TransportMessage {
    private MessageHeader header;
    private byte[] message;

    /**
     * A buffer shorter than the header, or one with an unknown version or major type, makes the
     * MessageHeader constructor throw.
     */
    public TransportMessage(byte[] msg) throws KLMException 
    {
        this.message = msg.clone();
        header = new MessageHeader(msg);
    }

    public TransportMessage(MessageHeader header, byte [] payload) 
    {
        this.header = header;
        byte [] head = header.getHeader();
        message = new byte[head.length + payload.length];
        System.arraycopy(head, 0, message, 0, head.length);
        System.arraycopy(payload, 0, message, head.length, payload.length);
    }

    /**
     * Lays out the header, then payload, then payload1; a 5-byte header with 3- and 4-byte
     * payloads gives 12 bytes, with payload1 starting at offset 8.
     */
    public TransportMessage(MessageHeader header, byte [] payload, byte [] payload1) 
    {
        this.header = header;
        byte [] head = header.getHeader();
        message = new byte[head.length + payload1.length+payload.length];
        System.arraycopy(head, 0, message, 0, head.length);
        System.arraycopy(payload, 0, message, head.length, payload.length);
        System.arraycopy(payload1, 0, message, head.length+payload.length, payload1.length);
    }



    public MessageHeader getMessageHeader() 
    {
        return header;
    }

    public byte[] getMessageBody() 
    {
        byte [] head = header.getHeader();
        // Body length is the total length minus HEADER_SIZE, so a 5-byte message yields an empty
        // body.
        byte [] body = new byte[message.length - head.length];
        System.arraycopy(message, head.length, body, 0, body.length);
        return body;
    }

    public byte[] getMessage() 
    {
        // Returns the internal array itself, so changes made by the caller alter this message.
        return message;
    }

}
