/*
 * Holds a response APDU in one byte array: either a bare status word, or a payload set through
 * setData with the success status word 9000 added at its end.
 */
package com.sylatix.mchipengine.apduprocessing;

import com.sylatix.mchipengine.data.TlvElement;
import com.sylatix.mchipengine.data.TransactionContext;
import com.sylatix.mchipengine.exception.ValidationException;
import com.sylatix.mchipengine.exceptions.MChipEngineException;
import com.sylatix.mchipengine.utils.MChipByteArray;

/**
 * Base class that represents all APDU responses.
 * 
 */
public class ApduResponse2 {

	public MChipByteArray data;

	public ApduResponse2() {
	}
	
    /**
     * The char holds the 16-bit status word, for example 0x6D00 for an unsupported INS.
     */
    public ApduResponse2(char status) {
        this.data = MChipByteArray.of(status);
	}
    

	public void prepare(TransactionContext ctx) throws MChipEngineException {
		// To be overridden if needed
	}
	
	public final void setInput(TlvElement input) throws ValidationException {
		setData(input.getBytes());
	}
	
	public final void setData(MChipByteArray input) throws ValidationException {
		// Rejecting null here means setData never leaves data null, though the no-argument
		// constructor does.
		if (input == null) {
			throw new ValidationException("Null input: data");
		}

		data = input;
		// Append the success status word 9000.
		data.appendChar((char) 0x9000);
	}


}
