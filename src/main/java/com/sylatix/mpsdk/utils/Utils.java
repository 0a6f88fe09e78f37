package com.sylatix.mpsdk.utils;

import android.util.Base64;

import com.sylatix.mpsdk.utils.bytes.ByteArrayUtils;

/**
 * General helpers of the payment library.
 */
public final class Utils {

    private Utils() {
    }

    public static String fromByteArrayToHexString(byte[] data) {
        return ByteArrayUtils.byteArrayToHexString(data);
    }

    public static void clearByteArray(byte[] data) {
        ByteArrayUtils.clearByteArray(data);
    }

    /**
     * The digitized card id (hex) starts with the device PAN, padded with F nibbles: the PAN is
     * its leading decimal digits.
     */
    public static String retrieveDevicePanFromDigitizedCardId(String digitizedCardId) {
        int end = 0;
        while (end < digitizedCardId.length() && Character.isDigit(digitizedCardId.charAt(end))) {
            end++;
        }
        return digitizedCardId.substring(0, end);
    }

    public static byte[] decodeBase64(byte[] data) {
        return Base64.decode(data, Base64.NO_WRAP);
    }
}
