package com.ibm.tklm.server.mbeans.impl;

import com.ibm.misc.BASE64Encoder;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.util.TKLMUtil;
import com.ibm.tklm.common.vobjects.KLMCertificate;
import com.ibm.tklm.common.vobjects.KLMClientCertificate;
import com.ibm.tklm.common.vobjects.KLMKey;
import com.ibm.tklm.common.vobjects.KLMKeyStore;
import com.ibm.tklm.common.vobjects.KeyGroupGenStatus;
import com.ibm.tklm.common.vobjects.KeyOpStatus;
import com.ibm.tklm.common.vobjects.TklmSearchParameters;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.server.api.CertificateOperationService;
import com.ibm.tklm.server.api.KeyOperationService;
import com.ibm.tklm.server.api.ServiceFactory;
import com.ibm.tklm.server.api.spi.impl.APIUtil;
import com.ibm.tklm.server.mbeans.KeyCertManagementMBean;
import com.ibm.websphere.management.RuntimeCollaborator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * MBean front for the certificate and key operation services; most calls pass null as the first
 * service argument.
 */
public class KeyCertManagementMBeanImpl extends RuntimeCollaborator implements KeyCertManagementMBean {
    private static final String EXCPT_FILE_ALREADY_EXISTS = "CTGKM0640E";
    private static final String EXCPT_FILE_WRITE_ERROR = "CTGKM0641E";

	// Class name
	private static final String CLASS_NAME = KeyCertManagementMBeanImpl.class
			.getName();

    private static KMSDebug debug = KMSDebug.getDebug();
    
    // Certificate operations service
	private CertificateOperationService certOpService;
    // Key operations service
    private KeyOperationService keyOpService;

    private String className = KeyCertManagementMBeanImpl.class.getName();


	/**
	 * Retrieve the certificate and key operation service instances
	 * 
	 * 
	 * @throws com.ibm.tklm.common.exception.KLMException
	 */
	public KeyCertManagementMBeanImpl() throws KLMException {
		
		// Both services are looked up once per MBean instance and reused for every call.
		this.certOpService = ServiceFactory.getCertOperationService();
        this.keyOpService = ServiceFactory.getKeyOperationService();
	}
	
	/**
	 * The operation generateSelfSignedCertificate() is used to generate a self
	 * signed certificate and store it in a keystore file.
	 * 
	 * @param applicationName
	 * @param alias
	 * @param commonName
	 * @param ou
	 * @param organization
	 * @param locality
	 * @param state
	 * @param zipcode
	 * @param country
	 * @param validity
	 * @param keyStoreName
	 * @param algorithm
	 * @throws KLMException
	 */
    public void generateSelfSignedCertificate(String applicationName, String alias, String commonName,
	    String ou, String organization, String locality, String state, String zipcode, String country,
		String validity, String keyStoreName, String algorithm) throws KLMException {

	// create KLM keystore vobject.
	KLMKeyStore store = new KLMKeyStore();
	// update vobject with name.
	store.setKeyStoreName(keyStoreName);

	int validityTime = 0;
	try {
	    // A non-numeric or null validity becomes a KLMException carrying the parse message, and
	    // nothing is generated.
	    validityTime = Integer.valueOf(validity);

	} catch (NumberFormatException ex) {
	    throw new KLMException(ex.getLocalizedMessage());
	}
	    this.certOpService.generateSelfSignedCertificate(null, applicationName, alias, commonName,
		    ou, organization, locality, state, zipcode, country, validityTime, store,
		    algorithm);
	}

	/**
	 * Generate a certificate request, writing it out to a file
	 * 
	 * @param applicationName
	 *            - Application the certificate is being generated for
	 * @param alias
	 *            - Alias
	 * @param commonName
	 * @param ou
	 * @param organization
	 * @param locality
	 * @param state
	 * @param zipcode
	 * @param country
	 * @param validity
	 * @param keyStoreName
	 *            - Target key store
	 * @param fileName
	 *            - Name of output certificate request file, or null to set to
	 *            yyMMddHHmmss-[alias].csr
	 * @param algorithm
	 *            - Signing algorithm (e.g. SHA256withRSA, SHA1withRSA) or null
	 *            to select default.
	 * @return String containing full path of the CSR that was created
	 * @throws KLMException
	 */
	public String generateCertificateRequest(String applicationName,
			String alias, String commonName, String ou, String organization,
			String locality, String state, String zipcode, String country,
			String validity, String keyStoreName, String fileName,
			String algorithm)
	

