package com.sylatix.mpsdk.componentinterface.crypto;

/**
 * A remote-management session as the server's push opened it.
 */
public interface SessionData {
    byte[] getSessionCode();

    String getExpiryTimestamp();

    int getValidForSeconds();

    String getPendingAction();

    String getTokenUniqueReference();
}
