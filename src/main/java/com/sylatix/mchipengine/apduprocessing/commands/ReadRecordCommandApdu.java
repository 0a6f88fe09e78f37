package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.apduprocessing.ApduCommand;
import com.sylatix.mchipengine.exceptions.ErrorCodeException;

/**
 * READ RECORD (00 B2): P1 is the record number, P2 carries the SFI in its upper five bits.
 */
public class ReadRecordCommandApdu extends ApduCommand {

    private byte mRecordNumber;
    private byte mSfiNumber;

    public ReadRecordCommandApdu(byte[] commandBytes) throws ErrorCodeException {
        super(commandBytes);
    }

    @Override
    public void parse() {
        mRecordNumber = getP1();
        mSfiNumber = (byte) ((getP2() & 0xFF) >>> 3);
    }

    public byte getRecordNumber() {
        return mRecordNumber;
    }

    public byte getSfiNumber() {
        return mSfiNumber;
    }
}