			throws com.ibm.tklm.common.exception.KLMException {

		File csrFile = null;

		try {
			// create KLM keystore vobject.
			KLMKeyStore keyStore = new KLMKeyStore();

			// update vobject with name.
			keyStore.setKeyStoreName(keyStoreName);

			int validityInt;
			try {
				validityInt = Integer.valueOf(validity);
			} catch (NumberFormatException e) {
				throw new KLMException(e);
			}

			// Validity is parsed first, so a bad number fails before any file exists. If
			// createOutputFile throws, csrFile is still null, so the catch below never deletes a
			// file that was already there.
			csrFile = createOutputFile(fileName, alias);

			byte[] certRequest = this.certOpService.generateCertRequest(null,
					applicationName, alias, keyStoreName, commonName, ou,
					organization, locality, state, zipcode, country,
					validityInt, keyStore, algorithm);

			debug.trace("klmmbean", CLASS_NAME,
					"generateCertificateRequest", "CSR size = "
							+ certRequest.length + " bytes");

			// Output the CSR to the file as base64
			try {
				return writeBase64File(csrFile, certRequest,
						"CERTIFICATE REQUEST");

			} catch (KLMException e) {
				// Rethrown unchanged so that the outer catch can delete the output file.
				throw e;
			}
		} catch (KLMException e) {
			// Just in case the file was created, delete it.
			if (csrFile != null) {
				debug.trace("klmmbean", CLASS_NAME,
						"generateCertificateRequest",
						"An error occurred, deleting created output file "
								+ csrFile.getPath());
				// Removes the empty or partly written file so that a retry with the same name does
				// not hit CTGKM0640E. Only a KLMException reaches this cleanup.
				csrFile.delete();
			}
			throw e;
		}
	}

	// Resolve the output file against the TKLM home and create it empty
	private File createOutputFile(String fileName, String alias)
			throws KLMException {
		String outputPath = fileName;
		// A null or blank name becomes a 12-digit yyMMddHHmmss stamp, a dash, the alias and .csr;
		// for alias "srv" that is 12 digits followed by "-srv.csr".
		if (outputPath == null || outputPath.trim().length() == 0) {
			DateFormat df = new SimpleDateFormat("yyMMddHHmmss");
			String timestamp = df.format(new Date());
			outputPath = timestamp + '-' + alias + ".csr";
		}

		File file = new File(outputPath);

		boolean isAbsolute = file.isAbsolute();

		String tklmHome = TKLMUtil.TKLM_ROOT;
		// Relative names, including the generated one, are placed under TKLMUtil.TKLM_ROOT;
		// absolute names are used as given.
		if (!isAbsolute) {
			file = new File(tklmHome, outputPath);
		}

		outputPath = file.getPath();
		debug.trace("klmmbean", CLASS_NAME, "createOutputFile",
				"fileName \"" + fileName + "\", TKLM_HOME \"" + tklmHome
						+ "\" to output path \"" + outputPath);
		// An existing file is never overwritten; the call fails with CTGKM0640E and the resolved
		// path.
		if (file.exists()) {
			debug.trace("klmmbean", CLASS_NAME,
					"createOutputFile", "Output filename \"" + outputPath
							+ "\" already exists");
			throw new KLMException(EXCPT_FILE_ALREADY_EXISTS,
					new Object[] { outputPath }, null);
		}

		try {
			// Creates the file empty up front, so a bad path or a missing permission shows up
			// before the certificate request is generated; writeBase64File later truncates and
			// refills it.
			FileWriter wtr = new FileWriter(file);
			wtr.close();
		} catch (IOException e) {
			debug.trace("klmmbean", CLASS_NAME,
					"createOutputFile", "Error creating output filename \""
							+ outputPath + "\"", e);
			throw new KLMException(EXCPT_FILE_WRITE_ERROR, new Object[] {
					outputPath, e.getLocalizedMessage() }, e);
		}

		return file;
	}

