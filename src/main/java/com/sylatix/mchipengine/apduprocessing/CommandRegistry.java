package com.sylatix.mchipengine.apduprocessing;

import com.sylatix.mchipengine.exceptions.EngineErrorCode;
import com.sylatix.mchipengine.exceptions.EngineRuntimeException;
import com.sylatix.mchipengine.exceptions.MChipEngineException;
import com.sylatix.mchipengine.exceptions.SimpleErrorException;
import com.sylatix.mchipengine.utils.DebugLog;

import java.util.HashMap;
import java.util.Map;

/**
 * APDU Registry Class for all APDU commands.
 *
 * Add support for particular INS commands by registering their instruction code
 * and the corresponding {@link ApduHandler} implementation class.
 * 
 */
public final class CommandRegistry {
	
    public static final int FLAG = 0x01;

    /** Always set to array containing FLAG */
    private static final int[] MARKER = {FLAG};
    
   /** A hash map between {@link ApduHandler} classes and their associated INS bytes */
	private static Map<Byte, Class<? extends ApduHandler>> handlers = new HashMap<Byte, Class<? extends ApduHandler>>();

    
	/**
	 * Protected and empty. Everything here is static, and the handler map is shared by all callers
	 * in the process.
	 */
	protected CommandRegistry() {

	}


	/**
	 * Dispatch a raw APDU to the appropriate handler.
	 *
	 * <p>
	 * The appropriate {@link ApduHandler} is located by checking the supported
	 * commands registered in the
	 * {@link CommandRegistry#register(byte, Class)} method.
	 *
	 * <p>
	 * If a handler for the raw APDU cannot be found, then an exception with the
	 * INSTRUCTION_CODE_NOT_SUPPORTED error code is thrown.
	 *
	 * @param apduCommand the raw APDU
	 * @param context an APDU context, providing additional info
	 * @return The APDU handler
	 * @throws MChipEngineException
	 */
	public static ApduHandler dispatch(byte[] apduCommand, ApduContext context)
			throws MChipEngineException {

		ApduHandler handler;
		
		try {
			// A new handler instance is created for every command, so each handler class needs an
			// accessible no-argument constructor. An INS byte with no registered handler makes
			// get() return null, which surfaces as NullPointerException. An APDU too short to hold
			// the INS lands in the index catch.
			handler = handlers.get(apduCommand[Iso7816.INS_OFFSET]).newInstance();
		} catch (NullPointerException ex) {
			throw new SimpleErrorException(EngineErrorCode.INSTRUCTION_CODE_NOT_SUPPORTED);
		} catch (ArrayIndexOutOfBoundsException ex) {
			throw new SimpleErrorException(EngineErrorCode.INSTRUCTION_CODE_NOT_SUPPORTED);
		} catch (InstantiationException | IllegalAccessException ex) {
			// Reflection failures mean the registered class cannot be instantiated; this is an
			// engine fault, not a bad command.
			DebugLog.getLogger();
			throw new SimpleErrorException(EngineErrorCode.UNEXPECTED_ERROR);
		}
		
		// Any ArrayIndexOutOfBoundsException during processing is reported as INVALID_LC_BYTE.
		// This covers, for example, data shorter than Lc announces. Other exceptions propagate
		// unchanged.
		try {
			handler.process(apduCommand, context);
		} catch (ArrayIndexOutOfBoundsException ex) {
			// Incorrect length.
			throw new SimpleErrorException(EngineErrorCode.INVALID_LC_BYTE);
		}

		return handler;
	}
	
    
	/**
	 * Register ApduHandler.
	 *
	 * <p>
	 * Add support for a particular INS by registering the instruction code and
	 * the corresponding {@link ApduHandler} implementation class.
	 *
	 * <p>
	 * The method will throw an {@link EngineRuntimeException} at runtime if an
	 * attempt is made to register two handlers for the same INS.
	 *
	 * @param instructionCode
	 *            the INS
	 * @param builderClass
	 *            the implementation class handling the particular command
	 */
	public static void register(byte instructionCode, Class<? extends ApduHandler> builderClass) {

		// Check for duplicate
		if (handlers.containsKey(instructionCode)) {
			// %02X on a Byte prints its unsigned value, so a negative INS byte such as (byte) 0xA4
			// shows as "A4", not a sign-extended value.
			String instStr = String.format("INS %02X already registered in sSupportedCommands", instructionCode);
			throw new EngineRuntimeException(instStr);
		}

		// Map the instruction code to the corresponding handler.
		handlers.put(instructionCode, builderClass);
	}

}
