package com.sylatix.mchipengine.profile;

import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CdCvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.HostUmdConfig;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;

import java.util.List;

/**
 * The magstripe view of the contactless card: the UDOL layout of COMPUTE CRYPTOGRAPHIC CHECKSUM,
 * the CVC3 input's first bytes and the track templates.
 */
public final class TerminalProfile {

    public List<DolEntry> dolEntries;
    /** IV-CVC3 of track 2. */
    public MChipByteArray terminalNumber;
    public TrackTemplate primaryProfile;
    public TrackTemplate secondaryProfile;
    private final ContactlessProfile contactless;

    TerminalProfile(ContactlessProfile contactless) {
        this.contactless = contactless;
    }

    public CdCvmModel getCdCvmModel() {
        return contactless.getCdCvmModel();
    }

    public HostUmdConfig getHostUmdConfig() {
        return contactless.getHostUmdConfig();
    }
}
