/*
 * decodeMpqrCode checks the header, the CRC trailer and the checksum, then returns every tag-value
 * pair sorted by tag. constructTokenPaymentRequest picks the merchant fields from that array, and
 * calculateAmountAndTip computes tip and total. Every failure raises VisaPaymentMPQRException with
 * INVALID_MPQR_FORMAT.
 */
package com.pelvinex.cbp.mpqr.facade;

import com.pelvinex.cbp.mpqr.MpqrParser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Merchant-presented QR codes: tag-length-value text ending with a CRC (tag 63).
 */
public class MpqrProcessorImpl {

    public MerchantQR[] decodeMpqrCode(String mpqrCode) {
        // The code must start with "000201" and its last eight characters must be "6304" followed
        // by four CRC characters.
        if (mpqrCode == null || mpqrCode.length() < 12 || !mpqrCode.startsWith("000201")
                || !mpqrCode.regionMatches(mpqrCode.length() - 8, "6304", 0, 4)) {
            throw new VisaPaymentMPQRException(MpqrErrorType.INVALID_MPQR_FORMAT);
        }
        // The CRC covers everything up to and including "6304", that is, all but the last four
        // characters.
        String signed = mpqrCode.substring(0, mpqrCode.length() - 4);
        int crc;
        try {
            // Hex digits parse the same in either case, so "a1b2" and "A1B2" both give 41394.
            crc = Integer.parseInt(mpqrCode.substring(mpqrCode.length() - 4), 16);
        } catch (NumberFormatException e) {
            throw new VisaPaymentMPQRException(MpqrErrorType.INVALID_MPQR_FORMAT);
        }
        if (MpqrParser.crc16(signed.getBytes(StandardCharsets.UTF_8)) != crc) {
            throw new VisaPaymentMPQRException(MpqrErrorType.INVALID_MPQR_FORMAT);
        }
        // TreeMap sorts by tag string, so the array comes out in ascending tag order whatever the
        // order in the code.
        Map<String, String> fields = new TreeMap<>(MpqrParser.parseFields(mpqrCode));
        MerchantQR[] result = new MerchantQR[fields.size()];
        int i = 0;
        for (Map.Entry<String, String> field : fields.entrySet()) {
            result[i++] = new MerchantQR(field.getKey(), field.getValue());
        }
        return result;
    }

    public TokenPaymentRequest constructTokenPaymentRequest(MerchantQR[] merchantQR) {
        // Tags 59, 60, 52, 53 and 58 are mandatory and become name, city, category code, currency
        // and country; tag 54 becomes the amount and is null when absent.
        return new TokenPaymentRequest(required(merchantQR, "59"), required(merchantQR, "60"),
                required(merchantQR, "52"), required(merchantQR, "53"), required(merchantQR, "58"),
                findMerchantTagValue(merchantQR, "54"));
    }

    /**
     * Tip option 01: the tip the customer entered; 02: a fixed fee; 03: a percentage of the amount.
     */
    public MpqrAmounts calculateAmountAndTip(String tipOption, String tipInfo, String txnAmount) {
        try {
            // Non-numeric text throws NumberFormatException and null throws NullPointerException;
            // both become INVALID_MPQR_FORMAT below.
            BigDecimal amount = new BigDecimal(txnAmount);
            BigDecimal tip = BigDecimal.ZERO;
            // For options 01 and 02, tipInfo is the tip itself, so amount "10.00" with tip "1.5"
            // gives total "11.50".
            if ("01".equals(tipOption) || "02".equals(tipOption)) {
                tip = new BigDecimal(tipInfo);
            } else if ("03".equals(tipOption)) {
                // Amount 25.00 with tipInfo "15" gives 375.00, and 375.00/100 rounded half-up to
                // two places is tip 3.75, total 28.75.
                tip = amount.multiply(new BigDecimal(tipInfo)).divide(BigDecimal.valueOf(100), 2, RoundingMode.HALF_UP);
            } else if (tipOption != null) {
                throw new VisaPaymentMPQRException(MpqrErrorType.INVALID_MPQR_FORMAT);
            }
            // toPlainString avoids exponent notation, so 1E+3 prints as 1000.
            return new MpqrAmounts(amount.toPlainString(), tip.toPlainString(), amount.add(tip).toPlainString());
        } catch (NumberFormatException | NullPointerException e) {
            throw new VisaPaymentMPQRException(MpqrErrorType.INVALID_MPQR_FORMAT);
        }
    }

    /** Null when the code has no such tag. */
    public String findMerchantTagValue(MerchantQR[] merchantQR, String tagId) {
        // A linear scan that returns the first matching tag's value.
        for (MerchantQR field : merchantQR) {
            if (field.getTagId().equals(tagId)) {
                return field.getValue();
            }
        }
        return null;
    }

    /**
     * Same lookup as findMerchantTagValue, but a missing tag is an error rather than null.
     */
    private String required(MerchantQR[] merchantQR, String tagId) {
        String value = findMerchantTagValue(merchantQR, tagId);
        if (value == null) {
            throw new VisaPaymentMPQRException(MpqrErrorType.INVALID_MPQR_FORMAT);
        }
        return value;
    }
}
