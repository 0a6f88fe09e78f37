package com.sylatix.mpsdk.remotemanagement.session;

import com.sylatix.mpsdk.componentinterface.crypto.SessionData;
import com.sylatix.mpsdk.utils.TimeUtils;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 * Class to contain session information for remote management. Allows for
 * simple management session status logic tracking.
 *
 */
public class ManagementSession {

    /**
     * The session data holding the session key and the expiry time.
     */
    public SessionData sessionData;
    /**
     * If true, the session will be valid until {@code validUntil} is past.
     */
    public boolean timeLimited;
    /**
     * Valid until.
     */
    public String validUntil;

    /**
     * A session id for reference to a session beyond the lifetime of the object.
     */
    public String sessionId;

    /**
     * A counter for pending messages arising from this session.
     */
    public int pendingCount;

    /**
     * Retry counter for this session.
     */
    public int retryCount;

    private final LogUtils logger =
            LogUtils.getInstance("REMOTE MANAGEMENT" + " | " + ManagementSession.class.getName());

    /**
     * Construct with the data + a session id.
     *
     * @param sessionData the session data
     * @param sessionId   the session id
     */
    public ManagementSession(final SessionData sessionData, final String sessionId) {
        // Counters start at zero. validUntil stays null until assigned, and only the session data
        // expiry applies while timeLimited is false.
        this.sessionData = sessionData;
        this.timeLimited = false;
        this.sessionId = sessionId;
        this.pendingCount = 0;
        this.retryCount = 0;
    }

    /**
     * Logic to determine if the session is currently valid.
     *
     * @return true if valid
     */
    public final boolean isValid() {

        // A missing sessionData, or an expiry that is no longer in the future, makes the session
        // invalid whatever timeLimited says.
        if (sessionData == null || !TimeUtils.isBefore(sessionData.getExpiryTimestamp())) {
            return false;
        }

        // validUntil is read only when timeLimited is set, and then it must also still be in the
        // future.
        if (timeLimited) {
            if (!TimeUtils.isBefore(validUntil)) {
                return false;
            }
        }

        return true;

    }


}
