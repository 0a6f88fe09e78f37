/*
 * Carries the inputs of a DSRP transaction in public mutable fields that callers set directly. The
 * DsrpInputData getters return those fields as stored, handing back the same arrays rather than
 * copies, so changing a returned array changes this object.
 */
package com.sylatix.mchipengine.transactiondata;

import com.sylatix.mchipengine.utils.DebugLog;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipDate;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CryptogramDataType;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpInputData;

/**
 * DsrpInputData implementation.
 */
final public class DsrpInputDataImpl implements DsrpInputData {

    /**
     * The Amount of the transaction.
     */
    public byte[] amount;

    /**
     * The Currency code in which the amount is expressed.
     */
    public byte[] currencyCode;

    /**
     * The Transaction type.
     */
    public byte transactionType;

    /**
     * The Unpredictable number.
     */
    public byte[] unpredictableNumber;

    /**
     * The Cryptogram type.
     */
    public CryptogramDataType cryptogramType;

    /**
     * The Transaction date.
     */
    public byte[] transactionDate;

    /**
     * The country code
     */
    public byte[] countryCode;

    @Override
    public byte[] getAmount() {
        return amount;
    }

    @Override
    public byte[] getCountryCode() {
        return countryCode;
    }

    @Override
    public CryptogramDataType getCryptogramType() {
        return cryptogramType;
    }

    @Override
    public byte[] getCurrencyCode() {
        return currencyCode;
    }

    @Override
    public byte[] getTransactionDate() {
        return transactionDate;
    }

    @Override
    public byte getTransactionType() {
        return transactionType;
    }

    @Override
    public byte[] getUnpredictableNumber() {
        return unpredictableNumber;
    }

    @Override
    public String toString() {

        // Each field is converted to hex only for the conversion to run; the text is discarded and
        // a fixed label is returned. countryCode is the only field tested for null before
        // formatting.
        DebugLog.getLogger();
        MChipByteArray.of(amount).toHexString();
        MChipByteArray.of(currencyCode).toHexString();
        Byte.valueOf(transactionType);
        MChipByteArray.of(unpredictableNumber).toHexString();
        new MChipDate(transactionDate).toHexString();

        if (countryCode != null)
            MChipByteArray.of(countryCode).toHexString();

        return "DsrpInputData";
    }

}
