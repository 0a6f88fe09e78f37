package com.sylatix.mpsdk.card.profile.v2;

/** The remote-payment (DSRP) part of a V2 profile: hex values and option names. */
public class DsrpDataV2Json {
    public String aip;
    public String par;
    public String panSequenceNumber;
    public String expirationDate;
    public String track2Equivalent;
    public String issuerApplicationData;
    public String cvmModel;
    public String umdGeneration;
    public String ucafVersion;
}
