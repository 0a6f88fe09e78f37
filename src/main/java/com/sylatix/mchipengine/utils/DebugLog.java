package com.sylatix.mchipengine.utils;

/**
 * Debug logging of the engine, switched off: its callers only ask for the logger.
 */
public final class DebugLog {

    private static final MChipLogger LOGGER = new MChipLogger() {
    };

    private DebugLog() {
    }

    public static MChipLogger getLogger() {
        return LOGGER;
    }

    public static MChipLogger getInstance() {
        return getLogger();
    }

    public static void log() {
    }

    public static boolean isEnabled() {
        return false;
    }
}
