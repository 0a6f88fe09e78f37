package com.sylatix.mpsdk.utils.log;

import com.sylatix.mpsdk.componentinterface.McbpLogger;

/**
 * The logger the wallet gives the library (McbpInitializer.usingOptionalMcbpLogger); until one is
 * given, messages go nowhere.
 */
public final class McbpLoggerInstance {

    private static final McbpLogger SILENT = new McbpLogger() {
        @Override
        public void d(String message) {
        }

        @Override
        public void logDebug(String message) {
        }
    };

    private static McbpLogger instance = SILENT;

    private McbpLoggerInstance() {
    }

    public static McbpLogger getInstance() {
        return instance;
    }

    public static void setInstance(McbpLogger logger) {
        instance = logger != null ? logger : SILENT;
    }
}
