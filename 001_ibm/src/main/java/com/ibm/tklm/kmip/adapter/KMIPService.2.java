package com.ibm.tklm.kmip.adapter;

import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMDeviceAudit;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.DeviceMetadata;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.LeaseTime;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageLimits;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.UsageMask;
import com.ibm.tklm.kmip.KMIPCheckException;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessage;
import com.ibm.tklm.kmip.KMIPMessageExtension;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.KMIPTKLMSessionContext;
import com.ibm.tklm.kmip.ThumbCredential;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingSpecification;
import com.ibm.tklm.kmip.baseobjects.KMIPProtocolVersion;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.mbeanclient.KeyCertManagement;
import com.ibm.tklm.server.api.KLMOperation;
import com.ibm.tklm.server.api.KMIPUserSession;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;

public class KMIPService implements KMIPv11ServiceInterface {

	private static String CLASS_NAME = KMIPService.class.getName();
	protected static KMSDebug debug = KMSDebug.getInstance();
	private static PropertyResource tpr;
	private static int leaseSeconds;
	protected static com.ibm.tklm.server.api.KMIPService service;

	/**
	 * The candidates are matched using KMIPProtocolVersion.equals. A null or empty list returns
	 * false, but a null target throws.
	 */
	private static boolean contains(ArrayList<KMIPProtocolVersion> candidates, KMIPProtocolVersion supported) {
		String methodName = "contains";

		if (supported == null) {
			throw new NullPointerException("Supported version to look for is null");
		}
		if ((candidates == null) || (candidates.size() == 0)) {
			debug.trace("kmipserver", CLASS_NAME, methodName, "List of candidate versions is null or empty");
			return false;
		}

		for (int i = 0; i < candidates.size(); i++) {
			if (supported.equals(candidates.get(i)))
				return true;
		}
		return false;
	}

	protected KMIPUserSession fillInKMIPUserSession(KMIPSessionContext context) throws KMIPException {
		String methodName = "fillInKMIPUserSession";
		debug.entry("kmipserver", CLASS_NAME, methodName);

		// The context must be a KMIPTKLMSessionContext, or this cast throws ClassCastException.
		TKLMDeviceMediaInformation dmi = ((KMIPTKLMSessionContext) context).getDeviceMediaInformation();
		ThumbCredential thumb = ((KMIPTKLMSessionContext) context).getThumbThing();
		KMIPUserSession usrContext = new KMIPUserSession();
		if (context.getClientIdentification() != null) {
			usrContext.setCertUUID(context.getClientIdentification().getCertUUID());
		}
		// Device metadata takes precedence over the certificate thumb as the session credential.
		// With neither present, the session carries no credential, and only a trace is written.
		if ((dmi != null) && (dmi.getDeviceMetadata() != null)) {
			debug.trace("kmipserver", CLASS_NAME, methodName, "setting devicemetadata as cred");
			DeviceMetadata dm = dmi.getDeviceMetadata();
			usrContext.setCreds(dm);
		} else if (thumb != null) {
			debug.trace("kmipserver", CLASS_NAME, methodName, "setting cred as cert");
			usrContext.setCreds(thumb.getValueAsString());

		} else {
			debug.trace("kmipserver", CLASS_NAME, methodName, "Warning:client cert is not supplied.");
		}
		debug.exit("kmipserver", CLASS_NAME, methodName);
		return usrContext;

	}

	/**
	 * This never returns null. A context without metadata yields an empty DeviceMetadata, so
	 * callers can read its fields without a null check.
	 */
	private DeviceMetadata getDeviceMetadataFromContext(KMIPSessionContext context) {
		TKLMDeviceMediaInformation dmi = ((KMIPTKLMSessionContext) context).getDeviceMediaInformation();
		if ((dmi != null) && (dmi.getDeviceMetadata() != null)) {
			return dmi.getDeviceMetadata();
		}
		return new DeviceMetadata();
	}

	@Override
	public void endTransaction(KMIPSessionContext context, KMIPMessage response) {
	}

	private KMIPException noOutstandingOperationException() {
		return new KMIPException(1,
				"No outstanding operation with the specified Asynchronous Correlation Value exists");
	}

	@Override
	public CheckResponse check(byte[] asyncCorrelationValue, KMIPSessionContext context, KMIPMessageExtension ext)
			throws KMIPPendingException, KMIPCheckException, KMIPException {
		// The critical-extension check runs before the asynchronous lookup. Every correlation
		// value is answered with result code 1, because this class never defers a Check.
		rejectCriticalMessageExtension(context, ext);
		throw noOutstandingOperationException();
	}

