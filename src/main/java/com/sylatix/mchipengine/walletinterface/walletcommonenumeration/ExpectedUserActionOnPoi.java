package com.sylatix.mchipengine.walletinterface.walletcommonenumeration;

import com.sylatix.mchipengine.tlv.CvmResults;
import com.sylatix.mchipengine.tlv.MobileSupport;
import com.sylatix.mchipengine.tlv.TerminalRiskData;

/**
 * What the point of interaction expects the cardholder to do there, derived from the terminal's data.
 */
public enum ExpectedUserActionOnPoi {
    NONE, ONLINE_PIN, SIGNATURE, UNKNOWN;

    /** A remote payment has no point of interaction. */
    public static ExpectedUserActionOnPoi forDsrp() {
        return NONE;
    }

    /** M/Chip: the terminal's CVM results (9F34) tell what it asks for. */
    public static ExpectedUserActionOnPoi forMChip(CvmResults cvmResults) {
        if (cvmResults.requiresPin()) {
            return ONLINE_PIN;
        }
        return cvmResults.requiresSignature() ? SIGNATURE : NONE;
    }

    /** Magstripe: a terminal that asked for CDCVM (flag 1) or flags online PIN in its risk data (9F1D). */
    public static ExpectedUserActionOnPoi forMagstripe(MobileSupport mobileSupport, TerminalRiskData riskData) {
        if (mobileSupport.isFlag1Set()) {
            return NONE;
        }
        return riskData != null && !riskData.isEmpty() && riskData.isBit2Set() ? ONLINE_PIN : NONE;
    }
}
