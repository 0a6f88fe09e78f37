/*
 * Adapts a DsrpTransactionContext into the engine's DsrpInputData for a remote payment. The
 * constructor converts the date and the cryptogram type once and keeps them in final fields. The
 * other getters read the context on every call and turn its numbers into the byte layouts the
 * engine reads. They mostly do this by formatting the digits as a string and converting that
 * string with ByteArray.of.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.utils.MChipDate;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CryptogramDataType;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpInputData;
import com.sylatix.mpsdk.componentinterface.DsrpTransactionContext;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

public class MPSdkDsrpInputData implements DsrpInputData {
    private final MChipDate mTransactionDate;
    private final CryptogramDataType mCryptogramType;
    private DsrpTransactionContext mRemoteTransactionContext;
    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + MPSdkDsrpInputData.class.getName());

    public MPSdkDsrpInputData(DsrpTransactionContext remoteTransactionContext) {
        mRemoteTransactionContext = remoteTransactionContext;

        if (remoteTransactionContext.getTransactionDate() != null) {
            // The year is offset by 1900 and the month by 1, matching getters that count years
            // from 1900 and months from zero as java.util.Date does, so MChipDate receives a
            // calendar year and a month from 1 to 12.
            mTransactionDate = new MChipDate(remoteTransactionContext.getTransactionDate().getYear() + 1900, remoteTransactionContext.getTransactionDate().getMonth() + 1, remoteTransactionContext.getTransactionDate().getDate());
        } else {
            mTransactionDate = null;
        }

        CryptogramDataType cryptogram;
        // Maps the context's cryptogram type to the engine constant of the same name. Any other
        // constant leaves the type null, and a null type from the context makes this switch throw
        // NullPointerException.
        switch (remoteTransactionContext.getCryptogramType()) {
            case DE55:
                cryptogram = CryptogramDataType.DE55;
                break;
            case UCAF:
                cryptogram = CryptogramDataType.UCAF;
                break;
            default:
                cryptogram = null;
        }
        mCryptogramType = cryptogram;
    }

    @Override
    public byte[] getAmount() {
        // The decimal digits as BCD in six bytes, as the engine reads them; an amount of 1000
        // gives 00 00 00 00 10 00.
        byte[] amount = ByteArray.of(String.format("%012d", this.mRemoteTransactionContext.getTransactionAmount())).getBytes();
        new StringBuilder("Amount= ")
                .append(Utils.fromByteArrayToHexString(amount));


        return amount;
    }

    @Override
    public byte[] getCountryCode() {
        // The code's decimal digits as BCD, so 840 gives 08 40. The currency code is converted the
        // same way.
        byte[] countryCode = ByteArray.of(Integer.toString(mRemoteTransactionContext.getCountryCode())).getBytes();
        new StringBuilder("countryCode= ")
                .append(Utils.fromByteArrayToHexString(countryCode));

        return countryCode;
    }

    @Override
    public CryptogramDataType getCryptogramType() {
        new StringBuilder("CryptogramType= ").append(mCryptogramType);
        return mCryptogramType;
    }

    @Override
    public byte[] getCurrencyCode() {
        byte[] currencyCode = ByteArray.of(Integer.toString(mRemoteTransactionContext.getCurrencyCode())).getBytes();
        new StringBuilder("CurrencyCode= ").append(currencyCode);
        return currencyCode;
    }

    @Override
    public byte[] getTransactionDate() {
        // A context built without a date yields null here rather than bytes, so callers must
        // handle a missing date.
        if (mTransactionDate != null) {
            byte[] transactionDate = ByteArray.of(mTransactionDate.toHexString()).getBytes();
            new StringBuilder("transactionDate= ").append(Utils.fromByteArrayToHexString(transactionDate));
            return transactionDate;
        }
        return null;
    }

    @Override
    public byte getTransactionType() {
        // The value's decimal digits are read as hexadecimal, so a type of 20 becomes the byte
        // 0x20. A parsed value above 7F is out of the byte range, and Byte.valueOf then throws
        // NumberFormatException.
        byte transactionType = Byte.valueOf(String.valueOf(mRemoteTransactionContext.getTransactionType()), 16);
        new StringBuilder("transactionType= ").append(Utils.fromByteArrayToHexString(new byte[]{transactionType}));
        return transactionType;
    }

    @Override
    public byte[] getUnpredictableNumber() {
        // Formats the number as zero-padded lowercase hex of at least eight digits, so 0x1234
        // gives "00001234" and the bytes 00 00 12 34.
        byte[] unpredictableNumber = ByteArray.of(String.format("%08x", mRemoteTransactionContext.getOptionalUnpredictableNumber())).getBytes();
        new StringBuilder("UnpredictableNumber= ").append(Utils.fromByteArrayToHexString(unpredictableNumber));
        return unpredictableNumber;
    }
}
