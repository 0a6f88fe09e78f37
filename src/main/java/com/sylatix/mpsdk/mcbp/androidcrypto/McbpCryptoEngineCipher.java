/*
 * Wraps one secret key in two AES/CTR ciphers, one for encryption and one for decryption, sharing
 * an IV saved in preferences under "IV-" plus the key id. After each doFinal the matching cipher
 * is re-initialised on a static two-thread pool, and the next call first waits for that pending
 * Future. The constructor initialises the encryption cipher before the decryption one, because for
 * a key with no saved IV that first step creates the IV. Every failure reaches callers as a
 * GeneralSecurityException.
 */
package com.sylatix.mpsdk.mcbp.androidcrypto;

import android.content.SharedPreferences;

import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public class McbpCryptoEngineCipher {


    private Cipher mEncryptionCipher;
    private Cipher mDecryptionCipher;

    private byte[] mCipherIv;
    private SecretKey mSecretKey;
    private String mKeyId;
    private SharedPreferences mSharedPreferences;
    /**
     * Pending init of mEncryptionCipher. encrypt waits on it before doFinal because a pool thread
     * may still be calling init on the same Cipher object.
     */
    private Future mEncryptionCipherFuture;
    private Future mDecryptionCipherFuture;
    private final String PREF_IV = "IV-";
    private ExecutorService mExecutorService;
    private int DEFAULT_NUM_THREADS = 2;
    private static LogUtils sLogUtils = LogUtils.getInstance("ANDROID_CRYPTO | " + McbpCryptoEngineCipher.class.getName());
    /**
     * One pool shared by every instance in the process, created on first construction.
     */
    private static ExecutorService sSharedExecutor;
    private String TEST_DATA = "112233445566778899";

    public McbpCryptoEngineCipher(SecretKey aSecretKey, String aKeyId, SharedPreferences aSharedPreferences) throws
            GeneralSecurityException {


        try {

            mSecretKey = aSecretKey;
            mKeyId = aKeyId;
            mExecutorService = getSharedExecutor(DEFAULT_NUM_THREADS);
            mSharedPreferences = aSharedPreferences;

            // Restore saved IV from preferences, & store iv if it's a new key
            String myStoredIv = mSharedPreferences.getString(getIvPreferenceKey(), null);
            // The saved IV is the hex text written by initialiseEncryptionCipher. With none saved,
            // mCipherIv stays null and the first encryption init makes one.
            if (myStoredIv != null) {
                ByteArray mSavedIv = ByteArray.of(myStoredIv);
                mCipherIv = mSavedIv.getBytes();
            }

            mEncryptionCipher = getCipherInstance();
            mDecryptionCipher = getCipherInstance();


            // Encryption is initialised and awaited before decryption is queued, since the
            // decryption init needs mCipherIv set.
            mEncryptionCipherFuture = initialiseEncryptionCipher();
            mEncryptionCipherFuture.get();

            mDecryptionCipherFuture = initialiseDecryptionCipher();
            mDecryptionCipherFuture.get();


        } catch (Exception aE) {
            // Any failure, including an ExecutionException from a failed init, is rethrown
            // carrying only the cause's text.
            throw new GeneralSecurityException(aE.toString());
        }
    }

    public synchronized byte[] encrypt(byte[] aInDataToEncrypt) throws GeneralSecurityException {
        sLogUtils.beginLog("encrypt");

        byte[] encryptedData;
        try {

            // Wait for the current cipher to be ready.  Call blocks.
            mEncryptionCipherFuture.get();

            // doFinal runs only after the wait. Because the re-init is queued afterwards, a
            // failure in that init is reported by the next encrypt call, not this one.
            encryptedData = mEncryptionCipher.doFinal(aInDataToEncrypt);

            // Make a new one available ready for the next call
            mEncryptionCipherFuture = initialiseEncryptionCipher();

            sLogUtils.debugLog("encryptedData= " + Utils.fromByteArrayToHexString(encryptedData));

        } catch (Exception aE) {
            throw new GeneralSecurityException(aE.toString());
        } finally {
            sLogUtils.endLog("encrypt");
        }
        return encryptedData;
    }

    public synchronized byte[] decrypt(byte[] aInDataToDecrypt) throws GeneralSecurityException {
        sLogUtils.beginLog("decrypt");
        sLogUtils.debugLog("dataToUnencrypt= " + Utils.fromByteArrayToHexString(aInDataToDecrypt));

        byte[] decryptedData;
        try {

            // Wait for the current cipher to be ready.  Call blocks.
            mDecryptionCipherFuture.get();

            // Same pattern as encrypt: wait, decrypt, then queue a fresh init whose failure shows
            // up on the following decrypt call.
            decryptedData = mDecryptionCipher.doFinal(aInDataToDecrypt);

            // Make a new one available ready for the next call
            mDecryptionCipherFuture = initialiseDecryptionCipher();

        } catch (Exception aE) {
            throw new GeneralSecurityException(aE.toString());
        } finally {

            sLogUtils.endLog("decrypt");
        }

        return decryptedData;
    }


    /**
     * Prepare the Cipher, with its params, asynchronously so it's ready for use.
     *
     * @return the pending initialisation task
     */
    private Future initialiseEncryptionCipher() {


        return mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Once mCipherIv is set, every init uses it. Only the first init for a key
                    // with no saved IV lets the cipher pick one, which is read back and saved.
                    if (mCipherIv != null) {
                        mEncryptionCipher.init(Cipher.ENCRYPT_MODE, mSecretKey, new IvParameterSpec(mCipherIv));
                    } else {
                        mEncryptionCipher.init(Cipher.ENCRYPT_MODE, mSecretKey);
                        mCipherIv = mEncryptionCipher.getIV();

                        // Persist the generated IV so later ciphers for this key reuse it
                        mSharedPreferences.edit().putString(getIvPreferenceKey(), new String(ByteArray.of(mCipherIv).toHexString())).commit();
                    }
                } catch (Exception aInEx) {
                    // The RuntimeException is kept by the Future and resurfaces as an
                    // ExecutionException from get().
                    throw new RuntimeException(aInEx.toString());
                }
            }
        });
    }


    /**
     * Prepare the Cipher, with its params, asynchronously so it's ready for use.
     */
    private Future initialiseDecryptionCipher() {


        return mExecutorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // Needs mCipherIv to be non-null, which the constructor ensures by awaiting
                    // the encryption init first.
                    mDecryptionCipher.init(Cipher.DECRYPT_MODE, mSecretKey, new IvParameterSpec(mCipherIv));
                } catch (Exception aInEx) {
                    throw new RuntimeException(aInEx.toString());
                }
            }
        });
    }


    private Cipher getCipherInstance() throws GeneralSecurityException {


        try {
            // CTR with no padding keeps ciphertext the same length as plaintext, e.g. 18 bytes in
            // and 18 out. The IV is a 16-byte counter block.
            return Cipher.getInstance("AES/CTR/NoPadding");
        } catch (NoSuchAlgorithmException aE) {
            throw new GeneralSecurityException(aE.toString());
        } catch (NoSuchPaddingException aE) {
            throw new GeneralSecurityException(aE.toString());
        }


    }

    public void wipe() {
        sLogUtils.beginLog("wipe");
        // Removes the saved IV and zeroes the in-memory copy. The key and the Cipher objects are
        // left as they are.
        mSharedPreferences.edit().remove(getIvPreferenceKey()).commit();
        if (mCipherIv != null) {
            Arrays.fill(mCipherIv, (byte) 0);
        }
        sLogUtils.endLog("wipe");

    }


    /**
     * Provide a preference key for storing this key id's IV
     *
     * @return the preference key
     */
    private String getIvPreferenceKey() {
        // For example, key id "k1" gives "IV-k1".
        return PREF_IV+mKeyId;
    }

    private static synchronized ExecutorService getSharedExecutor(int aNumThreads) {
        // The first caller creates a fixed pool, and later calls ignore aNumThreads and reuse it.
        // The method is synchronized so that concurrent constructors create only one pool.
        if (sSharedExecutor == null) {
            sSharedExecutor = Executors.newFixedThreadPool(aNumThreads);
        }
        return sSharedExecutor;
    }
}
