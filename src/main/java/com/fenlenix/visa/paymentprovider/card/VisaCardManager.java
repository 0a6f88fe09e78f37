/*
 * Carries a Visa card through its token lifecycle: enrollment, deletion, block and unblock, and
 * replenishment of payment data. Enrollment is a chain of asynchronous steps. The device is
 * registered with VisaDeviceEnrollManager, the server enrolls the instrument, and the server then
 * provisions a token. The token is stored in VisaSDK and written to a local row marked
 * DigitizationPending, the provisioning is acknowledged to the server, and the row is finally
 * marked Active. Delete, block and unblock contact the server first and change the local database
 * and VisaSDK only after the server succeeds. Server success handlers for provisioning and card
 * status go through InternalSmartTaskSupport, which runs them on a background task or inline
 * depending on configuration. Replenishment failures are also published as wallet error events.
 */
package com.fenlenix.visa.paymentprovider.card;

import com.fenlenix.de.motifconnector.nativekit.DEMotifRequest;
import com.fenlenix.de.motifconnector.nativekit.DEMotifResponse;
import com.fenlenix.de.motifconnector.nativekit.error.IDEError;
import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.configuration.MWalletConfiguration;
import com.fenlenix.mwalletsdk.context.MWalletSdkContext;
import com.fenlenix.mwalletsdk.database.DatabaseManager;
import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.database.tables.CardTable;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.errors.WalletErrorBuilder;
import com.fenlenix.mwalletsdk.errors.WalletNotFoundException;
import com.fenlenix.mwalletsdk.events.MWalletEvent;
import com.fenlenix.mwalletsdk.events.MWalletEventManager;
import com.fenlenix.mwalletsdk.listeners.CardOperationListener;
import com.fenlenix.mwalletsdk.model.CardOperation;
import com.fenlenix.mwalletsdk.model.card.CardUtils;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.card.WalletCardStatus;
import com.fenlenix.mwalletsdk.model.wallet.Wallet;
import com.fenlenix.mwalletsdk.network.INetworkListener;
import com.fenlenix.mwalletsdk.plugin.CardManager;
import com.fenlenix.mwalletsdk.security.CryptoService;
import com.fenlenix.mwalletsdk.security.DeviceTokenProvider;
import com.fenlenix.mwalletsdk.task.SmartTaskSupport;
import com.fenlenix.mwalletsdk.task.callback.SmartCardOperationCallback;
import com.fenlenix.visa.paymentprovider.data.VisaWalletUtils;
import com.fenlenix.visa.paymentprovider.internal.VisaDeviceEnrollManager;
import com.fenlenix.visa.paymentprovider.internal.VisaReplenishmentListener;
import com.fenlenix.visa.paymentprovider.internal.VisaSDK;
import com.fenlenix.visa.paymentprovider.network.VisaNetworkManager;
import com.fenlenix.visa.paymentprovider.services.VisaReplenishmentDelegate;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.exception.TokenInvalidException;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

/**
 *
 * Native manager to handle card Add , Remove , Block , Unblock to card
 *
 */
public class VisaCardManager implements CardManager, VisaReplenishmentDelegate {

    private static final Logger LOGGER = DELoggerFactory.getLogger(VisaCardManager.class);

    /**
     * Sent as the reason text with every delete, block and unblock request to the server.
     */
    private static final String VISA_LCM_REASON_DESCRIPTION = "Confirmed by the user";
    /**
     * Sent as the reason code alongside VISA_LCM_REASON_DESCRIPTION on every lifecycle request.
     */
    private static final String VISA_LCM_REASON_CODE = "CUSTOMER_CONFIRMED";

    /**
     * Taken from the SDK context at construction; card and wallet rows are read and written
     * through its DAOs.
     */
    private final DatabaseManager databaseManager;
    /**
     * Turns the wallet's encrypted enforcing key into the device token sent with post-enrollment
     * server calls.
     */
    private final DeviceTokenProvider tokenProvider;
    private final VisaNetworkManager networkManager;
    /**
     * Assigned only in the constructor. Network success callbacks hand their follow-up database
     * and VisaSDK work to it rather than doing that work themselves.
     */
    private InternalSmartTaskSupport smartTaskSupport;

    /**
     * Construct card manager
     *
     * @param context       Wallet SDK context
     * @param networkManager SDK native network manager
     * @param configuration SDK wallet configuration
     */
    public VisaCardManager(MWalletSdkContext context,
            VisaNetworkManager networkManager,
            MWalletConfiguration configuration) {
        this.databaseManager = context.getDatabaseManager();
        this.tokenProvider = context.getDeviceTokenProvider();
        this.networkManager = networkManager;
        // The configuration's multithread flag decides whether the smart task helper may move
        // handlers to the background.
        this.smartTaskSupport = new InternalSmartTaskSupport(configuration.isMultiThreadEnabled());
    }

    @Override
    public void enrollCard(WalletCard card, CardOperationListener callback) {
        // Only the instrument id of the card is used here; the stored card is later rebuilt from
        // the server's enrollment response.
        verifyDeviceEnrollBeforeCardEnroll(card.getInstrumentId(), callback);
    }

    @Override
    public void enrollCard(String instrumentId, String reference, CardOperationListener callback) {
        // Joins the same enrollment chain as the WalletCard overload, starting from the given
        // instrument id.
        verifyDeviceEnrollBeforeCardEnroll(instrumentId, callback);
    }

