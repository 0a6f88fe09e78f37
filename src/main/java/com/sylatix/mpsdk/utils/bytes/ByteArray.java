package com.sylatix.mpsdk.utils.bytes;

import java.nio.charset.StandardCharsets;

/**
 * A byte buffer that reads and writes itself as hex. toString gives the hex too, so string
 * joins of a ByteArray (as in the database checksums) read the same as toHexString.
 */
public final class ByteArray {

    private final byte[] bytes;

    private ByteArray(byte[] bytes) {
        this.bytes = bytes;
    }

    public static ByteArray of(byte[] bytes) {
        return new ByteArray(bytes == null ? new byte[0] : bytes);
    }

    public static ByteArray of(String hex) {
        return new ByteArray(ByteArrayUtils.hexStringToByteArray(hex));
    }

    public static ByteArray of(byte value) {
        return new ByteArray(new byte[]{value});
    }

    /** A two-byte value such as a status word, big-endian. */
    public static ByteArray of(char value) {
        return new ByteArray(new byte[]{(byte) (value >> 8), (byte) value});
    }

    /** A zero-filled array of the given size. */
    public static ByteArray get(int size) {
        return new ByteArray(new byte[size]);
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getLength() {
        return bytes.length;
    }

    public void fill(byte value) {
        java.util.Arrays.fill(bytes, value);
    }

    public void setBytes(int offset, byte[] source) {
        System.arraycopy(source, 0, bytes, offset, source.length);
    }

    public String toHexString() {
        return ByteArrayUtils.byteArrayToHexString(bytes);
    }

    public String toUtf8String() {
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
