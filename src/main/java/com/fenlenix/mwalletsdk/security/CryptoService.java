/*
 * Encrypts strings in two layers, first through the shared WMBox and then with an RSA key kept
 * under a fixed keystore alias; decryption undoes the layers in reverse order. initialize must run
 * before getInstance, and construction creates the key pair when the alias is absent.
 */
package com.fenlenix.mwalletsdk.security;

import android.content.Context;

import com.fenlenix.security.whitemamba.WMBox;

import java.lang.ref.WeakReference;

public class CryptoService {

  private static final String KEYSTORE_KEY_ALIAS = "__intKeyAlias";
  private static CryptoService instance;
  private static WMBox wmBox;


  private WeakReference<Context> contextRef;

  public CryptoService(Context context) throws CryptoServiceInitError {
    contextRef = new WeakReference<>(context);

    try {
      if (wmBox == null) {
        wmBox = WMBox.init("WMBOX_KEY_PLACEHOLDER", "WMBOX_SECRET_PLACEHOLDER", 7736, context);
      }
      KeystoreHelper.createKeys(context, KEYSTORE_KEY_ALIAS);
    } catch (Exception ex) {
      // Critical initialization error
      throw new CryptoServiceInitError();
    }
  }

  /**
   * Each call builds a new instance, but the static WMBox from the first successful call is
   * reused.
   */
  public synchronized static void initialize(Context context) throws CryptoServiceInitError {
    instance = new CryptoService(context);
  }

  public synchronized static CryptoService getInstance() {
    if (instance == null) {
      throw new IllegalStateException("CryptoService not initialized");
    }
    return instance;
  }

  public String encryptStringData(String data) {
    // The RSA step encrypts the WMBox output, so that output must fit within the 245-byte limit
    // noted in KeystoreHelper.encrypt.
    return KeystoreHelper.encrypt(KEYSTORE_KEY_ALIAS, wmBox.encryptToString(contextRef.get(), data));
  }

  public String decryptData(String encryptedData) {
    return wmBox.decryptToString(contextRef.get(), KeystoreHelper.decrypt(KEYSTORE_KEY_ALIAS, encryptedData));
  }

  public String decryptData(String encryptedData, String alias) {
    return wmBox.decryptToString(contextRef.get(), KeystoreHelper.decrypt(alias, encryptedData));
  }
}
