package com.sylatix.mchipengine.walletinterface.walletprofile;

/**
 * How a magstripe track is rebuilt for a tap: where the CVC3 and the unpredictable number / ATC digits go.
 */
public interface TrackConstructionData {

    /** Bitmap of the CVC3 digit positions in the discretionary data. */
    byte[] getPCvc3();

    /** Bitmap of the unpredictable number and ATC digit positions. */
    byte[] getPUnAtc();

    /** Number of ATC digits. */
    byte getNAtc();
}
