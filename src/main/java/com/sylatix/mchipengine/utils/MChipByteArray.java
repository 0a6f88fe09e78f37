/*
 * Wraps a mutable byte array with hex parsing, in-place appends, checked range copies and
 * content-based equality, so instances work as map keys. The factories that take a byte[] or
 * another instance copy the input, but getBytes hands out the internal array itself. Any change
 * through that array, setByte, setBytes, appendBytes or wipe alters this instance, and its
 * hashCode follows the new content.
 */
package com.sylatix.mchipengine.utils;

import com.sylatix.mchipengine.data.exceptions.InvalidLengthException;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

/**
 * The engine's byte string: equal content means equal keys, hex text is upper case.
 */
public final class MChipByteArray implements Wipeable {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private byte[] bytes;

    private MChipByteArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public static MChipByteArray of(byte[] bytes) {
        // Null becomes an empty array; otherwise the input is cloned, so later changes to the
        // caller's array do not show through.
        return new MChipByteArray(bytes == null ? new byte[0] : bytes.clone());
    }

    public static MChipByteArray of(byte value) {
        return new MChipByteArray(new byte[]{value});
    }

    /** Two bytes, big-endian (a status word, or a character code). */
    public static MChipByteArray of(char value) {
        // High byte first: e.g. 0x9000 gives bytes 90 00.
        return new MChipByteArray(new byte[]{(byte) (value >> 8), (byte) value});
    }

    public static MChipByteArray of(String hex) {
        // Spaces are removed first, so "9F 69" parses like "9F69"; Character.digit accepts both
        // upper- and lower-case hex letters.
        String text = hex.replace(" ", "");
        if (text.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd hex length: " + text);
        }
        byte[] out = new byte[text.length() / 2];
        // Each pair of characters becomes one byte, high nibble first: "5F" gives 0x5F.
        for (int i = 0; i < out.length; i++) {
            int high = Character.digit(text.charAt(2 * i), 16);
            int low = Character.digit(text.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not hex: " + text);
            }
            out[i] = (byte) ((high << 4) | low);
        }
        return new MChipByteArray(out);
    }

    public static MChipByteArray of(MChipByteArray other) {
        return of(other.bytes);
    }

    /** n zero bytes. */
    public static MChipByteArray get(int length) {
        return new MChipByteArray(new byte[length]);
    }

    public byte[] getBytes() {
        // Returns the internal array, not a copy; writing to it changes this instance.
        return bytes;
    }

    public byte getByte(int index) {
        return bytes[index];
    }

    public void setByte(int index, byte value) {
        bytes[index] = value;
    }

    public int getLength() {
        return bytes.length;
    }

    public boolean isEmpty() {
        return bytes.length == 0;
    }

    public boolean isEqual(MChipByteArray other) {
        return other != null && Arrays.equals(bytes, other.bytes);
    }

    /** Appends two bytes in place. */
    public void appendChar(char value) {
        appendBytes(of(value));
    }

    /** Appends in place and returns this array. */
    public MChipByteArray appendBytes(MChipByteArray other) {
        // Builds a new, longer array and swaps it in, so an array obtained earlier from getBytes
        // no longer tracks this instance.
        byte[] joined = Arrays.copyOf(bytes, bytes.length + other.bytes.length);
        System.arraycopy(other.bytes, 0, joined, bytes.length, other.bytes.length);
        bytes = joined;
        return this;
    }

    public void setBytes(int offset, byte[] source) throws InvalidLengthException {
        setBytes(offset, source, 0, source.length);
    }

    public void setBytes(int offset, byte[] source, int from, int length) throws InvalidLengthException {
        // Both ranges are checked before copying, so a bad request throws InvalidLengthException
        // and leaves the target unchanged.
        if (offset < 0 || from < 0 || length < 0 || offset + length > bytes.length || from + length > source.length) {
            throw new InvalidLengthException("Cannot copy " + length + " bytes at " + offset + " into " + bytes.length);
        }
        System.arraycopy(source, from, bytes, offset, length);
    }

    public MChipByteArray copyOfRange(int from, int to) throws InvalidLengthException {
        // from may equal to, which gives an empty array.
        if (from < 0 || to > bytes.length || from > to) {
            throw new InvalidLengthException("Range " + from + ".." + to + " outside " + bytes.length);
        }
        return new MChipByteArray(Arrays.copyOfRange(bytes, from, to));
    }

    /** A new array of the given length: pad bytes in front, or leading pad bytes dropped. */
    public MChipByteArray padLeading(int length, byte pad) {
        int start = 0;
        // Strips leading pad bytes only while the rest is still longer than the target, e.g. 00 00
        // 12 34 with length 3 and pad 00 gives 00 12 34.
        while (bytes.length - start > length && bytes[start] == pad) {
            start++;
        }
        // When the rest is still longer than length, all of it is kept; shorter input gets pad
        // bytes in front, e.g. 12 with length 3 and pad 00 gives 00 00 12.
        byte[] out = new byte[Math.max(length, bytes.length - start)];
        Arrays.fill(out, 0, out.length - (bytes.length - start), pad);
        System.arraycopy(bytes, start, out, out.length - (bytes.length - start), bytes.length - start);
        return new MChipByteArray(out);
    }

    public String toHexString() {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The 0x0F masks drop the sign extension of negative bytes, so 0xAB becomes "AB".
            out[2 * i] = HEX[(bytes[i] >> 4) & 0x0F];
            out[2 * i + 1] = HEX[bytes[i] & 0x0F];
        }
        return new String(out);
    }

    /** Eight binary digits per byte, separated by spaces. */
    public String toBinaryString() {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            if (out.length() > 0) {
                out.append(' ');
            }
            // Pads Integer.toBinaryString with zeros to eight digits, e.g. 0x05 gives 00000101.
            out.append(String.format("%8s", Integer.toBinaryString(b & 0xFF)).replace(' ', '0'));
        }
        return out.toString();
    }

    public String toUtf8String() {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    public String toBase64String() {
        return Base64.getEncoder().encodeToString(bytes);
    }

    @Override
    public void wipe() {
        // Zeroes the bytes in place and keeps the length; equals and hashCode then reflect the
        // zeroed content.
        Arrays.fill(bytes, (byte) 0);
    }

    @Override
    public boolean equals(Object other) {
        // Equality is by content alone, matching hashCode, which is why two separately built
        // instances find the same map entry.
        return other instanceof MChipByteArray && Arrays.equals(bytes, ((MChipByteArray) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
