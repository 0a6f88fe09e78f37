package com.fenlenix.mwalletsdk.configuration;

/**
 * Check environmental requirements result.
 */
public class CheckEnvRequirementsResult {
    /**
     * Every flag starts false, so a fresh result reports invalid until each check is explicitly
     * set to true.
     */
    private boolean apiLevelCheckValid = false;
    private boolean nfcCheckValid = false;
    private boolean tlsVersionCheckValid = false;

    /**
     * Returns true if all the checks are valid (result is ok), false otherwise
     *
     * @return true if all the checks are valid, false otherwise
     */
    public boolean isValid() {
        // A single failing check makes the whole result invalid; all three flags must be true.
        return this.apiLevelCheckValid && this.nfcCheckValid && this.tlsVersionCheckValid;
    }

    /**
     * Get api level check result
     *
     * @return true if result is ok, false otherwise
     */
    public boolean isApiLevelCheckValid() {
        return apiLevelCheckValid;
    }

    /**
     * Internal SDK usage only
     */
    public void setApiLevelCheckValid(boolean apiLevelCheckValid) {
        // Each setter overwrites the previous outcome; no earlier value is kept.
        this.apiLevelCheckValid = apiLevelCheckValid;
    }

    /**
     * Get NFC check result
     *
     * @return true if result is ok, false otherwise
     */
    public boolean isNfcCheckValid() {
        return nfcCheckValid;
    }

    /**
     * Internal SDK usage only
     */
    public void setNfcCheckValid(boolean nfcCheckValid) {
        this.nfcCheckValid = nfcCheckValid;
    }

    /**
     * Get TLS version check result
     * @return true if result is ok, false otherwise
     */
    public boolean isTlsVersionCheckValid() {
        return tlsVersionCheckValid;
    }

    /**
     * Internal SDK usage only
     */
    public void setTlsVersionCheckValid(boolean value) {
        this.tlsVersionCheckValid = value;
    }


    @Override
    public String toString() {
        return "CheckEnvRequirementsResult{" +
                "apiLevelCheckValid= " + apiLevelCheckValid +
                ", nfcCheckValid= " + nfcCheckValid +
                ", tlsVersionCheckValid= " + tlsVersionCheckValid +
                '}';
    }
}
