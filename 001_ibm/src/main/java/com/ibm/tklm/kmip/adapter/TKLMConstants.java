/*
 * Shared string constants: configuration keys for the keystore name and the KMIP authentication
 * switch, a default device group, and a fixed user credential string.
 */
package com.ibm.tklm.kmip.adapter;

public class TKLMConstants {

	public static final String CONFIG_KS = "config.keystore.name";
	public static final String DISABLE_KMIP_AUTH = "disable.kmip.auth";

	public static final String DEFAULT_DEVICE_GROUP = "GENERIC";
    public static final String KMIP_FAKE_USER_CREDS = "FakeFakeFake";


}
