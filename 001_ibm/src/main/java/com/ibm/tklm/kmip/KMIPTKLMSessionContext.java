package com.ibm.tklm.kmip;

import com.ibm.tklm.kmip.adapter.TKLMDeviceMediaInformation;
import com.ibm.tklm.kmip.baseobjects.KMIPCredential;
import com.ibm.tklm.kmip.payloads.KMIPBatchItem;

import java.security.cert.Certificate;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Session context of the key server: adds the device metadata the client sent (in a message
 * extension of vendor "IBM" or in the header credential) and the thumbprint of the client
 * certificate.
 */
public class KMIPTKLMSessionContext extends KMIPSessionContext {

	private static Logger logger = Logger.getLogger(KMIPTKLMSessionContext.class.getName());

	protected TKLMDeviceMediaInformation deviceMediaInformation;
	protected ThumbCredential thumbThing;

	public KMIPTKLMSessionContext() {
	}

	/**
	 * Reads the device metadata from the first batch item whose message extension is from vendor
	 * "IBM", otherwise from the header credential. A metadata block that cannot be read is logged
	 * and left out; critical extensions are rejected per operation by the service.
	 */
	@Override
	public void init(KMIPMessage aMessage, KMIPClientIdentification aClientIdentification) {
		super.init(aMessage, aClientIdentification);
		// Both fields are reset first so that nothing from an earlier init survives when the new
		// message lacks them.
		deviceMediaInformation = null;
		thumbThing = null;

		if (aMessage != null && aMessage.getBatchItems() != null) {
			ArrayList<KMIPBatchItem> items = aMessage.getBatchItems();
			// The loop stops at the first extension that yields metadata. A vendor extension that
			// fails to read lets later items be tried.
			for (int i = 0; i < items.size() && deviceMediaInformation == null; i++) {
				KMIPBatchItem bi = items.get(i);
				if (bi == null) {
					continue;
				}
				KMIPMessageExtension ext = bi.getMessageExtension();
				if (ext != null && TKLMDeviceMediaInformation.IBM_TKLM_VENDOR_IDENTIFICATION
						.equals(ext.getVendorIdentification())) {
					deviceMediaInformation = readDeviceMediaInformation(ext, null);
				}
			}
		}
		// The header credential is consulted only when no batch item gave metadata.
		if (deviceMediaInformation == null) {
			KMIPCredential credential = getCredential();
			if (credential != null) {
				deviceMediaInformation = readDeviceMediaInformation(null, credential);
			}
		}

		if (aClientIdentification != null) {
			Certificate[] certs = aClientIdentification.getCertificates();
			// Only the first certificate of the chain is thumbprinted. A null, empty or null-led
			// chain leaves the thumbprint null.
			if (certs != null && certs.length > 0 && certs[0] != null) {
				thumbThing = new ThumbCredential(certs[0]);
			}
		}
	}

	private TKLMDeviceMediaInformation readDeviceMediaInformation(KMIPMessageExtension ext, KMIPCredential credential) {
		try {
			TKLMDeviceMediaInformation dmi = (ext != null) ? new TKLMDeviceMediaInformation(ext)
					: new TKLMDeviceMediaInformation(credential);
			// A block that parses but holds no device metadata is treated as absent.
			if (dmi.getDeviceMetadata() != null) {
				return dmi;
			}
		} catch (KMIPException e) {
			logger.error("Device metadata could not be read", e);
		}
		return null;
	}

	/**
	 * @return the device metadata sent by the client, or null
	 */
	public TKLMDeviceMediaInformation getDeviceMediaInformation() {
		return deviceMediaInformation;
	}

	/**
	 * @return the thumbprint of the client's certificate, or null without one
	 */
	public ThumbCredential getThumbThing() {
		return thumbThing;
	}

}
