/*
 * Keeps every secret at rest under an Android key store key and moves secrets from one key to
 * another. A method decrypts its inputs with the device key its wrapper type names, works on the
 * plain bytes in memory, and returns the results re-encrypted under a device key or sealed for the
 * server. The constructor opens the preferences and the key store and wires the
 * KeyLifeCycleManagers to key store callbacks, but calls neither generateKey nor generateMacKey;
 * initialize does that for every alias. The ICC private key is held in memory between calls:
 * initIccKey sets it, buildSignedDynamicApplicationData needs it and wipeCryptoParameters drops
 * it.
 */
package com.sylatix.mpsdk.mcbp.androidcrypto;

import android.content.Context;
import android.content.SharedPreferences;

import com.sylatix.mpsdk.componentinterface.crypto.DatabaseCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.KeyLifeCycleManager;
import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.SessionData;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletDataCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.CmsDPublicKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.IccKekEncryptedKey;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.TransportKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;
import com.sylatix.mpsdk.utils.bytes.ByteArrayUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The library's crypto engine on the Android key store. Five device keys, each under a key id kept
 * in the shared preferences and rolled over by its KeyLifeCycleManager: the database storage key
 * and MAC key, the local data key (card secrets), the remote-management key encryption key (the
 * mobile keys and the RGK) and the wallet data key (PIN, fingerprint). The subclasses hold the
 * keys; this class builds the storage, wallet, remote-management and payment crypto on them.
 * <p>
 * The remote-management wire format lives here too, in the public static methods, so that a
 * server speaking the protocol uses the very same code: keys the server sends are AES/ECB/PKCS5
 * encrypted (under the RGK at registration, under the DEK later); a message is
 * {@code header || AES-CBC(zero IV, 16 random bytes || data) || HMAC-SHA256(header || ciphertext)},
 * with the mobile keys for a push and no header, and with the session's keys and the 3-byte
 * sender counter as header for requests and responses.
 */
