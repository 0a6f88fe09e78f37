/*
 * Receives the outcome of a DSRP computation: either output data for the checkout confirmation, or
 * a wallet error.
 */
package com.fenlenix.mcv2.paymentprovider.remote.impl;

import com.sylatix.mpsdk.componentinterface.DsrpOutputData;
import com.fenlenix.mwalletsdk.errors.IWalletError;

public interface MasterpassDsrpListener {
    void onRemotePaymentComplete(DsrpOutputData dsrpData);

    void onRemotePaymentError(IWalletError error);
}
