package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.kmip.AttributeValueInterface;
import com.ibm.tklm.common.vobjects.kmip.IndexedAttributeValue;
import com.ibm.tklm.common.vobjects.kmip.attributes.AlternativeName;
import com.ibm.tklm.common.vobjects.kmip.attributes.ApplicationSpecificInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.AttributeDate;
import com.ibm.tklm.common.vobjects.kmip.attributes.ContactInformation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Custom;
import com.ibm.tklm.common.vobjects.kmip.attributes.CustomClient;
import com.ibm.tklm.common.vobjects.kmip.attributes.CustomServer;
import com.ibm.tklm.common.vobjects.kmip.attributes.FreshSimulation;
import com.ibm.tklm.common.vobjects.kmip.attributes.KeyValueLocationSimulation;
import com.ibm.tklm.common.vobjects.kmip.attributes.KeyValuePresentSimulation;
import com.ibm.tklm.common.vobjects.kmip.attributes.Link;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectGroup;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.OperationPolicyName;
import com.ibm.tklm.common.vobjects.kmip.attributes.UniqueIdentifier;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Digest;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.LeaseTime;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Parameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.RNGSimulation;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.RevocationReason;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.State;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.CertificateLength;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.DigitalSignatureAlgorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Type;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.X509CertificateIdentifier;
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
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.attributes.ApplicationSpecificID;
import com.ibm.tklm.kmip.attributes.CryptographicParameters;
import com.ibm.tklm.kmip.attributes.Digestv11;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.KMIPAttributeValue;
import com.ibm.tklm.kmip.attributes.KeyValueLocation;
import com.ibm.tklm.kmip.attributes.KeyValuePresent;
import com.ibm.tklm.kmip.attributes.X509CertificateIssuer;
import com.ibm.tklm.kmip.attributes.X509CertificateSubject;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.datastructures.KMIPDataBoolean;
import com.ibm.tklm.kmip.datastructures.KMIPDataDateTime;
import com.ibm.tklm.kmip.datastructures.KMIPDataEnumeration;
import com.ibm.tklm.kmip.datastructures.KMIPDataInteger;
import com.ibm.tklm.kmip.datastructures.KMIPDataTextString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.decoder.Decoder;
import com.ibm.tklm.kmip.decoder.TTLVDecoder;
import com.ibm.tklm.kmip.encoder.Encoder;
import com.ibm.tklm.kmip.encoder.TTLVEncoder;

import com.ibm.tklm.server.api.kmip.KMIP;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.BASE64Encoder;

/**
 * All members are static and each conversion builds its own maps and lists per call, so calls
 * share nothing but the constants, the debug object and the message translator below; the private
 * constructor keeps the class from being instantiated.
 */
public class AttributeUtilities {


	/**
	 * The <code>class</code> name
	 */
	private static final String className = AttributeUtilities.class.getName();

	
	/**
	 * The <code>KMSDebug</code> object
	 */
	private static final KMSDebug debug = KMSDebug.getDebug();

	/**
	 * Names of server custom (y-) attributes that the array form of convertToVobjects also hands
	 * to the TKLMVObjsArray it returns. They are compared with equalsIgnoreCase, so an incoming
	 * name spelled "Y-DEVICETYPE" still matches DEVICE_TYPE and sets the device type on the
	 * result.
	 */
	private static final String WWN = "y-WorldWideName";
	private static final String DEVICE_TYPE = "y-DeviceType";
	private static final String MACHINE_AFFINITY = "y-MachineAffinity";
	private static final String SERIAL_NO = "y-DeviceSerialNumber";
	
	
	/**
	 * The translator for messages
	 */
	private static PropertyResource tpr = new PropertyResource("com.ibm.tklm.messages.");

	/**
	 * Protocol version 1.0, the baseline the Digest output branches compare the client version
	 * against: a client above it is sent Digestv11, which carries a key format type, and a 1.0
	 * client is sent the two-field Digest.
	 */
	private static final KMIPProtocolVersion version10 = new KMIPProtocolVersion(1,0);
	
