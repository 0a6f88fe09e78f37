/*
 * Wraps a version string; toString returns it unchanged, even null.
 */
package com.pelvinex.cbp.external.version;

public class SharedLibraryVersion {

    private final String version;

    public SharedLibraryVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return version;
    }
}
