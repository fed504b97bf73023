/*
 * Captures the key server's state in one constructor call: whether key stores and TCP and SSL
 * transports are initialised, a per device type map of properties, three property sets and a KMIP
 * flag. There are no setters, and the map and Properties are stored and returned as the same
 * objects that were passed in, so a change made by whoever holds them shows through this object.
 * toString prints every field, including the full property sets.
 */
package com.ibm.tklm.common.vobjects;

import java.io.Serializable;
import java.util.Map;
import java.util.Properties;

/**
 * The key server's state: stores and transports initialised, per device type status, and the
 * transport, SPIKE and KMIP properties.
 */
public class TklmKeyServerStatus implements Serializable {

	private static final long serialVersionUID = 414976694188562242L;

	private boolean keyStoresInitializedState = false;
	private boolean tcpTransportsInitializedState = false;
	private boolean sslTransportsInitializedState = false;
	/**
	 * Keyed by an integer device type; null when the constructor receives null, so callers check
	 * before use.
	 */
	private Map<Integer, Properties> deviceTypesStatus = null;
	private Properties transportProperties = null;
	private Properties spikeProperties = null;
	private Properties kmipProperties = null;
	private boolean kmipStatus = false;

	/**
	 * Arguments are positional: three booleans, then the map and three Properties, then one more
	 * boolean; swapping two booleans still compiles without warning.
	 */
	public TklmKeyServerStatus(boolean keyStoresInitializedState, boolean tcpTransportsInitializedState,
			boolean sslTransportsInitializedState, Map<Integer, Properties> deviceTypesStatus, Properties transportProperties,
			Properties spikeProperties, Properties kmipProperties, boolean kmipStatus) {
		this.keyStoresInitializedState = keyStoresInitializedState;
		this.tcpTransportsInitializedState = tcpTransportsInitializedState;
		this.sslTransportsInitializedState = sslTransportsInitializedState;
		this.deviceTypesStatus = deviceTypesStatus;
		this.transportProperties = transportProperties;
		this.spikeProperties = spikeProperties;
		this.kmipProperties = kmipProperties;
		this.kmipStatus = kmipStatus;
	}

	public boolean getKeyStoresInitializedState() {
		return keyStoresInitializedState;
	}

	public boolean getTCPTransportsInitializedState() {
		return tcpTransportsInitializedState;
	}

	public boolean getSSLTransportsInitializedState() {
		return sslTransportsInitializedState;
	}

	public Map<Integer, Properties> getDeviceTypesStatus() {
		return deviceTypesStatus;
	}

	public Properties getTransportProperties() {
		return transportProperties;
	}

	public Properties getSpikeProperties() {
		return spikeProperties;
	}

	public Properties getKMIPProperties() {
		return kmipProperties;
	}

	/**
	 * Separate from kmipProperties; the flag can be read whether or not properties were given.
	 */
	public boolean getKMIPStatus() {
		return kmipStatus;
	}

	public String toString() {
		return "TklmKeyServerStatus [" + "keyStoresInitializedState=" + keyStoresInitializedState + ", "
				+ "tcpTransportsInitializedState=" + tcpTransportsInitializedState + ", "
				+ "sslTransportsInitializedState=" + sslTransportsInitializedState + ", "
				+ "deviceTypesStatus=" + deviceTypesStatus + ", "
				+ "transportProperties=" + transportProperties + ", "
				+ "spikeProperties=" + spikeProperties + ", "
				+ "kmipProperties=" + kmipProperties + ", "
				+ "kmipStatus=" + kmipStatus + "]";
	}
}
