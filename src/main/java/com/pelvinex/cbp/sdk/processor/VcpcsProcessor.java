package com.pelvinex.cbp.sdk.processor;

import android.content.Context;
import android.os.Bundle;

import com.pelvinex.cbp.external.common.PaywaveData;
import com.pelvinex.cbp.sdk.facade.data.CVMPriority;
import com.pelvinex.cbp.sdk.facade.data.CvmMode;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;

/**
 * Contactless card emulation for the selected token.
 */
public interface VcpcsProcessor {

    /** Status word answered when the terminal asks for a cardholder verification not yet done. */
    byte[] CVM_REQUIRED_RESPONSE = {0x69, (byte) 0x82};

    /**
     * Answers one command APDU. {@code cvmMode} is the verification that was done for this payment,
     * null when none.
     */
    byte[] processApdu(Context context, byte[] apdu, Bundle extras, boolean fromExternalReader, CvmMode cvmMode);

    /** Ends the current transaction; true when the token produced a cryptogram in it. */
    boolean processTransactionComplete(Context context, TokenKey tokenKey);

    /** Forgets the previous token and any transaction in progress. */
    void prepareToken(TokenKey tokenKey);

    /** Loads the token's limited-use key. */
    void finalizeToken(TokenKey tokenKey);

    /** Takes the token's data and builds the records it answers with. */
    void applyPaywave(TokenKey tokenKey, PaywaveData paywaveData, int atc);

    /** The next transaction counter of the token, or -1 when it has run out. */
    int nextAtc();

    /** Logs an in-app payment made with the token. */
    void processInApp(Context context, TokenKey tokenKey, String keyId, boolean isGoogleChangePin);

    void applyCvm(CVMPriority priority);
}
