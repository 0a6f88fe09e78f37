package com.sylatix.mchipengine.cdcvm;

/**
 * Transactions made since the last on-device verification.
 */
public final class CdCvmCounter {

    public int count;
}
