package com.sylatix.mpsdk.remotemanagement.session;

/**
 * A simple NULL-able holder for session data from remote management.
 * <p>
 * Implementations store the session. It may also return null, in which case
 * there is no session to use.
 *
 */
public interface SessionHolder {

    /**
     * Gets the session data.
     *
     * @return the session data
     */
    ManagementSession getSession();

    /**
     * Sets the session data.
     *
     * @param session the session
     */
    void setSession(ManagementSession session);

    /**
     * Clear the session from memory.
     */
    void clear();
}
