/*
 * Copies KMIP object attributes between database storage and in-memory KMIPObject instances, in
 * both directions. Single-valued attributes live in columns of the object's own row. One method
 * reads them from a ResultSet onto the object, and the other turns the object's attributes into
 * NamedParameters for an insert or update. Multivalued attributes live in child tables keyed by
 * the object's UUID; they are created, deleted, merged or appended through the matching Entity,
 * Search and KmipAttributeModify singletons. Every column name comes from ColumnMapper for the
 * object's ObjectTypes, and several integer columns use -1 as an unset marker that the reader
 * skips.
 */
package com.ibm.tklm.server.db.daokmip;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.db.dao.TklmDataStoreException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMManagedCryptoObjectBase;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.SecretData;
import com.ibm.tklm.common.vobjects.kmip.UsageSet;
import com.ibm.tklm.common.vobjects.kmip.attributes.AlternativeName;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.ContactInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypes;
import com.ibm.tklm.common.vobjects.kmip.attributes.OperationPolicyName;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.LeaseTime;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.RevocationReason;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.State;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.CertificateLength;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.DigitalSignatureAlgorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Type;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Archive;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Destroy;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.Initial;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.LastChanged;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.OriginalCreation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Activation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Compromise;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.CompromiseOccurrence;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.Deactivation;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProcessStart;
import com.ibm.tklm.common.vobjects.kmip.attributes.dates.crypto.ProtectStop;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.common.vobjects.kmip.enums.KeyFormat;
import com.ibm.tklm.common.vobjects.kmip.enums.StateType;
import com.ibm.tklm.server.api.kmip.StateHelper;
import com.ibm.tklm.server.db.dao.jdbc.NamedParameters;
import com.ibm.tklm.server.db.dao.jdbc.Utils;
import com.ibm.tklm.server.db.daokmip.KmipEntityInterface.ColumnMapper;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Helper with no state of its own: apart from the empty constructor, every member is static, so
 * callers never need an instance.
 */
public class KmipEntityUtils {

    /**
     * Class name passed to the debug entry, trace and exit calls and to the shared SQL exception
     * handler.
     */
    private final static String CLASS_NAME = KmipEntityUtils.class.getName();
	private static KMSDebug debug = KMSDebug.getDebug();
	/**
	 * Message identifier for the TklmDataStoreException thrown when a stored usage mask holds a
	 * character other than 0 or 1; the exception's arguments are the mask and the object's UUID.
	 */
	private static final String CTGKM0924E = "CTGKM0924E";

