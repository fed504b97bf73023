/*
 * Turns one DER-encoded tape drive record into a map of named attributes plus a timestamp and
 * updated and deleted flags, and lets callers read and change those attributes. init must run
 * first: it fetches the debug instance, and importData creates entryMap, which every getter and
 * setter uses. importData reads the record's fields in a fixed tag order and stores most of them
 * through setSN, setWWName or setObject. setObject accepts only the names listed in
 * isValidEntryType. Every successful set also stamps TimeStamp and marks the entry updated.
 */
package com.ibm.sklm.server.migrate.ekm21.backup.helper;

import com.ibm.keymanager.KeyManagerException;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.sklm.server.migrate.ekm21.debug.EKM21Debug;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;

/**
 * Holds one drive's attributes in entryMap, keyed by the TAPEDRIVE_ name constants, with the
 * serial number always present once init has succeeded.
 */
public class DriveTableEntry {

	private String className = "com.ibm.tklm.migration.ekm21.DriveTableEntry";

	private EKM21Debug debug;

	/**
	 * Stays null until importData has read a valid serial number.
	 */
	public HashMap entryMap;

	public Date TimeStamp;

	public boolean updated;

	public boolean deleted;

	public static final String TAPEDRIVE_SN = "SerialNumber";

	public static final String TAPEDRIVE_WWN = "WorldWideName";

	public static final String TAPEDRIVE_CALIAS = "CertAlias";

	public static final String TAPEDRIVE_ADDR = "HostAddress";

	public static final String TAPEDRIVE_ALIAS1 = "AliasOne";

	public static final String TAPEDRIVE_ALIAS2 = "AliasTwo";

	public static final String TAPEDRIVE_DRIVECERT = "DriveCert";

	public static final String TAPEDRIVE_SYMALIAS = "SymAlias";

	public static final String TAPEDRIVE_DEVICE_TYPE_NAME = "device_type_name";

	public static final String TAPEDRIVE_DAK = "dAK";

	public static final String TAPEDRIVE_DSK = "dSK";
	
	public static final String TAPEDRIVE_HMAC = "HMACMethod";
	
	public static final String TAPEDRIVE_HMAC_SECRET = "HMACSecret";
	
	public static final String TAPEDRIVE_EXTRA_INFO = "ExtraInformation";


	/**
	 * Used only as the initial capacity of entryMap.
	 */
	public static final int TAPEDRIVE_SIZE = 12;

	/**
	 * debug is assigned before importData because importData and the setters it calls all read it;
	 * a null array is rejected here with KeyManagerException.
	 */
	public void init(byte[] data) throws KeyManagerException {

		debug = EKM21Debug.getInstance();

		if (data == null) {
			throw new KeyManagerException("Null encoding not supported");
		} else {
			importData(data);
		}

	}

	/**
	 * This method returns the tape drive's world-wide name
	 * 
	 * @return byte[]
	 */
	public byte[] getWWName() throws KeyManagerException {

		if (debug.isOn("all"))
			debug.entry("all", className, " getWWName");

		// Returns null rather than throwing when the record carried no world-wide name.
		if (this.entryMap.containsKey(TAPEDRIVE_WWN)) {
			if (debug.isOn("all"))
				debug.exit("all", className, " getWWName");

			return (byte[]) this.entryMap.get(TAPEDRIVE_WWN);
		} else {

			if (debug.isOn("all"))
				debug.exit("all", className, " getWWName");

			return null;
		}
	}

	/**
	 * This method is for setting the tape drive WWName value.
	 * 
	 * @return void
	 * @param byte[] wwName
	 */
	public void setWWName(byte[] wwName) throws KeyManagerException {

		if (debug.isOn("all"))
			debug.entry("all", className, " setWWName");

		// A successful set refreshes TimeStamp and sets updated; null is rejected instead of
		// removing the value.
		if (wwName != null) {
			entryMap.put(TAPEDRIVE_WWN, wwName);
			this.TimeStamp = new Date();
			this.updated = true;
		} else {
			throw new KeyManagerException("null tape drive world wide number");
		}

		if (debug.isOn("all"))
			debug.exit("all", className, " setWWName");
	}

