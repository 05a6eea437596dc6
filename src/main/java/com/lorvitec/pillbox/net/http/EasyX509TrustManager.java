/*
 * Wraps the first trust manager that a TrustManagerFactory of the platform's default algorithm
 * builds from the given key store. Client checks, server checks and the accepted issuer list are
 * forwarded to it unchanged. Every method uses the stored delegate, so the constructor must
 * succeed before any check can run.
 */
package com.lorvitec.pillbox.net.http;

import android.util.Log;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Delegates certificate checks to the default trust manager built from the given key store.
 */
public class EasyX509TrustManager implements X509TrustManager {
	private X509TrustManager standardTrustManager = null;

	public EasyX509TrustManager(KeyStore keystore)
			throws NoSuchAlgorithmException, KeyStoreException {

		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory
				.getDefaultAlgorithm());
		// The key store passed in is the source of trusted certificates for the delegate.
		factory.init(keystore);
		TrustManager[] trustmanagers = factory.getTrustManagers();

		// An empty array is reported as NoSuchAlgorithmException, so callers see one exception
		// type when no delegate is available.
		if (trustmanagers.length == 0) {
			Log.e("", "no trust manager found");
			throw new NoSuchAlgorithmException("no trust manager found");
		}

		// Only the first manager is used; the cast assumes it is an X509TrustManager and throws
		// ClassCastException otherwise.
		this.standardTrustManager = (X509TrustManager) trustmanagers[0];
	}

	/**
	 * @see javax.net.ssl.X509TrustManager#checkClientTrusted(
	 * java.security.cert.X509Certificate[],String authType)
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] x509certificates, String s)
			throws CertificateException {

		standardTrustManager.checkClientTrusted(x509certificates, s);
	}

	/**
	 * @see javax.net.ssl.X509TrustManager#checkServerTrusted(
	 * java.security.cert.X509Certificate[],String authType)
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] x509certificates, String s)
			throws CertificateException {
		standardTrustManager.checkServerTrusted(x509certificates, s);
	}

	/**
	 * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
	 */
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return this.standardTrustManager.getAcceptedIssuers();
	}
}
