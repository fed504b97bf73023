/*
 * Keeps one shared encoder, decoder, crypto implementation and random source as static fields.
 * They start as TTLVEncoder, TTLVDecoder, KMIPCryptoImpl and SecureRandom, and every caller of the
 * getters sees whatever a setter last installed. The ORDER constants number the encrypt-only,
 * sign-only and two combined orders from 1 to 4.
 */
package com.ibm.tklm.kmip.util;

import com.ibm.tklm.kmip.decoder.Decoder;
import com.ibm.tklm.kmip.decoder.TTLVDecoder;
import com.ibm.tklm.kmip.encoder.Encoder;
import com.ibm.tklm.kmip.encoder.TTLVEncoder;

import java.security.SecureRandom;
import java.util.Random;

import org.apache.log4j.Logger;

/**
 * Utility class for various crypto-related tasks
 */
public class CryptoUtilities {
    /* This class needs to only have static members.*/

    public static final int ORDER_ENCRYPT_ONLY      = 0x01;

    public static final int ORDER_SIGN_ONLY         = 0x02;

    /**
     * Values 3 and 4 both encrypt and sign and differ only in which operation runs first.
     */
    public static final int ORDER_ENCRYPT_THEN_SIGN = 0x03;

    public static final int ORDER_SIGN_THEN_ENCRYPT = 0x04;

    private static final Logger logger = Logger
            .getLogger(CryptoUtilities.class.getName());

    protected static Encoder encoder = new TTLVEncoder();

    protected static Decoder decoder = new TTLVDecoder();

    protected static KMIPCrypto crypto = new KMIPCryptoImpl();

    /**
     * SecureRandom is the default, so callers get cryptographically strong randomness unless
     * setRandom replaces it.
     */
    protected static Random random = new SecureRandom();

    public static Decoder getDecoder() {
        return decoder;
    }

    public static Encoder getEncoder() {
        return encoder;
    }

    public static KMIPCrypto getCrypto() {
        return crypto;
    }

    public static Random getRandom() {
        return random;
    }

    public static void setDecoder(Decoder aDecoder) {
        decoder = aDecoder;
    }

    public static void setEncoder(Encoder aEncoder) {
        encoder = aEncoder;
    }

    public static void setCrypto(KMIPCrypto aCrypto) {
        crypto = aCrypto;
    }
    
    public static void setRandom(Random aRandom) {
        // Only setRandom rejects null. The other setters store null as given, and later getter
        // calls would then return null.
        if (aRandom == null)
            throw new NullPointerException("Random is null");
        random = aRandom;
    }
}