	public KmipEntityUtils() {
	}

	
    /**
     * Fills kmipObject's single-valued attributes from the row rs is positioned on. A column is
     * read only when its mapped name is in colNameSet, so a query that selected only some columns
     * can still be mapped. A NULL column leaves the attribute as it was. After all columns are
     * applied, the KMIP state is derived from the dates just loaded.
     */
    public static void appendSinglevaluedAttributes(ResultSet rs,KMIPObject kmipObject,
    		Set<String> colNameSet) throws TklmDataStoreException {

		String methodName = "appendSinglevaluedAttributes(ResultSet rs, KMIPObject kmipObject, Set<String> colNameSet)";
		debug.entry("klmstoreapi", CLASS_NAME, methodName,
				new Object[] { rs, kmipObject,colNameSet});

		if (rs == null) {
		    return;
		}
		
		
	    // objectType stays null when the object carries no ObjectType attribute, and that null is
	    // what every ColumnMapper lookup below receives.
	    ObjectTypes objectType = null;
		if (kmipObject.getObjectType() != null) {
            objectType = kmipObject.getObjectType().getObjectType();	
		}
		
		// Reassigned before each column block, so it always names the column of the block
		// currently running.
		String colName = "";
		// common single valued attributes
		// UUID
		colName = ColumnMapper.getColumnName("UUID", objectType);
		if (colNameSet.contains(colName)) {
			// The UUID read has its own try. An SQLException here is swallowed, the UUID keeps its
			// earlier value, and the remaining columns are still read. Reading the UUID first lets
			// the usage-mask error below report this row's UUID.
			try {
				kmipObject.setUUID(rs.getString(colName));
			} catch (SQLException sqle) {
					
			}
		}
		try {
			
			// ALGORITHM
			colName = ColumnMapper.getColumnName("ALGORITHM", objectType);
			if (colNameSet.contains(colName)) {

				// Algorithm is rebuilt from the stored text; a NULL column leaves any algorithm
				// already on the object in place.
				String value = rs.getString(colName);
				if (value != null) {
					Algorithm algorithm = new Algorithm(value);
					kmipObject.setAlgorithm(algorithm);					
				}
			}
			
			// LENGTH
			colName = ColumnMapper.getColumnName("CRYPTO_LENGTH", objectType);
			if (colNameSet.contains(colName)) {
				Object value = rs.getObject(colName);
				if (value != null) {
					// The cast expects the driver to return an Integer. A stored -1 means no
					// length, so Length is left unset rather than set to -1.
					int iLength = (Integer) value;
					if (iLength != -1) {
	                    Length length = new Length(iLength);
	                    kmipObject.setLength(length);
					}
				}
			}
			
			// Digital Signature Algorithm
			colName = ColumnMapper.getColumnName("DIGITAL_SIGNATURE_ALGORITHM", objectType);
            if (colNameSet.contains(colName)) {
                String value = rs.getString(colName);
                debug.trace("klmstoreapi", CLASS_NAME, methodName, value);
                if (value != null) {
                    // The algorithm is stored as decimal text and turned into a number with
                    // parseInt. Text that is not an integer raises NumberFormatException, which is
                    // not an SQLException and so is not handled by the catch below.
                    DigitalSignatureAlgorithm dsalgorithm = new DigitalSignatureAlgorithm(new DigitalSignatureAlgorithm.DigitalSignatureAlgorithmValue(Integer.parseInt(value)));
                    kmipObject.setDigitalSignatureAlgorithm(dsalgorithm);
                }
            }
			
            // Certificate Length
            colName = ColumnMapper.getColumnName("CERTIFICATE_LENGTH", objectType);
            if (colNameSet.contains(colName)) {
                Object value = rs.getObject(colName);
                if (value != null) {
                    int iLength = (Integer) value;
                    if (iLength != -1) {
                        CertificateLength certlength = new CertificateLength(iLength);
                        kmipObject.setCertificateLength(certlength);
                    }
                }
            }
			
            // CONTACT_INFO
			colName = ColumnMapper.getColumnName("CONTACT_INFO", objectType);
			if (colNameSet.contains(colName)) {

				String ci = rs.getString(colName);
				if (ci != null) {
					ContactInformation contactInformation = new ContactInformation(ci);
					kmipObject.setContactInformation(contactInformation);
				}
			}
			
            // OPERATIONAL_POLICY
			colName = ColumnMapper.getColumnName("OPERATIONAL_POLICY", objectType);
			if (colNameSet.contains(colName)) {

				String opn = rs.getString(colName);
				if (opn != null) {
					OperationPolicyName operationPolicyName = new OperationPolicyName(opn);
					kmipObject.setOperationPolicyName(operationPolicyName);				
				}
			}
			
			// CRYPTO_USAGE
			colName = ColumnMapper.getColumnName("CRYPTO_USAGE", objectType);
			if (colNameSet.contains(colName)) {

				String mask = rs.getString(colName);
				if (mask != null) {
					// Any character other than 0 or 1 fails the whole read with CTGKM0924E instead
					// of being skipped. UsageSet turns a valid string into an int, and -1 from
					// getAsInt leaves the mask unset.
					if (!validateBitString(mask)){
		                Object[] args = { mask, kmipObject.getUUID() };
		                throw new TklmDataStoreException(CTGKM0924E, args);						
					}
					int iUsageMask = new UsageSet(mask).getAsInt();
					if (iUsageMask != -1) {
					    UsageMask usageMask = new UsageMask(new UsageMask.UsageMaskValue(iUsageMask));
					    kmipObject.setUsageMask(usageMask);
					}
				}
			}
			
			// REVOKE_REASON_CODE
            colName = ColumnMapper.getColumnName("REVOKE_REASON_CODE", objectType);
			if (colNameSet.contains(colName)) {
				// The code and message columns build one RevocationReason, and the code is read
				// first. Example: code 1 and message "x" give RevocationReason(1, null) here, and
				// the message block then sets "x" on it. When no reason exists yet and the code is
				// -1, revokeReason stays null and setRevokeReason receives null.
				Object code = rs.getObject(colName);
				if (code != null) {
				    RevocationReason revokeReason = kmipObject.getRevokeReason();
	                if (revokeReason == null) {
    				    int iRevokeCode = (Integer)code;
					    if (iRevokeCode != -1) {
				            revokeReason = new RevocationReason(iRevokeCode, null);
					    }
	                } else {
	                    revokeReason.getValue().setReasonCode((Integer)code);
	                }
	                kmipObject.setRevokeReason(revokeReason);
				}
			}

			// REVOKE_REASON_MESSAGE
			colName = ColumnMapper.getColumnName("REVOKE_REASON_MESSAGE", objectType);
			if (colNameSet.contains(colName)) {
				String msg = rs.getString(colName);
				if (msg != null) {
                    RevocationReason revokeReason = kmipObject.getRevokeReason();
                    if (revokeReason == null) {
                        // With no reason from the code column, the message is kept with code -1.
                        // That is the same unset marker the writer checks before it adds a
                        // REVOKE_REASON_CODE parameter.
                        revokeReason = new RevocationReason(-1, msg);
                    } else {
                        revokeReason.getValue().setRevocationMessage(msg);
                    }
                    kmipObject.setRevokeReason(revokeReason);
				}
			}
			
            // USAGE_TOTAL
			colName = ColumnMapper.getColumnName("USAGE_TOTAL", objectType);
			if (colNameSet.contains(colName)) {
                // USAGE_TOTAL, USAGE_VALUE and USAGE_LIMIT_TYPE fill one UsageLimits, and each
                // block reuses whatever the block before it built. Example: total 1000, value 250,
                // type 2 first give (BYTE, 1000, -1), then the current count is set to 250, then
                // the type to Type.values()[2]. longValue drops any fractional part of the stored
                // decimal.
                BigDecimal usageTotal = rs.getBigDecimal(colName);
                if (usageTotal != null) {
                    UsageLimits usageLimits = kmipObject.getUsageLimits();
                    if (usageLimits == null) {
                        usageLimits = new UsageLimits(UsageLimits.Type.BYTE, Long.valueOf(usageTotal.longValue()), Long.valueOf(-1L));
                    } else {
                        usageLimits.getValue().setTotal(usageTotal.longValue());
                    }
                    kmipObject.setUsageLimits(usageLimits);
                }
			}
			
            // USAGE_VALUE
			colName = ColumnMapper.getColumnName("USAGE_VALUE", objectType);
			if (colNameSet.contains(colName)) {
                BigDecimal usageCurrent = rs.getBigDecimal(colName);
                if (usageCurrent != null) {
                    UsageLimits usageLimits = kmipObject.getUsageLimits();
                    if (usageLimits == null) {
                        usageLimits = new UsageLimits(UsageLimits.Type.BYTE, Long.valueOf(-1L), Long.valueOf(usageCurrent.longValue()));
                    } else {
                        usageLimits.getValue().setCurrent(usageCurrent.longValue());
                    }
                    kmipObject.setUsageLimits(usageLimits);
                }
			}
			
            // USAGE_LIMIT_TYPE
			colName = ColumnMapper.getColumnName("USAGE_LIMIT_TYPE", objectType);
			if (colNameSet.contains(colName)) {

				Object usageLimitType = rs.getObject(colName);
				if (usageLimitType != null) {
				    // -1 means no type stored. The number indexes UsageLimits.Type.values()
				    // directly, so stored values must follow the enum's declaration order. When no
				    // limits exist yet, the constructor and setType assign the same type.
				    int iUsageLimitType = (Integer)usageLimitType;
				    if (iUsageLimitType != -1) {
	                    UsageLimits usageLimits = kmipObject.getUsageLimits();
	                    if (usageLimits == null) {
                            usageLimits = new UsageLimits(
                                    UsageLimits.Type.values()[iUsageLimitType],
                                    Long.valueOf(-1L),
                                    Long.valueOf(-1L));
	                    }
                        usageLimits.getValue().setType(UsageLimits.Type.values()[iUsageLimitType]);
	                    kmipObject.setUsageLimits(usageLimits);
				    }
				}
			}

			// LEASE_TIME
			colName = ColumnMapper.getColumnName("LEASE_TIME", objectType);
			if (colNameSet.contains(colName)) {

				Object lt = rs.getObject(colName);
				if (lt != null) {
    				// -1 marks an unset lease time, the same marker the writer leaves out.
    				int iLeaseTime = (Integer)lt;
		            if (iLeaseTime != -1) {
					    LeaseTime leaseTime = new LeaseTime(iLeaseTime);
					    kmipObject.setLeaseTime(leaseTime);					
		            }	
				}
			}
			
            // ACTIVATIONDATE
			colName = ColumnMapper.getColumnName("ACTIVATIONDATE", objectType);
			if (colNameSet.contains(colName)) {
				// getTimestamp returns a java.sql.Timestamp, a subclass of Date, so it is handed
				// to the date attribute without conversion. Each date column below follows this
				// pattern: NULL leaves the date unset.
				Date date = rs.getTimestamp(colName);
				if (date != null) {
					Activation activation = new Activation(date);
					kmipObject.setActivation(activation);
				}	
			}
						
            // ARCHIVE_DATE
			colName = ColumnMapper.getColumnName("ARCHIVE_DATE", objectType);
			if (colNameSet.contains(colName)) {
				Date date = rs.getTimestamp(colName);
				if (date != null) {
					Archive archive = new Archive(date);
					kmipObject.setArchive(archive);
				}
			}
			
            // COMPROMISEDATE
			colName = ColumnMapper.getColumnName("COMPROMISEDATE", objectType);
			if (colNameSet.contains(colName)) {
				Date date = rs.getTimestamp(colName);
				if (date != null) {
					Compromise compromise = new Compromise(date);
					kmipObject.setCompromise(compromise);
				}
			}
			
			// INITIAL_DATE
			colName = ColumnMapper.getColumnName("INITIAL_DATE", objectType);
			if (colNameSet.contains(colName)) {
				Date date = rs.getTimestamp(colName);
				if (date != null) {
					Initial initial = new Initial(date);
					kmipObject.setInitial(initial);
				}
			}
			 // DESTROYDATE
			colName = ColumnMapper.getColumnName("DESTROYDATE", objectType);
			if (colNameSet.contains(colName)) {
				Date date = rs.getTimestamp(colName);
				if (date != null) {
					Destroy destroy = new Destroy(date);
					kmipObject.setDestroy(destroy);
				}
			}
			
			// DEACTIVATION_DATE
			colName = ColumnMapper.getColumnName("DEACTIVATION_DATE", objectType);
			if (colNameSet.contains(colName)) {
				Date date = rs.getTimestamp(colName);
				if (date != null) {
					Deactivation deactivation = new Deactivation(date);
					kmipObject.setDeactivation(deactivation);
				}
			}
			
			// LAST_CHANGED_DATE
			colName = ColumnMapper.getColumnName("LAST_CHANGED_DATE", objectType);
			if (colNameSet.contains(colName)) {
				Date lcd = rs.getTimestamp(colName);
				if (lcd != null) {
					LastChanged lastChanged= new LastChanged(lcd);
					kmipObject.setLastChanged(lastChanged);
				}
			}
			
			// COMPROMISE_OCCURRENCE_DATE
			colName = ColumnMapper.getColumnName("COMPROMISE_OCCURRENCE_DATE", objectType);
			if (colNameSet.contains(colName)) {
				Date cod = rs.getTimestamp(colName);
				if (cod != null) {
					CompromiseOccurrence compromiseOccurrence = new CompromiseOccurrence(cod);
					kmipObject.setCompromiseOccurrence(compromiseOccurrence);
				}
			}
			
			// PROCESS_START_DATE
			colName = ColumnMapper.getColumnName("PROCESS_START_DATE", objectType);
			if (colNameSet.contains(colName)) {
				Date psd = rs.getTimestamp(colName);
				if (psd != null) {
					ProcessStart processStart= new ProcessStart(psd);
					kmipObject.setProcessStart(processStart);
				}
			}
			
			// PROTECT_STOP_DATE
			colName = ColumnMapper.getColumnName("PROTECT_STOP_DATE", objectType);
			if (colNameSet.contains(colName)) {
				Date psd = rs.getTimestamp(colName);
				if (psd != null) {
					ProtectStop protectStop= new ProtectStop(psd);
					kmipObject.setProtectStop(protectStop);
				}
			}
			
            // Original creation date, read like the other date columns.
            colName = ColumnMapper.getColumnName("ORIGINAL_CREATION_DATE", objectType);
            if (colNameSet.contains(colName)) {
                Date psd = rs.getTimestamp(colName);
				if (psd != null) {
                    OriginalCreation originalCreation = new OriginalCreation(psd);
					kmipObject.setOriginalCreation(originalCreation);
				}
			}
		    
            colName = ColumnMapper.getColumnName("SUBJECTNAME",	objectType);
			if (colNameSet.contains(colName)) {
				// Subject
				String value = rs.getString(colName);
				if (value != null) {
					// The Subject gets the DN with an empty alternative-name list. Alternative
					// names are stored in their own table and merged in by
					// appendMultivaluedAttributes.
					Subject.SubjectValue subjectValue = new Subject.SubjectValue(value,new ArrayList<String>(0));
					Subject subject = new Subject(subjectValue);
					kmipObject.setSubject(subject);
				}
			}
			// KLMCertificate/KLMKey have a few single attributes
			if ( kmipObject instanceof KLMCertificate ) {	

				// Certificate-only columns. cert and kmipObject are the same object, so setting
				// through either reference changes the one instance.
				KLMCertificate cert = (KLMCertificate) kmipObject;
				// CertificateType
                colName = ColumnMapper.getColumnName("CERTIFICATE_TYPE",	objectType);
				if (colNameSet.contains(colName)) {
					Object certType = rs.getObject(colName);
					if (certType != null) {
						int iCertType = (Integer) certType;	
						if (iCertType != -1) {
							Type type = new Type(new Type.TypeValue(iCertType));
							cert.setCertificateType(type);
						}
					}
				}
				// ISSUER
				colName = ColumnMapper.getColumnName("ISSUERNAME", objectType);
				if (colNameSet.contains(colName)) {
					String strIssuer = rs.getString(colName);
					if (strIssuer != null) {
						// The issuer DN and the serial number are two columns merged into one
						// IssuerValue. The issuer block runs first, so the serial block keeps the
						// DN already read and adds the serial. Example: ISSUERNAME "CN=A" and
						// SERIALNUMBER "5" give ("CN=A", "5"); a serial with no issuer gives
						// (null, "5").
						Issuer issuer = new Issuer(new Issuer.IssuerValue(strIssuer, null));
						cert.setIssuer(issuer);
					}
				}
				// SerialNumber
				colName = ColumnMapper.getColumnName("SERIALNUMBER", objectType);
				if (colNameSet.contains(colName)) {
					String strSerialnumber = rs.getString(colName);
					if (strSerialnumber != null) {
						Issuer issuer = cert.getIssuer();
						if (issuer == null) {
							issuer = new Issuer(new Issuer.IssuerValue(null,strSerialnumber));
						}
						else {
							String strIssuer = issuer.getValue().getIssuer();
							issuer = new Issuer(new Issuer.IssuerValue(strIssuer,strSerialnumber));
						}
						cert.setIssuer(issuer);
					}
				}
				
				//Add support for certificate request
                colName = ColumnMapper.getColumnName("SUBJECTNAME",	objectType);
				// For certificates the subject column is read again. It replaces the Subject built
				// above with one whose alternative-name array is null.
				if (colNameSet.contains(colName)) {
					String strSubject = rs.getString(colName);
					if (strSubject != null) {
						Subject subject = new Subject(new Subject.SubjectValue(strSubject, (String[]) null));
						cert.setSubject(subject);
					}
				}

				//For certificate request pending field to be set
				if(kmipObject.getUniqueIdentifier() != null){
					// Pending is not read from a column here; it is derived. A certificate with a
					// unique identifier and no issuer is marked pending, and one with an issuer is
					// cleared. Objects with no unique identifier keep their flag.
					if(kmipObject.getIssuer() == null)
						cert.setPending(true);
					else
						cert.setPending(false);
				}
				
			}
			else if ( kmipObject instanceof KLMKey ) {
				KLMKey key = (KLMKey) kmipObject;
				// key is pending
				colName = ColumnMapper.getColumnName("PENDING",	objectType);
				if (colNameSet.contains(colName)) {
					Object pending = rs.getObject(colName);
					if (pending != null) {
						// Only 1 sets the flag. 0, any other number or NULL leaves the key's flag
						// as it was, which matches the writer storing either 1 or NULL.
						int iPending = (Integer)pending;
						if (iPending == 1) key.setPending(true);
					}					
				}

			}

			// KeyFormat is common for both objects
			colName = ColumnMapper.getColumnName("FORMAT", objectType);
			if (colNameSet.contains(colName)) {
				Object keyFormat = rs.getObject(colName);				
			    if (keyFormat != null) {
			        int iKeyFormat = (Integer)keyFormat;
			        // The stored ordinal is checked against KeyFormat.values(), so an out-of-range
			        // number is ignored rather than causing an index error. It pairs with the
			        // writer, which stores keyFormat.ordinal().
			        if ((iKeyFormat >= 0) && (iKeyFormat < KeyFormat.values().length)) {
    					kmipObject.setKeyFormat(KeyFormat.values()[iKeyFormat]);
			        }
			    }
			}
			
			colName = ColumnMapper.getColumnName("OWNER", objectType);
			if (colNameSet.contains(colName)) {
				// Unlike the other columns, OWNER is copied even when it is NULL, so a NULL column
				// replaces any owner already set with null.
				String owner = rs.getString(colName);
				kmipObject.setOwner(owner);
			}

	        // State
            int calculatedStateValue = StateHelper.getState(kmipObject, new Date()).ordinal();
	        if (calculatedStateValue != StateType.UNUSED.ordinal()) {
	            kmipObject.setState(new State(new State.StateValue(calculatedStateValue)));
	        }
		} 
		
		catch (SQLException sqlException) {
			// Any SQLException from the column reads in this try goes to the shared handler. The
			// finally block logs the exit whether the reads succeed or throw.
			Utils.defaultSqlExceptionHandler(CLASS_NAME, methodName, sqlException);

		} 
		finally {
			debug.exit("klmstoreapi", CLASS_NAME, methodName,
					new Object[] { kmipObject });
		}
	}

