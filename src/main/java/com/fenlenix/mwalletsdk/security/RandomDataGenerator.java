/*
 * Static-only helper that builds random strings from a caller-supplied alphabet.
 */
package com.fenlenix.mwalletsdk.security;

import java.security.SecureRandom;

import org.apache.commons.lang3.RandomStringUtils;

public class RandomDataGenerator {

    private RandomDataGenerator() {}

    public static String generate(int count, char[] chars) {
        // Draws count characters from all indexes of chars using a new SecureRandom; a count of 0
        // gives an empty string.
        return RandomStringUtils.random(count, 0, chars.length, false, false, chars, new SecureRandom());
    }
}
