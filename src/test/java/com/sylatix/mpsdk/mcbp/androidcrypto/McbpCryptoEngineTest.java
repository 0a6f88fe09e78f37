/*
 * Checks the crypto engine the factory builds against server-side steps done with the engine's
 * static helpers (wrapKey, sealMessage, openMessage, sessionKeys, retailMac, pinBlock,
 * authenticationCode). registered runs an RSA handshake once per test instance so that test and
 * engine share one RGK. Each key under test is then wrapped with the server's RGK copy and
 * exchanged into RM-KEK form, the form the engine's remote-management calls take. The tests cover
 * storage, MAC and wallet encryption, the push, request and response messages, and card secrets
 * used for cryptograms and signed dynamic data.
 */
package com.sylatix.mpsdk.mcbp.androidcrypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sylatix.mpsdk.card.profile.v2.ContactlessPaymentDataV2Json.IccPrivateKeyCrtComponentsJson;
import com.sylatix.mpsdk.componentinterface.crypto.SessionData;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DstDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.TransportKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;
import com.sylatix.mpsdk.utils.bytes.ByteArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import javax.crypto.Cipher;

/** The key-store crypto engine as the factory builds it, against a server's side of the same wire format. */
@RunWith(RobolectricTestRunner.class)
public class McbpCryptoEngineTest {

    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * The cast requires the factory to return a McbpCryptoEngine; otherwise every test fails when
     * the instance is built.
     */
    private final McbpCryptoEngine engine =
            (McbpCryptoEngine) new McbpCryptoEngineFactory().getCryptoEngine(RuntimeEnvironment.getApplication());
    /**
     * The wallet provider returns these same bytes, so the expected PIN block and authentication
     * code are computed from the identical instance id.
     */
    private final byte[] instanceId = "APP-1".getBytes();
    private final WalletIdentificationDataProvider wallet = new WalletIdentificationDataProvider() {
        public byte[] getPaymentAppInstanceId() {
            return instanceId;
        }

        public byte[] getPaymentAppProviderId() {
            return "PROVIDER".getBytes();
        }

        public WalletDekEncryptedData getEncryptedDeviceFingerPrint() {
            return null;
        }

        public void onKeyRollover(WalletDekEncryptedData data) {
        }
    };

    /**
     * The device's encrypted RGK and the server's plain copy are set together on the first
     * registered call. JUnit makes a new instance per test, so each test does the handshake once.
     */
    private RMKekEncryptedData rgk;
    private byte[] serverRgk;

    /** A key as registration leaves it on the device: sent under the RGK, kept under the RM KEK. */
    private RMKekEncryptedData registered(byte[] key) throws GeneralSecurityException {
        if (rgk == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(1024);
            KeyPair server = generator.generateKeyPair();
            // The engine makes the RGK and encrypts it under the server's public key. The server
            // side decrypts it with RGK_CIPHER and its private key to obtain serverRgk.
            rgk = engine.generateEncryptedRgk();
            Cipher rsa = Cipher.getInstance(McbpCryptoEngine.RGK_CIPHER);
            rsa.init(Cipher.DECRYPT_MODE, server.getPrivate());
            serverRgk = rsa.doFinal(engine.createSignedRgk(rgk, server.getPublic().getEncoded()).getEncryptedData());
        }
        // Later calls reuse rgk, so every key in one test is wrapped under the same RGK.
        return engine.exchangeRgkForRmKek(rgk, new RgkEncryptedData(McbpCryptoEngine.wrapKey(serverRgk, key)));
    }

