/*
 * Holds a wallet data version and its bytes and returns both as given through the WalletData
 * getters, keeping the owning table alongside.
 */
package com.sylatix.mpsdk.database.storage;

import com.sylatix.mpsdk.componentinterface.database.WalletData;

public final class WalletDataResult implements WalletData {
    final WalletDataTable table;
    final String val$version;
    final byte[] val$data;

    public WalletDataResult(WalletDataTable table, String version, byte[] data) {
        this.table = table;
        this.val$version = version;
        this.val$data = data;
    }

    @Override
    public final byte[] getData() {
        return this.val$data;
    }

    @Override
    public final String getVersion() {
        return this.val$version;
    }
}
