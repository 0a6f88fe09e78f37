/*
 * Carries three keys as hex text and turns them into bytes on demand. fromJSON reads the three
 * strings and the constructor stores them. Each getter decodes its own string again on every call,
 * so bad hex is not noticed at construction and only shows up later as a null from that getter.
 */
package com.fenlenix.mcv2.paymentprovider.internal.registration;

import com.sylatix.mpsdk.componentinterface.MobileKeys;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileKeysImpl implements MobileKeys {
    private String transportKey;
    private String dataEncryptionKey;
    private String macKey;

    public MobileKeysImpl(String transportKey, String dataEncryptionKey, String macKey) {
        this.transportKey = transportKey;
        this.dataEncryptionKey = dataEncryptionKey;
        this.macKey = macKey;
    }

    @Override
    public byte[] getTransportKey() {
        try {
            // An odd-length string or a non-hex character raises DecoderException, which is turned
            // into null; for example "ABC" gives null, while "0aff" gives two bytes.
            return Hex.decodeHex(transportKey.toCharArray());
        } catch (DecoderException e) {
            return null;
        }
    }

    @Override
    public byte[] getMacKey() {
        try {
            return Hex.decodeHex(macKey.toCharArray());
        } catch (DecoderException e) {
            return null;
        }
    }

    @Override
    public byte[] getDataEncryptionKey() {
        try {
            return Hex.decodeHex(dataEncryptionKey.toCharArray());
        } catch (DecoderException e) {
            return null;
        }
    }

    public static MobileKeys fromJSON(JSONObject json) throws JSONException {
        String transportKey = json.getString("transportKey");
        String macKey = json.getString("macKey");
        String dataEncryptionKey = json.getString("dataEncryptionKey");

        // Arguments follow the constructor's order (transport, data encryption, MAC), not the
        // order the keys are read above.
        return new MobileKeysImpl(transportKey, dataEncryptionKey, macKey);
    }
}
