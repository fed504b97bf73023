package com.ibm.tklm.common.vobjects;

import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.CertificateLength;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.DigitalSignatureAlgorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Issuer;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.cert.Subject;

/**
 * An X.509 certificate with its server metadata (trust, notification, private-key flags, subject
 * and issuer names, group membership).
 */
public class KLMCertificate extends KLMManagedCryptoObjectBase {

	private static final long serialVersionUID = 3049127730513218716L;

	/**
	 * TRUSTED and NOT_TRUSTED are the values for the int trust field, and -1 stays as "not set".
	 */
	public static final Integer TRUSTED = Integer.valueOf(1);
	public static final Integer NOT_TRUSTED = Integer.valueOf(0);
	public static final int HAS_PRIVATE_KEY = 1;
	public static final int NO_PRIVATE_KEY = 0;
	public static final int ToNotify = 1;
	public static final int NotToNotify = 0;

	private X509Certificate certificateMaterial = null;
	private PublicKey publicKey = null;
	/**
	 * -1 means not set.
	 */
	private int trusted = -1;
	private Integer notify = null;
	/**
	 * Null until set.
	 */
	private List<Integer> hasPrivateKey = null;
	private List<String> certGroupIDs = null;
	private Map<String, Object> auxiliaryAttributes = null;

	/**
	 * A certificate is a KMIP object of type Certificate (the KMIP service reads the object type
	 * of the certificates it loads).
	 */
	public KLMCertificate() {
		setObjectType(new ObjectType(new ObjectType.ObjectTypeValue(ObjectType.ObjectTypes.CERTIFICATE)));
	}

	public X509Certificate getCertificateMaterial() {
		return certificateMaterial;
	}

