/*
 * Holds one entry read from a DER-encoded byte array and exposes its fields through a map. init
 * sets up the debug tracer and hands the bytes to importData. importData walks the outer SEQUENCE
 * one element at a time and keeps each optional field whose tag number matches the next expected
 * one, storing it under a TAPEDRIVE_ key. After that, getters read from entryMap and setters write
 * to it, and each write refreshes TimeStamp and sets updated. The key constants and the debug and
 * error texts in strings are all produced by decode when the class loads.
 */
package com.ibm.tklm.migration.ekm21;

import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;

/**
 * Construction leaves the entry empty. init must run before any other method, because it sets
 * debug, which every method dereferences, and importData creates entryMap.
 */
public class DriveTableEntry {
	/**
	 * Maps TAPEDRIVE_ key constants to values: byte arrays for SN, WWN, DAK, DSK, HMAC_SECRET and
	 * EXTRA_INFO; Strings for the aliases, address, HMAC and SYMALIAS; an X509Certificate for
	 * DRIVECERT. The map is raw, so getters cast on the way out.
	 */
	public HashMap entryMap;
    /**
     * Set to the current time by every setter call, and overwritten by importData when the record
     * carries tag 18.
     */
    public Date TimeStamp;
    /**
     * Set true by every setter. importData replaces it with the tag 19 boolean when that field is
     * present; otherwise it stays true from the setSN call made during import.
     */
    public boolean updated;
    /**
     * Only importData writes it, from tag 20; otherwise it keeps the default false.
     */
    public boolean deleted;
    /**
     * Key constants, assigned in the static block. isValidEntryType accepts any of these fourteen,
     * compared without regard to case.
     */
    public static final String TAPEDRIVE_SN;
    public static final String TAPEDRIVE_WWN;
    public static final String TAPEDRIVE_CALIAS;
    public static final String TAPEDRIVE_ADDR;
    public static final String TAPEDRIVE_ALIAS1;
    public static final String TAPEDRIVE_ALIAS2;
    public static final String TAPEDRIVE_DRIVECERT;
    public static final String TAPEDRIVE_SYMALIAS;
    public static final String TAPEDRIVE_DEVICE_TYPE_NAME;
    public static final String TAPEDRIVE_DAK;
    public static final String TAPEDRIVE_DSK;
    public static final String TAPEDRIVE_HMAC;
    public static final String TAPEDRIVE_HMAC_SECRET;
    public static final String TAPEDRIVE_EXTRA_INFO;
    /**
     * Used only as the initial capacity of entryMap; the HashMap grows past it when more keys are
     * stored.
     */
    public static final int TAPEDRIVE_SIZE = 12;
    /**
     * Runs at construction, after the static block has filled strings, and serves as the class
     * label in every debug entry and exit call.
     */
    private String className = strings[2];
    private KMSDebug debug;

    public DriveTableEntry() {
    }

    /**
     * debug is set first because importData traces through it. A null key is rejected here with
     * its own message, before importData's own null check is reached.
     */
    public void init(byte[] key) throws KLMException {
        this.debug = KMSDebug.getInstance();
        if (key == null) {
            throw new KLMException(strings[19]);
        }
        this.importData(key);
    }

    /**
     * Returns the stored array itself, not a copy, or null when import found no tag 1 field and
     * setWWName was never called.
     */
    public byte[] getWWName() throws KLMException {
        if (this.debug.isOn(strings[0])) {
            this.debug.entry(strings[0], this.className, strings[1]);
        }
        if (this.entryMap.containsKey(TAPEDRIVE_WWN)) {
            if (this.debug.isOn(strings[0])) {
                this.debug.exit(strings[0], this.className, strings[1]);
            }
            return ((byte[]) this.entryMap.get(TAPEDRIVE_WWN));
        } else {
            if (this.debug.isOn(strings[0])) {
                this.debug.exit(strings[0], this.className, strings[1]);
            }
            return null;
        }
    }

