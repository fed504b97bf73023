// Stand-in for the vendor JDK's com.ibm.security.certclient.PkEeCertReqTransaction: a certificate request in progress.
package com.ibm.security.certclient;

import java.security.PrivateKey;
import java.security.PublicKey;

import com.ibm.security.certclient.base.PkException;

public interface PkEeCertReqTransaction {
	byte[] getPKCS10CertReq() throws PkException;

	PrivateKey getPrivateKey();

	PublicKey getPublicKey();
}
