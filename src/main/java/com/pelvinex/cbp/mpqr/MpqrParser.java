/*
 * Provides two static helpers for MPQR data: crc16 checksums raw bytes, and parseFields splits
 * payload text into a tag-to-value map. parseFields turns number and index failures into
 * VisaPaymentMPQRException, so malformed input surfaces as one exception type.
 */
package com.pelvinex.cbp.mpqr;

import com.pelvinex.cbp.mpqr.facade.MpqrErrorType;
import com.pelvinex.cbp.mpqr.facade.VisaPaymentMPQRException;

import java.util.HashMap;
import java.util.Map;

public class MpqrParser {

    /** CRC-16-CCITT with initial value 0xFFFF */
    public static int crc16(byte[] bytes) {
        int crc = 0xFFFF;

        for (byte theByte : bytes) {
            // The byte swap plus the shifted xors form a table-free CCITT update; an empty array
            // returns 0xFFFF.
            crc = ((crc << 8) | (crc >>> 8)) & 0xFFFF;
            crc ^= (theByte & 0xFF);
            crc ^= (crc & 0xFF) >> 4;
            crc ^= (crc << 12) & 0xFFFF;
            crc ^= ((crc & 0xFF) << 5) & 0xFFFF;
        }

        return crc & 0xFFFF;
    }

    public static Map<String, String> parseFields(String content) {
        int i = 0;
        Map<String, String> parsedFields = new HashMap<>();
        
        try {
            while (i < content.length()) {
                i += 2;
                String id = content.substring(i - 2, i);
                // For "5F2D02en", 0x5F has its low five bits set, so the tag becomes "5F2D", the
                // decimal length "02" gives 2 and the value is "en".
                if((Integer.parseInt(id, 16) & 0x1F) == 0x1F) {
                    // Two byte tag
                    id += content.substring(i, i += 2);
                }
                int length = Integer.parseInt(content.substring(i, i += 2), 10);
                if (length > 127) {
                    // Long-form
                    int extendedLength = (length - 128) << 1;
                    length = Integer.parseInt(content.substring(i, i += extendedLength), 16);
                }
                // A repeated tag overwrites the earlier value, and a value running past the end
                // raises OUT_OF_BOUNDS.
                parsedFields.put(id, content.substring(i, (i += length)));
            }
        } catch (NumberFormatException e) {
            throw new VisaPaymentMPQRException(MpqrErrorType.INVALID_MPQR_FORMAT);
        } catch (IndexOutOfBoundsException e) {
            throw new VisaPaymentMPQRException(MpqrErrorType.OUT_OF_BOUNDS);
        }

		return parsedFields;
	}
}
