/*
 * Presents the engine's DSRP output, held by the wrapped outcome, through the SDK's output
 * interface. Conversion happens field by field on each call: byte fields become hex or character
 * strings, the sequence number becomes an int, and the remaining fields pass through.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.componentinterface.DsrpOutputData;
import com.sylatix.mpsdk.componentinterface.RemoteCryptogramType;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.bytes.ByteArrayUtils;

final class DsrpOutputDataImpl implements DsrpOutputData {

    final DsrpOutcomeImpl outcome;

    DsrpOutputDataImpl(DsrpOutcomeImpl dsrpOutcomeImpl) {
        this.outcome = dsrpOutcomeImpl;
    }

    @Override
    public final RemoteCryptogramType getCryptogramType() {
        // Only DE55 maps to DE55; any other engine cryptogram type is reported as UCAF.
        switch (this.outcome.data.getCryptogramDataType()) {
            case DE55:
                return RemoteCryptogramType.DE55;
            default:
                return RemoteCryptogramType.UCAF;
        }
    }

    @Override
    public final String getExpirationDate() {
        return ByteArray.of(this.outcome.data.getExpirationDate()).toHexString();
    }

    @Override
    public final String getPan() {
        // The bytes are decoded with the platform default charset, so they are read as characters,
        // not rendered as hex as the expiry date is.
        return new String(this.outcome.data.getPan());
    }

    @Override
    public final int getPanSequenceNumber() {
        // ByteArrayUtils reads the bytes as a long, which is then narrowed to int, keeping only
        // its low 32 bits.
        return (int) ByteArrayUtils.longFromByteArray(this.outcome.data.getPanSequenceNumber());
    }

    @Override
    public final byte[] getPar() {
        return this.outcome.data.getPar();
    }

    @Override
    public final String getTrack2Data() {
        return new String(this.outcome.data.getTrack2EquivalentData());
    }

    @Override
    public final byte[] getTransactionCryptogramData() {
        return this.outcome.data.getTransactionCryptogramData();
    }

    @Override
    public final byte[] getTransactionId() {
        return this.outcome.data.getTransactionId();
    }
}
