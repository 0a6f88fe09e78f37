/*
 * Builds and reads BER-TLV data objects. The constructors take a tag and either raw value bytes or
 * child elements, whose encodings are joined into the value. They then compute the length field in
 * short form or in 81/82 long form, with values capped at 65535 bytes. parse walks a byte buffer
 * into a flat list of top-level elements, skipping 00 and FF padding, and rejects truncated tags,
 * indefinite or over-long length fields and values that run past the end. It does not open
 * constructed values; a caller parses such a value again to get its children.
 */
package com.sylatix.mchipengine.data;

import com.sylatix.mchipengine.data.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.exception.ElementBuildException;
import com.sylatix.mchipengine.exception.EmptyException;
import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * A BER-TLV data object: tag, length and value, the value of a constructed one being its children's encodings.
 */
public final class TlvElement {

    /**
     * Largest value length that the two-byte long form (82 xx xx) can carry; encodeLength rejects
     * anything longer.
     */
    private static final int MAX_LENGTH = 0xFFFF;

    public MChipByteArray tag;
    /**
     * Derived from the value's length only in the constructor, so a value replaced later also
     * needs its length recomputed for getBytes to stay consistent.
     */
    public MChipByteArray length;
    public MChipByteArray value;

    public TlvElement(MChipByteArray tag, MChipByteArray value)
            throws InvalidLengthException, ElementBuildException, EmptyException {
        if (tag == null || tag.isEmpty()) {
            throw new ElementBuildException("Missing tag");
        }
        // A null value is rejected, but an empty array is accepted and encodes with length byte
        // 00.
        if (value == null) {
            throw new EmptyException("No value for tag " + tag.toHexString());
        }
        this.tag = MChipByteArray.of(tag);
        this.value = MChipByteArray.of(value);
        // The header length always comes from the value just given, so tag, length and value agree
        // at construction.
        this.length = encodeLength(value.getLength());
    }

    public TlvElement(MChipByteArray tag, Collection<TlvElement> children)
            throws InvalidLengthException, ElementBuildException, EmptyException {
        // Constructed form: the value is the children's encodings in iteration order; a null
        // collection reaches the main constructor as a null value and raises EmptyException, while
        // an empty one gives a zero-length value.
        this(tag, join(children));
    }

    public TlvElement(MChipByteArray tag, TlvElement[] children)
            throws InvalidLengthException, ElementBuildException, EmptyException {
        // A null array is mapped to a null collection so it fails the same way as a null
        // collection.
        this(tag, children == null ? null : Arrays.asList(children));
    }

    private static MChipByteArray join(Collection<TlvElement> children) {
        if (children == null) {
            return null;
        }
        MChipByteArray out = MChipByteArray.get(0);
        for (TlvElement child : children) {
            // Each child adds its full tag, length and value, so the parent's value can be parsed
            // back into the same children.
            out.appendBytes(child.getBytes());
        }
        return out;
    }

    /**
     * Picks the shortest definite form: 0..127 is one byte (5 -> 05), 128..255 is 81 plus one byte
     * (200 -> 81 C8), 256..65535 is 82 plus two big-endian bytes (300 -> 82 01 2C).
     */
    private static MChipByteArray encodeLength(int length) throws InvalidLengthException {
        if (length > MAX_LENGTH) {
            throw new InvalidLengthException("Value too long: " + length);
        }
        if (length < 0x80) {
            return MChipByteArray.of((byte) length);
        }
        if (length <= 0xFF) {
            return MChipByteArray.of(new byte[]{(byte) 0x81, (byte) length});
        }
        // The casts keep only the high and low byte, which is exact because length is at most
        // 0xFFFF here.
        return MChipByteArray.of(new byte[]{(byte) 0x82, (byte) (length >> 8), (byte) length});
    }

    /** Tag, length and value; a new array on every call. */
    public MChipByteArray getBytes() {
        return MChipByteArray.of(tag).appendBytes(length).appendBytes(value);
    }

    /**
     * Same bytes as getBytes.
     */
    public MChipByteArray encode() {
        return getBytes();
    }

    /**
     * The data objects one after another in the given bytes (padding 00 and FF between them skipped).
     */
    public static List<TlvElement> parse(MChipByteArray data) throws InvalidLengthException {
        byte[] bytes = data.getBytes();
        List<TlvElement> out = new ArrayList<>();
        int pos = 0;
        while (pos < bytes.length) {
            // 00 and FF are skipped only where a tag would start; inside a value they are kept as
            // data.
            if (bytes[pos] == 0x00 || bytes[pos] == (byte) 0xFF) {
                pos++;
                continue;
            }
            int tagStart = pos;
            // Low five bits all set mean a multi-byte tag: following bytes with bit 8 set continue
            // it and the first byte without it ends it, e.g. 9F 10 gives tag 9F10.
            if ((bytes[pos++] & 0x1F) == 0x1F) {
                while (pos < bytes.length && (bytes[pos] & 0x80) != 0) {
                    pos++;
                }
                pos++;
            }
            int tagEnd = pos;
            // Also catches a multi-byte tag whose continuation ran off the end, since pos has then
            // moved past the last byte.
            if (pos >= bytes.length) {
                throw new InvalidLengthException("Truncated tag or missing length at " + tagStart);
            }
            // Below 80 the byte is the length itself; 81 and 82 give the count of big-endian
            // length bytes that follow (82 01 2C -> 300); 80 is the indefinite form and is
            // rejected.
            int length = bytes[pos++] & 0xFF;
            if (length > 0x80) {
                int count = length & 0x7F;
                // Allowing at most two length bytes keeps lengths within 65535, which matches
                // MAX_LENGTH and cannot overflow the int.
                if (count > 2 || pos + count > bytes.length) {
                    throw new InvalidLengthException("Bad length field at " + tagStart);
                }
                length = 0;
                for (int i = 0; i < count; i++) {
                    length = (length << 8) | (bytes[pos++] & 0xFF);
                }
            } else if (length == 0x80) {
                throw new InvalidLengthException("Indefinite length at " + tagStart);
            }
            if (pos + length > bytes.length) {
                throw new InvalidLengthException("Value of " + length + " bytes runs past the end at " + tagStart);
            }
            // The tag here is never empty and the value never null, so build errors are only
            // rethrown as InvalidLengthException so that parse declares a single type.
            try {
                out.add(new TlvElement(MChipByteArray.of(Arrays.copyOfRange(bytes, tagStart, tagEnd)),
                        MChipByteArray.of(Arrays.copyOfRange(bytes, pos, pos + length))));
            } catch (ElementBuildException | EmptyException e) {
                throw new InvalidLengthException(e.getMessage());
            }
            // Moves past the value to where the next tag or padding begins.
            pos += length;
        }
        return out;
    }

    @Override
    public String toString() {
        // Shows tag and value in hex; the length bytes are left out.
        return tag.toHexString() + "=" + value.toHexString();
    }
}