	/**
	 * This method returns the tape drive's serial number
	 * 
	 * @return byte[]
	 */
	public byte[] getSN() throws KeyManagerException {

		if (debug.isOn("all"))
			debug.entry("all", className, " getSN");

		// DriveTable.parseTableData decodes this array as ISO-8859-1 to build its table key.
		if (this.entryMap.containsKey(TAPEDRIVE_SN)) {
			if (debug.isOn("all"))
				debug.exit("all", className, " getSN");

			return (byte[]) this.entryMap.get(TAPEDRIVE_SN);
		} else {

			if (debug.isOn("all"))
				debug.exit("all", className, " getSN");

			return null;
		}
	}

	/**
	 * This method is for setting the tape drive serial number value
	 * 
	 * @return void
	 * @param byte[] serialNumber
	 */
	public void setSN(byte[] serialNumber) throws KeyManagerException {

		if (debug.isOn("all"))
			debug.entry("all", className, " setSN");

		if (serialNumber != null) {
			entryMap.put(TAPEDRIVE_SN, serialNumber);
			this.TimeStamp = new Date();
			this.updated = true;
		} else {
			throw new KeyManagerException("null tape drive serial number");
		}

		if (debug.isOn("all"))
			debug.exit("all", className, " setSN");
	}

	/**
	 * Reads the outer SEQUENCE element by element; each derKey.getData().getDerValue() call takes
	 * the next element, so the blocks below must run in ascending tag order.
	 */
	private void importData(byte[] encoding) throws KeyManagerException {

		if (debug.isOn("all"))
			debug.entry("all", className, "importData");

		if (encoding == null)
			throw new KeyManagerException("Null input data");

		try {

			// A record whose outer element is not a SEQUENCE is refused before any field is read.
			DerValue derKey = new DerValue(encoding);

			if (derKey.getTag() != DerValue.tag_Sequence)
				throw new KeyManagerException("bad encoding");

			// the serial number is required, the items after it are optional

			DerValue tmp = null;

			byte[] sndata = null;

			tmp = derKey.getData().getDerValue();

			// Masking with 0x1F keeps only the tag number, dropping the class and constructed
			// bits, so the first element must be field 0.
			if ((tmp.getTag() & 0x1F) != 0)
				throw new KeyManagerException("Null tape drive Serial Number tag");

			sndata = tmp.getData().getOctetString();

			if (sndata == null) 
				throw new KeyManagerException("Null tape drive Serial Number");
			

			// The map is created only after the serial number has been read, so a record without
			// one leaves entryMap null and init fails.
			this.entryMap = new HashMap(TAPEDRIVE_SIZE);

			// setSN also sets TimeStamp and updated; fields 18 and 19 further down can overwrite
			// both with stored values.
			this.setSN(sndata);

			tmp = derKey.getData().getDerValue();

			byte tmptag = tmp.getTag();

			// Each optional block reads its value, then loads the next element and its tag, so
			// absent fields are simply skipped. Example: a record with fields 0, 2 and 18 skips
			// block 1, stores the cert alias in block 2, then falls through blocks 3 to 17 and
			// sets TimeStamp in block 18.
			if ((tmptag & 0x1F) == 1) {

				byte[] wwndata = tmp.getData().getOctetString();

				if (wwndata != null) {

					this.setWWName(wwndata);
				
				}

				tmp = derKey.getData().getDerValue();
				
				tmptag = tmp.getTag();

			}

			if ((tmptag & 0x1F) == 2) {

				// Each string field is a GeneralString wrapped inside its tagged element.
				String certAlias = tmp.getData().getGeneralString();

				if (certAlias != null) {

					this.setObject(TAPEDRIVE_CALIAS, certAlias);
				}
				
				tmp = derKey.getData().getDerValue();
				
				tmptag = tmp.getTag();
			}


			if ((tmptag & 0x1F) == 3) {

				String hostAddr = tmp.getData().getGeneralString();

				if (hostAddr != null) {

					this.setObject(TAPEDRIVE_ADDR, hostAddr);
				}
				
				tmp = derKey.getData().getDerValue();
				
				tmptag = tmp.getTag();
			}

			if ((tmptag & 0x1F) == 4) {

				String alias1 = tmp.getData().getGeneralString();

				if (alias1 != null) {

					this.setObject(TAPEDRIVE_ALIAS1, alias1);
				}
				
				tmp = derKey.getData().getDerValue();
				
				tmptag = tmp.getTag();
			}

			if ((tmptag & 0x1F) == 5) {

				String alias2 = tmp.getData().getGeneralString();

				if (alias2 != null) {

					this.setObject(TAPEDRIVE_ALIAS2, alias2);
				}
				
				tmp = derKey.getData().getDerValue();
				
				tmptag = tmp.getTag();

			}
			
			
			if ((tmptag & 0x1F) == 6) {
				
				byte[] data = null; 
				
				X509Certificate crt = null;
				
				// The wrapped element is a DER NULL when no certificate is stored, otherwise an
				// octet string.
				if (tmp.getData().peekByte() == DerValue.tag_Null) // null
					tmp.getData().getNull();
				else
					data = tmp.getData().getOctetString();
				
				// Certificate bytes are parsed with the standard X.509 CertificateFactory; a parse
				// failure reaches the catch below as KeyManagerException.
				if (data != null) {
					ByteArrayInputStream bais = new ByteArrayInputStream(data);
					CertificateFactory cf = CertificateFactory
							.getInstance("X.509");
		
					crt = (X509Certificate) cf.generateCertificate(bais);
					
					this.setObject(TAPEDRIVE_DRIVECERT, crt);
				}
				
				tmp = derKey.getData().getDerValue();
				
				tmptag = tmp.getTag();
				

			}


			if ((tmptag & 0x1F) == 7) {
				
				byte[] DAKdata = tmp.getData().getOctetString();
				
				if (DAKdata != null) {

					this.setObject(TAPEDRIVE_DAK, DAKdata);
				}
				
				tmp = derKey.getData().getDerValue();
				
				tmptag = tmp.getTag();
			}
			
			
			if ((tmptag & 0x1F) == 8) {
				
				// DSK
				
				byte[] DSKdata = tmp.getData().getOctetString();
				
				if (DSKdata != null) {

					this.setObject(TAPEDRIVE_DSK, DSKdata);
				}
				
				tmp = derKey.getData().getDerValue();
				
				tmptag = tmp.getTag();
			}
			
			if ((tmptag & 0x1F) == 9) {
				
//				HMAC
				
				String HMAC = tmp.getData().getGeneralString();
				
				if (HMAC != null) {

					this.setObject(TAPEDRIVE_HMAC, HMAC);
				}
				
				tmp = derKey.getData().getDerValue();
				
				tmptag = tmp.getTag();
			}

			// Field numbers continue at 16 after 9; only the masked tag number selects the block,
			// so the two series cannot be confused.
			if ((tmptag & 0x1F) == 16) {
				
//				HMACSecret data
				
				byte[] HMACSecret = tmp.getData().getOctetString();
				
				if (HMACSecret != null) {

					this.setObject(TAPEDRIVE_HMAC_SECRET, HMACSecret);
				}
				
				tmp = derKey.getData().getDerValue();
				
				tmptag = tmp.getTag();
			}

			if ((tmptag & 0x1F) == 17) {
				
//				Extra Information
				
				byte[] extra_info = tmp.getData().getOctetString();
				
				if (extra_info != null) {

					this.setObject(TAPEDRIVE_EXTRA_INFO, extra_info);
				}
				
				tmp = derKey.getData().getDerValue();
				
				tmptag = tmp.getTag();
			}

			if ((tmptag & 0x1F) == 18) {
				// A stored UTC time replaces the TimeStamp set by the setters above. Later blocks
				// do not call setObject, so this value is what remains after parsing.
				TimeStamp = tmp.getData().getUTCTime();
				
				tmp = derKey.getData().getDerValue();
				
				tmptag = tmp.getTag();
			}

			if ((tmptag & 0x1F) == 19) {
				// The boolean sits one level inside the tagged element, so it is read with an
				// extra getDerValue; this replaces the true set by the earlier setters.
				this.updated = tmp.getData().getDerValue()
					.getBoolean();

				tmp = derKey.getData().getDerValue();
				
				tmptag = tmp.getTag();
			}

			if ((tmptag & 0x1F) == 20) {
				this.deleted = tmp.getData().getDerValue()
					.getBoolean();

				tmp = derKey.getData().getDerValue();
				
				tmptag = tmp.getTag();
			}

			// Field 21 holds either a DER NULL or a GeneralString. Only the string branch loads
			// the next element, and the alias goes straight into entryMap, so TimeStamp and
			// updated are left as parsed.
			if ((tmptag & 0x1F) == 21) {
				String symAlias = null;
				
				DerInputStream dis = tmp.getData();

				if (dis.peekByte() == DerValue.tag_Null) {

					tmp.getData().getNull();
				} else {

					symAlias = dis.getGeneralString();

					tmp = derKey.getData().getDerValue();
					
					tmptag = tmp.getTag();
				}
				
				if (symAlias != null) {

					entryMap.put(TAPEDRIVE_SYMALIAS, symAlias);

				}

			}

			// Field 22 is expected to wrap a DER NULL; reading it consumes that content.
			if ((tmptag & 0x1F) == 22) {
				tmp.getData().getNull();
			}

		}

		catch (Throwable e) {
			// Any Throwable, including runtime errors from a truncated or malformed record, is
			// printed and rethrown as KeyManagerException, so callers see one exception type.
			e.printStackTrace();
			throw new KeyManagerException(e);
		}

		if (debug.isOn("all"))
			debug.exit("all", className, "importData");
	}
	