    /**
     * Stores the caller's array without copying. A null value is refused rather than removing the
     * key, so a WWN cannot be cleared through this method.
     */
    public void setWWName(byte[] value) throws KLMException {
        if (this.debug.isOn(strings[0])) {
            this.debug.entry(strings[0], this.className, strings[21]);
        }
        if (value != null) {
            this.entryMap.put(TAPEDRIVE_WWN, value);
            this.TimeStamp = new Date();
            this.updated = true;
            if (this.debug.isOn(strings[0])) {
                this.debug.exit(strings[0], this.className, strings[21]);
            }
            return;
        } else {
            throw new KLMException(strings[20]);
        }
    }

    /**
     * After a successful init this is non-null unless entryMap is altered directly, since
     * importData rejects a record without a serial number.
     */
    public byte[] getSN() throws KLMException {
        if (this.debug.isOn(strings[0])) {
            this.debug.entry(strings[0], this.className, strings[12]);
        }
        if (this.entryMap.containsKey(TAPEDRIVE_SN)) {
            if (this.debug.isOn(strings[0])) {
                this.debug.exit(strings[0], this.className, strings[12]);
            }
            return ((byte[]) this.entryMap.get(TAPEDRIVE_SN));
        } else {
            if (this.debug.isOn(strings[0])) {
                this.debug.exit(strings[0], this.className, strings[12]);
            }
            return null;
        }
    }

    /**
     * Unlike setObject, this skips isValidEntryType and writes the key directly.
     */
    public void setSN(byte[] value) throws KLMException {
        if (this.debug.isOn(strings[0])) {
            this.debug.entry(strings[0], this.className, strings[23]);
        }
        if (value != null) {
            this.entryMap.put(TAPEDRIVE_SN, value);
            this.TimeStamp = new Date();
            this.updated = true;
            if (this.debug.isOn(strings[0])) {
                this.debug.exit(strings[0], this.className, strings[23]);
            }
            return;
        } else {
            throw new KLMException(strings[22]);
        }
    }

