package com.sylatix.mchipengine.profile;

import com.sylatix.mchipengine.data.TlvElement;
import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.LinkedHashMap;

/**
 * An application's FCI: its DF name (84) and the data objects of its proprietary template (A5).
 */
public final class FileInfo {

    public MChipByteArray dfName;
    public LinkedHashMap<MChipByteArray, TlvElement> proprietaryElements = new LinkedHashMap<>();
}
