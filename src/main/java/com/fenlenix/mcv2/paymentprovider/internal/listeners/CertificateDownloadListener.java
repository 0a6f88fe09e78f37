package com.fenlenix.mcv2.paymentprovider.internal.listeners;

import com.fenlenix.mwalletsdk.errors.IWalletError;

/**
 * Callback interface for certificate download.
 */
public interface CertificateDownloadListener {
    /**
     * Certificate is available.
     * @param certificate Certificate data
     */
    void onCertificateAvailable(byte[] certificate);

    /**
     * Reports a failed download as a wallet SDK error instead of certificate data.
     */
    void onError(IWalletError error);

}
