// Stand-in for the AR engine's (com.wikitude) start-up settings; the stand-in engine needs no licence key.
package com.wikitude.architect;

public class ArchitectStartupConfiguration {

    private String licenseKey;

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }
}
