/*
 * Creates new device tokens as random strings, and recovers a stored token by decrypting it
 * through the shared CryptoService instance.
 */
package com.fenlenix.mwalletsdk.security.impl;

import com.fenlenix.mwalletsdk.security.CryptoService;
import com.fenlenix.mwalletsdk.security.DeviceTokenProvider;
import com.fenlenix.mwalletsdk.security.RandomDataGenerator;

public class DeviceTokenProviderImpl implements DeviceTokenProvider{

    private static final char[] POSSIBLE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();
    /**
     * Each token is 64 characters drawn from the 62 letters and digits above.
     */
    private static final int DEVICE_TOKEN_LENGTH = 64;

    @Override
    public String generateDeviceToken() {
        return RandomDataGenerator.generate(DEVICE_TOKEN_LENGTH, POSSIBLE_CHARS);
    }

    @Override
    public String getDeviceToken(String encryptedDeviceToken) {
        return CryptoService.getInstance().decryptData(encryptedDeviceToken);
    }
}
