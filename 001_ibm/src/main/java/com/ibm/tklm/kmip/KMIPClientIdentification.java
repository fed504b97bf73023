/*
 * Mutable holder for one client connection: the certificate array presented, the client host,
 * address and port, the server name, path and port, and a certificate UUID. It has only getters
 * and setters and no validation. The certificate array is stored and returned as given, so later
 * changes made through either reference show through. Ports read as 0 until they are set.
 */
package com.ibm.tklm.kmip;

import java.security.cert.Certificate;

public class KMIPClientIdentification 
{
    protected Certificate[] certificates;
	protected String host;
        protected String address;
        protected int clientPort;
	protected String serverName;
	protected String serverPath;
	protected int serverPort;
        protected String certUUID;

	public String getCertUUID() {
		return certUUID;
	}

	public void setCertUUID(String certUUID) {
		this.certUUID = certUUID;
	}

	public Certificate[] getCertificates() {
		return certificates;
	}

	public void setCertificates(Certificate[] aCertificates) {
		this.certificates = aCertificates;
	}
        
	public String getHost() {
		return host;
	}

	public void setHost(String aHost) {
		this.host = aHost;
	}
        
	public String getAddress() {
		return address;
	}

	public void setAddress(String aAddress) {
		this.address = aAddress;
	}
        
        
       public int getClientPort() {
		return this.clientPort ;
	}

	public void setClientPort(int aClientPort) {
		this.clientPort = aClientPort;
	}
     
        
        
	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}
	
	public String getServerPath() {
		return serverPath;
	}

	public void setServerPath(String serverPath) {
		this.serverPath = serverPath;
	}
        
        public int getServerPort() {
		return serverPort;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}
}
