package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.exceptionmanagement.MchipCrtComponentMissingException;
import com.sylatix.mchipengine.exceptionmanagement.MchipEngineNoValidCredentialsException;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.McbpCrypto2D;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeyType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeysContext;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.CryptoContext;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.interfaces.TransactionCredentialManager;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.bytes.ByteArrayUtils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * Engine crypto callback. setContext must run before the compute methods, because they read
 * credentials without a null check. setContext also clears the cryptograms they cache.
 */
public class McbpCryptoProcessor implements McbpCrypto2D {

    private static LogUtils log;
    private TransactionCrypto transactionCrypto;
    private TransactionCredentials credentials;
    private TransactionCredentialManager credentialManager;
    private TransactionCrypto.TransactionCryptograms transactionCryptograms;
    private LocalDekEncryptedData localDekData;


    /**
     * Ctor for the McbpCryptoProcessor
     *
     * @param transactionCrypto     - the crypto implementation used for cryptograms, hashes and
     *                              signatures
     * @param credentialManager     - the source of the transaction credentials
     * @param localDekEncryptedData - the encrypted data used to initialise the ICC key
     */
    public McbpCryptoProcessor(TransactionCrypto transactionCrypto,
                               TransactionCredentialManager credentialManager,
                               LocalDekEncryptedData localDekEncryptedData) {

        log = LogUtils.getInstance("SDK | " + McbpCryptoProcessor.class.getName());

        this.transactionCrypto = transactionCrypto;
        this.credentialManager = credentialManager;
        this.localDekData = localDekEncryptedData;

    }


    /**
     * Signs the dynamicApplicationData with key idn
     *
     * @param dynamicApplicationData - data to sign
     * @param idn                    - the key to use for signing
     * @return - the signature of dynamicApplicationData using key with idn, null on a security
     * error
     */

    private ByteArray signDynamicApplicationData(ByteArray dynamicApplicationData,
                                                 ByteArray idn) {

        ByteArray sig = null;

        try {
            // fixed header, format and certificate bytes required for signing
            byte ef = (byte) 0x6A;
            byte template = (byte) 0xBC;
            byte[] pki = {(byte) 0x05, (byte) 0x01, (byte) 0x26};

            // The caller's dek arrives here as idn and is wrapped as LocalDekEncryptedData to
            // select the signing key.
            sig = ByteArray.of(transactionCrypto.
                    buildSignedDynamicApplicationData(
                            new byte[]{ef},
                            new byte[]{template},
                            pki,
                            dynamicApplicationData.getBytes(),
                            new LocalDekEncryptedData(idn.getBytes())));
        } catch (GeneralSecurityException e) {
            // A GeneralSecurityException becomes null, which computeSignedDynamicData returns as
            // its own result. Any other throwable propagates unchanged.
            return null;
        } catch (Throwable e) {
            throw e;
        }

        return sig;
    }

    /**
     * Concatenates input byte arrays into one byte array
     *
     * @param byteArrays - Iterable ByteArray containing all arrays to be concatenated
     * @return - concatenated ByteArrays in one ByteArray
     */
    private static ByteArray concatByteArrays(Iterable<ByteArray> byteArrays) {
        // Walks byteArrays twice, once to size and once to copy, so the Iterable must yield the
        // same elements both times. An empty Iterable gives a zero-length result. Example: lengths
        // 1, 8 and 20 give 29 bytes, written at offsets 0, 1 and 9.
        ByteArray result;
        int totalSize = 0;
        for (ByteArray byteArray : byteArrays) {
            totalSize += byteArray.getLength();
        }

        result = ByteArray.get(totalSize);

        int offset = 0;
        for (ByteArray ba : byteArrays) {
            result.setBytes(offset, ba.getBytes());
            offset += ba.getLength();
        }
        return result;
    }