    /**
     * Enrollment must wait for device registration. The wallet is read first, then registerDevice
     * either continues to enrollCardInternal or reports an Enroll failure. A wallet that cannot be
     * read, or an exception thrown by registerDevice itself, is caught below and reported as an
     * Enroll failure.
     */
    private void verifyDeviceEnrollBeforeCardEnroll(final String instrumentId, final CardOperationListener listener) {
        LOGGER.debug("verifyDeviceEnrollBeforeCardEnroll start");
        try {
            // Held as a final local so that the registration callback can pass the same wallet on
            // to the server enrollment step.
            final Wallet wallet = databaseManager.getWalletDao().getWallet();

            VisaDeviceEnrollManager.getInstance().registerDevice(wallet, new VisaDeviceEnrollManager.VisaSDKDeviceEnrollListener() {
                @Override
                public void onEnrollDone(boolean freshInstall) {
                    // Only after registration reports done does the server enrollment start, using
                    // the wallet read above.
                    enrollCardInternal(wallet, instrumentId, listener);
                }

                @Override
                public void onEnrollFail(IWalletError error) {
                    listener.onOperationFail(CardOperation.Enroll, error);
                }
            });

        } catch (final Exception e) {
            LOGGER.error("verifyDeviceEnrollBeforeCardEnroll exception", e.getMessage(), e);
            // Any exception raised before the callback runs, such as a missing wallet, becomes the
            // Enroll failure reported to the listener.
            listener.onOperationFail(CardOperation.Enroll,
                    WalletErrorBuilder.fromException(e));
        }
    }

