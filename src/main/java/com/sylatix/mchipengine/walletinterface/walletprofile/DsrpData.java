/*
 * Remote-payment profile: AIP, issuer application data, CVR mask, decline conditions, the card
 * data returned in DsrpOutputData (expiry, sequence number, track 2 equivalent, PAR), and the
 * CDCVM, UMD and UCAF settings.
 */
package com.sylatix.mchipengine.walletinterface.walletprofile;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CdCvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.HostUmdConfig;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UcafVersion;

public interface DsrpData {

    byte[] getAip();

    byte[] getIssuerApplicationData();

    byte[] getCvrMaskAnd();

    byte[] getDeclineConditions();

    byte[] getExpirationDate();

    byte[] getPanSequenceNumber();

    byte[] getTrack2EquivalentData();

    byte[] getPaymentAccountReference();

    CdCvmModel getCdCvmModel();

    HostUmdConfig getHostUmdConfig();

    UcafVersion getUcafVersion();
}
