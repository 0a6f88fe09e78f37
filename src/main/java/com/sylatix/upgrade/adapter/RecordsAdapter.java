/*
 * Presents a RecordEntry to the SDK as Records. It passes the record number through and
 * substitutes a fallback when the value is null. It also encodes the SFI as hex text.
 */
package com.sylatix.upgrade.adapter;

import com.sylatix.mpsdk.componentinterface.Records;
import com.sylatix.upgrade.card.profile.data.source.RecordEntry;
import com.sylatix.upgrade.utils.bytes.ByteArray;

final class RecordsAdapter implements Records {
    final RecordEntry entry;

    RecordsAdapter(RecordEntry recordEntry) {
        this.entry = recordEntry;
    }

    public final byte getRecordNumber() {
        return this.entry.getRecordNumber();
    }

    public final byte[] getRecordValue() {
        byte[] value = ByteArray.of(this.entry.getRecordValue()).getBytes();
        return value == null ? ByteArray.of("").getBytes() : value;
    }

    /**
     * The SFI is shifted left three bits and 4 is added, then written as uppercase hex text. For
     * example, SFI 1 gives 12, which is "C", and SFI 2 gives 20, which is "14". The result is the
     * bytes of that text, not a single raw byte.
     */
    public final byte[] getSfi() {
        return ByteArray.of(Integer.toHexString((this.entry.getSfi() << 3) + 4).toUpperCase()).getBytes();
    }
}