    /**
     * Expects a DER SEQUENCE whose first element has tag number 0 and holds the serial number.
     * Optional fields follow in ascending tag number order, 1 through 9 and then 16 through 22. A
     * field out of that order matches no later check, so it and everything after it are not
     * imported.
     */
    private void importData(byte[] encoded) throws KLMException {
        if (this.debug.isOn(strings[0])) {
            this.debug.entry(strings[0], this.className, strings[18]);
        }
        if (encoded == null) {
            throw new KLMException(strings[16]);
        } else {
            try {
                DerValue values = new DerValue(encoded);
                // The outer tag must be SEQUENCE or the record is refused before any field is
                // read.
                if (values.getTag() != DerValue.tag_Sequence) {
                    throw new KLMException(strings[14]);
                } else {
                    DerValue newDerValue = values.getData().getDerValue();
                    // Only the low five bits of each inner tag are compared, so class and
                    // constructed bits are ignored. For example, an identifier byte 0xA3 gives
                    // 0xA3 & 31 = 3 and is read as the address.
                    if ((newDerValue.getTag() & 31) != 0) {
                        throw new KLMException(strings[15]);
                    } else {
                        // The serial number field is mandatory; its value is read as an OCTET
                        // STRING inside the tagged wrapper.
                        byte[] serialNumber = newDerValue.getData().getOctetString();
                        if (serialNumber == null) {
                            throw new KLMException(strings[17]);
                        } else {
                            // entryMap is created only once the serial number has been read, so a
                            // record rejected before this point leaves it as it was.
                            this.entryMap = new HashMap(TAPEDRIVE_SIZE);
                            // Going through setSN stamps TimeStamp with the current time and sets
                            // updated; tags 18 and 19 below overwrite these when present.
                            this.setSN(serialNumber);
                            // The code relies on each values.getData().getDerValue() call
                            // returning the next element. Every matched branch below fetches the
                            // following element, so tag always describes the element still to be
                            // examined.
                            newDerValue = values.getData().getDerValue();
                            byte tag = newDerValue.getTag();
                            if ((tag & 31) == 1) {
                                byte[] wwName = newDerValue.getData().getOctetString();
                                if (wwName != null) {
                                    this.setWWName(wwName);
                                }
                                newDerValue = values.getData().getDerValue();
                                tag = newDerValue.getTag();
                            }
                            if ((tag & 31) == 2) {
                                String calias = newDerValue.getData().getGeneralString();
                                if (calias != null) {
                                    this.setObject(TAPEDRIVE_CALIAS, calias);
                                }
                                newDerValue = values.getData().getDerValue();
                                tag = newDerValue.getTag();
                            }
                            if ((tag & 31) == 3) {
                                String address = newDerValue.getData().getGeneralString();
                                if (address != null) {
                                    this.setObject(TAPEDRIVE_ADDR, address);
                                }
                                newDerValue = values.getData().getDerValue();
                                tag = newDerValue.getTag();
                            }
                            if ((tag & 31) == 4) {
                                String ualias1 = newDerValue.getData().getGeneralString();
                                if (ualias1 != null) {
                                    this.setObject(TAPEDRIVE_ALIAS1, ualias1);
                                }
                                newDerValue = values.getData().getDerValue();
                                tag = newDerValue.getTag();
                            }
                            if ((tag & 31) == 5) {
                                String ualias2 = newDerValue.getData().getGeneralString();
                                if (ualias2 != null) {
                                    this.setObject(TAPEDRIVE_ALIAS2, ualias2);
                                }
                                newDerValue = values.getData().getDerValue();
                                tag = newDerValue.getTag();
                            }
                            if ((tag & 31) == 6) {
                                byte[] certChain = null;
                                X509Certificate cert = null;
                                // The certificate field may hold a DER NULL instead of bytes; in
                                // that case the NULL is consumed and no certificate is stored.
                                if (newDerValue.getData().peekByte() == DerValue.tag_Null) {
                                    newDerValue.getData().getNull();
                                } else {
                                    certChain = newDerValue.getData().getOctetString();
                                }
                                if (certChain != null) {
                                    cert = null;
                                    // generateCertificate parses the first certificate from the
                                    // bytes, and the result is stored as an X509Certificate object
                                    // rather than as raw bytes.
                                    CertificateFactory cf = CertificateFactory.getInstance(strings[13]);
                                    ByteArrayInputStream input = new ByteArrayInputStream(certChain);
                                    cert = (X509Certificate) cf.generateCertificate(input);
                                    this.setObject(TAPEDRIVE_DRIVECERT, cert);
                                }
                                newDerValue = values.getData().getDerValue();
                                tag = newDerValue.getTag();
                            }
                            if ((tag & 31) == 7) {
                                byte[] dak = newDerValue.getData().getOctetString();
                                if (dak != null) {
                                    this.setObject(TAPEDRIVE_DAK, dak);
                                }
                                newDerValue = values.getData().getDerValue();
                                tag = newDerValue.getTag();
                            }
                            if ((tag & 31) == 8) {
                                byte[] dsk = newDerValue.getData().getOctetString();
                                if (dsk != null) {
                                    this.setObject(TAPEDRIVE_DSK, dsk);
                                }
                                newDerValue = values.getData().getDerValue();
                                tag = newDerValue.getTag();
                            }
                            if ((tag & 31) == 9) {
                                String hmac = newDerValue.getData().getGeneralString();
                                if (hmac != null) {
                                    this.setObject(TAPEDRIVE_HMAC, hmac);
                                }
                                newDerValue = values.getData().getDerValue();
                                tag = newDerValue.getTag();
                            }
                            // Tag numbers 10 through 15 have no branch, so the sequence goes from
                            // the tag 9 HMAC straight to 16.
                            if ((tag & 31) == 16) {
                                byte[] hmac_secret = newDerValue.getData().getOctetString();
                                if (hmac_secret != null) {
                                    this.setObject(TAPEDRIVE_HMAC_SECRET, hmac_secret);
                                }
                                newDerValue = values.getData().getDerValue();
                                tag = newDerValue.getTag();
                            }
                            if ((tag & 31) == 17) {
                                byte[] extra_info = newDerValue.getData().getOctetString();
                                if (extra_info != null) {
                                    this.setObject(TAPEDRIVE_EXTRA_INFO, extra_info);
                                }
                                newDerValue = values.getData().getDerValue();
                                tag = newDerValue.getTag();
                            }
                            if ((tag & 31) == 18) {
                                // Replaces the import-time stamp set by setSN with the time
                                // carried in the record.
                                this.TimeStamp = newDerValue.getData().getUTCTime();
                                newDerValue = values.getData().getDerValue();
                                tag = newDerValue.getTag();
                            }
                            if ((tag & 31) == 19) {
                                // The boolean sits one level deeper, inside the tagged element,
                                // which is why getDerValue is called again before getBoolean.
                                this.updated = newDerValue.getData().getDerValue().getBoolean();
                                newDerValue = values.getData().getDerValue();
                                tag = newDerValue.getTag();
                            }
                            if ((tag & 31) == 20) {
                                this.deleted = newDerValue.getData().getDerValue().getBoolean();
                                newDerValue = values.getData().getDerValue();
                                tag = newDerValue.getTag();
                            }
                            if ((tag & 31) == 21) {
                                String symbolicName = null;
                                DerInputStream derInputStream = newDerValue.getData();
                                // The symbolic alias may be a NULL, which is consumed. The
                                // non-NULL branch also fetches the next element for the tag 22
                                // check.
                                if (derInputStream.peekByte() == DerValue.tag_Null) {
                                    derInputStream.getNull();
                                } else {
                                    symbolicName = derInputStream.getGeneralString();
                                    newDerValue = values.getData().getDerValue();
                                    tag = newDerValue.getTag();
                                }
                                if (symbolicName != null) {
                                    // Written straight into entryMap instead of through setObject,
                                    // so it leaves TimeStamp and updated untouched.
                                    this.entryMap.put(TAPEDRIVE_SYMALIAS, symbolicName);
                                }
                            }
                            if ((tag & 31) == 22) {
                                // Tag 22 carries only a NULL, which is consumed; nothing is
                                // stored.
                                newDerValue.getData().getNull();
                            }
                        }
                    }
                }
            } catch (Throwable e) {
                // Every failure inside the try, including the KLMExceptions thrown above and
                // certificate or DER parse errors, is printed and rethrown wrapped in a new
                // KLMException.
                e.printStackTrace();
                throw new KLMException(e);
            }
            if (this.debug.isOn(strings[0])) {
                this.debug.exit(strings[0], this.className, strings[18]);
            }

        }
    }

