/*
 * Builds the two configuration objects the wallet SDK uses: connector settings aimed at
 * Config.MOTIF_APP_SERVER, and a wallet configuration that wraps a client supplied by the caller.
 * Each call builds new objects.
 */
package com.mellelix.CBMobile.helper;

import com.fenlenix.de.motifconnector.config.DEServerConfig;
import com.fenlenix.de.motifconnector.nativekit.IDEMotifClient;
import com.fenlenix.mwalletsdk.configuration.InvalidConfigurationException;
import com.fenlenix.mwalletsdk.configuration.MWalletConfiguration;
import com.fenlenix.mwalletsdk.configuration.WalletCdCvmModel;

public class WalletConfigHelper {

    public static DEServerConfig getConnectorConfig() {

        // Sets a retry count of 3 and an HTTP timeout of 60 * 1000 = 60000 ms, with end-to-end
        // encryption off and SSL certificate checking not disabled.
        return new DEServerConfig.DEServerConfigBuilder(Config.MOTIF_APP_SERVER)
                .setEnableE2EEncryption(false)
                .setRetryCount(3)
                .setHttpTimeout(60 * 1000)
                .setDisableSslCertificate(false)
                .build();
    }

    public static MWalletConfiguration getWalletConfiguration(IDEMotifClient motifClient) throws InvalidConfigurationException {

        // Uses device unlock as the cardholder verification model. build may throw
        // InvalidConfigurationException, which passes to the caller unhandled.
        return new MWalletConfiguration.Builder(Config.MOTIF_APP_NAME, Config.MOTIF_DOMAIN_NAME)
                .setMotifClient(motifClient)
                .setWalletCdCvmModel(WalletCdCvmModel.DEVICE_UNLOCK)
                .setMultiThreadEnabled(true)
                .setAuthenticationExpireTime(20000L)
                .setTransactionCountThreshold(2)
                .build();
    }
}
