package com.sylatix.mchipengine.apduprocessing;

import com.sylatix.mchipengine.exceptions.EngineErrorCode;
import com.sylatix.mchipengine.exceptions.ErrorCodeException;
import com.sylatix.mchipengine.utils.DebugLog;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLogger;
import com.sylatix.mchipengine.utils.SecureWipe;
import com.sylatix.mchipengine.utils.Wipeable;

/**
 * Base class that represents all APDU commands.
 *
 * All subclasses must implement the parse() method.
 * 
 */
public abstract class ApduCommand implements Wipeable {

	private final byte[] mValue;
	protected MChipLogger mLogger;

    /**
     * Constructs the APDU object from an APDU
     *
     * @param value APDU as a byte array
     * @throws ErrorCodeException if the APDU does not have the minimum necessary length
     */
    public ApduCommand(final byte[] value) throws ErrorCodeException {

		// The 4-byte header CLA INS P1 P2 is the minimum (Case 1). Null or shorter input is
		// rejected with CLASS_NOT_SUPPORTED, which maps to status word 6E00.
		if (value == null || value.length < 4) {
            // The APDU does not have the necessary 4 bytes even for Case 1, throw an error.
            throw new ErrorCodeException(EngineErrorCode.CLASS_NOT_SUPPORTED);
        }

        // The caller's array is kept by reference, so wipe() also zeroes the caller's buffer.
        this.mValue = value;
    	this.mLogger = DebugLog.getLogger();
        // parse() runs inside the superclass constructor, before subclass field initializers.
        // Overrides must not rely on their own fields yet, but mLogger is already set.
        this.parse(); // Allow derived class objects to parse if they need to.
    }


    /**
     * @return Class byte as a byte
     */
    public final byte getCla() {
        return mValue[Iso7816.CLA_OFFSET];
    }


    /**
     * @return instruction byte as a byte
     */
    public final byte getIns() {
        return mValue[Iso7816.INS_OFFSET];
    }


    /**
     * @return P1 byte as a byte
     */
    public final byte getP1() {
        return mValue[Iso7816.P1_OFFSET];
    }


    /**
     * @return P2 byte as a byte
     */
    public final byte getP2() {
        return mValue[Iso7816.P2_OFFSET];
    }


    /**
	 * @return Length (Lc) byte as a byte.
	 * This corresponds to the length of the data field (C) following Lc.
	 * <ul>
	 * <li>For Case 1: APDU is {CLA INS P1 P2} and no value exists for Lc.
	 * <li>For Case 2: APDU is {CLA INS P1 P2 Le} and no value exists for Lc.
	 * <li>For Case 3: APDU is {CLA INS P1 P2 Lc Data} and no value exists for Le.
	 * <li>For Case 4: APDU is {CLA INS P1 P2 Lc Data Le}.
	 * </ul>
	 */
    public final byte getLc() {
        // Index 4 exists only for Cases 2 to 4. On a 4-byte Case 1 APDU this throws
        // ArrayIndexOutOfBoundsException, and in Case 2 the byte read is actually Le.
        return mValue[4];
    }


	/**
	 * @return Extract the data field following the Lc byte as a byte array.
	 */
    public byte[] getDataC() {

        // The LC byte immediately follows the header and indicates the data length in the data field.
    	// Taking only the least significant byte of Lc gives the length of the actual C data.
    	int dataLen = (int) (getLc() & 0xFF);
 	     
        // Get data field as byte array.
        byte[] data = new byte[dataLen];
        // With Lc = 0x80 the mask gives 128, not -128. Bytes 5 to 132 are copied. If fewer bytes
        // follow the header than Lc states, arraycopy throws.
        System.arraycopy(mValue, 5, data, 0, dataLen);
        return data;
    }



	/**
     * Gets the last byte of the APDU, which holds Le whenever Le exists in the APDU.
     *
     */
    public final byte getLe() {
        // Returns the last byte whatever the case, so in Case 1 this is P2 and in Case 3 it is the
        // last data byte.
        return mValue[mValue.length - 1];
    }



	/**
	 * @return The total length of the APDU as an integer.
	 */
    public final int getLength() {
        return mValue.length;
    }


	@Override
    public String toString() {
        MChipByteArray apdu = MChipByteArray.of(mValue);
        apdu.toHexString();
        String.format("P1=%02X, P2=%02X, Lc=%02X", getP1(), getP2(), mValue.length > 4 ? getLc() : 0);
        // Always returns this fixed text; the hex and formatted strings above are discarded, so no
        // APDU bytes appear in it.
        return "CommandApdu";
    }


    /**
	 * Parse the APDU according to the number of bytes and value of certain
	 * bytes.
	 *
	 * <p>
	 * This method will parse the APDU information in any subclasses. There is no
	 * implementation in this abstract class. All subclasses must implement this
	 * method.
	 */
    public abstract void parse();

	/**
	 * Sets all the underlying bytes to zero
	 */
	@Override
	public void wipe() {
		// After wiping, every getter reads zeros from the same array.
		SecureWipe.wipe(mValue);
	}

}
