/*
 * Holds a command whose data field is kept as a file name; parse copies the raw data into that
 * field, and wipe clears the base command and then the file name.
 */
package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.apduprocessing.ApduCommand;
import com.sylatix.mchipengine.exceptions.ErrorCodeException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.SecureWipe;

public class SelectCommandApdu extends ApduCommand {

    private MChipByteArray mFileName;

    /**
     * Accessor
     * @return MChipByteArray The File Name
     */
    public MChipByteArray getFileName() {
        return mFileName;
    }

    @Override
    public void parse() {
        // The whole data field is taken as the file name, without length or content checks.
        mFileName = MChipByteArray.of(getDataC());
    }

    public SelectCommandApdu(byte[] commandBytes) throws ErrorCodeException {
        super(commandBytes);
    }

    /**
     * Wipes Byte Arrays
     */
    @Override
    public void wipe() {
        super.wipe();
        SecureWipe.wipe(this.mFileName);
    }

}
