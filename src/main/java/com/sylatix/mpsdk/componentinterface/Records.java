package com.sylatix.mpsdk.componentinterface;

/**
 * One record of a card profile: its SFI, number and value.
 */
public interface Records {
    byte getSfi();

    byte getRecordNumber();

    byte[] getRecordValue();
}
