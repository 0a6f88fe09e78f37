/*
 * Contactless profile of the card: selection responses (PPSE and payment FCI), GPO response,
 * records, issuer data and decline rules for M/Chip, track construction data for magstripe, and an
 * alternate application. Validity flags say which of primary M/Chip, alternate M/Chip and
 * magstripe data may be used, while the CDCVM model and host UMD setting govern verification.
 */
package com.sylatix.mchipengine.walletinterface.walletprofile;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CdCvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.HostUmdConfig;

import java.util.List;

public interface ContactlessPaymentData {

    byte[] getAid();

    byte[] getPpseFci();

    byte[] getPaymentFci();

    byte[] getGpoResponse();

    List<Record> getRecords();

    byte[] getCvrMaskAnd();

    byte[] getIssuerApplicationData();

    byte[] getDeclineConditions();

    byte[] getDeclineConditionsOnPpms();

    byte[] getPinIvCvc3Track2();

    TrackConstructionData getTrack1ConstructionData();

    TrackConstructionData getTrack2ConstructionData();

    AlternateContactlessPaymentData getAlternateContactlessPaymentData();

    CdCvmModel getCdCvmModel();

    HostUmdConfig getHostUmdConfig();

    boolean isPrimaryAidMchipDataValid();

    boolean isAlternateAidMchipDataValid();

    boolean isMagstripeDataValid();

    boolean isTransitSupported();
}