	/**
	 * Reverse of the reader: for each single-valued attribute present on kmipObject, adds a named
	 * parameter under the ColumnMapper name for its object type, for the caller's insert or
	 * update. Absent attributes add nothing, so an update leaves those columns unchanged. The
	 * method also writes defaults back onto the object: Initial on creation, and LastChanged
	 * whenever any parameter exists.
	 */
	public static void appendSinglevaluedAttributes(NamedParameters np, KMIPObject kmipObject)

	throws TklmDataStoreException {

		// Every parameter name below is resolved for the object's type, the same mapping the
		// reader uses, so values round-trip to the same physical column.
		String colName = "";
		ObjectTypes objectType = null;
		if (kmipObject.getObjectType() != null) {
            objectType = kmipObject.getObjectType().getObjectType();
		}

	    // ALGORITHM
		Algorithm algorithm = kmipObject.getAlgorithm2();
		if (algorithm != null) {
		    Algorithm.AlgorithmValue algValue = algorithm.getValue();
		    if (algValue != null) {
                colName = ColumnMapper.getColumnName("ALGORITHM", objectType);
                np.addParam(colName, algValue.getValue());
		    }
		}

		// Length
		Length length = kmipObject.getLength2();
		if (length != null) {
            Length.LengthValue lengthValue = length.getValue();
            if (lengthValue != null) {	            
    			colName = ColumnMapper.getColumnName("CRYPTO_LENGTH", objectType);
    			np.addParam(colName, lengthValue.getValue());
            }
		}
		
        // DigitalSignatureAlgorithm
        if(kmipObject instanceof KLMCertificate) {        
    		// The digital signature algorithm and the certificate length are written only for
    		// certificates, though the reader accepts them for any object type whose selected
    		// columns include them.
    		DigitalSignatureAlgorithm dsa = kmipObject.getDigitalSignatureAlgorithm2();
    		if (dsa != null) {
                DigitalSignatureAlgorithm.DigitalSignatureAlgorithmValue algValue = dsa.getValue();
    			if (algValue != null) {
                    colName = ColumnMapper.getColumnName("DIGITAL_SIGNATURE_ALGORITHM", objectType);
                    np.addParam(colName, algValue.getIntValue());
    			}
    		}
        }
        
        // Certificate Length
        if(kmipObject instanceof KLMCertificate) {        
            CertificateLength certlength = kmipObject.getCertificateLength2();
            if (certlength != null) {
                CertificateLength.CertificateLengthValue lengthValue = certlength.getValue();
                if (lengthValue != null) {                  
                    colName = ColumnMapper.getColumnName("CERTIFICATE_LENGTH", objectType);
                    np.addParam(colName, lengthValue.getValue());
                }
            }
        }
        
        // CONTACT_INFO
		ContactInformation contactInformation = kmipObject.getContactInformation();
		if (contactInformation != null) {
			String ci = contactInformation.getValue().getInfo();
			if (ci != null) {
				colName = ColumnMapper.getColumnName(
						"CONTACT_INFO", objectType);
				np.addParam(colName, ci);
			}
		}
		
        // OPERATIONAL_POLICY
		OperationPolicyName operationPolicyName = kmipObject.getOperationPolicyName();
		if (operationPolicyName != null) {
			String opn = operationPolicyName.getValue().getValue();
			if (opn != null) {
			    colName = ColumnMapper.getColumnName("OPERATIONAL_POLICY", objectType);
			    np.addParam(colName, opn);					
			}
		}

		// CRYPTO_USAGE
		UsageMask usageMask = kmipObject.getUsageMask();
		if (usageMask != null) {
			// The mask is written as the toString text of its value. When the row is read back,
			// the reader accepts only a string of 0 and 1 characters.
			String mask = usageMask.getValue().getValue().toString();
			if (mask != null) {
			    colName = ColumnMapper.getColumnName(
						"CRYPTO_USAGE", objectType);
                np.addParam(colName, mask);
			}
		}

		// REVOKE_REASON_CODE AND REVOKE_REASON_MESSAGE
	    RevocationReason revokeReason = kmipObject.getRevokeReason();
	    if (revokeReason != null) {
	        // A code of -1 is the unset value the reader uses when only a message was stored. Such
	        // a reason writes its message but no code column.
	        int code = revokeReason.getValue().getReasonCode();
	        if(code != -1) {
	            colName = ColumnMapper.getColumnName("REVOKE_REASON_CODE", objectType);
                np.addParam(colName, code);
	        }
            String msg = revokeReason.getValue().getRevocationMessage();
            if (msg != null) {
                colName = ColumnMapper.getColumnName("REVOKE_REASON_MESSAGE", objectType);
                np.addParam(colName, msg);
            }
	    }
		
        // USAGE_TOTAL AND USAGE VALUE AND LIMIT TYPE
        UsageLimits usageLimits = kmipObject.getUsageLimits();
        if (usageLimits != null) {
            // The -1 checks mirror the reader's placeholders for a missing total or current count.
            // Amounts go through double into BigDecimal; for example, 1000 becomes 1000.0.
            Long usageTotal = usageLimits.getValue().getTotal();
            if (usageTotal != null && usageTotal != Long.valueOf(-1L)) {
                colName = ColumnMapper.getColumnName("USAGE_TOTAL", objectType);
                np.addParam(colName, BigDecimal.valueOf(usageTotal.doubleValue()));
            }
            Long usageCurrent = usageLimits.getValue().getCurrent();
            if (usageCurrent != null && usageCurrent != Long.valueOf(-1L)) {
                colName = ColumnMapper.getColumnName("USAGE_VALUE", objectType);
                np.addParam(colName, BigDecimal.valueOf(usageCurrent.doubleValue()));
            }
            // An enum ordinal is zero or more, so the limit type column is written whenever limits
            // exist. The reader maps it back through Type.values().
            int usageLimitType = usageLimits.getValue().getType().ordinal();
            if (usageLimitType != -1) {
                colName = ColumnMapper.getColumnName("USAGE_LIMIT_TYPE", objectType);
                np.addParam(colName, usageLimitType);
            }
        }
		
		// -1 marks an unset lease time and is left out, matching the reader.
		LeaseTime leaseTime = kmipObject.getLeaseTime();
		if (leaseTime != null) {
			int leaseTimeValue = leaseTime.getValue().getValue();	
			if (leaseTimeValue != -1) {
				colName = ColumnMapper.getColumnName(
						"LEASE_TIME", objectType);
				np.addParam(colName, leaseTimeValue);
			}
		}
		
		// if UUID is found in the named parameters, the object is being created
		// this means the initial date will be set
		boolean creatingObject = np.contains(ColumnMapper.getColumnName("UUID", objectType));
        // Call order matters: for a new row the caller must add the UUID parameter before this
        // method runs. Otherwise the object is treated as an update, and no INITIAL_DATE is
        // written.
        if (creatingObject) {
            // INITIAL_DATE
            Initial initial = kmipObject.getInitial();
            java.sql.Timestamp value = null;
            // On creation without an Initial date, the current time is used and stored back onto
            // kmipObject. The compromise-occurrence fallback and the last-changed step below then
            // see a non-null Initial.
            if (initial == null){
                value = new java.sql.Timestamp(new Date().getTime());
                initial = new Initial(value);	
                kmipObject.setInitial(initial);
            } else {
				value = new java.sql.Timestamp(initial.getValue().getDate().getTime());
			}
            colName = ColumnMapper.getColumnName("INITIAL_DATE", objectType);
            np.addParam(colName, value);
        }
		
		// DEACTIVATION_DATE
		Deactivation deactivation = kmipObject.getDeactivation();
		// Each date attribute present is written as a java.sql.Timestamp with the same millisecond
		// time. Absent dates add nothing, so an update keeps the stored date.
		if (deactivation != null){
			java.sql.Timestamp value = new java.sql.Timestamp(deactivation.getValue().getDate().getTime());
			if (value != null) {
				colName = ColumnMapper.getColumnName("DEACTIVATION_DATE", objectType);
				np.addParam(colName, value);
			}
		}
		
		// ACTIVATIONDATE
		Activation activation = kmipObject.getActivation();
		if (activation != null) { 
			java.sql.Timestamp value = new java.sql.Timestamp(activation.getValue().getDate().getTime());
			if (value != null) {
				colName = ColumnMapper.getColumnName("ACTIVATIONDATE", objectType);
				np.addParam(colName, value);
			}
		}

		// COMPROMISEDATE
		Compromise compromise = kmipObject.getCompromise();
		if (compromise != null) { 
			java.sql.Timestamp value = new java.sql.Timestamp(compromise.getValue().getDate().getTime());
			if (value != null) {
				colName = ColumnMapper.getColumnName("COMPROMISEDATE", objectType);
				np.addParam(colName, value);
			}

			// Compromise Occurrence is set equal to Initial when not present
			CompromiseOccurrence compromiseOccurence = kmipObject.getCompromiseOccurrence();
			if (compromiseOccurence == null) {
			    KMIPObject lookedUpKmipObject = null;
			    // On creation the object itself supplies Initial, which the INITIAL_DATE step
			    // above has set. On update the stored object is loaded by UUID, so the fallback
			    // uses the date originally recorded for it.
			    if (creatingObject) {
			        lookedUpKmipObject = kmipObject;
			    } else {
		            String uuid = kmipObject.getUUID();
		            lookedUpKmipObject = KmipEntitySearch.getInstance().getObject(uuid);			        
			    }
				// Example: an update that sets a Compromise date with no occurrence writes
				// COMPROMISE_OCCURRENCE_DATE equal to the stored object's Initial date. The later
				// occurrence block adds nothing in that case, because the object has no
				// occurrence.
				Initial initial = lookedUpKmipObject.getInitial();
				colName = ColumnMapper.getColumnName("COMPROMISE_OCCURRENCE_DATE", objectType);
				np.addParam(colName, new java.sql.Timestamp(initial.getValue().getDate().getTime()));
			}
		}

		// ARCHIVE_DATE
		Archive archive = kmipObject.getArchive();
		if (archive != null) {
			java.sql.Timestamp value = new java.sql.Timestamp(archive.getValue().getDate().getTime());
			if (value != null) { 
				colName = ColumnMapper.getColumnName("ARCHIVE_DATE", objectType);
				np.addParam(colName, value);
			}
		}
		// DESTROYDATE
		Destroy destroy = kmipObject.getDestroy();
		if (destroy != null) {
			java.sql.Timestamp value = new java.sql.Timestamp(destroy.getValue().getDate().getTime());
			if (value != null) { 
				colName = ColumnMapper.getColumnName("DESTROYDATE", objectType);
				np.addParam(colName, value);
			}
		}
		
		// COMPROMISE_OCCURRENCE_DATE
		CompromiseOccurrence compromiseOccurence = kmipObject.getCompromiseOccurrence();
		// This block writes an occurrence the object already carries, so the occurrence column is
		// added by at most one of the two blocks.
		if (compromiseOccurence != null) {
			java.sql.Timestamp compromiseOccurenceValue = new java.sql.Timestamp(compromiseOccurence.getValue().getDate().getTime());
			if (compromiseOccurenceValue != null) { 
				colName = ColumnMapper.getColumnName("COMPROMISE_OCCURRENCE_DATE", objectType);
				np.addParam(colName, compromiseOccurenceValue);
			}
		}
		
		// PROCESS_START_DATE
		ProcessStart processStart = kmipObject.getProcessStart();
		if (processStart != null) {
			java.sql.Timestamp processStartValue = new java.sql.Timestamp(processStart.getValue().getDate().getTime());
			if (processStartValue != null) { 
				colName = ColumnMapper.getColumnName("PROCESS_START_DATE", objectType);
				np.addParam(colName, processStartValue);
			}
		}
		
		// PROTECT_STOP_DATE
		ProtectStop protectStop = kmipObject.getProtectStop();
		if (protectStop != null) {
			java.sql.Timestamp protectStopValue = new java.sql.Timestamp(protectStop.getValue().getDate().getTime());
			if (protectStopValue != null) { 
				colName = ColumnMapper.getColumnName("PROTECT_STOP_DATE", objectType);
				np.addParam(colName, protectStopValue);
			}
		}
		
		// ORIGINAL_CREATION_DATE
		OriginalCreation originalCreation = kmipObject.getOriginalCreation();
		if (originalCreation != null) {
			java.sql.Timestamp originalCreationValue = new java.sql.Timestamp(originalCreation.getValue().getDate().getTime());
			if (originalCreationValue != null) { 
				colName = ColumnMapper.getColumnName("ORIGINAL_CREATION_DATE", objectType);
				np.addParam(colName, originalCreationValue);
			}
		}
		
        // TYPE
		if (kmipObject instanceof KLMKey) {
			ObjectType objType = kmipObject.getObjectType();
			if (objType != null) {
				com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType.ObjectTypeValue objTypeValue = objType.getValue();
				if (objTypeValue != null) {
					// The key's object type is stored by enum name, not by number.
					String type = objTypeValue.getType().name();
					colName = ColumnMapper.getColumnName("TYPE", objectType);
					np.addParam(colName, type);
				}	
			}
		}
		
		if (kmipObject instanceof KLMCertificate) {			
			// Issuer DN and serialnumber
		    Issuer issuer = kmipObject.getIssuer();
			if (issuer != null) {
				// Both issuer columns are added together, even when the DN or the serial in the
				// value is null.
				Issuer.IssuerValue issuerValue = issuer.getValue(); 
				if ( issuerValue != null) {
					colName = ColumnMapper.getColumnName("ISSUERNAME", objectType);
					np.addParam(colName, issuerValue.getIssuer());
					colName = ColumnMapper.getColumnName("SERIALNUMBER", objectType);
					np.addParam(colName, issuerValue.getSerialNumber());
				}
			}
			Subject subject = kmipObject.getSubject();
			if ( subject != null ) {
				Subject.SubjectValue subjectValue = subject.getValue();
				if (subjectValue != null) {
					colName = ColumnMapper.getColumnName("SUBJECTNAME", objectType);
					np.addParam(colName, subjectValue.getSubjectDN());
				}				
			}
			Type certType = kmipObject.getCertificateType(); 
			if ( certType != null ) {
				Type.TypeValue typeValue = certType.getValue();
				if (typeValue != null) { 
					colName = ColumnMapper.getColumnName("CERTIFICATE_TYPE", objectType);
					np.addParam(colName, typeValue.getValue());
				}
			}	
		}
		
		if (kmipObject instanceof KLMKey) {			
		    // PENDING
			KLMKey klmKey = (KLMKey) kmipObject; 
			// Pending 1 writes 1 and 0 writes a null parameter, matching the reader, which treats
			// only 1 as pending. Any other value leaves the column out of the parameters.
			int pending = klmKey.getPending();
			colName = ColumnMapper.getColumnName("PENDING", objectType);
			if (pending == 1) {
				np.addParam(colName, 1);
			}			
			else if (pending == 0) {
				np.addNullParam(colName);
			}			
		}
		
		// Key format is written only for keys and secret data, as an ordinal the reader checks
		// against KeyFormat.values().
		if (kmipObject instanceof KLMKey || kmipObject instanceof SecretData) {			
		    // Key Format
		    KeyFormat keyFormat = kmipObject.getKeyFormat(); 
			if (keyFormat != null) {
				colName = ColumnMapper.getColumnName("FORMAT", objectType);
				np.addParam(colName, keyFormat.ordinal());
			}
		}

		String owner = kmipObject.getOwner();		
		if (owner != null) { 
			colName = ColumnMapper.getColumnName("OWNER", objectType);
			np.addParam("OWNER", owner);
		}

		// Last-changed is stamped only when at least one parameter was added. On creation it takes
		// the Initial date when there is one. Otherwise it takes the current time, so the time of
		// this change is recorded.
		if (np != null && np.size() > 0) {
		    java.sql.Timestamp value = null;
		    Initial initial = kmipObject.getInitial();		    
			if (creatingObject && initial != null) {
				value = new java.sql.Timestamp(initial.getValue().getDate().getTime());
			} else {
				value = new java.sql.Timestamp((new Date()).getTime());
			}
			LastChanged lastChanged = new LastChanged(value);
			kmipObject.setLastChanged(lastChanged);

			colName = ColumnMapper.getColumnName("LAST_CHANGED_DATE", objectType);
			np.addParam(colName, value);
		}
	}

