package com.fenlenix.mwalletsdk.utils;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/**
 * Used java.net.ssl framework in order to get supported ssl protocol versions of the current device.
 */
public final class SSLProtocolSupportInfo {

  /**
   * Different secure socket layer protocols that potentially supported by the android versions.
   */
  public enum SSLProtocol {
    TLSv1("TLSv1"), TLSv1_1("TLSv1.1"), TLSv1_2("TLSv1.2"), SSLv3("SSLv3");

    private final String text;

    /**
     * @param text the protocol name as a string.
     */
    private SSLProtocol(final String text) {
      this.text = text;
    }

    @Override
    public String toString() {
      return text;
    }
  }

  /**
   * Starts empty so getSupportedProtocols returns an empty array, not null, when the default
   * SSLContext cannot be obtained.
   */
  private String[] protocols = new String[0];

  public SSLProtocolSupportInfo() {
    try {
      // These are the default SSLParameters' protocols of the default context, which may be fewer
      // than the protocols the provider can support.
      protocols = SSLContext.getDefault().getDefaultSSLParameters().getProtocols();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
  }


  /**
   * @return An array of protocol strings that may be enabled,
   * empty if they could not be read {@link #protocols}
   */
  public String[] getSupportedProtocols() {
    // Returns the internal array itself, so changes made by a caller affect later
    // isProtocolSupported results.
    return protocols;
  }

  /***
   * See if the Value protocol string is in the list of protocols supported on this device.
   *
   * @param protocol the Value containing protocol to be checked.
   * @return true if present in the supported protocols, false otherwise.
   */
  public boolean isProtocolSupported(final SSLProtocol protocol) {
    // Compares the protocol text such as "TLSv1.2", not the enum constant name "TLSv1_2".
    return isProtocolSupported(protocol.toString());
  }

  /***
   * See if the Value protocol string is in the list of protocols supported on this device.
   *
   * @param protocol the Value containing protocol to be checked.
   * @return true if present in the supported protocols, false otherwise.
   */
  public boolean isProtocolSupported(final String protocol) {

    if (protocols == null || protocol == null) {
      return false;
    }

    for (int i = 0; i < protocols.length; i++) {
      // Exact, case-sensitive match, so "tlsv1.2" is not found.
      if (protocol.equals(protocols[i])) {
        return true;
      }
    }

    return false;
  }

}
