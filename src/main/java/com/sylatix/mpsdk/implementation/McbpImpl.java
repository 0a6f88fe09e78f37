/*
 * Bundles the card manager, remote communication manager, database, APDU processor and security
 * services behind the Mcbp interface. Most getters hand back the exact instances passed to the
 * constructor. Wallet data and the mobile key set check are instead read from the database on
 * every call, so they reflect the latest stored state rather than a cached copy.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.componentinterface.CardManager;
import com.sylatix.mpsdk.componentinterface.database.McbpDataBase;
import com.sylatix.mpsdk.componentinterface.database.WalletData;
import com.sylatix.mpsdk.componentinterface.remotemanagement.MpaManagementHelper;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationManager;
import com.sylatix.mpsdk.interfaces.ApduProcessor;
import com.sylatix.mpsdk.interfaces.Mcbp;
import com.sylatix.mpsdk.interfaces.SecurityServices;
import com.sylatix.mpsdk.interfaces.WalletSecurityServices;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 * {@link Mcbp} implementation.
 * Gives the caller access to the card manager, remote management, wallet data and security services.
 */
public class McbpImpl implements Mcbp {

    /**
     * Local instance of the Log object.
     */
    private LogUtils logger = LogUtils.getInstance("SDK | " + McbpImpl.class.getName());
    private final CardManager cardManager;
    private SecurityServices securityServices;
    private final RemoteCommunicationManager remoteCommunicationManager;
    private final McbpDataBase mcbpDataBase;
    private final ApduProcessor apduProcessor;

    public McbpImpl(CardManager cardManager, RemoteCommunicationManager remoteCommunicationManager,
                    McbpDataBase mcbpDataBase, ApduProcessor apduProcessor, SecurityServices securityServices) {
        this.cardManager = cardManager;
        this.securityServices = securityServices;
        this.remoteCommunicationManager = remoteCommunicationManager;
        this.mcbpDataBase = mcbpDataBase;
        this.apduProcessor = apduProcessor;
    }

    @Override
    public ApduProcessor getApduProcessor() {
        return apduProcessor;
    }

    @Override
    public CardManager getCardManager() {
        return cardManager;
    }

    @Override
    public MpaManagementHelper getMpaManagementHelper() {
        // The remote communication manager also serves as the MpaManagementHelper, so this getter
        // and getRemoteCommunicationManager return the same object.
        return remoteCommunicationManager;
    }


    @Override
    public RemoteCommunicationManager getRemoteCommunicationManager() {
        return remoteCommunicationManager;
    }

    @Override
    public WalletData getWalletData() {
        return mcbpDataBase.getWalletData();
    }

    @Override
    public WalletSecurityServices getWalletSecurityServices() {
        // The one SecurityServices object is exposed here through its narrower
        // WalletSecurityServices view, so wallet callers share the instance used by
        // resetToUninitializedState.
        return securityServices;
    }

    @Override
    public boolean isMobileKeySetAvailable() {
        // Only a null id counts as absent; any stored id, including an empty one, reports true
        // here, unlike the null-or-empty test used during the RM_KEK rollover.
        return mcbpDataBase.getMobileKeySetId() != null;
    }

    @Override
    public void resetToUninitializedState() {
        // Wipe the database first, then the crypto parameters.
        mcbpDataBase.wipeAllData();
        // The crypto services report success as a boolean, but that result is ignored here.
        securityServices.wipeCryptoParameters();
    }

    @Override
    public void saveWalletData(WalletData walletData) {
        mcbpDataBase.saveWalletData(walletData);
    }
}