	/**
	 * Deletes child-table rows for the object's UUID, one table for each multivalued attribute
	 * that is non-null on kmipObject. Only presence matters: all rows for that UUID in that table
	 * are removed, whatever the attribute holds. Tables for attributes absent on the object keep
	 * their rows.
	 */
	public static void deleteMultivaluedAttributes(	KMIPObject kmipObject)

	throws TklmDataStoreException {

		String uuid = kmipObject.getUUID();

		AlternativeName altNames = kmipObject.getAlternativeNames();
		if (altNames != null) {
			AlternativeNameEntity.getInstance().deleteByUuid(uuid);
		}
		ApplicationSpecificInformation asi = kmipObject.getApplicationSpecificInformation();
		if (asi != null) {
			ApplicationSpecificInformationEntity.getInstance().deleteByUuid(uuid);
		}

		ObjectGroup og = kmipObject.getObjectGroups();
		if (og != null) {
			ObjectGroupEntity.getInstance().deleteByUuid(uuid);
		}
		HashMap<String, Custom> customs = kmipObject.getCustoms();
		if (customs != null) {
			CustomAttributeEntity.getInstance().deleteByUuid(uuid);
		}
		Name names = kmipObject.getNames();
		if (names != null) {
			ObjectNameEntity.getInstance().deleteByUuid(uuid);
		}
		Parameters params = kmipObject.getParameters();
		if (params != null) {
			CryptoParametersEntity.getInstance().deleteByUuid(uuid); 
		}
		Digest digests = kmipObject.getDigest();
		if (digests != null) {
			DigestEntity.getInstance().deleteByUuid(uuid);
		}
		Link links = kmipObject.getLink();
		if (links != null) {
			LinkEntity.getInstance().deleteByUuid(uuid);
		}
	}// deleteMultivaluedAttributes
	
	
	/**
	 * Inserts child-table rows for each multivalued attribute present on kmipObject. Each Entity's
	 * create receives the UUID and the whole attribute. For certificates, the Subject goes to
	 * CertSubjectAltNameEntity, the table appendMultivaluedAttributes reads alternative names
	 * from.
	 */
	public static void createMultivaluedAttributes(KMIPObject kmipObject)

