// Stand-in for the vendor JDK's JSSE provider "IBMJSSE2": its SSLContext "TLS", "SSL", "SSL_TLS" and
// "SSL_TLSv2", whose client sockets also take those names in setEnabledProtocols (meaning the context's
// default protocol versions), as the vendor's sockets do. Everything else is SunJSSE's "TLS" context.
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLContextSpi;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

public class ProtocolNamesSSLContext extends SSLContextSpi {

	/** The vendor's protocol names that stand for the context's default versions. */
	static final String[] VENDOR_NAMES = { "TLS", "SSL", "SSL_TLS", "SSL_TLSv2" };

	private final SSLContext jdk;

	public ProtocolNamesSSLContext() throws NoSuchAlgorithmException {
		jdk = SSLContext.getInstance("TLS", java.security.Security.getProvider("SunJSSE"));
	}

	protected void engineInit(KeyManager[] km, TrustManager[] tm, SecureRandom sr) throws KeyManagementException {
		jdk.init(km, tm, sr);
	}

	protected SSLSocketFactory engineGetSocketFactory() {
		return new Factory(jdk.getSocketFactory());
	}

	/**
	 * Server sockets and engines are SunJSSE's own, so their setEnabledProtocols rejects the
	 * vendor's names, as the JDK does.
	 */
	protected SSLServerSocketFactory engineGetServerSocketFactory() {
		return jdk.getServerSocketFactory();
	}

	protected SSLEngine engineCreateSSLEngine() {
		return jdk.createSSLEngine();
	}

	protected SSLEngine engineCreateSSLEngine(String host, int port) {
		return jdk.createSSLEngine(host, port);
	}

	protected SSLSessionContext engineGetServerSessionContext() {
		return jdk.getServerSessionContext();
	}

	protected SSLSessionContext engineGetClientSessionContext() {
		return jdk.getClientSessionContext();
	}

	protected SSLParameters engineGetDefaultSSLParameters() {
		return jdk.getDefaultSSLParameters();
	}

	protected SSLParameters engineGetSupportedSSLParameters() {
		return jdk.getSupportedSSLParameters();
	}

	/** The protocol versions without the vendor's names; null when only those were given. */
	static String[] versions(String[] protocols) {
		List<String> out = new ArrayList<String>();
		for (String p : protocols) {
			boolean vendor = false;
			for (String v : VENDOR_NAMES)
				vendor |= v.equalsIgnoreCase(p);
			if (!vendor)
				out.add(p);
		}
		return out.isEmpty() ? null : out.toArray(new String[0]);
	}

	/**
	 * Only the connected createSocket forms are given. With no arguments, createSocket throws
	 * SocketException, and the layered form with an InputStream throws
	 * UnsupportedOperationException, unlike SunJSSE's factory, which supports both.
	 */
	static final class Factory extends SSLSocketFactory {
		private final SSLSocketFactory f;

		Factory(SSLSocketFactory f) {
			this.f = f;
		}

		public String[] getDefaultCipherSuites() {
			return f.getDefaultCipherSuites();
		}

		public String[] getSupportedCipherSuites() {
			return f.getSupportedCipherSuites();
		}

		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
			return new NamesSocket((SSLSocket) f.createSocket(s, host, port, autoClose));
		}

