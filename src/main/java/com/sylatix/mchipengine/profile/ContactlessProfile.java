/*
 * Holds the contactless view of a card that ProfileConfig fills in: the PPSE FCI, the primary and
 * an optional alternate application, and the records. Records live in a map under key(), and
 * readRecord turns a missing entry into RECORD_NOT_FOUND.
 */
package com.sylatix.mchipengine.profile;

import com.sylatix.mchipengine.exceptions.EngineErrorCode;
import com.sylatix.mchipengine.exceptions.SimpleErrorException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CdCvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.HostUmdConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The card as a contactless reader sees it: PPSE, its AIDs and its records.
 */
public final class ContactlessProfile {

    public ApplicationProfile primary;
    public ApplicationProfile alternate;
    public MChipByteArray ppseFci;
    final Map<Integer, RecordInfo> records = new HashMap<>();
    CdCvmModel cdCvmModel;
    HostUmdConfig hostUmdConfig;

    /**
     * Puts the SFI in the high byte and the record number in the low byte, both masked as
     * unsigned; SFI 1, record 2 gives 0x0102.
     */
    static int key(byte recordNumber, byte sfi) {
        return ((sfi & 0xFF) << 8) | (recordNumber & 0xFF);
    }

    /**
     * Looks the record up by the same packed key it was stored under.
     */
    public RecordInfo readRecord(byte recordNumber, byte sfi) throws SimpleErrorException {
        RecordInfo record = records.get(key(recordNumber, sfi));
        if (record == null) {
            throw new SimpleErrorException(EngineErrorCode.RECORD_NOT_FOUND);
        }
        return record;
    }

    public CdCvmModel getCdCvmModel() {
        return cdCvmModel;
    }

    public HostUmdConfig getHostUmdConfig() {
        return hostUmdConfig;
    }
}
