/*
 * Carries out wallet card operations: listing eligible, enrolled and invalidated cards, enrolling,
 * unenrolling, blocking, unblocking, setting a default card and fetching a card's transactions.
 * Each public operation hands off to the inner task-support object, which either runs the matching
 * private Internal method on the calling thread or schedules it in the background with the
 * listener wrapped in a Smart callback. The Internal methods read the wallet and cards from the
 * database, build a device token from the wallet's encrypted enforcing key, and either call the
 * network manager directly or delegate to a CardManager. That CardManager is the on-file manager
 * or the card manager of the plugin registered for the card's scheme. Results and failures are
 * reported through listeners rather than returned or thrown, except in getDefaultCardForPayment,
 * which returns its card directly.
 */
package com.fenlenix.mwalletsdk.provider.impl;

import android.util.Log;

import com.fenlenix.de.motifconnector.nativekit.DEMotifRequest;
import com.fenlenix.de.motifconnector.nativekit.DEMotifResponse;
import com.fenlenix.de.motifconnector.nativekit.error.IDEError;
import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.configuration.MWalletConfiguration;
import com.fenlenix.mwalletsdk.database.DatabaseManager;
import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.errors.WalletCardNotFoundException;
import com.fenlenix.mwalletsdk.errors.WalletErrorBuilder;
import com.fenlenix.mwalletsdk.errors.WalletNotFoundException;
import com.fenlenix.mwalletsdk.listeners.CardListResultListener;
import com.fenlenix.mwalletsdk.listeners.CardOperationListener;
import com.fenlenix.mwalletsdk.listeners.CardResultListener;
import com.fenlenix.mwalletsdk.listeners.CardTransactionsListener;
import com.fenlenix.mwalletsdk.model.CardOperation;
import com.fenlenix.mwalletsdk.model.DigitizationContext;
import com.fenlenix.mwalletsdk.model.card.CardTransaction;
import com.fenlenix.mwalletsdk.model.card.CardUtils;
import com.fenlenix.mwalletsdk.model.card.DigitizedCardType;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.card.impl.CardTransactionImpl;
import com.fenlenix.mwalletsdk.model.pagination.PaginationParams;
import com.fenlenix.mwalletsdk.model.wallet.Wallet;
import com.fenlenix.mwalletsdk.network.INetworkListener;
import com.fenlenix.mwalletsdk.network.INetworkManager;
import com.fenlenix.mwalletsdk.plugin.CardManager;
import com.fenlenix.mwalletsdk.plugin.PaymentProviderPlugin;
import com.fenlenix.mwalletsdk.provider.MWalletPluginProvider;
import com.fenlenix.mwalletsdk.provider.onfile.OnFileCardManager;
import com.fenlenix.mwalletsdk.security.DeviceTokenProvider;
import com.fenlenix.mwalletsdk.services.CardService;
import com.fenlenix.mwalletsdk.sync.SyncDataResult;
import com.fenlenix.mwalletsdk.sync.WalletDataSyncService;
import com.fenlenix.mwalletsdk.task.SmartTaskSupport;
import com.fenlenix.mwalletsdk.task.callback.SmartCardListResultCallback;
import com.fenlenix.mwalletsdk.task.callback.SmartCardOperationCallback;
import com.fenlenix.mwalletsdk.task.callback.SmartCardResultCallback;
import com.fenlenix.mwalletsdk.task.callback.SmartCardTransactionsCallback;

import java.util.List;

import org.json.JSONException;
import org.slf4j.Logger;

public class CardServiceImpl implements CardService {

    private static final org.slf4j.Logger LOGGER = DELoggerFactory
        .getLogger(CardServiceImpl.class);
    private final MWalletPluginProvider pluginProvider;
    private final DatabaseManager databaseManager;
    private final INetworkManager networkManager;
    private final DeviceTokenProvider deviceTokenProvider;
    private final WalletDataSyncService walletDataSyncService;
    /**
     * Built once in the constructor and returned by getDelegateCardManager for on-file cards or an
     * ONFILE digitization context, in place of a scheme plugin's card manager.
     */
    private final OnFileCardManager onFileCardManager;

