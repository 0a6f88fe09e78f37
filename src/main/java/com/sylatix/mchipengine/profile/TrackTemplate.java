package com.sylatix.mchipengine.profile;

import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletprofile.TrackConstructionData;

/**
 * Where the dynamic digits go in a magstripe track: the CVC3 positions, the unpredictable number
 * and ATC positions, and the number of ATC digits.
 */
public final class TrackTemplate {

    public final MChipByteArray firstBitmap;
    public final MChipByteArray secondBitmap;
    public final MChipByteArray leadingDigitCount;

    TrackTemplate(TrackConstructionData data) {
        this.firstBitmap = MChipByteArray.of(data.getPCvc3());
        this.secondBitmap = MChipByteArray.of(data.getPUnAtc());
        this.leadingDigitCount = MChipByteArray.of(data.getNAtc());
    }
}
