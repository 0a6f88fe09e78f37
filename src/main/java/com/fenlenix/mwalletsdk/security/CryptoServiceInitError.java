/*
 * Checked exception thrown when CryptoService fails to set up WMBox or its keystore key.
 */
package com.fenlenix.mwalletsdk.security;

public class CryptoServiceInitError extends Exception {

  public CryptoServiceInitError() {
    super("CryptoService initialization fail");
  }
}
