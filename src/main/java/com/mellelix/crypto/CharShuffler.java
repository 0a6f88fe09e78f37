package com.mellelix.crypto;

/**
 * Permutes the characters of an array based on a bit mask.
 * <p/>
 * Characters whose position has its bit set in the mask are moved to the first four slots
 * of the result; all other characters follow from slot four onward. Once the tail is full,
 * the remaining characters continue at the front.
 */
public final class CharShuffler {

    /**
     * Shuffles the order of the characters of an array
     *
     * @param mask    The mask selecting which characters go to the first four slots
     * @param inChars The array to permute
     * @return the permuted array
     */
    public static char[] permute(long mask, char[] inChars) {
        // Example with mask 0b101 and six chars: sources 0, 2, 4 and 5 fill slots 0 to 3, and
        // sources 1 and 3 fill slots 4 and 5.
        int evenCand = 0;
        int unevenCand = 4;
        char[] outChars = new char[inChars.length];
        for (int ix = 0; ix < inChars.length; ++ix) {
            // && binds tighter than ||, so a set bit claims a front slot only while fewer than
            // four are used, and a full tail forces the front.
            if (((mask >>> ix) & 1L) == 1L && evenCand < 4 || unevenCand >= outChars.length) {
                outChars[evenCand] = inChars[ix];
                evenCand++;
            } else {
                outChars[unevenCand] = inChars[ix];
                unevenCand++;
            }
        }

        return outChars;
    }
}