	private String writeBase64File(File file, byte[] data, String headerType)
			throws KLMException {

		String outputPath = file.getPath();
		String newline = System.getProperty("line.separator");

		try {
			FileWriter wtr = new FileWriter(file);
			BASE64Encoder base64enc = new BASE64Encoder();

			// The header and footer wrap the base64 body; headerType "CERTIFICATE REQUEST" gives
			// -----BEGIN CERTIFICATE REQUEST-----.
			wtr.write("-----BEGIN " + headerType + "-----");
			wtr.write(newline);

			String base64CSR = base64enc.encode(data);

			// write the encoder's lines out again with the platform line
			// separator.
			String[] base64Lines = base64CSR.split("[\\r\\n]+");
			// Runs of CR and LF collapse into one break, so blank lines from the encoder are
			// dropped. Empty data still yields one empty line between the BEGIN and END markers.
			for (String base64Line : base64Lines) {
				wtr.write(base64Line);
				wtr.write(newline);
			}

			wtr.write("-----END " + headerType + "-----");
			wtr.write(newline);
			wtr.close();

			debug.trace("klmmbean", CLASS_NAME,
					"writeBase64File", "Wrote " + base64Lines.length
							+ " lines of data to " + outputPath);
		} catch (IOException e) {
			debug.trace("klmmbean", CLASS_NAME,
					"writeBase64File", "Error creating output filename \""
							+ outputPath + "\"", e);
			throw new KLMException(EXCPT_FILE_WRITE_ERROR, new Object[] {
					outputPath, e.getLocalizedMessage() }, e);
		}
		// This is the path resolved by createOutputFile, and generateCertificateRequest returns it
		// to its caller.
		return outputPath;
	}

	/**
	 * The operation importCertificate() is used to import personal certificate
	 * into the keystore file.
	 * 
	 * @param certFile
	 * @param fileFormat
	 * @param certAlias
	 * @param storeName
	 * @param applicationName
	 */
    public String importCertificate(String certFile, String fileFormat, String certAlias, String storeName,
        String applicationName) throws KLMException {

	// create KLM cert vobject.
	KLMCertificate cert = new KLMCertificate();
	// update cert object with alias name from parameter.
	cert.setAlias(certAlias);

	// create KLM keystore vobject.
	KLMKeyStore keyStore = new KLMKeyStore();
	// update vobject with name.
	keyStore.setKeyStoreName(storeName);

	    return this.certOpService.importCertificate(null, certFile, fileFormat, cert, keyStore,
	            applicationName);
	}

	/**
	 * The operation importTrustedCertificate() is used to import certificate
	 * into the truststore file.
	 * 
	 * @param certFile
	 * @param fileFormat
	 * @param certAlias
	 */
    public String importTrustedCertificate(String certFile, String fileFormat, String certAlias) throws KLMException {

	// create KLM cert vobject.
	KLMCertificate cert = new KLMCertificate();
	// update cert object with alias name from parameter.
	cert.setAlias(certAlias);
	    return this.certOpService.importTrustedCertificate(null, certFile, fileFormat, cert);
	}

	/**
	 * The operation searchTrustedCertificates() is used to lookup certificates
	 * in the truststore file.
	 * 
	 * @param certAlias
	 */
	public Collection<KLMCertificate> searchTrustedCertificates(
			String certAlias) throws KLMException {

		return this.certOpService.searchTrustedCertificates(null, certAlias);
	}

	/**
	 * The operation deleteTrustedCertificate() is used to delete certificates
	 * from the truststore file.
	 * 
	 * @param certAlias
	 */
	public void deleteTrustedCertificate(String certAlias) throws KLMException {

		this.certOpService.deleteTrustedCertificate(null, certAlias);
	}

	/**
	 * The operation searchCertificates() is used to search certificates in the
	 * keystore file given a certificate object.
	 * 
	 * @param template
	 */
	public Collection<KLMCertificate> searchCertificates(KLMCertificate template)
			throws KLMException {

		// Fixed paging values; callers of this method cannot ask for results beyond this window.
		int offset = 1;
		int count = 2000;
		return this.certOpService.searchCertificates(null, template, offset, count);
	}

	/**
	 * The operation searchCertificate() is used to search a certificate with
	 * the given uuid in the keystore file.
	 * 
	 * @param certUuid
	 */
	public KLMCertificate searchCertificate(String certUuid)
			throws KLMException {
		return this.certOpService.searchCertificate(null, certUuid);
	}

