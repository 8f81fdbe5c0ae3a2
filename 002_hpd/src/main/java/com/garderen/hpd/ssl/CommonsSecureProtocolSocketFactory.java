package com.garderen.hpd.ssl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;
import org.apache.log4j.Logger;

/**
 * This class implements SecureProtocolSocketFactory interface of the apache commons
 * HttpClient library. This class uses SSLSocketFactory created by SSLSocketFactoryUtil
 * class to create secure sockets.
 *  
 */
public class CommonsSecureProtocolSocketFactory implements SecureProtocolSocketFactory {

	private static final Logger log = Logger	.getLogger(CommonsSecureProtocolSocketFactory.class);
	
	/**
	 * Used as the scheme name unless the system property below is set. The property is re-read on
	 * every getProtocolName() call.
	 */
	private static String DEFAULT_PROTOCOL_NAME = "https";
	
	/**
	 * System property <code>com.garderen.sslProtocolName</code> can be set to 
	 * override the default protocol name "https". 
	 */
	private static String PROTOCOL_NAME_SYS_PROP = "com.garderen.sslProtocolName"; 
	private static final String CN_ATTRIBUTE = "CN=";
	
	private SSLSocketFactory mSocketFactory = null;
	
	private boolean mVerifyHostname = true;

	/**
	 * Constructor
	 * @param sslConfigInfo - SSL configuration details
	 * @throws GeneralSecurityException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public CommonsSecureProtocolSocketFactory(ISSLConfigInfo sslConfigInfo) 
		throws GeneralSecurityException, 
			   FileNotFoundException, 
			   IOException {	
		// Both values are read once here. Later changes to the config object do not affect sockets
		// from this instance.
		mVerifyHostname = sslConfigInfo.isVerifyHostname();
		mSocketFactory = SSLSocketFactoryUtil.getSSLSocketFactory(sslConfigInfo);
	}
	
	public Socket createSocket(
		String host, 
		int port, 
		InetAddress clientHost, 
		int clientPort) 
		throws IOException, UnknownHostException {		
		SSLSocket sslSocket = (SSLSocket) mSocketFactory.createSocket(
				host, 
				port, 
				clientHost, 
				clientPort);
		// getSession() forces the handshake if it has not happened yet. A verification failure is
		// thrown before the socket reaches the caller.
		verifyHostnameOrClose(sslSocket);
		return sslSocket;
	}
	
	public Socket createSocket(String host, int port) 
		throws IOException, UnknownHostException {
		SSLSocket sslSocket = (SSLSocket)mSocketFactory.createSocket(host, port);
		verifyHostnameOrClose(sslSocket);
		return sslSocket;				
	}
	
	public Socket createSocket(
		String host, 
		int port, 
		InetAddress localAddress, 
		int localPort, 
		HttpConnectionParams params)
		throws IOException, UnknownHostException, ConnectTimeoutException {		
		int timeout = params == null ? 0 : params.getConnectionTimeout();
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		}
		SSLSocket sslSocket = (SSLSocket) mSocketFactory.createSocket();
		try {
			sslSocket.bind(new InetSocketAddress(localAddress, localPort));
			sslSocket.connect(new InetSocketAddress(host, port), timeout);
		} catch (IOException e) {
			sslSocket.close();
			if (e instanceof SocketTimeoutException) {
				throw new ConnectTimeoutException("Connect to " + host + ":" + port + " timed out");
			}
			throw e;
		}
		verifyHostnameOrClose(sslSocket);
		return sslSocket;
	}
	
	/** 
	 * Creates a layered socket over an existing socket connection.
	 * @param socket - the socket over which the layered socket connection is to 
	 * be constructed.
	 * @param host - the host name/IP
	 * @param port - the port on the host
	 * @param autoClose - requests that the underlying socket be closed when 
	 * this socket is closed.
	 * @return the layered socket
	 * @throws IOException if the layered socket cannot be constructed. 
	 * @throws UnknownHostException
	 */
	public Socket createSocket(
		Socket socket, 
		String host, 
		int port, 
		boolean autoClose) 
	throws IOException, UnknownHostException {
		SSLSocket sslSocket = (SSLSocket) 
			mSocketFactory.createSocket(socket, host, port, autoClose);
		verifyHostnameOrClose(sslSocket);
		return sslSocket;				
	}
	
	private static String getProtocolName() {
		String protocolName = System.getProperty(PROTOCOL_NAME_SYS_PROP);
		if (protocolName == null) {
			protocolName = DEFAULT_PROTOCOL_NAME;
		} 		
		return protocolName;
	}
	
