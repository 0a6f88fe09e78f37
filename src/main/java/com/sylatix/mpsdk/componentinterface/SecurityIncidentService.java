package com.sylatix.mpsdk.componentinterface;

/**
 * Told when a stored row fails its integrity check; the checks run only while it is enabled.
 */
public interface SecurityIncidentService {
    boolean isEnabled();

    void reportSecurityIncident(String source);
}
