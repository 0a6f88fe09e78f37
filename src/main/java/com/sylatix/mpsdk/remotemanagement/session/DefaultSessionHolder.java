/*
 * Holds at most one ManagementSession in a field: setSession replaces the previous one, and
 * getSession returns null before the first set or after clear.
 */
package com.sylatix.mpsdk.remotemanagement.session;

/**
 * Default implementation of {@link SessionHolder}.
 *
 */
public final class DefaultSessionHolder implements SessionHolder {

    private ManagementSession session;

    @Override
    public final ManagementSession getSession() {
        return session;
    }

    @Override
    public final void setSession(final ManagementSession session) {
        this.session = session;
    }

    @Override
    public final void clear() {
        session = null;

    }
}
