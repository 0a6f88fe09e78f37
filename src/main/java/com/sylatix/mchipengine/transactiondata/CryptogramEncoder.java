/*
 * Fills a digit field using the two bitmaps of a track template. Positions flagged in the first
 * bitmap receive decimal digits derived from the key material. Positions flagged in the second
 * bitmap receive seed digits at the trailing end and salt digits at the leading end, and the last
 * character may then be overwritten with a check value. encodeField runs these steps in that order
 * and changes the field passed to it in place. The helpers turn a bitmap into one '0'/'1' byte per
 * bit, choose the flagged positions and write digits there.
 */
package com.sylatix.mchipengine.transactiondata;

import com.sylatix.mchipengine.exception.ParseException2;
import com.sylatix.mchipengine.profile.TrackTemplate;
import com.sylatix.mchipengine.utils.ByteConversion;
import com.sylatix.mchipengine.utils.DebugLog;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLogger;

import java.util.ArrayList;
import java.util.List;

public final class CryptogramEncoder {

    public final MChipByteArray mask;

    public final TrackTemplate template;

    public final MChipByteArray pad;

    public final TrackTemplate reference;

    private final MChipByteArray keyMaterial;

    private final MChipByteArray salt;

    private final MChipByteArray seed;

    /**
     * When true, the check value is (5 + randomLength) mod 10 instead of randomLength itself; for
     * example, randomLength 3 gives 8.
     */
    private final boolean useCheckDigit;

    private MChipLogger logger = DebugLog.getLogger();

    
    public CryptogramEncoder(MChipByteArray mask, final TrackTemplate template, final MChipByteArray pad, final TrackTemplate reference, MChipByteArray keyMaterial, final MChipByteArray salt, final MChipByteArray seed, boolean useCheckDigit) {
        this.mask = mask;
        this.template = template;
        this.pad = pad;
        this.reference = reference;
        this.keyMaterial = keyMaterial;
        this.salt = salt;
        this.seed = seed;
        this.useCheckDigit = useCheckDigit;
    }

    // Counts the bits set in the given array.
    private static int countSetBits(final MChipByteArray binaryArray) {
        int cnt = 0;

        // Each byte is tested at bit indices 7 down to 0, so each byte adds between 0 and 8 to the
        // count.
        for (int i = 0; i < binaryArray.getLength(); i++) {
            byte msb = binaryArray.getByte(i);

            for (int j = 7; j >= 0; j--) {
                if (ByteConversion.isBitSet(msb, j)) {
                    cnt++;
                }
            }
        }

        return cnt;
    }

    // Returns the last 'length' characters of the binary representation, one '0'/'1' byte per bit.
    private static MChipByteArray toBitDigits(final MChipByteArray binary, final int length) throws ParseException2 {
        // Spaces in the binary text are removed, so each remaining byte stands for exactly one
        // bit.
        MChipByteArray a = MChipByteArray.of(binary.toBinaryString().replaceAll(" ","").getBytes());
        // Keeping the rightmost characters lines up the bitmap's low-order bits with the end of
        // the field; for example, a 2-byte bitmap yields 16 characters, and length 10 keeps the
        // last 10.
        return a.copyOfRange(a.getLength() - length, a.getLength());
    }

    // Writes the digits into the last positions flagged in the second bitmap.
    private static void fillTrailing(MChipByteArray src, final MChipByteArray srcMask, final TrackTemplate dst) {
        MChipByteArray binaryMask;
        try{
         // If the bitmap cannot be turned into digits, the method returns and the field is left
         // unchanged.
         binaryMask = toBitDigits(dst.secondBitmap, src.getLength());
        }
        catch(ParseException2 e){
             return;
        }
        List<Integer> positions = new ArrayList<Integer>(); 
        // Scanning backwards collects the rightmost flagged indices in descending order and stops
        // once there is one index for each digit in srcMask.
        for (int i = binaryMask.getLength()-1; i >=0 ; i--) {

            if ((binaryMask.getByte(i) == MChipByteArray.of('1').getByte(1)) && (positions.size() < srcMask.getLength())) 
            {
                positions.add(i); 
            }
        }
        for (int i = 0; i < positions.size(); i++) 
        {
            // Reading the list from its end writes the digits left to right; with flagged
            // positions 5, 7 and 9 and digits "123", position 5 gets 1, position 7 gets 2 and
            // position 9 gets 3.
            src.setByte(positions.get(positions.size() - 1 - i), srcMask.getByte(i));
        }
    }

    // Converts the hex value to its decimal digits, left-padded with zeros and cut to numDigits.
    private static MChipByteArray toDecimalDigits(final MChipByteArray bytes, int numDigits) {

        String strtext = bytes.toHexString();
        // The whole hex text is parsed as one signed long, so a value above 0x7FFFFFFFFFFFFFFF
        // throws NumberFormatException.
        Long test = Long.valueOf(strtext, 16); // hex to decimal.
        String hex = test.toString();
        String allZeros = "0";
        // The digits are left-padded with zeros and then cut to the last numDigits; for example,
        // 0x1F is 31, which becomes "0031" with 4 digits and "1" with 1 digit.
        while (hex.length() < numDigits) {
            hex = allZeros + hex;
        }
        hex = hex.substring(hex.length() - numDigits);       
        byte[] result = hex.getBytes();           
        return MChipByteArray.of(result);
    }

