package com.sylatix.mchipengine.apduprocessing;

/**
 * Offsets of the command header bytes in an ISO 7816-4 APDU.
 */
public final class Iso7816 {

    public static final int CLA_OFFSET = 0;
    public static final int INS_OFFSET = 1;
    public static final int P1_OFFSET = 2;
    public static final int P2_OFFSET = 3;

    private Iso7816() {
    }
}
