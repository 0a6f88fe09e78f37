package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.apduprocessing.ApduCommand;
import com.sylatix.mchipengine.exceptions.ErrorCodeException;

/**
 * A command whose data field is the terminal's DOL data (COMPUTE CRYPTOGRAPHIC CHECKSUM, GENERATE AC).
 */
public class GenerateAcCommandApdu extends ApduCommand {

    public GenerateAcCommandApdu(byte[] commandBytes) throws ErrorCodeException {
        super(commandBytes);
    }

    @Override
    public void parse() {
    }
}
