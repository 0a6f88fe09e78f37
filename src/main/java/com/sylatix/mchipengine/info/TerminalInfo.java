/*
 * Holds the terminal details built by AbstractInfoProvider.getTerminalInformation and exposes them
 * through TerminalInformation. The DSRP path uses the four-argument constructor, which leaves the
 * byte fields and the DOL list null. The eight-argument constructor adds merchant data, the PDOL
 * and CDOL values, and the CDOL entry list used to slice values by tag. A null byte field comes
 * back as null from the PDOL and CDOL getters but as an empty array from the merchant and tag
 * lookups.
 */
package com.sylatix.mchipengine.info;

import com.sylatix.mchipengine.utils.DebugLog;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLogger;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ExtendedBool;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TerminalTechnology;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TerminalType;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TerminalInformation;

import java.util.Arrays;
import java.util.List;

public final class TerminalInfo implements TerminalInformation {
    private TerminalType type;
    private ExtendedBool twoTapSupported;
    private TerminalTechnology technology;
    private ExtendedBool cdCvmSupported;
    private MChipByteArray pdolValues;
    private MChipByteArray cdolValues;
    /**
     * This tag-and-length list defines, by its order, the layout of cdolValues.
     */
    private List<DolEntry> dolEntries;
    private MChipByteArray merchantAndLocation;
    
    public TerminalInfo(final TerminalType terminalType, final ExtendedBool twoTapSupported, final TerminalTechnology terminalTechnology, final ExtendedBool cdCvmSupported) {
        super();
        this.type = terminalType;
        this.twoTapSupported = twoTapSupported;
        this.technology = terminalTechnology;
        this.cdCvmSupported = cdCvmSupported;
    }
    
    public TerminalInfo(final TerminalType terminalType, final ExtendedBool extendedBool, final TerminalTechnology terminalTechnology, final ExtendedBool extendedBool2, final MChipByteArray merchantAndLocation, final MChipByteArray pdolValues, final MChipByteArray cdolValues, final List<DolEntry> dolEntries) {
        this(terminalType, extendedBool, terminalTechnology, extendedBool2);
        this.pdolValues = pdolValues;
        this.cdolValues = cdolValues;
        this.dolEntries = dolEntries;
        this.merchantAndLocation = merchantAndLocation;
    }
    
    /**
     * Returns null rather than an empty array when no CDOL values were given, as on the DSRP path.
     */
    @Override
    public final byte[] getCdolValues() {
        if (this.cdolValues != null) {
            return this.cdolValues.getBytes();
        }
        return null;
    }
    
    /**
     * Walks the DOL entries and sums their lengths to find the tag's offset into the CDOL values.
     * Example: with entries of lengths 6, 2 and 4 and the wanted tag third, the offset is 8 and
     * bytes 8 to 11 are returned. An unknown tag, missing values or missing entries give an empty
     * array. The tag string is parsed through MChipByteArray.of again for each entry.
     */
    @Override
    public final byte[] getDiscretionaryDataByTag(final String s) {
        if (this.cdolValues == null || this.dolEntries == null) {
            return new byte[0];
        }
    	final byte[] bytes = this.cdolValues.getBytes();
        // Offsets of the CDOL values follow the order and lengths of the DOL entries
        int arrayIndex = 0;
        for (final DolEntry dolEntry : this.dolEntries) {
            if (Arrays.equals(dolEntry.getTag(), MChipByteArray.of(s).getBytes())) {
                return Arrays.copyOfRange(bytes, arrayIndex, arrayIndex + dolEntry.getLength());
            }
            arrayIndex += dolEntry.getLength();
        }
        return new byte[0];
    }
    
    /**
     * Returns an empty array, not null, when the merchant element was missing from the registry.
     */
    @Override
    public final byte[] getMerchantAndLocation() {
        if (this.merchantAndLocation != null) {
            return this.merchantAndLocation.getBytes();
        }
        return new byte[0];
    }
    
    @Override
    public final byte[] getPdolValues() {
        if (this.pdolValues != null) {
            return this.pdolValues.getBytes();
        }
        return null;
    }
    
    @Override
    public final TerminalTechnology getTerminalTechnology() {
        return this.technology;
    }
    
    @Override
    public final TerminalType getTerminalType() {
        return this.type;
    }
    
    @Override
    public final ExtendedBool isCdCvmSupported() {
        return this.cdCvmSupported;
    }
    
    @Override
    public final ExtendedBool isTwoTapSupported() {
        return this.twoTapSupported;
    }
    
    /**
     * Returns the fixed string TerminalInformation whatever the field values are.
     */
    @Override
    public final String toString() {
        final MChipLogger logger = DebugLog.getLogger();
        String s;
        if (this.type != null) {
            s = this.type.toString();
        }
        else {
            s = null;
        }
        ExtendedBool extendedBool;
        if (this.twoTapSupported != null) {
            extendedBool = this.twoTapSupported;
        }
        else {
        	extendedBool = null;
        }
        TerminalTechnology terminalTechnology;
        if (this.technology != null) {
            terminalTechnology = this.technology;
        }
        else {
        	terminalTechnology = null;
        }
        ExtendedBool extendedBool2;
        if (this.cdCvmSupported != null) {
            extendedBool2 = this.cdCvmSupported;
        }
        else {
        	extendedBool2 = null;
        }
        return "TerminalInformation";
    }
}