	/**
	 * Registers the protocol factory for SSL sockets using the default port 
	 * given by the SSL configuration. User has to make sure the ISSLConfigInfo 
	 * instance passed contains all/minimum mandatory attributes required by 
	 * the default SSL provider used by the JDK (vendor). 
	 * @param sslConfigInfo - SSL configuration details
	 * @throws GeneralSecurityException
	 * @throws FileNotFoundException
	 * @throws IOException
	 */
	public static synchronized void registerProtocol(ISSLConfigInfo sslConfigInfo) 
		throws GeneralSecurityException,
			FileNotFoundException,
			IOException {
		// The method is synchronized and checks isRegistered first. Repeated calls for the same
		// protocol name register at most once and otherwise only log.
		if (!CommonsSecureProtocolSocketFactory.isRegistered()) {
			if (log.isInfoEnabled()) {
				log.info("Registering CommonsSecureProtocolSocketFacotry ...");
			}
			// An invalid config only logs and returns without an exception, so the existing socket
			// factory for that scheme stays in place.
			if (sslConfigInfo.isValidConfig()) {
				// Registers under the configured scheme name with the port from the config. The
				// constructor can throw before anything is registered.
				Protocol.registerProtocol(getProtocolName(), 
						new Protocol(
								getProtocolName(), 
								new CommonsSecureProtocolSocketFactory(sslConfigInfo), 
								sslConfigInfo.getDefaultPort()));
				if (log.isInfoEnabled()) {
					log.info("CommonsSecureProtocolSocketFacotry registration completed");
				}
			} else {
				if (log.isInfoEnabled()) {
					log.info("No valid SSL config attributes found to register CommonsSecureProtocolSocketFacotry.");
				}
			}
		} else {
			if (log.isInfoEnabled()) {
				log.info("An instance of CommonsSecureProtocolSocketFacotry is already registered");
			}
		}
	}
	
	/**
	 * Checks whether an instance of <code>CommonsSecureProtocolSocketFactory</code> has
	 * already been registered. 
	 * @return <code>true</code> if already registered. otherwise <code>false</code>.
	 */
	public static boolean isRegistered() {
		boolean registered = false;
		// True only when the factory currently registered under the protocol name is an instance
		// of this class, not merely any SSL factory.
		Protocol protocol;
		try {
			protocol = Protocol.getProtocol(CommonsSecureProtocolSocketFactory.getProtocolName());
		} catch (IllegalStateException e) {
			return false;
		}
		if (protocol.getSocketFactory() 
			instanceof CommonsSecureProtocolSocketFactory) {
			registered = true;
			if (log.isInfoEnabled()) {
				log.info("An instance of CommonsSecureProtocolSocketFacotry is already registered");
			}						
		}
		return registered;
	}
	
	private void verifyHostnameOrClose(SSLSocket socket) throws SSLPeerUnverifiedException {
		boolean verified = false;
		try {
			verifyHostname(socket);
			verified = true;
		} finally {
			if (!verified) {
				try {
					socket.close();
				} catch (IOException e) {
					log.debug("Failed to close socket", e);
				}
			}
		}
	}
	
	private void verifyHostname(SSLSocket socket) throws SSLPeerUnverifiedException {
		if (log.isDebugEnabled()) {
			log.debug("VerifyHostname set to:" + mVerifyHostname);
		}
		// With verification off, no session is requested here, so the handshake happens whenever
		// the caller first uses the socket.
		if (! mVerifyHostname) return;
		
		/* Checks that the CN of the peer's own certificate (the first
		 * certificate in the peer's chain) matches the hostname of the session.
		 */
		
		SSLSession session = socket.getSession();
		String hostname = session.getPeerHost();
		if (log.isDebugEnabled()) {
			log.debug("Hostname from session=" + hostname);
		}
		// Index 0 of the chain is the peer's own certificate. Only that certificate's subject is
		// checked.
		Certificate[] certs = session.getPeerCertificates();
		if (certs == null || certs.length == 0) {
			throw new SSLPeerUnverifiedException("No server certificates found.");
		} 
		
		if (log.isTraceEnabled()) {
			log.trace("Number of X509 certificates in the chain=" + certs.length);
			log.trace("X509Certificate[0]=" + certs[0]);
		}
		// Validate CN matching the hostname. subjectDN of the peer certificate should contain the CN
		String dn = ((X509Certificate) certs[0]).getSubjectDN().getName();
		String cn = getCN(dn);
		if (cn == null) {
			throw new SSLPeerUnverifiedException("Host name verification failed. No Valid CN found in the peer certificate.");
		}
		if (! hostname.equalsIgnoreCase(cn)) {
			throw new SSLPeerUnverifiedException("HTTPS hostname invalid: " + 
					"expected '" + hostname + "', received '" + cn + "'");
		}
		if (log.isDebugEnabled()) {
			log.debug("Certificate[0], Hostname found in CN: " + 
					cn + " matches host name excpected.");
		}
	}
	
	/**
	 * Returns the text from the first "CN=" up to the next comma or the end of the string.
	 * "CN=host.example.com, O=Org" gives "host.example.com". The search is case-sensitive, and
	 * "CN=," yields an empty string rather than null.
	 */
	private String getCN(String dn) {
		int cnIdx = dn.indexOf(CN_ATTRIBUTE);
		if (cnIdx == -1) return null;
		
		String cnStr = dn.substring(cnIdx, dn.length());
		int endCnIdx = cnStr.indexOf(',');
		if (endCnIdx == -1) {
			endCnIdx = cnStr.length();
		}  
		return cnStr.substring(CN_ATTRIBUTE.length(), endCnIdx);
	}	 	
}
