/*
 * Collects the wallet's components through chained setters and, on initialize, wires them into a
 * working library. Setters only store their argument and return this, except the logger one, which
 * installs the logger globally at once. initialize builds the database first, then the card
 * manager and remote communication manager, which refer to each other, then the security services
 * and the APDU processor, and returns them wrapped in McbpImpl. Only the advice manager,
 * replenishment policy and APDU listener get built-in defaults when unset; other components are
 * used as given, null included.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;
import com.sylatix.mpsdk.componentinterface.ActiveCardProvider;
import com.sylatix.mpsdk.componentinterface.CredentialsReplenishmentPolicy;
import com.sylatix.mpsdk.componentinterface.McbpLogger;
import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.database.McbpDataBase;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.database.McbpDataBaseImpl;
import com.sylatix.mpsdk.interfaces.ApduListener;
import com.sylatix.mpsdk.interfaces.CardManagerEventListener;
import com.sylatix.mpsdk.interfaces.CdCvmStatusProvider;
import com.sylatix.mpsdk.interfaces.KeyRolloverEventListener;
import com.sylatix.mpsdk.interfaces.Mcbp;
import com.sylatix.mpsdk.interfaces.McbpInitializer;
import com.sylatix.mpsdk.interfaces.McbpV1ToMcbpV2ProfileMappingDefaults;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.remotemanagement.RemoteCommunicationManagerImpl;
import com.sylatix.mpsdk.utils.log.McbpLoggerInstance;

/**
 * Gathers the parts the wallet hands in and builds the library from them: the database, the
 * security services, the remote management, the card manager and the APDU processor.
 */
class McbpInitializerImpl implements McbpInitializer {
    /**
     * Passed to the database as its maximum number of stored transaction logs.
     */
    private static final int MAX_TRANSACTION_LOGS = 10;

    /**
     * The only part fixed at construction; its context is read when initialize runs, not before.
     */
    private final ContextProvider contextProvider;
    private WalletConsentManager consentManager;
    private HttpManager httpManager;
    private CdCvmStatusProvider cdCvmStatusProvider;
    private ActiveCardProvider activeCardProvider;
    private WalletIdentificationDataProvider walletIdentificationDataProvider;
    /**
     * Required: initialize calls getDatabaseCrypto, getTransactionCrypto and
     * getRemoteManagementCrypto on it, so leaving it unset ends in a NullPointerException.
     */
    private McbpCryptoServices cryptoEngine;
    private KeyRolloverEventListener keyRolloverEventListener;
    private CardManagerEventListener cardManagerEventListener;
    private TransactionEventListener transactionEventListener;
    private WalletAdviceManager adviceManager;
    private CredentialsReplenishmentPolicy replenishmentPolicy;
    private ApduListener apduListener;
    private PinDataProvider transactionPinDataProvider;
    private PinDataProvider rolloverPinDataProvider;
    private McbpV1ToMcbpV2ProfileMappingDefaults profileMappingDefaults;

