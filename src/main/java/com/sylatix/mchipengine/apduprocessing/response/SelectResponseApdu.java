/*
 * Produces a select response either from ready-made bytes or from its parts. When rawResponse is
 * set, prepare passes it unchanged to the inherited setData and ignores dfName and
 * proprietaryElements. Otherwise it builds a tag 6F template holding an optional 84 element from
 * dfName and an A5 element that wraps proprietaryElements in map order. On the built path, prepare
 * also registers the 84 element and each proprietary element with the transaction context through
 * addRecord. On either path, checked failures become an ErrorCodeException carrying
 * UNEXPECTED_ERROR.
 */
package com.sylatix.mchipengine.apduprocessing.response;

import com.sylatix.mchipengine.apduprocessing.ApduResponse2;
import com.sylatix.mchipengine.data.TlvElement;
import com.sylatix.mchipengine.data.TransactionContext;
import com.sylatix.mchipengine.exception.ElementBuildException;
import com.sylatix.mchipengine.exception.EmptyException;
import com.sylatix.mchipengine.exception.ParseException2;
import com.sylatix.mchipengine.exception.ValidationException;
import com.sylatix.mchipengine.exceptions.EngineErrorCode;
import com.sylatix.mchipengine.exceptions.ErrorCodeException;
import com.sylatix.mchipengine.exceptions.MChipEngineException;
import com.sylatix.mchipengine.utils.DebugLog;
import com.sylatix.mchipengine.utils.ListJoiner;
import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public final class SelectResponseApdu extends ApduResponse2 {

    /** The Constant fciTemplateTag. */
    private static final MChipByteArray fciTemplateTag = MChipByteArray.of((byte) 0x6F);

    /** The Constant dfNameTag. */
    private static final MChipByteArray dfNameTag = MChipByteArray.of((byte) 0x84);

    /** The Constant proprietaryTag. */
    private static final MChipByteArray proprietaryTag = MChipByteArray.of((byte) 0xA5);

    /** The raw response. */
    public MChipByteArray rawResponse;

    /** The DF name. */
    public MChipByteArray dfName;

    /** The proprietary elements. */
    public LinkedHashMap<MChipByteArray, TlvElement> proprietaryElements;

    /**
     * {@inheritDoc}
     * 
     * @see com.sylatix.mchipengine.apduprocessing.ApduResponse2#prepare(com.sylatix.mchipengine.data.TransactionContext)
     */
    @Override
    public void prepare(final TransactionContext transactionContext) throws MChipEngineException {
        // rawResponse takes priority, and nothing is recorded in the transaction context on this
        // path.
        if(rawResponse != null) {
            try {
                // The bytes are handed over as they are; only ValidationException from setData is
                // mapped here.
                super.setData(rawResponse);
            } catch (ValidationException e) {
                DebugLog.log();
                throw new ErrorCodeException(EngineErrorCode.UNEXPECTED_ERROR);
            }
        } else {
            try {
                List<TlvElement> inputElements = new ArrayList<TlvElement>();
                if (dfName != null) {
                    TlvElement dfNameElement = new TlvElement(dfNameTag, dfName);
                    transactionContext.addRecord(dfNameElement);
                    inputElements.add(dfNameElement);
                }
                // proprietaryElements must be non-null on this path, or a NullPointerException
                // escapes; A5 is built before any proprietary element is recorded, so a failure
                // here leaves at most the 84 element in the context.
                TlvElement proprietary = new TlvElement(proprietaryTag, proprietaryElements.values());
                // The child elements themselves are recorded, not the A5 wrapper, in the map's
                // insertion order.
                for (TlvElement element : proprietaryElements.values()) {
                    transactionContext.addRecord(element);
                }
                // Added after the optional 84 element, so the template reads 84 then A5, or only
                // A5 when dfName is null.
                inputElements.add(proprietary);
                super.setInput(new TlvElement(fciTemplateTag, inputElements));
            } catch (EmptyException | ElementBuildException | ParseException2 e) {
                DebugLog.log();
                throw new ErrorCodeException(EngineErrorCode.UNEXPECTED_ERROR);
            }
        }
    }

    @Override
    public String toString() {
        DebugLog.log();
        this.getClass().getSimpleName();
        if (rawResponse != null) {
            rawResponse.toHexString();
        }
        if (dfName != null) {
            dfName.toHexString();
        }
        if (proprietaryElements != null) {
            ListJoiner.join(proprietaryElements.values(), ",");
        }
        // The returned text is the fixed class name, whichever path prepare would take.
        return "SelectResponseApdu";
    }
}