    // Writes the digits into the first positions flagged in the second bitmap.
    private static void fillLeading(MChipByteArray src, final MChipByteArray srcMask, final TrackTemplate dst) {
        MChipByteArray binaryMask;
        try{
        binaryMask = toBitDigits(dst.secondBitmap, src.getLength());
        }
        catch(ParseException2 e){
            return;
        }
        List<Integer> positions = new ArrayList<Integer>(); 
        // Scanning forwards takes the leftmost flagged positions, and the digits are written to
        // them in the same order.
        for (int i = 0; i < binaryMask.getLength(); i++) 
        {

            if ((binaryMask.getByte(i) == MChipByteArray.of('1').getByte(1)) && (positions.size() < srcMask.getLength())) 
            {
                positions.add(i);
            }
        }
        for (int i = 0; i < positions.size(); i++) 
        {           
            src.setByte(positions.get(i), srcMask.getByte(i));
        }
    }

    public final MChipByteArray encodeField(final TrackTemplate tl, MChipByteArray field) {

        // The field needs one character for each flagged bit in both bitmaps plus one more; a
        // shorter field is returned untouched as MChipByteArray.get(0).
        int usedRkLength = countSetBits(tl.secondBitmap) + countSetBits(tl.firstBitmap) + 1;        
        if (field.getLength() < usedRkLength) {

            return MChipByteArray.get(0);
        }

        // The second bitmap's flagged positions are split between the salt digits at the front,
        // counted by leadingDigitCount read as hex, and the seed digits at the back; for example,
        // 6 flagged bits with leadingDigitCount 0x02 give randomLength 4.
        int randomLength = countSetBits(tl.secondBitmap) - Integer.parseInt(tl.leadingDigitCount.toHexString(), 16);
        int check = useCheckDigit ? (5 + randomLength) % 10 : randomLength;
        int maskedKeyLength = countSetBits(tl.firstBitmap);
        // The key digits fill the first bitmap's flagged positions from left to right; if that
        // bitmap cannot be parsed, no key digits are written but encoding goes on.
        MChipByteArray maskedKey = toDecimalDigits(this.keyMaterial, maskedKeyLength);
        MChipByteArray operand;
        try{
            operand = toBitDigits(tl.firstBitmap, field.getLength());
        }
        catch(ParseException2 e){            
            operand = null;
        }
        List<Integer> positions = new ArrayList<Integer>();        
        if (operand != null) {
            for (int i = 0; i < operand.getLength(); i++) {

                if ((operand.getByte(i) == MChipByteArray.of('1').getByte(1)) && (positions.size()< maskedKey.getLength())) {

                    positions.add(i);
                }
            }
        }
        for (int i = 0; i < positions.size(); i++) {           
            field.setByte(positions.get(i), maskedKey.getByte(i));            
        }
        // The seed's hex text is read as a decimal number, and the remainder modulo
        // 10^randomLength keeps its last randomLength digits; for example, seed bytes 01 23 45
        // read as 12345, which gives 2345 for randomLength 4.
        double t1 = Long.parseLong(this.seed.toHexString());
        double t2 = Math.pow(10, randomLength);
        Double.isNaN(t1);

        long seedv = (long) (t1 % t2);
        byte[] dstR = null;
        // Left-pads the remainder with zeros to exactly randomLength digits; for example, 45 with
        // randomLength 4 builds the format "%02d%s" and gives "0045".
        if (String.valueOf(seedv).length() < randomLength) {

            dstR = MChipByteArray.of(String.format("%0" + (randomLength - String.valueOf(seedv).length()) + "d%s", 0, String.valueOf(seedv)).getBytes()).getBytes();
        }
        else {

            dstR = MChipByteArray.of(String.valueOf(seedv).getBytes()).getBytes();
        }
        // randomLength and saltLength add up to the second bitmap's flagged count, so the seed
        // digits and the salt digits together cover those positions without overlapping.
        fillTrailing(field, MChipByteArray.of(dstR), tl);
        // Byte.parseByte accepts only values up to 0x7F, and a count of zero skips the salt step
        // entirely.
        byte saltLength = Byte.parseByte(tl.leadingDigitCount.toHexString(), 16);
        if (saltLength != 0) {

            fillLeading(field, toDecimalDigits(this.salt, saltLength),tl);
        }
        // Both bitmaps are checked at the last index of the second bitmap.
        int lastIndex = tl.secondBitmap.getLength() - 1;
        if (((tl.secondBitmap.getByte(lastIndex) & 1) == 0) && ((tl.firstBitmap.getByte(lastIndex) & 1) == 0)) {

            // Only the first character of check is written, so when useCheckDigit is false and
            // randomLength is 10 or more, just its leading digit ends up in the last position.
            byte[] dstCheck = MChipByteArray.of(String.valueOf(check).getBytes()).getBytes();
            field.setByte(field.getLength() - 1, (byte) dstCheck[0]); 
        }
        return field;
    }
}