	/**
	 * The operation searchCertificate() is used to search a certificate with
	 * the given parameters in the keystore file.
	 * 
	 * @param certAlias
	 * @param keyStoreName
	 */
	public KLMCertificate searchCertificate(String certAlias,
			String keyStoreName) throws KLMException {

		KLMKeyStore keystore = new KLMKeyStore();
		keystore.setKeyStoreName(keyStoreName);

		return this.certOpService.searchCertificate(null, certAlias, keystore);
	}

	/**
	 * The operation updateCertificate() is used to update a certificate with
	 * the given cert object.
	 * 
	 * @param uuid
	 * @param certTemplate
	 */
	public void updateCertificate(String uuid, KLMCertificate certTemplate)
			throws KLMException {

		this.certOpService.updateCertificate(null, uuid, certTemplate);
	}

	/**
	 * The operation exportCertificate() is used to export certificate to a
	 * file.
	 * 
	 */
	public String exportCertificate(String exportFileName,
			String exportCertFormat, String certUUID) throws KLMException {

		String fileLocation = null;
		File file = new File(exportFileName);
		// A relative name is resolved under TKLMUtil.TKLM_ROOT and made absolute, and that
		// absolute path is both what the service is given and what is returned. A null name throws
		// NullPointerException from File.
		if (!file.isAbsolute()) {
			String tklmHome = TKLMUtil.TKLM_ROOT;
			debug.trace("klmapi", this.className,
					"exportCertificate",
					"file is not absolute, we base it on tklm home directory, "
							+ "which is " + tklmHome);
			File temp = new File(tklmHome, exportFileName);
			fileLocation = temp.getAbsolutePath();
			debug.trace("klmapi", this.className,
					"exportCertificate", "will create certificate file at "
							+ fileLocation);
			file = new File(fileLocation);
		} else {
			fileLocation = exportFileName;
		}

		// first check if file already exists.
		if (file.exists()) {
			// Refuses to overwrite an existing export file with CTGKM0571E. Unlike the CSR path,
			// no empty file is created here; writing is left to the service.
			throw new KLMException("CTGKM0571E", new Object[] { fileLocation });
		}

		this.certOpService.exportCertificate(null, fileLocation,
				exportCertFormat, certUUID);

		return fileLocation;
	}

		
	/**
	 * The operation destroyCertificate() is used to destroy the given
	 * certificate.
	 * 
	 * @param klmCert
	 */
	public void destroyCertificate(KLMCertificate klmCert)
			throws com.ibm.tklm.common.exception.KLMException {

		this.certOpService.destroyCertificate(null, klmCert);
	}

	/**
	 * The operation generateKey() is not supported.
	 * 
	 * @param appUsage
	 * @param keyGroupId
	 * @param alias
	 * @param keyStoreName
	 */
	public void generateKey(String appUsage, String keyGroupId,
			String alias, String keyStoreName) throws KLMException {
		// Throws an unchecked exception rather than KLMException; generateKeys covers key
		// creation.
		throw new UnsupportedOperationException();
	}

	/**
	 * The operation generateKeys() is used to generate multiple keys and add
	 * them to the keystore file.
	 * 
	 * @param appUsage
	 * @param keyGroupId
	 * @param aliasPrefix
	 * @param numOfKeys
	 * @param keyStoreName
	 */
	public KeyOpStatus generateKeys(String appUsage, String keyGroupId,
			String aliasPrefix, String numOfKeys, String keyStoreName)
			throws KLMException {

		// create store vobject and update it with keystore name.
		KLMKeyStore keyStore = new KLMKeyStore();
		keyStore.setKeyStoreName(keyStoreName);

		int numberOfKeys = 0;
        KeyOpStatus opStatus = null;

		// A null count takes the single-key path using aliasPrefix. Any other value must parse as
		// an int, or a KLMException with the parse message is thrown.
		if (numOfKeys == null) {
			opStatus = this.keyOpService.generateKey(null, appUsage,
					keyGroupId, aliasPrefix, keyStore);

		} else {
			try {

				numberOfKeys = Integer.valueOf(numOfKeys);

			} catch (NumberFormatException ex) {
				throw new KLMException(ex.getLocalizedMessage());
			}

			opStatus = this.keyOpService.generateKeys(null, appUsage,
					keyGroupId, aliasPrefix, numberOfKeys, keyStore);
		}
        return opStatus;
    }

