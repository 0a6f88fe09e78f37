package com.sylatix.mpsdk.httpmanager;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * KeyStoreTrustManager allows server certificate validation via a custom KeyStore
 */
public final class KeyStoreTrustManager implements X509TrustManager {

    /**
     * KeyStore
     */
    private final KeyStore keyStore;

    /**
     * X509TrustManager
     */
    private final X509TrustManager trustManager;

    /**
     * Constructor with a KeyStore
     * 
     * @param keyStore KeyStore
     * @throws NoSuchAlgorithmException Security Exception
     * @throws KeyStoreException Security Exception
     */
    public KeyStoreTrustManager(KeyStore keyStore) throws NoSuchAlgorithmException, KeyStoreException {
        this.keyStore = keyStore;
        // Trust manager backed by the given KeyStore
        final TrustManagerFactory factory = TrustManagerFactory.getInstance("X509");
        factory.init(this.keyStore);
        this.trustManager = (X509TrustManager) factory.getTrustManagers()[0];
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String type) throws CertificateException {
        try {
            this.trustManager.checkServerTrusted(chain, type);
        } catch (CertificateException cue) {
            cue.printStackTrace();
            try {
                // reorder the chain from the server certificate up and validate it as a certificate path
                final List<X509Certificate> chainList = Arrays.asList(chain);
                final List<X509Certificate> certificates = new ArrayList<X509Certificate>();
                // the server certificate always starts the path
                X509Certificate certificate = chain[0];
                certificates.add(certificate);
                // add the other certificates, each one the issuer of the previous one
                while (certificates.size() < chain.length) {
                    // find the certificate that issued the current one (it might not be listed next)
                    X509Certificate issuer = null;
                    final Principal issuerDN = certificate.getIssuerDN();
                    for (X509Certificate candidate : chainList) {
                        if (candidate.getSubjectDN().equals(issuerDN) && !certificates.contains(candidate)) {
                            issuer = candidate;
                            break;
                        }
                    }
                    if (issuer == null) {
                        break;
                    }
                    certificates.add(issuer);
                    certificate = issuer;
                }
                final CertPathValidator validator = CertPathValidator.getInstance("PKIX");
                final CertPath path = CertificateFactory.getInstance("X509")
                        .generateCertPath(certificates);
                final PKIXParameters parameters = new PKIXParameters(this.keyStore);
                parameters.setRevocationEnabled(false);
                validator.validate(path, parameters);
            } catch (Exception e) {
                e.printStackTrace();
                throw cue;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return new X509Certificate[0];
    }
}
