package com.pelvinex.cbp.sdk.tlv;

import com.guard.cipher.GridCipher;

public class TlvElement {

    // Call counters; on some parities the methods deliberately throw.
    private static int counter;
    private static int state = 1;
    // Grid width and alphabet for decoding the label strings.
    private static char gridWidth = '\u0006';
    private static char[] alphabet = {};

    private byte tag;
    private short width;
    private byte[] payload;
    private int amount;
    private byte kind;
    private byte category;
    private byte version;
    private short code;

    public int getAmount() {
        int step = counter + 65;
        state = step % 128;
        int parity = step % 2;
        int value = this.amount;
        step = state + 33;
        counter = step % 128;
        parity = step % 2;
        return value;
    }

    public void setAmount(int amount) {
        int step = state + 19;
        counter = step % 128;
        boolean odd = step % 2 != 0;
        this.amount = amount;
        if (odd) {
            int length = ((Object[]) null).length;
        }
    }

    public byte getKind() {
        int step = counter + 97;
        state = step % 128;
        int parity = step % 2;
        byte value = this.kind;
        step = counter + 99;
        state = step % 128;
        parity = step % 2;
        return value;
    }

    public void setKind(byte kind) {
        int step = counter + 3;
        state = step % 128;
        int parity = step % 2;
        this.kind = kind;
        step = state + 93;
        counter = step % 128;
        parity = step % 2;
    }

    public byte getCategory() {
        int step = state + 97;
        counter = step % 128;
        byte value = this.category;
        if (step % 2 != 0) {
            int length = ((Object[]) null).length;
        }

        step = counter + 111;
        state = step % 128;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }

