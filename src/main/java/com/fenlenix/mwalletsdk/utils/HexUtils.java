package com.fenlenix.mwalletsdk.utils;

/**
 * Bytes Utility class.
 */
public class HexUtils {

	private static final char[] HEX_CHARS_ARRAY = "0123456789ABCDEF".toCharArray();

	private HexUtils() { }
	
	/**
	 * Meant for logging: null and empty input give the markers "NULL" and "EMPTY" instead of hex
	 * or an exception.
	 */
	public static String printableBytesToHex(byte[] bytes) {

		try {
			if (bytes == null) {
				return "NULL";
			}
			
			if (bytes.length == 0) {
				return "EMPTY";
			}
			
			return bytesToHex(bytes);
		} catch (Exception e) {
			return "ENCODING_EXCEPTION";
		}
	}

	/**
	 * Utility method in order to get an hex representation of bytes.
	 *
	 * @param bytes The input byte array that needs to be converted in hex format.
	 *
	 * @return The hex representation of the given bytes.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for ( int j = 0; j < bytes.length; j++ ) {
			// The mask makes the byte unsigned (0–255); a negative byte would otherwise
			// sign-extend and index outside the table. For example, (byte)0xAF becomes 175, giving
			// "AF".
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = HEX_CHARS_ARRAY[v >>> 4];
			hexChars[j * 2 + 1] = HEX_CHARS_ARRAY[v & 0x0F];
		}
		return new String(hexChars);
	}

}
