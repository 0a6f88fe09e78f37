/*
 * Pairs a key set id with the three mobile keys, each wrapped in an RgkEncryptedData. The wrappers
 * are built once in the constructor from the MobileKeys getters, and the getters below only return
 * them.
 */
package com.fenlenix.mcv2.paymentprovider.internal.registration;

import com.sylatix.mpsdk.componentinterface.MobileKeys;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedMobileKeys;

public class RgkEncryptedMobileKeysImpl implements RgkEncryptedMobileKeys {
    private final String keySetId;
    private RgkEncryptedData encryptedMacKey;
    private RgkEncryptedData encryptedDek;
    private RgkEncryptedData encryptedTransportKey;


    public RgkEncryptedMobileKeysImpl(String keySetId, MobileKeys mobileKeys) {
        this.keySetId = keySetId;
        // Each MobileKeys getter is called once, here. With MobileKeysImpl, a key whose hex failed
        // to decode arrives as null.
        encryptedMacKey = new RgkEncryptedData(mobileKeys.getMacKey());
        encryptedDek = new RgkEncryptedData(mobileKeys.getDataEncryptionKey());
        encryptedTransportKey = new RgkEncryptedData(mobileKeys.getTransportKey());
    }

    @Override
    public String getKeySetId() {
        return keySetId;
    }

    @Override
    public RgkEncryptedData getEncryptedMacKey() {
        return encryptedMacKey;
    }

    @Override
    public RgkEncryptedData getEncryptedTransportKey() {
        return encryptedTransportKey;
    }

    @Override
    public RgkEncryptedData getEncryptedDek() {
        return encryptedDek;
    }

    /**
     * Static factory that returns the interface type; it does the same as calling the constructor.
     */
    public static RgkEncryptedMobileKeys create(String keySetId, MobileKeys mobileKeys) {
        return new RgkEncryptedMobileKeysImpl(keySetId, mobileKeys);
    }
}
