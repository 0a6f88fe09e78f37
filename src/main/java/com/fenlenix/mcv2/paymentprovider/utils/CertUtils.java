/*
 * Static helpers that load a certificate bundled in the app assets, extract the encoded public key
 * from X.509 certificate bytes, and give the hex SHA-1 fingerprint of certificate bytes. Asset
 * read failures and certificate decode failures are caught and come back as null rather than as
 * exceptions, so callers must check for null.
 */
package com.fenlenix.mcv2.paymentprovider.utils;

import android.content.Context;

import com.sylatix.mpsdk.utils.bytes.ByteArray;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

public class CertUtils {

    public static byte[] getMastercardCertificateBytes( Context context ) {
        byte[] bytes = null;
        // Returns null if the asset cannot be opened or read; try-with-resources closes the stream
        // either way.
        try (InputStream crdRootStream = context.getAssets().open("EntrustCertificationAuthority-L1K.crt")) {
            bytes = toByteArray( crdRootStream );
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bytes;
    }

    private static byte[] toByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        int q;
        // Copies one byte per read call until the stream signals its end with -1.
        while ((q = inputStream.read()) != -1)
            buffer.write(q);
        return buffer.toByteArray();
    }

    /**
     * This method gets a Public key from a x.509 Certificate
     *
     * @param certificate - the binary representation of a x.509 certificate
     * @return the encoded public key, or null if the certificate cannot be decoded
     */
    public static byte[] getPublicKey( byte[] certificate ) {
        byte[] retValue = null;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            ByteArrayInputStream bais = new ByteArrayInputStream(certificate);
            Certificate cert = cf.generateCertificate(bais);
            PublicKey pk = cert.getPublicKey();
            retValue = pk.getEncoded();
        } catch(Exception e){
            // the public key cannot be retrieved
        }
        return retValue;
    }

    public static String getCertificateFingerprintHexEncoded( byte[] certificate ) {
        if ( certificate == null ) {
            // A null certificate yields the four-character text "null", not a null reference.
            return "null";
        }

        byte[] fingerprintBytes = getCertificateFingerprint( certificate );
        ByteArray fingerprintArray = ByteArray.of( fingerprintBytes );
        return fingerprintArray.toHexString();
    }

    private static byte[] getCertificateFingerprint( byte[] certificate ) {
        byte[] encoded = null;
        try {
            encoded = sha1(certificate);
        } catch (Exception e) {
            // the fingerprint cannot be computed
        }
        return encoded;
    }

    /**
     * SHA-1 is a standard MessageDigest algorithm, so a missing algorithm is rethrown as an
     * unchecked exception instead of being declared.
     */
    private static final byte[] sha1(final byte[] input) {
        try {
            final MessageDigest messageDigest = MessageDigest.getInstance("SHA-1");
            messageDigest.update(input);
            return messageDigest.digest();
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException(e.toString());
        }
    }

}
