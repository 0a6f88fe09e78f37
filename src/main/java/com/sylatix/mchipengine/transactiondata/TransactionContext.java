/*
 * Bundles the state of one transaction: session key, issuer application data, counters,
 * terminal-supplied TLV elements and card data. A single constructor sets every public field, and
 * nothing checks or copies the values. The static tags identify the EMV data objects for the
 * application cryptogram (9F26), CVM results (9F34), PAN (5A) and PAN sequence number (5F34).
 */
package com.sylatix.mchipengine.transactiondata;

import com.sylatix.mchipengine.cryptogram.elements.IssuerApplicationData;
import com.sylatix.mchipengine.data.TlvElement;
import com.sylatix.mchipengine.dataelements.ApplicationTransactionCounter;
import com.sylatix.mchipengine.dataelements.CryptogramInformationData;
import com.sylatix.mchipengine.utils.MChipByteArray;

public final class TransactionContext {

    /**
     * Only the references are final; MChipByteArray supports setByte, so a change to one of these
     * shared tag arrays would be seen by every class that uses it.
     */
    public static final MChipByteArray APPLICATION_CRYPTOGRAM_TAG = MChipByteArray.of(new byte[]{(byte) 0x9F, 0x26});
    public static final MChipByteArray CVM_RESULTS_TAG = MChipByteArray.of(new byte[]{(byte) 0x9F, 0x34});
    public static final MChipByteArray PAN_TAG = MChipByteArray.of(new byte[]{0x5A});
    public static final MChipByteArray PAN_SEQUENCE_NUMBER_TAG = MChipByteArray.of(new byte[]{0x5F, 0x34});
    public IssuerApplicationData keyInfo;
    public ApplicationTransactionCounter applicationCounter;
    public TlvElement terminalInfo;
    public CryptogramInformationData cryptogramType;
    public MChipByteArray sessionKey;
    /**
     * This plain int is kept separately from applicationCounter, and nothing here keeps the two in
     * step.
     */
    public int counter;
    public TlvElement unpredictableNumber;

    public TlvElement transactionDate;

    public TlvElement amount;

    public TlvElement currencyCode;

    public TlvElement countryCode;

    public TlvElement pinData;

    /**
     * track2Data and pan are held as raw byte arrays, whereas the terminal-supplied values are
     * TlvElement objects.
     */
    public MChipByteArray track2Data;
    public MChipByteArray pan;

    public TlvElement cvmResults;

    public TlvElement issuerData;

    public TlvElement applicationData;

    /**
     * Each argument is stored as given, so null stays null and callers share these objects with
     * the context rather than handing over copies.
     */
    public TransactionContext(MChipByteArray sessionKey, IssuerApplicationData keyInfo, ApplicationTransactionCounter applicationCounter, TlvElement terminalInfo, CryptogramInformationData cryptogramType, int counter, TlvElement unpredictableNumber, final TlvElement transactionDate, final TlvElement amount, final TlvElement currencyCode, final TlvElement countryCode, final TlvElement pinData, final MChipByteArray track2Data, final MChipByteArray pan, final TlvElement cvmResults, final TlvElement issuerData, final TlvElement applicationData) {
        this.sessionKey = sessionKey;
        this.keyInfo = keyInfo;
        this.applicationCounter = applicationCounter;
        this.terminalInfo = terminalInfo;
        this.cryptogramType = cryptogramType;
        this.counter = counter;
        this.unpredictableNumber = unpredictableNumber;
        this.transactionDate = transactionDate;
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.countryCode = countryCode;
        this.pinData = pinData;
        this.track2Data = track2Data;
        this.pan = pan;
        this.cvmResults = cvmResults;
        this.issuerData = issuerData;
        this.applicationData = applicationData;
    }
}
