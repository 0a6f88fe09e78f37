package com.fenlenix.mcv2.paymentprovider.internal;

import com.sylatix.mpsdk.componentinterface.McbpLogger;
import com.fenlenix.de.utility.logging.impl.DELoggerFactory;

import org.slf4j.Logger;

/**
 * Forwards the MP-SDK's log lines, prefixed with a tag, to the given logger, or to the wallet's
 * logger when none is given.
 */
public class DefaultMcbpLogger implements McbpLogger {

    private final String tag;
    private final Logger logger;

    public DefaultMcbpLogger(String tag, Logger logger) {
        this.tag = tag;
        this.logger = logger != null ? logger : DELoggerFactory.getLogger(DefaultMcbpLogger.class);
    }

    @Override
    public void d(String message) {
        logger.debug("{}: {}", tag, message);
    }

    @Override
    public void logDebug(String message) {
        d(message);
    }
}
