// Stand-in for the unserved string-hiding library com.guard.cipher: it decodes nothing, hidden strings stay hidden.
package com.guard.cipher;

public final class PairCipher {

    private PairCipher() {
    }

    public static void transformPair(char[] pair, char firstKey, char secondKey, char thirdKey, char fourthKey) {
        throw new UnsupportedOperationException("hidden strings are not decoded");
    }
}