    /**
     * Computes the MD or UMD application cryptogram, or a random one for any other key type
     *
     * @param keyType KeyType = KeyType.UMD for the UMD cryptogram, KeyType.MD for the MD cryptogram
     * @return byte[] computed application cryptogram, null if building the cryptograms fails
     */

    @Override
    public byte[] computeApplicationCryptogram(byte[] cryptogramInformationData, KeyType keyType) {
        byte[] result = null;

        // build the cryptograms once from the credentials of the current context
        if (transactionCryptograms == null) {
            byte[] encryptedAtc = credentials.getEncryptedAtc();
            byte[] encryptedIdn = credentials.getEncryptedIdn();

            try {
                transactionCryptograms = transactionCrypto.buildGenerateAcCryptograms
                        (cryptogramInformationData,
                                new LocalDekEncryptedData(encryptedAtc), new LocalDekEncryptedData
                                        (encryptedIdn));
            } catch (GeneralSecurityException s) {
                return result;

            }


        }

        // Get the requested cryptogram
        if (keyType == KeyType.MD) {
            result = transactionCryptograms.getMdCryptogram();
        } else if (keyType == KeyType.UMD) {
            result = transactionCryptograms.getUmdCryptogram();

        } else {
            // Any key type other than MD and UMD gets 8 random bytes, not a computed cryptogram.
            result = ByteArrayUtils.getRandomByteArray(8);
        }

        return result;
    }
    @Override
    public byte[] computeCvc3(byte[] transactionData, KeyType keyType) {
        byte[] result = null;

        // build the cryptograms once from the credentials of the current context
        if (transactionCryptograms == null) {

            byte[] encryptedAtc = credentials.getEncryptedAtc();
            byte[] encryptedIdn = credentials.getEncryptedIdn();

            try {
                transactionCryptograms = transactionCrypto.buildComputeCcCryptograms
                        (transactionData,
                        new LocalDekEncryptedData(encryptedAtc), new LocalDekEncryptedData(encryptedIdn));
            } catch (GeneralSecurityException s) {
                return result;
            }
        }

        // Get the requested cryptogram

        switch (keyType) {
            case MD:
                result = transactionCryptograms.getMdCryptogram();

                break;
            case UMD:
                result = transactionCryptograms.getUmdCryptogram();

                break;

            case RANDOM:
                result = ByteArrayUtils.getRandomByteArray(8);
                break;
            // Key types other than MD, UMD and RANDOM return null.
            default:
                break;

        }
        return result;

    }

    /**
     * Computes the ICC signed dynamic data
     *
     * @param unpredictableNumberEmv the unpredictable number appended to the dynamic application
     *                               data
     * @return computed signed dynamic data, null if the process has failed
     */

