package com.ibm.tklm.kmip.adapter;
import com.ibm.tklm.common.debug.KMSDebug;
import com.ibm.tklm.common.exception.KLMException;
import com.ibm.tklm.common.kmip.keys.OpaqueSecretKey;
import com.ibm.tklm.common.kmip.keys.PrivateSecretKey;
import com.ibm.tklm.common.kmip.keys.PublicSecretKey;
import com.ibm.tklm.common.kmip.keys.RawSecretKey;
import com.ibm.tklm.common.kmip.keys.TransparentSecretKey;
import com.ibm.tklm.common.nls.PropertyResource;
import com.ibm.tklm.common.vobjects.KLMUserSession;
import com.ibm.tklm.common.vobjects.kmip.KMIPObject;
import com.ibm.tklm.common.vobjects.kmip.attributes.CustomServer;
import com.ibm.tklm.common.vobjects.kmip.attributes.ObjectType;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Algorithm;
import com.ibm.tklm.common.vobjects.kmip.attributes.crypto.Length;
import com.ibm.tklm.common.vobjects.kmip.base.Attribute;
import com.ibm.tklm.kmip.KMIPException;
import com.ibm.tklm.kmip.KMIPMessageExtension;
import com.ibm.tklm.kmip.KMIPPendingException;
import com.ibm.tklm.kmip.KMIPSessionContext;
import com.ibm.tklm.kmip.attributes.KMIPAttribute;
import com.ibm.tklm.kmip.attributes.Name;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyBlock;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyValue;
import com.ibm.tklm.kmip.baseobjects.KMIPKeyWrappingData;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentRSAPrivateKey;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentRSAPublicKey;
import com.ibm.tklm.kmip.baseobjects.KMIPTransparentSymmetricKey;
import com.ibm.tklm.kmip.datastructures.KMIPDataOctetString;
import com.ibm.tklm.kmip.datastructures.KMIPDataTypeObject;
import com.ibm.tklm.kmip.encoder.TTLVEncoder;
import com.ibm.tklm.kmip.managedobjects.KMIPCertificate;
import com.ibm.tklm.kmip.managedobjects.KMIPKey;
import com.ibm.tklm.kmip.managedobjects.KMIPManagedObject;
import com.ibm.tklm.kmip.managedobjects.KMIPOpaqueObject;
import com.ibm.tklm.kmip.managedobjects.KMIPSecretData;
import com.ibm.tklm.kmip.managedobjects.KMIPTemplate;
import com.ibm.tklm.kmip.util.KMIPCrypto;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class KMIPService implements KMIPv11ServiceInterface {
	private static String CLASS_NAME = KMIPService.class.getName();
	protected static KMSDebug debug = KMSDebug.getInstance();
	private static PropertyResource tpr;
	private static KMIPCrypto crypto;
	protected static com.ibm.tklm.server.api.KMIPService service;

	@Override
	public RegisterResponse register(int cryptoObjectType, Name[] templates,
			KMIPAttribute[] attributes, KMIPManagedObject co, KMIPSessionContext context, KMIPMessageExtension ext)
			throws KMIPException, KMIPPendingException {
		debug.entry("kmipserver",CLASS_NAME, "register");

		boolean isEmptyKeyMaterial = false;
		if(attributes != null){
			for (int i = 0; i < attributes.length; i ++)
			{
				debug.trace("kmipserver",CLASS_NAME, "register:Attributes", attributes[i].getName()+"attributes value="+attributes[i].getValue().toString());
			}
		}
		if(templates != null){
			for (int i = 0; i < templates.length; i ++)
			{
				debug.trace("kmipserver",CLASS_NAME, "register:Templates", templates[i].getName());
			}
		}
		// Disallowed transactions and critical extensions are rejected before any attribute
		// conversion or unwrapping happens.
		rejectDisallowedTransactions(context, ext);
		rejectCriticalMessageExtension(context, ext);
		byte[] rawkey = null;
		byte[] digestableBytes = null;
		ArrayList<Attribute> serverSuppliedAttrs = new ArrayList<Attribute>();
		try {
			KLMUserSession usrSession = fillInKMIPUserSession(context); 

			// Convert any KMIP attributes to TKLM attributes.
			Attribute[] tklmAttrs = (AttributeUtilities.convertToVobjects(attributes,true, getVersion(context))).getTKLMAttrsArray();
			
			//get the vnames
			com.ibm.tklm.common.vobjects.kmip.attributes.Name[] vNames = null;
			if(templates != null && templates.length > 0){
				vNames = AttributeUtilities.convertToVNames(templates);
			}
			// The attributes are converted a second time into a name-keyed map, only to read the
			// caller's length and algorithm.
			HashMap<String,Attribute> attrmap = AttributeUtilities.convertToVobjects(attributes,getVersion(context));
			// -1 marks "no Cryptographic Length given". Later steps derive and add a length only
			// while it is still -1.
			int length = -1;
			String algorithm = null;
			if(attrmap!=null){
				if(attrmap.get("Cryptographic Length") != null){
					Length l = (Length)attrmap.get("Cryptographic Length");
					length = (Integer)((Length.LengthValue)l.getValue()).getValue();
				}
				if(attrmap.get("Cryptographic Algorithm") != null){
					Algorithm al = (Algorithm)attrmap.get("Cryptographic Algorithm");
					algorithm = (String)((Algorithm.AlgorithmValue)al.getValue()).getValue();
				}
			}
			if (co != null)
			{
				if(co instanceof KMIPKey){
					KMIPKey key = (KMIPKey)co;
					KMIPKeyWrappingData keyWrappingData = key.getKeyBlock().getKeyWrappingData();
					if(keyWrappingData != null)
					{
						// we need to unwrap
						co = getUnwrapped(co,keyWrappingData, context, ext);
					}
					debug.trace("kmipserver",CLASS_NAME, "register","Unwrapped key = "+co);
					KMIPKeyBlock kb = ((KMIPKey)co).getKeyBlock();
					if (kb != null) {
						KMIPKeyValue kv = kb.getKeyValue();
						if (kv != null) {
							KMIPDataTypeObject kdto = kv.getkeyMaterial();
							// digestableBytes is taken before any format conversion below. It
							// always reflects the material as received, after unwrapping.
							if (kdto instanceof KMIPDataOctetString) {
								digestableBytes = ((KMIPDataOctetString) kdto).getValue();

								// in case the bytes are empty, treat it
								// similar to key material not set.
								if (digestableBytes == null) {
									isEmptyKeyMaterial = true;
								}
							} else {
								// other formats are digested in their TTLV encoding
								TTLVEncoder enc = new TTLVEncoder();
								digestableBytes = enc.encode(kdto);
							}
						} else { // key material is not set
							isEmptyKeyMaterial = true;
						}
					} else {
						isEmptyKeyMaterial = true;
					}
				}
			}
			// All attributes are converted, if there are any.
			// From here on, use the TKLM attributes only.
			
			KMIPObject kobject = null;
			String[] templateNameStrings = null;
			if(templates != null && templates.length > 0){
				templateNameStrings = new String[templates.length];
				for(int i=0;i<templates.length;i++)
					templateNameStrings[i] =  templates[i].getName();
			}
			debug.trace("kmipserver",CLASS_NAME, "register", "Got templates");
			debug.trace("kmipserver",CLASS_NAME, "register", "CRYPTOOBJECT TYPE="+cryptoObjectType);
			ObjectType.ObjectTypes objectType = null;
			// -1 is passed as the key format for objects that have no key block, such as
			// certificates and templates.
			int keyFormatType = -1;
			Object o;
			switch (cryptoObjectType){
				case 1:{
					debug.trace("kmipserver",CLASS_NAME, "register", "OBJECT_TYPE_CERTIFICATE");
					Object objectBody = co;
					CertificateFactory cf;
					X509Certificate v_co = null;
					Attribute[] attrs = null;
					// Only a KMIPCertificate body is parsed as X.509. Any other body, including
					// null, is passed through unchanged. A parse failure is rethrown as
					// KLMException and reaches the outer catch.
					if(co!=null && co instanceof KMIPCertificate){
						KMIPCertificate cert = (KMIPCertificate)co;
						try{
							cf = CertificateFactory.getInstance("X.509");
							InputStream in = new ByteArrayInputStream(cert.getCertificateValue());
							v_co = (X509Certificate)cf.generateCertificate(in);
							objectBody = v_co;
						}catch(CertificateException e){
							throw new KLMException(e);
						}
					}
					kobject = service.register(ObjectType.ObjectTypes.CERTIFICATE, vNames, tklmAttrs, objectBody,keyFormatType,serverSuppliedAttrs,(byte[]) null, usrSession);
					break;
				}
				// The key cases fall through on purpose: case 4 sets PRIVATE_KEY, and cases 3 and
				// 2 only set their own type while objectType is still null. The key-handling code
				// below is shared, and the first case entered decides the type. Reordering these
				// labels or adding a break would change which type is registered.
				case 4:
					objectType = ObjectType.ObjectTypes.PRIVATE_KEY;
				case 3:
					if (objectType == null) {
						objectType = ObjectType.ObjectTypes.PUBLIC_KEY;
					}
				case 2:{
					if (objectType == null) {
						objectType = ObjectType.ObjectTypes.SYMMETRIC_KEY;
					}
					debug.trace("kmipserver",CLASS_NAME, "register", objectType.toString());
					o = null;
					if (co != null)
					{
						KMIPKey key = (KMIPKey)co;
						KMIPKeyBlock keyBlock = key.getKeyBlock();
						KMIPKeyValue keyValue = keyBlock.getKeyValue();
						boolean needToAddLength = false;
						boolean needToAddAlgorithm = false;
						keyFormatType = keyBlock.getKeyFormatType();
						// When the key block or key value was missing, or the octet string was
						// null, all material checks are skipped. The object body o then stays
						// null, but keyFormatType is still read from the block and passed to the
						// service.
						if (isEmptyKeyMaterial == false) { // now assume key
							// material
							KMIPDataTypeObject keyMaterial = keyBlock
									.getKeyValue().getkeyMaterial();

							// The format handled here is PKCS1, and it is only accepted for public
							// or private keys. The requested type is checked against what the
							// bytes actually decode to, in both directions.
							if (keyFormatType == 3) {
								if((cryptoObjectType == 4) ||
										(cryptoObjectType == 3)){
									Key tempKey = null;
									if (keyMaterial.getType() == 8) {
										rawkey = ((KMIPDataOctetString) keyMaterial).getValue();
										try {
											tempKey = crypto.deduceKey(rawkey);
											debug.trace("kmipserver", CLASS_NAME, "register", "Deduced key =\n" + tempKey);
											if (tempKey instanceof RSAPrivateKey) {
												if(cryptoObjectType == 3){
													String msg = "PKCS1 key format is private key, but object was specified as public";
													debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
													throw new KMIPException(7,
															tpr.getString("CTGKM1509E")
															+ " " + msg);
												}
												// Copy Key Attributes
												if (length == -1) {
													length = ((RSAPrivateKey) tempKey).getModulus().bitLength();
													needToAddLength = true;
												}
											} else if (tempKey instanceof RSAPublicKey) {
												if(cryptoObjectType == 4){
													String msg = "PKCS1 key format is public key, but object was specified as private";
													debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
													throw new KMIPException(7,
															tpr.getString("CTGKM1509E")
															+ " " + msg);
												}
												// Copy Key Attributes
												if (length == -1) {
													length = ((RSAPublicKey) tempKey).getModulus().bitLength();
													needToAddLength = true;
												}
											}
											// The client's PKCS1 bytes are replaced by the
											// encoding of the deduced Key. The stored secret
											// therefore holds the provider's encoding rather than
											// the bytes that were sent. digestableBytes still
											// holds the original octets.
											rawkey = tempKey.getEncoded();
										} catch (Exception e) {
											// The catch block wraps only exceptions that are not
											// already KMIPExceptions. The type-mismatch
											// KMIPExceptions thrown inside the try keep their own
											// message, and any other failure from deduceKey
											// becomes a generic "unrecognizable" error.
											if (e instanceof KMIPException == false) {
												String msg = "PKCS1 key material unrecognizable";
												debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
												e = new KMIPException(7,
														tpr.getString("CTGKM1509E")
														+ " " + msg);
											}
											throw (KMIPException) e;
										}
										// This check runs after the try block, so an empty
										// deduction is reported as missing material and is not
										// caught by the wrapper above.
										if(tempKey == null){
											String msg = "No key material supplied";
											debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
											throw new KMIPException(7,
													tpr.getString("CTGKM1509E") + " " + msg);
										}
										o = cryptoObjectType==4?
												new PrivateSecretKey(rawkey):
													new PublicSecretKey(rawkey);
									} else {
										String msg = "PKCS1 key material not of type octet string";
										debug.trace("kmipserver", CLASS_NAME,"register", "Error: " + msg);
										throw new KMIPException(7,
												tpr.getString("CTGKM1509E")
												+ " " + msg);
									}
								} else {
									String msg = "PKCS1 key format but not public OR private key";
									debug.trace("kmipserver", CLASS_NAME,"register", "Error: " + msg);
									throw new KMIPException(7,
											tpr.getString("CTGKM1509E") + " "
											+ msg);
								}
							} else if (keyFormatType == 4) {
								// extract key material and copy Attributes
								if(cryptoObjectType == 4){
									if (keyMaterial.getType() == 8) {
										rawkey = ((KMIPDataOctetString) keyMaterial).getValue();
										try {
											Key tempKey = crypto.deduceKey(rawkey);
											if ((tempKey instanceof PrivateKey) == false) {
												String msg = "PKCS8 key material not a PrivateKey";
												debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
												throw new KMIPException(7,
														tpr.getString("CTGKM1509E")
														+ " " + msg);
											}
											
											// Copy Key Attributes
											if (length == -1) {
												// When the request gives no Cryptographic Length,
												// the length is derived from the key. For RSA it is
												// the modulus bit length, so a 2048-bit modulus
												// gives 2048. For EC it is the bit length of the
												// private scalar S. Any other private key is cast to
												// DSAPrivateKey, and the bit length of X is used. A
												// leading zero bit in S or X yields a smaller number
												// than the curve or group size.
												length = tempKey instanceof RSAPrivateKey ? ((RSAPrivateKey) tempKey).getModulus().bitLength()
														: tempKey instanceof ECPrivateKey ? ((ECPrivateKey) tempKey).getS().bitLength()
																: ((DSAPrivateKey) tempKey).getX().bitLength();
												needToAddLength = true;
											}
										} catch (Exception e) {
											if (e instanceof KMIPException == false) {
												String msg = "PKCS8 key material unrecognizable";
												debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
												e = new KMIPException(7,
														tpr.getString("CTGKM1509E")
														+ " " + msg);
											}
											throw (KMIPException) e;
										}
										o = new PrivateSecretKey(rawkey);
									} else {
										String msg = "PKCS8 key material not of type octet string";
										debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
										throw new KMIPException(7,
												tpr.getString("CTGKM1509E") + " " + msg);
									}    			
								} else {
									String msg = "PKCS8 key material but not private key";
									debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
									throw new KMIPException(7,tpr.getString("CTGKM1509E") + " " + msg);
								}
							} else if (keyFormatType == 5) {
								// extract key material and copy Attributes
								if(cryptoObjectType == 3){
									if (keyMaterial.getType() == 8) {
										rawkey = ((KMIPDataOctetString) keyMaterial).getValue();
										try {
											Key tempKey = crypto.deduceKey(rawkey);
											if ((tempKey instanceof PublicKey) == false) {
												String msg = "X.509 key material not a PublicKey";
												debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
												throw new KMIPException(7,
														tpr.getString("CTGKM1509E")
														+ " " + msg);
											}
											
											// Copy Key Attributes
											if (length == -1) {
												// For public keys, the length is the RSA modulus bit
												// length, the bit length of the EC point's affine X,
												// or the bit length of the DSA Y value. As with
												// private keys, leading zero bits shorten the
												// result.
												length = tempKey instanceof RSAPublicKey ? ((RSAPublicKey) tempKey).getModulus().bitLength()
														: tempKey instanceof ECPublicKey ? ((ECPublicKey) tempKey).getW().getAffineX().bitLength()
															: ((DSAPublicKey) tempKey).getY().bitLength();
												needToAddLength = true;
											}
										} catch (Exception e) {
											if (e instanceof KMIPException == false) {
												String msg = "X.509 key material unrecognizable";
												debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
												e = new KMIPException(7,
														tpr.getString("CTGKM1509E")
														+ " " + msg);
											}
											throw (KMIPException) e;
										}
										o = new PublicSecretKey(rawkey);
									} else {
										String msg = "X.509 key material not of type octet string";
										debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
										throw new KMIPException(7,
												tpr.getString("CTGKM1509E") + " " + msg);
									}    			
								} else {
									String msg = "X.509 key material but not public key";		    		
									debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
									throw new KMIPException(7,tpr.getString("CTGKM1509E") + " " + msg);
								}
							} else if (keyFormatType == 1) {
								if (keyMaterial.getType() == 8) {
									rawkey = ((KMIPDataOctetString) keyMaterial).getValue();
									if (length == -1 && rawkey != null) {
										// For octet-string material, the length is 8 bits per
										// byte, so a 32-byte key gives 256. This applies only when
										// the caller supplied no length, and never for null bytes.
										length = rawkey.length * 8;
										needToAddLength = true;
									}
								} else {
									String msg = "Raw key material not of type octet string";
									debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
									throw new KMIPException(7,
											tpr.getString("CTGKM1509E") + " " + msg);
								}
								o = new RawSecretKey(rawkey);
							} else if (keyFormatType == 2) {
								if (keyMaterial.getType() == 8) {
									rawkey = ((KMIPDataOctetString) keyMaterial).getValue();
									if (length == -1 && rawkey != null) {
										length = rawkey.length * 8;
										needToAddLength = true;
									}
								} else {
									String msg = "Opaque key material not of type octet string";
									debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
									throw new KMIPException(7,
											tpr.getString("CTGKM1509E") + " " + msg);
								}
								o = new OpaqueSecretKey(rawkey);
							} else if (keyFormatType == 7) {
								if (keyMaterial.getType() == 8) {
									rawkey = ((KMIPDataOctetString) keyMaterial).getValue();
									if (length == -1 && rawkey != null) {
										length = rawkey.length * 8;
										needToAddLength = true;
									}
								} else if (keyMaterial.getType() == 1) {	
									// Structured transparent symmetric material is reduced to its
									// key bytes. The stored TransparentSecretKey thus holds plain
									// bytes whichever encoding arrived.
									KMIPTransparentSymmetricKey symmetricKey = (KMIPTransparentSymmetricKey)keyValue.getTransparentKeyMaterial();
									rawkey = symmetricKey.getKey();
									if (length == -1 && rawkey != null) {
										length = rawkey.length * 8;
										needToAddLength = true;
									}
								}else {
									String msg = "Transparent Raw key material not of type octet string";
									debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
									throw new KMIPException(7,
											tpr.getString("CTGKM1509E") + " " + msg);
								}
								o = new TransparentSecretKey(rawkey);
							} else if (keyFormatType == 10) {
								// Copy Key Attributes 
								if (keyMaterial.getType() == 1) {
									KMIPTransparentRSAPrivateKey rsaPrivateKey = (KMIPTransparentRSAPrivateKey)keyValue.getTransparentKeyMaterial();
									try {
										Key tempKey = crypto.deduceKey(rsaPrivateKey);
										if ((tempKey instanceof PrivateKey) == false) {
											String msg = "Transparent RSA key material not a PrivateKey";
											debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
											throw new KMIPException(7,
													tpr.getString("CTGKM1509E")
													+ " " + msg);
										}

										RSAPrivateKey privKey = (RSAPrivateKey)tempKey;
										// Copy Key Attributes
										if (length == -1) {
											length = privKey.getModulus().bitLength();
											needToAddLength = true;
										}
										// A transparent RSA private key is rebuilt as a Key and
										// stored as PKCS8 bytes. Private keys therefore reach the
										// service in the same byte form, whether they arrive in
										// PKCS8 or transparent format.
										rawkey = crypto.producePKCS8Bytes(privKey);
									} catch (Exception e) {
										if (e instanceof KMIPException == false) {
											String msg = "Transparent key material unrecognizable";
											debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
											e = new KMIPException(7,
													tpr.getString("CTGKM1509E")
													+ " " + msg);
										}
										throw (KMIPException) e;
									}
									o = new PrivateSecretKey(rawkey);
								} else {
									String msg = "Transparent key material not of type structure";
									debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
									throw new KMIPException(7,
											tpr.getString("CTGKM1509E") + " "
											+ msg);
								}
							} else if (keyFormatType == 11) {
								// Copy Key Attributes 
								if (keyMaterial.getType() == 1) {
									KMIPTransparentRSAPublicKey rsaPublicKey = (KMIPTransparentRSAPublicKey)keyValue.getTransparentKeyMaterial();
									try {
										Key tempKey = crypto.deduceKey(rsaPublicKey);
										if ((tempKey instanceof PublicKey) == false) {
											String msg = "Transparent RSA key material not a PublicKey";
											debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
											throw new KMIPException(7,
													tpr.getString("CTGKM1509E")
													+ " " + msg);
										}

										RSAPublicKey pubKey = (RSAPublicKey)tempKey;
										// Copy Key Attributes
										if (length == -1) {
											length = pubKey.getModulus().bitLength();
											needToAddLength = true;
										}
										// A transparent RSA public key is stored as X.509 bytes,
										// matching the format of directly supplied X.509 public
										// keys.
										rawkey = crypto.produceX509Bytes(pubKey);
									} catch (Exception e) {
										if (e instanceof KMIPException == false) {
											String msg = "Transparent key material unrecognizable";
											debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
											e = new KMIPException(7,
													tpr.getString("CTGKM1509E")
													+ " " + msg);
										}
										throw (KMIPException) e;
									}
									o = new PublicSecretKey(rawkey);
								} else {
									String msg = "Transparent key material not of type structure";
									debug.trace("kmipserver", CLASS_NAME, "register", "Error: " + msg);
									throw new KMIPException(7,
											tpr.getString("CTGKM1509E") + " "
											+ msg);
								}
							} else {
								debug.trace("kmipserver",CLASS_NAME, "register", "Error:Only Raw or opaque key value type supported");
								throw new KMIPException(8, tpr.getString("CTGKM1507E"));
							}
							// A caller-supplied algorithm must equal the one named in the key
							// block. Otherwise registration fails, so the stored attributes cannot
							// contradict the key material.
							if (algorithm != null) {
								String keyBlockAlgorithm = AdapterUtilities.getCryptographicAlgorithm(keyBlock
										.getCryptographicAlgorithm());
								if (algorithm.equals(keyBlockAlgorithm)) {
									// all is well
								} else {
									debug.trace("kmipserver",CLASS_NAME, "register", "Error:Algorithm attribute and algorithm in Key Block of Key do not match");
									throw new KMIPException(7,
											tpr.getString("CTGKM1509E"));
								}
							} else {
								// With no algorithm attribute, the key block's algorithm is
								// adopted and added to the stored attributes.
								algorithm = AdapterUtilities
										.getCryptographicAlgorithm(keyBlock
												.getCryptographicAlgorithm());
								needToAddAlgorithm = true;
							}
							// The derived algorithm and length are added after the caller's
							// attributes, in that order. For example, with 3 attributes and both
							// values needed, the new array has 5 entries: the algorithm at index 3
							// and the length at index 4. Existing entries keep their positions.
							if (needToAddAlgorithm || needToAddLength) {
								int count = tklmAttrs.length;
								int cursor = count;
								if (needToAddAlgorithm) {
									count += 1;
								}
								if (needToAddLength) {
									count += 1;
								}
								Attribute[] updatedTklmAttrs = new Attribute[count];
								System.arraycopy(tklmAttrs, 0, updatedTklmAttrs, 0, tklmAttrs.length);
								if (needToAddAlgorithm) {
									updatedTklmAttrs[cursor++] = new Algorithm(algorithm);
								}
								if (needToAddLength) {
									updatedTklmAttrs[cursor++] = new Length(length);
								}
								tklmAttrs = updatedTklmAttrs;
							}
						}// end of !isEmptyKeyMaterial
					}

					debug.trace("kmipserver",CLASS_NAME, "register", "calling service");
					kobject = service.register(objectType, vNames, tklmAttrs, o,keyFormatType, serverSuppliedAttrs, digestableBytes, usrSession);
					break;
				}
				case 6:{
					debug.trace("kmipserver",CLASS_NAME, "register", "OBJECT_TYPE_TEMPLATE");
					Object objectBody = co;
					if(co!=null && co instanceof KMIPTemplate){
						com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate v_co = new com.ibm.tklm.common.vobjects.kmip.base.KMIPTemplate();
						Attribute[] attrs = (AttributeUtilities.convertToVobjects(((KMIPTemplate) co).getAttributes(),true, getVersion(context))).getTKLMAttrsArray();
						v_co.merge(attrs);
						objectBody = v_co;
						if (attrs != null && tklmAttrs != null){
							ArrayList attrList = new ArrayList(Arrays.asList(tklmAttrs)); 
							int foundIndex = -1;
							for (int i = 0; i < attrs.length; i++) {
								// Request attributes whose names also occur in the template are
								// dropped, so the template's values take precedence for those
								// names. An attribute list that would become empty is not written
								// back.
								if ((foundIndex=isInAttributeList(attrs[i].getAttributeName(), attrList)) >= 0) {
									attrList.remove(foundIndex);
								}
							}
							if (attrList.size() > 0) {
								tklmAttrs = new Attribute[attrList.size()];
								tklmAttrs = (Attribute[])attrList.toArray(tklmAttrs);
							}
						}
					}
					kobject =service.register(ObjectType.ObjectTypes.TEMPLATE, vNames, tklmAttrs, objectBody,keyFormatType,serverSuppliedAttrs,(byte[]) null, usrSession);
					break;
				}
				case 7:{
					debug.trace("kmipserver",CLASS_NAME, "register", "OBJECT_TYPE_SECRET_DATA");
					KMIPSecretData secretData = (KMIPSecretData)co;
					// When no object body is sent, the secret data type defaults to 1, and rawkey
					// is passed on as null.
					int secretDataType = 1;
					if (co != null)
					{
						secretDataType = secretData.getSecretDataType();
						KMIPKeyBlock secretBlock = secretData.getKeyBlock();
						KMIPDataTypeObject secretMaterial = secretBlock.getKeyValue().getkeyMaterial();
						// Secret data is accepted only in the opaque key format. The material must
						// also be an octet string.
						if(secretBlock.getKeyFormatType() != 2){
							debug.trace("kmipserver",CLASS_NAME, "register" ,"Only opaque key format supported");
							throw new KMIPException(8,
									tpr.getString("CTGKM1507E"));
						}
						if(secretMaterial.getType() == 8){
							rawkey = ((KMIPDataOctetString)secretMaterial).getValue();
							String cryptoAlgo = getCryptoGraphicAlgorithm(tklmAttrs);
							// For a one-time pad, two custom server attributes are added alongside
							// the caller's attributes. The comparison ignores case.
							if(cryptoAlgo.equalsIgnoreCase("ONE_TIME_PAD")){
								Attribute customAttr = new CustomServer(Attribute.Types.SECRET_DATA_CUSTOM_ATTRIBUTE.getName(),"NONE");
								tklmAttrs = addAttribute(tklmAttrs, customAttr);
								customAttr = new CustomServer(Attribute.Types.SECRET_DATA_CRYPTOGRAPHIC_ALGORITHM.getName(),"OneTimePad");
								tklmAttrs = addAttribute(tklmAttrs, customAttr);
							}
						}
						else{
							debug.trace("kmipserver",CLASS_NAME, "register", "Error:Opaque key material not of type octet string");
							throw new KMIPException(7,
									tpr.getString("CTGKM1509E"));
						}
					}					
					kobject = service.registerSecretData((int)secretDataType,vNames,tklmAttrs,rawkey,serverSuppliedAttrs, usrSession);
					break;
				}
				case 8:
				{
					debug.trace("kmipserver",CLASS_NAME, "register", "OBJECT_TYPE_OPAQUE_OBJECT");
					// The cast here takes the body without a null check, unlike the other cases.
					KMIPOpaqueObject opaqueObj = (KMIPOpaqueObject)co;
					int opaqueDataType = opaqueObj.getOpaqueDataType();
					rawkey =opaqueObj.getOpaqueDataValue();
					kobject = service.registerOpaqueObject((int)opaqueDataType,vNames,tklmAttrs,rawkey,serverSuppliedAttrs, usrSession);
					break;
				}

				// An object type not listed above ends the request before the service is called.
				default:
					debug.trace("kmipserver",CLASS_NAME, "register", "Error:Register support for specified object type not implemented yet");					
					throw new KMIPException(8, tpr.getString("CTGKM1507E"));				
			}

			// A null result from the service is reported as a registration failure instead of
			// returning a response without a UUID.
			if (kobject == null)
			{
				debug.trace("kmipserver",CLASS_NAME, "register", "Error:Cryptographic object could not be registered");
				throw new KMIPException(256, tpr.getString("CTGKM1520E"));
			}

			// The response carries only the attributes the server supplied during registration.
			// They are converted back to KMIP form for the client's protocol version.
			RegisterResponse res = new RegisterResponse(kobject.getUUID(),
					AttributeUtilities.convertToKMIPAttributes(serverSuppliedAttrs,true, getVersion(context)));
			return res;
		}
		catch(Exception e){
			debug.trace("kmipserver",CLASS_NAME, "register",e);			
			handleException((Exception)e);
			throw new KMIPException(256, tpr.getString("CTGKM1520E"));
		}
	}

}