	throws TklmDataStoreException {

		String uuid = kmipObject.getUUID();
	
		// just insert everything, finds the right entity, does correct KMIP attribute creation and inserts a row
		AlternativeName altNames = kmipObject.getAlternativeNames();
		if (altNames != null) {
			AlternativeNameEntity.getInstance().create(uuid,altNames);
		}
		
		ApplicationSpecificInformation appInfo = kmipObject.getApplicationSpecificInformation();
		if ( appInfo != null ) {
			ApplicationSpecificInformationEntity.getInstance().create(uuid,appInfo);
		}
		
		Parameters cryptoParams = kmipObject.getParameters();
		if (cryptoParams != null ) {
			CryptoParametersEntity.getInstance().create(uuid,cryptoParams);
		}
		
		Map<String,Custom> customAttributes = kmipObject.getCustoms();
		if (customAttributes != null) {
			// Each Custom in the map gets its own create call. The map keys are not passed on,
			// only the Custom values.
			for(Custom ca: customAttributes.values()) {
				CustomAttributeEntity.getInstance().create(uuid,ca);
			}
		}
		
		Digest digest = kmipObject.getDigest();
		if (digest != null) {
			DigestEntity.getInstance().create(uuid,digest);
		}

		Link links = kmipObject.getLink();
		if (links != null) {
			LinkEntity.getInstance().create(uuid,links);
		}
		
		Name names = kmipObject.getNames();
		if (names != null) {
			ObjectNameEntity.getInstance().create(uuid,names);
		}
		
		ObjectGroup groups = kmipObject.getObjectGroups();
		if (groups != null) {
			ObjectGroupEntity.getInstance().create(uuid,groups);
		}
		
		if ( kmipObject instanceof KLMCertificate) {
		    Subject subject = kmipObject.getSubject();
		    if (subject != null) {
		        CertSubjectAltNameEntity.getInstance().create(uuid, subject);
		    }
		}
		
	}// createMultivaluedAttributes
	
	
	/**
	 * Merges the multivalued attributes present on kmipObject into the stored object with the same
	 * UUID. It loads the stored object, then for each attribute modifies it when the stored object
	 * already has one and adds it otherwise. A null UUID returns without doing anything.
	 * Attributes absent on kmipObject are never removed.
	 */
	public static void updateMultivaluedAttributes(KMIPObject kmipObject)

