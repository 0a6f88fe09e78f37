/*
 * Assembles a response as a TLV template under tag 77 from values the caller stores first, through
 * setValues or the public fields. prepare then turns those values into child elements and hands
 * the template to the inherited setInput. The elements under 9F61 and 9F60 and the mask element
 * are left out when null, while the 9F36 element is always added. Build, empty and parse failures
 * surface as an ErrorCodeException carrying UNEXPECTED_ERROR.
 */
package com.sylatix.mchipengine.apduprocessing.response;

import com.sylatix.mchipengine.apduprocessing.ApduResponse2;
import com.sylatix.mchipengine.data.TlvElement;
import com.sylatix.mchipengine.data.TransactionContext;
import com.sylatix.mchipengine.dataelements.CvrMask;
import com.sylatix.mchipengine.exception.ElementBuildException;
import com.sylatix.mchipengine.exception.EmptyException;
import com.sylatix.mchipengine.exception.ParseException2;
import com.sylatix.mchipengine.exceptions.EngineErrorCode;
import com.sylatix.mchipengine.exceptions.ErrorCodeException;
import com.sylatix.mchipengine.exceptions.MChipEngineException;
import com.sylatix.mchipengine.utils.DebugLog;
import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.ArrayList;
import java.util.List;

public final class ComputeCryptographicChecksumResponseApdu extends ApduResponse2 {
    /** The Constant responseTemplateTag. */
    private static final MChipByteArray responseTemplateTag = MChipByteArray.of((byte) 0x77);

    /** The first optional tag. */
    private static final MChipByteArray firstOptionalTag = MChipByteArray.of(new byte[]{(byte) 0x9F, (byte) 0x61});

    /** The second optional tag. */
    private static final MChipByteArray secondOptionalTag = MChipByteArray.of(new byte[]{(byte) 0x9F, (byte) 0x60});

    /** The transaction counter tag. */
    private static final MChipByteArray counterTag = MChipByteArray.of(new byte[]{(byte) 0x9F, (byte) 0x36});

    /** The transaction counter. */
    public MChipByteArray transactionCounter;

    /** The extra data. */
    public CvrMask extraData;

    /** The first value. */
    private MChipByteArray firstValue;

    /** The second value. */
    private MChipByteArray secondValue;

    /**
     * {@inheritDoc}
     * 
     * @see com.sylatix.mchipengine.apduprocessing.ApduResponse2#prepare(com.sylatix.mchipengine.data.TransactionContext)
     */
    @Override
    public void prepare(final TransactionContext transactionContext) throws MChipEngineException {
        // The list order fixes the order of children in the template: 9F61, then 9F60, then 9F36,
        // then the mask element; for example, with only val1 and the counter set, the template
        // holds 9F61 followed by 9F36.
        List<TlvElement> inputElements = new ArrayList<TlvElement>();
        try {
            if (firstValue != null) {
                inputElements.add(new TlvElement(firstOptionalTag, firstValue));
            }
            if (secondValue != null) {
                inputElements.add(new TlvElement(secondOptionalTag, secondValue));
            }
            // Added with no null check, unlike its neighbours, so this element is part of every
            // template that prepare builds.
            inputElements.add(new TlvElement(counterTag, transactionCounter));
            if (extraData != null) {
                // The mask yields its own tag and value through encode, so no tag constant is
                // needed for it here.
                inputElements.add(extraData.encode());
            }
            super.setInput(new TlvElement(responseTemplateTag, inputElements));
        } catch (ElementBuildException | EmptyException | ParseException2 e) {
            // Each of the three checked failures is logged and replaced by the same generic engine
            // error, so callers see UNEXPECTED_ERROR and not which step failed.
            DebugLog.log();
            throw new ErrorCodeException(EngineErrorCode.UNEXPECTED_ERROR);
        }
    }

    /**
     * Sets the values.
     *
     * @param val1 the first value
     * @param val2 the second value
     * @param transactionCounter the transaction counter
     * @param counterMask the counter mask
     */
    public void setValues(MChipByteArray val1, MChipByteArray val2, MChipByteArray transactionCounter, final CvrMask counterMask) {
        // Replaces all four values at once; passing null for val1, val2 or counterMask drops that
        // element from the next prepare.
        firstValue = val1;
        secondValue = val2;
        this.transactionCounter = transactionCounter;
        extraData = counterMask;
    }
    
    @Override
    public String toString() {
        DebugLog.log();
        this.getClass().getSimpleName();
        if (firstValue != null) {
            firstValue.toHexString();
        }
        if (secondValue != null) {
            secondValue.toHexString();
        }
        if (transactionCounter != null) {
            transactionCounter.toHexString();
        }
        if (extraData != null) {
            extraData.value.toBinaryString();
        }
        // The returned text is the fixed class name whatever the fields hold, so no field value
        // reaches the caller through this method.
        return "ComputeCryptographicChecksumResponseApdu";
    }
}