    /**
     * The key is checked with isValidEntryType, which ignores case, but the map lookup is
     * case-sensitive. A key that differs from the stored spelling only in case passes the check
     * and returns null. An unknown key throws rather than returning null.
     */
    public Object getObject(String key) throws KLMException {
        this.debug.entry(strings[0], this.className, strings[5] + key);
        if (key == null) {
            return null;
        } else if (this.isValidEntryType(key)) {
            if (this.entryMap.containsKey(key)) {
                this.debug.exit(strings[0], this.className, strings[4]);
                return this.entryMap.get(key);
            } else {
                this.debug.exit(strings[0], this.className, strings[3]);
                return null;
            }
        } else {
            throw new KLMException(strings[6]);
        }
    }

    /**
     * Null keys, unknown keys and null values each throw with a different message. On success the
     * value is stored under the key exactly as passed, and TimeStamp and updated are refreshed.
     */
    public void setObject(String key, Object value) throws KLMException {
        if (this.debug.isOn(strings[0])) {
            this.debug.entry(strings[0], this.className, strings[11]);
        }
        if (key == null) {
            throw new KLMException(strings[10]);
        } else if (this.isValidEntryType(key)) {
            if (value != null) {
                this.entryMap.put(key, value);
                this.TimeStamp = new Date();
                this.updated = true;
                if (this.debug.isOn(strings[0])) {
                    this.debug.exit(strings[0], this.className, strings[11]);
                }

            } else {
                throw new KLMException(strings[9]);
            }
        } else {
            throw new KLMException(strings[8]);
        }
    }