public abstract class McbpCryptoEngine implements McbpCryptoServices, DatabaseCrypto, WalletDataCrypto,
        RemoteManagementCrypto, TransactionCrypto {

    /**
     * Name of the private shared preferences file that holds the key id entries, which are named
     * alias plus _ID or _ALT_ID.
     */
    private static final String PREFERENCES = "mcbp_crypto_engine";
    /**
     * Key store aliases, in the order of the index constants below; an alias's index also picks
     * its KeyLifeCycleManager in mKeyManagers, and the DST_MAC entry is the one alias built with
     * generateMacKey instead of generateKey.
     */
    private static final String[] ALIASES = {"CRYPTO_DST_DEK_KEK", "CRYPTO_DST_MAC_KEK", "CRYPTO_L_DEK_KEK",
            "CRYPTO_RM_KEK_KEK", "CRYPTO_W_DEK_KEK"};
    private static final int DST_DEK = 0;
    private static final int DST_MAC = 1;
    private static final int L_DEK = 2;
    private static final int RM_KEK = 3;
    private static final int W_DEK = 4;
    /**
     * Length of the random block put before the data in a sealed message: one AES block, so that
     * with a zero IV the same data still gives a different ciphertext each time.
     */
    private static final int RANDOM_BLOCK = 16;
    /**
     * Size of an HMAC-SHA256 tag, appended whole to a sealed message.
     */
    private static final int MAC_LENGTH = 32;
    /**
     * Length of the sender counter header on requests and responses, matching the 3 bytes that
     * counterBytes writes.
     */
    private static final int COUNTER_LENGTH = 3;
    /**
     * Public so that the receiving end can undo createSignedRgk with the same RSA transformation.
     */
    public static final String RGK_CIPHER = "RSA/ECB/PKCS1Padding";

    /**
     * Generator for the random block in sealMessage; it is static because sealMessage is static
     * and needs no engine instance.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Android key store, loaded with a null parameter in the constructor.
     */
    KeyStore mKeyStore;
    SharedPreferences mSharedPreferences;
    /**
     * Key and cipher caches (this field and the next); the only use in this class is emptying both
     * in wipeCryptoParameters.
     */
    Map<String, SecretKey> mKeys = new HashMap<>();
    Map<String, McbpCryptoEngineCipher> mCiphers = new HashMap<>();

    /**
     * One manager per alias, at that alias's index; every current key id lookup and every rollover
     * goes through these.
     */
    private final KeyLifeCycleManager[] mKeyManagers = new KeyLifeCycleManager[ALIASES.length];
    /** The card's ICC private key as CRT components p, q, dp, dq, u, once initIccKey has run. */
    private BigInteger[] mIccKey;

    McbpCryptoEngine(Context context) throws GeneralSecurityException, IOException {
        mSharedPreferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        mKeyStore = KeyStore.getInstance("AndroidKeyStore");
        // AndroidKeyStore takes a null load parameter, and it must be loaded before any alias can
        // be read.
        mKeyStore.load(null);
        // Callbacks the managers use during a rollover: make a key under a new id, move data
        // between key ids, and delete an old key. They route to the same abstract methods as
        // normal use, with checked() turning a null result into an exception.
        RolloverHelper rolloverHelper = new RolloverHelper() {
            @Override
            public void createKey(String keystoreAlias, String keyId) throws GeneralSecurityException {
                // The database MAC alias needs a MAC key; every other alias gets a cipher key.
                if (ALIASES[DST_MAC].equals(keystoreAlias)) {
                    generateMacKey(keystoreAlias, keyId);
                } else {
                    generateKey(keystoreAlias, keyId);
                }
            }

            @Override
            public byte[] encryptData(String keystoreAlias, String keyId, byte[] data) throws GeneralSecurityException {
                return checked(McbpCryptoEngine.this.encryptData(keystoreAlias, keyId, data));
            }

            @Override
            public byte[] decryptData(String keystoreAlias, String keyId, byte[] data) throws GeneralSecurityException {
                return checked(unencryptData(keystoreAlias, keyId, data));
            }

            @Override
            public String createUniqueKeyId() {
                // New key ids are random UUID strings, the same form that initialize creates.
                return UUID.randomUUID().toString();
            }

            @Override
            public void removeKey(String keyId) throws KeyStoreException {
                deleteKey(keyId);
            }
        };
        for (int key = 0; key < ALIASES.length; key++) {
            // Each manager gets the alias and two preference entry names: alias + _ID, which
            // initialize also reads and writes, and alias + _ALT_ID.
            mKeyManagers[key] = new KeyLifeCycleManagerImpl(mSharedPreferences, rolloverHelper, ALIASES[key] + "_ID",
                    ALIASES[key], ALIASES[key] + "_ALT_ID");
        }
    }

    /** Makes or loads every device key under its current id. */
    void initialize() throws GeneralSecurityException {
        for (int key = 0; key < ALIASES.length; key++) {
            // On first run the _ID entry is absent, so a UUID is made and written with commit,
            // which reaches disk before the key is generated under it.
            String keyId = mSharedPreferences.getString(ALIASES[key] + "_ID", null);
            if (keyId == null) {
                keyId = UUID.randomUUID().toString();
                mSharedPreferences.edit().putString(ALIASES[key] + "_ID", keyId).commit();
            }
            // Runs for every alias on each call, whether or not a key under that id already
            // exists.
            if (key == DST_MAC) {
                generateMacKey(ALIASES[key], keyId);
            } else {
                generateKey(ALIASES[key], keyId);
            }
        }
    }

    abstract boolean wipeSpecificCryptoParameters();

    abstract void generateKey(String keystoreAlias, String keyId) throws GeneralSecurityException;

    abstract void generateMacKey(String keystoreAlias, String keyId) throws GeneralSecurityException;

    abstract SecretKey getKey(String keystoreAlias, String keyId) throws GeneralSecurityException;

    abstract void deleteKey(String keyId) throws KeyStoreException;

    abstract byte[] macData(String keystoreAlias, String keyId, byte[] data) throws GeneralSecurityException;

    abstract byte[] encryptData(String keystoreAlias, String keyId, byte[] data) throws GeneralSecurityException;

    abstract byte[] unencryptData(String keystoreAlias, String keyId, byte[] data) throws GeneralSecurityException;

    byte[] getRandom(int size) {
        return ByteArrayUtils.getRandomByteArray(size);
    }

    /**
     * Turns a null result of a key store operation into a GeneralSecurityException, so encrypt,
     * decrypt and the rollover callbacks never return null.
     */
    private static byte[] checked(byte[] result) throws GeneralSecurityException {
        if (result == null) {
            throw new GeneralSecurityException("Key store operation failed");
        }
        return result;
    }

    private String keyId(int key) {
        // Asks the manager on every call, so after a rollover the next operation already uses the
        // new id; this class caches no id.
        return new String(mKeyManagers[key].getCurrentKeyId());
    }

    private byte[] encrypt(int key, byte[] data) throws GeneralSecurityException {
        return checked(encryptData(ALIASES[key], keyId(key), data));
    }

    private byte[] decrypt(int key, byte[] data) throws GeneralSecurityException {
        return checked(unencryptData(ALIASES[key], keyId(key), data));
    }

    // ---- McbpCryptoServices

    @Override
    public DatabaseCrypto getDatabaseCrypto() {
        // One object serves all four crypto roles, so they all share the same keys, managers and
        // ICC key.
        return this;
    }

    @Override
    public RemoteManagementCrypto getRemoteManagementCrypto() {
        return this;
    }

    @Override
    public TransactionCrypto getTransactionCrypto() {
        return this;
    }

    @Override
    public WalletDataCrypto getWalletDataCrypto() {
        return this;
    }

    @Override
    public KeyLifeCycleManager getDatabaseStorageKeyManager() {
        return mKeyManagers[DST_DEK];
    }

    @Override
    public KeyLifeCycleManager getDatabaseStorageMacKeyManager() {
        return mKeyManagers[DST_MAC];
    }

    @Override
    public KeyLifeCycleManager getLocalDataEncryptionKeyManager() {
        return mKeyManagers[L_DEK];
    }

    @Override
    public KeyLifeCycleManager getRemoteManagementKeyEncryptionKeyManager() {
        return mKeyManagers[RM_KEK];
    }

    @Override
    public KeyLifeCycleManager getWalletDataEncryptionKeyManager() {
        return mKeyManagers[W_DEK];
    }

    /** Deletes every device key; the next engine starts with new ones. */
    @Override
    public boolean wipeCryptoParameters() {
        // Runs the subclass wipe first, then each manager's wipe; the non-short-circuit &= still
        // calls every wipeKey after one returns false, and the result is true only if all of them
        // succeeded.
        boolean wiped = wipeSpecificCryptoParameters();
        for (KeyLifeCycleManager manager : mKeyManagers) {
            wiped &= manager.wipeKey();
        }
        // Empties both caches and drops the ICC key, so buildSignedDynamicApplicationData fails
        // until initIccKey runs again.
        mKeys.clear();
        mCiphers.clear();
        mIccKey = null;
        return wiped;
    }

    // ---- DatabaseCrypto

    @Override
    public DstDekEncryptedData encryptDataForStorage(byte[] plainData) throws GeneralSecurityException {
        return new DstDekEncryptedData(encrypt(DST_DEK, plainData));
    }

    @Override
    public byte[] unencryptStoredDataForUse(DstDekEncryptedData encryptedData) throws GeneralSecurityException {
        return decrypt(DST_DEK, encryptedData.getEncryptedData());
    }

    @Override
    public byte[] generateMac(byte[] data) throws GeneralSecurityException {
        // Always uses the current MAC key id.
        return macData(ALIASES[DST_MAC], keyId(DST_MAC), data);
    }

    @Override
    public byte[] generateMac(byte[] macKeyId, byte[] data) throws GeneralSecurityException {
        // Uses the key id the caller passes instead of the current one.
        return macData(ALIASES[DST_MAC], new String(macKeyId), data);
    }

    @Override
    public boolean isMacValid(byte[] data, byte[] mac) throws GeneralSecurityException {
        // Recomputes the MAC under the current key id and compares in constant time; a MAC made
        // under another key id does not match.
        return MessageDigest.isEqual(generateMac(data), mac);
    }

    // ---- WalletDataCrypto

    @Override
    public WalletDekEncryptedData encryptWalletData(byte[] data) {
        // The interface method declares no checked exception, so a key store failure is rethrown
        // unchecked.
        try {
            return new WalletDekEncryptedData(encrypt(W_DEK, data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Wallet data encryption failed", e);
        }
    }

    // ---- RemoteManagementCrypto

    @Override
    public RMKekEncryptedData generateEncryptedRgk() throws GeneralSecurityException {
        // A new 16-byte (AES-128) RGK; it leaves this method only encrypted under the RM KEK, and
        // the plain copy is zeroed in finally even when encryption throws.
        byte[] rgk = getRandom(16);
        try {
            return new RMKekEncryptedData(encrypt(RM_KEK, rgk));
        } finally {
            Arrays.fill(rgk, (byte) 0);
        }
    }

    /** The RGK for the server: encrypted under its public key (X.509 encoded). */
    @Override
    public CmsDPublicKeyEncryptedData createSignedRgk(RMKekEncryptedData rgk, byte[] cmsdPublicKey)
            throws GeneralSecurityException {
        // PKCS#1 v1.5 RSA encryption with the server's X.509 public key; the 16-byte RGK fits in
        // one block for any key of 512 bits or more.
        Cipher cipher = Cipher.getInstance(RGK_CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE,
                KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(cmsdPublicKey)));
        return new CmsDPublicKeyEncryptedData(cipher.doFinal(decrypt(RM_KEK, rgk.getEncryptedData())));
    }

    @Override
    public RMKekEncryptedData exchangeRgkForRmKek(RMKekEncryptedData encryptedRgk, RgkEncryptedData rgkEncryptedKey)
            throws GeneralSecurityException {
        // Decrypts the RGK with the RM KEK, unwraps the server's key with it, then stores that key
        // under the RM KEK again.
        byte[] key = unwrapKey(decrypt(RM_KEK, encryptedRgk.getEncryptedData()), rgkEncryptedKey.getEncryptedData());
        return new RMKekEncryptedData(encrypt(RM_KEK, key));
    }

    @Override
    public RgkEncryptedData encryptPinBlockWithRgk(RMKekEncryptedData encryptedRgk,
            WalletIdentificationDataProvider walletIdentificationDataProvider, WalletDekEncryptedData pin)
            throws GeneralSecurityException {
        // The PIN comes out of wallet storage, is formatted by pinBlock with the payment app
        // instance id, and is AES/ECB-encrypted under the plain RGK. Example: a 4-byte PIN and a
        // 32-byte id give a 37-byte block, padded to 48 bytes.
        return new RgkEncryptedData(wrapKey(decrypt(RM_KEK, encryptedRgk.getEncryptedData()),
                pinBlock(decrypt(W_DEK, pin.getEncryptedData()), walletIdentificationDataProvider.getPaymentAppInstanceId())));
    }

    @Override
    public DekEncryptedData encryptPinBlockWithDek(RMKekEncryptedData encryptedDekKey,
            WalletIdentificationDataProvider walletIdentificationDataProvider, WalletDekEncryptedData pin)
            throws GeneralSecurityException {
        // Same as the RGK variant, but under the DEK.
        return new DekEncryptedData(wrapKey(decrypt(RM_KEK, encryptedDekKey.getEncryptedData()),
                pinBlock(decrypt(W_DEK, pin.getEncryptedData()), walletIdentificationDataProvider.getPaymentAppInstanceId())));
    }

    @Override
    public byte[] decryptPushedRemoteData(RMKekEncryptedData encryptedTransportKey, RMKekEncryptedData encryptedMacKey,
            byte[] encryptedData) throws GeneralSecurityException {
        // A push has no header, so headerLength is 0, and it uses the mobile keys directly instead
        // of session keys; the result keeps its 16 leading random bytes.
        return openMessage(decrypt(RM_KEK, encryptedTransportKey.getEncryptedData()),
                decrypt(RM_KEK, encryptedMacKey.getEncryptedData()), 0, encryptedData);
    }

    @Override
    public byte[] calculateAuthenticationCode(SessionData sessionData, byte[] mobileKeySetId,
            WalletIdentificationDataProvider walletIdentificationDataProvider) throws GeneralSecurityException {
        // HMAC-SHA256 keyed by the session code over the mobile key set id followed by the payment
        // app instance id.
        return authenticationCode(sessionData.getSessionCode(), mobileKeySetId,
                walletIdentificationDataProvider.getPaymentAppInstanceId());
    }

    @Override
    public TransportKeyEncryptedData buildRemoteServiceRequest(RMKekEncryptedData encryptedTransportKey,
            RMKekEncryptedData encryptedMacKey, byte[] serviceRequestData,
            WalletIdentificationDataProvider walletIdentificationDataProvider, SessionData sessionData, int counter)
            throws GeneralSecurityException {
        // Derives this session's keys: keys[0] encrypts and keys[1] MACs.
        byte[][] keys = sessionKeys(decrypt(RM_KEK, encryptedTransportKey.getEncryptedData()),
                decrypt(RM_KEK, encryptedMacKey.getEncryptedData()), sessionData.getSessionCode());
        // The 3-byte counter is the header; it is sent in clear but covered by the MAC.
        return new TransportKeyEncryptedData(sealMessage(keys[0], keys[1], counterBytes(counter), serviceRequestData));
    }

    @Override
    public byte[] decryptRemoteServiceResponse(RMKekEncryptedData encryptedTransportKey, RMKekEncryptedData encryptedMacKey,
            TransportKeyEncryptedData encryptedResponseData, SessionData sessionData) throws GeneralSecurityException {
        byte[][] keys = sessionKeys(decrypt(RM_KEK, encryptedTransportKey.getEncryptedData()),
                decrypt(RM_KEK, encryptedMacKey.getEncryptedData()), sessionData.getSessionCode());
        // A header length of 3 skips the sender counter, which the MAC covers but this method does
        // not return.
        byte[] plain = openMessage(keys[0], keys[1], COUNTER_LENGTH, encryptedResponseData.getEncryptedData());
        // Drops the 16 random bytes that sealMessage put in front of the data.
        return Arrays.copyOfRange(plain, RANDOM_BLOCK, plain.length);
    }

    @Override
    public LocalDekEncryptedData exchangeDekForLocalDek(DekEncryptedData dataEncryptedWithDek, RMKekEncryptedData encryptedDekKey)
            throws GeneralSecurityException {
        // Moves data from the server's DEK to the local data key: unwrap under the plain DEK, then
        // encrypt under L_DEK.
        byte[] plain = unwrapKey(decrypt(RM_KEK, encryptedDekKey.getEncryptedData()), dataEncryptedWithDek.getEncryptedData());
        return new LocalDekEncryptedData(encrypt(L_DEK, plain));
    }

    /** The ICC private key for the device: its components p, q, dp, dq, u of equal length, under the local data key. */
    @Override
    public LocalDekEncryptedData exchangeIccKekForLocalDek(DekEncryptedData encryptedIccKek, RMKekEncryptedData encryptedDekKey,
            IccKekEncryptedKey components) throws GeneralSecurityException {
        // The DEK unwraps the ICC KEK, and the ICC KEK then unwraps each CRT component.
        byte[] kek = unwrapKey(decrypt(RM_KEK, encryptedDekKey.getEncryptedData()), encryptedIccKek.getEncryptedData());
        LocalDekEncryptedData[] parts = {components.getP(), components.getQ(), components.getDp(), components.getDq(),
                components.getU()};
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        // The order p, q, dp, dq, u is fixed because initIccKey splits the result into five equal
        // parts in that order, so every component must have the same length.
        for (LocalDekEncryptedData part : parts) {
            byte[] plain = unwrapKey(kek, part.getEncryptedData());
            key.write(plain, 0, plain.length);
        }
        return new LocalDekEncryptedData(encrypt(L_DEK, key.toByteArray()));
    }

    @Override
    public LocalDekEncryptedData getLocalDekEncryptedIdn(RMKekEncryptedData encryptedDekKey, DekEncryptedData dekEncryptedIdn)
            throws GeneralSecurityException {
        // Same conversion as exchangeDekForLocalDek, with its two arguments in the other order.
        return exchangeDekForLocalDek(dekEncryptedIdn, encryptedDekKey);
    }

    // ---- TransactionCrypto

    /** Loads the card's ICC private key (p, q, dp, dq, u of equal length) and gives its length in bytes. */
    @Override
    public int initIccKey(LocalDekEncryptedData encryptedIccKey) throws GeneralSecurityException {
        byte[] components = decrypt(L_DEK, encryptedIccKey.getEncryptedData());
        // Integer division: 320 bytes give five 64-byte parts, and any bytes past five times the
        // part length are not read.
        int part = components.length / 5;
        BigInteger[] key = new BigInteger[5];
        for (int i = 0; i < 5; i++) {
            // Signum 1 reads each part as an unsigned big-endian number, so a leading byte of 0x80
            // or more stays positive.
            key[i] = new BigInteger(1, Arrays.copyOfRange(components, i * part, (i + 1) * part));
        }
        // The plain byte copy is zeroed once it is parsed; from then on the key exists only as the
        // BigIntegers in mIccKey.
        Arrays.fill(components, (byte) 0);
        mIccKey = key;
        // Modulus length in bytes, rounded up: two 512-bit primes give a 1024-bit p*q and a result
        // of 128.
        return (key[0].multiply(key[1]).bitLength() + 7) / 8;
    }

    /** The UMD session key of a MOBILE_PIN card: the single use key bound to the wallet PIN. */
    @Override
    public LocalDekEncryptedData deriveSessionKeyFromSingleUseKey(PinDataProvider pinDataProvider,
            LocalDekEncryptedData encryptedSingleUseKey) throws GeneralSecurityException {
        byte[] suk = decrypt(L_DEK, encryptedSingleUseKey.getEncryptedData());
        byte[] pin = decrypt(W_DEK, pinDataProvider.getEncryptedCurrentPin().getEncryptedData());
        // The session key is the first 16 bytes of HMAC-SHA256(single use key, PIN), so the same
        // single use key gives a different session key for a different PIN.
        byte[] sessionKey = Arrays.copyOf(hmac(suk, pin), 16);
        Arrays.fill(suk, (byte) 0);
        Arrays.fill(pin, (byte) 0);
        return new LocalDekEncryptedData(encrypt(L_DEK, sessionKey));
    }

    @Override
    public LocalDekEncryptedData encryptSessionKey(byte[] sessionKey) {
        try {
            return new LocalDekEncryptedData(encrypt(L_DEK, sessionKey));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Session key encryption failed", e);
        }
    }

    @Override
    public TransactionCryptograms buildGenerateAcCryptograms(byte[] cdol, LocalDekEncryptedData encryptedUmdSessionKey,
            LocalDekEncryptedData encryptedMdSessionKey) throws GeneralSecurityException {
        // Both cryptograms are the retail MAC of the same CDOL data, one under the MD session key
        // and one under the UMD session key; the plain session keys are decrypted from L_DEK on
        // each call.
        final byte[] md = retailMac(decrypt(L_DEK, encryptedMdSessionKey.getEncryptedData()), cdol);
        final byte[] umd = retailMac(decrypt(L_DEK, encryptedUmdSessionKey.getEncryptedData()), cdol);
        // The getters return the computed arrays themselves, not copies.
        return new TransactionCryptograms() {
            @Override
            public byte[] getMdCryptogram() {
                return md;
            }

            @Override
            public byte[] getUmdCryptogram() {
                return umd;
            }
        };
    }

    @Override
    public TransactionCryptograms buildComputeCcCryptograms(byte[] cdol, LocalDekEncryptedData encryptedUmdSessionKey,
            LocalDekEncryptedData encryptedMdSessionKey) throws GeneralSecurityException {
        // Computes the same two retail MACs as buildGenerateAcCryptograms.
        return buildGenerateAcCryptograms(cdol, encryptedUmdSessionKey, encryptedMdSessionKey);
    }

    /**
     * Signed dynamic application data: header || format || ICC dynamic number (length and IDN) ||
     * the dynamic data but its last (terminal) bytes || SHA-1 over format to terminal data ||
     * trailer, as long as the ICC key, signed with the ICC private key.
     */
    @Override
    public byte[] buildSignedDynamicApplicationData(byte[] ddaHeader, byte[] ddaTrailer, byte[] udol, byte[] natc,
            LocalDekEncryptedData encryptedIdn) throws GeneralSecurityException {
        // Needs initIccKey to have run first; wipeCryptoParameters clears the key again.
        if (mIccKey == null) {
            throw new GeneralSecurityException("ICC key not initialised");
        }
        byte[] idn = decrypt(L_DEK, encryptedIdn.getEncryptedData());
        BigInteger[] key = mIccKey;
        int keyLength = (key[0].multiply(key[1]).bitLength() + 7) / 8;
        // Number of natc bytes that fit in the block after the fixed parts (header, UDOL, one IDN
        // length byte, IDN, 20 SHA-1 bytes and the trailer). Example: a 128-byte key with header
        // 1, UDOL 3, IDN 8 and trailer 1 gives 128-1-3-1-8-20-1 = 94.
        int signedLength = keyLength - ddaHeader.length - udol.length - 1 - idn.length - 20 - ddaTrailer.length;
        ByteArrayOutputStream hashed = new ByteArrayOutputStream();
        hashed.write(udol, 0, udol.length);
        // Writes only the low byte of the IDN length, so the IDN must be shorter than 256 bytes.
        hashed.write(idn.length);
        hashed.write(idn, 0, idn.length);
        hashed.write(natc, 0, natc.length);
        byte[] hashInput = hashed.toByteArray();
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        block.write(ddaHeader, 0, ddaHeader.length);
        // Writes UDOL, the length byte, the IDN and the first signedLength bytes of natc, which
        // makes the block exactly keyLength bytes long; signedLength must be between 0 and
        // natc.length, or write throws IndexOutOfBoundsException.
        block.write(hashInput, 0, udol.length + 1 + idn.length + signedLength);
        // The hash covers all of hashInput, including any natc bytes that the block leaves out.
        byte[] hash = sha1(hashInput);
        block.write(hash, 0, hash.length);
        block.write(ddaTrailer, 0, ddaTrailer.length);
        BigInteger c = new BigInteger(1, block.toByteArray());
        // RSA-CRT: m1 = c^dp mod p and m2 = c^dq mod q.
        BigInteger m1 = c.modPow(key[2], key[0]);
        BigInteger m2 = c.modPow(key[3], key[1]);
        // Garner's recombination m = ((u(m1 - m2)) mod p) q + m2. BigInteger.mod never returns a
        // negative value, so m lies in 0..pq-1, and it equals c^d mod pq when u is q^-1 mod p.
        BigInteger m = key[4].multiply(m1.subtract(m2)).mod(key[0]).multiply(key[1]).add(m2);
        // Gives a fixed-length output, left-padded with zeros when the signature value has leading
        // zero bytes.
        return toLength(m, keyLength);
    }

    @Override
    public byte[] sha1(byte[] data) {
        return digest("SHA-1", data);
    }

    @Override
    public byte[] sha256(byte[] data) {
        return digest("SHA-256", data);
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] toLength(BigInteger value, int length) {
        // toByteArray is two's complement, so its result may carry an extra 0x00 sign byte or be
        // shorter than length.
        byte[] bytes = value.toByteArray();
        byte[] out = new byte[length];
        int copy = Math.min(bytes.length, length);
        // Copies the rightmost bytes, right-aligned: with length 128, a 129-byte array with a sign
        // byte loses that byte, and a 127-byte value gets one leading zero.
        System.arraycopy(bytes, bytes.length - copy, out, length - copy, copy);
        return out;
    }

    /** ISO 9797-1 MAC algorithm 3 (single DES chain, triple DES end) with padding method 2; 8 bytes. */
    static byte[] retailMac(byte[] key, byte[] data) throws GeneralSecurityException {
        // Padding method 2 always adds at least one byte: 13 bytes pad to 16 with 0x80 at index
        // 13, and 16 bytes pad to 24; the remaining bytes stay zero from copyOf.
        byte[] padded = Arrays.copyOf(data, (data.length / 8 + 1) * 8);
        padded[data.length] = (byte) 0x80;
        Cipher chain = Cipher.getInstance("DES/CBC/NoPadding");
        // Single-DES CBC with a zero IV under the key's first 8 bytes (K1); only the last block of
        // the result is used.
        chain.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"), new IvParameterSpec(new byte[8]));
        byte[] chained = chain.doFinal(padded);
        Cipher single = Cipher.getInstance("DES/ECB/NoPadding");
        // The last block is then decrypted with K2 (key bytes 8 to 15) and encrypted again with
        // K1, so the key must be at least 16 bytes long.
        single.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 8, 8, "DES"));
        byte[] block = single.doFinal(chained, chained.length - 8, 8);
        single.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
        return single.doFinal(block);
    }

    // ---- The remote-management wire format (used by the engine and by a server alike)

    /** A PIN as the server reads it: its length, its digits, then the wallet's payment app instance id. */
    public static byte[] pinBlock(byte[] pin, byte[] paymentAppInstanceId) {
        // Example: PIN bytes 01 02 03 04 and a 32-byte id give 04 01 02 03 04 followed by the id,
        // 37 bytes; the length byte keeps only the low 8 bits of the PIN length.
        byte[] block = new byte[1 + pin.length + paymentAppInstanceId.length];
        block[0] = (byte) pin.length;
        System.arraycopy(pin, 0, block, 1, pin.length);
        System.arraycopy(paymentAppInstanceId, 0, block, 1 + pin.length, paymentAppInstanceId.length);
        return block;
    }

    /** Encrypts a key or secret under a key of the server (RGK, DEK): AES/ECB/PKCS5Padding. */
    public static byte[] wrapKey(byte[] key, byte[] data) throws GeneralSecurityException {
        // ECB with PKCS5 padding: the output is the input rounded up to the next multiple of 16,
        // with at least one padding byte, and the key must be 16, 24 or 32 bytes.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    /**
     * A wrong key or damaged data usually fails the padding check with a BadPaddingException,
     * which is a GeneralSecurityException.
     */
    public static byte[] unwrapKey(byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }

    /** The session's encryption and MAC keys, from the mobile transport and MAC keys and the session code. */
    public static byte[][] sessionKeys(byte[] transportKey, byte[] macKey, byte[] sessionCode) throws GeneralSecurityException {
        // Index 0 is the first 16 bytes of HMAC-SHA256(transport key, session code), an AES-128
        // key; index 1 is the full 32-byte HMAC-SHA256(MAC key, session code). Both ends must
        // derive the same pair to read each other's messages.
        return new byte[][]{Arrays.copyOf(hmac(transportKey, sessionCode), 16), hmac(macKey, sessionCode)};
    }

    public static byte[] authenticationCode(byte[] sessionCode, byte[] mobileKeySetId, byte[] paymentAppInstanceId)
            throws GeneralSecurityException {
        // Puts the mobile key set id first and the payment app instance id after it; copyOf keeps
        // the first id and leaves room for the second.
        byte[] data = Arrays.copyOf(mobileKeySetId, mobileKeySetId.length + paymentAppInstanceId.length);
        System.arraycopy(paymentAppInstanceId, 0, data, mobileKeySetId.length, paymentAppInstanceId.length);
        return hmac(sessionCode, data);
    }

    public static byte[] counterBytes(int counter) {
        // Big-endian low 24 bits: 70000 (0x011170) gives 01 11 70, and any bits above 24 are
        // dropped.
        return new byte[]{(byte) (counter >> 16), (byte) (counter >> 8), (byte) counter};
    }

    /** header || AES-CBC(zero IV, 16 random bytes || data) || HMAC-SHA256(header || ciphertext). */
    public static byte[] sealMessage(byte[] encryptionKey, byte[] macKey, byte[] header, byte[] data)
            throws GeneralSecurityException {
        // Fills the whole buffer with random bytes, then overwrites all but the first 16 with the
        // data.
        byte[] plain = new byte[RANDOM_BLOCK + data.length];
        RANDOM.nextBytes(plain);
        System.arraycopy(data, 0, plain, RANDOM_BLOCK, data.length);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encryptionKey, "AES"), new IvParameterSpec(new byte[16]));
        // Allocates the header and the padded ciphertext in one array, with the header already in
        // front. Example: 20 data bytes give 36 plain and 48 cipher bytes, so with a 3-byte header
        // the body is 51 bytes and the sealed message 83.
        byte[] body = Arrays.copyOf(header, header.length + cipher.getOutputSize(plain.length));
        cipher.doFinal(plain, 0, plain.length, body, header.length);
        // The MAC covers both the header and the ciphertext, so a changed counter makes the MAC
        // check fail.
        byte[] mac = hmac(macKey, body);
        byte[] sealed = Arrays.copyOf(body, body.length + MAC_LENGTH);
        System.arraycopy(mac, 0, sealed, body.length, MAC_LENGTH);
        return sealed;
    }

    /** Checks the MAC and gives the plain text, its 16 random bytes first. */
    public static byte[] openMessage(byte[] encryptionKey, byte[] macKey, int headerLength, byte[] sealed)
            throws GeneralSecurityException {
        // The shortest valid message is the header, one AES block for the random bytes, and the
        // MAC.
        if (sealed.length < headerLength + RANDOM_BLOCK + MAC_LENGTH) {
            throw new GeneralSecurityException("Message too short");
        }
        byte[] body = Arrays.copyOf(sealed, sealed.length - MAC_LENGTH);
        // Checks the MAC in constant time before any decryption, so altered data never reaches the
        // padding check.
        if (!MessageDigest.isEqual(hmac(macKey, body), Arrays.copyOfRange(sealed, body.length, sealed.length))) {
            throw new GeneralSecurityException("Message MAC mismatch");
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encryptionKey, "AES"), new IvParameterSpec(new byte[16]));
        // Decrypts only the ciphertext after the header; the result still begins with the 16
        // random bytes.
        return cipher.doFinal(body, headerLength, body.length - headerLength);
    }

    private static byte[] hmac(byte[] key, byte[] data) throws GeneralSecurityException {
        // Creates a new Mac instance on every call, so the static methods share no Mac object
        // across threads.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }
}
