package com.fenlenix.mcv2.paymentprovider.remote.listeners;

import com.fenlenix.mcv2.paymentprovider.remote.models.Connections;
import com.fenlenix.mcv2.paymentprovider.remote.models.PairingInformation;
import com.fenlenix.mwalletsdk.errors.IWalletError;

/**
 * This listener can be used as callback to a pairing request.
 */
public interface PairingResultListener {

    /**
     * An error has occurred during the operation.
     *
     * @param error which will indicate error cause.
     */
    void onError(IWalletError error);

    /**
     * Pairing info is available and populated.
     *
     * @param pairingInformation containing the operation info such as pairing code if present, expiration timestamps,
     *               the merchants short info details and the pairing associated status.
     */
    void onPairingInfoAvailable(PairingInformation pairingInformation);

    /**
     * The pairing operation has been confirmed and performed successfully.
     *
     * @param pairingInformation containing the pairing operation details.
     */
    void onConfirmedPairing(PairingInformation pairingInformation);

    /**
     * The pairing operation has been aborted.
     * @param pairingInformation containing the pairing operation details.
     */
    void onAbortedPairing(PairingInformation pairingInformation);

    /**
     * Active pairing list is available and populated.
     *
     * @param connections details representing the active pairings.
     */
    void onActivePairingsAvailable(Connections connections);

}
