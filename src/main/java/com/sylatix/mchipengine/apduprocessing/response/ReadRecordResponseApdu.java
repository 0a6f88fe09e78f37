/*
 * Builds a record response template under tag 70 from a caller-supplied ordered map of TLV
 * elements plus two optional data-object lists. setEntries must run before prepare. prepare
 * encodes each non-null list with ByteConversion.toBytes and stores the result in that same map,
 * under 8C for cdolEntries and 9F69 for recordEntries. It then wraps all map values in the
 * template. Because the map is kept by reference, prepare also changes the caller's map. Checked
 * failures become an ErrorCodeException carrying UNEXPECTED_ERROR.
 */
package com.sylatix.mchipengine.apduprocessing.response;

import com.sylatix.mchipengine.apduprocessing.ApduResponse2;
import com.sylatix.mchipengine.data.TlvElement;
import com.sylatix.mchipengine.data.TransactionContext;
import com.sylatix.mchipengine.exception.ElementBuildException;
import com.sylatix.mchipengine.exception.EmptyException;
import com.sylatix.mchipengine.exception.ParseException2;
import com.sylatix.mchipengine.exceptions.EngineErrorCode;
import com.sylatix.mchipengine.exceptions.ErrorCodeException;
import com.sylatix.mchipengine.exceptions.MChipEngineException;
import com.sylatix.mchipengine.utils.ByteConversion;
import com.sylatix.mchipengine.utils.DebugLog;
import com.sylatix.mchipengine.utils.ListJoiner;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public final class ReadRecordResponseApdu extends ApduResponse2 {
    /** The Constant recordTemplateTag. */
    private static final MChipByteArray recordTemplateTag = MChipByteArray.of((byte) 0x70);

    /** The Constant recordTag. */
    private static final MChipByteArray recordTag = MChipByteArray.of(new byte[]{(byte) 0x9F, (byte) 0x69});

    /** The Constant cdolTag. */
    private static final MChipByteArray cdolTag = MChipByteArray.of((byte) 0x8C);

    /** The cdol definitions. */
    private List<DolEntry> cdolEntries;

    /** The record dol definitions. */
    private List<DolEntry> recordEntries;

    /** The record elements by tag. */
    private HashMap<MChipByteArray, TlvElement> elementsByTag;

    /**
     * {@inheritDoc}
     * 
     * @see com.sylatix.mchipengine.apduprocessing.ApduResponse2#prepare(com.sylatix.mchipengine.data.TransactionContext)
     */
    @Override
    public void prepare(final TransactionContext transactionContext) throws MChipEngineException {
        try {
            // elementsByTag must already be set through setEntries, or the put below or setInput
            // throws a NullPointerException that the catch does not handle.
            if (cdolEntries != null) {
                MChipByteArray dolData = ByteConversion.toBytes(cdolEntries);
                // A put on the LinkedHashMap keeps an existing 8C entry in its place and appends a
                // new key at the end; for example, a map holding 5A and 57 becomes 5A, 57, 8C,
                // 9F69 when both lists are given.
                elementsByTag.put(cdolTag, new TlvElement(cdolTag, dolData));
            }
            if (recordEntries != null) {
                MChipByteArray dolData = ByteConversion.toBytes(recordEntries);
                // A repeated prepare replaces these two entries instead of adding more, because
                // the keys are the same constant objects each time.
                elementsByTag.put(recordTag, new TlvElement(recordTag, dolData));
            }
            // The template children follow the map's iteration order, including the two entries
            // just added.
            this.setInput(new TlvElement(recordTemplateTag, elementsByTag.values()));
        } catch (ElementBuildException | ParseException2 | EmptyException e) {
            DebugLog.log();
            throw new ErrorCodeException(EngineErrorCode.UNEXPECTED_ERROR);
        }
    }
    
    /**
     * The map is stored, not copied, and prepare writes into it; a null list leaves its element
     * out, or keeps whatever the map already holds under that tag.
     */
    public void setEntries(final LinkedHashMap<MChipByteArray, TlvElement> elementsByTag, final List<DolEntry> recordEntries, final List<DolEntry> cdolEntries) {
        this.elementsByTag = elementsByTag;
        this.cdolEntries = cdolEntries;
        this.recordEntries = recordEntries;
    }
    
    @Override
    public String toString() {
        DebugLog.log();
        this.getClass().getSimpleName();
        if (recordEntries != null) {
            ListJoiner.join(recordEntries, ",");
        }
        if (cdolEntries != null) {
            ListJoiner.join(cdolEntries, ",");
        }
        if (elementsByTag != null) {
            ListJoiner.join(elementsByTag.values(), ",");
        }
        // The returned text is the fixed class name; no entry or list content appears in it.
        return "ReadRecordResponseApdu";
    }
}
