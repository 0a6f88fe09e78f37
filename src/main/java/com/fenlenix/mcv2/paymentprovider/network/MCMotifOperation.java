/*
 * Lists the remote operations the network manager can call, each paired with the operation name
 * sent over the wire; MCNetworkManager passes getName() into its request builder.
 */
package com.fenlenix.mcv2.paymentprovider.network;

public enum MCMotifOperation {
    /**
     * The string, not the constant, is what the server sees, and the two can differ; for example
     * MASTERCARD_BLOCK sends "mcSuspendToken". Renaming a constant changes nothing remotely, but
     * editing a string does.
     */
    MASTERCARD_GET_PK_CERTIFICATE("mcGetPkCertificate"),
    MASTERCARD_REGISTER_DEVICE("mcRegisterDevice"),
    MASTERCARD_UNREGISTER_DEVICE("mcUnregisterDevice"),
    MASTERCARD_CHECK_ELIGIBILITY("mcCheckEligibility"),
    MASTERCARD_DIGITIZE_CARD("mcDigitizeCard"),
    MASTERCARD_BLOCK("mcSuspendToken"),
    MASTERCARD_UNBLOCK("mcResumeToken"),
    MASTERCARD_DELETE("mcDeleteToken"),
    MASTERCARD_UPDATE_RNS_INFO("mastercardUpdateRNSInfo"),
    MASTERPASS_GET_CHECKOUT_INFO("masterpassGetCheckoutInfo"),
    MASTERPASS_GET_CHECKOUTS("masterpassGetCheckouts"),
    MASTERPASS_CONFIRM_CHECKOUT("masterpassConfirmCheckout"),
    MASTERPASS_ABORT_CHECKOUT("masterpassAbortCheckout"),
    MASTERPASS_SAVE_ADDRESSES("masterpassSaveAddresses"),
    MASTERPASS_UPDATE_ADDRESSES("masterpassUpdateAddresses"),
    MASTERPASS_DELETE_ADDRESSES("masterpassDeleteAddresses"),
    MASTERPASS_GET_ADDRESSES("masterpassGetAddresses"),
    MASTERPASS_GET_CUSTOMER_ADDRESS("masterpassGetCustomerIssuerAddresses"),
    MASTERPASS_GET_PAIRING_INFO("masterpassGetPairingInfo"),
    MASTERPASS_CONFIRM_PAIRING("masterpassConfirmPairing"),
    MASTERPASS_ABORT_PAIRING("masterpassAbortPairing"),
    MASTERPASS_GET_ACTIVE_PAIRINGS("masterpassGetActivePairings"),
    MASTERPASS_DELETE_ACTIVE_PAIRING("masterpassDeletePairing");

    /**
     * This field is separate from Enum.name(), which still returns the constant identifier, such
     * as MASTERCARD_BLOCK.
     */
    private final String name;
    MCMotifOperation(String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }

}