	@Override
	public CheckResponse check(String uuid, Long currentCount, Integer usageMask, Integer leaseTime,
			KMIPSessionContext context, KMIPMessageExtension ext)
			throws KMIPPendingException, KMIPCheckException, KMIPException {

		final String METHOD = "check";
		debug.entry("kmipserver", CLASS_NAME, METHOD, new Object[] { currentCount, usageMask, leaseTime });
		rejectCriticalMessageExtension(context, ext);

		try {
			KLMUserSession usrSession = fillInKMIPUserSession(context);
			KMIPObject kobject = service.getInternalObject(uuid, usrSession, KLMOperation.KMIP_Check);
			debug.trace("kmipserver", CLASS_NAME, METHOD, kobject.toString());

			Long koCurrentCount = null;
			Integer koUsage = null;
			Integer koLease = null;

			boolean allOk = true;

			// check against available usage limits for the current count
			if (currentCount != null && currentCount > 0) {
				UsageLimits ulimits = kobject.getUsageLimits();
				if (ulimits == null) {
					// No usage limit set
					koCurrentCount = 0L;
				} else {
					UsageLimits.UsageLimitsValue v = (UsageLimits.UsageLimitsValue) ulimits.getValue();
					koCurrentCount = v.getCurrent();
					if (koCurrentCount == null) {
						throw new KMIPException(7,
								tpr.getString("CTGKM1508E") + " usage limits byte count : null");
					}
				}

				debug.trace("kmipserver", CLASS_NAME, METHOD, "kmipobject current count:" + koCurrentCount.intValue());
				// The test fails only when the requested count is greater than the object's
				// current count. For example, a request of 5 against a current count of 5 passes,
				// and 6 fails.
				if (currentCount.compareTo(koCurrentCount) > 0) {
					allOk = false;
					debug.trace("kmipserver", CLASS_NAME, METHOD, "available Count is less than asked for");
				} else {
					// make null to indicate we are ok, doesn't need to return
					koCurrentCount = null;
					currentCount = null;
				}
			}

			// check available usage mask versus requested usage mask
			if (usageMask != null) {
				UsageMask umask = kobject.getUsageMask();
				if (umask != null) {
					koUsage = ((UsageMask.UsageMaskValue) umask.getValue()).getIntValue();
				}

				// The test passes only when every bit requested is also set in the object's mask.
				// For example, a request of 0x0C against a mask of 0x0F passes, and 0x10 fails. An
				// object with no usage mask fails any non-null request.
				if (koUsage != null && (usageMask.intValue() == (usageMask.intValue() & koUsage.intValue()))) {
					// make null to indicate we are ok, doesn't need to return
					koUsage = null;
					usageMask = null;
				} else {
					allOk = false;
					debug.trace("kmipserver", CLASS_NAME, METHOD, "Error:mismatch on UsageMask");
				}
			}

			LeaseTime lt = null;
			if (leaseTime != null) {
				lt = kobject.getLeaseTime();
				if (lt != null) {
					koLease = ((LeaseTime.LeaseTimeValue) lt.getValue()).getValue();

					// A stored lease time of 0 passes any request.
					if (koLease.intValue() != 0 && leaseTime.intValue() > koLease.intValue()) {
						allOk = false;
						debug.trace("kmipserver", CLASS_NAME, METHOD, "Error:available lease time is less than requested");
					} else {
						// make null to indicate we are ok, doesn't need to return
						koLease = null;
						leaseTime = null;
					}
				} else {
					// When the object has no lease time, the static leaseSeconds value is used as
					// its limit, and a request equal to it passes.
					koLease = leaseSeconds;
					if (leaseTime.intValue() <= koLease.intValue()) {
						// make null to indicate we are ok, doesn't need to return
						koLease = null;
						leaseTime = null;
					} else {
						allOk = false;
					}
					// This trace is written whether or not the lease test passed.
					debug.trace("kmipserver", CLASS_NAME, METHOD, "Error:available lease time is less than requested");
				}
			}

			if (!allOk) {
				debug.trace("kmipserver", CLASS_NAME, METHOD, "Error:Check failed for object with UUID " + uuid);
				// When any test fails, the UUID is cleared so the response carries no identifier,
				// while the values that failed stay set.
				uuid = null;
			}

			debug.exit("kmipserver", CLASS_NAME, METHOD, allOk);
			return new CheckResponse(uuid, currentCount, usageMask, leaseTime);
		} catch (Exception e) {
			debug.trace("kmipserver", CLASS_NAME, "check", e);
			// handleException may rethrow a more specific KMIP error. If it returns normally, a
			// generic result code 256 is thrown instead.
			handleException(e);
			throw new KMIPException(256, tpr.getString("CTGKM1520E"));
		}
	}

	@Override
	public KMIPManagedObject get(byte[] asyncCorrelationValue, KMIPSessionContext context, KMIPMessageExtension ext)
			throws KMIPPendingException, KMIPException {
		// Same as the asynchronous Check: any correlation value gets result code 1.
		rejectCriticalMessageExtension(context, ext);
		throw noOutstandingOperationException();
	}

