package com.sylatix.mchipengine.apduprocessing;

import com.sylatix.mchipengine.exceptions.ErrorCodeException;
import com.sylatix.mchipengine.exceptions.MChipEngineException;

/**
 * Common interface that must be implemented by all Apdu command handlers.
 *
 * An ApduHandler accepts an APDU command via the
 * {@link #process(byte[], ApduContext)} method when called from the M/Chip
 * Engine. The handler will construct the internal APDU command object, and
 * execute associated processing.
 *
 * An ApduHandler returns a response APDU via the
 * {@link #getResponse() } method. The handler will construct the response APDU
 * object in the {@link #process(byte[], ApduContext)} method. If an error
 * occurs in this method, this should be thrown as an {@link ErrorCodeException}.
 * If an error occurs in the getResponse() method, this should be thrown as an
 * {@link MChipEngineException}.
 * 
 */
public interface ApduHandler {

	/**
	 * This method is called to process the APDU.
	 * @param apduCommand The raw command APDU
	 * @param context an APDU context, providing additional info
	 * @throws ErrorCodeException
	 */
	public void process(byte[] apduCommand, ApduContext context) throws ErrorCodeException;

	/**
	 * This method is called to get response APDU
	 * @return The output APDU
	 * @throws MChipEngineException
	 */
	public ApduResponse2 getResponse() throws MChipEngineException;
	
}
