/*
 * Builds a two-element response template under tag 77 from interchangeProfile (tag 82) and
 * fileLocator (tag 94), which the caller sets before prepare. Besides handing the template to the
 * inherited setInput, prepare registers both elements with the transaction context through
 * addRecord. Checked build failures become an ErrorCodeException carrying UNEXPECTED_ERROR.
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
import com.sylatix.mchipengine.utils.DebugLog;
import com.sylatix.mchipengine.utils.MChipByteArray;

public final class GetProcessingOptionsResponseApdu extends ApduResponse2 {
    /** The Constant templateTag. */
    private static final MChipByteArray templateTag = MChipByteArray.of((byte) 0x77);

    /** The Constant interchangeProfileTag. */
    public static final MChipByteArray interchangeProfileTag = MChipByteArray.of((byte) 0x82);

    /** The Constant fileLocatorTag. */
    private static final MChipByteArray fileLocatorTag = MChipByteArray.of((byte) 0x94);

    /** The interchangeProfile. */
    public MChipByteArray interchangeProfile;

    /** The fileLocator. */
    public MChipByteArray fileLocator;
    

    /**
     * {@inheritDoc}
     * 
     * @see com.sylatix.mchipengine.apduprocessing.ApduResponse2#prepare(com.sylatix.mchipengine.data.TransactionContext)
     */
    @Override
    public void prepare(final TransactionContext transactionContext) throws MChipEngineException {
        try {
            TlvElement tag82Element = new TlvElement(interchangeProfileTag, interchangeProfile);
            // Recorded before the 94 element is built, so if building that one fails, the context
            // already holds this 82 element while no template has been set.
            transactionContext.addRecord(tag82Element);
            TlvElement tag94Element = new TlvElement(fileLocatorTag, fileLocator);
            transactionContext.addRecord(tag94Element);
            // The same element objects that went into the context are placed in the template, 82
            // before 94.
            super.setInput(new TlvElement(templateTag, new TlvElement[] { tag82Element, tag94Element }));
        } catch (ElementBuildException | EmptyException | ParseException2 e) {
            // Every checked failure, from either element or the template, maps to the same
            // UNEXPECTED_ERROR.
            DebugLog.log();
            throw new ErrorCodeException(EngineErrorCode.UNEXPECTED_ERROR);
        }
    }
    
    @Override
    public String toString() {
        DebugLog.log();
        this.getClass().getSimpleName();
        if (interchangeProfile != null) {
            interchangeProfile.toHexString();
        }
        if (fileLocator != null) {
            fileLocator.toHexString();
        }
        // The returned text is the fixed class name and does not depend on the two fields.
        return "GetProcessingOptionsResponseApdu";
    }
}
