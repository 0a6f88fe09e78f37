package com.sylatix.mpsdk.database.util;

/**
 * Results of a table's integrity check. The names for the same result share its value.
 */
public final class DatabaseResultCodes {
    public static final int NO_INCIDENT = 0;
    public static final int INTEGRITY_OK = NO_INCIDENT;
    public static final int INCIDENT_DETECTED = 1;
    public static final int INTEGRITY_FAILURE = INCIDENT_DETECTED;
    public static final int CHECK_DISABLED = 2;

    private DatabaseResultCodes() {
    }
}
