package com.sylatix.mpsdk.componentinterface.crypto;

/**
 * The life of one key: its current id and a rollover to a new one.
 */
public interface KeyLifeCycleManager extends KeyDataRollover {
    byte[] getCurrentKeyId();

    byte[] startRollover();

    void rolloverComplete();

    void abandonRollover();

    boolean isRolloverInProgress();

    boolean wipeKey();
}