    @Override
    public byte[] computeSignedDynamicData(
            byte[] dek,
            byte cryptogramInformationData,
            byte[] applicationCryptogram,
            byte[] pdolRelatedData,
            byte[] generateAcResponse,
            byte[] additionalIccDynamicData,
            byte[] unpredictableNumberEmv) throws MchipCrtComponentMissingException {

        int keyLengthBytes;
        int extra_fields_length = 63;

        byte[] result = null;

        try {

            // Returns the ICC key length in bytes, which sizes the padding below. A security
            // failure returns null, and any RuntimeException is reported as
            // MchipCrtComponentMissingException.
            keyLengthBytes = transactionCrypto.initIccKey(localDekData);

        } catch (GeneralSecurityException s) {
            return result;
        } catch (RuntimeException runtimeException) {
            throw new MchipCrtComponentMissingException();
        }
        byte[] receivedPdolValues = pdolRelatedData;
        byte[] pdolRelatedDataFull = null;

        // pdolRelatedData may be null or empty, and then only the GENERATE AC response is hashed.
        // generateAcResponse must be non-null on both paths.
        if (receivedPdolValues != null && receivedPdolValues.length > 0) {
            // concatenate the PDOL related data and the GENERATE AC response
            pdolRelatedDataFull = new byte[receivedPdolValues.length + generateAcResponse.length];
            System.arraycopy(receivedPdolValues, 0, pdolRelatedDataFull, 0, receivedPdolValues
                    .length);
            System.arraycopy(generateAcResponse, 0, pdolRelatedDataFull, receivedPdolValues.length,
                    generateAcResponse.length);
        } else {
            pdolRelatedDataFull = new byte[generateAcResponse.length];
            System.arraycopy(generateAcResponse, 0, pdolRelatedDataFull, 0, generateAcResponse
                    .length);
        }


        byte[] hash = sha1(pdolRelatedDataFull);
        ByteArray digHash = ByteArray.of(hash);
        // Wipes the buffers that held the hashed input and its digest.
        ByteArrayUtils.clearByteArray(pdolRelatedDataFull);
        ByteArrayUtils.clearByteArray(hash);

        ByteArray cid = ByteArray.of(cryptogramInformationData);
        ByteArray umdCryptogram = ByteArray.of(applicationCryptogram);
        ByteArray un = ByteArray.of(unpredictableNumberEmv);

        // fill in the pad bytes


        int padBytesLength = keyLengthBytes - extra_fields_length;
        // The pad length is keyLengthBytes minus extra_fields_length (63). For example, a 128-byte
        // key gives 65 bytes of 0xBB.
        ByteArray pad = ByteArray.get(padBytesLength);
        pad.fill((byte) 0xBB);

        List<ByteArray> byteArrays = new ArrayList<ByteArray>();

        // The order cid, cryptogram, hash, pad, un fixes the layout of the signed data, and
        // reordering changes the signature.
        byteArrays.add(cid);
        byteArrays.add(umdCryptogram);
        byteArrays.add(digHash);
        byteArrays.add(pad);
        byteArrays.add(un);

        ByteArray dad = concatByteArrays(byteArrays);

        ByteArray dek_ba = ByteArray.of(dek);
        ByteArray signed = signDynamicApplicationData(dad, dek_ba);
        if (signed != null) {
            result = signed.getBytes();
        }
        return result;
    }

    /**
     * Set the context for crypto operations
     *
     * @param keysContext                 The key context (VALID_CONTEXT selects the real
     *                                    credentials, any other the dummy ones)
     * @param cryptoCredentialsScope      Authentication Credentials Scope related to the crypto
     *                                    operation
     * @return The CryptoContext which will be stored and forwarded by the caller
     * @throws MchipEngineNoValidCredentialsException if no credentials are available
     */

    @Override
    public CryptoContext setContext(KeysContext keysContext, CredentialsScope
            cryptoCredentialsScope) throws MchipEngineNoValidCredentialsException {

        // Clears the cache and credentials first, so a failed lookup leaves no state from the
        // previous context.
        transactionCryptograms = null;

        credentials = null;

        if (keysContext == KeysContext.VALID_CONTEXT) {
            credentials = credentialManager.getCredentials(cryptoCredentialsScope);
        } else {
            credentials = credentialManager.getDummyCredentials();
        }

        if (credentials == null) {
            // no valid credentials
            throw new MchipEngineNoValidCredentialsException();
        }

        // The returned context reads the credentials field on every call, so a later setContext
        // changes what an earlier context reports.
        CryptoContext cryptoContext = new CryptoContext() {
            @Override
            public byte[] getAtc() {
                TransactionCredentials credential = credentials;
                return credential.atc;

            }

            @Override
            public byte[] getProtectedIdn() {
                TransactionCredentials credential = credentials;
                return credential.protectedIdn;
            }
        };

        return cryptoContext;
    }

    @Override
    public byte[] sha1(byte[] data) {
        byte[] sha1 = transactionCrypto.sha1(data);
        return sha1;
    }

    @Override
    public byte[] sha256(byte[] data) {
        byte[] sha256 = transactionCrypto.sha256(data);
        return sha256;
    }
}