	throws TklmDataStoreException {

		String uuid = kmipObject.getUUID();
		if (uuid == null) {
			return;
		}
		// The stored object decides modify versus add below, and it, not kmipObject, is what
		// KmipAttributeModify receives.
		KMIPObject currentKmipObject = KmipEntitySearch.getInstance().getObject(uuid);

		AlternativeName altNames = kmipObject.getAlternativeNames();
		if (altNames != null) {
			AlternativeName currentAltName = currentKmipObject.getAlternativeNames();
			if (currentAltName != null) {
					KmipAttributeModify.getInstance().modifyAttribute(currentKmipObject,altNames);		
			}
			else {
					KmipAttributeModify.getInstance().addAttribute(currentKmipObject,altNames);
			}
		}
		
		ApplicationSpecificInformation appInfo = kmipObject.getApplicationSpecificInformation();
		if ( appInfo != null ) {
			ApplicationSpecificInformation currentAppInfo = currentKmipObject.getApplicationSpecificInformation();
			if (currentAppInfo != null) {
				KmipAttributeModify.getInstance().modifyAttribute(currentKmipObject, appInfo);	
			}
			else {
				KmipAttributeModify.getInstance().addAttribute(currentKmipObject, appInfo);
			}		
		}
		
		Parameters cryptoParams = kmipObject.getParameters();
		if (cryptoParams != null ) {
			Parameters currentParams = currentKmipObject.getParameters();
			if (currentParams != null) {
				KmipAttributeModify.getInstance().modifyAttribute(currentKmipObject, cryptoParams);	
			}
			else {
				KmipAttributeModify.getInstance().addAttribute(currentKmipObject, cryptoParams);
			}		
		}
		
		Map<String,Custom> customAttributes = kmipObject.getCustoms();
		if (customAttributes != null) {
			Map<String,Custom> currentCustomAttributes = currentKmipObject.getCustoms();
			// Custom attributes are matched by attribute name against the stored object's customs
			// map. A name not yet stored is added, and each name is decided separately.
			for(Custom ca: customAttributes.values()) {
				if (currentCustomAttributes.get(ca.getAttributeName()) != null) {
					KmipAttributeModify.getInstance().modifyAttribute(currentKmipObject,ca);
				}
				else {
					KmipAttributeModify.getInstance().addAttribute(currentKmipObject, ca);
				}
			}
		}
		
		Digest digest = kmipObject.getDigest();
		if (digest != null) {
			Digest currentDigest = currentKmipObject.getDigest();
			if (currentDigest != null) {
				KmipAttributeModify.getInstance().modifyAttribute(currentKmipObject,digest);	
			}
			else {
				KmipAttributeModify.getInstance().addAttribute(currentKmipObject,digest);
			}
		}

		Link links = kmipObject.getLink();
		if (links != null) {
			Link currentLink = currentKmipObject.getLink();
			if ( currentLink != null ) {
				KmipAttributeModify.getInstance().modifyAttribute(currentKmipObject,links);	
			}
			else {
				KmipAttributeModify.getInstance().addAttribute(currentKmipObject,links);
			}
		}
		
		Name names = kmipObject.getNames();
		if (names != null) {
			Name currentName = currentKmipObject.getNames();
			if ( currentName != null ) {
				KmipAttributeModify.getInstance().modifyAttribute(currentKmipObject,names);	
			}
			else {
				KmipAttributeModify.getInstance().addAttribute(currentKmipObject,names);
			}
		}

		ObjectGroup groups = kmipObject.getObjectGroups();
		if (groups != null) {
			ObjectGroup currentObjectGroup = currentKmipObject.getObjectGroups();
			if ( currentObjectGroup != null ) {
				KmipAttributeModify.getInstance().modifyAttribute(currentKmipObject,groups);
			}
			else {
				KmipAttributeModify.getInstance().addAttribute(currentKmipObject,groups);
			}
		}
			
		if ( kmipObject instanceof KLMCertificate ) {
		    Subject subject = kmipObject.getSubject();
		    if ( subject != null ) {
		        Subject currentSubject = currentKmipObject.getSubject();
		        if ( currentSubject != null ) {
		            KmipAttributeModify.getInstance().modifyAttribute(currentKmipObject, subject );
		        }
		        else {
		            KmipAttributeModify.getInstance().addAttribute(currentKmipObject, subject);
		        }
		    }
		}
		
	}// updateMultivaluedAttributes
	
	
    /**
     * Same merge as the one-argument overload, but the caller supplies the stored object, so no
     * lookup is made. currentKmipObject must reflect the stored state for kmipObject's UUID,
     * because modify versus add is decided from it.
     */
    public static void updateMultivaluedAttributes(KMIPObject currentKmipObject, KMIPObject kmipObject)

