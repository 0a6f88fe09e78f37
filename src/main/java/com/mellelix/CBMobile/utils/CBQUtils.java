package com.mellelix.CBMobile.utils;

public class CBQUtils {

    /**
     * Converts String to Title Case.
     *
     * @param chars String to converted to title case.
     * @return String in Title case.
     */
    public static String toTitleCase(String chars) {
        // Null passes through as null, and an empty string comes back empty.
        if (chars == null) return null;

        StringBuilder sb = new StringBuilder(chars);
        char ch;
        // True at start so the first non-whitespace character is title-cased: "hELLO  wORLD"
        // becomes "Hello  World".
        boolean wasWhiteSpace = true; // Initial state is true.
        for (int i = 0, n = sb.length(); i < n; i++) {
            ch = sb.charAt(i);
            if (wasWhiteSpace) {
                if (!Character.isWhitespace(ch)) {
                    sb.setCharAt(i, Character.toTitleCase(ch));
                    wasWhiteSpace = false;
                }
            } else {
                if (Character.isWhitespace(ch)) {
                    wasWhiteSpace = true;
                } else {
                    sb.setCharAt(i, Character.toLowerCase(ch));
                }
            }
        }

        return sb.toString();
    }
}
