/*
 * Bundles the DAOs and the crypto service that VcpcsProcessorImpl reaches through these
 * package-private fields. It only holds the references and checks none of them.
 */
package com.pelvinex.cbp.sdk.processor;

import com.pelvinex.cbp.sdk.crypto.CryptoService2;
import com.pelvinex.cbp.sdk.data.dao.DataGroupDao;
import com.pelvinex.cbp.sdk.data.dao.SettingsDao;
import com.pelvinex.cbp.sdk.data.dao.TokenDao;
import com.pelvinex.cbp.sdk.data.dao.TvlDao;

public class VcpcsDependencies {

    final TokenDao tokenDao;
    final DataGroupDao dataGroupDao;
    final TvlDao tvlDao;
    final SettingsDao settingsDao;
    final CryptoService2 cryptoService;

    public VcpcsDependencies(TokenDao tokenDao, DataGroupDao dataGroupDao, TvlDao tvlDao, SettingsDao settingsDao,
                             CryptoService2 cryptoService) {
        this.tokenDao = tokenDao;
        this.dataGroupDao = dataGroupDao;
        this.tvlDao = tvlDao;
        this.settingsDao = settingsDao;
        this.cryptoService = cryptoService;
    }
}