    /**
     * Returns false for null rather than throwing. DEVICE_TYPE_NAME is accepted here although
     * importData never stores it, so it can only be set through setObject.
     */
    public boolean isValidEntryType(String key) {
        if (this.debug.isOn(strings[0])) {
            this.debug.entry(strings[0], this.className, strings[7]);
        }
        if (key != null) {
            if (this.debug.isOn(strings[0])) {
                this.debug.exit(strings[0], this.className, strings[7]);
            }
            return key.equalsIgnoreCase(TAPEDRIVE_SN)
                    || key.equalsIgnoreCase(TAPEDRIVE_WWN)
                    || key.equalsIgnoreCase(TAPEDRIVE_CALIAS)
                    || key.equalsIgnoreCase(TAPEDRIVE_ADDR)
                    || key.equalsIgnoreCase(TAPEDRIVE_ALIAS1)
                    || key.equalsIgnoreCase(TAPEDRIVE_ALIAS2)
                    || key.equalsIgnoreCase(TAPEDRIVE_SYMALIAS)
                    || key.equalsIgnoreCase(TAPEDRIVE_DRIVECERT)
                    || key.equalsIgnoreCase(TAPEDRIVE_DAK)
                    || key.equalsIgnoreCase(TAPEDRIVE_DSK)
                    || key.equalsIgnoreCase(TAPEDRIVE_HMAC)
                    || key.equalsIgnoreCase(TAPEDRIVE_HMAC_SECRET)
                    || key.equalsIgnoreCase(TAPEDRIVE_EXTRA_INFO)
                    || key.equalsIgnoreCase(TAPEDRIVE_DEVICE_TYPE_NAME);

        } else {
            if (this.debug.isOn(strings[0])) {
                this.debug.exit(strings[0], this.className, strings[7]);
            }

            return false;
        }
    }

    /**
     * Debug labels and exception messages, looked up by index. Index 0 is the first argument to
     * every isOn, entry and exit call.
     */
    private static final String[] strings;

    // XORs each character with a repeating five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int k;
            // i % 5 picks the key value by position, so the pattern restarts every five
            // characters; position 7, for example, uses 7 % 5 = 2, giving 106.
            switch (i % 5) {
                case 0:
                    k = 113;
                    break;
                case 1:
                    k = 73;
                    break;
                case 2:
                    k = 106;
                    break;
                case 3:
                    k = 6;
                    break;
                default:
                    k = 37;
                    break;
            }
            chars[i] = (char) (chars[i] ^ k);
        }
        // Interning makes each decoded text share one String instance with any equal literal or
        // decoded value.
        return new String(chars).intern();
    }

    static {
        // Runs once when the class loads; the TAPEDRIVE_ constants and all table entries go
        // through decode, and strings is assigned only after the table is filled.
        TAPEDRIVE_DRIVECERT = decode("");
        TAPEDRIVE_DAK = decode("");
        TAPEDRIVE_HMAC = decode("");
        TAPEDRIVE_HMAC_SECRET = decode("");
        TAPEDRIVE_ADDR = decode("");
        TAPEDRIVE_ALIAS1 = decode("");
        TAPEDRIVE_ALIAS2 = decode("");
        TAPEDRIVE_EXTRA_INFO = decode("");
        TAPEDRIVE_DEVICE_TYPE_NAME = decode("");
        TAPEDRIVE_WWN = decode("");
        TAPEDRIVE_SN = decode("");
        TAPEDRIVE_CALIAS = decode("");
        TAPEDRIVE_SYMALIAS = decode("");
        TAPEDRIVE_DSK = decode("");
        // Twenty-four entries, indices 0 through 23, the full range that the methods above look
        // up.
        String[] table = new String[24];
        table[0] = decode("");
        table[1] = decode("");
        table[2] = decode("");
        table[3] = decode("");
        table[4] = decode("");
        table[5] = decode("");
        table[6] = decode("");
        table[7] = decode("");
        table[8] = decode("");
        table[9] = decode("");
        table[10] = decode("");
        table[11] = decode("");
        table[12] = decode("");
        table[13] = decode("");
        table[14] = decode("");
        table[15] = decode("");
        table[16] = decode("");
        table[17] = decode("");
        table[18] = decode("");
        table[19] = decode("");
        table[20] = decode("");
        table[21] = decode("");
        table[22] = decode("");
        table[23] = decode("");
		strings = table;
	}
}