	/**
	 * @param appUsage
	 * @param groupName
	 * @param aliasPrefix
	 * @param numOfKeys
	 * @param keyStoreName
	 * @throws KLMException
	 */
	public KeyGroupGenStatus generateKeyGroup(String appUsage,
			String groupName, String aliasPrefix, String numOfKeys,
			String keyStoreName) throws KLMException {

		int numberOfKeys = 0;
		KeyGroupGenStatus gstatus = null;

		// A null count returns null without calling the service, so callers must handle a null
		// status.
		if (numOfKeys == null) {
			return gstatus;
		}

		try {

			numberOfKeys = Integer.valueOf(numOfKeys);

		} catch (NumberFormatException ex) {
			throw new KLMException(ex.getLocalizedMessage());
		}

		gstatus = this.keyOpService.generateKeyGroup(null, appUsage, groupName,
				aliasPrefix, numberOfKeys, keyStoreName);

		return gstatus;
	}

	/**
	 * The operation destroyKey() is used to destroy keys.
	 * 
	 * @param key
	 */
	public void destroyKey(KLMKey key) throws KLMException {

		this.keyOpService.destroyKey(null, key);
	}

    /**
     * @param aliases Alias of key we're going to export
     * @param wrappingAlias Alias of the key that wraps the exported keys
     * @param keyStoreName Name of KeyStore that contains the key material
     * @param fileName Output file
     */
	public void exportSecretKey(final String aliases, final String wrappingAlias,
        final String keyStoreName, final String fileName) throws KLMException {

	KLMKeyStore keystore = new KLMKeyStore();
	keystore.setKeyStoreName(keyStoreName);
	this.keyOpService.exportSecretKey(null, aliases, wrappingAlias, keystore, fileName);
    }

    /**
     * @param alias
     * @param keyStoreName
     * @param fileName
     * @param password Password to use to protect the exported key
     */
	public void exportPrivateKey(final String alias, final String keyStoreName, final String fileName,
            final String password) throws KLMException {
        
        KLMKeyStore keystore = new KLMKeyStore();
		keystore.setKeyStoreName(keyStoreName);

		this.keyOpService.exportPrivateKey(null, alias, keystore, fileName, password);
    }

    /**
     * @param keyStoreName - Name of KeyStore to receive the key
     * @param wrappingAlias - Alias of the key that unwraps the imported keys
     * @param fileName - Name of file to import from
     * @param oldAlias - Alias in key store (may differ from one in secret key file)
     * @param newAlias - New alias for key on this server
     * @param usage - String describing usage or purpose for this key
     */
	public KeyOpStatus importSecretKey(final String keyStoreName, final String wrappingAlias, 
	        final String fileName, final String oldAlias, final String newAlias, final String usage) throws KLMException {
        
        KLMKeyStore keystore = new KLMKeyStore();
		keystore.setKeyStoreName(keyStoreName);

		return this.keyOpService.importSecretKey(null, keystore, wrappingAlias, fileName, oldAlias, newAlias, usage);
    }

    /**
     * @param keyStoreName - Name of KeyStore to receive the key
     * @param wrappingAlias - Alias of the key that unwraps the imported keys
     * @param fileName - Name of file to import from
     * @param usage - String describing usage or purpose for this key
     */
	public KeyOpStatus importSecretKey(final String keyStoreName, final String wrappingAlias, 
	        final String fileName, final String usage) throws KLMException {
        
        KLMKeyStore keystore = new KLMKeyStore();
		keystore.setKeyStoreName(keyStoreName);

		return this.keyOpService.importSecretKey(null, keystore, wrappingAlias, fileName, usage);
    }

	/**
	 * Import a private key from a file into the target keyStore.
	 * 
	 * @param keyStoreName
	 *            - Name of keyStore to receive new Key Cert entry.
	 * @param fileName
	 *            - File containing the Key Cert to be imported.
	 * @param keyPwd
	 *            - Protecting password for the Key Cert we are importing.
	 * @param newAlias
	 *            - Alias of the Key Cert to be imported.
	 * @param usage
	 *            - Usage for the imported key.
	 * @throws KLMException
	 */
	public void importPrivateKey(String keyStoreName, String fileName,
			String keyPwd, String newAlias, String usage) throws KLMException {

		// Update key store vobject.
		KLMKeyStore keystore = new KLMKeyStore();
		keystore.setKeyStoreName(keyStoreName);

		// keyPwd must not be null, because toCharArray runs before the service is called.
		this.keyOpService.importPrivateKey(null, keystore, fileName,
				keyPwd.toCharArray(), newAlias, usage);

	}


