package com.mellelix.crypto;

/**
 * Blowfish block cipher round function over a 64 bit block held in four chars.
 */
public final class BlowfishCipher {

    /**
     * <p/>
     * Performs the actual encryption, using the passed in subkeys array. The same method
     * is used for encryption and decryption; the only difference between the two is the
     * order in which the subkeys are taken.
     * <p/>
     * For this purpose a third parameter is used indicating if the operation
     * is encryption (true) or decryption (false)
     *
     * @param chars   The block to be processed, overwritten with the result
     * @param p       The Blowfish subkeys
     * @param encrypt Flag indicating Encryption or decryption
     * @return The two 32 bit halves of the processed block
     */
    public static int[] cipherBlock(char[] chars, int[] p, boolean encrypt) {
        int[] outBuff = new int[2];
        int data1;
        int data2;
        int temp;
        // Split the block into two 32 bit halves
        data1 = (chars[0] << 16) + chars[1];
        // A char widens without sign extension, so adding the low char never borrows into the high
        // half. The block needs at least four chars.
        data2 = (chars[2] << 16) + chars[3];

        // Decryption uses the subkeys in reverse order
        if (!encrypt) {
            reverse(p);
        }

        // perform 16 rounds
        for (int i = 0; i < 16; i++) {
            // This is a Feistel round: the left half is keyed, pushed through F into the right
            // half, and then the halves swap.
            temp = data1 ^ p[i];
            data1 = fFunction(temp) ^ data2;
            data2 = temp;
        }

        // Pairing data2 with p[17] and data1 with p[16] undoes the swap left by the last round.
        outBuff[0] = data2 ^ p[17];
        outBuff[1] = data1 ^ p[16];

        // Each cast keeps the low 16 bits, and >>> keeps the high half unsigned.
        chars[0] = ((char) (outBuff[0] >>> 16));
        chars[1] = ((char) outBuff[0]);
        chars[2] = ((char) (outBuff[1] >>> 16));
        chars[3] = ((char) outBuff[1]);

        // Restore the original subkey order
        if (!encrypt) {
            reverse(p);
        }

        return outBuff;

    }

    /**
     * Reverses order of the block elements.
     *
     * @param elements Elements to be reversed
     */
    private static void reverse(int[] elements) {
        for (int ix = 0; ix < (elements.length / 2); ix++) {
            int temp = elements[ix];
            elements[ix] = elements[elements.length - ix - 1];
            elements[elements.length - ix - 1] = temp;
        }
    }

    /**
     * The Blowfish F function:
     * <p/>
     * F(Xl)=((S[0][a] + S[1][b]) XOR S[2][c]) + S[3][d]
     * (4 lookups, 2 adds, 1 xor)
     *
     * @param x Input half block
     * @return The value computed from the 4 S boxes
     */
    private static int fFunction(final int x) {
        // x >>> 24 needs no mask because an unsigned shift leaves 0..255. The int additions wrap
        // modulo 2^32.
        return (((BlowfishTables.instance.sBox[0][x >>> 24] + BlowfishTables.instance.sBox[1][(x >>> 16) & 255]) ^ BlowfishTables.instance.sBox[2][(x >>> 8) & 255]) + BlowfishTables.instance.sBox[3][x & 255]);
    }
}