		public Socket createSocket(String host, int port) throws IOException {
			return new NamesSocket((SSLSocket) f.createSocket(host, port));
		}

		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
			return new NamesSocket((SSLSocket) f.createSocket(host, port, localHost, localPort));
		}

		public Socket createSocket(InetAddress host, int port) throws IOException {
			return new NamesSocket((SSLSocket) f.createSocket(host, port));
		}

		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
			return new NamesSocket((SSLSocket) f.createSocket(address, port, localAddress, localPort));
		}
	}

	/** A connected JDK socket, handed every call; only setEnabledProtocols reads the vendor's names. */
	static final class NamesSocket extends SSLSocket {
		private final SSLSocket s;

		NamesSocket(SSLSocket s) {
			this.s = s;
		}

		/**
		 * Vendor names are dropped in any case and the rest passed on: {"TLS", "TLSv1.2"} enables
		 * TLSv1.2 only. A list of only vendor names changes nothing. A null array throws
		 * NullPointerException, where the JDK's socket throws IllegalArgumentException.
		 */
		public void setEnabledProtocols(String[] protocols) {
			String[] v = versions(protocols);
			if (v != null)
				s.setEnabledProtocols(v);
		}

		public String[] getSupportedCipherSuites() { return s.getSupportedCipherSuites(); }
		public String[] getEnabledCipherSuites() { return s.getEnabledCipherSuites(); }
		public void setEnabledCipherSuites(String[] suites) { s.setEnabledCipherSuites(suites); }
		public String[] getSupportedProtocols() { return s.getSupportedProtocols(); }
		public String[] getEnabledProtocols() { return s.getEnabledProtocols(); }
		public SSLSession getSession() { return s.getSession(); }
		public SSLSession getHandshakeSession() { return s.getHandshakeSession(); }
		public void addHandshakeCompletedListener(HandshakeCompletedListener l) { s.addHandshakeCompletedListener(l); }
		public void removeHandshakeCompletedListener(HandshakeCompletedListener l) { s.removeHandshakeCompletedListener(l); }
		public void startHandshake() throws IOException { s.startHandshake(); }
		public void setUseClientMode(boolean mode) { s.setUseClientMode(mode); }
		public boolean getUseClientMode() { return s.getUseClientMode(); }
		public void setNeedClientAuth(boolean need) { s.setNeedClientAuth(need); }
		public boolean getNeedClientAuth() { return s.getNeedClientAuth(); }
		public void setWantClientAuth(boolean want) { s.setWantClientAuth(want); }
		public boolean getWantClientAuth() { return s.getWantClientAuth(); }
		public void setEnableSessionCreation(boolean flag) { s.setEnableSessionCreation(flag); }
		public boolean getEnableSessionCreation() { return s.getEnableSessionCreation(); }
		public SSLParameters getSSLParameters() { return s.getSSLParameters(); }
		public void setSSLParameters(SSLParameters p) { s.setSSLParameters(p); }
		public String getApplicationProtocol() { return s.getApplicationProtocol(); }

		public void connect(SocketAddress endpoint) throws IOException { s.connect(endpoint); }
		public void connect(SocketAddress endpoint, int timeout) throws IOException { s.connect(endpoint, timeout); }
		public void bind(SocketAddress bindpoint) throws IOException { s.bind(bindpoint); }
		public InetAddress getInetAddress() { return s.getInetAddress(); }
		public InetAddress getLocalAddress() { return s.getLocalAddress(); }
		public int getPort() { return s.getPort(); }
		public int getLocalPort() { return s.getLocalPort(); }
		public SocketAddress getRemoteSocketAddress() { return s.getRemoteSocketAddress(); }
		public SocketAddress getLocalSocketAddress() { return s.getLocalSocketAddress(); }
		public InputStream getInputStream() throws IOException { return s.getInputStream(); }
		public OutputStream getOutputStream() throws IOException { return s.getOutputStream(); }
		public void setTcpNoDelay(boolean on) throws SocketException { s.setTcpNoDelay(on); }
		public boolean getTcpNoDelay() throws SocketException { return s.getTcpNoDelay(); }
		public void setSoLinger(boolean on, int linger) throws SocketException { s.setSoLinger(on, linger); }
		public int getSoLinger() throws SocketException { return s.getSoLinger(); }
		public void setSoTimeout(int timeout) throws SocketException { s.setSoTimeout(timeout); }
		public int getSoTimeout() throws SocketException { return s.getSoTimeout(); }
		public void setSendBufferSize(int size) throws SocketException { s.setSendBufferSize(size); }
		public int getSendBufferSize() throws SocketException { return s.getSendBufferSize(); }
		public void setReceiveBufferSize(int size) throws SocketException { s.setReceiveBufferSize(size); }
		public int getReceiveBufferSize() throws SocketException { return s.getReceiveBufferSize(); }
		public void setKeepAlive(boolean on) throws SocketException { s.setKeepAlive(on); }
		public boolean getKeepAlive() throws SocketException { return s.getKeepAlive(); }
		public void close() throws IOException { s.close(); }
		public void shutdownInput() throws IOException { s.shutdownInput(); }
		public void shutdownOutput() throws IOException { s.shutdownOutput(); }
		public boolean isConnected() { return s.isConnected(); }
		public boolean isBound() { return s.isBound(); }
		public boolean isClosed() { return s.isClosed(); }
		public boolean isInputShutdown() { return s.isInputShutdown(); }
		public boolean isOutputShutdown() { return s.isOutputShutdown(); }
		public String toString() { return s.toString(); }
	}
}
