// Stand-in for the vendor JDK's com.ibm.crypto.pkcs11impl.provider.PKCS11Key: marks a key held in a PKCS#11 token.
package com.ibm.crypto.pkcs11impl.provider;

import java.security.Key;

public interface PKCS11Key extends Key {
}
