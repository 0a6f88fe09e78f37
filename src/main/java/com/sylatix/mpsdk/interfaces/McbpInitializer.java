/*
 * Builder for the library. Each with and usingOptional method takes one dependency and returns an
 * McbpInitializer, so the calls can be chained. initialize then returns the Mcbp. The declared
 * order of the setters carries no meaning; only initialize ends the chain. The interface itself
 * does not check which dependencies have been supplied.
 */
package com.sylatix.mpsdk.interfaces;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;
import com.sylatix.mpsdk.componentinterface.ActiveCardProvider;
import com.sylatix.mpsdk.componentinterface.CredentialsReplenishmentPolicy;
import com.sylatix.mpsdk.componentinterface.McbpLogger;
import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;

/**
 * Gathers what the library is built from; initialize() builds it.
 */
public interface McbpInitializer {
    McbpInitializer withWalletConsentManager(WalletConsentManager walletConsentManager);

    McbpInitializer withHttpManager(HttpManager httpManager);

    McbpInitializer withCdCvmStatusProvider(CdCvmStatusProvider cdCvmStatusProvider);

    McbpInitializer withActiveCardProvider(ActiveCardProvider activeCardProvider);

    McbpInitializer withWalletIdentificationDataProvider(WalletIdentificationDataProvider walletIdentificationDataProvider);

    McbpInitializer withCryptoEngine(McbpCryptoServices cryptoEngine);

    McbpInitializer withKeyRolloverEventListener(KeyRolloverEventListener keyRolloverEventListener);

    McbpInitializer withCardManagerEventListener(CardManagerEventListener cardManagerEventListener);

    McbpInitializer withTransactionEventListener(TransactionEventListener transactionEventListener);

    McbpInitializer usingOptionalAdviceManager(WalletAdviceManager adviceManager);

    McbpInitializer usingOptionalMcbpLogger(McbpLogger logger);

    McbpInitializer usingOptionalCredentialsReplenishmentPolicy(CredentialsReplenishmentPolicy policy);

    McbpInitializer usingOptionalTransactionApduListener(ApduListener apduListener);

    /**
     * Transactions and key rollover each take their own PIN data provider through separate calls,
     * so the same provider or two different ones can be supplied.
     */
    McbpInitializer usingOptionalPinDataProviderForTransactions(PinDataProvider pinDataProvider);

    McbpInitializer usingOptionalPinDataProviderForKeyRollover(PinDataProvider pinDataProvider);

    McbpInitializer usingOptionalDefaultDataForMcbpV1ProfileMapping(McbpV1ToMcbpV2ProfileMappingDefaults defaults);

    /**
     * Ends the chain and returns the Mcbp built from the parts gathered by the earlier calls.
     */
    Mcbp initialize();
}