	/**
	 * The operation searchKey() is used to search a key with the given uuid.
	 * 
	 * @param UUID
	 */
	public KLMKey searchKey(String UUID) throws KLMException {

		return this.keyOpService.searchKey(null, UUID);
	}
	
	/**
	 * The operation searchKeys() is used to see keys matching key vobject.
	 * 
	 * @param keyTemplate
	 */
	public Collection searchKeys(KLMKey keyTemplate) throws KLMException {
    
        // An alias plus a store name with device type -1 switches to lookup by alias in that
        // store, carrying both the store name and uuid. Any other template goes to the general
        // search. keyTemplate must not be null.
        if (keyTemplate.getAlias() != null &&
            keyTemplate.getKeyStoreName() != null &&
            keyTemplate.getDeviceType() == -1) {

            KLMKeyStore keystore = new KLMKeyStore();
            keystore.setKeyStoreName(keyTemplate.getKeyStoreName());
            keystore.setKeyStoreUuid(keyTemplate.getKeyStoreUuid());

            return this.keyOpService.searchKeys(null, keyTemplate.getAlias(), keystore);
        }
    
		return this.keyOpService.searchKeys(null, keyTemplate);
	}

	/**
	 * The operation updateKey() is use to update key vobject with new
	 * attributes like group name.
	 * 
	 * @param UUID
	 * @param keyTemplate
	 */
	public void updateKey(String UUID, KLMKey keyTemplate) throws KLMException {

		this.keyOpService.updateKey(null, UUID, keyTemplate);
	}
	

	/**
	 * The operation getKeyCountInGroup() is used to get the group count.
	 * 
	 * @param groupUuid
	 * @param prefix
	 */
	public Integer getKeyCountInGroup(String groupUuid, String prefix)
			throws KLMException {

		return new Integer(this.keyOpService.getKeyCountInGroup(null,
				groupUuid, prefix));
	}
	
	/**
	 * The operation getKeyCountInStore() is used to get the keys count that's
	 * currently in store.
	 * 
	 * @param storeName
	 * @param keyType
	 * @param keyState
	 * @param prefix
	 */
	public Integer getKeyCountInStore(String storeName, String keyType,
			Integer keyState, String prefix) throws KLMException {

		// Passes a null device type; the overload below lets the caller choose one.
		return new Integer(this.keyOpService.getKeyCountInStore(null, storeName,
				keyType, keyState, prefix, null));
	}
    
    public Integer getKeyCountInStore(String storeName, String keyType,
                                      Integer keyState, String prefix, String deviceType)
      throws KLMException {

        return new Integer(this.keyOpService.getKeyCountInStore(
            null, storeName, keyType, keyState, prefix, deviceType));
    }


	/**
	 * The operation getKeysInGroup() is used to retrieve the keys that exist in
	 * a given group.
	 * 
	 * @param groupUuid
	 * @param prefix
	 * @param numOfKeys
	 */
	public List getKeysInGroup(String groupUuid, String prefix,
			String numOfKeys) throws KLMException {

		// The -1 start is never passed on, because the parse either succeeds or throws. A null
		// count also fails here, since Integer.valueOf rejects null with NumberFormatException.
		int numberOfKeys = -1;
		try {
			numberOfKeys = Integer.valueOf(numOfKeys);
		} catch (NumberFormatException ex) {
			throw new KLMException(ex.getLocalizedMessage());
		}
		return this.keyOpService.getKeysInGroup( null, groupUuid, prefix,
				numberOfKeys);
	}
	

	/**
	 * The operation getKeysInStore() is used to get the keys from keystore.
	 * 
	 * @param storeName
	 * @param keyType
	 * @param keyState
	 * @param prefix
	 * @param numOfKeys
	 */
    public List getKeysInStore(String storeName, String keyType,
        Integer keyState, String prefix, String numOfKeys) throws KLMException {

	// Same parse rule as getKeysInGroup; this overload sends a null device type.
	int numberOfKeys = -1;
	try {
	    numberOfKeys = Integer.valueOf(numOfKeys);
	} catch (NumberFormatException ex) {
	    throw new KLMException(ex.getLocalizedMessage());
	}
    return this.keyOpService.getKeysInStore(null, storeName, keyType, keyState, prefix, numberOfKeys,
		null);
    }
    
