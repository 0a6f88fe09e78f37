package com.fenlenix.mwalletsdk.configuration;

/**
 * Used to notify a problem with the configuration passed to the sdk
 */
public class InvalidConfigurationException extends Exception {
    /**
     * This is a checked exception, so every caller of build must catch or declare it.
     */
    public InvalidConfigurationException(final String msg) {
        super(msg);
    }
}
