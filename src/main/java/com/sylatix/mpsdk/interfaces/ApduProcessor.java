package com.sylatix.mpsdk.interfaces;

/**
 * Answers the terminal's command APDUs.
 */
public interface ApduProcessor {
    byte[] processApdu(byte[] commandApdu);

    void processOnDeactivated();
}
