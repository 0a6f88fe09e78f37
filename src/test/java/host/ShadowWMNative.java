// Stand-in for the native white-box library "white-mamba" behind WMNative: real, reversible AES encryption of what it is handed.
package host;

import android.content.Context;

import com.fenlenix.security.whitemamba.impl.WMNative;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The box's key is derived from what its set-up hands it (the pre-init key, then user, server and
 * port). Each string is encrypted with AES-CTR under a fresh 8-byte nonce, sent before the
 * cipher text; the output stays short enough for the key store's RSA layer on top of it.
 */
@Implements(WMNative.class)
public class ShadowWMNative {
    private static final int NONCE_LENGTH = 8;

    private final SecureRandom random = new SecureRandom();
    private String preInitKey;
    private SecretKeySpec key;

    @Implementation
    protected void yirw685774JYYUREjhf(String key) {
        preInitKey = key;
    }

    @Implementation
    protected boolean at45uettow3(String username, String server, int port) {
        if (preInitKey == null) {
            return false;
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((preInitKey + "\n" + username + "\n" + server + "\n" + port).getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
            return true;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void b(long seed) {
        random.setSeed(seed);
    }

    @Implementation
    protected byte[] rwyytcnnwqxpofeu57642bcn(Context context, String plain) {
        byte[] nonce = new byte[NONCE_LENGTH];
        random.nextBytes(nonce);
        byte[] body = crypt(Cipher.ENCRYPT_MODE, nonce, plain.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(nonce, NONCE_LENGTH + body.length);
        System.arraycopy(body, 0, out, NONCE_LENGTH, body.length);
        return out;
    }

    @Implementation
    protected String tyutrewq7bfcvx03nmvbnmz(Context context, byte[] data) {
        if (data.length < NONCE_LENGTH) {
            throw new IllegalArgumentException("Not a box cipher text");
        }
        byte[] nonce = Arrays.copyOf(data, NONCE_LENGTH);
        byte[] body = Arrays.copyOfRange(data, NONCE_LENGTH, data.length);
        return new String(crypt(Cipher.DECRYPT_MODE, nonce, body), StandardCharsets.UTF_8);
    }

    private byte[] crypt(int mode, byte[] nonce, byte[] input) {
        if (key == null) {
            throw new IllegalStateException("White box not initialised");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(mode, key, new IvParameterSpec(Arrays.copyOf(nonce, 16)));
            return cipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