    throws TklmDataStoreException {

        String uuid = kmipObject.getUUID();
        if (uuid == null) {
            return;
        }

        AlternativeName altNames = kmipObject.getAlternativeNames();
        if (altNames != null) {
            AlternativeName currentAltName = currentKmipObject.getAlternativeNames();
            if (currentAltName != null) {
                KmipAttributeModify.getInstance().modifyAttribute(currentKmipObject,altNames);      
            }
            else {
                KmipAttributeModify.getInstance().addAttribute(currentKmipObject,altNames);
            }
        }
        
        ApplicationSpecificInformation appInfo = kmipObject.getApplicationSpecificInformation();
        if ( appInfo != null ) {
            ApplicationSpecificInformation currentAppInfo = currentKmipObject.getApplicationSpecificInformation();
            if (currentAppInfo != null) {
                KmipAttributeModify.getInstance().modifyAttribute(currentKmipObject, appInfo);  
            }
            else {
                KmipAttributeModify.getInstance().addAttribute(currentKmipObject, appInfo);
            }       
        }
        
        Parameters cryptoParams = kmipObject.getParameters();
        if (cryptoParams != null ) {
            Parameters currentParams = currentKmipObject.getParameters();
            if (currentParams != null) {
                KmipAttributeModify.getInstance().modifyAttribute(currentKmipObject, cryptoParams); 
            }
            else {
                KmipAttributeModify.getInstance().addAttribute(currentKmipObject, cryptoParams);
            }       
        }
        
        Map<String,Custom> customAttributes = kmipObject.getCustoms();
        if (customAttributes != null) {
            Map<String,Custom> currentCustomAttributes = currentKmipObject.getCustoms();
            for(Custom ca: customAttributes.values()) {
                if (currentCustomAttributes.get(ca.getAttributeName()) != null) {
                    KmipAttributeModify.getInstance().modifyAttribute(currentKmipObject,ca);
                }
                else {
                    KmipAttributeModify.getInstance().addAttribute(currentKmipObject, ca);
                }
            }
        }
        
        Digest digest = kmipObject.getDigest();
        if (digest != null) {
            Digest currentDigest = currentKmipObject.getDigest();
            if (currentDigest != null) {
                KmipAttributeModify.getInstance().modifyAttribute(currentKmipObject,digest);    
            }
            else {
                KmipAttributeModify.getInstance().addAttribute(currentKmipObject,digest);
            }
        }

        Link links = kmipObject.getLink();
        if (links != null) {
            Link currentLink = currentKmipObject.getLink();
            if ( currentLink != null ) {
                KmipAttributeModify.getInstance().modifyAttribute(currentKmipObject,links); 
            }
            else {
                KmipAttributeModify.getInstance().addAttribute(currentKmipObject,links);
            }
        }
        
        Name names = kmipObject.getNames();
        if (names != null) {
            Name currentName = currentKmipObject.getNames();
            if ( currentName != null ) {
                KmipAttributeModify.getInstance().modifyAttribute(currentKmipObject,names); 
            }
            else {
                KmipAttributeModify.getInstance().addAttribute(currentKmipObject,names);
            }
        }

        ObjectGroup groups = kmipObject.getObjectGroups();
        if (groups != null) {
            ObjectGroup currentObjectGroup = currentKmipObject.getObjectGroups();
            if ( currentObjectGroup != null ) {
                KmipAttributeModify.getInstance().modifyAttribute(currentKmipObject,groups);
            }
            else {
                KmipAttributeModify.getInstance().addAttribute(currentKmipObject,groups);
            }
        }
            
        if ( kmipObject instanceof KLMCertificate ) {
            Subject subject = kmipObject.getSubject();
            if ( subject != null ) {
                Subject currentSubject = currentKmipObject.getSubject();
                if ( currentSubject != null ) {
                    KmipAttributeModify.getInstance().modifyAttribute(currentKmipObject, subject );
                }
                else {
                    KmipAttributeModify.getInstance().addAttribute(currentKmipObject, subject);
                }
            }
        }
        
    }// updateMultivaluedAttributes

    
	/**
	 * appendMultivaluedAttributes is used to construct the object which is returned to the caller
	 * when the get or getAttributes operations are used
	 * 
	 * @param kmipObject
	 * @throws TklmDataStoreException
	 */

		public static void appendMultivaluedAttributes(KMIPObject kmipObject)

