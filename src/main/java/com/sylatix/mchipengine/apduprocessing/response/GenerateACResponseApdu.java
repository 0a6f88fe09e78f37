/*
 * Assembles a response template under tag 77 from public fields that the caller fills in before
 * prepare. Children follow a fixed order: the cryptogram information element, issuerDataElement,
 * one signed element, extraElement and, when present, optionalElement. useAlternateTag picks the
 * single signed element. It is either signedData under 9F4B or cryptogram under 9F26, and the
 * other field is ignored. Checked build failures are logged and rethrown as an ErrorCodeException
 * carrying UNEXPECTED_ERROR.
 */
package com.sylatix.mchipengine.apduprocessing.response;

import com.sylatix.mchipengine.apduprocessing.ApduResponse2;
import com.sylatix.mchipengine.cryptogram.elements.IssuerApplicationData;
import com.sylatix.mchipengine.data.TlvElement;
import com.sylatix.mchipengine.data.TransactionContext;
import com.sylatix.mchipengine.dataelements.ApplicationTransactionCounter;
import com.sylatix.mchipengine.dataelements.CryptogramInformationData;
import com.sylatix.mchipengine.dataelements.CvrMask;
import com.sylatix.mchipengine.exception.ElementBuildException;
import com.sylatix.mchipengine.exception.EmptyException;
import com.sylatix.mchipengine.exception.ParseException2;
import com.sylatix.mchipengine.exceptions.EngineErrorCode;
import com.sylatix.mchipengine.exceptions.ErrorCodeException;
import com.sylatix.mchipengine.utils.DebugLog;
import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.ArrayList;
import java.util.List;

public final class GenerateACResponseApdu extends ApduResponse2 {
    /** Whether the signed data is sent under the alternate tag instead of the cryptogram. */
    public boolean useAlternateTag = false;
    /** The Constant templateTag. */
    private static final MChipByteArray responseTemplateTag = MChipByteArray.of((byte) 0x77);

    /** The Constant alternateSignedTag. */
    private static final MChipByteArray altSignedTag = MChipByteArray.of(new byte[]{(byte) 0x9F, (byte) 0x4B});

    /** The Constant signedTag. */
    private static final MChipByteArray defaultSignedTag = MChipByteArray.of(new byte[]{(byte) 0x9F, (byte) 0x26});

    /** The crypto info element. */
    public CryptogramInformationData cryptogramInfoElement;

    /** The issuer data element. */
    public ApplicationTransactionCounter issuerDataElement;

    /** The signed value. */
    public MChipByteArray signedData;
    
    /** The cryptogram. */
    public MChipByteArray cryptogram;
    
    /** The extra element. */
    public IssuerApplicationData extraElement;

    /** The optional element. */
    public CvrMask optionalElement;

    /**
     * {@inheritDoc}
     * 
     * @see com.sylatix.mchipengine.apduprocessing.ApduResponse2#prepare(com.sylatix.mchipengine.data.TransactionContext)
     */
    @Override
    public void prepare(final TransactionContext transactionContext) throws ErrorCodeException {
        try {
            List<TlvElement> inputElements = new ArrayList<TlvElement>();
            // cryptogramInfoElement, issuerDataElement and extraElement are used without a null
            // check, so all three must be set before prepare, or a NullPointerException escapes
            // the catch below, which handles only the three checked types.
            inputElements.add(cryptogramInfoElement.encode());
            inputElements.add(issuerDataElement.encode());
            // With the default false the template carries 9F26 built from cryptogram; setting the
            // flag to true swaps in 9F4B built from signedData, and never both.
            if (useAlternateTag) {
                inputElements.add(new TlvElement(altSignedTag, signedData));                        
            } else {
                inputElements.add(new TlvElement(defaultSignedTag, cryptogram));
            }
            inputElements.add(extraElement.toTlv());
            // optionalElement is the only child that may be absent; when it is null the template
            // ends with extraElement.
            if (optionalElement != null) {
                inputElements.add(optionalElement.encode());
            }
            super.setInput(new TlvElement(responseTemplateTag, inputElements));
        } catch (ElementBuildException | EmptyException | ParseException2 e) {
            // Logged and mapped to one generic error, so the caller cannot tell which element
            // failed to build.
            DebugLog.log();
            throw new ErrorCodeException(EngineErrorCode.UNEXPECTED_ERROR);
        }
    }
   
    @Override
    public String toString() {
        DebugLog.log();
        this.getClass().getSimpleName();
        if (cryptogramInfoElement != null) {
            cryptogramInfoElement.toBytes().toBinaryString();
        }
        if (issuerDataElement != null) {
            issuerDataElement.value.toHexString();
        }
        if (signedData != null) {
            signedData.toHexString();
        }
        if (cryptogram != null) {
            cryptogram.toHexString();
        }
        if (extraElement != null) {
            extraElement.value.toHexString();
        }
        if (optionalElement != null) {
            optionalElement.value.toBinaryString();
        }
        // Only the fixed class name is returned, regardless of which fields are set.
        return "GenerateACResponseApdu";
    }
}
