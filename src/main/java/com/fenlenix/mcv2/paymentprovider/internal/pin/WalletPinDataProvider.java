package com.fenlenix.mcv2.paymentprovider.internal.pin;

import android.content.Context;
import android.content.SharedPreferences;

import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.WalletDekEncryptedData;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.fenlenix.mcv2.paymentprovider.internal.MpSdk;
import com.fenlenix.mwalletsdk.security.RandomDataGenerator;

/**
 * Simple Pin data provider. It generates a random 4 digits Pin, encrypts it with the wallet
 * crypto API and stores the encrypted value as hex in shared preferences.
 */
public class WalletPinDataProvider implements PinDataProvider {

    private static final String PREFERENCES_NAME = "WPCOMPAT";
    private static final String PROTECTED_PIN_TAG = "wpp";
    private static final int PIN_LENGTH = 4;
    /**
     * Zero is excluded from the digit set. If each of the 4 characters is drawn from these 9,
     * there are 9^4 = 6561 possible PINs.
     */
    private static final char[] POSSIBLE_CHARS = "123456789".toCharArray();

    private final SharedPreferences preferences;

    public WalletPinDataProvider(Context context) {
        // The application context keeps the provider from holding an Activity. MODE_PRIVATE limits
        // the preferences file to this app.
        this.preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    @Override
    public WalletDekEncryptedData getEncryptedCurrentPin() {
        // Returns whatever was last stored by storeProtectedPin. Before anything is stored, this
        // reads the empty default.
        return new WalletDekEncryptedData(ByteArray.of(preferences.getString(PROTECTED_PIN_TAG, "")).getBytes());
    }

    @Override
    public WalletDekEncryptedData getEncryptedNewPin() {
        // The new PIN is stored before it is returned, so a later getEncryptedCurrentPin yields
        // the same encrypted value.
        WalletDekEncryptedData encryptedData = MpSdk.getInstance().getMcbp().getWalletSecurityServices().getWalletCryptoApi().encryptWalletData(generateNewPin());
        storeProtectedPin(encryptedData);
        return encryptedData;
    }

    /**
     * Generates a new random Pin.
     *
     * @return new PIN
     */
    private byte[] generateNewPin() {
        return RandomDataGenerator.generate(PIN_LENGTH, POSSIBLE_CHARS).getBytes();
    }

    /**
     * Stores the encrypted Pin in shared preferences as a hex string.
     *
     * @param encryptedPin PIN encrypted by DEK key
     */
    private void storeProtectedPin(WalletDekEncryptedData encryptedPin) {
        // commit writes synchronously, so the value is persisted before the caller receives the
        // encrypted PIN.
        preferences.edit().putString(PROTECTED_PIN_TAG, ByteArray.of(encryptedPin.getEncryptedData()).toHexString()).commit();
    }

    @Override
    public void onKeyRollover(WalletDekEncryptedData walletDekEncryptedData) {
        // in case protected PIN is provided for SECURE key rollover you have to store the encrypted PIN
        // when this function is called
        storeProtectedPin(walletDekEncryptedData);
    }
}
