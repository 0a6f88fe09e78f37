package com.sylatix.mchipengine.profile;

import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * What the card answers for one of its AIDs.
 */
public final class ApplicationProfile {

    /** The AID. */
    public MChipByteArray item;
    public FileInfo fileInfo;
    /** Decline conditions, matched against the card verification results from their fourth byte on. */
    public MChipByteArray pattern;
    /** Decline conditions for the magstripe path. */
    public MChipByteArray extendedRange;
    /** AIP (82) and AFL (94) of the GET PROCESSING OPTIONS response. */
    public MChipByteArray interchangeProfile;
    public MChipByteArray fileLocator;
    /** Mask ANDed onto the card verification results. */
    public MChipByteArray cvrMask;
    public MChipByteArray issuerApplicationData;
}
