/*
 * Supplies device tokens; card operations request one per call using the wallet's encrypted
 * enforcing key.
 */
package com.fenlenix.mwalletsdk.security;

public interface DeviceTokenProvider {

  String generateDeviceToken();

  String getDeviceToken(String encrypterEnforcingKey);

}
