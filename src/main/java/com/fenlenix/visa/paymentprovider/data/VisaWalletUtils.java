/*
 * Reads the Visa extra properties stored on a Wallet back out.
 */
package com.fenlenix.visa.paymentprovider.data;

import com.fenlenix.mwalletsdk.model.ExtProperty;
import com.fenlenix.mwalletsdk.model.wallet.Wallet;

public class VisaWalletUtils {

    public static String getUserEmail(Wallet wallet) {
        // Any exception, including one from a null wallet, yields null, just as a missing property
        // does.
        try {
            ExtProperty<String> extraProperty = wallet.getExtraProperty(VisaWalletExtDictionary.USER_EMAIL_KEY);
            if (extraProperty == null) {
                return null;
            }

            return extraProperty.getValue();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Unlike getUserEmail, this method does not catch exceptions from getExtraProperty.
     */
    public static boolean isDeviceRegistered(Wallet wallet) {
        if (wallet == null) {
            return false;
        }
        ExtProperty<Integer> extraProperty = wallet
                .getExtraProperty(VisaWalletExtDictionary.IS_VISA_ENROLLED_KEY);

        // A missing property, a null value or 0 gives false; any other value, such as 1, gives
        // true.
        return !(extraProperty == null || extraProperty.getValue() == null || extraProperty.getValue() == 0);
    }

}