	@Override
	public KMIPManagedObject get(String uniqueIdentification, Integer keyFormatType, Integer keyCompressionType,
			KMIPKeyWrappingSpecification wrappingSpec, KMIPSessionContext context, KMIPMessageExtension ext)
			throws KMIPException {

		rejectCriticalMessageExtension(context, ext);
		final String METHOD_NAME = "get";

		// Compression is rejected before the wrapping spec is looked at, so a wrapped Get that
		// also asks for compression still fails.
		if (keyCompressionType != null) {
			throw new KMIPException(17, "Key Compression not supported");
		}

		// Wrapped requests return here, before the OTP access test, the session lookup and the
		// device audit entry below.
		if (wrappingSpec != null) {
			return getWrapped(uniqueIdentification, wrappingSpec, context, ext);
		}

		if (isOTPKeyAccessDenied()) {
			throw new KMIPException(12, "DENIED");
		}

		// grant access
		try {
			KLMUserSession usrSession = fillInKMIPUserSession(context);
			KMIPObject o = service.get(uniqueIdentification, usrSession);
			if (o == null) {
				throw new KMIPException(1, tpr.getString("CTGKM1511E"));
			}

			KMIPManagedObject kmipManagedObject = getKMIPRepresentation(o, uniqueIdentification, keyFormatType, context, ext);

			// The audit entry is written only after the object has been converted. An audit
			// failure is routed through the catch below, so the key is not returned.
			createDeviceAuditEntry(uniqueIdentification, context);
			return kmipManagedObject;

		} catch (Exception e) {
			debug.trace("kmipserver", CLASS_NAME, "get", e);
			handleException(e);
			throw new KMIPException(256, tpr.getString("CTGKM1520E"));
		}

	}

	private void createDeviceAuditEntry(String uniqueIdentification, KMIPSessionContext context)
			throws PrivilegedActionException, KLMException {

		final String METHOD_NAME = "createDeviceAuditEntry";
		// This assumes the client identification is present. fillInKMIPUserSession treats it as
		// optional, but a null here throws, and that becomes the generic Get failure.
		String certUUID = context.getClientIdentification().getCertUUID();
		debug.trace("kmipserver", CLASS_NAME, "createDeviceAuditEntry", "certs certUUID=" + certUUID);

		DeviceMetadata deviceMetadata = getDeviceMetadataFromContext(context);
		createDriveAuditEntryWithKMIPClientCert(deviceMetadata, uniqueIdentification, certUUID);

		debug.trace("logic", CLASS_NAME, "createDeviceAuditEntry", "device audit metadata successful");

	}

	private void createDriveAuditEntryWithKMIPClientCert(DeviceMetadata deviceMetadata, String uniqueIdentification,
			String certUUID) throws KLMException {
		KLMDeviceAudit deviceAudit = new KLMDeviceAudit();

		// Only non-null metadata fields are copied, so the audit row leaves unset fields at their
		// KLMDeviceAudit defaults.
		deviceAudit.setKeyAlias1(uniqueIdentification);
		if (deviceMetadata.getMediaID() != null) {
			deviceAudit.setVolumeSerialNumber(deviceMetadata.getMediaID());
		}
		if (deviceMetadata.getDeviceSerialNumber() != null) {
			deviceAudit.setSerialNumber(deviceMetadata.getDeviceSerialNumber());
		}
		if (deviceMetadata.getWorldWideName() != null) {
			deviceAudit.setWwn(deviceMetadata.getWorldWideName());
		}
		if (deviceMetadata.getDeviceGroup() != null) {
			deviceAudit.setDeviceTypeName(deviceMetadata.getDeviceGroup());
		}
		if (certUUID != null) {
			deviceAudit.setKmipClientCertUUID(certUUID);
		}

		// The timestamp is taken when the audit row is created, not when the Get request was
		// received.
		Date today = new Date();
		Timestamp ts = new Timestamp(today.getTime());
		deviceAudit.setTimeStamp(ts);
		APIUtil.getDataStore().createDeviceAuditMeta(deviceAudit);
	}

	/**
	 * This searches for trusted certificates that match the given hash and device type. It is
	 * meant for AccessController.doPrivileged, so the certificate store is queried with this
	 * code's privileges.
	 */
	class PrivilegedCertQueryAction implements PrivilegedExceptionAction {

		private byte[] hashValue = null;
		private int deviceType = -1;

		public PrivilegedCertQueryAction(byte[] hashValue, int aDeviceType) {
			this.hashValue = hashValue;
			this.deviceType = aDeviceType;
		}

		@Override
		public Object run() throws Exception {
			try {
				KeyCertManagement keyCertManagement = KeyCertManagement.getInstance();
				KLMCertificate clientCert = new KLMCertificate();
				clientCert.setHashValue(hashValue);
				clientCert.setDeviceType(deviceType);
				clientCert.setTrusted(KLMCertificate.TRUSTED);
				return keyCertManagement.searchCertificates(clientCert);

			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		}

	}

}
