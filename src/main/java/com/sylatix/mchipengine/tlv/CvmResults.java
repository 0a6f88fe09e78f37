package com.sylatix.mchipengine.tlv;

import com.sylatix.mchipengine.exception.ParseException2;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * The Class Cvm Results.
 */
public class CvmResults extends TlvField<MChipByteArray> {

    /**
     * Instantiates a new CvmResults.
     */
    private CvmResults() {
    }

    /**
     * Gets the tag.
     *
     * @return the tag
     */
    public static MChipByteArray getTag() {
        return MChipByteArray.of("9F34");
    }

    /**
     * Gets the builder.
     *
     * @return the builder
     */
    public static FieldBuilder<MChipByteArray> getBuilder() {
        return new FieldBuilder<MChipByteArray>() {
            @Override
            public final TlvField<MChipByteArray> build() {
                return new CvmResults();
            }
        };
    }

    //========================================================================
    // Helper functions
    //========================================================================

    /**
     * Checks if the byte at index 2 is 2.
     *
     * @return true, if the byte at index 2 is 2
     */
    private boolean isSecondByteTwo() {
        // This reads index 2, the third byte, despite the name.
        return value.getBytes()[2] == 2;
    }

    /** {@inheritDoc} */
    @Override
    public final void parse(final MChipByteArray value) throws ParseException2 {
        super.parse(value);
        super.setValue(value);
    }

    /**
     * Checks if field requires pin.
     *
     * @return true, if is pin cvm
     */
    public final boolean requiresPin() {
        // Masking with 0x3f drops the top two bits before matching, so 0x5F also counts as 0x1F.
        // Byte 2 must be 2 or 0.
        return ((value.getBytes()[0] & 0x3f) == 0x1f || (value.getBytes()[0] & 0x3f) == 0x3f)
                && (isSecondByteTwo() || isNoCvm());
    }

    /**
     * Checks if is signature required.
     *
     * @return true, if is signature
     */
    public final boolean requiresSignature() {
        // Only codes 0x01 and 0x04 qualify, and only when byte 2 equals 2.
        return ((value.getBytes()[0] & 0x3f) == 0x01 || (value.getBytes()[0] & 0x3f) == 0x04)
                && isSecondByteTwo();
    }

    /**
     * Checks if field requires no cvm.
     *
     * @return true, if is no cvm.
     */
    public final boolean isNoCvm() {
        // A zero in byte 2 counts as no CVM, whatever the code in byte 0.
        return value.getBytes()[2] == 0;
    }

    /**
     * Gets the CVM mode from the low six bits of the first byte.
     *
     * @return the cvm mode
     */
    public final int getCvmMode() {
        // The case labels are byte casts so they compare against this masked byte. Any code not
        // listed maps to UNRECOGNISED.
        final byte cvmCodeValue = (byte)(value.getBytes()[0] & 0x3f);
        switch (cvmCodeValue) {
            case (byte) 0x00:
                return CvmMode2.NONE;
            case (byte) 0x01:
                return CvmMode2.PLAIN_PIN;
            case (byte) 0x02:
                return CvmMode2.ENCIPHERED_PIN;
            case (byte) 0x04:
                return CvmMode2.ENCIPHERED_PIN;
            case (byte) 0x1e:
                return CvmMode2.SIGNATURE;
            case (byte) 0x1f:
                return CvmMode2.ONLINE_PIN;
            case (byte) 0x3f:
                return CvmMode2.NO_CVM;
            default:
                return CvmMode2.UNRECOGNISED;
        }
    }

    /**
     * CVM mode constants.
     */
    public static final class CvmMode2 {
        public static final int NONE = 0x01;
        public static final int PLAIN_PIN = 0x02;
        public static final int ENCIPHERED_PIN = 0x03;
        public static final int SIGNATURE = 0x04;
        public static final int ONLINE_PIN = 0x05;
        public static final int NO_CVM = 0x06;

        public static final int UNRECOGNISED = 0x07;

        private static final int[] ALL_VALUES = new int[] {
                NONE, PLAIN_PIN, ENCIPHERED_PIN, SIGNATURE, ONLINE_PIN, NO_CVM, UNRECOGNISED
        };

        /**
         * The constructor is protected, so only subclasses in other packages can instantiate this
         * holder.
         */
        protected CvmMode2() {
        }
    }
}
