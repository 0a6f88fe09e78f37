package com.sylatix.mpsdk.database.model;

import com.sylatix.mpsdk.componentinterface.crypto.KeyDataRollover;

/**
 * A storage key rollover: the data key manager and the old and new key ids, and the id of the new
 * MAC key the rolled-over rows are checksummed with.
 */
public final class RolloverKeys {
    public final KeyDataRollover cryptoEngine;
    public final KeyDataRollover macKeyRollover;
    public final byte[] oldKey;
    public final byte[] newKey;
    public final byte[] oldMacKey;
    public final byte[] macKey;

    public RolloverKeys(KeyDataRollover cryptoEngine, KeyDataRollover macKeyRollover, byte[] oldKey, byte[] newKey,
            byte[] oldMacKey, byte[] macKey) {
        this.cryptoEngine = cryptoEngine;
        this.macKeyRollover = macKeyRollover;
        this.oldKey = oldKey;
        this.newKey = newKey;
        this.oldMacKey = oldMacKey;
        this.macKey = macKey;
    }
}
