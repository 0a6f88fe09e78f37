/*
 * Carries a successful DSRP transaction's engine output data, its result code and the card it came
 * from. Each call to getDsrpOutputData wraps this object in a fresh view that reads the engine
 * data.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpOutputData;
import com.sylatix.mpsdk.componentinterface.DsrpTransactionOutcome;

final class DsrpOutcomeImpl implements DsrpTransactionOutcome {

    final DsrpOutputData data;

    final Result result;

    final McbpDigitizedCard owner;

    DsrpOutcomeImpl(McbpDigitizedCard card, Result result, DsrpOutputData dsrpOutputData) {
        this.owner = card;
        this.result = result;
        this.data = dsrpOutputData;
    }

    @Override
    public final com.sylatix.mpsdk.componentinterface.DsrpOutputData getDsrpOutputData() {
        return new DsrpOutputDataImpl(this);
    }

    @Override
    public final Result getResult() {
        return this.result;
    }
}
