/*
 * Records one payment as a transaction log entry that can be turned into JSON bytes and back.
 * Entries come from a contactless log, from DSRP input with a transaction ID, or from stored
 * values. The first two stamp the current time and read amount and currency as BCD bytes.
 * serialize writes the getters' values into a TransactionLogJson, and fromValue reads that JSON
 * back into a new instance through the field-by-field constructor.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TerminalTechnology;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpInputData;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TerminalInformation;
import com.sylatix.mpsdk.componentinterface.database.TransactionLog;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.json.JsonUtils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSONDeserializer;

public class TransactionLogImpl implements TransactionLog {
    /**
     * Cryptogram formats stored per entry; getTransactionTechnology returns 0 when none of them
     * applies.
     */
    public static final byte FORMAT_MCHIP = (byte) 0x01;
    public static final byte FORMAT_MAGSTRIPE = (byte) 0x02;
    public static final byte FORMAT_PPMC_DSRP = (byte) 0x03;
    public static final byte FORMAT_FAILED = (byte) 0x04;
    private final String mTokenUniqueReference;
    private final byte[] mUnpredictableNumber;
    private final long mDate;
    private final long mAmount;
    private final int mCurrencyCode;
    private final byte mCryptogramFormat;
    private final byte[] mTransactionId;
    private static LogUtils sLogUtils = LogUtils.getInstance("SDK | " + TransactionLogImpl.class.getName());

    /**
     * Builds a log entry from a contactless transaction log.
     */
    public TransactionLogImpl(String tokenUniqueReference, ContactlessLog contactlessLog) {
        mTokenUniqueReference = tokenUniqueReference;
        // A contactless entry has no unpredictable number, so getUnpredictableNumber returns null
        // for it, and fromValue maps a missing one to an empty array.
        mUnpredictableNumber = null;
        mDate = System.currentTimeMillis();
        // The amount's hex digits are parsed as a decimal number, e.g. {0x00, 0x00, 0x01, 0x99}
        // gives "00000199" and 199. A nibble from A to F makes parsing throw
        // NumberFormatException.
        mAmount = Long.valueOf(ByteArray.of(contactlessLog.getTransactionInformation()
                .getAuthorizedAmount()).toHexString());
        mCurrencyCode = Integer.valueOf(ByteArray.of(contactlessLog.getTransactionInformation()
                .getCurrencyCode()).toHexString(), 10);
        mCryptogramFormat = getTransactionTechnology(contactlessLog);
        mTransactionId = contactlessLog.getTransactionId();
    }

    public TransactionLogImpl(String tokenUniqueReference, DsrpInputData dsrpInputData,
                              byte[] transactionId) {
        mTokenUniqueReference = tokenUniqueReference;
        mUnpredictableNumber = dsrpInputData.getUnpredictableNumber();
        mDate = System.currentTimeMillis();
        // The DSRP amount and currency are BCD too, e.g. {0x12, 0x50} -> 1250 and {0x09, 0x78} -> 978.
        mAmount = Long.valueOf(ByteArray.of(dsrpInputData.getAmount()).toHexString());
        mCurrencyCode = Integer.valueOf(ByteArray.of(dsrpInputData.getCurrencyCode()).toHexString(),
                10);
        mCryptogramFormat = FORMAT_PPMC_DSRP;
        mTransactionId = transactionId;
    }

    /**
     * Stores values and array references as given, without copying, so wipe also clears the arrays
     * the caller passed in.
     */
    public TransactionLogImpl(String tokenUniqueReference, byte[] unpredictableNumber, long date, long amount,
                              int currencyCode, byte cryptogramFormat, byte[] transactionId) {
        mTokenUniqueReference = tokenUniqueReference;
        mUnpredictableNumber = unpredictableNumber;
        mDate = date;
        mAmount = amount;
        mCurrencyCode = currencyCode;
        mCryptogramFormat = cryptogramFormat;
        mTransactionId = transactionId;
    }

    /**
     * Decodes the bytes with the platform default charset, as serialize encodes them, then
     * rebuilds the entry through the field-by-field constructor. A null unpredictable number
     * becomes an empty array, while the transaction ID is passed to ByteArray.of as it is.
     */
    public static TransactionLog fromValue(byte[] bytes) {
        String input = new String(bytes);
        JSONDeserializer<TransactionLogJson> d = new JSONDeserializer<TransactionLogJson>();
        TransactionLogJson json = d.deserialize(input, TransactionLogJson.class);
        TransactionLogImpl obj = new TransactionLogImpl(json.getTokenUniqueReference(),
                json.getUnpredictableNumber() == null ? new byte[0] : ByteArray.of(json
                        .getUnpredictableNumber()).getBytes(),
                json.getDate(), json.getAmount(), json.getCurrencyCode(), json.getCryptogramFormat(), ByteArray.of(json.getTransactionId()).getBytes());
        return obj;
    }

    /**
     * Any missing piece gives 0. An online authorization maps to MCHIP for contactless EMV and to
     * MAGSTRIPE for contactless magstripe. Offline authentication, either decline and a wallet
     * action all map to FAILED, e.g. DECLINE_BY_TERMINAL gives 0x04.
     */
    private static byte getTransactionTechnology(ContactlessLog contactlessLog) {
        if (contactlessLog == null) {
            return 0x0;
        }
        TerminalInformation terminalInformation = contactlessLog.getTerminalInformation();
        if (terminalInformation == null) {
            return 0x0;
        }
        TerminalTechnology terminalTechnology = terminalInformation.getTerminalTechnology();
        TransactionOutcome transactionOutcome = contactlessLog.getTransactionOutcome();
        if (terminalTechnology == null || transactionOutcome == null) {
            return 0x0;
        }
        switch (transactionOutcome) {
            case AUTHORIZE_ONLINE:
                switch (terminalTechnology) {
                    case CONTACTLESS_EMV:
                        return FORMAT_MCHIP;
                    case CONTACTLESS_MAGSTRIPE:
                        return FORMAT_MAGSTRIPE;
                    default:
                        return 0x0;
                }
            case AUTHENTICATE_OFFLINE:
            case DECLINE_BY_CARD:
            case DECLINE_BY_TERMINAL:
            case WALLET_ACTION_REQUIRED:
                return FORMAT_FAILED;
            default:
                return 0x0;
        }
    }

    /**
     * Copies each getter into a TransactionLogJson, with getCardId as the token unique reference.
     * The JSON text is returned as bytes in the platform default charset, the form fromValue reads
     * back.
     */
    public static byte[] serialize(TransactionLog log) {
        TransactionLogJson json = new TransactionLogJson(log.getCardId(),
                log.getUnpredictableNumber(), log.getDate(), log.getAmount(),
                log.getCurrencyCode(), log.getCryptogramFormat(), log.getTransactionId());

        JsonUtils<TransactionLogJson> serializer = new JsonUtils<TransactionLogJson>(
                TransactionLogJson.class);
        String json_str = serializer.toJsonString(json);
        byte[] jsoned = json_str.getBytes();
        return jsoned;
    }

    @Override
    public long getAmount() {
        StringBuilder sb = new StringBuilder("Amount ");
        sb.append(mAmount);
        return mAmount;
    }

    @Override
    public String getCardId() {
        StringBuilder sb = new StringBuilder("TokenUniqueReference= ");
        sb.append(mTokenUniqueReference);
        return mTokenUniqueReference;
    }

    @Override
    public byte getCryptogramFormat() {
        StringBuilder sb = new StringBuilder("mCryptogramFormat= ");
        sb.append(Utils.fromByteArrayToHexString(new byte[]{this.mCryptogramFormat}));
        return mCryptogramFormat;
    }

    @Override
    public int getCurrencyCode() {
        StringBuilder sb = new StringBuilder("CurrencyCode= ");
        sb.append(mCurrencyCode);
        return mCurrencyCode;
    }

    @Override
    public long getDate() {
        StringBuilder sb = new StringBuilder("Date= ");
        sb.append(mDate);
        return mDate;
    }

    /**
     * Returns the stored array itself, not a copy, so changes by the caller and a later wipe are
     * seen on both sides.
     */
    @Override
    public byte[] getTransactionId() {
        byte[] transactionId = mTransactionId != null ? mTransactionId : null;
        StringBuilder sb = new StringBuilder("TransactionId= ");
        sb.append(Utils.fromByteArrayToHexString(transactionId));
        return transactionId;
    }

    /**
     * Also the stored array; it is null for entries built from a ContactlessLog.
     */
    @Override
    public byte[] getUnpredictableNumber() {
        byte[] unpredictableNumber = mUnpredictableNumber != null ? mUnpredictableNumber : null;
        StringBuilder sb = new StringBuilder("UnpredictableNumber= ");
        sb.append(Utils.fromByteArrayToHexString(unpredictableNumber));
        return unpredictableNumber;
    }

    /**
     * Every entry reports itself valid; no field is checked.
     */
    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Clears the transaction ID and unpredictable number arrays in place, while amount, date,
     * currency and reference keep their values.
     */
    public void wipe() {
        Utils.clearByteArray(mTransactionId);
        Utils.clearByteArray(mUnpredictableNumber);
    }

}
