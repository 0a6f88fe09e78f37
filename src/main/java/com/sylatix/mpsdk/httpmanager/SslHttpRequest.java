package com.sylatix.mpsdk.httpmanager;

import android.util.Log;

import com.sylatix.mpsdk.componentinterface.http.HttpException;
import com.sylatix.mpsdk.componentinterface.http.HttpMethod;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;

/**
 * HTTPS Request. Extends AbstractHttpRequest
 */
public final class SslHttpRequest extends AbstractHttpRequest {

    /**
     * Certificates
     */
    private final byte[] certificate;

    /**
     * Protocols
     */
    private final String[] protocols;

    /**
     * Constructor
     * 
     * @param url Url
     * @param method Method
     * @param timeout Timeout
     * @param certificate Certificate received from the wallet, may be {@code null}
     * @param hostNameListFromWallet List of hosts names
     * @param protocols List of protocols
     * @param headers Headers
     * @throws HttpException HttpException
     */
    public SslHttpRequest(URL url, HttpMethod method, int timeout, byte[] certificate, List<String> hostNameListFromWallet,
                          String[] protocols, HashMap<String, String> headers)
                    throws HttpException {
        super(url, method, timeout, hostNameListFromWallet, headers);
        this.certificate = certificate;
        this.protocols = protocols;
        this.connection = this.createConnection(url);
    }

    private HttpsURLConnection createConnection(URL url) throws HttpException {
        try {
            SSLContext sslContext = this.createSslContext();

            // open the new connection using the factory and check the hostName against the ones received
            final HttpsURLConnection localConnection = (HttpsURLConnection) url.openConnection();
            if (protocols != null && protocols.length != 0) {
                new StringBuilder("HTTP_COMMUNICATION;TLS PROTOCOL CONFIGURED IN BUILD CONFIG : ").append(Arrays.toString(protocols));
                localConnection.setSSLSocketFactory(new ProtocolRestrictingSocketFactory(sslContext.getSocketFactory(), protocols));
            } else {
                localConnection.setSSLSocketFactory(sslContext.getSocketFactory());
            }

            // Verify that host names were sent from the wallet, so they can be validated
            if (this.hostnames == null || this.hostnames.size() == 0) {
                throw new HttpException("NO HOST NAME FOUND");
            }

            // Now sets the host name Verifier
            localConnection.setHostnameVerifier(new HostnameVerifier() {

                @Override
                public boolean verify(String hostName, SSLSession session) {
                    // make sure the certificate's common name matches one of the allowed host names
                    return verifySession(session);
                }
            });

            // Sets the timeOuts and RequestMethod, and other generic request configurations
            return (HttpsURLConnection) configureConnection(localConnection);
        } catch (NoSuchAlgorithmException | IOException | KeyManagementException e) {
            new StringBuilder("HTTPS_COMMUNICATION; HTTP ERROR: ").append(Log.getStackTraceString(e));
            throw new HttpException(e.getMessage() + e);
        }
    }

    /**
     * Creates and configures the SSL context used for HTTPS transport
     *
     * @return SslContext with key and trust managers
     * @throws NoSuchAlgorithmException NoSuchAlgorithmException
     * @throws KeyManagementException KeyManagementException
     * @throws IOException IOException
     * @throws HttpException HttpException
     */
    private SSLContext createSslContext() throws NoSuchAlgorithmException, KeyManagementException, IOException,
            HttpException {
        SSLContext sslContext;
        sslContext = SSLContext.getInstance("TLS");
        try {

            // Get a KeyStore containing the certificate received from the wallet
            TrustManager trustManager = null;
            Certificate ca = null;
            if (this.certificate != null && this.certificate.length > 0) {
                final KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
                final InputStream toIs = new ByteArrayInputStream(this.certificate);
                ca = certificateFactory.generateCertificate(toIs);
                new StringBuilder("HTTP_COMMUNICATION;CERTIFICATE RECEIVED FROM WALLET : PRINTABLE CERTIFICATE OBJECT")
                        .append(ca.toString());
                final KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
                store.load(null, null);
                store.setCertificateEntry("ca", ca);
                // Create a TrustManager that trusts the CAs in the KeyStore
                // when the server sends its certificate in the SSL handshake this manager will check the certificate path against the
                // certificate provided by the wallet
                trustManager = new KeyStoreTrustManager(store);
                kmf.init(store, null);
                sslContext.init(kmf.getKeyManagers(), new TrustManager[] { trustManager }, new SecureRandom());
            } else {//No Certificate , certificate null
                sslContext.init(null, null, new SecureRandom());
            }
        } catch (CertificateException exception) {
            new StringBuilder("HTTP_COMMUNICATION;INVALID INPUT CERTIFICATE").append(Log.getStackTraceString(exception));
            throw new HttpException("Error in Certificate");
        } catch (Exception e) {
            new StringBuilder("HTTP_COMMUNICATION;SSL INITIALIZATION ERROR : ").append(Log.getStackTraceString(e));
            throw new HttpException("ERROR IN SSL CONTEXT PREPARATION" + e);
        }

        return sslContext;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final HttpURLConnection openConnection(URL url) throws HttpException {
        return this.createConnection(url);
    }

    /**
     * Verifies the peer session The certificate host name is verified with the ones in the list Certificates presented by the peer are check to be valid now
     *
     * @param session Session
     * @return if valid, true
     */

    final boolean verifySession(SSLSession session) {
        final X509Certificate[] certificate;
        try {
            certificate = (X509Certificate[]) session.getPeerCertificates();
        } catch (SSLPeerUnverifiedException exception) {
            new StringBuilder("HTTP_COMMUNICATION;SSL PEER UNVERIFIED").append(Log.getStackTraceString(exception));
            return false;
        }

        // if no certificate was returned and this is not expected, return false
        if (certificate == null) {
            return false;
        }

        // check if at least one of the certificates is not yet valid or already expired
        for (X509Certificate value : certificate) {
            try {
                new StringBuilder("HTTP_COMMUNICATION; CHECKING CERTIFICATE ").append(value.toString());
                value.checkValidity();
            } catch (CertificateExpiredException expiredException) {
                new StringBuilder("HTTP_COMMUNICATION;CERTIFICATE EXPIRED : ").append(Log.getStackTraceString(expiredException));
                return false;
            } catch (CertificateNotYetValidException notValidException) {
                new StringBuilder("HTTP_COMMUNICATION;CERTIFICATE NOT YET VALID : ").append(Log.getStackTraceString(notValidException));
                return false;
            }
        }

        final String subjectNameFromServer = certificate[0].getSubjectDN().getName();
        final int cnStart = subjectNameFromServer.indexOf("CN=");
        if (cnStart < 0) {
            return false;
        }
        final int cnEnd = subjectNameFromServer.indexOf(',', cnStart);
        // if end of subject name not found, use all that is left,
        final String commonName = (cnEnd == -1 ? subjectNameFromServer.substring(cnStart) : subjectNameFromServer.substring(cnStart,
                cnEnd)).substring(3);
        // now that we have the commonName, let's match it with our allowed host list so far
        for (String hostNamesFromBuildConfig : this.hostnames) {

            new StringBuilder("HTTP_COMMUNICATION; COMPARING RECEIVED HOSTNAME FROM SERVER CERTIFICATE : ").append(commonName)
                    .append(" WITH HOSTNAME ALLOWED FROM WALLET : ")
                    .append(hostNamesFromBuildConfig);
            // verify if the hostname from the ssl cert common name is allowed
            if (commonName.equals(hostNamesFromBuildConfig.trim())) {

                return true;
            }
        }
        return false;
    }
}
