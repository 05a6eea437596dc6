package com.lorvitec.pillbox.net.http;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Apache socket factory whose sockets come from its own TLS context rather than from the parent's.
 */
public class SSLSocketFactoryEx extends SSLSocketFactory {

	/**
	 * Initialized before the constructor body runs, so the context already exists when init is
	 * called below.
	 */
	SSLContext sslContext = SSLContext.getInstance("TLS");

	public SSLSocketFactoryEx(KeyStore truststore) throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, UnrecoverableKeyException {
		super(truststore);

		EasyX509TrustManager easyX509TrustManager = new EasyX509TrustManager(truststore);

		// Null key managers means no client certificate is offered, and a null SecureRandom
		// selects the default source.
		sslContext.init(null, new TrustManager[] { easyX509TrustManager }, null);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
			throws IOException, UnknownHostException {
		// Layers TLS over an already-connected socket; autoClose controls whether closing it also
		// closes the wrapped socket. The host name is checked against the certificate as the
		// parent's paths do.
		SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		getHostnameVerifier().verify(host, sslSocket);
		return sslSocket;
	}

	@Override
	public Socket createSocket() throws IOException {
		return sslContext.getSocketFactory().createSocket();
	}
}
