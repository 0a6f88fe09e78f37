package com.sylatix.mchipengine.profile;

import com.sylatix.mchipengine.data.TlvElement;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * One record of the card: its data objects, and the DOLs the engine puts in it, the UDOL (9F69)
 * from {@code cdol1Entries} and the CDOL1 (8C) from {@code cdol2Entries}.
 */
public final class RecordInfo {

    public LinkedHashMap<MChipByteArray, TlvElement> content = new LinkedHashMap<>();
    /** The record carries the UDOL but not the CDOL1: the CDOL1 is in another record. */
    public boolean multipleRecords;
    public List<DolEntry> cdol1Entries;
    public List<DolEntry> cdol2Entries;
}
