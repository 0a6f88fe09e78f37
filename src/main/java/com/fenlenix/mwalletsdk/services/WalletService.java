/*
 * Declares the wallet lifecycle and session calls: starting, creating, fetching and deleting the
 * wallet, plus setters for the session id and the push token. The four lifecycle calls take a
 * listener for their outcome.
 */
package com.fenlenix.mwalletsdk.services;

import com.fenlenix.mwalletsdk.listeners.CreateWalletListener;
import com.fenlenix.mwalletsdk.listeners.DeleteWalletListener;
import com.fenlenix.mwalletsdk.listeners.WalletIntegrityProcessListener;
import com.fenlenix.mwalletsdk.listeners.WalletListener;
import com.fenlenix.mwalletsdk.model.wallet.WalletCreateRequest;

public interface WalletService {

	 void startWallet(WalletIntegrityProcessListener integrityProcessListener);

	 void createWallet(WalletCreateRequest request, CreateWalletListener createWalletListener);

	 void deleteWallet(DeleteWalletListener deleteWalletListener);

	 boolean isSessionAvailable();

	 void setSessionId(String sessionId);

	 void getWallet(WalletListener getWalletListener);

	 void setWalletPushToken(String pushToken);

}
