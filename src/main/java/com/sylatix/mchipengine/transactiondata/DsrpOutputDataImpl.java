package com.sylatix.mchipengine.transactiondata;

import com.sylatix.mchipengine.utils.ByteConversion;
import com.sylatix.mchipengine.utils.DebugLog;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipDate;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CryptogramDataType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UcafVersion;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpOutputData;

/**
 * DsrpOutputData implementation.
 */
final public class DsrpOutputDataImpl implements DsrpOutputData {

    /**
     * The Primary Account Number.
     */
    private String pan;

    /**
     * The Primary Account Number sequence number.
     */
    private int panSequenceNumber;

    /**
     * The Payment Account Reference.
     */
    private byte[] par;

    /**
     * The card expiration date.
     */
    private MChipDate expirationDate;

    /**
     * The Cryptogram data.
     */
    private byte[] transactionCryptogramData;

    /**
     * The UCAF version.
     */
    private UcafVersion ucafVersion;

    /**
     * The UCAF data.
     */
    private byte[] ucafData;

    /**
     * The Dynamic processing data.
     */
    private byte[] processingData;

    /**
     * The transaction counter.
     */
    private int transactionCounter;

    /**
     * The Issuer specific data.
     */
    private byte[] issuerData;

    /**
     * The Track2 equivalent data.
     */
    private String track2EquivalentData;

    /**
     * The cryptogram data type.
     */
    private CryptogramDataType cryptogramDataType;

    /**
     * The transaction ID.
     */
    private byte[] transactionId;

    /**
     * Constructor.
     *
     * @param pan                     the Primary Account Number.
     * @param panSequenceNumber       the Primary Account Number sequence number.
     * @param expirationDate          the expiration date.
     * @param transactionCryptogramData the cryptogram.
     * @param ucafVersion             the UCAF version.
     * @param ucafData                the UCAF data.
     * @param processingData          the dynamic processing data.
     * @param transactionCounter      the transaction counter.
     * @param issuerData              the issuer specific data.
     * @param track2EquivalentData    the track2 equivalent data.
     * @param cryptogramDataType    the cryptogram data type.
     * @param par                     the Payment Account Reference.
     * @param transactionId           the transaction ID.
     */
    public DsrpOutputDataImpl(final String pan,
                              final int panSequenceNumber,
                              final MChipDate expirationDate,
                              final byte[] transactionCryptogramData,
                              final UcafVersion ucafVersion,
                              final byte[] ucafData,
                              final byte[] processingData,
                              final int transactionCounter,
                              final byte[] issuerData,
                              final String track2EquivalentData,
                              final CryptogramDataType cryptogramDataType,
                              final byte[] par,
                              final byte[] transactionId) {

        // par is the twelfth argument but the third field, so callers must match arguments by name
        // rather than by field order. Arrays are stored as passed, and the array getters return
        // them directly.
        this.pan = pan;
        this.panSequenceNumber = panSequenceNumber;
        this.par = par;
        this.expirationDate = expirationDate;
        this.transactionCryptogramData = transactionCryptogramData;
        this.ucafVersion = ucafVersion;
        this.ucafData = ucafData;
        this.processingData = processingData;
        this.transactionCounter = transactionCounter;
        this.issuerData = issuerData;
        this.track2EquivalentData = track2EquivalentData;
        this.cryptogramDataType = cryptogramDataType;
        this.transactionId = transactionId;
    }

    @Override
    public CryptogramDataType getCryptogramDataType() {
        return cryptogramDataType;
    }

    @Override
    public byte[] getExpirationDate() {
        // Throws NullPointerException if expirationDate was null.
        return MChipByteArray.of(expirationDate.toHexString()).getBytes();
    }

    @Override
    public byte[] getPan() {
        // String.getBytes() uses the platform default charset and builds a new array on every
        // call, unlike the array getters that hand out stored arrays.
        return pan.getBytes();
    }

    @Override
    public byte[] getPanSequenceNumber() {
        // The sequence number is held as an int and converted to bytes on each call.
        return ByteConversion.intToBytes(panSequenceNumber);
    }

    @Override
    public byte[] getPar() {
        return par;
    }

    @Override
    public byte[] getTrack2EquivalentData() {
        // Same charset and new-array behaviour as getPan; throws NullPointerException if no track
        // 2 data was given.
        return track2EquivalentData.getBytes();
    }

    @Override
    public byte[] getTransactionCryptogramData() {
        // The caller receives the stored array, so writing to it changes this object.
        return transactionCryptogramData;
    }

    @Override
    public byte[] getTransactionId() {
        return transactionId;
    }

    @Override
    public String toString() {

        DebugLog.getLogger();
        Integer.valueOf(panSequenceNumber);
        expirationDate.toHexString();
        MChipByteArray.of(transactionCryptogramData).toHexString();
        MChipByteArray.of(ucafData).toHexString();
        MChipByteArray.of(processingData).toHexString();
        Integer.valueOf(transactionCounter);
        MChipByteArray.of(issuerData).toHexString();

        // The result is a fixed label; the PAN, track data and cryptogram never appear in the
        // string.
        return "DsrpOutputData";
    }
}
