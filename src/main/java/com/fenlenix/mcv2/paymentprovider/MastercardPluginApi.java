package com.fenlenix.mcv2.paymentprovider;

import com.fenlenix.mcv2.paymentprovider.device.DeviceEnrollManager;
import com.fenlenix.mcv2.paymentprovider.remote.MasterpassService;

/**
 * Mastercard-only operations on top of PaymentProviderPlugin; MastercardPaymentProvider implements
 * both interfaces.
 */
public interface MastercardPluginApi {
    /**
     * Get the Masterpass service.
     */
    MasterpassService getMasterpassService();

    /**
     * Register a push token for the wallet device
     *
     * @param pushToken push token
     * @param deviceEnrollListener Device enroll listener
     */
    void setWalletPushToken(String pushToken, DeviceEnrollManager.DeviceEnrollListener deviceEnrollListener);

}
