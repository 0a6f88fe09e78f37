/*
 * toString joins name, version, build, date, SDK levels and flavor with single spaces in
 * constructor order; a null part prints as "null".
 */
package com.pelvinex.cbp.external.version;

public class JarVersion {

    private final String[] parts;

    public JarVersion(String name, String version, String build, String buildDate, String minSdkVersion,
                      String targetSdkVersion, String flavor) {
        this.parts = new String[]{name, version, build, buildDate, minSdkVersion, targetSdkVersion, flavor};
    }

    @Override
    public String toString() {
        return String.join(" ", parts);
    }
}
