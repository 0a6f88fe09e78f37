/*
 * Passes each HCE command APDU to the Mastercard SDK's ApduProcessor, which is looked up from
 * MpSdk on every call. When no processor is available, it answers with the inherited
 * SW_CONDITIONS_NOT_SATISFIED status word. Deactivation events are forwarded the same way.
 */
package com.fenlenix.mcv2.paymentprovider.payment;

import android.os.Bundle;

import com.sylatix.mpsdk.interfaces.ApduProcessor;
import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mcv2.paymentprovider.internal.MpSdk;
import com.fenlenix.mwalletsdk.hce.HCEProcessor;

import org.slf4j.Logger;

public class MCHCEProcessor implements HCEProcessor {

    private static final Logger LOGGER = DELoggerFactory.getLogger(MCHCEProcessor.class);

    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
        LOGGER.debug("processCommandApdu {}", apdu);
        long start = System.currentTimeMillis();

        // Default response, returned unchanged when no processor can be obtained.
        byte[] res = SW_CONDITIONS_NOT_SATISFIED;
        ApduProcessor apduProcessor = getApduProcessor();

        if (apduProcessor == null) {
            notifyUnhandledCondition();
        }
        else {
            res = apduProcessor.processApdu(apdu);
            long stop = System.currentTimeMillis();
            LOGGER.debug("response time: {}, data: {}", (stop - start), res);
        }

        return res;
    }

    private void notifyUnhandledCondition() {
    }

    private ApduProcessor getApduProcessor() {
        ApduProcessor res = null;

        try {
            // Exceptions from the lookup are logged and turned into null, so both callers must
            // check for null.
            res = MpSdk.getInstance().getMcbp().getApduProcessor();
        } catch(Exception e)
        {
            LOGGER.error("getApduProcessor {} {}", e.getMessage(), e);
        }

        return res;
    }

    /**
     * The reason code is not forwarded. The SDK only learns that a deactivation happened.
     */
    public void onDeactivated(int reason) {
        ApduProcessor apduProcessor = getApduProcessor();
        if (apduProcessor == null) {
            LOGGER.debug("apduProcessor is null: return");
        }
        else {
            apduProcessor.processOnDeactivated();
        }
    }
}