    /**
     * Every public operation except getDefaultCardForPayment goes through this object, which
     * decides whether the Internal method runs synchronously or is scheduled in the background.
     */
    private SmartCardServiceTaskSupport smartCardServiceTaskSupport;

    public CardServiceImpl(MWalletPluginProvider pluginProvider,
            DatabaseManager databaseManager,
            INetworkManager networkManager,
            DeviceTokenProvider deviceTokenProvider,
            WalletDataSyncService walletDataSyncService,
            MWalletConfiguration configuration) {
        this.pluginProvider = pluginProvider;
        this.databaseManager = databaseManager;
        this.networkManager = networkManager;
        this.deviceTokenProvider = deviceTokenProvider;
        this.walletDataSyncService = walletDataSyncService;
        // The on-file manager is given the same network manager, database manager and token
        // provider instances as this service, so both work against the same collaborators.
        this.onFileCardManager = new OnFileCardManager(networkManager,
                                                       databaseManager, deviceTokenProvider);

        // The configuration is read only here; its multi-thread flag is handed to
        // SmartTaskSupport, which later answers shouldRunInBackground for each call.
        smartCardServiceTaskSupport = new SmartCardServiceTaskSupport(configuration.isMultiThreadEnabled());
    }

    @Override
    public void getEligibleCards(CardListResultListener listener) {
        smartCardServiceTaskSupport.smartGetEligibleCards(listener);
    }

