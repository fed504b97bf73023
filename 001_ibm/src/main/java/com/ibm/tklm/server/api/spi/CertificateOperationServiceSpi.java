/*
 * Declares the certificate operations an implementation must provide, from plain lookups to KMIP
 * registration and certification. Nearly every method takes the caller's KLMUserSession first;
 * recertify and certify take it last and createKeyStoreEntryMetaData takes none. Searches come in
 * growing overloads: a template alone, then offset and count paging, then sorting, filters and a
 * count request. All methods declare KLMException, and the KMIP paths pass server-supplied
 * attributes as an ArrayList of Attribute beside the client's Attribute array.
 */
package com.ibm.tklm.server.api.spi;

import com.ibm.security.certclient.util.PkSsCertificate;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.TklmSearchParameters;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.Name;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.server.api.KLMService;
import com.ibm.tklm.server.api.rest.CountHolder;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Service contract for certificates: search, import, export, update and destroy, certificate
 * requests and self-signed certificates, and the KMIP certify, recertify and register operations.
 */
public abstract class CertificateOperationServiceSpi implements KLMService {

	public abstract void destroyCertificate(KLMUserSession user, KLMCertificate cert)
			throws KLMException;

	/**
	 * Two lookups: by uuid here, by alias within a KLMKeyStore in the next.
	 */
	public abstract KLMCertificate searchCertificate(KLMUserSession user, String UUID)
			throws KLMException;

	public abstract KLMCertificate searchCertificate(KLMUserSession user, String certAlias,
			KLMKeyStore keystore) throws KLMException;

	public abstract Collection<KLMCertificate> searchCertificates(KLMUserSession user,
			KLMCertificate template) throws KLMException;

	public abstract Collection<KLMCertificate> searchCertificates(KLMUserSession user,
			KLMCertificate template, int offset, int count) throws KLMException;

	/**
	 * Adds a sort column, a String-to-String filter map, and a needCount flag with a CountHolder
	 * to carry a count.
	 */
	public abstract Collection<KLMCertificate> searchCertificates(KLMUserSession user,
			KLMCertificate template, int offset, int count, String sortCol,
			Map<String, String> filters, boolean needCount, CountHolder cntHolder)
			throws KLMException;

	public abstract void updateCertificate(KLMUserSession user, String uuid,
			KLMCertificate certAttrs) throws KLMException;

	/**
	 * Takes the certificate template and target KLMKeyStore as objects, unlike
	 * KeyCertManagement.importCertificate, which passes alias and store name as Strings.
	 */
	public abstract String importCertificate(KLMUserSession user, String certFile,
			String fileFormat, KLMCertificate certTemplate, KLMKeyStore certAddress,
			String applicationName) throws KLMException;

	/**
	 * registerCert and registerCertificateAsKMTObject share one parameter list: an
	 * X509Certificate, client Attribute and Name arrays, a key store, an application name and
	 * server-supplied attributes.
	 */
	public abstract KLMCertificate registerCert(KLMUserSession user, X509Certificate x509Cert,
			Attribute[] attributes, Name[] nameArr, KLMKeyStore keyStore, String appName,
			ArrayList<Attribute> serverSuppliedAttrs) throws KLMException;

	public abstract KLMCertificate registerCertificateAsKMTObject(KLMUserSession user,
			X509Certificate x509Cert, Attribute[] attrs, Name[] templateNames, KLMKeyStore keyStore,
			String applicationName, ArrayList<Attribute> serverSuppliedAttrs) throws KLMException;

	/**
	 * recertify differs from certify below by starting from an existing certificate uuid and
	 * taking an Integer offset; certify starts from a public key's unique id. Both get the request
	 * as raw bytes with an int request type.
	 */
	public abstract KMIPObject recertify(String certificateUUID, int certificateRequestType,
			Integer offset, Name[] vNames, Attribute[] tklmAttrs, byte[] certificateRequest,
			ArrayList<Attribute> serverSuppliedAttrs, KLMUserSession usrSession)
			throws KLMException;

	public abstract KMIPObject certify(String publicKeyUniqueID, int certificateRequestType,
			Name[] vNames, Attribute[] tklmAttrs, byte[] certificateRequest,
			ArrayList<Attribute> serverSuppliedAttrs, KLMUserSession usrSession)
			throws KLMException;

