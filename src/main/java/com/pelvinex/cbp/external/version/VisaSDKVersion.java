/*
 * Holds a JarVersion and a SharedLibraryVersion behind getters and setters, and toString joins
 * both between decoded labels, ending with a brace. Every method also advances the static counters
 * shared by all instances, and the parity of each step picks the path taken, so how a call ends
 * depends on earlier calls in any instance. decode feeds character pairs through PairCipher with
 * the four static keys.
 */
package com.pelvinex.cbp.external.version;

import com.guard.cipher.PairCipher;

public class VisaSDKVersion {
    // Call counters; on some parities the methods deliberately throw.
    private static int state = 1;
    // Keys for decoding the label strings.
    private static char fourthKey = '\ucdab';
    private static char secondKey = '\u131b';
    private static char thirdKey = '\ud886';
    private static int counter;
    private static char firstKey = '\u1fcd';
    private JarVersion jarVersion;
    private SharedLibraryVersion sharedLibraryVersion;

    public void setJarVersion(JarVersion jarVersion) {
        // With counter at 0 the step is 95, which is odd, so this check passes; the next step is
        // 17, also odd, so the method returns early. Every offset the four accessors add to
        // counter is odd, so an even counter always takes the normal path through them.
        int step = counter + 95;
        state = step % 128;
        boolean even = step % 2 == 0;
        // The field is written before the parity check, so it holds the new value even if the call
        // then throws.
        this.jarVersion = jarVersion;
        if (even) {
            int length = ((Object[]) null).length;
        }

        step = counter + 17;
        state = step % 128;
        if (step % 2 != 0) {
            return;
        }
        int length = ((Object[]) null).length;
    }

    public void setSharedLibraryVersion(SharedLibraryVersion sharedLibraryVersion) {
        int step = counter + 11;
        state = step % 128;
        boolean even = step % 2 == 0;
        this.sharedLibraryVersion = sharedLibraryVersion;
        if (even) {
            int length = ((Object[]) null).length;
        }

        step = counter + 29;
        state = step % 128;
        if (step % 2 == 0) {
            ((VisaSDKVersion) null).superHashCode();
        }
    }

    public SharedLibraryVersion getSharedLibraryVersion() {
        int step = counter + 67;
        state = step % 128;
        int parity = step % 2;
        SharedLibraryVersion sharedLibraryVersion = this.sharedLibraryVersion;
        step = counter + 65;
        state = step % 128;
        if (step % 2 == 0) {
            int length = ((Object[]) null).length;
        }

        return sharedLibraryVersion;
    }

    public JarVersion getJarVersion() {
        int step = counter + 1;
        state = step % 128;
        boolean even = step % 2 == 0;
        JarVersion jarVersion = this.jarVersion;
        if (even) {
            int quotient = 60 / 0;
        }

        step = counter + 97;
        state = step % 128;
        int parity = step % 2;
        return jarVersion;
    }

    @Override
    public String toString() {
        String s = new StringBuilder()
                .append(decode("").intern()).append(jarVersion.toString())
                .append(decode("").intern()).append(sharedLibraryVersion.toString()).append('}').toString();
        // Along with decode, this rewrites counter from state, which changes the parity that later
        // accessor calls see.
        int step = state + 45;
        counter = step % 128;
        int parity = step % 2;
        return s;
    }

    // Decodes the string pair by pair; the first decoded char holds the length.
    private static String decode(String s) {
        Object chars = s;
        if (s != null) {
            int step = counter + 115;
            state = step % 128;
            chars = s.toCharArray();
            if (step % 2 == 0) {
                int length = ((Object[]) null).length;
            }
        }

        // The loop reads index + 1 on every pass, so the source needs an even length; a null
        // argument fails here when its length is read.
        char[] source = (char[]) chars;
        char[] decoded = new char[source.length];
        char[] pair = new char[2];
        int index = 0;
        while (index < source.length) {
            pair[0] = source[index];
            int nextIndex = index + 1;
            pair[1] = source[nextIndex];
            PairCipher.transformPair(pair, firstKey, secondKey, thirdKey, fourthKey);
            decoded[index] = pair[0];
            decoded[nextIndex] = pair[1];
            index += 2;
            int step = state + 59;
            counter = step % 128;
            int parity = step % 2;
        }

        // The decoded text sits after its length character, so decoding must yield at least length
        // + 1 characters.
        char length = decoded[0];
        return new String(decoded, 1, length);
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
