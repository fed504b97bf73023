/*
 * Builds PKCS#10 certificate requests for an end entity. The static newCertRequest methods create
 * a CertRequestImpl. Its constructor passes the parameters through PkEe's setters, which check key
 * size and signature algorithm against the key type already set. When getPKCS10CertReq is called,
 * PkEe.getAttrs creates a key pair if none was supplied and fills a PkAttrs set with subject,
 * validity, key and extensions. The request method then copies the subject, key and extensions out
 * of that set, signs them with the private key and returns the DER encoding. The same PkEe also
 * loads a keystore and writes a key entry to it, in that order.
 */
package com.ibm.tklm.server.api.spi.impl.certclient.util;

import com.ibm.security.certclient.PkEeCertReqTransaction;
import com.ibm.security.certclient.PkEeFactory;
import com.ibm.security.certclient.base.PkAttrs;
import com.ibm.security.certclient.base.PkConstants;
import com.ibm.security.certclient.base.PkException;
import com.ibm.security.certclient.base.PkNLSConstants;
import com.ibm.security.certclient.base.PkRejectionException;
import com.ibm.security.certclient.util.PkCASetUp;
import com.ibm.security.certclient.util.PkNormalize;
import com.ibm.security.certclient.util.PkString;
import com.ibm.security.pkcs10.CertificationRequest;
import com.ibm.security.pkcs10.CertificationRequestInfo;
import com.ibm.security.pkcsutil.PKCSAttribute;
import com.ibm.security.pkcsutil.PKCSAttributes;
import com.ibm.security.pkcsutil.PKCSException;
import com.ibm.security.pkcsutil.PKCSOID;
import com.ibm.security.util.DerOutputStream;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.AlgorithmId;
import com.ibm.security.x509.CertificateExtensions;
import com.ibm.security.x509.DNSName;
import com.ibm.security.x509.ExtKeyUsageExtension;
import com.ibm.security.x509.GeneralName;
import com.ibm.security.x509.GeneralNames;
import com.ibm.security.x509.IPAddressName;
import com.ibm.security.x509.KeyIdentifier;
import com.ibm.security.x509.KeyUsageExtension;
import com.ibm.security.x509.PKIXExtensions;
import com.ibm.security.x509.RFC822Name;
import com.ibm.security.x509.SubjectAlternativeNameExtension;
import com.ibm.security.x509.SubjectKeyIdentifierExtension;
import com.ibm.security.x509.URIName;
import com.ibm.security.x509.X500Name;
import com.ibm.security.x509.X509Key;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.server.api.spi.impl.Crypto;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

