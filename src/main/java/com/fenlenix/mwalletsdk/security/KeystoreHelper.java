package com.fenlenix.mwalletsdk.security;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;

/**
 * Provides method to manage asymmetric secure enclave keys. Provides methods to get keys and to
 * execute encrypt a plan String / decrypt a cipher using the specified key.
 */
class KeystoreHelper {
  private static final Logger LOGGER = DELoggerFactory.getLogger(KeystoreHelper.class);
  /**
   * Helper to drive android keystore static values.
   *
   */
  public interface SecurityConstants {
    String KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore";
    String PADDING_TYPE = KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1;
    /**
     * Combined in getCipher into the transformation "RSA/NONE/PKCS1Padding", which must match the
     * padding allowed on the key.
     */
    String BLOCKING_MODE = "NONE";
    String TYPE_RSA = KeyProperties.KEY_ALGORITHM_RSA;
  }


  /**
   * Generates a pair only when the alias is absent. If the keystore cannot be read, isSigningKey
   * returns false and a new pair is attempted.
   */
  public static void createKeys(Context context, String alias)
      throws NoSuchProviderException, NoSuchAlgorithmException,
      InvalidAlgorithmParameterException {
    if (!isSigningKey(alias)) {
      // API 23 and above use KeyGenParameterSpec. Older devices use KeyPairGeneratorSpec.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        createKeysM(alias, false);
      } else {
        createKeysJBMR2(context, alias);
      }
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  static void createKeysJBMR2(Context context, String alias)
      throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {

    // Create new key pair
    Calendar start = new GregorianCalendar();
    Calendar end = new GregorianCalendar();
    // The self-signed certificate is valid for 30 years from creation.
    end.add(Calendar.YEAR, 30);
    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context).setAlias(alias)
        // Subject used for self-signed certificate of the generated pair
        .setSubject(new X500Principal("CN=" + alias))
        // Serial number used for the self-signed certificate of the generated pair
        .setSerialNumber(BigInteger.valueOf(Math.abs(alias.hashCode())))
        .setStartDate(start.getTime()).setEndDate(end.getTime()).build();

    KeyPairGenerator kpg =
        KeyPairGenerator.getInstance(SecurityConstants.TYPE_RSA,
            SecurityConstants.KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
    kpg.initialize(spec);
    kpg.generateKeyPair();
  }

  @TargetApi(Build.VERSION_CODES.M)
  static void createKeysM(String alias, boolean invalidateKey) {
    try {
      // Create new key pair
      KeyPairGenerator kpg = KeyPairGenerator
          .getInstance(SecurityConstants.TYPE_RSA, SecurityConstants.KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
      // Allows both encrypt and decrypt with PKCS#1 padding, matching getCipher. The modulus is
      // 2048 bits with public exponent F4 (65537).
      kpg.initialize(new KeyGenParameterSpec.Builder(alias,
          KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
          .setAlgorithmParameterSpec(new RSAKeyGenParameterSpec(2048, RSAKeyGenParameterSpec.F4))
          .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
          .setEncryptionPaddings(SecurityConstants.PADDING_TYPE)
          .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384,
              KeyProperties.DIGEST_SHA512)
          .setUserAuthenticationRequired(invalidateKey)
          .build());
      kpg.generateKeyPair();
    } catch (NoSuchProviderException | NoSuchAlgorithmException
        | InvalidAlgorithmParameterException e) {
      // Checked failures become unchecked, so on API 23 and above createKeys never throws its
      // declared exceptions.
      throw new RuntimeException(e);
    }
  }

  /**
   * Checks if there are stored keys with the provided alias.
   *
   * @param alias The key alias to search for.
   * @return true if a key with this alias exists in the keystore
   */
  public static boolean isSigningKey(final String alias) {
    // Any failure to load the keystore is reported as "no key".
    try {
      KeyStore ks = KeyStore.getInstance(SecurityConstants.KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
      ks.load(null);
      return ks.containsAlias(alias);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns true only when an entry existed and was removed. It returns false for a missing alias
   * or any error.
   */
  public static boolean deleteKey(final String alias) {
    try {
      KeyStore ks = KeyStore.getInstance(SecurityConstants.KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
      ks.load(null);
      boolean aliasExists = ks.containsAlias(alias);
      if (aliasExists) {
        ks.deleteEntry(alias);
        return true;
      }
    } catch (Exception e) {
      return false;
    }
    return false;
  }

  /**
   * Get the private Key with the provided alias.
   *
   * @param alias The key alias to search for.
   * @return This value had been previously set in {@link #createKeys(Context, String)}
   */
  private static PrivateKey getPrivateKey(String alias) {

    try {
      KeyStore ks = KeyStore.getInstance(SecurityConstants.KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
      ks.load(null);
      // Android keystore entries are read without a password.
      Key key = ks.getKey(alias, null);
      if (key == null) {
        LOGGER.debug("No private key found with alias: {}", alias);
        return null;
      }
      if (!(key instanceof PrivateKey)) {
        LOGGER.warn("Key with alias {} is not an instance of a PrivateKeyEntry", alias);
        return null;
      }
      return (PrivateKey) key;

    } catch (Exception e) {
      LOGGER.error("Get private key fail: {} ", e.getMessage(), e);
    }
    return null;
  }

  /**
   * Get the public Key with the provided alias.
   *
   * @param alias The key alias to search for.
   * @return This value had been previously set in {@link #createKeys(Context, String)}
   */
  private static PublicKey getPublicKey(String alias) {
    try {
      KeyStore ks = KeyStore.getInstance(SecurityConstants.KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
      ks.load(null);
      // A missing alias makes getCertificate return null. The resulting exception is caught, and
      // null is returned.
      PublicKey publicKey = ks.getCertificate(alias).getPublicKey();
      if(publicKey != null) {
        return publicKey;
      }
      else {
        LOGGER.debug("No public key found with alias: {}", alias);
        return null;
      }
    } catch (Exception e) {
      LOGGER.error("Get public key fail:", e.getMessage(), e);
    }
    return null;
  }


  /**
   * "key" is the alias, not key material. A null public key makes init fail, and that failure is
   * rethrown unchecked.
   */
  public static String encrypt(String key, String text) {
    try {
      PublicKey pubKey = getPublicKey(key);
      Cipher c = getCipher();
      c.init(Cipher.ENCRYPT_MODE, pubKey);
      // With a 2048-bit key and PKCS#1 padding, the input can be at most 256 − 11 = 245 bytes.
      // Longer text makes doFinal fail.
      final byte[] bytes = c.doFinal(text.getBytes());
      // NO_WRAP keeps the output on one line, and decrypt must decode with the same flag.
      return Base64.encodeToString(bytes, Base64.NO_WRAP);
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static String decrypt(String key, String encryptedText) {
    try {
      PrivateKey prKey = getPrivateKey(key);
      Cipher c = getCipher();
      c.init(Cipher.DECRYPT_MODE, prKey);
      byte[] bytes = Base64.decode(encryptedText, Base64.NO_WRAP);
      return new String(c.doFinal(bytes));
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  private static Cipher getCipher()
      throws NoSuchPaddingException, NoSuchAlgorithmException {
    return Cipher.getInstance(String.format("%s/%s/%s", SecurityConstants.TYPE_RSA, SecurityConstants.BLOCKING_MODE,
        SecurityConstants.PADDING_TYPE));
  }

}
