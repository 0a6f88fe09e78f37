/*
 * Callbacks that a plugin receives around wallet events: before and after creation, after
 * migration, and after deletion.
 */
package com.fenlenix.mwalletsdk.plugin;

import com.fenlenix.de.motifconnector.nativekit.DEMotifResponse;
import com.fenlenix.mwalletsdk.database.compat.migrations.MigrationVersion;
import com.fenlenix.mwalletsdk.model.wallet.Wallet;
import com.fenlenix.mwalletsdk.model.wallet.WalletCreateRequest;

import java.util.List;

import org.json.JSONObject;

public interface WalletEventHandler {

    /**
     * Receives the created wallet along with the native response and the original request.
     */
    void onAfterWalletCreated(Wallet wallet, DEMotifResponse response, WalletCreateRequest walletCreateRequest);

    /**
     * The payload is passed as a mutable JSONObject, so a handler can change it before creation.
     */
    void onBeforeWalletCreate(WalletCreateRequest request, JSONObject payload);

    void onWalletMigrated(List<MigrationVersion> migrationSequence);

    /**
     * Reports the deletion outcome as a flag rather than through an exception.
     */
    void onWalletDeleted(boolean success);
}