	/**
	 * Trusted certificates have their own import, search by alias and delete by alias, with no key
	 * store argument.
	 */
	public abstract String importTrustedCertificate(KLMUserSession user, String certFile,
			String fileFormat, KLMCertificate certTemplate) throws KLMException;

	public abstract Collection<KLMCertificate> searchTrustedCertificates(KLMUserSession user,
			String certAlias) throws KLMException;

	public abstract void deleteTrustedCertificate(KLMUserSession user, String certAlias)
			throws KLMException;

	public abstract void exportCertificate(KLMUserSession user, String exportFileName,
			String exportCertFormat, String certUUID) throws KLMException;

	/**
	 * validity is an int here and the request comes back as bytes, whereas
	 * KeyCertManagement.generateCertRequest passes validity as a String and returns a file path.
	 */
	public abstract byte[] generateCertRequest(KLMUserSession user, String appUsage, String alias,
			String keyStoreName, String commonName, String ou, String organization, String locality,
			String state, String zipcode, String country, int validity, KLMKeyStore keystore,
			String algorithm) throws KLMException;

	/**
	 * Returns the generated PkSsCertificate and takes the same argument order as
	 * generateCertRequest, minus keyStoreName.
	 */
	public abstract PkSsCertificate generateSelfSignedCertificate(KLMUserSession user,
			String applicationName, String alias, String commonName, String ou, String organization,
			String locality, String state, String zipcode, String country, int validity,
			KLMKeyStore keystore, String algorithm) throws KLMException;

	/**
	 * Four overloads: device types as one String or as a String[], each with or without paging,
	 * sorting, filters and a count; the fourth argument is an Integer that may be null.
	 */
	public abstract List<KLMCertificate> getToBeExpiredCertificates(KLMUserSession user, int days,
			String owner, Integer notify, String deviceType) throws KLMException;

	public abstract List<KLMCertificate> getToBeExpiredCertificates(KLMUserSession user,
			int daysofexpiry, String owner, Integer isClone, String deviceTypes, int offset,
			int numRecords, String sortCol, Map<String, String> filters, boolean needCnts,
			CountHolder cntHolder) throws KLMException;

	public abstract List<KLMCertificate> getToBeExpiredCertificates(KLMUserSession user,
			int daysofexpiry, String owner, Integer isClone, String[] deviceTypes)
			throws KLMException;

	public abstract List<KLMCertificate> getToBeExpiredCertificates(KLMUserSession user,
			int daysofexpiry, String owner, Integer isClone, String[] deviceTypes, int offset,
			int numRecords, String sortCol, Map<String, String> filters, boolean needCnts,
			CountHolder cntHolder) throws KLMException;

	/**
	 * Three overloads mirror searchCertificates: template only, then offSet and numRecords, then
	 * sort, filters and count.
	 */
	public abstract Collection<KLMCertificate> searchCertificatesWithPrivateKey(KLMUserSession user,
			KLMCertificate certTemplate) throws KLMException;

	public abstract Collection<KLMCertificate> searchCertificatesWithPrivateKey(KLMUserSession user,
			KLMCertificate certTemplate, int offSet, int numRecords) throws KLMException;

	public abstract Collection<KLMCertificate> searchCertificatesWithPrivateKey(KLMUserSession user,
			KLMCertificate certTemplate, int offSet, int numRecords, String sortCol,
			Map<String, String> filters, boolean needCount, CountHolder cntHolder)
			throws KLMException;

	public abstract Collection<KLMCertificate> searchByFilter(KLMUserSession user,
			TklmSearchParameters searchParams) throws KLMException;

	public abstract int countDevicesReferencingCert(KLMUserSession user,
			KLMCertificate certTemplate) throws KLMException;

	/**
	 * The only method without a KLMUserSession; every argument, entryType and usage included, is a
	 * String.
	 */
	public abstract void createKeyStoreEntryMetaData(String alias, String entryType,
			String keyStoreName, String usage) throws KLMException;

	public abstract String addPendingClientCert(KLMUserSession user,
			KLMClientCertificate clientCertTemplate) throws KLMException;

}
