/*
 * Contract for turning a command APDU into a response, plus two shared status-word responses.
 */
package com.fenlenix.mwalletsdk.hce;

import android.os.Bundle;

public interface HCEProcessor {

    byte[] SW_CONDITIONS_NOT_SATISFIED = {0x69, (byte) 0x85};
    byte[] SW_FILE_NOT_FOUND = {0x6A, (byte) 0x82};

    byte[] processCommandApdu(byte[] commandApdu, Bundle extras);

}