	/**
	 * This method is for returning a tape drive attribute object by key.
	 * 
	 * @param String
	 *            key
	 * @return Object
	 */

	public Object getObject(String key) throws KeyManagerException {

		debug.entry("all", className, "getObject:key=" + key);

		if (key == null) {
			return null;
		}

		// The name check ignores case but the map lookup does not. For example, "serialnumber"
		// passes isValidEntryType yet finds nothing and returns null.
		if (isValidEntryType(key)) {

			if (entryMap.containsKey(key)) {
				debug.exit("all", className, "getObject:containsKey");
				return entryMap.get(key);
			} else {
				debug.exit("all", className,
					"getObject:no key:returning null");
				return null;
			}
		} else {
			throw new KeyManagerException("not valid table type");
		}

	}

	/**
	 * This method sets the tape drive object value.
	 * 
	 * @param String
	 *            key
	 * @param Object
	 *            value
	 * @return void
	 */

	public void setObject(String key, Object value)
		throws KeyManagerException {

		if (debug.isOn("all"))
			debug.entry("all", className, "setObject");

		if (key == null)
			throw new KeyManagerException("null table type");

		// A name outside the valid list and a null value both throw, so setObject can neither add
		// unknown keys nor clear a value.
		if (isValidEntryType(key)) {
			if (value != null) {
				entryMap.put(key, value);
				this.TimeStamp = new Date();
				this.updated = true;
			} else {
				throw new KeyManagerException("null object input");
			}
		} else {
			throw new KeyManagerException("invalid table entry label");
		}

		if (debug.isOn("all"))
			debug.exit("all", className, "setObject");
	}

