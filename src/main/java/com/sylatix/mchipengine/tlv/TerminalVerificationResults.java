/*
 * Holds the TLV field tagged 95 as raw bytes, starting from five zero bytes. Each parse replaces
 * both raw and value with the bytes it is given, whatever their length.
 */
package com.sylatix.mchipengine.tlv;

import com.sylatix.mchipengine.exception.ParseException2;
import com.sylatix.mchipengine.utils.MChipByteArray;

public class TerminalVerificationResults extends TlvField<MChipByteArray> {

    /**
     * Public, so callers can create a zeroed field directly; the builder calls the same
     * constructor.
     */
    public TerminalVerificationResults() {
        try {
            // MChipByteArray.get(5) supplies the five zero bytes, and any parse failure is
            // ignored.
            this.parse(MChipByteArray.get(5));
        }
        catch (ParseException2 ex) {
        }
    }

    public static MChipByteArray getTag() {
        return MChipByteArray.of("95");
    }

    public static FieldBuilder<MChipByteArray> getBuilder() {
        return new FieldBuilder<MChipByteArray>() {
            @Override
            public final TlvField<MChipByteArray> build() {
                return new TerminalVerificationResults();
            }
        };
    }

    /** {@inheritDoc} */
    @Override
    public final void parse(final MChipByteArray value) throws ParseException2 {
        super.parse(value);
        super.setValue(value);
    }

}
