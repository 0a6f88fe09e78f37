// Stand-in for the unserved string-hiding library com.guard.cipher: it decodes nothing, hidden strings stay hidden.
package com.guard.cipher;

public final class GridCipher {

    private GridCipher() {
    }

    public static int rowOf(char c, int width) {
        throw new UnsupportedOperationException("hidden strings are not decoded");
    }

    public static int columnOf(char c, int width) {
        throw new UnsupportedOperationException("hidden strings are not decoded");
    }

    public static int shift(int index, int width) {
        throw new UnsupportedOperationException("hidden strings are not decoded");
    }

    public static int cellIndex(int row, int column, int width) {
        throw new UnsupportedOperationException("hidden strings are not decoded");
    }
}