	/**
	 * This method verify if the user input tape drive type name is valid
	 * 
	 * @param String
	 * @return boolean
	 */

	public boolean isValidEntryType(String entryType) {

		if (debug.isOn("all"))
			debug.entry("all", className, "isValidEntryType");

		if (entryType == null) {
			if (debug.isOn("all"))
				debug.exit("all", className, "isValidEntryType");

			return false;
		} else {
			if (debug.isOn("all"))
				debug.exit("all", className, "isValidEntryType");

			// Accepts the 14 attribute names, ignoring case; the matched spelling is not
			// normalised, so callers must use the constants' exact case to hit stored keys.
			return (entryType.equalsIgnoreCase(TAPEDRIVE_SN)
				|| entryType.equalsIgnoreCase(TAPEDRIVE_WWN)
				|| entryType.equalsIgnoreCase(TAPEDRIVE_CALIAS)
				|| entryType.equalsIgnoreCase(TAPEDRIVE_ADDR)
				|| entryType.equalsIgnoreCase(TAPEDRIVE_ALIAS1)
				|| entryType.equalsIgnoreCase(TAPEDRIVE_ALIAS2)
				|| entryType.equalsIgnoreCase(TAPEDRIVE_SYMALIAS) 
				|| entryType.equalsIgnoreCase(TAPEDRIVE_DRIVECERT)
				|| entryType.equalsIgnoreCase(TAPEDRIVE_DAK)
				|| entryType.equalsIgnoreCase(TAPEDRIVE_DSK)
				|| entryType.equalsIgnoreCase(TAPEDRIVE_HMAC) 
				|| entryType.equalsIgnoreCase(TAPEDRIVE_HMAC_SECRET)
				|| entryType.equalsIgnoreCase(TAPEDRIVE_EXTRA_INFO)
				|| entryType.equalsIgnoreCase(TAPEDRIVE_DEVICE_TYPE_NAME));

		}

	}
}
