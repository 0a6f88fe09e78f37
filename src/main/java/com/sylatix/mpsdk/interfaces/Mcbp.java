/*
 * Entry point of the initialized library. It hands out the card manager, remote communication,
 * management helper, APDU processor and security services. It reads and saves wallet data, and it
 * can reset the library to its uninitialized state.
 */
package com.sylatix.mpsdk.interfaces;

import com.sylatix.mpsdk.componentinterface.CardManager;
import com.sylatix.mpsdk.componentinterface.database.WalletData;
import com.sylatix.mpsdk.componentinterface.remotemanagement.MpaManagementHelper;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationManager;

/**
 * The initialized payment library.
 */
public interface Mcbp {
    CardManager getCardManager();

    RemoteCommunicationManager getRemoteCommunicationManager();

    MpaManagementHelper getMpaManagementHelper();

    ApduProcessor getApduProcessor();

    WalletSecurityServices getWalletSecurityServices();

    boolean isMobileKeySetAvailable();

    WalletData getWalletData();

    void saveWalletData(WalletData walletData);

    void resetToUninitializedState();
}