/**
 * This class creates a new Certificate Request ready for export.
 * 
 */
 public final class PkEeCertReqFactory
    extends PkEeFactory
{
  /**
   * The constructor always throws, so the class is only used through its static methods.
   */
  private PkEeCertReqFactory ()
  {
    throw new UnsupportedOperationException();
  }
  
  /**
   * No key pair is given here, so one is generated from keyType and keySize each time the request
   * is built. The constructor rejects the call when subject and dn are both null or empty.
   */
  public static PkEeCertReqTransaction newCertRequest(int keySize, String subject, int numValidDays,
      String keyType, String signatureAlgorithm, boolean useShortSubjectKId, 
      List<String> subjectAltNames,
      List<String>kUsage, List<String>extkUsage, String iaFile, String revoPwd,
      String dn) throws PkException
  {
    return new CertRequestImpl(keySize, 
            subject, numValidDays, keyType, 
            signatureAlgorithm,
            useShortSubjectKId, subjectAltNames, 
            kUsage, extkUsage, iaFile, revoPwd, dn);
  }

  /**
   * The supplied key pair is used as is. A null pair leaves the keys unset, which makes the
   * request path generate one as in the other overload. This constructor does not replace null
   * subject or dn with empty strings, so a missing name is caught only later, in
   * initialCertRequest.
   */
  public static PkEeCertReqTransaction newCertRequest(int keySize, 
      String subject,
      int numValidDays,
      String keyType,
      String signatureAlgorithm,
      boolean useShortSubjectKId, 
      List<String> subjectAltNames,
      List<String>kUsage, List<String>extkUsage,
      String iaFile, String revoPwd,
      String dn, 
      KeyPair keyPair) throws PkException
  {
    return new CertRequestImpl(keySize, 
        subject, 
        numValidDays, 
        keyType, 
        signatureAlgorithm,
        useShortSubjectKId, 
        subjectAltNames, 
        kUsage, extkUsage,
        iaFile,
        revoPwd,
        dn, 
        keyPair);
  }
  
  
  /**
   * Holds every request parameter and turns them into a PkAttrs set. setKeySize and
   * setSignatureAlgorithm validate against keyType, so setKeyType must run before them. When
   * keyType is null or unknown, those two setters accept any value.
   */
  static final class PkEe
    implements PkConstants
  {
    private String subject;
    private String refNumber;
    private String passPhrase;
    private String iafile;
    private String revoPwd;
    /**
     * Filled by setCaDn, with PkEeFactory.getCaDn() as the fallback. It is separate from ca_Dn,
     * which is the value getAttrs uses as the subject suffix.
     */
    private String CaDn;
    private int caPort;
    /**
     * Set by setCa_Dn, read back by getAttrs through getCa_Dn, and passed as values[1] to
     * initialCertRequest.
     */
    private String ca_Dn;
    /**
     * Created by keyStore() and then used by storeEntry, so keyStore must run first or storeEntry
     * has no store to write to.
     */
    private java.security.KeyStore kstore;
    
    private int keySize;
    private int numValidDays;
    private String keyType;
    private String signatureAlgorithm;
    private boolean iskIdShortForm;
    /**
     * setKeyUsage appends to this list without removing duplicates, while addKeyUsage skips
     * entries that are already present.
     */
    private ArrayList<String> keyUsage = new ArrayList<String>(10);
    private ArrayList<String> extKeyUsage = new ArrayList<String>(10);
    /**
     * getAttrs turns this list into a positional array: 0 is email, 1 is DNS, 2 is URI, 3 is IP
     * address.
     */
    private ArrayList<String> subjectAltNames = new ArrayList<String>(5);
  
    private Exception runException = null;
    private boolean runFailed = false;
  
    /**
     * Only setKeyPair fills this field. A pair generated in getAttrs sets pubKey and priKey but
     * leaves this field null.
     */
    private KeyPair keyPair = null;
  
    private PrivateKey priKey = null;
    private PublicKey pubKey = null;
    private PkAttrs attributes = null;
    private X509Certificate signedCert = null;
    private X509Certificate[] certificateChain = null;
 
    private static final String RSA_KEY_TYPE = "RSA"; 
    private static final String DSA_KEY_TYPE = "DSA";
    private static final String EC_KEY_TYPE = "EC";
    
    /**
     * The provider name used by getAttrs for KeyPairGenerator.getInstance.
     */
    private static final String DEFAULT_PROVIDER = Crypto.getStaticProviderName(); 
    private static KMSDebug debug = KMSDebug.getInstance();
    /**
     * Object.toString gives the class name plus a hash code, which is used here as the trace tag
     * for this instance.
     */
    private final String className = this.toString();
 
    protected PkEe()
    {
      if (debug != null) debug.trace("klmapi", className.toString(), "PkEe", "Started End-Entity");
    }
  
    protected boolean getRunFailed () { return runFailed; }
    protected Exception getRunException () { return runException; }
  
    /**
     * Sets the Subject name for the certificate request
     * Must be valid X500 format
     * @param subject
     */
    protected void setSubject (String subject) throws PkException
    {
      this.subject = subject;
    }
    /**
     * Sets the revocation password
     */
    
    protected void setRevoPwd(String revoPwd) 
    {
      this.revoPwd = revoPwd;
    }
    
    /**
     * Sets the reference number for the request.
     * @param refNumber
     */
    protected void setrefNumber (String refNumber)
    {
      this.refNumber = refNumber;
    }
    
    /**
     * Sets the authentication code for the request.
     * @param passPhrase The authentication code
     */
    protected void setpassPhrase (String passPhrase)
    {
      this.passPhrase = passPhrase;
    }
    /**
     * This function sets the filename from where to obtain the reference number and
     * authentication code.
     * @param iafile file holding the reference number and authentication code
     */
    protected void setIafile (String iafile) throws PkException
    {
      this.iafile = iafile;
    }
    /**
     * This function sets the Certificate Authority Name.
     * @param ca_Dn Certificate Authority Name
     */
    protected void setCa_Dn (String ca_Dn)
    {
      // A null or empty value falls back to getCA_DN() from the parent factory.
      if (ca_Dn == null || ca_Dn.length() == 0) 
        this.ca_Dn = getCA_DN(); 
      else 
        this.ca_Dn = ca_Dn;
    } 
    
    protected void setCaDn (String CaDn)
    {
      if (CaDn == null || CaDn.length() == 0) 
        this.CaDn = PkEeFactory.getCaDn(); 
      else 
        this.CaDn = CaDn;
    } 
    
    protected void setCaPort (int caPort)
    {
      // Zero means "use the factory's static caPort". Both constructors pass that same static
      // value.
      if (caPort == 0) 
        this.caPort = PkEeCertReqFactory.caPort; 
      else 
        this.caPort = caPort;
    } 
    /**
     * This function sets the Certificate keysize, checked against the key type
     * @param keySize key size in bits
     */
    protected void setKeySize(int keySize) throws PkException
    {
      // The checks depend on keyType, compared without regard to case. For example, DSA 3072 is
      // rejected, EC 521 is accepted (the P-521 curve size) while EC 512 is rejected, and RSA
      // accepts any size of 512 or more, such as 4096.
      if("DSA".equalsIgnoreCase(keyType)){
        if (keySize != 512 && keySize != 1024 && keySize != 2048)
          throw new PkRejectionException (PkNLSConstants.INVALID_KEY_SIZE + keySize);        
      }
      else if("EC".equalsIgnoreCase(keyType)){
        if (keySize != 192 && keySize != 224 && keySize != 256 && keySize != 384 && keySize != 521)
          throw new PkRejectionException (PkNLSConstants.INVALID_KEY_SIZE + keySize);
      }
      else if("RSA".equalsIgnoreCase(keyType)){
        if (keySize < 512)
          throw new PkRejectionException (PkNLSConstants.INVALID_KEY_SIZE + keySize);
      }
      
      this.keySize = keySize;
    }
  
    /**
     * This function sets the number of days for the certificates validity period
     * @param numValidDays
     */
    protected void setValidity (int numValidDays) throws PkException
    {
      // Zero or negative day counts are rejected, so validity is always at least one day.
      if (numValidDays <= 0) throw new PkRejectionException (PkNLSConstants.CERT_BAD_CERT_VALIDITY + numValidDays);
      this.numValidDays = numValidDays;
    }
  
    /**
     * This function sets the key type of "RSA", "DSA" or "EC"
     * @param keyType
     */
    protected void setKeyType (String keyType)
    {
      this.keyType = keyType;
    }
    
    /**
     * This function sets the signing algorithm in cleartext format
     * e.g. SHA1withRSA
     * @param signatureAlgorithm
     */
    protected void setSignatureAlgorithm (String signatureAlgorithm) throws PkException
    {
      // The key type match ignores case, but indexOf is case-sensitive. So "SHA256withRSA" passes
      // for RSA while "sha256withrsa" is rejected. "SHA256withECDSA" contains both "EC" and "DSA",
      // so it passes both the EC and the DSA checks. A null algorithm with a known keyType throws
      // a NullPointerException here.
      boolean ex=false;
      if("RSA".equalsIgnoreCase(keyType)){
        if (signatureAlgorithm.indexOf("RSA") < 0) ex=true;
      }
      else if("DSA".equalsIgnoreCase(keyType)){
        if (signatureAlgorithm.indexOf("DSA") < 0) ex=true;
      }
      else if("EC".equalsIgnoreCase(keyType)){
        if (signatureAlgorithm.indexOf("EC") < 0) ex=true;
      }
      if (ex)
        throw new PkRejectionException (PkNLSConstants.INCORRECT_SIGNATURE_ALGORITHM + signatureAlgorithm);
  
      this.signatureAlgorithm = signatureAlgorithm;
    }
  
    protected void setkIdform (boolean useShortSubjectKId)
    {
      iskIdShortForm = useShortSubjectKId;
    }
  
    protected void setKeyUsage(List<String> kUsage)
    {
      // Null or empty input leaves the list unchanged, and other input is appended as given.
      if (kUsage != null && kUsage.size() > 0)
      {
        keyUsage.addAll(kUsage);
      }
    }
    protected void setKeyPair(KeyPair pair)
    {
      // A null pair is ignored, so pubKey and priKey stay null and getAttrs will generate keys.
      if (pair != null)
      {
        keyPair = pair;
        pubKey = pair.getPublic();
        priKey = pair.getPrivate();
      }
    }
    
    protected void addKeyUsage(List<String> newUsage)
    {
      if (newUsage != null && newUsage.size() > 0)
      {
        for (String nextString : newUsage)
        {
          // Entries are compared with equals, so "digital_signature" and "Digital_Signature" are
          // both kept, even though setKeyUsageExt later treats them alike.
          if (!keyUsage.contains(nextString)) keyUsage.add(nextString);
        }
      }
    }
    
    protected void setExtKeyUsage(List<String> kUsage)
    {
      if (kUsage != null && kUsage.size() > 0)
      {
        extKeyUsage.addAll(kUsage);
      }
    }
    
    protected void addExtKeyUsage(List<String> newExtKUsage)
    {
      if (newExtKUsage != null && newExtKUsage.size() > 0)
      {
        for (String newString : newExtKUsage)
        {
          if (!extKeyUsage.contains(newString)) extKeyUsage.add(newString);
        }
      }
    }
  
    protected void setSubjectAltNames(List<String> subjectAltName)
    {
      if (subjectAltName != null && subjectAltName.size() > 0)
      {
        // The list is copied, so later changes to the caller's list do not reach this object. Null
        // or empty input keeps the current list.
        subjectAltNames = new ArrayList<String>(subjectAltName);
      }
    }
    
    protected void setSubjectAltNamesClear(List<String> subjectAltName)
    {
      if (subjectAltName != null && subjectAltName.size() > 0)
      {
        subjectAltNames = new ArrayList<String>(subjectAltName);
      }
      else
      {
        // Unlike setSubjectAltNames, null or empty input here clears every alternative name.
        subjectAltNames = new ArrayList<String>(4);
      }
    }

    protected String getKeyType ()
    {
      return keyType;
    }
    
    protected String getSignatureAlgorithm ()
    {
      return signatureAlgorithm;
    }
    
    protected KeyPair getKeyPair ()
    {
      return keyPair;
    }
  
    protected PublicKey getPubKey ()
    {
      return pubKey;
    }
  
    protected PrivateKey getPriKey ()
    {
      return priKey;
    }
  
    protected X509Certificate getSignedCert ()
    {
      return signedCert;
    }
  
    protected X509Certificate[] getCertificateChain () { return certificateChain; }
  
    protected PkAttrs getAttributes ()
      throws PkRejectionException
    {
      // The attributes are rebuilt on each call. notBefore is re-read from the clock, and when no
      // key pair was supplied a new pair is generated and replaces pubKey and priKey.
      attributes = getAttrs();
      return attributes;
    }
    
    protected String getCa_Dn()
    {
      return ca_Dn;
    }
  
    protected int getCaPort()
    {
      return caPort;
    }
  
    protected String getCaDn()
    {
      return CaDn;
    }
  

    
    /**
     * The private key is stored with a one-element chain holding signedCert. The whole keystore is
     * then written to the factory's keystore file under the factory's keystore password. Any
     * failure is reported as EE_INVALID_CONFIG_KEYSTORE.
     */
    protected void storeEntry(String alias, String pwd)
        throws PkException
    {
      FileOutputStream file;
      try
      {
        X509Certificate[] chain = {signedCert};
        // kstore must already be loaded by keyStore(). A null pwd fails here and is reported
        // through the catch below.
        kstore.setKeyEntry(alias, this.priKey, pwd.toCharArray(), chain);
  
        file = new FileOutputStream(PkEeCertReqFactory.keystoreFilename);
        file = new FileOutputStream(PkEeCertReqFactory.keystoreFilename);
        kstore.store(file, PkEeCertReqFactory.keystorePwd);
        file.close();
      }
      catch (Exception ex)
      {
        if (debug != null) debug.trace("klmapi", className, "storeEntry", ex);
        throw new PkException(PkNLSConstants.EE_INVALID_CONFIG_KEYSTORE, ex);
      }
    }
  
    protected PkAttrs getAttrs() throws PkRejectionException
    {
      String subject = this.subject;
      String domain = getCa_Dn();
      String refNumber = this.refNumber;
      String passPhrase = this.passPhrase;
  
      // notbefore date is based on when the cert request is generated.
      String notBefore = new Long(new Date().getTime()).toString();
      // Convert validity days to milliseconds.
      long tmp1 = numValidDays * 24L * 60L * 60L * 1000L;
      // Certificate validity period in milliseconds.
      String issuedCertValidity = new Long(tmp1).toString();
  
      // The 24L factor makes the day-to-millisecond product long. For example, 30 days gives
      // 2,592,000,000 ms, which exceeds the int maximum of 2,147,483,647, and 365 days gives
      // 31,536,000,000 ms.
      if (debug != null) debug.trace("klmapi", className, "makeCertReq", "issuedCertValidity :" + issuedCertValidity);
  
      PkAttrs attrs = new PkAttrs();
      
      Key keyPair[] = null;
      // keyType must be a KeyPairGenerator algorithm name the default provider knows, such as
      // "RSA", "DSA" or "EC". keySize is passed straight to initialize, and any failure becomes
      // KEY_PAIR_CREATION_FAILED.
      if (this.keyPair == null) {
        if (debug != null) debug.trace("klmapi", className, "getAttrs", "keyPair is null");
        try {
          KeyPair kp = null;
          KeyPairGenerator kpg = KeyPairGenerator.getInstance(keyType,DEFAULT_PROVIDER);
          kpg.initialize(keySize);
          kp = kpg.generateKeyPair();
          KeyFactory.getInstance(keyType,DEFAULT_PROVIDER);
          pubKey = kp.getPublic();
          priKey = kp.getPrivate();
        } catch (Exception e) {
          if (debug != null) debug.trace("klmapi", className, "getAttrs", e);
          throw new PkRejectionException (PkNLSConstants.KEY_PAIR_CREATION_FAILED, e);
        }

      } 
  
      // The positions form a contract with initialCertRequest: 0 subject prefix, 1 domain, 2
      // version "3", 3 reference number, 4 pass phrase, 5 notBefore in epoch ms, 6 validity length
      // in ms. Positions 3 and 4 may be null.
      String values[] = {subject, domain, "3", refNumber, passPhrase, notBefore, issuedCertValidity };
  
      try
      {
        String[] san = null;
        String[] ku = null;
        String[] xku = null;
        // An empty list becomes a null array instead of a zero-length one. initialCertRequest and
        // createSubjectAltName treat null as "not given" and would index a zero-length array
        // without checking.
        subjectAltNames.trimToSize();
        keyUsage.trimToSize();
        extKeyUsage.trimToSize();
        
        if (subjectAltNames.size() > 0) san = subjectAltNames.toArray(new String[0]);
        if (keyUsage.size() > 0) ku = keyUsage.toArray(new String[0]);
        if (extKeyUsage.size() > 0) xku = extKeyUsage.toArray(new String[0]);

        attrs = initialCertRequest(values, san, ku, xku, 
          pubKey, priKey, signatureAlgorithm);
  
        SubjectKeyIdentifierExtension ski = null;
        byte[] kIDTmp = null;
       
        // The subject key identifier is computed from the public key in use, long or short form
        // according to iskIdShortForm. It is stored at level 3, and getPKCS10CertReq later copies
        // it into the request.
        kIDTmp = PkCASetUp.computeKID(pubKey, iskIdShortForm);
        
        ski = new SubjectKeyIdentifierExtension(kIDTmp);
        attrs.repOrAdd("x509.info.extensions.SubjectKeyIdentifier", 3, ski);
  
        return attrs;
      }
      catch (Exception e)
      {
        // Rejections from initialCertRequest and all other failures are rewrapped here as
        // CREATE_CERTREQ_FAILED, with the original kept as the cause.
        if (debug != null) debug.trace("klmapi", className, "getAttrs", e);
        throw new PkRejectionException (PkNLSConstants.CREATE_CERTREQ_FAILED, e);
      }
      
    }

    protected void keyStore(String keyStoreType, String fileName, char[] keyStorePwd)
        throws PkException
    {
      FileInputStream inp = null;
      kstore = null;
      // A null password is rejected before any store is created. The same password both opens an
      // existing file and protects a new one.
      if (keyStorePwd == null)
      {
        if (debug != null) debug.trace("klmapi", className, "keyStore", "password cannot be null");
        throw new PkException(PkNLSConstants.EE_INVALID_CONFIG_KEYSTORE);
      }
      try
      {
        // The keystore type is looked up at the provider returned by PkEeFactory.getProvider().
        kstore = KeyStore.getInstance(keyStoreType, PkEeFactory.getProvider());
  
        try
        {
          inp = new FileInputStream(fileName);
          kstore.load(inp, keyStorePwd);
          inp.close();
        }
        catch (FileNotFoundException e)
        {
          // keystore doesn't exist, make one using the password.
          kstore.load(null, keyStorePwd);
          FileOutputStream file;
          file = new FileOutputStream(fileName);
          kstore.store(file, keyStorePwd);
          file.close();
        }
      }
      catch (GeneralSecurityException e)
      {
        if (debug != null) debug.trace("klmapi", className, "keyStore", e);
        throw new PkException(e);
      }
      catch (IOException ioe)
      {
        if (debug != null) debug.trace("klmapi", className, "keyStore", ioe);
        throw new PkException(ioe);
      }
      catch (Exception e)
      {
        if (debug != null) debug.trace("klmapi", className, "keyStore", e);
        throw new PkException(e);
      }
  
    }
  
    /**
     * The file must exist and hold the reference number on its first line and the authentication
     * code on its second. A file with fewer than two lines makes new String(null) throw, which is
     * reported with the file name.
     */
    private void readIAFile() throws PkException
    {
      String fileName = iafile;
      if (fileName == null)
      {
        if (debug != null) debug.trace("klmapi", className, "readIAFile", "iafile cannot be null");
        throw new PkException(PkNLSConstants.IA_FILE_FORMAT_FAILURE);
      }
      File tstFile;
      try
      {
        tstFile = new File(fileName);
      }
      catch (NullPointerException npe)
      {
        if (debug != null) debug.trace("klmapi", className, "readIAFile", npe);
        throw new PkException("", npe);
      }
  
      if (tstFile.exists())
      {
        try
        {
          if (debug != null) debug.trace("klmapi", className, "makeCertReq", "file found now processing");
  
          BufferedReader myRdr = new BufferedReader(new FileReader(fileName));
          // first line contains the reference number
          // second line contains the authentication code
          String lineData = myRdr.readLine();
          refNumber = new String(lineData);
          // now, read next line for "authentication code".
          passPhrase = new String(myRdr.readLine());
          myRdr.close();
        }
        catch (Exception e)
        {
          if (debug != null) debug.trace("klmapi", className, "readIAFile:" + fileName, e);
          throw new PkException("" + fileName, e);
        }
      }
      else
      {
        if (debug != null) debug.trace("klmapi", className, "readIAFile", PkNLSConstants.IA_FILE_FORMAT_FAILURE);
        throw new PkException(PkNLSConstants.IA_FILE_FORMAT_FAILURE);
      }
    }
    
    /**
     * Checks the positional values array, builds the subject name from prefix and domain, and
     * fills a PkAttrs set with version, algorithm, validity, subject, public key, optional sender
     * key identifier and password, recipient name, and optional key usage, extended key usage and
     * alternative-name extensions.
     */
    public PkAttrs    initialCertRequest(String values[], String[] subjectAltNames,
        String[] kUsage, String[] extkUsage,
      PublicKey pubKey, PrivateKey privateKey, String signatureAlgorithm) throws Exception
    { 

      if (values == null || values.length < 7)
      {
        throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_ARRAY_SIZE_WRONG);
      }
      // Every position is traced except 4, the pass phrase, which is masked.
      if (debug != null) {
        for (int o = 0; o < values.length; o++) {
          // the pass phrase at index 4 is not traced
          debug.trace("klmapi", className, "initialCertRequest", "Processing "+(o == 4 ? "********" : values[o]));
        }
      }
      // Only the case where both are null is rejected here, and it is reported as index 0. When
      // just one is null, it falls through to the subject assembly below.
      if (values[0] == null && values[1] == null) 
      {
        if (values[0] == null)             
          throw new PkRejectionException("0 "+PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
        if (values[1] == null)          
          throw new PkRejectionException("1 "+PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
      }

      for(int i=2; i < values.length; i++)
      {
        // Positions 3 and 4 may be null. Any other null, such as a missing notBefore at 5, is
        // rejected with its index.
        if ((values[i]) == null && (i != 3 && i != 4))
        {
          throw new PkRejectionException(""+i+" "+PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
        }
      }

      if (pubKey == null)
      { 
        throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
      }
      if (kUsage != null) {
        for (int i = 0; i < kUsage.length; i++){
          if (debug != null) {
            debug.trace("klmapi", className, "initialCertRequest", "Processing "+kUsage[i]);
          }
        }
      }
      if (extkUsage != null) {
        if (debug != null) {
          for (int i = 0; i < extkUsage.length; i++) {
            debug.trace("klmapi", className, "initialCertRequest", "Processing "+extkUsage[i]);
          }
        }
      }
      // RSA or not decides which key usage bits keyUsageWrong allows.
      boolean isRSAKeyType = (pubKey instanceof RSAPublicKey);

      // The public key must be the library's X509Key type. Any other implementation throws a
      // ClassCastException, which getAttrs wraps as CREATE_CERTREQ_FAILED.
      X509Key publicKey = (X509Key)pubKey;

      PkNormalize normalizer = new PkNormalize ();
      String domain = normalizer.normalize (values[1]);

      String subject = null;
      boolean haveSubjectDNPrefix = true,
              haveSubjectDNSuffix = true;
      
      if (domain == null || domain.length() == 0) haveSubjectDNSuffix = false;
      if (values[0] == null || values[0].length() == 0) haveSubjectDNPrefix = false;
      // Example: prefix "CN=host1" and domain "O=Org, C=US" give "CN=host1, O=Org, C=US". With
      // only one of them present, that one is the whole subject, and with neither the request is
      // rejected.
      if (haveSubjectDNPrefix && haveSubjectDNSuffix)
        subject = values[0] + ", " + domain;
      else if (haveSubjectDNPrefix && !haveSubjectDNSuffix)
        subject = values[0];
      else if (!haveSubjectDNPrefix && haveSubjectDNSuffix)
        subject = domain;
      else
        throw new PkException(PkNLSConstants.INVALID_SUBJECT_NAME);
      
      Integer version;
      // A non-numeric string throws NumberFormatException. Any number other than 3 is rejected.
      version = new Integer(values[2]);
      if (version.intValue() != 3)
      {
        throw new PkRejectionException(PkNLSConstants.X509_CERT_VERSION_MUST_BE3);
      }
      else
      {
        version = PkConstants.CERT_VERSION_3;
      }

      PkAttrs attrs = new PkAttrs();
      // Level 3 is used for the x509.info fields and extensions. Levels 2 and 1 are used for the
      // operational entries below.
      int approved = 3;

      // Extended key usage is added only inside this block, so extended usages given without any
      // key usage are not put into the request.
      if (kUsage != null && kUsage.length > 0)
      {    
        KeyUsageExtension keyUsage = setKeyUsageExt(kUsage);
        // For non-RSA keys the trace names the allowed usages. The rejection is the same for both
        // key types.
        if (keyUsageWrong(isRSAKeyType, keyUsage))
        {
          if (!isRSAKeyType)
          {
            if (debug != null) debug.trace("klmapi", className, "initialCertRequest", "Key usage for DSA should be digitalSignature or nonRepudiation");
          }
          throw new PkRejectionException(PkNLSConstants.CERT_BAD_KEY_USAGE);
        }
        ExtKeyUsageExtension kuext = null;
        if (extkUsage != null) kuext = setextKeyUsageExt(extkUsage);
        
        attrs.add("x509.info.extensions.KeyUsage", approved, keyUsage);
        if (kuext != null) attrs.add("x509.info.extensions.ExtKeyUsage", approved, kuext);
      }
      
      attrs.add("x509.info.version", approved, version);
      attrs.add("cert.oper.CMP_VERSION", 1, PkConstants.BIG_ONE);
    
      attrs.add("x509.info.algorithmID", approved,
          AlgorithmId.get(signatureAlgorithm));
      attrs.add("x509.info.algorithmName", 2,
          signatureAlgorithm);
    
      attrs.add("cert.oper.PROVIDER", 2, 
          PkEeFactory.getProvider());

      // notbefore date passed in
      long notBefore;
      // Example: notBefore 1,000,000,000,000 ms plus a validity of 31,536,000,000 ms (365 days)
      // gives notAfter 1,031,536,000,000 ms.
      notBefore = new Long(values[5]).longValue();
      Date dtNotBefore = new Date(notBefore);
      attrs.add("x509.info.validity.notBefore", approved, dtNotBefore);

      // Calculate the notAfter time based on notBefore time + validity period
      Date dt = new Date();
      dt.setTime(dtNotBefore.getTime());
      // notAfter date calculated.
      long notAfter;
      notAfter = new Long(values[6]).longValue();
      notAfter += dt.getTime();
      dt.setTime(notAfter);
      if (debug != null) debug.trace("klmapi", className, "initialCertRequest", "notAfter "+dt);
      attrs.add("x509.info.validity.notAfter", approved, dt);
      attrs.add("x509.info.subject", approved, new X500Name(subject));
      attrs.add("x509.info.key", approved, publicKey);
    
      if (values[3] != null)
      {
        // the reference number
        attrs.add("cert.oper.SenderKeyIdentifier", 2,new KeyIdentifier(values[3].getBytes()));
      }
      if (values[4] != null)
      {
        // the password
        attrs.add("x509.info.init_pwd", 2, values[4]);
      }
      // The recipient is the normalized domain, which is the same value used as the subject
      // suffix.
      attrs.add("cert.oper.RECIPIENT_DN", 2, 
                new GeneralName(new X500Name(domain)));
      
      // Returns null when no alternative name is present, so the extension is added only when at
      // least one name exists.
      SubjectAlternativeNameExtension sub = createSubjectAltName(subjectAltNames);
      if (sub != null) attrs.add("x509.info.extensions.SubjectAlternativeName", approved, sub);
    
      if (debug != null) debug.trace("klmapi", className, "initialCertRequest", "process complete attrs "+ attrs);

      return attrs;
    }
    
    /**
     * Names are matched without regard to case, and the loop stops at the first null element. Any
     * unrecognized name, including the certificate and CRL signing usages, rejects the whole
     * request.
     */
    private KeyUsageExtension setKeyUsageExt(String[] kUsage)
        throws IOException, PkRejectionException
    {
      KeyUsageExtension keyUsage = new KeyUsageExtension();
      for (int index = 0; index < kUsage.length && kUsage[index] != null;index++){
        if(kUsage[index].equalsIgnoreCase("digital_signature"))
          keyUsage.set("digital_signature", Boolean.TRUE);
        else if(kUsage[index].equalsIgnoreCase("data_encipherment"))
          keyUsage.set("data_encipherment", Boolean.TRUE);
        else if(kUsage[index].equalsIgnoreCase("encipher_only"))
          keyUsage.set("encipher_only", Boolean.TRUE);
        else if(kUsage[index].equalsIgnoreCase("decipher_only"))
          keyUsage.set("decipher_only", Boolean.TRUE);
        else if(kUsage[index].equalsIgnoreCase("non_repudiation"))
          keyUsage.set("non_repudiation", Boolean.TRUE);
        else if(kUsage[index].equalsIgnoreCase("key_encipherment"))
          keyUsage.set("key_encipherment", Boolean.TRUE);
        else if(kUsage[index].equalsIgnoreCase("key_agreement"))
          keyUsage.set("key_agreement", Boolean.TRUE);
        else 
        {
          if (debug != null) debug.trace("klmapi", className, "setKeyUsageExt", "Key usage "+kUsage[index]+" is not valid");
          throw (new PkRejectionException(PkNLSConstants.CERT_BAD_KEY_USAGE));
        }
      } 
      return keyUsage;    
    }
    private ExtKeyUsageExtension setextKeyUsageExt(String[] extkUsage)
        throws IOException, PkRejectionException
    {
      ExtKeyUsageExtension extkeyUsage = null;
      Vector<ObjectIdentifier> v = new Vector<ObjectIdentifier>();
    
      // Each loop pass appends exactly one element, so index always equals v.size() and
      // v.add(index, ...) simply appends in input order. Duplicates are kept, and the loop stops
      // at the first null element.
      for (int index = 0; index < extkUsage.length && extkUsage[index] != null;index++){
        if(extkUsage[index].equalsIgnoreCase("ServerAuth_Id")){
          v.add(index, PKIXExtensions.ServerAuth_Id);
        }
        else if(extkUsage[index].equalsIgnoreCase("ClientAuth_Id")){
          v.add(index, PKIXExtensions.ClientAuth_Id);
        }
        else if(extkUsage[index].equalsIgnoreCase("CodeSigning_Id")){
          v.add(index, PKIXExtensions.CodeSigning_Id);
        }
        else if(extkUsage[index].equalsIgnoreCase("EmailProtection_Id")){
          v.add(index, PKIXExtensions.EmailProtection_Id);
        }
        else if(extkUsage[index].equalsIgnoreCase("IPSecEndSystem_Id")){
          v.add(index, PKIXExtensions.IPSecEndSystem_Id);
        }
        else if(extkUsage[index].equalsIgnoreCase("IPSecTunnel_Id")){
          v.add(index, PKIXExtensions.IPSecTunnel_Id);
        }
        else if(extkUsage[index].equalsIgnoreCase("IPSecUser_Id")){
          v.add(index, PKIXExtensions.IPSecUser_Id);
        }
        else if(extkUsage[index].equalsIgnoreCase("TimeStamping_Id")){
          v.add(index, PKIXExtensions.TimeStamping_Id);
        }
        else{
          if (debug != null) debug.trace("klmapi", className, "extsetKeyUsageExt", "Key usage "+extkUsage[index]+" is not valid");
          throw (new PkRejectionException(PkNLSConstants.CERT_BAD_KEY_USAGE));
        }
      } 
      // If there are no usable names, null is returned and the caller adds no extended key usage
      // extension.
      if (v.size() > 0) extkeyUsage = new ExtKeyUsageExtension(v);
      return extkeyUsage;    
    }
    
    // Reports whether key usage bits not allowed for the key type are set.
    private boolean keyUsageWrong(boolean rsaKeyType, KeyUsageExtension keyUsage) throws Exception
    {
      // Bit positions follow the X.509 KeyUsage order: 0 digitalSignature, 1 nonRepudiation, 2
      // keyEncipherment, 3 dataEncipherment, 4 keyAgreement, 5 keyCertSign, 6 cRLSign, 7
      // encipherOnly, 8 decipherOnly. The array may be shorter than nine, so lengths are checked
      // before indexing.
      boolean [] ba = keyUsage.getBits();
      boolean bad = false;
     
      if (rsaKeyType) {
        for (int i = 0; i < ba.length; i++){
          if (debug != null) debug.trace("klmapi", className, "keyUsageWrong", "ba ="+ new Boolean(ba[i]));
        }
        if (ba.length > 5) {
          // For RSA keys only bits 5 and 6 count as wrong. The upper bound is the array length
          // when the array ends before 7. For example, with a length of 6 only bit 5 is checked.
          int j = (ba.length < 7)?ba.length:7;
          for (int i = 5; i < j; i++) {
            bad = bad || ba[i];
          }
        }
      }
      else {
        for (int i = 0; i < ba.length; i++){
          if (debug != null) debug.trace("klmapi", className, "keyUsageWrong", "ba ="+ new Boolean(ba[i]));
        }
        // For non-RSA keys every bit from 2 upward counts as wrong. Only digital_signature and
        // non_repudiation pass, so an EC key asking for key_agreement (bit 4) is rejected.
        if (ba.length > 2) {
          for (int i = 2; i < ba.length; i++) {
            bad = bad || ba[i];
          }
        }
      }
      
      return bad;
    }
    
    private SubjectAlternativeNameExtension createSubjectAltName(String[] subjectAltNames)
        throws Exception
    {      
      SubjectAlternativeNameExtension sub = null;
      if (subjectAltNames != null)
      {
        GeneralNames gen = new GeneralNames();
        boolean altnameSpecified = false;
        int length = subjectAltNames.length;
        
        // Position 0 is read without a length check. getAttrs passes null rather than an empty
        // array, so a zero-length array does not reach here from that path.
        if (subjectAltNames[0] != null)
        {
          gen.addElement(new RFC822Name(subjectAltNames[0]));
          altnameSpecified = true;
        }
        if (length > 1 && subjectAltNames[1] != null)
        {
          gen.addElement(new DNSName(subjectAltNames[1]));
          altnameSpecified = true;
        }
        if (length > 2 && subjectAltNames[2] != null)
        {
          gen.addElement(new URIName(subjectAltNames[2]));
          altnameSpecified = true;
        }
        if (length > 3 && subjectAltNames[3] != null)
        {
          gen.addElement(new IPAddressName(getIPAddress(subjectAltNames[3])));
          altnameSpecified = true;
        }
    
        // An array that holds only nulls gives no extension, not an empty one.
        if (altnameSpecified) sub = new SubjectAlternativeNameExtension(gen);
      }
      return sub;
    }
    
    private byte[] getIPAddress(String ipString)
    {
      // Only dotted IPv4 with four parts is handled. Fewer parts throw
      // ArrayIndexOutOfBoundsException. byteValue keeps the low 8 bits, so 192 becomes byte -64,
      // which is the same octet on the wire.
      String[] splitString = PkString.split(ipString, ".");
      byte[] ipAddress = new byte[4];
      ipAddress[0] = new Integer(splitString[0]).byteValue();
      ipAddress[1] = new Integer(splitString[1]).byteValue();
      ipAddress[2] = new Integer(splitString[2]).byteValue();
      ipAddress[3] = new Integer(splitString[3]).byteValue();
      return ipAddress;
    }
  }

  /**
   * Carries one request through its lifetime by forwarding to a single PkEe. eeRun gates the
   * methods that need a signed certificate.
   */
  private final static class CertRequestImpl
    implements PkEeCertReqTransaction
  {
    private static KMSDebug debug = KMSDebug.getInstance();	
    private final String className = this.toString();
    private PkEe ee;
    private boolean eeRun = true;

    CertRequestImpl(int keySize, 
        String subject, int numValidDays, 
        String keyType, 
        String signatureAlgorithm,
        boolean useShortSubjectKId,
        List<String> subjectAltNames,
        List<String>kUsage,
        List<String>extkUsage,
        String iaFile,
        String revoPwd,
        String dn
        ) throws PkException
    { 
      // Null names become empty strings so that the empty check below catches both null and "".
      if (dn == null) dn = new String("");
      if (subject == null) subject = new String("");
      if (dn.length() == 0 && subject.length() == 0)
      {
        if (debug != null) debug.trace("server", className, "CertRequestImpl", "BOTH subject and domain name cannot be null or empty string.");
        throw new PkRejectionException(PkNLSConstants.INVALID_PARMS_VALUE_CANNOT_BE_NULL);
      }
      eeRun = false;  

      ee = new PkEe();
      // Key type is set first because setKeySize and setSignatureAlgorithm validate against it. An
      // invalid size or algorithm throws here, before the object exists.
      ee.setKeyType(keyType);
      ee.setKeySize(keySize);
      ee.setSignatureAlgorithm(signatureAlgorithm);
      ee.setSubject(subject);
      ee.setValidity(numValidDays);
      ee.setkIdform(useShortSubjectKId);
      ee.setSubjectAltNames(subjectAltNames);
      ee.setKeyUsage(kUsage);
      ee.setExtKeyUsage(extkUsage);
      ee.setIafile(iaFile);
      ee.setRevoPwd(revoPwd);
      
      // An empty dn makes setCa_Dn fall back to the factory default.
      ee.setCa_Dn(dn);
      ee.setCaPort(PkEeCertReqFactory.caPort);
      ee.setCaDn(PkEeCertReqFactory.caDn);
      
    }
    
    CertRequestImpl(int keySize, 
        String subject, 
        int numValidDays, 
        String keyType, 
        String signatureAlgorithm,
        boolean useShortSubjectKId,
        List<String> subjectAltNames, 
        List<String> kUsage,
        List<String>extkUsage, 
        String iaFile,
        String revoPwd,
        String dn,
        KeyPair keyPair) throws PkException
    {
      eeRun = false;  
      ee = new PkEe();
      ee.setKeyType(keyType);
      ee.setKeySize(keySize);
      ee.setSignatureAlgorithm(signatureAlgorithm);
      ee.setSubject(subject);
      ee.setValidity(numValidDays);
      ee.setkIdform(useShortSubjectKId);
      ee.setSubjectAltNames(subjectAltNames);
      ee.setKeyUsage(kUsage);
      ee.setExtKeyUsage(extkUsage);
      ee.setIafile(iaFile);
      ee.setRevoPwd(revoPwd);
      ee.setKeyPair(keyPair);
      
      ee.setCa_Dn(dn);
      ee.setCaPort(PkEeCertReqFactory.caPort);
      ee.setCaDn(PkEeCertReqFactory.caDn);

    }
    
    public void setKeyType(String keyType)
    {
      ee.setKeyType(keyType);
    }
    
    public void setKeySize(int keyBits) throws PkException
    {
      ee.setKeySize(keyBits);  
    }

    public void setValidity(int days) throws PkException 
    {
      ee.setValidity(days); 
    }
    
    public void setSubjectKeyIdShort( boolean form )
    {
      ee.setkIdform(form); 
    }

    public void setSubjectAltNames(List<String> subjectAltNames)
    {
      // This uses the clearing variant, so passing null or an empty list removes the alternative
      // names, while the constructor keeps them in that case.
      ee.setSubjectAltNamesClear(subjectAltNames); 
    }

    public void addKeyUsage(List<String> kUsage)
    {
      ee.addKeyUsage(kUsage); 
    }
    public void addExtKeyUsage(List<String> extKUsage)
    {
      ee.addExtKeyUsage(extKUsage); 
    }
    
    public void actionRequest() throws PkException
    {
    }

    @Override
    public PrivateKey getPrivateKey()
    {
      // Before getPKCS10CertReq runs, keys exist only when a pair was supplied. After it runs, the
      // most recently generated keys are returned.
      if (!eeRun && ee.getPriKey() == null) return null;
      return ee.getPriKey();
    }

    @Override
    public PublicKey getPublicKey()
    {
      if (!eeRun && ee.getPubKey() == null) return null;
      return ee.getPubKey();
    }

    public KeyPair getKeyPair()
    {
      if (!eeRun && ee.getKeyPair() == null) return null;
      return ee.getKeyPair();
    }

    public X509Certificate getSignedCert()
    {
      if (eeRun)
      {
        return ee.getSignedCert();
      }
      return null;
    }

    public X509Certificate[] getCertificateChain()
    {
      if (eeRun)
      {
        return ee.getCertificateChain();
      }
      return null;
    }
    
    public void storeNewEntry(String alias, String keyPwd)
        throws PkException
    {
      // keyStore must load or create the store before storeEntry writes into it. Both use the
      // factory's static keystore settings.
      if (eeRun)
      {
        ee.keyStore(PkEeCertReqFactory.keyStoreType, PkEeCertReqFactory.keystoreFilename, PkEeCertReqFactory.keystorePwd);
        ee.storeEntry(alias, keyPwd);
      }
      else
      {
        if (debug != null) debug.trace("klmapi", className, "storeNewEntry", "Signed certificate not created");
        throw (new PkRejectionException(PkNLSConstants.EE_MISSING_CERTIFICATE));
      }
    }

    /**
     * Rebuilds the attribute set, copies subject, key, provider and up to four extensions into a
     * PKCS#10 structure, and signs it with the private key and signature algorithm held by PkEe.
     * Without a supplied key pair, each call generates a new pair, so two calls give requests for
     * different keys.
     */
    @Override
    public byte[] getPKCS10CertReq()
        throws PkRejectionException 
    {
      try
      {
        // This must run before ee.getPriKey() below, because this call is where a generated
        // private key is stored.
        PkAttrs attrs = ee.getAttributes();
        X500Name name = (X500Name) attrs.get("x509.info.subject").getValue();
        PublicKey key = (PublicKey) attrs.get("x509.info.key").getValue();
        String provider = (String) attrs.get("cert.oper.PROVIDER").getValue();

        CertificateExtensions cext = new CertificateExtensions();
        // Only the extensions present in the attribute set are copied. Key usage and extended key
        // usage exist only when key usages were given.
        if (attrs.has("x509.info.extensions.KeyUsage")) {
          KeyUsageExtension kue = (KeyUsageExtension) attrs.get("x509.info.extensions.KeyUsage").getValue();
          cext.set("x509.info.extensions.KeyUsage", kue);
        }
        if (attrs.has("x509.info.extensions.ExtKeyUsage")) {
          ExtKeyUsageExtension ekue = (ExtKeyUsageExtension) attrs.get("x509.info.extensions.ExtKeyUsage").getValue();
          cext.set("x509.info.extensions.ExtKeyUsage", ekue);
        }
        if (attrs.has("x509.info.extensions.SubjectAlternativeName")) {
          SubjectAlternativeNameExtension sane = (SubjectAlternativeNameExtension) attrs.get("x509.info.extensions.SubjectAlternativeName").getValue();
          cext.set("x509.info.extensions.SubjectAlternativeName", sane);
        }
        if (attrs.has("x509.info.extensions.SubjectKeyIdentifier")) {
          SubjectKeyIdentifierExtension skie = (SubjectKeyIdentifierExtension) attrs.get("x509.info.extensions.SubjectKeyIdentifier").getValue();
          cext.set("x509.info.extensions.SubjectKeyIdentifier", skie);
        }
        DerOutputStream extOut = new DerOutputStream();
        // The extensions are encoded into a scratch stream only to see whether any exist. A size
        // of 0 leaves pkAttrs null, so the request carries no extension request attribute.
        cext.encode(extOut, true);

        PKCSAttributes pkAttrs=null;
        if (extOut.size() > 0) {
          PKCSAttribute pkcsa = new PKCSAttribute(PKCSOID.EXTENSION_REQUEST_OID, cext);
          pkAttrs = new PKCSAttributes(new PKCSAttribute[] { pkcsa });
        }
        
        CertificationRequestInfo cri = new CertificationRequestInfo (name, key, pkAttrs, provider);
        // The request is signed with the same algorithm that setSignatureAlgorithm checked against
        // the key type.
        CertificationRequest cr = new CertificationRequest (cri, ee.getPriKey(), ee.getSignatureAlgorithm(), provider);
       
        return (cr.encode());
      }
      catch (IOException ioe)
      {
        // A PkRejectionException from getAttributes is declared by this method and passes through
        // unchanged. The checked exceptions caught here become CREATE_PKCS10_FROM_CERTREQ_FAILED.
        if (debug != null) debug.trace("klmapi", className, "getPKCS10CertReq", ioe);
        throw new PkRejectionException(PkNLSConstants.CREATE_PKCS10_FROM_CERTREQ_FAILED, ioe);
      }
      catch (CertificateException ce)
      {
        if (debug != null) debug.trace("klmapi", className, "getPKCS10CertReq", ce);
        throw new PkRejectionException(PkNLSConstants.CREATE_PKCS10_FROM_CERTREQ_FAILED, ce);
      }
      catch (PKCSException pex)
      {
        if (debug != null) debug.trace("klmapi", className, "getPKCS10CertReq", pex);
        throw new PkRejectionException(PkNLSConstants.CREATE_PKCS10_FROM_CERTREQ_FAILED, pex);
      }
      catch (NoSuchAlgorithmException nsae)
      {
        if (debug != null) debug.trace("klmapi", className, "getPKCS10CertReq", nsae);
        throw new PkRejectionException(PkNLSConstants.CREATE_PKCS10_FROM_CERTREQ_FAILED, nsae);
      }
    }
  }
}
