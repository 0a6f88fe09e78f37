package com.sylatix.mpsdk.card.profile.v2;

/** Magstripe track construction data of a V2 profile, hex. */
public class TrackConstructionDataV2Json {
    public String trackData;
    public String pCvc3;
    public String pUnAtc;
    public String nAtc;
}