    /**
     * First server step of enrollment. It sends the wallet id, the decrypted enforcing key and the
     * instrument id. On success it parses the "instrument" object of the response header into a
     * WalletCard and hands that card to provisioningCard.
     */
    private void enrollCardInternal(final Wallet wallet,
                                    final String instrumentId,
                                    final CardOperationListener listener) {

        LOGGER.debug("enrollCardInternal {}", instrumentId);

        // This step and provisioningCard pass the enforcing key decrypted by CryptoService, while
        // later lifecycle calls pass tokenProvider.getDeviceToken of the encrypted key.
        networkManager.visaEnrollCard(wallet.getMotifWalletId(),
                CryptoService.getInstance().decryptData(wallet.getEncryptedEnforcingKey()),
                instrumentId,
                new INetworkListener() {
                    @Override
                    public void onSuccess(DEMotifResponse response, DEMotifRequest request) {
                        LOGGER.debug("enroll card on motif success: update local card");
                        try {
                            // With org.json, getJSONObject throws JSONException when "instrument"
                            // is missing or is not an object; that exception is reported through
                            // the catch below.
                            WalletCard tempCard = CardUtils.fromJSON(response.getHeader().getJSONObject("instrument"));
                            // A header that parses as JSON but does not yield a card ends
                            // enrollment with PARSING_ERROR before any token is requested.
                            if (tempCard == null) {
                                listener.onOperationFail(CardOperation.Enroll,
                                        WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.PARSING_ERROR, "Instrument parse from remote exception"));
                                return;
                            }
                            // The parsed card, not the caller's card, supplies the instrument id
                            // and the initial column values of the local row.
                            provisioningCard(tempCard, wallet, listener);
                        } catch (JSONException e) {
                            listener.onOperationFail(CardOperation.Enroll,
                                    WalletErrorBuilder.fromException(e));
                        }
                    }

                    @Override
                    public void onError(IDEError error) {
                        LOGGER.error("Visa card enroll fail");
                        // A server failure here leaves nothing to clean up, since no token or
                        // local row exists yet.
                        listener.onOperationFail(CardOperation.Enroll,
                                WalletErrorBuilder.fromIDEError(error));
                    }
                });

    }

    /**
     * Second server step. It asks the server to provision a token for the instrument, sending the
     * user's email, and forwards the response to the smart task helper.
     */
    private void provisioningCard(final WalletCard tempCard,
                                  final Wallet wallet,
                                  final CardOperationListener listener) {
        LOGGER.info("Provisioning card {}", tempCard.getInstrumentId());

        // The email is derived from the wallet by VisaWalletUtils and is the only user detail sent
        // in this request.
        String emailOnly = VisaWalletUtils.getUserEmail(wallet);
        final String instrumentId = tempCard.getInstrumentId();

        networkManager.visaProvisionToken(wallet.getMotifWalletId(),
                CryptoService.getInstance().decryptData(wallet.getEncryptedEnforcingKey()),
                instrumentId, emailOnly, new INetworkListener() {
                    @Override
                    public void onSuccess(final DEMotifResponse response, final DEMotifRequest request) {
                        // Token storage and the row insert happen in handleProvisionTokenSuccess,
                        // possibly on a background task.
                        smartTaskSupport.smartProvisionTokenSuccess(response, listener, tempCard);
                    }

                    @Override
                    public void onError(final IDEError error) {
                        LOGGER.error("visaProvisionToken onError {}", error);
                        // Provisioning failure is reported as Enroll; no local row has been
                        // written at this point.
                        listener.onOperationFail(CardOperation.Enroll,
                                WalletErrorBuilder.fromIDEError(error));
                    }
                });
    }

    /**
     * Stores the provisioning response header in VisaSDK and reads the token id and last four
     * digits from the resulting TokenKey. It inserts the local card row and then starts the
     * acknowledgement step. When run in the background, the listener arrives wrapped in
     * SmartCardOperationCallback.
     */
    private void handleProvisionTokenSuccess(DEMotifResponse response, CardOperationListener listener, WalletCard tempCard) {
        LOGGER.debug("visaProvisionToken motif request success");

        //store provision response to visa sdk
        JSONObject header = response.getHeader();
        TokenKey tokenKey = VisaSDK.getInstance().storeToken(header);

        LOGGER.debug("TokenKey: {}", tokenKey);
        String tokenId = VisaSDK.getInstance().getTokenIDFromTokenKey(tokenKey);
        LOGGER.debug("Token Id: {}", tokenId);

        String last4Digit = VisaSDK.getInstance().getLast4DigitFromTokenKey(tokenKey);

        // Without a token key the enrollment stops with DIGITIZATION_ERROR and no card row is
        // inserted.
        if (tokenKey == null) {
            LOGGER.error("Visa store token fail");
            listener.onOperationFail(CardOperation.Enroll, WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.DIGITIZATION_ERROR,
                    "Could not obtain token key form provisioning response."));
            return;
        }
        try {
            // Only the first provisioned card becomes default for payment. With no default HCE
            // card yet, isDefaultHCECardDefined returns false and the flag is true; once a default
            // exists, later cards get false.
            boolean shouldSetADefaultCard = !databaseManager.getCardDao().isDefaultHCECardDefined();

            LOGGER.debug("visaProvisionToken shouldSetADefaultCard {}", shouldSetADefaultCard);

            // The row stays DigitizationPending until the server acknowledges provisioning. The
            // token id written here is the value deleteCardByTokenReference later searches for if
            // the acknowledgement step cannot read the wallet.
            final CardTable.CardValues cardValues = CardTable.CardValues
                    .createDefault(tempCard)
                    .addValueForDefaultForPayment(shouldSetADefaultCard)
                    .addValueForCardStatus(WalletCardStatus.DigitizationPending)
                    .addValueForTokenId(tokenId)
                    .addValueForDigitizedMaskedPAN(last4Digit);

            databaseManager.getCardDao().insertCard(cardValues, false);

            // The acknowledgement runs only after the insert succeeds, because its failure paths
            // remove this row again.
            confirmCardProvision(tempCard.getInstrumentId(), tokenId, listener);
        } catch (WalletDatabaseException e) {
            LOGGER.error("provisioningCard error {}", e.getMessage());
            // Database failure during the insert ends the enrollment with the exception turned
            // into a wallet error.
            listener.onOperationFail(CardOperation.Enroll,
                    WalletErrorBuilder.fromException(e));
        }
    }

    /**
     * Builds the provisioning acknowledgement from VisaSDK for the token id and sends it to the
     * server. On success the card is moved to Active. Each failure branch removes the local row
     * and the digital card, so a failed acknowledgement does not leave a DigitizationPending card
     * behind.
     */
    public void confirmCardProvision(final String instrumentId, String tokenId, final CardOperationListener listener) {

        LOGGER.debug("confirmCardProvision instrumentId {} - token reference {}", instrumentId, tokenId);

        JSONObject provisionAckRequest = VisaSDK.getInstance().getProvisionAckRequest(tokenId);

        // When VisaSDK cannot build the acknowledgement, the card is removed by instrument id
        // before failing with DIGITIZATION_ERROR.
        if (provisionAckRequest == null) {
            deleteLocalAndDigitalCard(instrumentId);
            listener.onOperationFail(CardOperation.Enroll, WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.DIGITIZATION_ERROR,
                    "getProvisionAckRequest create fail"));
            return;
        }

        try {
            // A wallet that cannot be read lands in the catch below. That path removes the card by
            // token reference rather than by instrument id, which leads to the same row and
            // digital card.
            final Wallet wallet = databaseManager.getWalletDao().getWallet();
            networkManager.visaConfirmProvisioning(wallet.getMotifWalletId(),
                    tokenProvider.getDeviceToken(wallet.getEncryptedEnforcingKey()), instrumentId, provisionAckRequest, new INetworkListener() {
                        @Override
                        public void onSuccess(DEMotifResponse response, DEMotifRequest request) {
                            // Activation runs through the smart task helper, so the status update
                            // may happen on a background task.
                            smartTaskSupport.smartConfirmProvisioning(instrumentId, listener);
                        }

                        @Override
                        public void onError(IDEError error) {
                            LOGGER.error("confirmCardProvision error", error);
                            //Delete the card locally and on the VISA SDK
                            deleteLocalAndDigitalCard(instrumentId);

                            listener.onOperationFail(CardOperation.Enroll,
                                    WalletErrorBuilder.fromIDEError(error));
                        }
                    });

        } catch (final WalletNotFoundException | WalletDatabaseException e) {
            // Cleanup uses the token id because it was written to the row as the value
            // deleteCardByTokenReference looks up.
            deleteCardByTokenReference(tokenId);
            LOGGER.error("confirmCardProvision error", e.getMessage(), e);
            listener.onOperationFail(CardOperation.Enroll, WalletErrorBuilder.fromException(e));
        }
    }

    /**
     * Last step of enrollment. It sets the stored card to Active and only then reports success, so
     * the listener never sees success for a card still pending.
     */
    private void handleConfirmProvisioning(String instrumentId, final CardOperationListener listener) {
        try {
            databaseManager.getCardDao().updateCardStatus(instrumentId, WalletCardStatus.Active);

            listener.onOperationDone();
        } catch (final WalletDatabaseException e) {
            LOGGER.error("unexpected exception", e.getMessage());
            // If the status update fails, the row stays in the database with its pending status,
            // and the failure is reported as Enroll.
            listener.onOperationFail(CardOperation.Enroll, WalletErrorBuilder.fromException(e));
        }
    }

    /**
     * Reads the row first, because its token reference is still needed after the row is deleted.
     * It then deletes the row and, when a token reference exists, the VisaSDK digital card.
     * Returns false on any exception; if the VisaSDK step throws, the local row is already gone.
     */
    public boolean deleteLocalAndDigitalCard(String instrumentId) {
        LOGGER.debug("deleteLocalAndDigitalCard instrumentId:{}", instrumentId);
        try {
            WalletCard walletCard = databaseManager.getCardDao().getCardById(instrumentId);
            databaseManager.getCardDao().deleteCardById(instrumentId);
            // With no token reference there is nothing to remove in VisaSDK, and the deletion
            // counts as done.
            if (walletCard.getTokenReference() == null) {
                return true;
            }
            VisaSDK.getInstance().deleteDigitalCard(walletCard.getTokenReference());
            return true;

        } catch (Exception e) {
            LOGGER.error("deleteLocalAndDigitalCard exception{}", e.getMessage(), e);
            return false;
        }

    }

    /**
     * Finds the row by token reference, deletes it by its instrument id, then deletes the digital
     * card in VisaSDK. Any exception, including during the lookup, is logged and gives false.
     */
    public boolean deleteCardByTokenReference(String tokenReference) {
        LOGGER.debug("deleteCardByTokenReference tokenReference:{}", tokenReference);

        try {
            WalletCard tempCard = databaseManager.getCardDao().getCardByTokenReference(tokenReference);
            databaseManager.getCardDao().deleteCardById(tempCard.getInstrumentId());
            VisaSDK.getInstance().deleteDigitalCard(tempCard.getTokenReference());
            return true;
        } catch (Exception e) {
            LOGGER.error("deleteLocalAndDigitalCard exception{}", e.getMessage(), e);
            return false;
        }
    }

    @Override
    public void unEnrollCard(WalletCard card, CardOperationListener callback) {
        LOGGER.debug("unEnrollCard {}", card);

        // Deletion is driven by the instrument id alone; the stored card is re-read inside the
        // internal method.
        unEnrollCardInternal(card.getInstrumentId(), callback);
    }

    /**
     * Checks that the card exists locally before contacting the server; a missing card ends with
     * CARD_NOT_PRESENT and no request. After the server confirms deletion, handleDeleteCardSuccess
     * removes the local and digital card.
     */
    private void unEnrollCardInternal(final String instrumentId, final CardOperationListener callback) {
        try {
            final Wallet wallet = databaseManager.getWalletDao().getWallet();
            WalletCard tempCard = databaseManager.getCardDao().getCardById(instrumentId);
            if (tempCard == null) {
                callback.onOperationFail(CardOperation.Delete,
                        WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.CARD_NOT_PRESENT, "Card to unregister not found"));
                return;
            }

            networkManager.visaDeleteCard(wallet.getMotifWalletId(),
                    tokenProvider.getDeviceToken(wallet.getEncryptedEnforcingKey()),
                    instrumentId, VISA_LCM_REASON_DESCRIPTION, VISA_LCM_REASON_CODE, new INetworkListener() {
                        @Override
                        public void onSuccess(DEMotifResponse response, DEMotifRequest request) {
                            // Local and VisaSDK removal happen only after the server has accepted
                            // the deletion.
                            smartTaskSupport.smartDeleteCardSuccess(instrumentId, callback);
                        }

                        @Override
                        public void onError(IDEError error) {
                            // A server failure leaves the local row and digital card untouched.
                            callback.onOperationFail(CardOperation.Delete, WalletErrorBuilder.fromIDEError(error));
                        }
                    });
        } catch (Exception e) {
            // Exceptions from the wallet or card reads, or from building the request, are reported
            // as Delete failures.
            LOGGER.error("unenrollCardInternal exception {}", e.getMessage(), e);
            callback.onOperationFail(CardOperation.Delete,
                    WalletErrorBuilder.fromException(e));
        }
    }

    /**
     * The server has already deleted the card when this runs. A local failure is still reported as
     * NOT_AVAILABLE_AT_THE_MOMENT, even though the server side is done.
     */
    private void handleDeleteCardSuccess(String instrumentId, CardOperationListener callback) {
        LOGGER.debug("handleDeleteCardSuccess");

        boolean deleteStatus = deleteLocalAndDigitalCard(instrumentId);
        if (!deleteStatus) {
            callback.onOperationFail(CardOperation.Delete,
                    WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.NOT_AVAILABLE_AT_THE_MOMENT, "delete local card fail"));
            return;
        }

        callback.onOperationDone();
    }

    @Override
    public void blockCard(WalletCard card, CardOperationListener callback) {
        LOGGER.debug("blockCard {}", card);

        // The caller's card object is passed on as is; it is not re-read from the database before
        // the server call.
        blockCardInternal(card, callback);
    }

    /**
     * The wallet is read before the null check on the card, so an unreadable wallet is reported
     * through the exception path even when the card is null. On server success the card moves to
     * Blocked locally and in VisaSDK.
     */
    private void blockCardInternal(final WalletCard card, final CardOperationListener listener) {
        try {
            final Wallet wallet = databaseManager.getWalletDao().getWallet();

            if (card == null) {
                listener.onOperationFail(CardOperation.Block,
                        WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.CARD_NOT_PRESENT, "Card to block not found"));
                return;
            }

            networkManager.visaBlockCard(wallet.getMotifWalletId(),
                    tokenProvider.getDeviceToken(wallet.getEncryptedEnforcingKey()),
                    card.getInstrumentId(), VISA_LCM_REASON_DESCRIPTION, VISA_LCM_REASON_CODE, new INetworkListener() {
                        @Override
                        public void onSuccess(DEMotifResponse response, DEMotifRequest request) {
                            // The same status handler serves block and unblock; here it receives
                            // the Blocked status, the Block operation and the block-specific
                            // failure message.
                            smartTaskSupport.smartCardStatusChangeSuccess(card, listener, WalletCardStatus.Blocked, CardOperation.Block, "block local card fail");
                        }

                        @Override
                        public void onError(IDEError error) {
                            // A server error leaves the local status and the digital card
                            // unchanged.
                            listener.onOperationFail(CardOperation.Block,
                                    WalletErrorBuilder.fromIDEError(error));
                        }
                    });
        } catch (Exception e) {
            LOGGER.error("blockCardInternal exception {}", e.getMessage(), e);
            listener.onOperationFail(CardOperation.Block,
                    WalletErrorBuilder.fromException(e));
        }
    }

    /**
     * Shared by block and unblock. Despite the parameter names, active carries the target status,
     * unblock carries the operation and s carries the failure message. For a block call these are
     * Blocked, CardOperation.Block and "block local card fail".
     */
    private void handleCardStatusChangeSuccess(WalletCard card, CardOperationListener listener, WalletCardStatus active, CardOperation unblock, String s) {
        LOGGER.debug("card status change success on motif: apply to local {} {}", card.getInstrumentId(), active);
        // The card is looked up again by instrument id, so the stored row, not the passed object,
        // is what gets updated.
        boolean unBlockStatus = blockUnblockLocalAndDigitalCard(active, card.getInstrumentId());
        if (!unBlockStatus) {
            // The failure is reported under whichever operation was passed in, so block and
            // unblock keep separate error attribution.
            listener.onOperationFail(unblock,
                    WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.NOT_AVAILABLE_AT_THE_MOMENT, s));
            return;
        }
        listener.onOperationDone();
    }

    @Override
    public void unblockCard(WalletCard card, CardOperationListener callback) {
        LOGGER.debug("unblockCard {}", card);

        // Mirrors blockCard, with Active as the status applied after server success.
        unblockCardInternal(card, callback);
    }

    /**
     * Same flow as blockCardInternal. After the server unblocks the card, the local row and the
     * VisaSDK card move to Active.
     */
    private void unblockCardInternal(final WalletCard card, final CardOperationListener listener) {
        try {
            final Wallet wallet = databaseManager.getWalletDao().getWallet();

            if (card == null) {
                listener.onOperationFail(CardOperation.Unblock,
                        WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.CARD_NOT_PRESENT, "Card to unblock not found"));
                return;
            }

            networkManager.visaUnblockCard(wallet.getMotifWalletId(), tokenProvider.getDeviceToken(wallet.getEncryptedEnforcingKey()),
                    card.getInstrumentId(), VISA_LCM_REASON_DESCRIPTION, VISA_LCM_REASON_CODE, new INetworkListener() {
                        @Override
                        public void onSuccess(DEMotifResponse response, DEMotifRequest request) {
                            // Unblocking restores Active, the same status that completes
                            // enrollment.
                            smartTaskSupport.smartCardStatusChangeSuccess(card, listener, WalletCardStatus.Active, CardOperation.Unblock, "unblock local card fail");
                        }

                        @Override
                        public void onError(IDEError error) {
                            listener.onOperationFail(CardOperation.Unblock,
                                    WalletErrorBuilder.fromIDEError(error));
                        }
                    });
        } catch (Exception e) {
            LOGGER.error("unblockCardInternal exception {}", e.getMessage(), e);
            listener.onOperationFail(CardOperation.Unblock,
                    WalletErrorBuilder.fromException(e));
        }
    }

    @Override
    public void setCardAsDefault(WalletCard card) {
        // Only logs the card; no database or network call is made from here.
        LOGGER.debug("setCardAsDefault {}", card);
    }


    /**
     * Replenish Visa Card call
     *
     * @param instrumentId instrument id and card id
     */
    public void replenishCard(String instrumentId) {
        // With a null listener, each listener call on this path is guarded, so results surface
        // only through logs and replenishment error events.
        replenishCard(instrumentId, null);
    }

    /**
     * Looks up the card's token reference and asks VisaSDK for a replenishment request. It sends
     * that request to the server, stores the returned header in VisaSDK, then runs the
     * confirmation step. The first argument of onReplenishmentFail is true for server errors,
     * TokenInvalidException and exceptions while storing, and false for missing data, a rejected
     * store and database or JSON failures.
     */
    public void replenishCard(final String instrumentId, final VisaReplenishmentListener listener) {
        LOGGER.debug("replenishCard instrumentId:{}", instrumentId);

        try {
            final Wallet wallet = databaseManager.getWalletDao().getWallet();
            final String tokenId = databaseManager.getCardDao().getTokenReferenceByCardId(instrumentId);
            // A missing or empty token reference ends the attempt before any VisaSDK or network
            // work, with an error event and a false flag.
            if (tokenId == null || tokenId.isEmpty()) {
                //replenishFail return
                LOGGER.error("getTokenReferenceByCardId is null: replenishFail");
                notifyReplenishError(instrumentId);

                if (listener != null)
                    listener.onReplenishmentFail(false, "getTokenReferenceByCardId is null");
                return;
            }

            // VisaSDK returning no request also ends the attempt with an error event; nothing is
            // sent to the server.
            JSONObject replenishmentRequest = VisaSDK.getInstance().getReplenishmentRequest(tokenId);
            if(replenishmentRequest == null) {
                LOGGER.error("replenishmentRequest is null: replenishFail");
                notifyReplenishError(instrumentId);

                if (listener != null)
                    listener.onReplenishmentFail(false, "replenishmentRequest is null: replenishFail");
                return;
            }

            networkManager.visaReplenish(wallet.getMotifWalletId(),
                    tokenProvider.getDeviceToken(wallet.getEncryptedEnforcingKey()),
                    instrumentId, replenishmentRequest, new INetworkListener() {
                        @Override
                        public void onSuccess(DEMotifResponse response, DEMotifRequest request) {
                            JSONObject header = response.getHeader();
                            try {
                                // storeReplenish decides whether the server's data was accepted
                                // for this token; only a true result leads to confirmation.
                                boolean replenishStatus = VisaSDK.getInstance().storeReplenish(tokenId, header);
                                if (replenishStatus) {
                                    LOGGER.info("Visa card replenish success!");
                                    // check result success then call confirm api
                                    confirmVisaCardReplenishByToken(wallet, tokenId, instrumentId, listener);

                                } else {
                                    LOGGER.error("VISA Store Replenish failed ");
                                    notifyReplenishError(instrumentId);
                                    if (listener != null) {
                                        listener.onReplenishmentFail(false, "VISA Store Replenish failed");
                                    }
                                }

                            } catch (Exception e) {
                                // Exceptions from storing go to the listener with the flag set to
                                // true.
                                LOGGER.error("storeReplenish exception {}", e.getMessage(), e);
                                if (listener != null) {
                                    listener.onReplenishmentFail(true, e.getMessage());
                                }
                            }
                        }

                        @Override
                        public void onError(IDEError error) {
                            LOGGER.error("visaReplenish onError {}", error);
                            // The server's own error message is what the listener receives.
                            String errorMessage = error.getErrorMessage();
                            if (listener != null) {
                                // Server errors here are passed to the listener with the flag set
                                // to true.
                                listener.onReplenishmentFail(true, errorMessage);
                            }
                        }
                    });


        } catch (WalletNotFoundException | WalletDatabaseException | JSONException e) {
            // Wallet or database lookups, or JSON handling while building the request, failed
            // before the network call.
            LOGGER.error("replenishCard exception {}", e.getMessage(), e);
            notifyReplenishError(instrumentId);

            if (listener != null)
                listener.onReplenishmentFail(false, e.getMessage());
        } catch (TokenInvalidException e) {
            // TokenInvalidException is reported with the flag set to true, and an error event
            // still follows.
            LOGGER.error("replenishCard TokenInvalidException {}", e.getMessage(), e);
            if (listener != null) {
                listener.onReplenishmentFail(true, e.getMessage());
            }
            notifyReplenishError(instrumentId);
        }
    }

    /**
     * Variant that sends only the wallet id, device token and instrument id, with no VisaSDK-built
     * request. It stores the server's header via storeReplenishODA and has no confirmation step;
     * each failure passes false to the listener.
     */
    private void replenishODACard(final String instrumentId, final VisaReplenishmentListener listener) {
        LOGGER.debug("replenishODACard instrumentId:{}", instrumentId);

        try {
            final Wallet wallet = databaseManager.getWalletDao().getWallet();
            final String tokenId = databaseManager.getCardDao().getTokenReferenceByCardId(instrumentId);
            // Same guard as the plain replenishment: without a token reference there is no server
            // call.
            if (tokenId == null || tokenId.isEmpty()) {
                //replenishFail return
                LOGGER.error("getTokenReferenceByCardId is null: replenishODAFail");
                notifyReplenishError(instrumentId);

                if (listener != null)
                    listener.onReplenishmentFail(false, "getTokenReferenceByCardId is null");
                return;
            }

            networkManager.visaReplenishODA(wallet.getMotifWalletId(),
                    tokenProvider.getDeviceToken(wallet.getEncryptedEnforcingKey()),
                    instrumentId, new INetworkListener() {
                        @Override
                        public void onSuccess(DEMotifResponse response, DEMotifRequest request) {
                            JSONObject header = response.getHeader();
                            // The token reference read before the request is captured in the
                            // callback and tells VisaSDK which token to update.
                            boolean replenishStatus = VisaSDK.getInstance().storeReplenishODA(tokenId, header);
                            if (!replenishStatus) {
                                LOGGER.error("visaODAReplenish failed ");
                                notifyReplenishError(instrumentId);
                                if (listener != null) {
                                    listener.onReplenishmentFail(false, "visaODAReplenish fail");
                                }
                            } else {
                                LOGGER.debug("visaODAReplenish success ");
                                // Success reports both the instrument id and the token reference
                                // to the listener.
                                listener.onReplenishmentDone(instrumentId, tokenId);
                            }
                        }

                        @Override
                        public void onError(IDEError error) {
                            LOGGER.error("visaODAReplenish onError {}", error);
                            // The server's message is passed through as the failure text.
                            String errorMessage = error.getErrorMessage();
                            if (listener != null) {
                                listener.onReplenishmentFail(false, errorMessage);
                            }
                        }
                    });


        } catch (WalletNotFoundException | WalletDatabaseException e) {
            LOGGER.error("replenishODACard exception {}", e.getMessage(), e);
            notifyReplenishError(instrumentId);

            if (listener != null)
                listener.onReplenishmentFail(false, e.getMessage());
        } catch (TokenInvalidException e) {
            // Unlike the plain replenishment, TokenInvalidException here is reported with the flag
            // false.
            LOGGER.error("replenishODACard TokenInvalidException {}", e.getMessage(), e);
            if (listener != null) {
                listener.onReplenishmentFail(false, e.getMessage());
            }
            notifyReplenishError(instrumentId);
        }
    }

    /**
     * Last replenishment step. It builds the confirmation from VisaSDK for the token, sends it to
     * the server, and reports done with the instrument id and token id. Failures before the call
     * or from the server raise the confirm-specific error event instead of the general
     * replenishment one.
     */
    public void confirmVisaCardReplenishByToken(final Wallet wallet, final String tokenId, final String instrumentId, final VisaReplenishmentListener listener) {

        try {
            JSONObject visaReplenishmentConfirmRequest = VisaSDK
                    .getInstance().getReplenishmentConfirmRequest(tokenId);

            // A null confirmation request means the replenished data was stored but cannot be
            // confirmed; the confirm error event is sent.
            if (visaReplenishmentConfirmRequest == null) {
                LOGGER.error("getReplenishmentConfirmRequest return null");
                notifyConfirmReplenishError(instrumentId);
                if (listener != null) {
                    listener.onReplenishmentFail(false, "getReplenishmentConfirmRequest return null");
                }
                return;
            }

            networkManager.visaReplenishConfirm(wallet.getMotifWalletId(),
                    tokenProvider.getDeviceToken(wallet.getEncryptedEnforcingKey()), instrumentId,
                    visaReplenishmentConfirmRequest, new INetworkListener() {
                        @Override
                        public void onSuccess(DEMotifResponse response, DEMotifRequest request) {
                            LOGGER.debug("confirm visa replenishment done... instrumentId {}", instrumentId);
                            if (listener != null) {
                                // Success here is the only point where a plain replenishment
                                // reports done.
                                listener.onReplenishmentDone(instrumentId, tokenId);
                            }
                        }

                        @Override
                        public void onError(IDEError error) {
                            LOGGER.error("visa replenish confirm error : {}", error);
                            // The server rejecting the confirmation sends the confirm error event
                            // and reports the failure with the flag set to true.
                            notifyConfirmReplenishError(instrumentId);
                            if (listener != null) {
                                listener.onReplenishmentFail(true, error.getErrorMessage());
                            }
                        }
                    });
        } catch (TokenInvalidException e) {
            LOGGER.error("confirmVisaCardReplenishByToken TokenInvalidException {}", e.getMessage(), e);
            if (listener != null) {
                listener.onReplenishmentFail(true, e.getMessage());
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onReplenishmentFail(false, e.getMessage());
            }
        }
    }

    /**
     * Publishes an error event named for replenishment confirmation, with the instrument id
     * attached, through MWalletEventManager.
     */
    private void notifyConfirmReplenishError(String instrumentId) {
        MWalletEvent event = MWalletEventManager.createErrorEvent("VisaCardConfirmReplenishmentError");
        event.putExtra("instrumentId", instrumentId);
        MWalletEventManager.sendEvent(event);
    }

    /**
     * Publishes the general replenishment error event with the instrument id attached; it is used
     * for failures before the confirmation step.
     */
    private void notifyReplenishError(String instrumentId) {
        MWalletEvent event = MWalletEventManager.createErrorEvent("VisaCardReplenishmentError");
        event.putExtra("instrumentId", instrumentId);
        MWalletEventManager.sendEvent(event);
    }

    /**
     * Updates the stored status first, then applies the same status to the VisaSDK digital card
     * when a token reference exists. Returns the VisaSDK result, so false can come back after the
     * local status has already changed. A missing card or any exception gives false.
     */
    public boolean blockUnblockLocalAndDigitalCard(WalletCardStatus cardStatus, String instrumentId) {
        LOGGER.debug("blockUnblockLocalAndDigitalCard");
        try {
            WalletCard tempCard = databaseManager.getCardDao().getCardById(instrumentId);

            if (tempCard == null) {
                LOGGER.error("Card block/unblock local error: card not found for {}", instrumentId);
                return false;
            }
            databaseManager.getCardDao().updateCardStatus(tempCard.getInstrumentId(), cardStatus);
            // A card without a token reference has only its local status changed, and that counts
            // as success.
            if (tempCard.getTokenReference() == null) {
                return true;
            }
            return blockUnblockDigitalCard(tempCard.getTokenReference(), cardStatus);

        } catch (Exception e) {
            LOGGER.error("blockUnblockLocalAndDigitalCard exception {}", e.getMessage(), e);
            return false;
        }
    }

    private boolean blockUnblockDigitalCard(String tokenReference, WalletCardStatus cardStatus) {
        // VisaSDK receives the wallet status itself and decides how Blocked or Active maps to the
        // digital card.
        return VisaSDK.getInstance().blockUnblockDigitalCard(tokenReference, cardStatus);
    }

    /**
     * Entry from VisaReplenishmentDelegate, keyed by token reference. It resolves the stored card
     * and replenishes by its instrument id. The listener is called here without a null check, so
     * callers must supply one.
     */
    @Override
    public void replenishCardByTokenKey(String tokenReference, VisaReplenishmentListener listener) {
        try {
            WalletCard cardByTokenReference = databaseManager.getCardDao().getCardByTokenReference(tokenReference);
            if (cardByTokenReference == null) {
                LOGGER.error("Card not found tokenId {}", tokenReference);
                listener.onReplenishmentFail(false, "Card not found ");
                return;
            }
            // The listener is passed on, so replenishCard's later results reach the same caller.
            replenishCard(cardByTokenReference.getInstrumentId(), listener);
        } catch (Exception e) {
            LOGGER.error("replenishCardByTokenKey error {}", e.getMessage(), e);
            listener.onReplenishmentFail(false, e.getMessage());
        }
    }

    @Override
    public void replenishODACardByTokenKey(String tokenReference, VisaReplenishmentListener listener) {
        try {
            WalletCard cardByTokenReference = databaseManager.getCardDao().getCardByTokenReference(tokenReference);
            if (cardByTokenReference == null) {
                LOGGER.error("Card not found tokenId {}", tokenReference);
                listener.onReplenishmentFail(false, "Card not found ");
                return;
            }
            replenishODACard(cardByTokenReference.getInstrumentId(), listener);
        } catch (Exception e) {
            LOGGER.error("replenishCardByTokenKey error {}", e.getMessage(), e);
            listener.onReplenishmentFail(false, e.getMessage());
        }
    }


    /**
     * Copies only the expiry date and masked PAN from the given card into a fresh value set. The
     * instrument id argument, not the card's own id, selects the row to update.
     */
    public boolean updateCardData(String instrumentId, WalletCard walletCard) {
        LOGGER.debug("updateCardData instrumentId: {} ;  walletCard: {}", instrumentId, walletCard);
        CardTable.CardValues cardValues = new CardTable.CardValues();
        cardValues.addValueForExpiryDate(walletCard.getExpiryDate());
        cardValues.addValueForMaskedPan(walletCard.getMaskedPan());
        return updateCardDataWithValues(instrumentId, cardValues);
    }

    /**
     * Returns false without touching the database when no values were added. Returns true once
     * updateCard completes, and false if it throws.
     */
    public boolean updateCardDataWithValues(String instrumentId, CardTable.CardValues cardValues) {
        LOGGER.debug("updateCardDataWithValues instrumentId: {} ;  values: {}", instrumentId, cardValues);
        try {
            //this should not happen, but just to be safe
            if (cardValues.size() == 0) {
                // An empty value set is rejected here rather than passed to the DAO as an update
                // with no columns.
                return false;
            }
            databaseManager.getCardDao().updateCard(instrumentId, cardValues);
            return true;
        } catch (Exception e) {
            LOGGER.error("updateCardDataWithValues error: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Inner, non-static class, so its Runnables can call the outer class's handler methods and
     * share its database manager. Each method checks shouldRunInBackground from SmartTaskSupport
     * and either schedules the matching handler or runs it on the calling thread.
     */
    private class InternalSmartTaskSupport extends SmartTaskSupport {

        protected InternalSmartTaskSupport(boolean multiThreadEnabled) {
            super(multiThreadEnabled);
        }

        /**
         * Only this method wraps the listener in SmartCardOperationCallback when scheduling in the
         * background; the inline branch passes the original listener.
         */
        public void smartProvisionTokenSuccess(final DEMotifResponse deMotifResponse, final CardOperationListener listener, final WalletCard tempCard) {
            if (shouldRunInBackground()) {
                scheduleInBackground(new Runnable() {
                    @Override
                    public void run() {
                        handleProvisionTokenSuccess(deMotifResponse, new SmartCardOperationCallback(listener), tempCard);
                    }
                });
            } else {
                handleProvisionTokenSuccess(deMotifResponse, listener, tempCard);
            }
        }

        /**
         * Moves the Active status update and the success report of enrollment onto a background
         * task when allowed.
         */
        public void smartConfirmProvisioning(final String instrumentId, final CardOperationListener listener) {
            if (shouldRunInBackground()) {
                scheduleInBackground(new Runnable() {
                    @Override
                    public void run() {
                        handleConfirmProvisioning(instrumentId, listener);
                    }
                });
            } else {
                handleConfirmProvisioning(instrumentId, listener);
            }
        }

        /**
         * Runs the local and VisaSDK removal after a server deletion, in the background when
         * allowed.
         */
        public void smartDeleteCardSuccess(final String instrumentId, final CardOperationListener listener) {
            if (shouldRunInBackground()) {
                scheduleInBackground(new Runnable() {
                    @Override
                    public void run() {
                        handleDeleteCardSuccess(instrumentId, listener);
                    }
                });
            } else {
                handleDeleteCardSuccess(instrumentId, listener);
            }
        }

        /**
         * Carries the target status, operation and failure message through to
         * handleCardStatusChangeSuccess unchanged on either branch.
         */
        public void smartCardStatusChangeSuccess(final WalletCard card, final CardOperationListener listener, final WalletCardStatus cardStatus, final CardOperation cardOperation, final String errorMessage) {
            if (shouldRunInBackground()) {
                scheduleInBackground(new Runnable() {
                    @Override
                    public void run() {
                        handleCardStatusChangeSuccess(card, listener, cardStatus, cardOperation, errorMessage);
                    }
                });
            } else {
                handleCardStatusChangeSuccess(card, listener, cardStatus, cardOperation, errorMessage);
            }
        }
    }
}
