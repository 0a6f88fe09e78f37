package com.sylatix.mchipengine.profile;

import com.sylatix.mchipengine.data.TlvElement;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CdCvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.HostUmdConfig;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UcafVersion;

/**
 * The card's remote-payment (DSRP) data. The field names are those its readers use:
 * {@code terminalCapabilities} holds the PAN, {@code additionalTerminalCapabilities} the PAN sequence
 * number, {@code terminalType} the expiry date, {@code terminalCountryCode} the track 2 equivalent
 * data and {@code cvmResults} the payment account reference.
 */
public final class CardProfileData {

    public MChipByteArray terminalCapabilities;
    public MChipByteArray additionalTerminalCapabilities;
    public TerminalType terminalType;
    public MChipByteArray terminalCountryCode;
    public MChipByteArray cvmResults;
    public MChipByteArray applicationInterchangeProfile;
    /** Decline conditions, matched against the card verification results. */
    public MChipByteArray pattern;
    public UcafVersion ucafVersion;
    /** Masks ANDed onto the card verification results, by output kind: the profile's CVR mask for each. */
    public MChipByteArray ucafV0PlusAdditionalData;
    public MChipByteArray ucafV0AdditionalData;
    public MChipByteArray defaultAdditionalData;
    TlvElement issuerApplicationData;
    CdCvmModel cdCvmModel;
    HostUmdConfig hostUmdConfig;

    /** The issuer application data (9F10). */
    public TlvElement getProfileRecord() {
        return issuerApplicationData;
    }

    public CdCvmModel getCdCvmModel() {
        return cdCvmModel;
    }

    public HostUmdConfig getHostUmdConfig() {
        return hostUmdConfig;
    }

    public CdCvmModel getAssessmentSetting() {
        return getCdCvmModel();
    }

    public HostUmdConfig getKeySetting() {
        return getHostUmdConfig();
    }
}
