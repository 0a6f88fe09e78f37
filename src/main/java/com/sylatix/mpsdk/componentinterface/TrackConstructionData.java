package com.sylatix.mpsdk.componentinterface;

/**
 * Data to build a magstripe track from.
 */
public interface TrackConstructionData {
    byte[] getTrackData();

    byte[] getPCvc3();

    byte[] getPUnAtc();

    byte[] getNAtc();
}