    McbpInitializerImpl(ContextProvider contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public McbpInitializer withWalletConsentManager(WalletConsentManager walletConsentManager) {
        // A later call replaces the earlier value; the same holds for every setter here.
        this.consentManager = walletConsentManager;
        return this;
    }

    @Override
    public McbpInitializer withHttpManager(HttpManager httpManager) {
        this.httpManager = httpManager;
        return this;
    }

    @Override
    public McbpInitializer withCdCvmStatusProvider(CdCvmStatusProvider cdCvmStatusProvider) {
        this.cdCvmStatusProvider = cdCvmStatusProvider;
        return this;
    }

    @Override
    public McbpInitializer withActiveCardProvider(ActiveCardProvider activeCardProvider) {
        this.activeCardProvider = activeCardProvider;
        return this;
    }

    @Override
    public McbpInitializer withWalletIdentificationDataProvider(WalletIdentificationDataProvider provider) {
        this.walletIdentificationDataProvider = provider;
        return this;
    }

    @Override
    public McbpInitializer withCryptoEngine(McbpCryptoServices cryptoEngine) {
        this.cryptoEngine = cryptoEngine;
        return this;
    }

    @Override
    public McbpInitializer withKeyRolloverEventListener(KeyRolloverEventListener keyRolloverEventListener) {
        this.keyRolloverEventListener = keyRolloverEventListener;
        return this;
    }

    @Override
    public McbpInitializer withCardManagerEventListener(CardManagerEventListener cardManagerEventListener) {
        this.cardManagerEventListener = cardManagerEventListener;
        return this;
    }

    @Override
    public McbpInitializer withTransactionEventListener(TransactionEventListener transactionEventListener) {
        this.transactionEventListener = transactionEventListener;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalAdviceManager(WalletAdviceManager adviceManager) {
        this.adviceManager = adviceManager;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalMcbpLogger(McbpLogger logger) {
        // Not stored: the logger becomes the global instance now, so it applies even if initialize
        // is never called.
        McbpLoggerInstance.setInstance(logger);
        return this;
    }

    @Override
    public McbpInitializer usingOptionalCredentialsReplenishmentPolicy(CredentialsReplenishmentPolicy policy) {
        this.replenishmentPolicy = policy;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalTransactionApduListener(ApduListener apduListener) {
        this.apduListener = apduListener;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalPinDataProviderForTransactions(PinDataProvider pinDataProvider) {
        this.transactionPinDataProvider = pinDataProvider;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalPinDataProviderForKeyRollover(PinDataProvider pinDataProvider) {
        this.rolloverPinDataProvider = pinDataProvider;
        return this;
    }

    @Override
    public McbpInitializer usingOptionalDefaultDataForMcbpV1ProfileMapping(McbpV1ToMcbpV2ProfileMappingDefaults defaults) {
        // Passed to the card manager as given; it is not checked here.
        this.profileMappingDefaults = defaults;
        return this;
    }

    /** Builds the library from the parts given. */
    @Override
    public Mcbp initialize() {
        // The database comes first because the card manager, the communication parameters and the
        // security services all take it.
        McbpDataBase dataBase = new McbpDataBaseImpl()
                .withDatabaseCrypto(cryptoEngine.getDatabaseCrypto())
                .withMaxTransactionLogsCount(MAX_TRANSACTION_LOGS)
                .initialize(contextProvider.getContext());
        // Created empty so the card manager can hold it; it is initialized only after the card
        // manager exists, since its own initialization needs that card manager.
        RemoteCommunicationManagerImpl remoteCommunicationManager = new RemoteCommunicationManagerImpl();
        // A missing advice manager or replenishment policy is replaced by the built-in
        // AdviceManager or CredentialsReplenishmentPolicyImpl; the transaction PIN provider and
        // mapping defaults go in as set.
        CardManagerImpl cardManager = new CardManagerImpl(consentManager, cryptoEngine.getTransactionCrypto(), dataBase,
                adviceManager != null ? adviceManager : new AdviceManager(), remoteCommunicationManager,
                cardManagerEventListener, transactionEventListener, true,
                replenishmentPolicy != null ? replenishmentPolicy : new CredentialsReplenishmentPolicyImpl(),
                cdCvmStatusProvider, null, null, transactionPinDataProvider, profileMappingDefaults,
                new AlwaysSupportedCheck(), false);
        // Remote communication reads its parameters from the database through
        // CommunicationParametersProviderImpl and uses the wallet's HTTP manager and
        // identification data.
        remoteCommunicationManager.initialize(cryptoEngine.getRemoteManagementCrypto(), httpManager, cardManager,
                new CommunicationParametersProviderImpl(dataBase), walletIdentificationDataProvider,
                new CommunicationRetryParametersImpl());
        // The wallet's rollover listener is wrapped in a KeyRolloverEventForwarder together with
        // the card manager; the rollover PIN provider is a separate one from the transaction
        // provider.
        SecurityServicesImpl securityServices = new SecurityServicesImpl(dataBase,
                new KeyRolloverEventForwarder(keyRolloverEventListener, cardManager), cryptoEngine,
                walletIdentificationDataProvider, rolloverPinDataProvider);
        // Without a wallet APDU listener, the built-in MPSdkApduListener is used.
        MpSdkApduProcessor apduProcessor = new MpSdkApduProcessor(activeCardProvider,
                apduListener != null ? apduListener : new MPSdkApduListener(), cardManager);
        // Each initialize call builds a fresh set of these objects from the fields as they stand
        // then.
        return new McbpImpl(cardManager, remoteCommunicationManager, dataBase, apduProcessor, securityServices);
    }
}
