/*
 * Groups the card data and context objects for one transaction into public mutable fields, all set
 * by a single constructor.
 */
package com.sylatix.mchipengine.transactiondata;

import com.sylatix.mchipengine.cryptogram.elements.IssuerApplicationData;
import com.sylatix.mchipengine.data.TlvElement;
import com.sylatix.mchipengine.dataelements.ApplicationTransactionCounter;
import com.sylatix.mchipengine.tlv.UnpredictableNumber;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UcafVersion;

public final class TransactionParams {

    public MChipByteArray pan;

    public MChipByteArray track2Data;

    public MChipByteArray expiry;

    public MChipByteArray cvmData;

    public ApplicationTransactionCounter keyContext;

    public UnpredictableNumber processingContext;

    public TlvElement contextData;

    public IssuerApplicationData cryptogramContext;

    public UcafVersion ucafVersion;

    /**
     * None of the nine arguments is checked, so any field may be null and readers must allow for
     * that. The objects are shared with the caller, so changes made through either side are
     * visible to both.
     */
    public TransactionParams(final MChipByteArray pan, final MChipByteArray track2Data, final MChipByteArray expiry, final MChipByteArray cvmData, final ApplicationTransactionCounter keyContext, final UnpredictableNumber processingContext, final TlvElement contextData, final IssuerApplicationData cryptogramContext, final UcafVersion ucafVersion) {
        this.pan = pan;
        this.track2Data = track2Data;
        this.expiry = expiry;
        this.cvmData = cvmData;
        this.keyContext = keyContext;
        this.processingContext = processingContext;
        this.contextData = contextData;
        this.cryptogramContext = cryptogramContext;
        this.ucafVersion = ucafVersion;
    }
}