	    throws TklmDataStoreException {

		String methodName = "appendMultivaluedAttributes(KMIPObject)";
		
		// Every lookup below is keyed by UUID, so a null object or a null UUID returns before any
		// lookup is made.
		if (kmipObject == null) {
			return;
		}
		
		String objectUuid = kmipObject.getUUID();
		
	    debug.trace("klmstoreapi", CLASS_NAME, methodName, kmipObject.toString());
	    
		if (objectUuid == null) {
			return;
		}
		
		// ObjectGroup
		ObjectGroup group = ObjectGroupSearch.getInstance().lookup(objectUuid);
		if ( group != null ) {
			kmipObject.addObjectGroup(group);
		}
		
		// ApplicationSpecificInformation
		ApplicationSpecificInformation asi = ApplicationSpecificInformationSearch.getInstance().lookup(objectUuid);
		if ( asi != null ) {
			kmipObject.addApplicationSpecificInformation(asi);
		}	
		
		// CryptoParameters
		Parameters parms = CryptoParametersSearch.getInstance().lookup(objectUuid);
		if ( parms != null ) {
			kmipObject.addParameters(parms);	
		}

		// CustomAttribute
 	    Iterator<Custom> customIter = CustomAttributeSearch.getInstance().lookupAllBy(objectUuid).iterator();
	    // Every custom is added to the object as it is. Three reserved names also set flags on
	    // KLMManagedCryptoObjectBase objects, using only the first value from the custom's
	    // iterator.
	    while (customIter.hasNext()) {
	    	// add it to the KMIP Object first
	        Custom thisOne= customIter.next();
	    	kmipObject.addCustom(thisOne);
	    	
	        // Now deal with KLMManagedCryptoObjectBase globals
	        if (kmipObject instanceof KLMManagedCryptoObjectBase) {
	            
	            // FRESH
	            if (Attribute.Types.FRESH_SIMULATION.getName().equals(thisOne.getAttributeName())) {
	                KLMManagedCryptoObjectBase kmcob = (KLMManagedCryptoObjectBase)kmipObject;
	                IndexedAttributeValue iav = thisOne.getIterator().next();
	                boolean value = false;
	                // Only the text "true", in any letter case, gives true. Anything else, such as
	                // "yes" or "1", gives false.
	                if ("true".equalsIgnoreCase(((Custom.CustomValue)iav.getAVI()).getValueAsString())) {
	                    value = true;
	                }
	                kmcob.setFresh(value);
	                debug.trace("klmstoreapi", CLASS_NAME, methodName, "set Fresh to " + value);
	            }
	            
	            // Key Value Properties
	            else if (Attribute.Types.KEY_VALUE_PRESENT_SIMULATION.getName().equals(thisOne.getAttributeName())) {
	                KLMManagedCryptoObjectBase kmcob = (KLMManagedCryptoObjectBase)kmipObject;
	                IndexedAttributeValue iav = thisOne.getIterator().next();
	                boolean value = false;
	                if ("true".equalsIgnoreCase(((Custom.CustomValue)iav.getAVI()).getValueAsString())) {
	                    value = true;
	                }
	                kmcob.setKeyValuePresent(value);
	                debug.trace("klmstoreapi", CLASS_NAME, methodName, "set KeyValuePresent to " + value);
	            }
                else if (Attribute.Types.KEY_VALUE_LOCATION_SIMULATION.getName().equals(thisOne.getAttributeName())) {
                    KLMManagedCryptoObjectBase kmcob = (KLMManagedCryptoObjectBase)kmipObject;
                    IndexedAttributeValue iav = thisOne.getIterator().next();
                    // The key value location is kept as the stored text, with no parsing.
                    String value = ((Custom.CustomValue)iav.getAVI()).getValueAsString();
                    kmcob.setKeyValueLocation(value);
                    debug.trace("klmstoreapi", CLASS_NAME, methodName, "set KeyValueLocation to " + value);
                }
	        }
	    }
		
		// Digest
		Digest digests = DigestEntity.getInstance().lookup(objectUuid);
		if ( digests != null ) {
			kmipObject.addDigest(digests);
		}

		// Link
		Link links = LinkEntity.getInstance().lookup(objectUuid);
		if ( links != null ) {
			kmipObject.addLink(links);
		}
		
		// Name
		Name names = ObjectNameEntity.getInstance().lookup(objectUuid);
		if (names != null ) {
			kmipObject.addName(names);
		}

		// AlternativeNamesEntity
		AlternativeName altNames = AlternativeNameEntity.getInstance().lookup(objectUuid);
		if ( altNames != null ) {
			kmipObject.addAlternativeName(altNames);
		}
		
		// Subject may store the DN + Alternative names, join them together
		if ( kmipObject instanceof KLMCertificate ) {
		    // The DN comes from the Subject already on the object, such as the one built from the
		    // SUBJECTNAME column. The alternative names come from this lookup. The DN only carries
		    // over if the single-valued columns were appended first; with no Subject on the
		    // object, the rebuilt Subject has a null DN.
		    Subject subject = CertSubjectAltNameEntity.getInstance().lookup(objectUuid);
		    String subjectDN = null;
		    ArrayList<String> alternativeNames = null;
		    if (subject != null) {
		        Subject currentSubject = kmipObject.getSubject();
		        if (currentSubject != null) {
		            Subject.SubjectValue subjectValue = currentSubject.getValue();
		            if (subjectValue != null) {
		                subjectDN = subjectValue.getSubjectDN();		            
		            }
		        }
		        Subject.SubjectValue currentSubjectValue = subject.getValue();
		        if (currentSubjectValue != null) {
		            alternativeNames = currentSubjectValue.getSubjectANs();
		        }
		        // Missing or empty alternative names leave the Subject already on the object
		        // unchanged.
		        if (alternativeNames != null && alternativeNames.size() > 0) {
		            kmipObject.setSubject(new Subject( new Subject.SubjectValue(subjectDN, alternativeNames)));	            
		        }
		    }	    
		}
	}// appendMultivaluedAttributes


	
	/**
	 * @param uuid
	 * @return the ObjectTypes from the unique identifier
	 */
	public static ObjectTypes getObjectType(String uuid) {
		
		// Maps a UUID prefix to an object type. Example: "K_SEC_DATA-1" gives SECRET_DATA and
		// "KEY-1" gives SYMMETRIC_KEY, while a UUID matching no prefix gives UNUSED. The prefix
		// checks are case-sensitive, and uuid must not be null because startsWith is called on it.
		ObjectTypes result = ObjectTypes.UNUSED;

		if (uuid.startsWith("CERTIFICATE")){
			result = ObjectTypes.CERTIFICATE;
		} else if (uuid.startsWith("KEY")){
			result = ObjectTypes.SYMMETRIC_KEY;
		} else if (uuid.startsWith("K_SEC_DATA")){
			result = ObjectTypes.SECRET_DATA;
		} else if (uuid.startsWith("K_TEMPLATE")){
			result = ObjectTypes.TEMPLATE;
		} else if (uuid.startsWith("K_OPQ_OBJ")){
			result = ObjectTypes.OPAQUE_OBJECT;
		}
		
		return result;
	}
	
	/**
	 * True only when every character is 0 or 1; it returns false at the first other character. For
	 * example, "0110" passes and "01a1" fails at index 2. An empty string has nothing to reject,
	 * so it passes.
	 */
	private static boolean validateBitString(String mask) {
		
		char[] cars = mask.toCharArray();
		for (int i=0; i< cars.length; i++) {
			
			char c = cars[i];
			if (c != '0' && c != '1') {
				return false;
			}
		}
		return true;
	}
	
}