    private static byte[] random(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static SessionData session(final byte[] code) {
        // Only the session code carries data. Expiry, pending action and token reference are null,
        // and validity is 0.
        return new SessionData() {
            public byte[] getSessionCode() {
                return code;
            }

            public String getExpiryTimestamp() {
                return null;
            }

            public int getValidForSeconds() {
                return 0;
            }

            public String getPendingAction() {
                return null;
            }

            public String getTokenUniqueReference() {
                return null;
            }
        };
    }

    @Test
    public void storageAndWalletDataStayEncryptedUnderDeviceKeys() throws Exception {
        assertNotNull(engine);
        byte[] profile = "card profile".getBytes();
        DstDekEncryptedData stored = engine.getDatabaseCrypto().encryptDataForStorage(profile);
        // Stored bytes must differ from the plaintext yet decrypt back to it. A MAC over "row"
        // must be rejected for "rows".
        assertFalse(Arrays.equals(profile, stored.getEncryptedData()));
        assertArrayEquals(profile, engine.unencryptStoredDataForUse(stored));
        byte[] mac = engine.generateMac("row".getBytes());
        assertTrue(engine.isMacValid("row".getBytes(), mac));
        assertFalse(engine.isMacValid("rows".getBytes(), mac));
        assertFalse(Arrays.equals("1234".getBytes(), engine.getWalletDataCrypto().encryptWalletData("1234".getBytes()).getEncryptedData()));
    }

    @Test
    public void registrationPushRequestAndResponseMatchTheServerSide() throws Exception {
        byte[] transportKey = random(16);
        byte[] macKey = random(16);
        RMKekEncryptedData deviceTransportKey = registered(transportKey);
        RMKekEncryptedData deviceMacKey = registered(macKey);
        WalletDekEncryptedData pin = engine.encryptWalletData("1234".getBytes());
        // The wallet-encrypted PIN is re-encrypted under the RGK. The server unwraps it with its
        // copy and compares it with pinBlock of the PIN and instance id.
        assertArrayEquals(McbpCryptoEngine.pinBlock("1234".getBytes(), instanceId), McbpCryptoEngine.unwrapKey(serverRgk,
                engine.encryptPinBlockWithRgk(rgk, wallet, pin).getEncryptedData()));

        // The push is sealed with the raw transport and MAC keys and an empty counter. The
        // decrypted push has 16 bytes before the JSON, which the assertion skips.
        byte[] push = McbpCryptoEngine.sealMessage(transportKey, macKey, new byte[0], "{\"a\":1}".getBytes());
        byte[] pushed = engine.decryptPushedRemoteData(deviceTransportKey, deviceMacKey, push);
        assertEquals("{\"a\":1}", new String(pushed, 16, pushed.length - 16));

        byte[] code = random(16);
        // Session keys come from both keys and the session code; keys[0] and keys[1] open the
        // device's request.
        byte[][] keys = McbpCryptoEngine.sessionKeys(transportKey, macKey, code);
        TransportKeyEncryptedData request = engine.buildRemoteServiceRequest(deviceTransportKey, deviceMacKey,
                "{\"r\":2}".getBytes(), wallet, session(code), 5);
        byte[] opened = McbpCryptoEngine.openMessage(keys[0], keys[1], 3, request.getEncryptedData());
        // The first 3 request bytes are the counter, read as an unsigned big-endian number: 00 00
        // 05 gives 5, the counter passed in.
        assertEquals(5, new BigInteger(1, Arrays.copyOf(request.getEncryptedData(), 3)).intValue());
        assertEquals("{\"r\":2}", new String(opened, 16, opened.length - 16));
        assertArrayEquals(McbpCryptoEngine.authenticationCode(code, "KS".getBytes(), instanceId),
                engine.calculateAuthenticationCode(session(code), "KS".getBytes(), wallet));

        // The response is sealed under counter 1. Flipping one bit of its middle byte must make
        // decryption throw.
        byte[] response = McbpCryptoEngine.sealMessage(keys[0], keys[1], McbpCryptoEngine.counterBytes(1), "{}".getBytes());
        assertEquals("{}", new String(engine.decryptRemoteServiceResponse(deviceTransportKey, deviceMacKey,
                new TransportKeyEncryptedData(response), session(code))));
        response[response.length / 2] ^= 1;
        try {
            engine.decryptRemoteServiceResponse(deviceTransportKey, deviceMacKey, new TransportKeyEncryptedData(response), session(code));
            fail("a tampered response must be refused");
        } catch (GeneralSecurityException expected) {
            // MAC mismatch
        }
    }

    @Test
    public void cardSecretsFromTheServerSignAndComputeCryptograms() throws Exception {
        byte[] dek = random(16);
        RMKekEncryptedData deviceDek = registered(dek);
        byte[] sessionKey = random(16);
        // The session key travels wrapped under the DEK and is exchanged for local-DEK form;
        // localKey is passed for both keys.
        LocalDekEncryptedData localKey = engine.exchangeDekForLocalDek(
                new DekEncryptedData(McbpCryptoEngine.wrapKey(dek, sessionKey)), deviceDek);
        byte[] cdol = random(29);
        assertArrayEquals(McbpCryptoEngine.retailMac(sessionKey, cdol),
                engine.buildGenerateAcCryptograms(cdol, localKey, localKey).getUmdCryptogram());
        // A retail MAC is 8 bytes, the size of the UMD cryptogram compared above.
        assertEquals(8, McbpCryptoEngine.retailMac(sessionKey, cdol).length);

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair icc = generator.generateKeyPair();
        RSAPrivateCrtKey key = (RSAPrivateCrtKey) icc.getPrivate();
        byte[] iccKek = random(16);
        // Each CRT component is padded to 64 bytes and wrapped under the ICC KEK, which itself
        // travels wrapped under the DEK.
        IccPrivateKeyCrtComponentsJson components = new IccPrivateKeyCrtComponentsJson();
        components.p = part(iccKek, key.getPrimeP());
        components.q = part(iccKek, key.getPrimeQ());
        components.dp = part(iccKek, key.getPrimeExponentP());
        components.dq = part(iccKek, key.getPrimeExponentQ());
        components.u = part(iccKek, key.getCrtCoefficient());
        LocalDekEncryptedData localIcc = engine.exchangeIccKekForLocalDek(
                new DekEncryptedData(McbpCryptoEngine.wrapKey(dek, iccKek)), deviceDek, components);
        // 128 is the modulus length in bytes of the 1024-bit key (1024 / 8).
        assertEquals(128, engine.initIccKey(localIcc));

        byte[] idn = random(8);
        // 128 − 34 + 4 = 98 bytes of dynamic data, so the hashed input below is 3 + 1 + 8 + 98 =
        // 110 bytes.
        byte[] dynamicData = random(128 - 34 + 4);
        byte[] sdad = engine.buildSignedDynamicApplicationData(new byte[]{0x6A}, new byte[]{(byte) 0xBC},
                new byte[]{0x05, 0x01, 0x26}, dynamicData, engine.encryptSessionKey(idn));
        RSAPublicKey publicKey = (RSAPublicKey) icc.getPublic();
        // Raising the signature to the public exponent mod n recovers the plain block.
        // toString(16) drops leading zeros, but the first byte 0x6A is not zero, so 256 hex digits
        // give 128 bytes.
        byte[] recovered = ByteArray.of(new BigInteger(1, sdad).modPow(publicKey.getPublicExponent(), publicKey.getModulus())
                .toString(16)).getBytes();
        assertEquals(128, recovered.length);
        assertEquals(0x6A, recovered[0]);
        assertEquals((byte) 0xBC, recovered[127]);
        byte[] hashed = new byte[3 + 1 + 8 + dynamicData.length];
        // The 12 recovered bytes after the header come first, then the dynamic data. Their SHA-1
        // must equal the 20 bytes at 107..126, just before the trailer at 127.
        System.arraycopy(recovered, 1, hashed, 0, 4 + 8);
        System.arraycopy(dynamicData, 0, hashed, 12, dynamicData.length);
        assertArrayEquals(MessageDigest.getInstance("SHA-1").digest(hashed), Arrays.copyOfRange(recovered, 107, 127));
    }

    /**
     * Left-pads a component to 64 bytes before wrapping. toByteArray may add a leading sign byte,
     * giving 65 raw bytes; then only the last 64 are copied, starting at offset 1.
     */
    private static String part(byte[] kek, BigInteger value) throws GeneralSecurityException {
        byte[] bytes = new byte[64];
        byte[] raw = value.toByteArray();
        int copy = Math.min(raw.length, 64);
        System.arraycopy(raw, raw.length - copy, bytes, 64 - copy, copy);
        return ByteArray.of(McbpCryptoEngine.wrapKey(kek, bytes)).toHexString();
    }
}