	/**
	 * Never called from outside; the class is only a holder for static conversion methods.
	 */
	private AttributeUtilities() {
		super();
	}

	
	/**
	 * Converts each KMIPAttribute, in array order, into a vobject Attribute and returns the
	 * objects in first-seen order inside a TKLMVObjsArray. collectLike decides whether a
	 * name-keyed map remembers the objects already created: only then are later values of a
	 * multi-valued attribute added as entries to the first object, and only then can a repeated
	 * single-valued attribute be noticed at all. allowLike, which matters only with collectLike,
	 * turns such a repeat from an error into acceptance. clientVersion gates attributes that newer
	 * protocol versions introduced, and a null version rejects every one of them. Failures come
	 * out as KMIPException with REASON_INVALID_FIELD, except the few branches that raise a plain
	 * RuntimeException.
	 */
	public static TKLMVObjsArray convertToVobjects(KMIPAttribute[] kmipAttrs, boolean collectLike, boolean allowLike, KMIPProtocolVersion clientVersion) throws KMIPException {
		String methodName = "convertToVobjects(KMIPAttribute[],boolean,boolean)";
		debug.entry("kmipserver", className, methodName);
		
		//
		//	Multi-valued attributes are collected by adding new entries to
		//	the TKLM attribute created for the first instance of that
		//	attribute in the <code>KMIPAttribute</code> array.
		//
		//	When collectLike is set, a HashMap records which TKLM attribute
		//	has already been created, so it can be augmented with another entry.
		//

		HashMap<String,Attribute> results = new HashMap<String, Attribute>();
		// resultL fixes the output order and holds every created object, while results is only a
		// lookup aid: with collectLike false it stays empty for most names, and it is always
		// filled for Fresh, Random Number Generator and Key Value Present whatever collectLike
		// says.
		ArrayList<Attribute> resultL = new ArrayList<Attribute>();
		// Created before the loop because the y- branch sets device attributes on it while
		// attributes are still being converted; its attribute array is filled only after the loop.
		TKLMVObjsArray answer = new TKLMVObjsArray();

		// Used to create unique index for multiple objects
		Integer indexLocation = new Integer(0);
		// A null input array skips the loop and still returns a TKLMVObjsArray, whose attribute
		// array is then empty rather than null.
		if(kmipAttrs != null) {
			for(int i=0; i < kmipAttrs.length; i++) {
				KMIPAttribute kAttr = kmipAttrs[i];
				String attrName = kAttr.getName();
				// Must remain Integer object.
				Integer indexI = kAttr.getIndex();
				// index is the primitive copy used only for the "must be zero" checks, with a
				// missing index counted as 0; the multi-valued branches pass the original indexI,
				// possibly null, to IndexedAttributeValue so an unindexed value stays unindexed.
				int index;
				if(indexI == null) {
					index = 0;
				} else {
					index = indexI.intValue();
				}
				// kValue is either a plain wrapper around a TTLV data item, read through
				// getKMIPData(), or a structured KMIP attribute class that some branches cast to;
				// a cast that does not match throws ClassCastException.
				KMIPAttributeValue kValue = kAttr.getValue();
				// The whole dispatch sits inside this try so that RuntimeExceptions thrown by
				// casts or by the vobject constructors reach the handler at the end of the loop
				// body, which can recover a vobject-layer KMIPException message from them.
				try {
					// Every single-valued branch follows one pattern: look up an earlier object by
					// name, refuse a repeat unless allowLike, refuse a nonzero index, read the
					// typed TTLV value, build the vobject, remember it only when collectLike is
					// set, then append it. For example, two State attributes with collectLike true
					// and allowLike false: the first is stored in results, the second finds it
					// there and throws with TKLMAdapter.5.
					if("State".equals(attrName)){
						State state = (State) results.get(attrName);
	
						// not allowed to have more than one.
						if(state != null && !allowLike) {
							// Only reachable after collectLike has put an earlier State into
							// results; with collectLike false the lookup always returns null, so
							// repeats pass straight through and both objects are appended.
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							// Checked after the repeat test, so a lone State carrying index 3
							// fails here with TKLMAdapter.6 even though nothing earlier rejected
							// it.
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						// The enumeration's int value is wrapped unchanged in a StateValue; no
						// range check happens at this point, so validating the number is left to
						// the vobject constructor.
						int stateI = kValue.getKMIPData().getDataEnum(KMIP.TAG_STATE).getValue();
						state = new State(new State.StateValue(stateI));
						if(collectLike) {
							// With collectLike and allowLike both true, a second State replaces
							// the first one in results, but both objects stay in resultL and
							// therefore both reach the caller.
							results.put(attrName, state);
						}
						// Appended in every case, whether or not collectLike stored it, so resultL
						// preserves arrival order.
						resultL.add(state);
	
					} else if("Initial Date".equals(attrName)){
						Initial initial = (Initial) results.get(attrName);
	
						// not allowed to have more than one.
						if(initial != null && !allowLike) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						Date initialD = kValue.getKMIPData().getDataDateTime(KMIP.TAG_COMPROMISE_DATE).getDate();
						initial = new Initial(initialD);
						if(collectLike) {
							results.put(attrName, initial);
						}
						resultL.add(initial);
	
					} else if("Original Creation Date".equals(attrName)){

						// Allow if Protocol Version is 1.2 or better, otherwise throw exception
						if(clientVersion == null || (clientVersion.getMajor() <= 1 && clientVersion.getMinor() < 2)) {
							// Reached for a null clientVersion or a version such as 1.0 or 1.1;
							// 1.2 and 2.0 pass. The version test comes before the repeat test, so
							// an old client receives TKLMAdapter.9 rather than TKLMAdapter.5.
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.9"), attrName));
						}
						
						OriginalCreation orig = (OriginalCreation) results.get(attrName);
	
						// not allowed to have more than one.
						if(orig != null && !allowLike) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						// A raw numeric tag is passed directly; the Original Creation Date output
						// branches write the same number back, so both sides must be kept in step
						// if it changes.
						Date origD = kValue.getKMIPData().getDataDateTime(4325564).getDate();
						orig = new OriginalCreation(origD);
						if(collectLike) {
							results.put(attrName, orig);
						}
						// Like the other single-valued dates, the value is kept as a
						// java.util.Date inside the vobject; the KMIP DateTime wrapper is not
						// retained.
						resultL.add(orig);
	
					} else if("Activation Date".equals(attrName)){
						Activation activation = (Activation) results.get(attrName);
	
						// not allowed to have more than one.
						if(activation != null && !allowLike) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						Date activationD = kValue.getKMIPData().getDataDateTime(KMIP.TAG_COMPROMISE_DATE).getDate();
						activation = new Activation(activationD);
						if(collectLike) {
							results.put(attrName, activation);
						}
						resultL.add(activation);
	
					} else if("Process Start Date".equals(attrName)){
						ProcessStart processStart = (ProcessStart) results.get(attrName);
	
						// not allowed to have more than one.
						if(processStart != null && !allowLike) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						// Each date branch reads the DateTime item with its own tag constant
						// through getDataDateTime and keeps only the resulting Date.
						Date processStartD = kValue.getKMIPData().getDataDateTime(KMIP.TAG_PROCESS_START_DATE).getDate();
						processStart = new ProcessStart(processStartD);
						if(collectLike) {
							results.put(attrName, processStart);
						}
						resultL.add(processStart);
	
					} else if("Protect Stop Date".equals(attrName)){
						ProtectStop protectStop = (ProtectStop) results.get(attrName);
	
						// not allowed to have more than one.
						if(protectStop != null && !allowLike) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						Date protectStopD = kValue.getKMIPData().getDataDateTime(KMIP.TAG_PROTECT_STOP_DATE).getDate();
						protectStop = new ProtectStop(protectStopD);
						if(collectLike) {
							results.put(attrName, protectStop);
						}
						resultL.add(protectStop);
	
					} else if("Deactivation Date".equals(attrName)){
						Deactivation deactivation = (Deactivation) results.get(attrName);
	
						// not allowed to have more than one.
						if(deactivation != null && !allowLike) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						Date deactivationD = kValue.getKMIPData().getDataDateTime(KMIP.TAG_DEACTIVATION_DATE).getDate();
						deactivation = new Deactivation(deactivationD);
						if(collectLike) {
							results.put(attrName, deactivation);
						}
						resultL.add(deactivation);
	
					} else if("Destroy Date".equals(attrName)){
						Destroy destroy = (Destroy) results.get(attrName);
	
						// not allowed to have more than one.
						if(destroy != null && !allowLike) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						Date destroyD = kValue.getKMIPData().getDataDateTime(KMIP.TAG_DESTROY_DATE).getDate();
						destroy = new Destroy(destroyD);
						if(collectLike) {
							results.put(attrName, destroy);
						}
						resultL.add(destroy);
	
					} else if("Compromise Occurrence Date".equals(attrName)){
						CompromiseOccurrence compromiseOccurrence = (CompromiseOccurrence) results.get(attrName);
	
						// not allowed to have more than one.
						if(compromiseOccurrence != null && !allowLike) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						Date compromiseOccurrenceD = kValue.getKMIPData().getDataDateTime(KMIP.TAG_COMPROMISE_OCCURRENCE_DATE).getDate();
						compromiseOccurrence = new CompromiseOccurrence(compromiseOccurrenceD);
						if(collectLike) {
							results.put(attrName, compromiseOccurrence);
						}
						resultL.add(compromiseOccurrence);
	
					} else if("Compromise Date".equals(attrName)){
						Compromise compromise = (Compromise) results.get(attrName);
	
						// not allowed to have more than one.
						if(compromise != null && !allowLike) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						Date compromiseD = kValue.getKMIPData().getDataDateTime(KMIP.TAG_COMPROMISE_DATE).getDate();
						compromise = new Compromise(compromiseD);
						if(collectLike) {
							results.put(attrName, compromise);
						}
						resultL.add(compromise);
	
					} else if("Revocation Reason".equals(attrName)) {
						RevocationReason rr = (RevocationReason) results.get(attrName);
	
						// not allowed to have more than one.
						if(rr != null && !allowLike) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						// Revocation Reason arrives as a structured KMIP value rather than a lone
						// TTLV item, so kValue is cast to the KMIP RevocationReason class; a
						// different class raises ClassCastException, which the handler below
						// rethrows unchanged because it has no cause.
						String reasonS = ((com.ibm.tklm.kmip.attributes.RevocationReason) kValue).getMessage();
						// A missing reason code is stored as 0, so a value without a code cannot
						// be told apart from one whose code is 0 once converted.
						int code = 0;
						Integer codeI = ((com.ibm.tklm.kmip.attributes.RevocationReason) kValue).getReasonCode();
						if(codeI != null) {
							code = codeI.intValue();
						}
						RevocationReason.RevocationReasonValue rrv = new RevocationReason.RevocationReasonValue(code,reasonS);
						// This second test does not look at allowLike, so a Revocation Reason
						// already present in results is refused even when allowLike is true.
						if(rr != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
						rr = new RevocationReason(rrv);
						if(collectLike) {
							results.put(attrName, rr);
						}
						resultL.add(rr);
	
					} else if("Unique Identifier".equals(attrName)) {
						UniqueIdentifier uuid = (UniqueIdentifier) results.get(attrName);
						// not allowed to have more than one.
						if(uuid != null && !allowLike) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						// The identifier is taken through getValueAsString rather than a
						// tag-specific getter and wrapped as is.
						String uuidS = kValue.getKMIPData().getValueAsString();
						uuid = new UniqueIdentifier(uuidS);
						if(collectLike) {
							results.put(attrName, uuid);
						}
						resultL.add(uuid);
	
					} else if("Usage Limits".equals(attrName)) {
						// Usage Limits orders its checks differently from the branches above: the
						// index is checked first, the value is built, and only then is a repeat
						// handled.
						UsageLimits usage = (UsageLimits) results.get(attrName);
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						Long totalCountL = ((com.ibm.tklm.kmip.attributes.UsageLimits) kValue).getTotalCount();
						Long currentCountL = ((com.ibm.tklm.kmip.attributes.UsageLimits) kValue).getCurrentCount();
						// A missing count type is read as 0, and any count type matching neither
						// unit constant leaves the vobject type null; for example an unknown unit
						// value produces a UsageLimitsValue with a null type and the given counts.
						int typeint = 0;
						Integer typeI = ((com.ibm.tklm.kmip.attributes.UsageLimits) kValue).getCountType();
						if(typeI != null) {
							typeint = typeI.intValue();
						}
						UsageLimits.Type type = null;
						if(typeint ==KMIP.USAGE_LIMITS_UNIT_BYTE) {
							type = UsageLimits.Type.BYTE;
						} else if(typeint ==KMIP.USAGE_LIMITS_UNIT_OBJECT) {
							type = UsageLimits.Type.OBJECT;
						}
						UsageLimits.UsageLimitsValue ulv = new UsageLimits.UsageLimitsValue(type, totalCountL, currentCountL);
						// With a repeat and allowLike true, the earlier UsageLimits object is kept
						// and appended to resultL a second time, and the freshly built ulv is not
						// used.
						if(usage == null) {
							usage = new UsageLimits(ulv);
							if(collectLike) {
								results.put(attrName, usage);
							}
						} else if(!allowLike) {
							// Reached only when collectLike stored an earlier Usage Limits and
							// allowLike is false.
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
						resultL.add(usage);
	
					} else if("Cryptographic Length".equals(attrName)) {
						Length length = (Length) results.get(attrName);
	
						// not allowed to have more than one.
						if(length != null && !allowLike) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						// The length is read as a TTLV Integer with the cryptographic length tag
						// and stored as a plain int.
						int lengthI = kValue.getKMIPData().getDataInteger(KMIP.TAG_CRYPTOGRAPHIC_LENGTH).getValue();
						length = new Length(lengthI);
						if(collectLike) {
							results.put(attrName, length);
						}
						resultL.add(length);

					} else if("Name".equals(attrName)) {
						// Name is multi-valued, so there is no index or repeat check. The first
						// Name creates the object and appends it; later ones become extra entries
						// of it only if collectLike left it in results. Names indexed null, 1 and
						// 2 give one Name with three entries when collectLike is true, but three
						// separate Name objects when it is false.
						Name name = (Name) results.get(attrName);
						String nameS = ((com.ibm.tklm.kmip.attributes.Name) kValue).getName();
						// A missing name type becomes 0 in the vobject value.
						int type = 0;
						Integer typeI = ((com.ibm.tklm.kmip.attributes.Name) kValue).getNameType();
						if(typeI != null) {
							type = typeI.intValue();
						}
						// The type goes first and the text second in NameValue; the output
						// branches read them back with getValue() and getName().
						Name.NameValue value = new Name.NameValue(type,nameS);
						if(name == null) {
							name = new Name();
							// The client's index, possibly null, travels with the value so
							// convertToKMIPAttributes can send the same index back (0 is sent back
							// as no index).
							name.addEntry(new IndexedAttributeValue(indexI,value));
							if(collectLike) {
								results.put(attrName, name);
							}
							resultL.add(name);
						} else {
							// An extra entry joins the first Name object, which is already in
							// resultL, so nothing new is appended.
							name.addEntry(new IndexedAttributeValue(indexI,value));
						}
					} else if("Alternative Name".equals(attrName)) {
						AlternativeName altName = (AlternativeName) results.get(attrName);
						String altNameS = ((com.ibm.tklm.kmip.attributes.AlternativeName) kValue).getAlternativeName();
						int type = 0;
						Integer typeI = ((com.ibm.tklm.kmip.attributes.AlternativeName) kValue).getAlternativeNameType();
						if(typeI != null) {
							type = typeI.intValue();
						}
						AlternativeName.AlternativeNameValue value = new AlternativeName.AlternativeNameValue(type,altNameS);
						if(altName == null) {
							altName = new AlternativeName();
							altName.addEntry(new IndexedAttributeValue(indexI,value));
							if(collectLike) {
								results.put(attrName, altName);
							}
							resultL.add(altName);
						} else {
							altName.addEntry(new IndexedAttributeValue(indexI,value));
						}
	
					} else if("Object Group".equals(attrName)) {
						ObjectGroup name = (ObjectGroup) results.get(attrName);
						// The group text is read with getValueAsString and each group becomes one
						// indexed entry of a shared ObjectGroup when collectLike is set.
						String nameS = kValue.getKMIPData().getValueAsString();
						ObjectGroup.ObjectGroupValue value = new ObjectGroup.ObjectGroupValue(nameS);
						if(name == null) {
							name = new ObjectGroup();
							name.addEntry(new IndexedAttributeValue(indexI,value));
							if(collectLike) {
								results.put(attrName, name);
							}
							resultL.add(name);
						} else {
							name.addEntry(new IndexedAttributeValue(indexI,value));
						}

					} else if("Link".equals(attrName)) {
						Link link = (Link) results.get(attrName);
						// Link is a structured value: the linked object identifier and the link
						// type come from the KMIP Link class.
						String uuidS = ((com.ibm.tklm.kmip.attributes.Link) kValue).getLinkedObjectIdentifier();
						Integer typeI = ((com.ibm.tklm.kmip.attributes.Link) kValue).getLinkType();
						
						// The link type is passed as the Integer it arrives as, null included; the
						// map-returning overload substitutes -1 instead.
						Link.LinkValue value = new Link.LinkValue(typeI, uuidS); 
						if(link == null) {
							link = new Link();
							link.addEntry(new IndexedAttributeValue(indexI,value));
							if(collectLike) {
								results.put(attrName, link);
							}
							resultL.add(link);
						} else {
							link.addEntry(new IndexedAttributeValue(indexI,value));
						}

					} else if("Application Specific Information".equals(attrName)) {
						ApplicationSpecificInformation asi = (ApplicationSpecificInformation) results.get(attrName);
						// The application name and identifier fill the value in that order; the
						// output branches rebuild ApplicationSpecificID from getNamespace() and
						// getIdentifier(), so the argument order on both sides must stay matched.
						String appName = ((ApplicationSpecificID) kValue).getApplicationName();
						String appInfo = ((ApplicationSpecificID) kValue).getApplicationIdentifier();
						// One value per incoming attribute; several Application Specific
						// Information attributes share one object only when collectLike keeps it
						// in results.
						ApplicationSpecificInformation.ApplicationSpecificInformationValue asiv = new ApplicationSpecificInformation.ApplicationSpecificInformationValue(appName, appInfo);
						if(asi == null) {
							asi = new ApplicationSpecificInformation();
							asi.addEntry(new IndexedAttributeValue(indexI,asiv));
							if(collectLike) {
								results.put(attrName, asi);
							}
							resultL.add(asi);
						} else {
							asi.addEntry(new IndexedAttributeValue(indexI,asiv));
						}

					} else if("Cryptographic Algorithm".equals(attrName)){
						Algorithm alg = (Algorithm) results.get(attrName);
	
						// not allowed to have more than one.
						if(alg != null && !allowLike) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						// The algorithm enumeration's int is stored unchanged; the output branches
						// send it back with the same tag constant.
						int algI = kValue.getKMIPData().getDataEnum(KMIP.TAG_CRYPTOGRAPHIC_ALGORITHM).getValue();
						alg = new Algorithm(new Algorithm.AlgorithmValue(algI));
						if(collectLike) {
							results.put(attrName, alg);
						}
						resultL.add(alg);
	
					} else if("Cryptographic Usage Mask".equals(attrName)){
						UsageMask um = (UsageMask) results.get(attrName);
	
						// not allowed to have more than one.
						if(um != null && !allowLike) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						// The usage mask is a TTLV Integer whose bits are stored as one int,
						// without interpretation here.
						int umI = kValue.getKMIPData().getDataInteger(KMIP.TAG_CRYPTOGRAPHIC_USAGE_MASK).getValue();
						um = new UsageMask(new UsageMask.UsageMaskValue(umI));
						if(collectLike) {
							results.put(attrName, um);
						}
						resultL.add(um);
	
					} else if("Object Type".equals(attrName)){
						ObjectType ot = (ObjectType) results.get(attrName);
	
						// not allowed to have more than one.
						if(ot != null && !allowLike) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						// Object Type uses the same single-valued pattern, reading an enumeration
						// with the object type tag.
						int otI = kValue.getKMIPData().getDataEnum(KMIP.TAG_OBJECT_TYPE).getValue();
						ot = new ObjectType(new ObjectType.ObjectTypeValue(otI));
						if(collectLike) {
							results.put(attrName, ot);
						}
						resultL.add(ot);
	
					} else if("X.509 Certificate Issuer".equals(attrName)){
						// Certificate Issuer checks the index first and raises a plain
						// RuntimeException, not a KMIPException; with no cause set, the handler
						// below rethrows it as is, so callers receive an unchecked exception for
						// the two errors in this branch.
						Issuer issuer = (Issuer) results.get(attrName);
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							// Same TKLMAdapter.6 message as the KMIPException branches, but
							// callers must catch RuntimeException to see it.
							throw new RuntimeException(MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						X509CertificateIssuer issuerX = (X509CertificateIssuer)kValue;
	
						// The issuer distinguished name is raw bytes in KMIP, but the vobject
						// value holds text, so the bytes are Base64-encoded here and decoded again
						// on output. A fresh encoder is created for each call.
						String certIssuerDN = new BASE64Encoder().encode(issuerX.getIssuerDistringuishedName());
						byte[][] ansb = issuerX.getIssuerAlternativeNames();
						ArrayList<String> ans = new ArrayList<String>();
						// The loop requires a non-null alternative name array; an empty array
						// yields an empty list, and each element is Base64-encoded like the issuer
						// name.
						for(int j=0; j < ansb.length; j++) {
							ans.add(new BASE64Encoder().encode(ansb[j]));
						}
						// The middle argument of IssuerValue is always null on this path; only the
						// encoded issuer name and the alternative names are filled.
						Issuer.IssuerValue iv = new Issuer.IssuerValue(certIssuerDN, null, ans);
	
						// With a repeat and allowLike true the earlier Issuer object is appended
						// again and the new value is dropped, the same handling as Usage Limits.
						if(issuer == null) {
							issuer = new Issuer(iv);
							if(collectLike) {
								results.put(attrName, issuer);
							}
						} else if(!allowLike) {
							throw new RuntimeException(MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
						// Reached both for a new Issuer and for an accepted repeat, which is why
						// resultL can hold the same object twice.
						resultL.add(issuer);
	
	
					} else if("X.509 Certificate Subject".equals(attrName)){
						Subject subject = (Subject) results.get(attrName);
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new RuntimeException(MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						// Certificate Subject mirrors the Issuer branch: index check first, plain
						// RuntimeException on errors, and Base64 text for the distinguished name.
						X509CertificateSubject subjectX = (X509CertificateSubject)kValue;
						// Base64 text is what the output branches decode, so this encoding and the
						// BASE64Decoder there have to match.
						String certSubjectDN = new BASE64Encoder().encode(subjectX.getSubjectDistringuishedName());
						byte[][] ansb = subjectX.getSubjectAlternativeNames();
						ArrayList<String> sns = new ArrayList<String>();
						for(int j=0; j < ansb.length; j++) {
							sns.add( new BASE64Encoder().encode(ansb[j]));

						}
						Subject.SubjectValue iv = new Subject.SubjectValue(certSubjectDN, sns);
	
						if(subject == null) {
							subject = new Subject(iv);
							if(collectLike) {
								results.put(attrName, subject);
							}
						} else if(!allowLike) {
							throw new RuntimeException(MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
						resultL.add(subject);
	
					} else if("Digest".equals(attrName)) {
						// Digest is multi-valued and collected like Name: entries keyed by the
						// client's index share one Digest object when collectLike is set.
						Digest digest = (Digest) results.get(attrName);
						int hash = 0;
						int format = 0;
						Integer hashI = ((com.ibm.tklm.kmip.attributes.Digest) kValue).getHashingAlgorithm();
						if(hashI != null) {
							hash = hashI.intValue();
						}
						byte[] digestB = ((com.ibm.tklm.kmip.attributes.Digest) kValue).getDigestValue();
						// must support of KMIP 1.0
						if( kValue instanceof Digestv11){
							Integer formatI = ((Digestv11)kValue).getKeyFormatType();
							if(formatI != null) {
								format = formatI.intValue();
							}
						}
						// A missing hashing algorithm is stored as 0, just like a missing key
						// format.
						Digest.DigestValue value = new Digest.DigestValue(hash,digestB, format);
						if(digest == null) {
							digest = new Digest();
							digest.addEntry(new IndexedAttributeValue(indexI,value));
							if(collectLike) {
								results.put(attrName, digest);
							}
							resultL.add(digest);
						} else {
							digest.addEntry(new IndexedAttributeValue(indexI,value));
						}

					} else if("Certificate Type".equals(attrName)){
						// Certificate Type stores its enumeration int in a TypeValue; the output
						// branches read it with getValue().
						Type type = (Type) results.get(attrName);
	
						// not allowed to have more than one.
						if(type != null && !allowLike) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						// Read as an enumeration with the certificate type tag, the same tag the
						// output side writes.
						int typeI = kValue.getKMIPData().getDataEnum(KMIP.TAG_CERTIFICATE_TYPE).getValue();
						type = new Type(new Type.TypeValue(typeI));
						if(collectLike) {
							results.put(attrName, type);
						}
						resultL.add(type);
	
					} else if("Cryptographic Parameters".equals(attrName)) {
						// Cryptographic Parameters is multi-valued and has no repeat check; each
						// incoming structure becomes one entry.
						Parameters ps = (Parameters) results.get(attrName);
						Integer cipherI = ((CryptographicParameters) kValue).getBlockCipherMode();
						Integer hashI = ((CryptographicParameters) kValue).getHashingAlgorithm();
						Integer padI = ((CryptographicParameters) kValue).getPaddingMethod();
						Integer roleI = ((CryptographicParameters) kValue).getKeyRoleType();
						// getIvFlag() is used as a primitive boolean, so the IV flag is always
						// present in the converted value, false when the client did not set it.
						boolean ivFlagB = ((CryptographicParameters) kValue).getIvFlag();
						Integer cryptoAlgoI = ((CryptographicParameters) kValue).getCryptoAlgoithm(); 
						
						Parameters.Mode cipher = null;
						Parameters.Hash hash = null;
						Parameters.Padding pad = null;
						Parameters.Role role = null;
						Parameters.IVFlag ivFlag = null;
						Parameters.Crypto crypto = null;
						
						
						if(cipherI != null) {
							cipher = new Parameters.Mode(cipherI);
						}
						if(roleI != null) {
							role = new Parameters.Role(roleI);
						}
						if(hashI != null) {
							hash = new Parameters.Hash(hashI);
						}
						if(padI != null) {
							pad = new Parameters.Padding(padI);
						}
						// The IV flag is wrapped unconditionally, while mode, hash, padding, role
						// and algorithm are wrapped only when present and otherwise stay null in
						// the value.
						ivFlag = new Parameters.IVFlag(ivFlagB);
						if(cryptoAlgoI != null) {
							crypto = new Parameters.Crypto(cryptoAlgoI);
						}
						Parameters.ParametersValue pv = new Parameters.ParametersValue(cipher,hash,pad, role, ivFlag, crypto);
						if(ps == null) {
							ps = new Parameters();
							// Unlike the other multi-valued branches, the entry uses the primitive
							// index, so a missing index becomes 0 here rather than null.
							ps.addEntry(new IndexedAttributeValue(index,pv));
							if(collectLike) {
								results.put(attrName, ps);
							}
							resultL.add(ps);
						} else{
							ps.addEntry(new IndexedAttributeValue(index,pv));
						}

					} else if("Contact Information".equals(attrName)){
						ContactInformation ci = (ContactInformation) results.get(attrName);
	
						// not allowed to have more than one.
						if(ci != null && !allowLike) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						// Read as a TTLV text string with the contact information tag; any other
						// TTLV type for this name fails in getDataTextString.
						String info = kValue.getKMIPData().getDataTextString(KMIP.TAG_CONTACT_INFORMATION).getValue();
						ci = new ContactInformation(info);
						if(collectLike) {
							results.put(attrName, ci);
						}
						resultL.add(ci);
	
					} else if("Archive Date".equals(attrName)){
						Archive archive = (Archive) results.get(attrName);
	
						// not allowed to have more than one.
						if(archive != null && !allowLike) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						// Archive Date follows the date pattern with its own tag.
						Date archiveD = kValue.getKMIPData().getDataDateTime(KMIP.TAG_ARCHIVE_DATE).getDate();
						archive = new Archive(archiveD);
						if(collectLike) {
							results.put(attrName, archive);
						}
						resultL.add(archive);
	
					} else if("Operation Policy Name".equals(attrName)){
						OperationPolicyName name = (OperationPolicyName) results.get(attrName);
	
						// not allowed to have more than one.
						if(name != null && !allowLike) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						// The policy name is taken with getValueAsString; the output branches send
						// it back as a text string under the attribute value tag.
						String nameS = kValue.getKMIPData().getValueAsString();
						name = new OperationPolicyName(nameS);
						if(collectLike) {
							results.put(attrName, name);
						}
						resultL.add(name);
	
					} else if("Last Change Date".equals(attrName)){
						LastChanged lastChanged = (LastChanged) results.get(attrName);
	
						// not allowed to have more than one.
						if(lastChanged != null && !allowLike) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						// Last Change Date follows the date pattern with its own tag.
						Date lastChangedD = kValue.getKMIPData().getDataDateTime(KMIP.TAG_LAST_CHANGE_DATE).getDate();
						lastChanged = new LastChanged(lastChangedD);
						if(collectLike) {
							results.put(attrName, lastChanged);
						}
						resultL.add(lastChanged);
						
					} else if("Lease Time".equals(attrName)) {
						LeaseTime leaseTime = (LeaseTime) results.get(attrName);
						// not allowed to have more than one.
						if(leaseTime != null && !allowLike) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						// The lease time is a TTLV Integer stored as an int in LeaseTime.
						int lengthI = kValue.getKMIPData().getDataInteger(KMIP.TAG_LEASE_TIME).getValue();
						leaseTime = new LeaseTime(lengthI);
						if(collectLike) {
							results.put(attrName, leaseTime);
						}
						resultL.add(leaseTime);

					} else if("Fresh".equals(attrName)) {
						// throw exception if not at 1.1 or better
						if(clientVersion == null || (clientVersion.getMajor() <= 1 && clientVersion.getMinor() < 1)) {
							// Fresh needs protocol 1.1 or later: a null version and 1.0 fail here,
							// 1.1 and 2.0 pass.
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.9"), attrName));
						}
						// Fresh is looked up and stored under "y-Fresh" and is stored whatever
						// collectLike says, so a second Fresh is always refused, even with
						// allowLike true.
						FreshSimulation fresh = (FreshSimulation) results.get("y-" + attrName);
						// not allowed to have more than one.
						if(fresh != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						// The boolean is read with a raw numeric tag; the y-Fresh output branches
						// write the same number back under the name Fresh.
						boolean fresh_val = kValue.getKMIPData().getDataBoolean(4325544).getValue();
						fresh = new FreshSimulation(fresh_val);
						results.put("y-" + attrName,fresh);
						resultL.add(fresh);
 					} else if("Random Number Generator".equals(attrName)) {
						// throw exception if not at 1.3 or better
						if(clientVersion == null || (clientVersion.getMajor() <= 1 && clientVersion.getMinor() < 3)) {
							// Random Number Generator needs protocol 1.3 or later: 1.2 fails here
							// and 1.3 passes.
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.9"), attrName));
						}
						// Keyed by the RNG simulation type name and always stored, so a repeated
						// Random Number Generator is always refused.
						RNGSimulation rng = (RNGSimulation) results.get(Attribute.Types.RNG_SIMULATION.getName());
						// not allowed to have more than one.
						if(rng != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}						
						String value = null;
						try{
							// There is no vobject class for this structure, so the whole TTLV data
							// item, tag included, is encoded and kept as Base64 text; the output
							// branches decode it back into a data item.
							Encoder encoder = new TTLVEncoder();
							byte[] bytes = encoder.encode(kValue.getKMIPData());
							value = new BASE64Encoder().encodeBuffer(bytes);
						} catch (Exception e) {
							// Any encoder failure becomes a KMIPException carrying the encoder's
							// message.
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, e.getLocalizedMessage());
						}
						// The simulation object keeps only the Base64 text.
						rng = new RNGSimulation(value);
						results.put(Attribute.Types.RNG_SIMULATION.getName(),rng);
						resultL.add(rng);
					} else if("Key Value Location".equals(attrName)) {
						debug.trace("kmipserver", className, methodName, "Key Value Location "+attrName+" index "+indexLocation);
						// Key Value Location needs protocol 1.2 or later, the same gate as
						// Original Creation Date.
						if(clientVersion == null || (clientVersion.getMajor() <= 1 && clientVersion.getMinor() < 2)) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.9"), attrName));
						}
						KeyValueLocationSimulation location = (KeyValueLocationSimulation) results.get(attrName);
						// The value and type are joined with the literal text KEYVALUELOCATION:
						// value "vault-7" with type 1 becomes "vault-7KEYVALUELOCATION1", which
						// the output side splits back into "vault-7" and 1. The location value
						// must therefore not contain that separator text itself.
						String KeyValueLocationValue= ((KeyValueLocation)kValue).getKeyValueLocationValue();
						int KeyValueLocationType=((KeyValueLocation)kValue).getKeyValueLocationType();
						// value and type are stored together, split again on output
						String locationS = KeyValueLocationValue+"KEYVALUELOCATION"+KeyValueLocationType;
						int type = 0;
						Integer typeI = (int) kValue.getKMIPData().getType();
						if(typeI != null) {
							type = typeI.intValue();
						}
						KeyValueLocationSimulation.KeyValueLocationSimulationValue value = new KeyValueLocationSimulation.KeyValueLocationSimulationValue(locationS);
						if(location == null) {
							location = new KeyValueLocationSimulation();
							// The entry index ignores the client's index: indexLocation hands out
							// 0, 1, 2 in arrival order, and indexLocation++ rebinds the local
							// Integer to a new boxed value each time.
							location.addEntry(new IndexedAttributeValue(indexLocation++,value));
							if(collectLike) {
								results.put("y-KeyValueLocation", location);
							}
							resultL.add(location);
						} else {
							location.addEntry(new IndexedAttributeValue(indexLocation++,value));
						}

					} else if("Key Value Present".equals(attrName)) {
						// Key Value Present needs protocol 1.2 or later.
						if(clientVersion == null || (clientVersion.getMajor() <= 1 && clientVersion.getMinor() < 2)) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.9"), attrName));
						}
						// Always stored under "y-KeyValuePresent", whatever collectLike says, so a
						// second Key Value Present is always refused.
						KeyValuePresentSimulation present = (KeyValuePresentSimulation) results.get("y-KeyValuePresent");
						// not allowed to have more than one.
						if(present != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						// Read by attribute name rather than by tag; a null result is replaced
						// with false so the simulation always holds a definite value.
						Boolean present_val = kValue.getKMIPData().getDataBoolean("Key Value Present").getValue();
						if(present_val == null) {
							present_val = new Boolean(false); 
						}
						present = new KeyValuePresentSimulation(present_val);
						results.put("y-KeyValuePresent",present);
						resultL.add(present);
						
 					} else if(attrName.startsWith("x-")) { // The client has sent custom attribute
						// Client custom attributes (x- prefix) may carry any TTLV type and are
						// multi-valued by index, collected into one CustomClient per name when
						// collectLike is set.
						Custom custom = (Custom) results.get(attrName);
						// The TTLV type byte picks how the value is stored.
						byte type = kValue.getKMIPData().getType();
						String value = null;
						Custom.Type ctType = null;
						// 7 is the TTLV Text String type; such values are kept as plain strings.
						if(KMIPDataTypeObject.TYPE_TEXT_STRING == type) { 
							// A text value is kept as a plain string marked JAVA_STRING, which the
							// output side sends back as a text string with the custom attribute
							// tag.
							value = kValue.getKMIPData().getDataTextString(KMIP.TAG_CUSTOM_ATTRIBUTE).getValue();
							ctType = Custom.Type.JAVA_STRING;
						} else {
							// TTLV encode, and store it as base64.
							Encoder coder = new TTLVEncoder();
							// Any other type is encoded whole and kept as Base64 marked
							// TTLV_TO_HEX_STRING; an x- Integer, for example, is stored as the
							// Base64 of its TTLV bytes and decoded back into an Integer item on
							// output.
							try {
								byte[] bytes = coder.encode(kValue.getKMIPData());
								value = new BASE64Encoder().encodeBuffer(bytes);
								ctType = Custom.Type.TTLV_TO_HEX_STRING;
							} catch (Exception e) {
								throw new KMIPException(KMIP.REASON_INVALID_FIELD, e.getLocalizedMessage());
							}
						}
						
						if(custom == null) {
							// Client custom attributes become CustomClient objects, while the y-
							// branch below creates CustomServer objects for the same Custom base
							// type.
							custom = new CustomClient(attrName);
							custom.addEntry(new IndexedAttributeValue(indexI,new Custom.CustomValue(ctType,value)));
							if(collectLike) {
								results.put(attrName,custom);
							}
							resultL.add(custom);
						} else {
							custom.addEntry(new IndexedAttributeValue(indexI,new Custom.CustomValue(ctType,value)));
						}
    				} else if(attrName.startsWith("y-")) { // The server has sent custom attribute
						// Server custom attributes (y- prefix) are collected by name like client
						// ones, but only text values are accepted.
						Custom custom = (Custom) results.get(attrName);
						byte type = kValue.getKMIPData().getType();
						// Any non-text TTLV type fails with TKLMAdapter.8, so y- values are always
						// plain strings after conversion.
						if(KMIPDataTypeObject.TYPE_TEXT_STRING != type) { 
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, tpr.getString("TKLMAdapter.8"));
						}
						// The text is read with the custom attribute tag and stored without a type
						// marker, unlike the x- values.
						String value = kValue.getKMIPData().getDataTextString(KMIP.TAG_CUSTOM_ATTRIBUTE).getValue();
						
						if(custom == null) {
							// The same object is passed to the answer's setters below, so device
							// attributes and the attribute array share one Custom instance.
							custom = new CustomServer(attrName);
							custom.addEntry(new IndexedAttributeValue(indexI,new Custom.CustomValue(value)));
							if(collectLike) {
								results.put(attrName,custom);
							}
							resultL.add(custom);
						} else {
							custom.addEntry(new IndexedAttributeValue(indexI,new Custom.CustomValue(value)));
						}
						// Device attributes are also exposed directly on the answer.
						if(attrName.equalsIgnoreCase(DEVICE_TYPE)) {
							// The Custom object itself is handed over, not its value. With
							// collectLike false each repeat creates a new object, so the answer
							// ends up holding the last one; with collectLike true it holds the
							// shared object carrying every entry.
							answer.setDeviceType(custom);
						} else if(attrName.equalsIgnoreCase(MACHINE_AFFINITY)) {
							answer.setMachineAffinity(custom);
						} else if(attrName.equalsIgnoreCase(SERIAL_NO)) {
							answer.setDeviceSerialNumber(custom); 
						} else if(attrName.equalsIgnoreCase(WWN)) {
							answer.setWorldWideName(custom); 
						}

	
					} else if("Digital Signature Algorithm".equals(attrName)){
						// Digital Signature Algorithm follows the single-valued enumeration
						// pattern.
						DigitalSignatureAlgorithm alg = (DigitalSignatureAlgorithm) results.get(attrName);
	
						// not allowed to have more than one.
						if(alg != null && !allowLike) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						// A raw numeric tag, matched by the Digital Signature Algorithm output
						// branches, which pass the same number.
						int algI = kValue.getKMIPData().getDataEnum(4325550).getValue();
						alg = new DigitalSignatureAlgorithm(new DigitalSignatureAlgorithm.DigitalSignatureAlgorithmValue(algI));
						if(collectLike) {
							results.put(attrName, alg);
						}
						resultL.add(alg);
					} else if("Certificate Length".equals(attrName)){
						CertificateLength length = (CertificateLength) results.get(attrName);
	
						// not allowed to have more than one.
						if(length != null && !allowLike) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						// Certificate Length reads a TTLV Integer with a raw numeric tag and
						// stores it as an int.
						int lengthI = kValue.getKMIPData().getDataInteger(4325549).getValue();
						length = new CertificateLength(lengthI);
						if(collectLike) {
							results.put(attrName, length);
						}
						resultL.add(length);

						
					} else if("X.509 Certificate Identifier".equals(attrName)){
						// X.509 Certificate Identifier mirrors the Issuer branch: plain
						// RuntimeException on errors, and a repeat with allowLike true re-appends
						// the earlier object.
						X509CertificateIdentifier issuer = (X509CertificateIdentifier) results.get(attrName);
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new RuntimeException(MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						com.ibm.tklm.kmip.attributes.X509CertificateIdentifier issuerX = (com.ibm.tklm.kmip.attributes.X509CertificateIdentifier)kValue;
	
						// The issuer name and serial number are turned into text with toString();
						// the two output overloads rebuild bytes from that text in different ways.
						String certIssuerDN = issuerX.getIssuerDistringuishedName().toString();
						String serialNumber = issuerX.getCertificateSerialNumber().toString();
						
						X509CertificateIdentifier.X509CertificateIdentifierValue iv = new X509CertificateIdentifier.X509CertificateIdentifierValue(certIssuerDN,serialNumber);
	
						if(issuer == null) {
							issuer = new X509CertificateIdentifier(iv);
							if(collectLike) {
								results.put(attrName, issuer);
							}
						} else if(!allowLike) {
							throw new RuntimeException(MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
						resultL.add(issuer);	
	
					} else {
						// Any other name is refused with TKLMAdapter.9, the same message the
						// version gates use, so conversion stops at the first unknown attribute
						// and nothing is returned for the earlier ones.
						throw new KMIPException(KMIP.REASON_INVALID_FIELD,MessageFormat.format(tpr.getString("TKLMAdapter.9"), attrName));
					}

				} catch(RuntimeException re) {
					// see if this is a TKLM kmip exception (which occurs in creating Vobjects from KMIP objects).
					// if so, throw a kmip exception of its own so that the true problem is logged.
					Throwable wrappedT = re.getCause();
					// Only a RuntimeException whose cause is the vobject-layer KMIPException is
					// translated: its localized message is kept and the reason becomes
					// REASON_INVALID_FIELD, so a vobject constructor's complaint reaches the
					// client instead of a generic runtime error.
					if(wrappedT != null && wrappedT instanceof com.ibm.tklm.common.exception.kmip.KMIPException) {
						com.ibm.tklm.common.exception.kmip.KMIPException wrappedKE = (com.ibm.tklm.common.exception.kmip.KMIPException) wrappedT;
						String thatMsg = wrappedKE.getLocalizedMessage();
						throw new KMIPException(KMIP.REASON_INVALID_FIELD, thatMsg);
					} else {
						// Other runtime failures, such as a ClassCastException from an unexpected
						// value class or the plain RuntimeExceptions thrown above, leave the
						// method unchanged.
						throw re;
					}
				}

			}
		}
		
		// The exit trace is written only when the loop finishes; an exception leaving the loop
		// skips it.
		debug.exit("kmipserver", className, methodName);

		// The list becomes an array once, after all attributes are converted; setTKLMAttrsArray
		// keeps a clone of it.
		answer.setTKLMAttrsArray(resultL.toArray(new Attribute[0]));
		return answer;
	}

	
	/**
	 * Same as the full form with allowLike false, so with collectLike true a repeated
	 * single-valued attribute is an error, and with collectLike false repeats pass through as
	 * separate objects.
	 */
	public static TKLMVObjsArray convertToVobjects(KMIPAttribute[] kmipAttrs, boolean collectLike, KMIPProtocolVersion clientVersion) throws KMIPException {
		return convertToVobjects(kmipAttrs, collectLike, false, clientVersion);
	}
	
	/**
	 * Variant that returns the name-keyed map rather than a TKLMVObjsArray. It always stores what
	 * it creates and never allows a repeat of a single-valued attribute, so most names map to one
	 * object and values of multi-valued attributes pile up as entries of it. A map keeps no
	 * arrival order and no device attributes are singled out; a null array gives an empty map.
	 * Several branches differ from the array form, noted where they occur.
	 */
	public static HashMap<String, Attribute> convertToVobjects(KMIPAttribute[] kmipAttrs, KMIPProtocolVersion clientVersion) throws KMIPException {

		String methodName = "convertToVobjects(KMIPAttribute[],boolean, KMIPProtocolVersion)";
		debug.entry("kmipserver", className, methodName);
		
		// This map is the return value. Keys are the KMIP names, except that Fresh, Key Value
		// Present and Key Value Location are stored under y- names and Random Number Generator
		// under the RNG simulation type name.
		HashMap<String, Attribute> results = new HashMap<String, Attribute>();
		ArrayList<Attribute> resultL = new ArrayList<Attribute>();

		// Used to create unique index for multiple objects
		Integer indexLocation = new Integer(0);

		// A null input array skips the loop and the empty map is returned.
		if(kmipAttrs != null) {
			for(int i=0; i < kmipAttrs.length; i++) {
				KMIPAttribute kAttr = kmipAttrs[i];
				String attrName = kAttr.getName();
						
				// Must remain Integer object.
				Integer indexI = kAttr.getIndex();
				int index;
				if(indexI == null) {
					index = 0;
				} else {
					index = indexI.intValue();
				}
				KMIPAttributeValue kValue = kAttr.getValue();
				try {
					// Single-valued branches here follow the array form's pattern but refuse any
					// repeat outright and always store the object.
					if("State".equals(attrName)){
						State state = (State) results.get(attrName);
	
						// not allowed to have more than one.
						if(state != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						int stateI = kValue.getKMIPData().getDataEnum(KMIP.TAG_STATE).getValue();
						state = new State(new State.StateValue(stateI));
						// Stored unconditionally; it is this entry that lets a later State be
						// refused as a repeat.
						results.put(attrName, state);
						resultL.add(state);
	
					} else if("Initial Date".equals(attrName)){
						Initial initial = (Initial) results.get(attrName);
	
						// not allowed to have more than one.
						if(initial != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						Date initialD = kValue.getKMIPData().getDataDateTime(KMIP.TAG_COMPROMISE_DATE).getDate();
						initial = new Initial(initialD);
						results.put(attrName, initial);
						resultL.add(initial);
	
					} else if("Original Creation Date".equals(attrName)){

						// Allow if Protocol Version is 1.2 or better, otherwise throw exception
						if(clientVersion == null || (clientVersion.getMajor() <= 1 && clientVersion.getMinor() < 2)) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.9"), attrName));
						}
						
						OriginalCreation orig = (OriginalCreation) results.get(attrName);
	
						// not allowed to have more than one.
						if(orig != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						Date origD = kValue.getKMIPData().getDataDateTime(4325564).getDate();
						orig = new OriginalCreation(origD);
						results.put(attrName, orig);
						resultL.add(orig);
	
					} else if("Activation Date".equals(attrName)){
						Activation activation = (Activation) results.get(attrName);
	
						// not allowed to have more than one.
						if(activation != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						Date activationD = kValue.getKMIPData().getDataDateTime(KMIP.TAG_COMPROMISE_DATE).getDate();
						activation = new Activation(activationD);
						results.put(attrName, activation);
						resultL.add(activation);
	
					} else if("Process Start Date".equals(attrName)){
						ProcessStart processStart = (ProcessStart) results.get(attrName);
	
						// not allowed to have more than one.
						if(processStart != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						Date processStartD = kValue.getKMIPData().getDataDateTime(KMIP.TAG_PROCESS_START_DATE).getDate();
						processStart = new ProcessStart(processStartD);
						results.put(attrName, processStart);
						resultL.add(processStart);
	
					} else if("Protect Stop Date".equals(attrName)){
						ProtectStop protectStop = (ProtectStop) results.get(attrName);
	
						// not allowed to have more than one.
						if(protectStop != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						Date protectStopD = kValue.getKMIPData().getDataDateTime(KMIP.TAG_PROTECT_STOP_DATE).getDate();
						protectStop = new ProtectStop(protectStopD);
						results.put(attrName, protectStop);
						resultL.add(protectStop);
	
					} else if("Deactivation Date".equals(attrName)){
						Deactivation deactivation = (Deactivation) results.get(attrName);
	
						// not allowed to have more than one.
						if(deactivation != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						Date deactivationD = kValue.getKMIPData().getDataDateTime(KMIP.TAG_DEACTIVATION_DATE).getDate();
						deactivation = new Deactivation(deactivationD);
						results.put(attrName, deactivation);
						resultL.add(deactivation);
	
					} else if("Destroy Date".equals(attrName)){
						Destroy destroy = (Destroy) results.get(attrName);
	
						// not allowed to have more than one.
						if(destroy != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						Date destroyD = kValue.getKMIPData().getDataDateTime(KMIP.TAG_DESTROY_DATE).getDate();
						destroy = new Destroy(destroyD);
						results.put(attrName, destroy);
						resultL.add(destroy);
	
					} else if("Compromise Occurrence Date".equals(attrName)){
						CompromiseOccurrence compromiseOccurrence = (CompromiseOccurrence) results.get(attrName);
	
						// not allowed to have more than one.
						if(compromiseOccurrence != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						Date compromiseOccurrenceD = kValue.getKMIPData().getDataDateTime(KMIP.TAG_COMPROMISE_OCCURRENCE_DATE).getDate();
						compromiseOccurrence = new CompromiseOccurrence(compromiseOccurrenceD);
						results.put(attrName, compromiseOccurrence);
						resultL.add(compromiseOccurrence);
	
					} else if("Compromise Date".equals(attrName)){
						Compromise compromise = (Compromise) results.get(attrName);
	
						// not allowed to have more than one.
						if(compromise != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						Date compromiseD = kValue.getKMIPData().getDataDateTime(KMIP.TAG_COMPROMISE_DATE).getDate();
						compromise = new Compromise(compromiseD);
						results.put(attrName, compromise);
						resultL.add(compromise);
	
					} else if("Revocation Reason".equals(attrName)) {
						RevocationReason rr = (RevocationReason) results.get(attrName);
	
						// not allowed to have more than one.
						if(rr != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						String reasonS = ((com.ibm.tklm.kmip.attributes.RevocationReason) kValue).getMessage();
						Integer code = ((com.ibm.tklm.kmip.attributes.RevocationReason) kValue).getReasonCode();
						// The code is passed on as an Integer and may be null here, where the
						// array form substitutes 0.
						RevocationReason.RevocationReasonValue rrv = new RevocationReason.RevocationReasonValue(code,reasonS);
						if(rr != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
						rr = new RevocationReason(rrv);
						results.put(attrName, rr);
						resultL.add(rr);
	
					} else if("Unique Identifier".equals(attrName)) {
						UniqueIdentifier uuid = (UniqueIdentifier) results.get(attrName);
						// not allowed to have more than one.
						if(uuid != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						String uuidS = kValue.getKMIPData().getValueAsString();
						uuid = new UniqueIdentifier(uuidS);
						results.put(attrName, uuid);
						resultL.add(uuid);
	
					} else if("Usage Limits".equals(attrName)) {
						UsageLimits usage = (UsageLimits) results.get(attrName);
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						Long totalCountL = ((com.ibm.tklm.kmip.attributes.UsageLimits) kValue).getTotalCount();
						Long currentCountL = ((com.ibm.tklm.kmip.attributes.UsageLimits) kValue).getCurrentCount();
						int typeint = 0;
						Integer typeI = ((com.ibm.tklm.kmip.attributes.UsageLimits) kValue).getCountType();
						if(typeI != null) {
							typeint = typeI.intValue();
						}
						UsageLimits.Type type = null;
						if(typeint ==KMIP.USAGE_LIMITS_UNIT_BYTE) {
							type = UsageLimits.Type.BYTE;
						} else if(typeint ==KMIP.USAGE_LIMITS_UNIT_OBJECT) {
							type = UsageLimits.Type.OBJECT;
						}
						UsageLimits.UsageLimitsValue ulv = new UsageLimits.UsageLimitsValue(type, totalCountL, currentCountL);
						// Unlike the array form, a repeated Usage Limits is always an error in
						// this variant.
						if(usage != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
						usage = new UsageLimits(ulv);
						results.put(attrName, usage);
						resultL.add(usage);
	
					} else if("Cryptographic Length".equals(attrName)) {
						Length length = (Length) results.get(attrName);
	
						// not allowed to have more than one.
						if(length != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						int lengthI = kValue.getKMIPData().getDataInteger(KMIP.TAG_CRYPTOGRAPHIC_LENGTH).getValue();
						length = new Length(lengthI);
						results.put(attrName, length);
						resultL.add(length);

					} else if("Name".equals(attrName)) {
						// Multi-valued branches here always collect into the first object for the
						// name, so Names with indexes 1 and 2 yield one Name with two entries.
						Name name = (Name) results.get(attrName);
						String nameS = ((com.ibm.tklm.kmip.attributes.Name) kValue).getName();
						int type = 0;
						Integer typeI = ((com.ibm.tklm.kmip.attributes.Name) kValue).getNameType();
						if(typeI != null) {
							type = typeI.intValue();
						}
						Name.NameValue value = new Name.NameValue(type,nameS);
						if(name == null) {
							name = new Name();
							// The client's index, possibly null, is kept with the entry.
							name.addEntry(new IndexedAttributeValue(indexI,value));
							results.put(attrName, name);
							resultL.add(name);
						} else {
							name.addEntry(new IndexedAttributeValue(indexI,value));
						}
					} else if("Alternative Name".equals(attrName)) {
						AlternativeName altName = (AlternativeName) results.get(attrName);
						String altNameS = ((com.ibm.tklm.kmip.attributes.AlternativeName) kValue).getAlternativeName();
						int type = 0;
						Integer typeI = ((com.ibm.tklm.kmip.attributes.AlternativeName) kValue).getAlternativeNameType();
						if(typeI != null) {
							type = typeI.intValue();
						}
						AlternativeName.AlternativeNameValue value = new AlternativeName.AlternativeNameValue(type,altNameS);
						if(altName == null) {
							altName = new AlternativeName();
							altName.addEntry(new IndexedAttributeValue(indexI,value));
							results.put(attrName, altName);
							resultL.add(altName);
						} else {
							altName.addEntry(new IndexedAttributeValue(indexI,value));
						}
	
					} else if("Object Group".equals(attrName)) {
						ObjectGroup name = (ObjectGroup) results.get(attrName);
						String nameS = kValue.getKMIPData().getValueAsString();
						ObjectGroup.ObjectGroupValue value = new ObjectGroup.ObjectGroupValue(nameS);
						if(name == null) {
							name = new ObjectGroup();
							name.addEntry(new IndexedAttributeValue(indexI,value));
							results.put(attrName, name);
							resultL.add(name);
						} else {
							name.addEntry(new IndexedAttributeValue(indexI,value));
						}

					} else if("Link".equals(attrName)) {
						Link link = (Link) results.get(attrName);
						String uuidS = ((com.ibm.tklm.kmip.attributes.Link) kValue).getLinkedObjectIdentifier();
						// A missing link type becomes -1 in this variant instead of being passed
						// on as null.
						int type = -1;
						Integer typeI = ((com.ibm.tklm.kmip.attributes.Link) kValue).getLinkType();
						if(typeI != null) {
							type = typeI.intValue();
						}					
						Link.LinkValue value = new Link.LinkValue(type, uuidS); 
						if(link == null) {
							link = new Link();
							link.addEntry(new IndexedAttributeValue(indexI,value));
							results.put(attrName, link);
							resultL.add(link);
						} else {
							link.addEntry(new IndexedAttributeValue(indexI,value));
						}

					} else if("Application Specific Information".equals(attrName)) {
						ApplicationSpecificInformation asi = (ApplicationSpecificInformation) results.get(attrName);
						String appName = ((ApplicationSpecificID) kValue).getApplicationName();
						String appInfo = ((ApplicationSpecificID) kValue).getApplicationIdentifier();
						ApplicationSpecificInformation.ApplicationSpecificInformationValue asiv = new ApplicationSpecificInformation.ApplicationSpecificInformationValue(appName, appInfo);
						if(asi == null) {
							asi = new ApplicationSpecificInformation();
							asi.addEntry(new IndexedAttributeValue(indexI,asiv));
							results.put(attrName, asi);
							resultL.add(asi);
						} else {
							asi.addEntry(new IndexedAttributeValue(indexI,asiv));
						}

					} else if("Cryptographic Algorithm".equals(attrName)){
						Algorithm alg = (Algorithm) results.get(attrName);
	
						// not allowed to have more than one.
						if(alg != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						int algI = kValue.getKMIPData().getDataEnum(KMIP.TAG_CRYPTOGRAPHIC_ALGORITHM).getValue();
						alg = new Algorithm(new Algorithm.AlgorithmValue(algI));
						results.put(attrName, alg);
						resultL.add(alg);
	
					} else if("Cryptographic Usage Mask".equals(attrName)){
						UsageMask um = (UsageMask) results.get(attrName);
	
						// not allowed to have more than one.
						if(um != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						int umI = kValue.getKMIPData().getDataInteger(KMIP.TAG_CRYPTOGRAPHIC_USAGE_MASK).getValue();
						um = new UsageMask(new UsageMask.UsageMaskValue(umI));
						results.put(attrName, um);
						resultL.add(um);
	
					} else if("Object Type".equals(attrName)){
						ObjectType ot = (ObjectType) results.get(attrName);
	
						// not allowed to have more than one.
						if(ot != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						int otI = kValue.getKMIPData().getDataEnum(KMIP.TAG_OBJECT_TYPE).getValue();
						ot = new ObjectType(new ObjectType.ObjectTypeValue(otI));
						results.put(attrName, ot);
						resultL.add(ot);
	
					} else if("X.509 Certificate Issuer".equals(attrName)){
						Issuer issuer = (Issuer) results.get(attrName);
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							// Issuer errors here are plain RuntimeExceptions, which the handler
							// below rethrows unchanged.
							throw new RuntimeException(MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						X509CertificateIssuer issuerX = (X509CertificateIssuer)kValue;
	
						String certIssuerDN = new BASE64Encoder().encode(issuerX.getIssuerDistringuishedName());
						byte[][] ansb = issuerX.getIssuerAlternativeNames();
						ArrayList<String> ans = new ArrayList<String>();
						for(int j=0; j < ansb.length; j++) {
							ans.add(new BASE64Encoder().encode(ansb[j]));
						}
						Issuer.IssuerValue iv = new Issuer.IssuerValue(certIssuerDN, null, ans);
	
						// Any repeated Issuer is refused in this variant, since there is no
						// allowLike.
						if(issuer != null) {
							throw new RuntimeException(MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
						issuer = new Issuer(iv);
						results.put(attrName, issuer);
						resultL.add(issuer);
	
	
					} else if("X.509 Certificate Subject".equals(attrName)){
						Subject subject = (Subject) results.get(attrName);
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							// Unlike the Issuer branch, Subject errors in this variant are raised
							// as KMIPException.
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						X509CertificateSubject subjectX = (X509CertificateSubject)kValue;
						String certSubjectDN = new BASE64Encoder().encode(subjectX.getSubjectDistringuishedName());
						byte[][] snsb = subjectX.getSubjectAlternativeNames();
						ArrayList<String> sns = new ArrayList<String>();
						for(int j=0; j < snsb.length; j++) {
							sns.add( new BASE64Encoder().encode(snsb[j]));
						}
						Subject.SubjectValue sv = new Subject.SubjectValue(certSubjectDN, sns);
	
						if(subject != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
						subject = new Subject(sv);
						results.put(attrName, subject);
						resultL.add(subject);
	
					} else if("Digest".equals(attrName)) {
						Digest digest = (Digest) results.get(attrName);
						int hash = 0;
						int format = 0;
						Integer hashI = ((com.ibm.tklm.kmip.attributes.Digest) kValue).getHashingAlgorithm();
						if(hashI != null) {
							hash = hashI.intValue();
						}
						byte[] digestB = ((com.ibm.tklm.kmip.attributes.Digest) kValue).getDigestValue();
						// must support of KMIP 1.0
						if( kValue instanceof Digestv11){
							Integer formatI = ((Digestv11)kValue).getKeyFormatType();
							if(formatI != null) {
								format = formatI.intValue();
							}
						}
						Digest.DigestValue value = new Digest.DigestValue(hash,digestB, format);
						if(digest == null) {
							digest = new Digest();
							digest.addEntry(new IndexedAttributeValue(indexI,value));
							results.put(attrName, digest);
							resultL.add(digest);
						} else {
							digest.addEntry(new IndexedAttributeValue(indexI,value));
						}

					} else if("Certificate Type".equals(attrName)){
						Type type = (Type) results.get(attrName);
	
						// not allowed to have more than one.
						if(type != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						int typeI = kValue.getKMIPData().getDataEnum(KMIP.TAG_CERTIFICATE_TYPE).getValue();
						type = new Type(new Type.TypeValue(typeI));
						results.put(attrName, type);
						resultL.add(type);
	
					} else if("Cryptographic Parameters".equals(attrName)) {
						// Only mode, hash, padding and role are read here; the IV flag and
						// algorithm that the array form keeps are not carried into the value.
						Parameters ps = (Parameters) results.get(attrName);
						Integer cipherI = ((CryptographicParameters) kValue).getBlockCipherMode();
						Integer hashI = ((CryptographicParameters) kValue).getHashingAlgorithm();
						Integer padI = ((CryptographicParameters) kValue).getPaddingMethod();
						Integer roleI = ((CryptographicParameters) kValue).getKeyRoleType();
						Parameters.Mode cipher = null;
						Parameters.Hash hash = null;
						Parameters.Padding pad = null;
						Parameters.Role role = null;
						if(cipherI != null) {
							cipher = new Parameters.Mode(cipherI);
						}
						if(roleI != null) {
							role = new Parameters.Role(roleI);
						}
						if(hashI != null) {
							hash = new Parameters.Hash(hashI);
						}
						if(padI != null) {
							pad = new Parameters.Padding(padI);
						}
						// The four-argument ParametersValue is used, so values built here have no
						// IV flag or algorithm.
						Parameters.ParametersValue pv = new Parameters.ParametersValue(cipher,hash,pad, role);
						if(ps == null) {
							ps = new Parameters();
							// The primitive index is used, so a missing index becomes 0 as in the
							// array form.
							ps.addEntry(new IndexedAttributeValue(index,pv));
							results.put(attrName, ps);
							resultL.add(ps);
						} else{
							ps.addEntry(new IndexedAttributeValue(index,pv));
						}

					} else if("Contact Information".equals(attrName)){
						ContactInformation ci = (ContactInformation) results.get(attrName);
	
						// not allowed to have more than one.
						if(ci != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						String info = kValue.getKMIPData().getDataTextString(KMIP.TAG_CONTACT_INFORMATION).getValue();
						ci = new ContactInformation(info);
						results.put(attrName, ci);
						resultL.add(ci);
	
					} else if("Archive Date".equals(attrName)){
						Archive archive = (Archive) results.get(attrName);
	
						// not allowed to have more than one.
						if(archive != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						Date archiveD = kValue.getKMIPData().getDataDateTime(KMIP.TAG_ARCHIVE_DATE).getDate();
						archive = new Archive(archiveD);
						results.put(attrName, archive);
						resultL.add(archive);
	
					} else if("Operation Policy Name".equals(attrName)){
						OperationPolicyName name = (OperationPolicyName) results.get(attrName);
	
						// not allowed to have more than one.
						if(name != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						String nameS = kValue.getKMIPData().getValueAsString();
						name = new OperationPolicyName(nameS);
						results.put(attrName, name);
						resultL.add(name);
	
					} else if("Last Change Date".equals(attrName)){
						LastChanged lastChanged = (LastChanged) results.get(attrName);
	
						// not allowed to have more than one.
						if(lastChanged != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						Date lastChangedD = kValue.getKMIPData().getDataDateTime(KMIP.TAG_LAST_CHANGE_DATE).getDate();
						lastChanged = new LastChanged(lastChangedD);
						results.put(attrName, lastChanged);
						resultL.add(lastChanged);
						
					} else if("Lease Time".equals(attrName)) {
						LeaseTime leaseTime = (LeaseTime) results.get(attrName);
						// not allowed to have more than one.
						if(leaseTime != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						int lengthI = kValue.getKMIPData().getDataInteger(KMIP.TAG_LEASE_TIME).getValue();
						leaseTime = new LeaseTime(lengthI);
						results.put(attrName, leaseTime);
						resultL.add(leaseTime);

					} else if("Fresh".equals(attrName)) {
						// throw exception if not at 1.1 or better
						if(clientVersion == null || (clientVersion.getMajor() <= 1 && clientVersion.getMinor() < 1)) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.9"), attrName));
						}
						// Same "y-Fresh" key as the array form; a second Fresh is refused.
						FreshSimulation fresh = (FreshSimulation) results.get("y-" + attrName);
						// not allowed to have more than one.
						if(fresh != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						boolean fresh_val = kValue.getKMIPData().getDataBoolean(4325544).getValue();
						fresh = new FreshSimulation(fresh_val);
						results.put("y-" + attrName,fresh);
						resultL.add(fresh);
 					} else if("Random Number Generator".equals(attrName)) {
						// throw exception if not at 1.3 or better
						if(clientVersion == null || (clientVersion.getMajor() <= 1 && clientVersion.getMinor() < 3)) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.9"), attrName));
						}
						// Keyed by the RNG simulation type name, as in the array form.
						RNGSimulation rng = (RNGSimulation) results.get(Attribute.Types.RNG_SIMULATION.getName());
						// not allowed to have more than one.
						if(rng != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}						
						String value = null;
						try{
							Encoder encoder = new TTLVEncoder();
							byte[] bytes = encoder.encode(kValue.getKMIPData());
							value = new BASE64Encoder().encodeBuffer(bytes);
						} catch (Exception e) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, e.getLocalizedMessage());
						}
						rng = new RNGSimulation(value);
						results.put(Attribute.Types.RNG_SIMULATION.getName(),rng);
						resultL.add(rng);
					} else if("Key Value Present".equals(attrName)) {
						// throw exception if not at 1.2 or better
						if(clientVersion == null || (clientVersion.getMajor() <= 1 && clientVersion.getMinor() < 2)) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.9"), attrName));
						}
						// Stored under "y-KeyValuePresent"; a second one is refused.
						KeyValuePresentSimulation present = (KeyValuePresentSimulation) results.get("y-KeyValuePresent");
						// not allowed to have more than one.
						if(present != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}						
						// Read through the KeyValuePresent value class rather than by attribute
						// name from the TTLV data; a null becomes false.
						Boolean present_val = ((KeyValuePresent) kValue).getKeyValuePresent();
						if(present_val == null) {
							present_val = new Boolean(false);
						}
						present = new KeyValuePresentSimulation(present_val);
						results.put("y-KeyValuePresent",present);
						resultL.add(present);
						
					} else if("Key Value Location".equals(attrName)) {
						if(clientVersion == null || (clientVersion.getMajor() <= 1 && clientVersion.getMinor() < 2)) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.9"), attrName));
						}
						KeyValueLocationSimulation location = (KeyValueLocationSimulation) results.get(attrName);
						// The location is taken as the data's string form, without the separator
						// and type suffix the array form appends.
						String locationS = kValue.getKMIPData().getValueAsString();
						int type = 0;
						Integer typeI = (int) kValue.getKMIPData().getType();
						if(typeI != null) {
							type = typeI.intValue();
						}
						KeyValueLocationSimulation.KeyValueLocationSimulationValue value = new KeyValueLocationSimulation.KeyValueLocationSimulationValue(locationS);
						if(location == null) {
							location = new KeyValueLocationSimulation();
							// Entries are numbered by indexLocation in arrival order, not by the
							// client's index.
							location.addEntry(new IndexedAttributeValue(indexLocation++,value));
							results.put("y-KeyValueLocation", location);
							resultL.add(location);
						} else {
							location.addEntry(new IndexedAttributeValue(indexLocation++,value));
						}
						
						
					} else if(attrName.startsWith("x-")) { // The client has sent custom attribute
						// Same text versus Base64-of-TTLV handling as the array form for client
						// custom attributes.
						Custom custom = (Custom) results.get(attrName);
						byte type = kValue.getKMIPData().getType();
						String value = null;
						Custom.Type ctType = null;
						// 7 is the TTLV Text String type; such values are kept as plain strings.
						if(KMIPDataTypeObject.TYPE_TEXT_STRING == type) { 
							value = kValue.getKMIPData().getDataTextString(KMIP.TAG_CUSTOM_ATTRIBUTE).getValue();
							ctType = Custom.Type.JAVA_STRING;
						} else {
							// TTLV encode, and store it as base64.
							Encoder coder = new TTLVEncoder();
							try {
								byte[] bytes = coder.encode(kValue.getKMIPData());
								value = new BASE64Encoder().encodeBuffer(bytes);
								ctType = Custom.Type.TTLV_TO_HEX_STRING;
							} catch (Exception e) {
								throw new KMIPException(KMIP.REASON_INVALID_FIELD, e.getLocalizedMessage());
							}
						}
						
						if(custom == null) {
							custom = new CustomClient(attrName);
							custom.addEntry(new IndexedAttributeValue(indexI,new Custom.CustomValue(ctType,value)));
							// Always stored, so further values with the same x- name become
							// entries of this object.
							results.put(attrName,custom);
							resultL.add(custom);
						} else {
							custom.addEntry(new IndexedAttributeValue(indexI,new Custom.CustomValue(ctType,value)));
						}
    				} else if(attrName.startsWith("y-")) { // The server has sent custom attribute
						Custom custom = (Custom) results.get(attrName);
						byte type = kValue.getKMIPData().getType();
						// As in the array form, server custom attributes must be text, otherwise
						// TKLMAdapter.8 is raised.
						if(KMIPDataTypeObject.TYPE_TEXT_STRING != type) { 
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, tpr.getString("TKLMAdapter.8"));
						}
						String value = kValue.getKMIPData().getDataTextString(KMIP.TAG_CUSTOM_ATTRIBUTE).getValue();
						if(custom == null) {
							custom = new CustomServer(attrName);
							custom.addEntry(new IndexedAttributeValue(indexI,new Custom.CustomValue(value)));
							results.put(attrName,custom);
							resultL.add(custom);
						} else {
							custom.addEntry(new IndexedAttributeValue(indexI,new Custom.CustomValue(value)));
						}
	
					} else if("Digital Signature Algorithm".equals(attrName)){
						// Digital Signature Algorithm uses the same raw tag as the array form.
						DigitalSignatureAlgorithm alg = (DigitalSignatureAlgorithm) results.get(attrName);
	
						// not allowed to have more than one.
						if(alg != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						int algI = kValue.getKMIPData().getDataEnum(4325550).getValue();
						alg = new DigitalSignatureAlgorithm(new DigitalSignatureAlgorithm.DigitalSignatureAlgorithmValue(algI));
						results.put(attrName, alg);
						resultL.add(alg);

						
					} else if("X.509 Certificate Identifier".equals(attrName)){
						// X.509 Certificate Identifier errors here are plain RuntimeExceptions.
						X509CertificateIdentifier issuer = (X509CertificateIdentifier) results.get(attrName);
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new RuntimeException(MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						com.ibm.tklm.kmip.attributes.X509CertificateIdentifier issuerX = (com.ibm.tklm.kmip.attributes.X509CertificateIdentifier)kValue;
	
						String certIssuerDN = issuerX.getIssuerDistringuishedName().toString();
						String serialNumber = issuerX.getCertificateSerialNumber().toString();
						X509CertificateIdentifier.X509CertificateIdentifierValue iv = new X509CertificateIdentifier.X509CertificateIdentifierValue(certIssuerDN,serialNumber);
	
						if(issuer != null) {
							throw new RuntimeException(MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
						issuer = new X509CertificateIdentifier(iv);
						results.put(attrName, issuer);
						resultL.add(issuer);	
	
						
					} else if("Certificate Length".equals(attrName)){
						CertificateLength length = (CertificateLength) results.get(attrName);
	
						// not allowed to have more than one.
						if(length != null) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
	
						// must be zero (no multi-valued field is allowed here.)
						if(index != 0) {
							throw new KMIPException(KMIP.REASON_INVALID_FIELD, MessageFormat.format(tpr.getString("TKLMAdapter.6"), attrName));
						}
						int lengthI = kValue.getKMIPData().getDataInteger(4325549).getValue();
						length = new CertificateLength(lengthI);
						results.put(attrName, length);
						resultL.add(length);

						
					} else {
						// Unknown names are refused with TKLMAdapter.9 and end the conversion.
						throw new KMIPException(KMIP.REASON_INVALID_FIELD,MessageFormat.format(tpr.getString("TKLMAdapter.9"), attrName));
					}
				} catch(RuntimeException re) {
					// see if this is a TKLM kmip exception (which occurs in creating Vobjects from KMIP objects).
					// if so, throw a kmip exception of its own so that the true problem is logged.
					Throwable wrappedT = re.getCause();
					// Same translation of a wrapped vobject-layer KMIPException as in the array
					// form.
					if(wrappedT != null && wrappedT instanceof com.ibm.tklm.common.exception.kmip.KMIPException) {
						com.ibm.tklm.common.exception.kmip.KMIPException wrappedKE = (com.ibm.tklm.common.exception.kmip.KMIPException) wrappedT;
						String thatMsg = wrappedKE.getLocalizedMessage();
						throw new KMIPException(KMIP.REASON_INVALID_FIELD, thatMsg);
					} else {
						throw re;
					}
				}

			}
		} 
		debug.exit("kmipserver", className, methodName);
		// The exit trace runs only on success; on any exception the caller receives no partial
		// map.
		return results;
	}

	



	/**
	 * Expands each vobject Attribute into one KMIPAttribute per indexed value, in array order and
	 * then iterator order, and returns them as an array. An index of 0 goes out as no index, a
	 * nonzero index is accepted only on multi-valued attributes, and with noDups a repeated
	 * name-plus-index pair on a single-valued attribute is refused. Attributes the client's
	 * version cannot carry are left out silently rather than refused. Every failure is a
	 * RuntimeException, with IO and KMIP exceptions attached as the cause; a null array gives an
	 * empty array.
	 */
	public static KMIPAttribute[] convertToKMIPAttributes(Attribute[] vObjects, boolean noDups, KMIPProtocolVersion clientVersion) {

		String methodName = "convertToKMIPAttributes(com.ibm.tklm.common.vobjects.kmip.base.Attribute[],boolean,KMIPProtocolVersion)";
		debug.entry("kmipserver", className, methodName);
	
		HashMap<String, String> resultNames = null;
		// resultNames exists only with noDups; it records every name-plus-index key produced, and
		// its values are never read back.
		if(noDups) {
			resultNames = new HashMap<String, String>();
		}
		ArrayList<KMIPAttribute> resultL = new ArrayList<KMIPAttribute>();
		// Used to create unique index for multiple objects
		Integer indexLocation = new Integer(0);


		if(vObjects != null) {
			for(int i=0; i < vObjects.length; i++) {
				Attribute vObject = vObjects[i];
				String attrName = vObject.getAttributeName();
				// An Attribute can hold several values; the iterator yields each with its index,
				// and each becomes a separate KMIPAttribute.
				Iterator<IndexedAttributeValue> iter = vObject.getIterator();
				while(iter.hasNext()) {
					IndexedAttributeValue iav = iter.next();
					Integer index = iav.getIndex();
					// See if we need to revert index to a null object.
					if(index != null) {
						// Index 0 is mapped to null so the first or only value goes out without an
						// index; a State stored at index 0 is sent with a null index.
						if(index.intValue() == 0) {
							index = null;
						} else {
							if(!vObject.isMultiValued()) {
								// A nonzero index on a single-valued attribute is refused with
								// TKLMAdapter.6 before any conversion of that value.
								throw new RuntimeException(tpr.getString("TKLMAdapter.6"));
							}
						}
					} 
					// Key for duplicate detection: the name followed by the index or the text
					// "null", so "Name" at index 2 gives "Name2" and at index 0 gives "Namenull".
					String attrNamePlusIndex = attrName+(index==null ? "null" : index);
					AttributeValueInterface avi = iav.getAVI();
					if(noDups) {
						String kAttrName = resultNames.get(attrNamePlusIndex);
						// Multi-valued attributes may repeat a key without error; the key is
						// recorded either way.
						if(kAttrName != null && !vObject.isMultiValued()) {
							throw new RuntimeException(MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
						resultNames.put(attrNamePlusIndex,attrNamePlusIndex);
					}
					// Each branch casts avi to the value class expected for that name; a mismatch
					// raises ClassCastException, which is not caught here and leaves the method as
					// is.
					try{
						if("State".equals(attrName)){
							// The enumeration int kept in StateValue goes out with the State tag.
							KMIPDataTypeObject kdto = new KMIPDataEnumeration(KMIP.TAG_STATE,((State.StateValue) avi).getIntValue());
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Initial Date".equals(attrName)){
							KMIPDataTypeObject kdto = new KMIPDataDateTime(KMIP.TAG_INITIAL_DATE,((AttributeDate.AttributeDateValue) avi).getDate());
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Original Creation Date".equals(attrName)){
							// Sent only to clients whose major version is above 1 or whose minor
							// is at least 2: 1.1 omits it, 1.2 and 2.0 include it, and a null
							// version omits it.
							if(clientVersion != null && ((clientVersion.getMajor() > 1) || (clientVersion.getMinor() >= 2))) {
								KMIPDataTypeObject kdto = new KMIPDataDateTime(4325564,((AttributeDate.AttributeDateValue) avi).getDate());
								resultL.add(new KMIPAttribute(attrName,index,kdto));
							}
	
						} else if("Activation Date".equals(attrName)){
							KMIPDataTypeObject kdto = new KMIPDataDateTime(KMIP.TAG_ACTIVATION_DATE,((AttributeDate.AttributeDateValue) avi).getDate());
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Process Start Date".equals(attrName)){
							KMIPDataTypeObject kdto = new KMIPDataDateTime(KMIP.TAG_PROCESS_START_DATE,((AttributeDate.AttributeDateValue) avi).getDate());
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Protect Stop Date".equals(attrName)){
							KMIPDataTypeObject kdto = new KMIPDataDateTime(KMIP.TAG_PROTECT_STOP_DATE,((AttributeDate.AttributeDateValue) avi).getDate());
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Deactivation Date".equals(attrName)){
							KMIPDataTypeObject kdto = new KMIPDataDateTime(KMIP.TAG_DEACTIVATION_DATE,((AttributeDate.AttributeDateValue) avi).getDate());
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Destroy Date".equals(attrName)){
							KMIPDataTypeObject kdto = new KMIPDataDateTime(KMIP.TAG_DESTROY_DATE,((AttributeDate.AttributeDateValue) avi).getDate());
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Compromise Occurrence Date".equals(attrName)){
							KMIPDataTypeObject kdto = new KMIPDataDateTime(KMIP.TAG_COMPROMISE_OCCURRENCE_DATE,((AttributeDate.AttributeDateValue) avi).getDate());
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Compromise Date".equals(attrName)){
							KMIPDataTypeObject kdto = new KMIPDataDateTime(KMIP.TAG_COMPROMISE_DATE,((AttributeDate.AttributeDateValue) avi).getDate());
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Revocation Reason".equals(attrName)) {
							String reasonS = ((RevocationReason.RevocationReasonValue) avi).getRevocationMessage();
							Integer code = ((RevocationReason.RevocationReasonValue) avi).getReasonCode();
							// Revocation Reason is rebuilt as a structured KMIP value, not a lone
							// TTLV item; a null code is passed along as null.
							KMIPAttributeValue av = new com.ibm.tklm.kmip.attributes.RevocationReason(KMIP.TAG_ATTRIBUTE_VALUE,code,reasonS);
							resultL.add(new KMIPAttribute(attrName,index,av));
						} else if("Unique Identifier".equals(attrName)) {
							String uuidS = ((UniqueIdentifier.UniqueIdentifierValue) avi).getValue();
							KMIPDataTypeObject kdto = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER,uuidS);
	
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Usage Limits".equals(attrName)) {
							// Counts go out as the Long values they were stored as.
							UsageLimits.UsageLimitsValue ulv = (UsageLimits.UsageLimitsValue) avi;
							UsageLimits.Type type = ulv.getType();
							Long totalCount = ulv.getTotal();
							Long currentCount = ulv.getCurrent();
							Integer countType;
							// Only BYTE maps to the byte unit; every other type is sent as the
							// object unit.
							if(type.equals(UsageLimits.Type.BYTE)) {
								countType = KMIP.USAGE_LIMITS_UNIT_BYTE;
							} else {
								countType = KMIP.USAGE_LIMITS_UNIT_OBJECT;
							}
							com.ibm.tklm.kmip.attributes.UsageLimits ul = new com.ibm.tklm.kmip.attributes.UsageLimits(totalCount,currentCount,countType);
							resultL.add(new KMIPAttribute(attrName, index, ul));
	
						} else if("Cryptographic Length".equals(attrName)) {
							KMIPDataTypeObject kdto = new KMIPDataInteger(KMIP.TAG_CRYPTOGRAPHIC_LENGTH,((Length.LengthValue) avi).getValue());
							resultL.add(new KMIPAttribute(attrName, index, kdto));
	
						} else if("Name".equals(attrName)) {
							String nameS = ((Name.NameValue) avi).getName();
							// getValue() on NameValue returns the name type, which is sent as the
							// KMIP name type.
							Integer typeI = ((Name.NameValue) avi).getValue();
							com.ibm.tklm.kmip.attributes.Name n = new com.ibm.tklm.kmip.attributes.Name(nameS,typeI);
							resultL.add(new KMIPAttribute(attrName, index, n));
	
						} else if("Alternative Name".equals(attrName)) {
							String nameS = ((AlternativeName.AlternativeNameValue) avi).getName();
							Integer typeI = ((AlternativeName.AlternativeNameValue) avi).getValue();
							com.ibm.tklm.kmip.attributes.AlternativeName n = new com.ibm.tklm.kmip.attributes.AlternativeName(nameS,typeI);
							resultL.add(new KMIPAttribute(attrName, index, n));
	
						} else if("Object Group".equals(attrName)) {
							String nameS = ((ObjectGroup.ObjectGroupValue) avi).getValue();
							KMIPDataTypeObject kdto = new KMIPDataTextString(KMIP.TAG_OBJECT_GROUP,nameS);
	
							resultL.add(new KMIPAttribute(attrName, index, kdto));
	
						} else if("Link".equals(attrName)) {
							// Link type and identifier are rebuilt into the KMIP Link class.
							String uuidS = ((Link.LinkValue) avi).getUuidString();
							Integer typeI = ((Link.LinkValue) avi).getLinkValue();
							KMIPAttributeValue kav = new com.ibm.tklm.kmip.attributes.Link(typeI,uuidS);
							resultL.add(new KMIPAttribute(attrName,index,kav));
	
						} else if("Application Specific Information".equals(attrName)) {
							// The identifier and namespace are fed to ApplicationSpecificID
							// namespace-first, matching the order the input side used to build the
							// value.
							String uuidS = ((ApplicationSpecificInformation.ApplicationSpecificInformationValue) avi).getIdentifier();
							String namespaceS = ((ApplicationSpecificInformation.ApplicationSpecificInformationValue) avi).getNamespace();
							KMIPAttributeValue kav = new ApplicationSpecificID(namespaceS,uuidS);
							resultL.add(new KMIPAttribute(attrName,index,kav));
	
						} else if("Cryptographic Algorithm".equals(attrName)){
							int algI = ((Algorithm.AlgorithmValue) avi).getIntValue();
							KMIPDataTypeObject kdto = new KMIPDataEnumeration(KMIP.TAG_CRYPTOGRAPHIC_ALGORITHM,algI);
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Cryptographic Usage Mask".equals(attrName)){
							KMIPDataTypeObject kdto = new KMIPDataInteger(KMIP.TAG_CRYPTOGRAPHIC_USAGE_MASK,((UsageMask.UsageMaskValue) avi).getIntValue());
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Object Type".equals(attrName)){
							KMIPDataTypeObject kdto = new KMIPDataEnumeration(KMIP.TAG_OBJECT_TYPE,((ObjectType.ObjectTypeValue) avi).getKmipValue());
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("X.509 Certificate Issuer".equals(attrName)){
							String issuerS = ((Issuer.IssuerValue) avi).getIssuer();
							ArrayList<String> ans = ((Issuer.IssuerValue) avi).getIssuerANs();
							String[] altNames = ans.toArray(new String[ans.size()]);
							// Each alternative name was stored as Base64 text, so it is decoded
							// back to bytes; decodeBuffer can throw IOException, which is wrapped
							// below.
							byte[][] ansb = new byte[ans.size()][];
							for(int j=0; j < ans.size(); j++) {
								ansb[j] = new BASE64Decoder().decodeBuffer(ans.get(j));
							}
							// The issuer name is decoded back to the raw bytes the KMIP value
							// holds.
							KMIPAttributeValue kav = new X509CertificateIssuer(
									new BASE64Decoder().decodeBuffer(issuerS), ansb);
							resultL.add(new KMIPAttribute(attrName,index,kav));
	
						} else if("X.509 Certificate Subject".equals(attrName)){
							String subjectS = ((Subject.SubjectValue) avi).getSubjectDN();
							ArrayList<String> sns = ((Subject.SubjectValue) avi).getSubjectANs();
							String[] sNames = sns.toArray(new String[sns.size()]);
							byte[][] snsb = new byte[sns.size()][];
							for(int j=0; j < sns.size(); j++) {
								snsb[j] = new BASE64Decoder().decodeBuffer(sns.get(j));
							}
							KMIPAttributeValue kav = new X509CertificateSubject(
									new BASE64Decoder().decodeBuffer(subjectS), snsb);
							resultL.add(new KMIPAttribute(attrName,index,kav));
	
						} else if("Digest".equals(attrName)) {
							// The stored hashing algorithm, key format and digest bytes are read
							// before the client version picks the output class.
							int digestAlg = ((Digest.DigestValue) avi).getValue();
							debug.trace("kmipserver", className, methodName, "digest alg = "+digestAlg);
							byte[] digestB = ((Digest.DigestValue) avi).getDigest();
							int digestKeyFormat = ((Digest.DigestValue) avi).getFormat();
							Object o = null;
							// clientVersion must be non-null here; a client above 1.0 receives
							// Digestv11 with the stored key format, while a 1.0 client receives
							// the two-field Digest and the format is dropped.
							if(clientVersion.compareTo(version10) > 0 ){
								o = new Digestv11(Integer.valueOf(digestAlg), digestB, Integer.valueOf(digestKeyFormat));
							}else{
								o = new com.ibm.tklm.kmip.attributes.Digest(Integer.valueOf(digestAlg), digestB);
							}
							
							resultL.add(new KMIPAttribute(attrName,index,(KMIPAttributeValue)o));
	
						} else if("Certificate Type".equals(attrName)){
							int certType = ((Type.TypeValue) avi).getValue();
							KMIPDataTypeObject kdto = new KMIPDataEnumeration(KMIP.TAG_CERTIFICATE_TYPE,certType);
							resultL.add(new KMIPAttribute(attrName,index,kdto));

						} else if("Cryptographic Parameters".equals(attrName)) {
							Integer modeI = null;
							Integer hashI = null;
							Integer padI = null;
							Integer roleI = null;
							Integer cryptoI = null;
							// The IV flag defaults to false when the value holds none.
							boolean ivFlagB = false;
							Parameters.Mode mode = ((Parameters.ParametersValue) avi).getMode();
							if(mode != null) {
								modeI = mode.getValue();
							}
							Parameters.Hash hash = ((Parameters.ParametersValue) avi).getHash();
							if(hash != null) {
								hashI = hash.getValue();
							}
							Parameters.Padding pad = ((Parameters.ParametersValue) avi).getPadding();
							if(pad != null) {
								padI = pad.getValue();
							}
							Parameters.Role role = ((Parameters.ParametersValue) avi).getRole();
							if(role != null) {
								roleI = role.getValue();
							}
							
							// Values built by the map-returning overload have no IV flag or
							// algorithm, so both defaults are used for them.
							Parameters.IVFlag ivFlag = ((Parameters.ParametersValue) avi).getIvFlag();
							if(ivFlag != null){
								ivFlagB = ivFlag.getValue();
							}
							Parameters.Crypto crypto = ((Parameters.ParametersValue) avi).getCrypto();
							if(crypto != null) {
								cryptoI = crypto.getValue();
							}

							// CryptographicParameters takes padding before hashing, unlike
							// ParametersValue, so the argument order here has to stay as written.
							KMIPAttributeValue kva = new CryptographicParameters(modeI, padI, hashI, roleI, ivFlagB, cryptoI);
							resultL.add(new KMIPAttribute(attrName,index,kva));
						

						} else if("Contact Information".equals(attrName)){
							String contactInfo = ((ContactInformation.ContactInformationValue) avi).getInfo();
							KMIPDataTypeObject kdto = new KMIPDataTextString(KMIP.TAG_CONTACT_INFORMATION,contactInfo);
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Archive Date".equals(attrName)){
							Date date = ((AttributeDate.AttributeDateValue) avi).getDate();
							KMIPDataTypeObject kdto = new KMIPDataDateTime(KMIP.TAG_ARCHIVE_DATE,date);
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Operation Policy Name".equals(attrName)){
							String policyName = ((OperationPolicyName.OperationPolicyNameValue) avi).getValue();
							// The policy name is sent as a text string under the attribute value
							// tag, not a dedicated policy tag.
							KMIPDataTypeObject kdto = new KMIPDataTextString(KMIP.TAG_ATTRIBUTE_VALUE,policyName);
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Last Change Date".equals(attrName)){
							Date date =  ((AttributeDate.AttributeDateValue) avi).getDate();
							KMIPDataTypeObject kdto = new KMIPDataDateTime(KMIP.TAG_LAST_CHANGE_DATE,date);
							resultL.add(new KMIPAttribute(attrName,index,kdto));
							
						} else if("Lease Time".equals(attrName)){
							KMIPDataTypeObject kdto = new KMIPDataInteger(KMIP.TAG_LEASE_TIME,((LeaseTime.LeaseTimeValue) avi).getValue());
							resultL.add(new KMIPAttribute(attrName,index,kdto));
							
						} else if("y-Fresh".equals(attrName)){
							// Sent only to clients at 1.1 or later (major above 1 or minor above
							// 0) and renamed to Fresh. The stored value may be Custom text or a
							// FreshSimulationValue; either way it becomes text, and only a
							// case-insensitive "true" gives true, so "TRUE" is true and "yes" is
							// false.
							if(clientVersion != null && ((clientVersion.getMajor() > 1) || (clientVersion.getMinor() > 0))) {
								String dbValue = (avi instanceof Custom.CustomValue ? ((Custom.CustomValue) avi).getValueAsString() 
										: new Boolean(((FreshSimulation.FreshSimulationValue) avi).getValue()).toString());
								// Any text other than "true" in some case, including an empty
								// string, is sent as false.
								boolean fresh = dbValue.equalsIgnoreCase("true");
								KMIPDataTypeObject kdto = new KMIPDataBoolean(4325544,fresh);
								resultL.add(new KMIPAttribute("Fresh",index,kdto));
							}
						} else if(Attribute.Types.RNG_SIMULATION.getName().equals(attrName)) {
							// Sent only to clients at 1.3 or later. The Base64 text saved on input
							// is decoded and parsed back into a TTLV data item, and any failure
							// becomes a RuntimeException with the cause attached.
							if(clientVersion != null && ((clientVersion.getMajor() > 1) || (clientVersion.getMinor() > 2))) {
								Decoder decoder = new TTLVDecoder();
								try {
									String ttlvString = ((Custom.CustomValue) avi).getValueAsString();
									// Reverses the input side's TTLV encoding and Base64 text.
									byte[] bytes = new BASE64Decoder().decodeBuffer(ttlvString);
									KMIPDataTypeObject kdto = decoder.decode(new ByteArrayInputStream(bytes));
									resultL.add(new KMIPAttribute("Random Number Generator",index,kdto));
								} catch(Exception e) {
									throw new RuntimeException(e);
								}
							}
						} else if("y-KeyValuePresent".equals(attrName)){
							if(clientVersion != null && ((clientVersion.getMajor() >= 1) || (clientVersion.getMinor() >= 2))) {
								// The stored value becomes text and is compared with "true" in the
								// same way as Fresh, then sent under the name Key Value Present
								// with a raw numeric boolean tag.
								String dbValue = (avi instanceof Custom.CustomValue ? ((Custom.CustomValue) avi).getValueAsString() 
										: new Boolean(((KeyValuePresentSimulation.KeyValuePresentSimulationValue) avi).getValue()).toString());
								boolean present = dbValue.equalsIgnoreCase("true");
								KMIPDataTypeObject kdto = new KMIPDataBoolean(4325563,present);
								resultL.add(new KMIPAttribute("Key Value Present",index,kdto));
							}
						} else if("y-KeyValueLocation".equals(attrName)){
							if(clientVersion != null && ((clientVersion.getMajor() >= 1) || (clientVersion.getMinor() >= 2))) {
								// stored as value and type joined by the separator
								String locationS = ((Custom.CustomValue) avi).getValueAsString();
								// Splitting on the separator reverses the input join:
								// "vault-7KEYVALUELOCATION1" gives ["vault-7", "1"], and
								// Integer.parseInt turns the second part into the location type 1.
								String[] locationDetails=locationS.split("KEYVALUELOCATION");
								KeyValueLocation n = new KeyValueLocation((locationDetails[0]!=null?locationDetails[0]:""),
										(locationDetails[1]!=null?(Integer.parseInt(locationDetails[1])):1));
								// An indexed location is renumbered from indexLocation in output
								// order. Since index 0 was already turned into null above,
								// locations stored at indexes 0, 1 and 2 go out with indexes null,
								// 0 and 1.
								if(index != null) {
									// indexed locations get their own sequential index
									resultL.add(new KMIPAttribute("Key Value Location",indexLocation++,n));
								} else {
									resultL.add(new KMIPAttribute("Key Value Location",index,n));
								}
							}
						} else if(attrName.startsWith("x-")) {
							// The value type is held as an int and compared with the Custom.Type
							// ordinals, so reordering that enum would change how stored values are
							// read.
							Custom.CustomValue val = (Custom.CustomValue) avi;
							String value = val.getValueAsString();
							int type = val.getValueType();
							KMIPDataTypeObject kdto = null;
							// JAVA_STRING values are plain text; TTLV_TO_HEX_STRING values are base64 TTLV.
							if(type == Custom.Type.JAVA_STRING.ordinal()) {
								// Plain text values go back out as a text string with the custom
								// attribute tag.
								kdto = new KMIPDataTextString(KMIP.TAG_CUSTOM_ATTRIBUTE,value);
							} else if( type == Custom.Type.TTLV_TO_HEX_STRING.ordinal()) {
								// Base64 TTLV values are decoded back to their original data item,
								// tag and type included; any decoding failure becomes a
								// RuntimeException.
								Decoder decoder = new TTLVDecoder();
								try {
									byte[] bytes = new BASE64Decoder().decodeBuffer(value);
									kdto = decoder.decode(new ByteArrayInputStream(bytes));
								} catch(Exception e) {
									throw new RuntimeException(e);
								}
							} else {
								// A value type matching neither constant is refused with
								// TKLMAdapter.9.
								throw new RuntimeException(MessageFormat.format(tpr.getString("TKLMAdapter.9"), attrName));
							}
							resultL.add(new KMIPAttribute(attrName,index,kdto));
    					} else if(attrName.startsWith("y-")) { // The server has sent custom attribute
							// The y-Fresh, y-KeyValuePresent and y-KeyValueLocation branches come
							// first, so only other y- names reach here; moving this branch above
							// them would send those values as plain text under their y- names.
							String value = ((Custom.CustomValue) avi).getValueAsString();
							KMIPDataTypeObject kdto = new KMIPDataTextString(KMIP.TAG_CUSTOM_ATTRIBUTE,value);
							resultL.add(new KMIPAttribute(attrName,index,kdto));
						} else if("Certificate Length".equals(attrName)){
	
							KMIPDataTypeObject kdto = new KMIPDataInteger(KMIP.TAG_CRYPTOGRAPHIC_LENGTH,((CertificateLength.CertificateLengthValue) avi).getValue());
							resultL.add(new KMIPAttribute(attrName, index, kdto));

						} else if("Digital Signature Algorithm".equals(attrName)){
	
							int algI = ((DigitalSignatureAlgorithm.DigitalSignatureAlgorithmValue) avi).getIntValue();
							KMIPDataTypeObject kdto = new KMIPDataEnumeration(4325550,algI);
							resultL.add(new KMIPAttribute(attrName,index,kdto));
							
							
						} else if("X.509 Certificate Identifier".equals(attrName)){
							String issuerS = ((X509CertificateIdentifier.X509CertificateIdentifierValue) avi).getIssuer();
							String serialNumber = ((X509CertificateIdentifier.X509CertificateIdentifierValue) avi).getSerialNumber();
							// Issuer and serial text become bytes with String.getBytes(), that is
							// with the platform default charset; the list overload Base64-decodes
							// the same fields instead.
							KMIPAttributeValue kav = new com.ibm.tklm.kmip.attributes.X509CertificateIdentifier(
									issuerS.getBytes(), serialNumber.getBytes());
							resultL.add(new KMIPAttribute(attrName,index,kav));
	
						
						} else {
							// Unknown names are refused with TKLMAdapter.9 and end the conversion.
							throw new RuntimeException(MessageFormat.format(tpr.getString("TKLMAdapter.9"), attrName));
						}
					} catch(IOException e) {
						// IOException from Base64 decoding and KMIPException from the KMIP value
						// constructors are wrapped, so the method declares no checked exceptions
						// and the original is available as the cause.
						throw new RuntimeException(e);
					} catch (KMIPException kmipException) {
						throw new RuntimeException(kmipException);
					}
				}
			}
		}
		// The count traced is the number of KMIPAttributes produced, which can exceed the number
		// of vobjects because each indexed value becomes its own attribute.
		debug.trace("kmipserver", className, methodName, "attr count = "+resultL.size());
		debug.exit("kmipserver", className, methodName);
	
		// A new array is returned each call.
		return resultL.toArray(new KMIPAttribute[0]);
	}


	/**
	 * List-based twin of the array form, with the same index and noDups handling; it returns its
	 * own new list. Its branches differ in places: Cryptographic Parameters goes out with four
	 * fields, Certificate Length uses a raw numeric tag, X.509 Certificate Identifier fields are
	 * Base64-decoded, and Key Value Location keeps the stored index rather than renumbering.
	 */
	public static ArrayList<KMIPAttribute> convertToKMIPAttributes(ArrayList<Attribute> vObjects, boolean noDups, KMIPProtocolVersion clientVersion) {

		String methodName = "convertToKMIPAttributes(com.ibm.tklm.common.vobjects.kmip.base.Attribute[],boolean)";
		debug.entry("kmipserver", className, methodName);
		
		HashMap<String, String> resultNames = null;
		if(noDups) {
			resultNames = new HashMap<String, String>();
		}
		ArrayList<KMIPAttribute> resultL = new ArrayList<KMIPAttribute>();
		Integer indexLocation = new Integer(0);

		if(vObjects != null) {
			for(int i=0; i < vObjects.size(); i++) {
				Attribute vObject = vObjects.get(i);
				String attrName = vObject.getAttributeName();
				Iterator<IndexedAttributeValue> iter = vObject.getIterator();
				while(iter.hasNext()) {
					IndexedAttributeValue iav = iter.next();
					Integer index = iav.getIndex();
					// See if we need to revert index to a null object.
					if(index != null) {
						if(index.intValue() == 0) {
							index = null;
						} else {
							if(!vObject.isMultiValued()) {
								throw new RuntimeException(tpr.getString("TKLMAdapter.6"));
							}
						}
					}
					
					// Same name-plus-index key as the array form, e.g. "Link3" or "Linknull".
					String attrNamePlusIndex = attrName+(index==null ? "null" : index);
					AttributeValueInterface avi = iav.getAVI();
					if(noDups) {
						String kAttrName = resultNames.get(attrNamePlusIndex);
						if(kAttrName != null && !vObject.isMultiValued()) {
							throw new RuntimeException(MessageFormat.format(tpr.getString("TKLMAdapter.5"), attrName));
						}
						resultNames.put(attrNamePlusIndex,attrNamePlusIndex);
					}
					try{
						// Traces every attribute name before conversion, so the last traced name
						// identifies the value that failed.
						debug.trace("kmipserver", className, methodName, "attrName = "+attrName);
						if("State".equals(attrName)){
							KMIPDataTypeObject kdto = new KMIPDataEnumeration(KMIP.TAG_STATE,((State.StateValue) avi).getIntValue());
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Initial Date".equals(attrName)){
							KMIPDataTypeObject kdto = new KMIPDataDateTime(KMIP.TAG_INITIAL_DATE,((AttributeDate.AttributeDateValue) avi).getDate());
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Original Creation Date".equals(attrName)){
							if(clientVersion != null && ((clientVersion.getMajor() >= 1) || (clientVersion.getMinor() >= 2))) {
								KMIPDataTypeObject kdto = new KMIPDataDateTime(4325564,((AttributeDate.AttributeDateValue) avi).getDate());
								resultL.add(new KMIPAttribute(attrName,index,kdto));
							}
	
						} else if("Activation Date".equals(attrName)){
							KMIPDataTypeObject kdto = new KMIPDataDateTime(KMIP.TAG_ACTIVATION_DATE,((AttributeDate.AttributeDateValue) avi).getDate());
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Process Start Date".equals(attrName)){
							KMIPDataTypeObject kdto = new KMIPDataDateTime(KMIP.TAG_PROCESS_START_DATE,((AttributeDate.AttributeDateValue) avi).getDate());
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Protect Stop Date".equals(attrName)){
							KMIPDataTypeObject kdto = new KMIPDataDateTime(KMIP.TAG_PROTECT_STOP_DATE,((AttributeDate.AttributeDateValue) avi).getDate());
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Deactivation Date".equals(attrName)){
							KMIPDataTypeObject kdto = new KMIPDataDateTime(KMIP.TAG_DEACTIVATION_DATE,((AttributeDate.AttributeDateValue) avi).getDate());
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Destroy Date".equals(attrName)){
							KMIPDataTypeObject kdto = new KMIPDataDateTime(KMIP.TAG_DESTROY_DATE,((AttributeDate.AttributeDateValue) avi).getDate());
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Compromise Occurrence Date".equals(attrName)){
							KMIPDataTypeObject kdto = new KMIPDataDateTime(KMIP.TAG_COMPROMISE_OCCURRENCE_DATE,((AttributeDate.AttributeDateValue) avi).getDate());
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Compromise Date".equals(attrName)){
							KMIPDataTypeObject kdto = new KMIPDataDateTime(KMIP.TAG_COMPROMISE_DATE,((AttributeDate.AttributeDateValue) avi).getDate());
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Revocation Reason".equals(attrName)) {
							String reasonS = ((RevocationReason.RevocationReasonValue) avi).getRevocationMessage();
							Integer code = ((RevocationReason.RevocationReasonValue) avi).getReasonCode();
							KMIPAttributeValue av = new com.ibm.tklm.kmip.attributes.RevocationReason(KMIP.TAG_ATTRIBUTE_VALUE,code,reasonS);
							resultL.add(new KMIPAttribute(attrName,index,av));
						} else if("Unique Identifier".equals(attrName)) {
							String uuidS = ((UniqueIdentifier.UniqueIdentifierValue) avi).getValue();
							KMIPDataTypeObject kdto = new KMIPDataTextString(KMIP.TAG_UNIQUE_IDENTIFIER,uuidS);
	
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Usage Limits".equals(attrName)) {
							UsageLimits.UsageLimitsValue ulv = (UsageLimits.UsageLimitsValue) avi;
							Long totalCount = ulv.getTotal();
							Long currentCount = ulv.getCurrent();
							UsageLimits.Type type = ulv.getType();
							Integer countType;
							if(type.equals(UsageLimits.Type.BYTE)) {
								countType = KMIP.USAGE_LIMITS_UNIT_BYTE;
							} else {
								countType = KMIP.USAGE_LIMITS_UNIT_OBJECT;
							}
							com.ibm.tklm.kmip.attributes.UsageLimits ul = new com.ibm.tklm.kmip.attributes.UsageLimits(totalCount,currentCount,countType);
							resultL.add(new KMIPAttribute(attrName, index, ul));
	
						} else if("Cryptographic Length".equals(attrName)) {
							KMIPDataTypeObject kdto = new KMIPDataInteger(KMIP.TAG_CRYPTOGRAPHIC_LENGTH,((Length.LengthValue) avi).getValue());
							resultL.add(new KMIPAttribute(attrName, index, kdto));
	
						} else if("Name".equals(attrName)) {
							String nameS = ((Name.NameValue) avi).getName();
							Integer typeI = ((Name.NameValue) avi).getValue();
							com.ibm.tklm.kmip.attributes.Name n = new com.ibm.tklm.kmip.attributes.Name(nameS,typeI);
							resultL.add(new KMIPAttribute(attrName, index, n));
	
						} else if("Alternative Name".equals(attrName)) {
							String nameS = ((AlternativeName.AlternativeNameValue) avi).getName();
							Integer typeI = ((AlternativeName.AlternativeNameValue) avi).getValue();
							com.ibm.tklm.kmip.attributes.AlternativeName n = new com.ibm.tklm.kmip.attributes.AlternativeName(nameS,typeI);
							resultL.add(new KMIPAttribute(attrName, index, n));
	
						} else if("Object Group".equals(attrName)) {
							String nameS = ((ObjectGroup.ObjectGroupValue) avi).getValue();
							KMIPDataTypeObject kdto = new KMIPDataTextString(KMIP.TAG_OBJECT_GROUP,nameS);
	
							resultL.add(new KMIPAttribute(attrName, index, kdto));
	
						} else if("Link".equals(attrName)) {
							String uuidS = ((Link.LinkValue) avi).getUuidString();
							Integer typeI = ((Link.LinkValue) avi).getLinkValue();
							KMIPAttributeValue kav = new com.ibm.tklm.kmip.attributes.Link(typeI,uuidS);
							resultL.add(new KMIPAttribute(attrName,index,kav));
						} else if("Application Specific Information".equals(attrName)) {
							String uuidS = ((ApplicationSpecificInformation.ApplicationSpecificInformationValue) avi).getIdentifier();
							String namespaceS = ((ApplicationSpecificInformation.ApplicationSpecificInformationValue) avi).getNamespace();
							KMIPAttributeValue kav = new ApplicationSpecificID(namespaceS,uuidS);
							resultL.add(new KMIPAttribute(attrName,index,kav));
	
						} else if("Cryptographic Algorithm".equals(attrName)){
							int algI = ((Algorithm.AlgorithmValue) avi).getIntValue();
							KMIPDataTypeObject kdto = new KMIPDataEnumeration(KMIP.TAG_CRYPTOGRAPHIC_ALGORITHM,algI);
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Cryptographic Usage Mask".equals(attrName)){
							KMIPDataTypeObject kdto = new KMIPDataInteger(KMIP.TAG_CRYPTOGRAPHIC_USAGE_MASK,((UsageMask.UsageMaskValue) avi).getIntValue());
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Object Type".equals(attrName)){
							KMIPDataTypeObject kdto = new KMIPDataEnumeration(KMIP.TAG_OBJECT_TYPE,((ObjectType.ObjectTypeValue) avi).getKmipValue());
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("X.509 Certificate Issuer".equals(attrName)){
							// The issuer name is decoded before the alternative names, so a bad
							// Base64 issuer fails first.
							byte[] issuerS = new BASE64Decoder().decodeBuffer(((Issuer.IssuerValue) avi).getIssuer());
							ArrayList<String> ans = ((Issuer.IssuerValue) avi).getIssuerANs();
							byte[][] ansb = new byte[ans.size()][];
							for(int j=0; j < ans.size(); j++) {
								ansb[j] = new BASE64Decoder().decodeBuffer(ans.get(j));
							}
							KMIPAttributeValue kav = new X509CertificateIssuer(issuerS, ansb);
							resultL.add(new KMIPAttribute(attrName,index,kav));
	
						} else if("X.509 Certificate Subject".equals(attrName)){
							String subjectS = ((Subject.SubjectValue) avi).getSubjectDN();
							ArrayList<String> sns = ((Subject.SubjectValue) avi).getSubjectANs();
							byte[][] snsb = new byte[sns.size()][];
							for(int j=0; j < sns.size(); j++) {
								snsb[j] = new BASE64Decoder().decodeBuffer(sns.get(j));
							}
							KMIPAttributeValue kav = new X509CertificateSubject(
									new BASE64Decoder().decodeBuffer(subjectS), snsb);
							resultL.add(new KMIPAttribute(attrName,index,kav));
	
						} else if("Digest".equals(attrName)) {
							int digestAlg = ((Digest.DigestValue) avi).getValue();
							byte[] digestB = ((Digest.DigestValue) avi).getDigest();
							int digestKeyFormat = ((Digest.DigestValue) avi).getFormat();
							Object o = null;
							// As in the array form, clientVersion must be non-null; a client above
							// 1.0 receives Digestv11 with the key format.
							if(clientVersion.compareTo(version10) > 0 ){
								o = new Digestv11(Integer.valueOf(digestAlg), digestB, Integer.valueOf(digestKeyFormat));
							}else{
								o = new com.ibm.tklm.kmip.attributes.Digest(Integer.valueOf(digestAlg), digestB);
							}	
							resultL.add(new KMIPAttribute(attrName,index,(KMIPAttributeValue)o));
							
	
						} else if("Certificate Type".equals(attrName)){
							int certType = ((Type.TypeValue) avi).getValue();
							KMIPDataTypeObject kdto = new KMIPDataEnumeration(KMIP.TAG_CERTIFICATE_TYPE,certType);
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Cryptographic Parameters".equals(attrName)) {
							Integer modeI = null;
							Integer hashI = null;
							Integer padI = null;
							Integer roleI = null;
							Parameters.Mode mode = ((Parameters.ParametersValue) avi).getMode();
							if(mode != null) {
								modeI = mode.getValue();
							}
							Parameters.Hash hash = ((Parameters.ParametersValue) avi).getHash();
							if(hash != null) {
								hashI = hash.getValue();
							}
							Parameters.Padding pad = ((Parameters.ParametersValue) avi).getPadding();
							if(pad != null) {
								padI = pad.getValue();
							}
							Parameters.Role role = ((Parameters.ParametersValue) avi).getRole();
							if(role != null) {
								roleI = role.getValue();
							}
							// Only four fields go out here; any IV flag or algorithm held in the
							// value is not sent by this overload.
							KMIPAttributeValue kva = new CryptographicParameters(modeI, padI, hashI, roleI);
							resultL.add(new KMIPAttribute(attrName,index,kva));
						

						} else if("Contact Information".equals(attrName)){
							String contactInfo = ((ContactInformation.ContactInformationValue) avi).getInfo();
							KMIPDataTypeObject kdto = new KMIPDataTextString(KMIP.TAG_CONTACT_INFORMATION,contactInfo);
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Archive Date".equals(attrName)){
							Date date = ((AttributeDate.AttributeDateValue) avi).getDate();
							KMIPDataTypeObject kdto = new KMIPDataDateTime(KMIP.TAG_ARCHIVE_DATE,date);
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						} else if("Operation Policy Name".equals(attrName)){
							String policyName = ((OperationPolicyName.OperationPolicyNameValue) avi).getValue();
							KMIPDataTypeObject kdto = new KMIPDataTextString(KMIP.TAG_ATTRIBUTE_VALUE,policyName);
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
	
						} else if("Last Change Date".equals(attrName)){
							Date date =  ((AttributeDate.AttributeDateValue) avi).getDate();
							KMIPDataTypeObject kdto = new KMIPDataDateTime(KMIP.TAG_LAST_CHANGE_DATE,date);
							resultL.add(new KMIPAttribute(attrName,index,kdto));
							
						} else if("Lease Time".equals(attrName)){
							KMIPDataTypeObject kdto = new KMIPDataInteger(KMIP.TAG_LEASE_TIME,((LeaseTime.LeaseTimeValue) avi).getValue());
							resultL.add(new KMIPAttribute(attrName,index,kdto));
							
						} else if("y-Fresh".equals(attrName)){
							// Same version gate and "true" comparison as the array form's Fresh
							// branch.
							if(clientVersion != null && ((clientVersion.getMajor() > 1) || (clientVersion.getMinor() > 0))) {
								String dbValue = (avi instanceof Custom.CustomValue ? ((Custom.CustomValue) avi).getValueAsString() 
										: new Boolean(((FreshSimulation.FreshSimulationValue) avi).getValue()).toString());
								boolean fresh = dbValue.equalsIgnoreCase("true");
								KMIPDataTypeObject kdto = new KMIPDataBoolean(4325544,fresh);
								resultL.add(new KMIPAttribute("Fresh",index,kdto));
							}
						} else if(Attribute.Types.RNG_SIMULATION.getName().equals(attrName)) {
							if(clientVersion != null && ((clientVersion.getMajor() > 1) || (clientVersion.getMinor() > 2))) {
								Decoder decoder = new TTLVDecoder();
								try {
									// The stored Base64 TTLV is decoded back into a data item, as
									// in the array form.
									String ttlvString = ((Custom.CustomValue) avi).getValueAsString();
									byte[] bytes = new BASE64Decoder().decodeBuffer(ttlvString);
									KMIPDataTypeObject kdto = decoder.decode(new ByteArrayInputStream(bytes));
									resultL.add(new KMIPAttribute("Random Number Generator",index,kdto));
								} catch(Exception e) {
									throw new RuntimeException(e);
								}
							}
						} else if("y-KeyValuePresent".equals(attrName)){
							if(clientVersion != null && ((clientVersion.getMajor() >= 1) || (clientVersion.getMinor() >= 2))) {
								String dbValue = (avi instanceof Custom.CustomValue ? ((Custom.CustomValue) avi).getValueAsString() 
										: new Boolean(((KeyValuePresentSimulation.KeyValuePresentSimulationValue) avi).getValue()).toString());
								boolean present = dbValue.equalsIgnoreCase("true");
								KMIPDataTypeObject kdto = new KMIPDataBoolean(4325563,present);
								resultL.add(new KMIPAttribute("Key Value Present",index,kdto));
							}
						} else if("y-KeyValueLocation".equals(attrName)){
							if(clientVersion != null && ((clientVersion.getMajor() >= 1) || (clientVersion.getMinor() >= 2))) {
								String locationS = ((Custom.CustomValue) avi).getValueAsString();
								String[] locationDetails=locationS.split("KEYVALUELOCATION");
								KeyValueLocation n = new KeyValueLocation((locationDetails[0]!=null?locationDetails[0]:""),
										(locationDetails[1]!=null?(Integer.parseInt(locationDetails[1])):1));
								// The stored index, already null for 0, is passed through
								// unchanged, unlike the array form, which renumbers indexed
								// locations.
								resultL.add(new KMIPAttribute("Key Value Location",index,n));
							}
						} else if(attrName.startsWith("x-")) {
							Custom.CustomValue val = (Custom.CustomValue) avi;
							String value = val.getValueAsString();
							int type = val.getValueType();
							KMIPDataTypeObject kdto = null;
							// JAVA_STRING values are plain text; TTLV_TO_HEX_STRING values are base64 TTLV.
							if(type == Custom.Type.JAVA_STRING.ordinal()) {
								kdto = new KMIPDataTextString(KMIP.TAG_CUSTOM_ATTRIBUTE,value);
							} else if( type == Custom.Type.TTLV_TO_HEX_STRING.ordinal()) {
								Decoder decoder = new TTLVDecoder();
								try {
									byte[] bytes = new BASE64Decoder().decodeBuffer(value);
									kdto = decoder.decode(new ByteArrayInputStream(bytes));
								} catch(Exception e) {
									throw new RuntimeException(e);
								}
							} else {
								throw new RuntimeException(MessageFormat.format(tpr.getString("TKLMAdapter.9"), attrName));
							}
							resultL.add(new KMIPAttribute(attrName,index,kdto));
						} else if(attrName.startsWith("y-")) { // The server has sent custom attribute
							// Other y- names go out as text strings with the custom attribute tag
							// and keep their y- name.
							String value = ((Custom.CustomValue) avi).getValueAsString();
							KMIPDataTypeObject kdto = new KMIPDataTextString(KMIP.TAG_CUSTOM_ATTRIBUTE,value);
							resultL.add(new KMIPAttribute(attrName,index,kdto));
	
						}else if("Certificate Length".equals(attrName)){
	
							KMIPDataTypeObject kdto = new KMIPDataInteger(4325549,((CertificateLength.CertificateLengthValue) avi).getValue());
							resultL.add(new KMIPAttribute(attrName, index, kdto));

						} else if("Digital Signature Algorithm".equals(attrName)){
	
							int algI = ((DigitalSignatureAlgorithm.DigitalSignatureAlgorithmValue) avi).getIntValue();
							KMIPDataTypeObject kdto = new KMIPDataEnumeration(4325550,algI);
							resultL.add(new KMIPAttribute(attrName,index,kdto));
							
							
						} else if("X.509 Certificate Identifier".equals(attrName)){
							// Issuer and serial are Base64-decoded here; text that is not valid
							// Base64 raises IOException, which is wrapped below.
							byte[] issuerS = new BASE64Decoder().decodeBuffer(((X509CertificateIdentifier.X509CertificateIdentifierValue) avi).getIssuer());
							byte[] sno = new BASE64Decoder().decodeBuffer(((X509CertificateIdentifier.X509CertificateIdentifierValue) avi).getSerialNumber());
							KMIPAttributeValue kav = new com.ibm.tklm.kmip.attributes.X509CertificateIdentifier(issuerS, sno);
							resultL.add(new KMIPAttribute(attrName,index,kav));
	
						
						} else {
							// Unknown names are refused with TKLMAdapter.9.
							throw new RuntimeException(MessageFormat.format(tpr.getString("TKLMAdapter.9"), attrName));
						}
					} catch(IOException e) {
						throw new RuntimeException(e);
					} catch (KMIPException kmipException) {
						throw new RuntimeException(kmipException);
					}
				}
			}
		}
		debug.exit("kmipserver", className, methodName);
	
		// The caller receives this new list and may change it freely.
		return resultL;
	}

	
	/**
	 * Builds one single-value Name per template name, in the same order. Null or empty input
	 * returns null, not an empty array, and a template name without a name type fails with
	 * TKLMAdapter.10 before any later names are converted.
	 */
	public static Name[] convertToVNames(com.ibm.tklm.kmip.attributes.Name[] templateNames) {
		Name[] results = null;

		// The length test makes an empty array return null as well.
		if(templateNames != null && templateNames.length > 0) {
			results = new Name[templateNames.length];
			for(int i=0; i < templateNames.length; i++) {
				String nameS = templateNames[i].getName();
				Integer typeI = templateNames[i].getNameType();
				if(typeI == null) {
					// The name type is mandatory here, whereas convertToVobjects turns a missing
					// name type into 0.
					throw new RuntimeException(tpr.getString("TKLMAdapter.10"));
				}
				Name.NameValue value = new Name.NameValue(typeI,nameS);
				// Each result holds one NameValue, built through the single-value Name constructor
				// rather than addEntry, so no index is attached.
				results[i] = new Name(value);
			}
		}
		return results;
	}


	/**
	 * Result of the array form of convertToVobjects: the converted attributes in arrival order
	 * plus the y-DeviceSerialNumber, y-WorldWideName, y-DeviceType and y-MachineAffinity custom
	 * attributes, each null when the input had none. The attribute array is cloned on the way in
	 * and out so callers cannot change the held array, though the Attribute objects inside are
	 * shared; the Custom fields are stored and returned as they are.
	 */
	public static class TKLMVObjsArray {

		/**
		 * Null until setTKLMAttrsArray is called; convertToVobjects always sets it, to an empty
		 * array at least.
		 */
		private Attribute[] tklmAttrsArray;
		/**
		 * The four Custom fields are set only by the y- branch of convertToVobjects, matched
		 * case-insensitively against the name constants.
		 */
		private Custom devSerNo;
		private Custom worldWideName;
		private Custom deviceType;
		private Custom machineAffinity;
		
		/**
		 * Returns a copy, or null when no array was set.
		 */
		public Attribute[] getTKLMAttrsArray() {
			Attribute[] answer = null;
			if(tklmAttrsArray != null) {
				// clone() copies the array only; both copies refer to the same Attribute objects.
				answer = tklmAttrsArray.clone();
			}
			return answer; 
		}
		public void setTKLMAttrsArray(Attribute[] attrs) {
			// A null argument is stored as null; any other array is cloned so later changes to the
			// caller's array do not show here.
			tklmAttrsArray = (attrs == null ? attrs : attrs.clone());
		}
		public Custom getDeviceSerialNumber() {
			return devSerNo;
		}
		/**
		 * Stores the given object itself, without copying.
		 */
		public void setDeviceSerialNumber(Custom dsn) {
			devSerNo = dsn;
		}
		public Custom getWorldWideName() {
			return worldWideName;
		}
		public void setWorldWideName(Custom wwn) {
			worldWideName = wwn;
		}
		public Custom getDeviceType() {
			return deviceType;
		}
		public void setDeviceType(Custom dt) {
			deviceType = dt;
		}
		public Custom getMachineAffinity() {
			return machineAffinity;
		}
		public void setMachineAffinity(Custom ma) {
			machineAffinity = ma;
		}

	}


}