	public void setCertificateMaterial(X509Certificate certificateMaterial) {
		this.certificateMaterial = certificateMaterial;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	/*
	 * The subject name, issuer name and serial number are the KMIP Subject and Issuer attributes,
	 * which the data store writes and reads (KmipEntityUtils).
	 */
	public BigInteger getSerialNumber() {
		Issuer issuer = getIssuer();
		String serialNumber = issuer == null || issuer.getValue() == null ? null : issuer.getValue().getSerialNumber();
		// The serial number is stored as decimal text in the Issuer attribute. Text that is not
		// decimal throws NumberFormatException here.
		return serialNumber == null ? null : new BigInteger(serialNumber);
	}

	public void setSerialNumber(BigInteger serialNumber) {
		Issuer issuer = getIssuer();
		// Builds a new Issuer attribute that keeps the current issuer name and alternative names
		// and replaces only the serial number.
		setIssuer(new Issuer(new Issuer.IssuerValue(issuer == null ? null : issuer.getValue().getIssuer(),
				serialNumber == null ? null : serialNumber.toString(), issuer == null ? null : issuer.getValue().getIssuerANs())));
	}

	public String getSubjectName() {
		Subject subject = getSubject();
		return subject == null || subject.getValue() == null ? null : subject.getValue().getSubjectDN();
	}

	public void setSubjectName(String subjectName) {
		Subject subject = getSubject();
		// Builds a new Subject attribute that keeps the current subject alternative names.
		setSubject(new Subject(new Subject.SubjectValue(subjectName,
				subject == null ? null : subject.getValue().getSubjectANs())));
	}

	public String getIssuerName() {
		Issuer issuer = getIssuer();
		return issuer == null || issuer.getValue() == null ? null : issuer.getValue().getIssuer();
	}

	public void setIssuerName(String issuerName) {
		Issuer issuer = getIssuer();
		// Builds a new Issuer attribute that keeps the current serial number and alternative
		// names.
		setIssuer(new Issuer(new Issuer.IssuerValue(issuerName, issuer == null ? null : issuer.getValue().getSerialNumber(),
				issuer == null ? null : issuer.getValue().getIssuerANs())));
	}

	/**
	 * The subject name's parts keyed by their lower-case attribute type ("cn", "ou", "o", "l",
	 * "st", "c" ...); empty when there is no parsable subject name.
	 */
	public Map<String, String> getSubjectNameComponents() {
		Map<String, String> parts = new HashMap<String, String>();
		String subjectName = getSubjectName();
		if (subjectName != null) {
			try {
				// getRdns lists RDNs right to left, so for a repeated type the leftmost one wins.
				// "CN=a,OU=x,OU=y,C=US" gives "ou" = "x".
				for (Rdn rdn : new LdapName(subjectName).getRdns()) {
					parts.put(rdn.getType().toLowerCase(), String.valueOf(rdn.getValue()));
				}
			} catch (InvalidNameException e) {
				// not a distinguished name: no parts
			}
		}
		return parts;
	}

	/**
	 * Whole days from activation to deactivation, 0 when either date is missing.
	 */
	public int getValidityDays() {
		Date from = getActivationDate();
		Date to = getDeactivationDate();
		if (from == null || to == null) {
			return 0;
		}
		// Integer division truncates toward zero: 36 hours gives 1. A deactivation date before the
		// activation date gives a negative count.
		return (int) ((to.getTime() - from.getTime()) / (24L * 60 * 60 * 1000));
	}

	/**
	 * The signature algorithm's name, from the KMIP Digital Signature Algorithm attribute.
	 */
	public String getDigitalSignatureAlgorithm() {
		DigitalSignatureAlgorithm algorithm = getDigitalSignatureAlgorithm2();
		if (algorithm == null) {
			return null;
		}
		// The value is taken as a DigitalSignatureAlgorithmValue whatever getValue's declared type
		// is.
		return ((DigitalSignatureAlgorithm.DigitalSignatureAlgorithmValue) (Object) algorithm.getValue()).getValue();
	}

	public void setDigitalSignatureAlgorithm(String digitalSignatureAlgorithm) {
		// Passes the attribute form, so a null name clears the attribute.
		setDigitalSignatureAlgorithm(digitalSignatureAlgorithm == null ? (DigitalSignatureAlgorithm) null
				: new DigitalSignatureAlgorithm(digitalSignatureAlgorithm));
	}

	public void setCertificateLength(int length) {
		setCertificateLength(new CertificateLength(length));
	}

	public int getTrusted() {
		return trusted;
	}

	public void setTrusted(int trusted) {
		this.trusted = trusted;
	}

	/**
	 * ToNotify or NotToNotify, null when not set.
	 */
	public Integer getNotify() {
		return notify;
	}

	public void setNotify(Integer notify) {
		this.notify = notify;
	}

	/**
	 * One HAS_PRIVATE_KEY / NO_PRIVATE_KEY flag per alias, in alias order.
	 */
	public List<Integer> getHasPrivateKey() {
		return hasPrivateKey;
	}

	public void setHasPrivateKey(List<Integer> hasPrivateKey) {
		this.hasPrivateKey = hasPrivateKey;
	}

	public void setHasPrivateKey(int hasPrivateKey) {
		// Replaces any existing list with a single flag.
		this.hasPrivateKey = new ArrayList<Integer>();
		this.hasPrivateKey.add(Integer.valueOf(hasPrivateKey));
	}

	public String getHasPrivateKeyString(Integer hasPrivateKey) {
		// Only HAS_PRIVATE_KEY gives "true". Null or any other value gives "false". The
		// certificate's own flags are not consulted.
		return (hasPrivateKey != null && hasPrivateKey.intValue() == HAS_PRIVATE_KEY) ? "true" : "false";
	}

	public List<String> getCertGroupIDs() {
		return certGroupIDs;
	}

	public void setCertGroupIds(List<String> certGroupIDs) {
		this.certGroupIDs = certGroupIDs;
	}

	/**
	 * Also takes the other certificate's trust and notification settings when they are set.
	 */
	public void merge(KMIPObject other) {
		// The base fields are merged first. Then an unset trust (-1) or notify (null) on the other
		// certificate leaves this one's value in place.
		super.merge(other);
		if (other instanceof KLMCertificate) {
			KLMCertificate o = (KLMCertificate) other;
			if (o.trusted >= 0) {
				trusted = o.trusted;
			}
			if (o.notify != null) {
				notify = o.notify;
			}
		}
	}

	/**
	 * The device types set, else the one device type (searches and permission checks take the
	 * list; callers and the data store set the single type).
	 */
	public List<Integer> getDeviceTypes() {
		List<Integer> deviceTypes = super.getDeviceTypes();
		// A device type of -1 means none, and then null is returned. The built list is not stored,
		// so changing it does not change the certificate.
		if (deviceTypes == null && getDeviceType() != -1) {
			deviceTypes = new ArrayList<Integer>();
			deviceTypes.add(Integer.valueOf(getDeviceType()));
		}
		return deviceTypes;
	}

	/**
	 * Extra columns a custom search selected, by column name or alias.
	 */
	public void addAuxiliaryAttribute(String name, Object value) {
		// The map is created on first use, and a repeated name replaces the earlier value.
		if (auxiliaryAttributes == null) {
			auxiliaryAttributes = new HashMap<String, Object>();
		}
		auxiliaryAttributes.put(name, value);
	}

	/**
	 * Returns the KeyState value named by the text ("active", "preactive", "deactivated",
	 * "compromised", "destroyed", "destroyed_compromised", "unknown"), or -1 when it names none.
	 */
	public static int getState(String state) {
		return KeyState.getState(state);
	}

	public String toString() {
		// Leaves out the certificate material and the public key.
		return "KLMCertificate [uuid=" + getUUID() + ", alias=" + getAlias() + ", subject=" + getSubjectName()
				+ ", keyStore=" + getKeyStoreName() + ", deviceType=" + getDeviceType() + ", trusted=" + trusted
				+ ", version=" + getVersion() + "]";
	}
}