    public List getKeysInStore(String storeName, String keyType,
                               Integer keyState, String prefix, String numOfKeys,
                               String deviceType) throws KLMException {

        int numberOfKeys = -1;
        try {
            numberOfKeys = Integer.valueOf(numOfKeys);
        } catch (NumberFormatException ex) {
            throw new KLMException(ex.getLocalizedMessage());
        }

        return this.keyOpService.getKeysInStore(
            null, storeName, keyType, keyState, prefix, numberOfKeys, deviceType);
    }
    
    public List getToBeExpiredCertificates(Integer days, String owner, Integer notify)
    throws KLMException {
        String devType = null;
        // days must not be null because it is unboxed; this overload sends a null device type.
        return this.certOpService.getToBeExpiredCertificates(null, days.intValue(), owner, notify, devType);
    }
    
    public List getToBeExpiredCertificates(Integer days, String owner, Integer notify, 
                                           String deviceType)
    throws KLMException {
        return this.certOpService.getToBeExpiredCertificates(null, days.intValue(), owner, notify,
            deviceType);
    }

	public List getToBeExpiredCertificates(Integer days, String owner,
			Integer notify, String[] deviceTypes) throws KLMException {

		return this.certOpService.getToBeExpiredCertificates(null,
				days.intValue(), owner, notify, deviceTypes);
	}
    
    public Collection<KLMCertificate> searchCertificatesWithPrivateKey(KLMCertificate template)
    throws KLMException {
        
        // Same fixed offset and count as searchCertificates.
        int offset = 1;
        int count = 2000;
        
        return this.certOpService.searchCertificatesWithPrivateKey(null, template, offset, count);
    }


	public Collection<KLMCertificate> searchCertificatesByFilter (TklmSearchParameters searchParams)
	throws KLMException {
		return this.certOpService.searchByFilter(null, searchParams);
	}

	public int countDevicesReferencingKey (KLMKey keyTemplate) throws KLMException {
		return this.keyOpService.countDevicesReferencingKey(null, keyTemplate);
	}


	public int countDevicesReferencingCert (KLMCertificate certTemplate)
	        throws KLMException {
	    return this.certOpService.countDevicesReferencingCert(null, certTemplate);
	}

	public void createKeyStoreEntryMetaData(String alias, String entryType, String keyStoreName,
	        String usage) throws KLMException {
	    this.certOpService.createKeyStoreEntryMetaData(alias, entryType, keyStoreName, usage);

	}
	
	public String addPendingClientCert(KLMClientCertificate clientCertTemplate) throws KLMException {
	    return this.certOpService.addPendingClientCert(null, clientCertTemplate);
	}
	
	public void releaseKeys() throws KLMException {
	    this.keyOpService.releaseKeys(null);
	}

	public KLMKey[] getKeyMaterialByAlias(String alias, String keyType)
	        throws KLMException {
	    
	    ObjectType.ObjectTypes keyObjType = ObjectType.ObjectTypes.SYMMETRIC_KEY;
	    
	    // Matching is exact and case-sensitive; any value other than PRIVATE or PUBLIC, including
	    // lower case, falls back to symmetric. A null keyType throws NullPointerException.
	    if (keyType.equals("PRIVATE")) {
	        keyObjType = ObjectType.ObjectTypes.PRIVATE_KEY;
	        
	    } else if (keyType.equals("PUBLIC")) {
	        keyObjType = ObjectType.ObjectTypes.PUBLIC_KEY;
	        
	    } else if (keyType.equals("SYMMETRIC")) {
	        keyObjType = ObjectType.ObjectTypes.SYMMETRIC_KEY;
	    }
	    
	    // Goes straight to the data store instead of the key operation service.
	    return APIUtil.getDataStore().getKeyMaterialByAlias(alias, keyObjType);
	}
	
	public KLMCertificate getCertificateMaterialByAlias(String alias)
	        throws KLMException {
	    return APIUtil.getDataStore().getCertificateMaterialByAlias(alias);
	}
}