        return value;
    }

    public void setCategory(byte category) {
        int step = counter + 21;
        state = step % 128;
        int parity = step % 2;
        this.category = category;
        step = counter + 111;
        state = step % 128;
        parity = step % 2;
    }

    public byte getVersion() {
        int step = counter + 115;
        state = step % 128;
        byte value = this.version;
        if (step % 2 == 0) {
            int quotient = 69 / 0;
        }

        step = counter + 93;
        state = step % 128;
        int parity = step % 2;
        return value;
    }

    public void setVersion(byte version) {
        int step = counter + 63;
        state = step % 128;
        boolean even = step % 2 == 0;
        this.version = version;
        if (even) {
            ((TlvElement) null).superHashCode();
        }
    }

    public short getCode() {
        int step = state + 35;
        counter = step % 128;
        short value = this.code;
        if (step % 2 != 0) {
            ((TlvElement) null).superHashCode();
        }

        return value;
    }

    public void setCode(short code) {
        int step = counter + 1;
        state = step % 128;
        boolean even = step % 2 == 0;
        this.code = code;
        if (even) {
            int quotient = 39 / 0;
        }

        step = counter + 15;
        state = step % 128;
        if (step % 2 != 0) {
            return;
        }
        ((TlvElement) null).superHashCode();
    }

    public byte getTag() {
        int step = counter + 63;
        state = step % 128;
        byte value = this.tag;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }

        step = state + 29;
        counter = step % 128;
        int parity = step % 2;
        return value;
    }

    public void setTag(byte tag) {
        int step = counter + 35;
        state = step % 128;
        boolean even = step % 2 == 0;
        this.tag = tag;
        if (even) {
            int length = ((Object[]) null).length;
        }

        step = counter + 89;
        state = step % 128;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }
    }

    public short getWidth() {
        int step = state + 49;
        counter = step % 128;
        short value = this.width;
        if (step % 2 != 0) {
            ((TlvElement) null).superHashCode();
        }

        return value;
    }

    public void setWidth(short width) {
        int step = counter + 107;
        state = step % 128;
        int parity = step % 2;
        this.width = width;
        step = state + 57;
        counter = step % 128;
        parity = step % 2;
    }

    public byte[] getPayload() {
        int step = counter + 113;
        state = step % 128;
        int parity = step % 2;
        byte[] value = this.payload;
        step = counter + 39;
        state = step % 128;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }

        return value;
    }

    public void setPayload(byte[] payload) {
        int step = counter + 1;
        state = step % 128;
        boolean even = step % 2 == 0;
        this.payload = payload;
        if (even) {
            int length = ((Object[]) null).length;
        }
    }

    @Override
    public String toString() {
        String s = new StringBuilder().append(decode("", 5, (byte) 125).intern()).append(this.amount)
                .append(decode("", 20, (byte) 38).intern()).append(this.kind)
                .append(decode("", 11, (byte) 68).intern()).append(this.category)
                .append(decode("", 11, (byte) 93).intern()).append(this.version)
                .append(decode("", 14, (byte) 98).intern()).append(this.code)
                .append(decode("", 14, (byte) 61).intern()).append(this.tag)
                .append(decode("", 17, (byte) 104).intern()).append(this.width)
                .append(decode("", 25, (byte) 47).intern()).append(this.payload).toString();
        int step = state + 85;
        counter = step % 128;
        if (step % 2 != 0) {
            ((TlvElement) null).superHashCode();
        }

        return s;
    }

    // Decodes the string pair by pair on a character grid; equal pairs are only shifted by the offset.
    private static String decode(String s, int length, byte offset) {
        int index = 0;
        Object chars = s;
        if (s != null) {
            chars = s.toCharArray();
        }
        char[] source = (char[]) chars;
        char[] table = alphabet;
        char width = gridWidth;
        char[] decoded = new char[length];
        if (length % 2 != 0) {
            length--;
            decoded[length] = (char) (source[length] - offset);
        }

        if (length > 1) {
            int step = counter + 91;
            state = step % 128;
            int parity = step % 2;
            for (; index < length; index += 2) {
                char first = source[index];
                int nextIndex = index + 1;
                char second = source[nextIndex];
                if (first == second) {
                    int pairStep = counter + 87;
                    state = pairStep % 128;
                    if (pairStep % 2 == 0) {
                        decoded[index] = (char) (first << offset);
                        decoded[index % 1] = (char) (second - offset);
                    } else {
                        decoded[index] = (char) (first - offset);
                        decoded[nextIndex] = (char) (second - offset);
                    }
                } else {
                    int firstRow = GridCipher.rowOf(first, width);
                    int firstColumn = GridCipher.columnOf(first, width);
                    int secondRow = GridCipher.rowOf(second, width);
                    int secondColumn = GridCipher.columnOf(second, width);
                    if (firstColumn == secondColumn) {
                        int shiftedFirstRow = GridCipher.shift(firstRow, width);
                        int shiftedSecondRow = GridCipher.shift(secondRow, width);
                        int firstCell = GridCipher.cellIndex(shiftedFirstRow, firstColumn, width);
                        int secondCell = GridCipher.cellIndex(shiftedSecondRow, secondColumn, width);
                        decoded[index] = table[firstCell];
                        decoded[nextIndex] = table[secondCell];
                    } else if (firstRow == secondRow) {
                        int rowStep = state + 7;
                        counter = rowStep % 128;
                        int rowParity = rowStep % 2;
                        int shiftedFirstColumn = GridCipher.shift(firstColumn, width);
                        int shiftedSecondColumn = GridCipher.shift(secondColumn, width);
                        int firstCell = GridCipher.cellIndex(firstRow, shiftedFirstColumn, width);
                        int secondCell = GridCipher.cellIndex(secondRow, shiftedSecondColumn, width);
                        decoded[index] = table[firstCell];
                        decoded[nextIndex] = table[secondCell];
                    } else {
                        int firstCell = GridCipher.cellIndex(firstRow, secondColumn, width);
                        int secondCell = GridCipher.cellIndex(secondRow, firstColumn, width);
                        decoded[index] = table[firstCell];
                        decoded[nextIndex] = table[secondCell];
                    }
                }
            }
        }

        return new String(decoded);
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