    /**
     * Asks the server which cards can be enrolled. The stored wallet is read first because its
     * wallet id and enforcing key are both needed for the request, so with no wallet no request is
     * sent. The result comes back asynchronously through the network listener, not from this
     * method.
     */
    private void getEligibleCardsInternal(final CardListResultListener listener) {
        LOGGER.debug("getEligibleCards start");
        try {
            Wallet wallet = databaseManager.getWalletDao().getWallet();
            // The device token is derived from the wallet's encrypted enforcing key; every network
            // call in this class sends a token built this way alongside the wallet id.
            String deviceToken = deviceTokenProvider
                .getDeviceToken(wallet.getEncryptedEnforcingKey());

            networkManager.getEligibleCards(wallet.getMotifWalletId(), deviceToken, new
                INetworkListener() {
                @Override
                public void onSuccess(DEMotifResponse response,
                        DEMotifRequest requestDescriptor) {
                    LOGGER.debug("getEligibleCards request success: {}", response);
                    try {
                        // The cards are parsed from the "instruments" array in the response
                        // header; a missing key or malformed entry raises JSONException, which is
                        // turned into a listener error instead of a card list.
                        List<WalletCard> user = CardUtils
                            .fromJSONArray(response.getHeader().getJSONArray("instruments"));
                        listener.onCardsAvailable(user);
                    } catch (JSONException e) {
                        listener.onError(WalletErrorBuilder.fromException(e));
                    }
                }

                @Override
                public void onError(IDEError error) {
                    LOGGER.error("getEligibleCards error {}", error);
                    listener.onError(WalletErrorBuilder.fromIDEError(error));
                }
            });
        } catch (WalletNotFoundException e) {
            LOGGER.debug("getEligibleCards exception", e.getMessage(), e);
            // A missing wallet is mapped to WALLET_NOT_INITIALIZED instead of an exception-derived
            // error, so the caller can tell an uninitialised wallet apart from a database failure.
            listener.onError(
                WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.WALLET_NOT_INITIALIZED,
                                              "No wallet present."));
        } catch (WalletDatabaseException e) {
            LOGGER.debug("getEligibleCards exception", e.getMessage(), e);
            listener.onError(WalletErrorBuilder.fromException(e));
        }
    }

    @Override
    public void enrollCard(WalletCard card, CardOperationListener operationListener) {
        // The overloads without a digitization context use HCE, which routes the request to the
        // scheme plugin rather than the on-file manager.
        enrollCard(card, operationListener, DigitizationContext.HCE);
    }

    @Override
    public void enrollCard(WalletCard card,
            CardOperationListener operationListener, DigitizationContext digitizationContext) {
        // The card's original scheme is what selects the plugin, so a card whose original scheme
        // has no registered plugin cannot be routed to one.
        enrollCard(card.getInstrumentId(), card.getOriginalScheme(), operationListener, digitizationContext);
    }

    @Override
    public void enrollCard(String instrumentId, String scheme, CardOperationListener operationListener) {
        enrollCard(instrumentId, scheme, operationListener, DigitizationContext.HCE);
    }

    @Override
    public void enrollCard(final String instrumentId,
            final String cardScheme, final CardOperationListener operationListener,
            final DigitizationContext digitizationContext) {
        smartCardServiceTaskSupport.smartEnrollCard(instrumentId, cardScheme, operationListener, digitizationContext);
    }

    /**
     * Unlike the other card operations, no stored card is looked up first; the manager is chosen
     * from the scheme and context passed in, and that manager alone reports success or failure to
     * the listener.
     */
    private void enrollCardInternal(String instrumentId,
            String cardScheme,
            final CardOperationListener operationListener,
            final DigitizationContext digitizationContext) {
        CardManager cardManager = getDelegateCardManager(cardScheme, digitizationContext);
        cardManager.enrollCard(instrumentId, cardScheme, operationListener);
    }

    private void unEnrollCard(final WalletCard card, final CardOperationListener operationListener) {
        // The manager is chosen from the stored card's digitization type, so a card enrolled
        // on-file is unenrolled through the on-file manager.
        CardManager cardManager = getDelegateCardManager(card);
        cardManager.unEnrollCard(card, operationListener);
    }

    /**
     * If the card is not stored or the database read fails, the manager is never called and the
     * listener gets onOperationFail tagged as Delete.
     */
    private void unEnrollCardInternal(final String instrumentId, final CardOperationListener operationListener) {
        try {
            WalletCard card = getWalletCard(instrumentId);
            unEnrollCard(card, operationListener);
        } catch (WalletDatabaseException | WalletCardNotFoundException e) {
            operationListener
                .onOperationFail(CardOperation.Delete, WalletErrorBuilder.fromException(e));
        }
    }

    @Override
    public void unEnrollCard(final String instrumentId, final CardOperationListener operationListener) {
        smartCardServiceTaskSupport.smartUnEnrollCard(instrumentId, operationListener);
    }

    /**
     * Turns a null lookup into WalletCardNotFoundException so callers can handle a missing card
     * and a database failure in one catch block.
     */
    private WalletCard getWalletCard(final String instrumentId)
            throws WalletDatabaseException, WalletCardNotFoundException {
        WalletCard card = databaseManager.getCardDao().getCardById(instrumentId);
        if (card == null) {
            throw new WalletCardNotFoundException(instrumentId);
        }
        return card;
    }

    private void blockCard(final WalletCard card, final CardOperationListener operationListener) {
        CardManager cardManager = getDelegateCardManager(card);
        cardManager.blockCard(card, operationListener);
    }

    /**
     * Same lookup-then-delegate pattern as unenrolling, with failures tagged as Block.
     */
    private void blockCardInternal(final String instrumentId, final CardOperationListener operationListener) {
        try {
            blockCard(getWalletCard(instrumentId), operationListener);
        } catch (WalletDatabaseException | WalletCardNotFoundException e) {
            operationListener
                .onOperationFail(CardOperation.Block, WalletErrorBuilder.fromException(e));
        }
    }

    @Override
    public void blockCard(final String instrumentId, final CardOperationListener operationListener) {
        smartCardServiceTaskSupport.smartBlockCard(instrumentId, operationListener);
    }

    private void unblockCard(final WalletCard card, final CardOperationListener operationListener) {
        CardManager cardManager = getDelegateCardManager(card);
        cardManager.unblockCard(card, operationListener);
    }

    /**
     * Same lookup-then-delegate pattern, with failures tagged as Unblock.
     */
    private void unblockCardInternal(final String instrumentId, final CardOperationListener operationListener) {
        try {
            unblockCard(getWalletCard(instrumentId), operationListener);
        } catch (WalletDatabaseException | WalletCardNotFoundException e) {
            operationListener
                .onOperationFail(CardOperation.Unblock, WalletErrorBuilder.fromException(e));
        }
    }

    @Override
    public void unblockCard(String instrumentId, final CardOperationListener operationListener) {
        smartCardServiceTaskSupport.smartUnblockCard(instrumentId, operationListener);
    }


    /**
     * Goes straight to the plugin for the card's original scheme, without the on-file check that
     * getDelegateCardManager applies in the other operations.
     */
    private void setCardAsDefault(WalletCard card) {
        PaymentProviderPlugin manager = pluginProvider.getProviderByScheme(card.getOriginalScheme());
        manager.getCardManager().setCardAsDefault(card);
    }

    @Override
    public void setCardAsDefault(final String instrumentId, final CardOperationListener operationListener) {
        smartCardServiceTaskSupport.smartSetCardAsDefault(instrumentId, operationListener);
    }

    /**
     * Order matters: the card must exist before anything changes, then the plugin is told about
     * the new default, then the database records it, and only after both does the listener get
     * onOperationDone. If the card is missing, neither step runs.
     */
    private void setCardAsDefaultInternal(final String instrumentId, final CardOperationListener operationListener) {
        try {
            WalletCard card = getWalletCard(instrumentId);
            setCardAsDefault(card);
            // This database entry is what getDefaultCardForPayment later reads back.
            databaseManager.getCardDao().setDefaultCardForHCEPayments(card);

            operationListener.onOperationDone();

        } catch (WalletDatabaseException | WalletCardNotFoundException e) {
            LOGGER.error("setCardAsDefault {}", e.getMessage(), e);
            operationListener
                .onOperationFail(CardOperation.SetAsDefault, WalletErrorBuilder.fromException(e));
        }
    }

    @Override
    public void getEnrolledCards(final CardListResultListener listener) {
        smartCardServiceTaskSupport.smartGetEnrolledCards(listener);
    }

    /**
     * Reads only the local database; no network request is made, so the list reflects the last
     * stored state.
     */
    private void getEnrolledCardsInternal(final CardListResultListener listener) {
        try {
            List<WalletCard> walletCardList = databaseManager.getCardDao().getAllAvailableCards();
            listener.onCardsAvailable(walletCardList);
        } catch (WalletDatabaseException e) {
            listener.onError(WalletErrorBuilder.fromException(e));
        }
    }

    @Override
    public void getEnrolledCardsWithOnlineSync(final CardListResultListener listener,
            final boolean getLocalOnOnlineNotAvailable) {
        smartCardServiceTaskSupport.smartGetEnrolledCardsWithOnlineSync(listener, getLocalOnOnlineNotAvailable);
    }

    /**
     * Fetches the server's card list, syncs it into local storage, then answers from the local
     * database, so the listener receives the stored list rather than the raw server list. If the
     * server request or its parsing fails, the flag decides between falling back to the local list
     * and forwarding the error; a failed sync is always forwarded, with no fallback.
     */
    private void getEnrolledCardsWithOnlineSyncInternal(final CardListResultListener listener,
            final boolean getLocalOnOnlineNotAvailable) {
        getOnlineEnrolledCards(new CardListResultListener() {
            @Override
            public void onCardsAvailable(final List<WalletCard> cards) {
                try {
                    // The wallet is read again here because the sync service needs it together
                    // with the fetched cards; a missing wallet or database error ends the flow
                    // with an error.
                    Wallet wallet = databaseManager.getWalletDao().getWallet();
                    walletDataSyncService
                        .syncWalletContent(wallet, cards, new WalletDataSyncService.SyncWalletContentListener() {
                            @Override
                            public void onSyncDone(SyncDataResult response) {
                                // Calls the public getEnrolledCards, so the read passes through
                                // the task support again instead of calling
                                // getEnrolledCardsInternal directly; in background mode it is
                                // scheduled once more and the listener wrapped again.
                                getEnrolledCards(listener);
                            }

                            @Override
                            public void onSyncFail(IWalletError errorResponse) {
                                listener.onError(errorResponse);
                            }
                        });
                } catch (WalletDatabaseException | WalletNotFoundException e) {
                    LOGGER.error("getEnrolledCardsWithOnlineSync error {} , {}", e.getMessage(), e);
                    listener.onError(WalletErrorBuilder.fromException(e));
                }
            }

            @Override
            public void onError(IWalletError errorResponse) {
                // For example, with the flag true and the request failing, the caller still gets
                // the locally stored cards; with it false, the caller gets the network error.
                if (getLocalOnOnlineNotAvailable) {
                    getEnrolledCards(listener);
                } else {
                    listener.onError(errorResponse);
                }
            }
        });
    }

    /**
     * Fetches the wallet content from the server and hands back the parsed card list without
     * storing it. A parse failure is reported as PARSING_ERROR carrying the exception message,
     * unlike the eligible-cards request, which builds its error from the exception.
     */
    private void getOnlineEnrolledCards(final CardListResultListener listener) {
        try {
            Wallet wallet = databaseManager.getWalletDao().getWallet();
            String deviceToken = deviceTokenProvider
                .getDeviceToken(wallet.getEncryptedEnforcingKey());
            networkManager
                .getWalletContent(wallet.getMotifWalletId(), deviceToken, false,
                        new INetworkListener() {
                    @Override
                    public void onSuccess(DEMotifResponse response,
                            DEMotifRequest requestDescriptor) {
                        try {
                            List<WalletCard> digitizedCards = CardUtils
                                .fromJSONArray(
                                    response.getHeader().getJSONArray("instruments"));
                            listener.onCardsAvailable(digitizedCards);
                        } catch (JSONException e) {
                            listener.onError(
                                WalletErrorBuilder.buildError(
                                    IWalletError.WalletErrorCode.PARSING_ERROR,
                                    e.getMessage()));
                        }
                    }

                    @Override
                    public void onError(IDEError error) {
                        listener.onError(WalletErrorBuilder.fromIDEError(error));
                    }
                });
        } catch (WalletNotFoundException | WalletDatabaseException e) {
            listener.onError(WalletErrorBuilder.fromException(e));
        }
    }

    @Override
    public void getCardById(final String instrumentId, final CardResultListener listener) {
        smartCardServiceTaskSupport.smartGetCardById(instrumentId, listener);
    }

    @Override
    public void getInvalidatedCards(CardListResultListener listener) {
        smartCardServiceTaskSupport.smartGetInvalidatedCards(listener);
    }

    /**
     * Invalidated cards are kept in a separate DAO from enrolled cards and are read only from the
     * local database.
     */
    private void getInvalidatedCardsInternal(CardListResultListener listener) {
        try {
            List<WalletCard> walletCardList =
                databaseManager.getInvalidCardDao().getAllAvailableCards();
            listener.onCardsAvailable(walletCardList);
        } catch (WalletDatabaseException e) {
            listener.onError(WalletErrorBuilder.fromException(e));
        }
    }

    /**
     * Unlike getWalletCard, a missing card is not treated as an error here: whatever the DAO
     * returns, including null, is passed to onCardAvailable.
     */
    private void getCardByIdInternal(final String instrumentId, final CardResultListener listener) {
        try {
            WalletCard card = databaseManager.getCardDao().getCardById(instrumentId);
            listener.onCardAvailable(card);
        } catch (WalletDatabaseException e) {
            listener.onError(WalletErrorBuilder.fromException(e));
        }
    }

    @Override
    public void getCardTransactions(final String instrumentId,
            final PaginationParams pagination,
            final CardTransactionsListener listener) {
        smartCardServiceTaskSupport.smartGetCardTransactions(instrumentId, pagination, listener);
    }

    /**
     * Checks that the wallet and the card both exist locally before asking the server for the
     * card's transactions. The pagination object is dereferenced for page number, page size and
     * date range, so it must not be null.
     */
    private void getCardTransactionsInternal(final String instrumentId,
            final PaginationParams pagination,
            final CardTransactionsListener listener) {
        try {
            Wallet wallet = databaseManager.getWalletDao().getWallet();
            // The returned card is discarded; the call only makes an unknown instrument fail early
            // with WalletCardNotFoundException before any network request is sent.
            getWalletCard(instrumentId);
            String deviceToken = deviceTokenProvider.getDeviceToken(wallet.getEncryptedEnforcingKey());
            networkManager.getTransactions(wallet.getMotifWalletId(), deviceToken,
                instrumentId, pagination.getPageNumber(),
                pagination.getPageSize(),
                pagination.getDateFrom(),
                pagination.getDateTo(),
                new INetworkListener() {
                    @Override
                    public void onSuccess(DEMotifResponse response,
                            DEMotifRequest requestDescriptor) {
                        try {
                            // Transactions are parsed from the "transactions" array in the
                            // response header; a JSON error goes to the listener instead of a
                            // list.
                            List<CardTransaction> transactions = CardTransactionImpl
                                .fromJSONArray(
                                    response.getHeader().getJSONArray("transactions"));
                            listener.onTransactionsAvailable(transactions);
                        } catch (JSONException e) {
                            listener.onError(WalletErrorBuilder.fromException(e));
                        }
                    }

                    @Override
                    public void onError(IDEError error) {
                        listener.onError(WalletErrorBuilder.fromIDEError(error));
                    }
                });
        } catch (WalletNotFoundException | WalletDatabaseException | WalletCardNotFoundException e) {
            LOGGER.error("getCardTransactionsInternal exception", e.getMessage(), e);
            listener.onError(WalletErrorBuilder.fromException(e));
        }
    }

    /**
     * Runs synchronously on the caller's thread without the task support. A database error is only
     * logged and returned as null, so a null result can also mean that the read failed.
     */
    @Override
    public WalletCard getDefaultCardForPayment() {
        try {
            return databaseManager.getCardDao().getDefaultCardForHCEPayments();
        } catch (WalletDatabaseException e) {
            LOGGER.error("getDefaultCardForPayment {}", e.getMessage(), e);
            return null;
        }
    }

    /**
     * An ONFILE context selects the shared on-file manager; any other context, including HCE,
     * selects the card manager of the plugin registered for the given scheme.
     */
    private CardManager getDelegateCardManager(String cardScheme,
            final DigitizationContext digitizationContext) {
        if (digitizationContext == DigitizationContext.ONFILE) {
            return onFileCardManager;
        } else {
            PaymentProviderPlugin manager = pluginProvider.getProviderByScheme(cardScheme);
            return manager.getCardManager();
        }
    }

    /**
     * Same choice as the scheme-and-context overload, but driven by the stored card's digitization
     * type and original scheme.
     */
    private CardManager getDelegateCardManager(WalletCard card) {
        if (card.getDigitizationType() == DigitizedCardType.ONFILE) {
            return onFileCardManager;
        } else {
            PaymentProviderPlugin manager =
                pluginProvider.getProviderByScheme(card.getOriginalScheme());
            return manager.getCardManager();
        }
    }


    /**
     * Each method here follows one pattern: if shouldRunInBackground is true, the Internal method
     * runs inside a Runnable passed to scheduleInBackground, with the listener wrapped in the
     * matching Smart callback; otherwise it runs at once on the calling thread with the listener
     * unwrapped. As a non-static inner class it can call the outer class's private Internal
     * methods.
     */
    private class SmartCardServiceTaskSupport extends SmartTaskSupport {

        private SmartCardServiceTaskSupport(final boolean multiThreadEnabled) {
            super(multiThreadEnabled);
        }

        private void smartGetEligibleCards(final CardListResultListener listener) {
            if (shouldRunInBackground()) {
                scheduleInBackground(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The wrapping happens only in the background branch; the
                                // synchronous branch below passes the caller's listener through
                                // unchanged.
                                getEligibleCardsInternal(
                                        new SmartCardListResultCallback(listener)
                                );
                            }
                        }
                );
            } else {
                getEligibleCardsInternal(listener);
            }
        }

        private void smartSetCardAsDefault(final String instrumentId, final CardOperationListener listener) {
            if (shouldRunInBackground()) {
                scheduleInBackground(new Runnable() {
                    @Override
                    public void run() {
                        setCardAsDefaultInternal(instrumentId,
                                new SmartCardOperationCallback(listener));
                    }
                });
            } else {
                setCardAsDefaultInternal(instrumentId, listener);
            }
        }

        private void smartGetEnrolledCards(final CardListResultListener listener) {
            if (shouldRunInBackground()) {
                scheduleInBackground(
                        new Runnable() {
                            @Override
                            public void run() {
                                getEnrolledCardsInternal(
                                        new SmartCardListResultCallback(listener)
                                );
                            }
                        }
                );
            } else {
                getEnrolledCardsInternal(listener);
            }
        }

        private void smartGetEnrolledCardsWithOnlineSync(final CardListResultListener listener,
                final boolean getLocalOnOnlineNotAvailable) {
            if (shouldRunInBackground()) {
                scheduleInBackground(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The sync flow later calls the public getEnrolledCards, which
                                // comes back through smartGetEnrolledCards and may be scheduled
                                // and wrapped a second time.
                                getEnrolledCardsWithOnlineSyncInternal(
                                        new SmartCardListResultCallback(listener),
                                        getLocalOnOnlineNotAvailable
                                );
                            }
                        }
                );
            } else {
                getEnrolledCardsWithOnlineSyncInternal(
                        listener,
                        getLocalOnOnlineNotAvailable
                );
            }
        }

        private void smartGetCardTransactions(final String instrumentId,
                final PaginationParams pagination,
                final CardTransactionsListener listener) {
            if (shouldRunInBackground()) {
                scheduleInBackground(
                        new Runnable() {
                            @Override
                            public void run() {
                                getCardTransactionsInternal(
                                        instrumentId,
                                        pagination,
                                        new SmartCardTransactionsCallback(listener)
                                );
                            }
                        }
                );
            } else {
                getCardTransactionsInternal(instrumentId, pagination, listener);
            }
        }

        private void smartGetCardById(final String instrumentId, final CardResultListener listener) {
            if (shouldRunInBackground()) {
                scheduleInBackground(
                        new Runnable() {
                            @Override
                            public void run() {
                                getCardByIdInternal(
                                        instrumentId,
                                        new SmartCardResultCallback(listener)
                                );
                            }
                        }
                );
            } else {
                getCardByIdInternal(instrumentId, listener);
            }
        }

        private void smartGetInvalidatedCards(final CardListResultListener listener) {
            if (shouldRunInBackground()) {
                scheduleInBackground(
                        new Runnable() {
                            @Override
                            public void run() {
                                getInvalidatedCardsInternal(
                                        new SmartCardListResultCallback(listener)
                                );
                            }
                        }
                );
            } else {
                getInvalidatedCardsInternal(listener);
            }
        }

        private void smartEnrollCard(final String instrumentId,
                final String cardScheme,
                final CardOperationListener listener,
                final DigitizationContext digitizationContext) {
            if (shouldRunInBackground()) {
                scheduleInBackground(
                        new Runnable() {
                            @Override
                            public void run() {
                                // The scheme and digitization context are captured as they are and
                                // used only when the Runnable runs, to choose the delegate
                                // manager.
                                enrollCardInternal(
                                        instrumentId,
                                        cardScheme,
                                        new SmartCardOperationCallback(listener),
                                        digitizationContext
                                );
                            }
                        }
                );
            } else {
                enrollCardInternal(instrumentId, cardScheme, listener, digitizationContext);
            }
        }

        private void smartUnEnrollCard(final String instrumentId,
                final CardOperationListener listener) {
            if (shouldRunInBackground()) {
                scheduleInBackground(
                        new Runnable() {
                            @Override
                            public void run() {
                                unEnrollCardInternal(instrumentId,
                                        new SmartCardOperationCallback(listener));
                            }
                        }
                );
            } else {
                unEnrollCardInternal(instrumentId, listener);
            }
        }

        private void smartBlockCard(final String instrumentId,
                final CardOperationListener listener) {
            if (shouldRunInBackground()) {
                scheduleInBackground(
                        new Runnable() {
                            @Override
                            public void run() {
                                blockCardInternal(instrumentId,
                                        new SmartCardOperationCallback(listener));
                            }
                        }
                );
            } else {
                blockCardInternal(instrumentId, listener);
            }
        }

        private void smartUnblockCard(final String instrumentId,
                final CardOperationListener listener) {
            if (shouldRunInBackground()) {
                scheduleInBackground(
                        new Runnable() {
                            @Override
                            public void run() {
                                unblockCardInternal(instrumentId,
                                        new SmartCardOperationCallback(listener));
                            }
                        }
                );
            } else {
                unblockCardInternal(instrumentId, listener);
            }
        }

        @Override
        protected void finalize() throws Throwable {
            super.finalize();
            // Logs through the Android log rather than the class's slf4j logger when this object
            // is finalised.
            Log.i("SmartCardService", "finalized!!!!");
        }
    }
}
