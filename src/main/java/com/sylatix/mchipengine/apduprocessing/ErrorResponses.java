package com.sylatix.mchipengine.apduprocessing;

import com.sylatix.mchipengine.exceptions.EngineErrorCode;

/**
 * Conversion class from error codes to response status words.
 * 
 */
public final class ErrorResponses {

    public static final int FLAG = 0x01;
	
	/** Always set to array containing FLAG */
    private static final int[] MARKER = {FLAG};

    
	/**
	 * Protected and empty; the class exposes only static methods.
	 */
	protected ErrorResponses() {

	}

    
	/**
	 * Create an error response from an error code.
	 *
	 * <p>
	 * Given an error code, a response object containing the equivalent
	 * 2-byte status word is returned. Error codes without a specific status
	 * word map to 0x6F00.
	 *
	 * @param errorCode the error code
	 * @return the response object
	 */
	public static ApduResponse2 forStatus(EngineErrorCode errorCode) {
		ApduResponse2 response;

		// Switching on a null enum throws NullPointerException, so callers must pass a non-null
		// code.
		switch (errorCode) {

			// All four length-related codes share status word 6700.
			case WRONG_COMMAND_LENGTH:
			case INVALID_LC_BYTE:
			case INVALID_LE_BYTE:
			case MISSING_TERMINAL_DATA_ELEMENT:
				response = lengthErrorResponse();
				break;
				
			case ERROR_PROFILE_DOES_NOT_SUPPORT_CONTACTLESS_TRANSACTIONS:
			case PROCESSING_ERROR:
			case NO_VALID_CREDENTIALS:
				response = processingErrorResponse();
				break;
				
			case CONDITIONS_OF_USE_NOT_SATISFIED:
			case TRANSACTION_NOT_ALLOWED_ON_OFFLINE_TERMINAL:
				response = conditionsNotMetResponse();
				break;
				
			case PERSISTENT_TRANSACTION_CONTEXT_NOT_SUPPORTED:
				response = new ApduResponse2((char) 0x6982);
				break;
				
			case INSTRUCTION_CODE_NOT_SUPPORTED:
				response = new ApduResponse2((char) 0x6D00);
				break;
				
			case CLASS_NOT_SUPPORTED:
				response = new ApduResponse2((char) 0x6E00);
				break;

			case WRONG_P1P2_PARAMETERS:
				response = new ApduResponse2((char) 0x6A86);
				break;
				
			// Both APDU-case errors fall through to the generic 6F00, like the codes below.
			case ERROR_INVALID_APDU_CASE:
			case INVALID_APDU_CASE:
				response = genericErrorResponse();
				break;
				
			case FILE_NOT_FOUND:
				response = new ApduResponse2((char) 0x6A82);
				break;

			// Listed explicitly, yet these give the same 6F00 as the default branch.
			case TRANSIT_IS_NOT_SUPPORTED:
			case UNEXPECTED_ERROR:
			case TERMINAL_REQUESTED_DECLINE:
				response = genericErrorResponse();
				break;

			case RECORD_NOT_FOUND:
			case INVALID_RECORD_NO:
				response = recordNotFoundResponse();
				break;
				
			case COMMAND_INCOMPATIBLE:
				response = new ApduResponse2((char) 0x6981);
				break;

			// Any code not listed above, including constants added to EngineErrorCode later,
			// yields 6F00.
			default:
				response = genericErrorResponse();
				break;
		}
		
		return response;
	}

	
	/**
	 * Generates 0x6700 response.
	 * @return the response object
	 */
	private static ApduResponse2 lengthErrorResponse() {
		return new ApduResponse2((char) 0x6700);
	}

	
	/**
	 * Generates 0x6500 response.
	 * @return the response object
	 */
	private static ApduResponse2 processingErrorResponse() {
		return new ApduResponse2((char) 0x6500);
	}

	
	/**
	 * Generates 0x6985 response.
	 * @return the response object
	 */
	private static ApduResponse2 conditionsNotMetResponse() {
		return new ApduResponse2((char) 0x6985);
	}

	
	/**
	 * Generates 0x6A83 response.
	 * @return the response object
	 */
	private static ApduResponse2 recordNotFoundResponse() {
		return new ApduResponse2((char) 0x6A83);
	}

	
	/**
	 * Generates 0x6F00 response.
	 * @return the response object
	 */
	private static ApduResponse2 genericErrorResponse() {
		return new ApduResponse2((char) 0x6F00);
	}
	
}
