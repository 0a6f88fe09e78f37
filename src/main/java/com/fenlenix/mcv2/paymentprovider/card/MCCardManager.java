/*
 * Links wallet card operations (enroll, delete, block, unblock) to remote requests sent through
 * the network manager, to the local card table, and to the payment SDK's own card manager.
 * Enrollment runs in a fixed order: device registration through DeviceEnrollManager, then an
 * eligibility check, then digitization. The card is then stored as DigitizationPending, and the
 * SDK provisioning callback later marks it Active. Each remote success is handed to
 * InternalSmartTaskSupport, which runs the local step either inline or in the background. SDK
 * callbacks find the local row by token reference, which is the SDK card id, and update or remove
 * it.
 */
package com.fenlenix.mcv2.paymentprovider.card;

import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.RolloverInProgressException;
import com.fenlenix.de.motifconnector.nativekit.DEMotifRequest;
import com.fenlenix.de.motifconnector.nativekit.DEMotifResponse;
import com.fenlenix.de.motifconnector.nativekit.error.IDEError;
import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mcv2.paymentprovider.device.DeviceEnrollManager;
import com.fenlenix.mcv2.paymentprovider.device.DeviceInfoSupport;
import com.fenlenix.mcv2.paymentprovider.internal.AbstractMpCardManagerListener;
import com.fenlenix.mcv2.paymentprovider.internal.MpSdk;
import com.fenlenix.mcv2.paymentprovider.internal.card.CardWalletData;
import com.fenlenix.mcv2.paymentprovider.network.MCNetworkManager;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.configuration.MWalletConfiguration;
import com.fenlenix.mwalletsdk.database.DatabaseManager;
import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.database.tables.CardTable;
import com.fenlenix.mwalletsdk.errors.IWalletError;
import com.fenlenix.mwalletsdk.errors.PermissionRequiredException;
import com.fenlenix.mwalletsdk.errors.WalletErrorBuilder;
import com.fenlenix.mwalletsdk.errors.WalletNotFoundException;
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
import com.fenlenix.mwalletsdk.task.SmartTaskSupport;
import com.fenlenix.mwalletsdk.task.callback.SmartCardOperationCallback;

import org.json.JSONObject;
import org.slf4j.Logger;

/**
 * Works in two directions: as CardManager it starts operations requested by the wallet, and as an
 * AbstractMpCardManagerListener it receives card events from the SDK. Both sides refer to the same
 * card through the token reference stored in the local row.
 */
public class MCCardManager extends AbstractMpCardManagerListener implements CardManager {

	private static final Logger LOGGER = DELoggerFactory.getLogger(MCCardManager.class);
	/**
	 * Source of both the wallet DAO (wallet id and encrypted enforcing key) and the card DAO used
	 * by every local read and write here.
	 */
	private final DatabaseManager databaseManager;
    private final MCNetworkManager networkManager;
    
    /**
     * Built once from the configuration's multithread flag; it decides whether post-network local
     * work runs inline or is scheduled in the background.
     */
    private InternalSmartTaskSupport smartTaskSupport;
    
    /**
     * The same reason text and reason code are sent with every delete, block and unblock request.
     */
    private static final String MC_LCM_REASON = "Blocked from customer app";
    private static final String MC_LCM_REASON_CODE = "OTHER";
    
	/**
	 * The configuration is read only here, for the multithread flag; it is not kept.
	 */
	public MCCardManager(DatabaseManager databaseManager, MCNetworkManager networkManager, MWalletConfiguration configuration) {
		this.databaseManager = databaseManager;
		this.networkManager = networkManager;
		this.smartTaskSupport = new InternalSmartTaskSupport(configuration.isMultiThreadEnabled());
	}

	@Override
	public void enrollCard(WalletCard walletCard, CardOperationListener cardListener) {
		LOGGER.debug("enroll card", walletCard);
		String instrumentId = walletCard.getInstrumentId();
		enrollCard(instrumentId, walletCard.getOriginalScheme(), cardListener);
	}

	@Override
	public void enrollCard(String instrumentId, String instrumentScheme, CardOperationListener cardListener) {
		LOGGER.debug("enroll card instrumentId: {} ; scheme:{}",instrumentId, instrumentScheme );

		checkDeviceEnrollThenCardEnroll(instrumentId, cardListener);
	}
    
    /**
     * Card enrollment continues only from the device listener's onEnrollDone callback, so device
     * registration always finishes before any card request is sent.
     */
    private void checkDeviceEnrollThenCardEnroll(final String instrumentId, final CardOperationListener cardListener) {
    	
    	LOGGER.debug("checkDeviceEnrollThenCardEnroll");

		// If a device registration is already running, the caller gets an immediate
		// NOT_AVAILABLE_AT_THE_MOMENT failure and no second registration is started.
		if (DeviceEnrollManager.getInstance().isEnrollingDevice()) {
			LOGGER.error("enroll already in progress: send fail");
			IWalletError walletError = WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.NOT_AVAILABLE_AT_THE_MOMENT,
				"Enroll device operation is already ongoing...");

			cardListener.onOperationFail(CardOperation.Enroll, walletError);
			return;
		}
		
		try {
			LOGGER.debug("Proceed with device enroll");
			final Wallet wallet = databaseManager.getWalletDao().getWallet();
			DeviceEnrollManager.DeviceEnrollListener enrollListener = new DeviceEnrollManager.DeviceEnrollListener() {
				@Override
				public void onEnrollDone(boolean needPinSet, boolean allOk) {
					enrollCardInternal(wallet, instrumentId, cardListener);
				}

				@Override
				public void onEnrollFail(IWalletError error) {
					LOGGER.error("onEnrollFail {}", error);
					cardListener.onOperationFail(CardOperation.Enroll, error);
				}
			};
			
			DeviceEnrollManager.getInstance().registerDevice(wallet, enrollListener);
		} 
		catch (WalletNotFoundException | WalletDatabaseException ex) {
			LOGGER.error("checkDeviceEnrollThenCardEnroll exception {}", ex.getMessage(), ex);
			IWalletError walletError = WalletErrorBuilder.fromException(ex);
			cardListener.onOperationFail(CardOperation.Enroll, walletError);
		}
		
    }

    /**
     * Chains two requests. Digitize is sent only from the eligibility success callback, and both
     * requests reuse the device token decrypted from the wallet's enforcing key. A failure at
     * either stage is reported as an Enroll failure built from the IDEError.
     */
    private void enrollCardInternal(final Wallet wallet, final String instrumentId, final CardOperationListener walletCardListener) {
        final CryptoService cryptoService = CryptoService.getInstance();
        final String deviceToken = cryptoService.decryptData(wallet.getEncryptedEnforcingKey());

        try {
            // createDeviceInfo can throw PermissionRequiredException, which is mapped below to
            // PERMISSION_REQUIRED. A null device info is sent as a null body rather than failing
            // the request.
            DeviceInfoSupport deviceInfo = DeviceInfoSupport.createDeviceInfo(MWallet.getInstance().getApplication());
            String deviceInfoBody = (deviceInfo == null ? null : deviceInfo.toJsonString());
            networkManager.mastercardCheckEligibility(wallet.getMotifWalletId(), deviceToken, instrumentId, deviceInfoBody, new INetworkListener() {
                @Override
                public void onSuccess(DEMotifResponse response, DEMotifRequest request) {
                    // in caso di successo proseguo con la richiesta Digitize
                    networkManager.mastercardDigitizeCard(wallet.getMotifWalletId(), deviceToken , instrumentId, new INetworkListener() {
                        @Override
                        public void onSuccess(DEMotifResponse response, DEMotifRequest request) {
                        	// The database write happens after the network callback, possibly on a
                        	// background thread, depending on smartTaskSupport.
                        	smartTaskSupport.smartEnrollCardSuccess(response, instrumentId, walletCardListener);
                        }
                        @Override
                        public void onError(IDEError error) {
                            walletCardListener.onOperationFail(CardOperation.Enroll, WalletErrorBuilder.fromIDEError(error));
                        }
                    });
                }
                @Override
                public void onError(IDEError error) {
                    walletCardListener.onOperationFail(CardOperation.Enroll, WalletErrorBuilder.fromIDEError(error));
                }
            });

        } catch (PermissionRequiredException ex) {
            LOGGER.error("enrollCardInternal error {} {}", ex.getMessage(), ex);
            walletCardListener.onOperationFail(CardOperation.Enroll , WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.PERMISSION_REQUIRED , "Permission required"));
        }
    }

    /**
     * Reads the token reference and the "instrument" object from the response header. Only a card
     * that parses with Active status is stored, and it is stored as DigitizationPending with its
     * token reference, flagged eligible for HCE.
     */
    private void handleEnrollCardSuccess(DEMotifResponse response, String enrolledCardId, CardOperationListener walletCardListener) {
        try {
            String tokenUniqueReferenceId = getTokenReferenceByMotifResponse(response);
            JSONObject instrument = response.getHeader().getJSONObject("instrument");
            //parse data into Card object
            WalletCard walletCard = CardUtils.fromJSON(instrument);

            if (walletCard != null && walletCard.getCardStatus() == WalletCardStatus.Active) {

                // Only the first card becomes the default. With no default HCE card yet, the flag
                // is true; for every later card it is false.
                boolean setCardAsDefault = !databaseManager.getCardDao().isDefaultHCECardDefined();
                CardTable.CardValues cardValues = CardTable.CardValues.createDefault(walletCard)
                        .addValueForDefaultForPayment(setCardAsDefault)
                        .addValueForCardStatus(WalletCardStatus.DigitizationPending)
                        .addValueForTokenId(tokenUniqueReferenceId)
                        .addValueForEligibleForHCE(true);
                databaseManager.getCardDao().insertCard(cardValues, true);
                walletCardListener.onOperationDone();
            } else {
                // manage parsing card error -> remove digital and local card
                deleteLocalAndDigitalCard(enrolledCardId, walletCard);
                walletCardListener.onOperationFail(CardOperation.Enroll, WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.PARSING_ERROR, "Could not get card data after digitization."));
            }
        } catch (Exception ex) {
        	ex.printStackTrace();
            walletCardListener.onOperationFail(CardOperation.Enroll, WalletErrorBuilder.fromException(ex));
        }
    }

    /**
     * Returns null instead of throwing when "tokenUniqueReference" is absent. The card is then
     * stored without a token reference, so the SDK step of deleteLocalAndDigitalCard is skipped
     * for it.
     */
    private String getTokenReferenceByMotifResponse(DEMotifResponse response) {
        JSONObject header = response.getHeader();
        try {
            return header.getString("tokenUniqueReference");
        } catch (Exception ex) {
            LOGGER.error("getTokenReferenceByMotifResponse ex {}" , ex.getMessage(), ex);
            return null;
        }
    }

	@Override
	public void unEnrollCard(WalletCard walletCard, CardOperationListener cardListener) {
		LOGGER.debug("unEnrollCard walletCard:", walletCard);
		unEnrollCardInternal(walletCard, cardListener);
	}

	@Override
	public void blockCard(WalletCard walletCard, CardOperationListener cardListener) {
		LOGGER.debug("blockCard walletCard:", walletCard);
		blockCardInternal(walletCard, cardListener);
	}

	@Override
	public void unblockCard(WalletCard walletCard, CardOperationListener cardListener) {
		LOGGER.debug("unblockCard walletCard:", walletCard);
		unblockCardInternal(walletCard, cardListener);
	}
    
	/**
	 * The remote delete comes first. Local and SDK removal happen only after the server reports
	 * success. An exception from the wallet lookup or decryption is reported as a Delete failure.
	 */
	private void unEnrollCardInternal(final WalletCard walletCard, final CardOperationListener cardListener) {
		
		try {
			Wallet wallet = databaseManager.getWalletDao().getWallet();
	        final String instrumentId = walletCard.getInstrumentId();

	        final CryptoService cryptoService = CryptoService.getInstance();
	        final String deviceToken = cryptoService.decryptData(wallet.getEncryptedEnforcingKey());
			this.networkManager.mastercardDeleteCard(wallet.getMotifWalletId(), deviceToken, instrumentId, MC_LCM_REASON, MC_LCM_REASON_CODE, new INetworkListener() {
				@Override
				public void onSuccess(DEMotifResponse response, DEMotifRequest request) {
					smartTaskSupport.smartUnenrollCardSuccess(instrumentId, cardListener);
				}
				@Override
				public void onError(IDEError error) {
					cardListener.onOperationFail(CardOperation.Delete, WalletErrorBuilder.fromIDEError(error));
				}
			});
		} 
		catch (Exception ex) {
			cardListener.onOperationFail(CardOperation.Delete,  WalletErrorBuilder.fromException(ex));
		}
	}
	
	private void handleUnenrollCardSuccess(String instrumentId, CardOperationListener cardListener) {
		// The boolean result is not checked, so onOperationDone fires even when no local card was
		// found.
		deleteLocalAndDigitalCard(instrumentId);
    	cardListener.onOperationDone();
    }
	
	/**
	 * Once the remote block succeeds, the SDK card is suspended and the local status is set to
	 * Blocked through handleChangeCardStatusSuccess.
	 */
	private void blockCardInternal(final WalletCard walletCard, final CardOperationListener cardListener) {
		
		try {
			Wallet wallet = databaseManager.getWalletDao().getWallet();
	        final CryptoService cryptoService = CryptoService.getInstance();
	        final String deviceToken = cryptoService.decryptData(wallet.getEncryptedEnforcingKey());
	        String instrumentId = walletCard.getInstrumentId();
			this.networkManager.mastercardBlockCard(wallet.getMotifWalletId(), deviceToken, instrumentId, MC_LCM_REASON, MC_LCM_REASON_CODE, new INetworkListener() {
				@Override
				public void onSuccess(DEMotifResponse response, DEMotifRequest request) {
					smartTaskSupport.smartChangeCardStatusSuccess(walletCard, cardListener, 
							WalletCardStatus.Blocked, CardOperation.Block, "local block fail");
				}
				@Override
				public void onError(IDEError error) {
					cardListener.onOperationFail(CardOperation.Block, WalletErrorBuilder.fromIDEError(error));
				}
			});
		} 
		catch (Exception ex) {
			cardListener.onOperationFail(CardOperation.Block,  WalletErrorBuilder.fromException(ex));
		}
	}
	
	/**
	 * Mirrors blockCardInternal. After remote success, the SDK card is activated and the local
	 * status is set to Active.
	 */
	private void unblockCardInternal(final WalletCard walletCard, final CardOperationListener cardListener) {
		
		try {
			Wallet wallet = databaseManager.getWalletDao().getWallet();
	        final CryptoService cryptoService = CryptoService.getInstance();
	        final String deviceToken = cryptoService.decryptData(wallet.getEncryptedEnforcingKey());
	        String instrumentId = walletCard.getInstrumentId();
			this.networkManager.mastercardUnblockCard(wallet.getMotifWalletId(), deviceToken, instrumentId, MC_LCM_REASON, MC_LCM_REASON_CODE, new INetworkListener() {
				@Override
				public void onSuccess(DEMotifResponse response, DEMotifRequest request) {
					smartTaskSupport.smartChangeCardStatusSuccess(walletCard, cardListener, 
							WalletCardStatus.Active, CardOperation.Unblock, "local active fail");
				}
				@Override
				public void onError(IDEError error) {
					cardListener.onOperationFail(CardOperation.Unblock, WalletErrorBuilder.fromIDEError(error));
				}
			});
		} 
		catch (Exception ex) {
			cardListener.onOperationFail(CardOperation.Unblock,  WalletErrorBuilder.fromException(ex));
		}
		
	}
    
	/**
	 * Runs only after the remote status change has succeeded. A failure here therefore means only
	 * local and SDK state lag behind, reported as NOT_AVAILABLE_AT_THE_MOMENT with the caller's
	 * text, such as "local block fail".
	 */
	private void handleChangeCardStatusSuccess(WalletCard walletCard, CardOperationListener cardListener, 
    		WalletCardStatus cardStatus, CardOperation operation, String errMsg) {
    	LOGGER.debug("handleChangeCardStatusSuccess {} {} {}", walletCard.getInstrumentId(), cardStatus, operation);
    	if (!blockUnblockLocalAndDigitalCard(walletCard, cardStatus)) {
    		LOGGER.error("blockUnblockLocalAndDigitalCard fail");
    		IWalletError blockError = WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.NOT_AVAILABLE_AT_THE_MOMENT, errMsg);
    		cardListener.onOperationFail(operation, blockError);
    		return;
    	}
    	cardListener.onOperationDone();
    }
    
	/**
	 * Util method for local and digital card    
	 */
    
    public boolean deleteLocalAndDigitalCard(final String instrumentId) {
    	try {
            WalletCard cardById = this.databaseManager.getCardDao().getCardById(instrumentId);
            if (cardById == null) 
            	return false;
            return deleteLocalAndDigitalCard(instrumentId, cardById);
		} 
    	catch(Exception ex) {
    		LOGGER.error("deleteLocalAndDigitalCard error", ex.getMessage(), ex);
		}
		return false;
    }
    
    /**
     * Deletes the local row before touching the SDK. It returns true when there is no token
     * reference or no SDK card. It returns false only when the SDK lookup or delete throws, and by
     * then the local row is already gone. Database errors from the card DAO propagate to the
     * caller.
     */
    public boolean deleteLocalAndDigitalCard(final String instrumentId, WalletCard walletCard) throws WalletDatabaseException {
    	if (walletCard == null) {
    		walletCard = this.databaseManager.getCardDao().getCardById(instrumentId);
    	}
    	if (walletCard == null) 
    		return false;
    		
    	this.databaseManager.getCardDao().deleteCardById(instrumentId);
    	
    	boolean deleted = true;
    	// Without a token reference there is no SDK card id to look up, so the local deletion
    	// alone counts as success.
    	if (walletCard.getTokenReference() == null)
			return deleted;
		try {
			Card mpCard = getMpCardManager().getCardById(walletCard.getTokenReference());
			if (mpCard == null) {
				LOGGER.warn("mpCard not found {}", walletCard.getTokenReference());
				return deleted;
			}
			getMpCardManager().deleteCard(mpCard);
		} 
		catch (Exception ex) {
			LOGGER.error("deleteLocalAndDigitalCard fail", ex.getMessage(), ex);
			deleted = false;
		}

    	return deleted;
    }
    
    /**
     * Looks up the card by instrument id and delegates. Both a missing card and a lookup exception
     * yield false.
     */
    public boolean blockUnblockLocalAndDigitalCard(final String instrumentId, WalletCardStatus cardStatus) {
    	LOGGER.debug("blockUnblockLocalAndDigitalCard {} to {}", instrumentId, cardStatus);
    	try {
			WalletCard walletCard = this.databaseManager.getCardDao().getCardById(instrumentId);
			if (walletCard == null)
				return false;
			return blockUnblockLocalAndDigitalCard(walletCard, cardStatus);
		} 
    	catch (Exception ex) {
    		LOGGER.error("blockUnblockLocalAndDigitalCard error", ex.getMessage(), ex);
		}
		return false;
    }
	   
	/**
	 * The SDK status is changed before the local status. If the SDK step throws, for example
	 * RolloverInProgressException, the row keeps its previous status and the method returns false.
	 */
	public boolean blockUnblockLocalAndDigitalCard(WalletCard walletCard, WalletCardStatus cardStatus) {
		try {
			String tokenReference = walletCard.getTokenReference();
			blockUnblockDigitalCard(tokenReference, cardStatus);

			String instrumentId = walletCard.getInstrumentId();
			this.databaseManager.getCardDao().updateCardStatus(instrumentId, cardStatus);
			return true;
		} 
		catch (Exception ex) {
			LOGGER.error("blockUnblockLocalAndDigitalCard error: {}", ex.getMessage(), ex);
		}
		return false;
	}
	
	/**
	 * Only Active maps to activateCard and only Blocked maps to suspendCard. Any other target
	 * status leaves the SDK card unchanged, while the caller still writes that status locally.
	 */
	private void blockUnblockDigitalCard(String tokenReference, WalletCardStatus targetStatus) throws RolloverInProgressException {
		Card card = MpSdk.getInstance().getMcbp().getCardManager().getCardById(tokenReference);
		if (targetStatus == WalletCardStatus.Active) {
			MpSdk.getInstance().getMcbp().getCardManager().activateCard(card);
		} 
		else if (targetStatus == WalletCardStatus.Blocked) {
			MpSdk.getInstance().getMcbp().getCardManager().suspendCard(card);
		}
	}
	

	@Override
	public void setCardAsDefault(WalletCard walletCard) {
	}
	
	/**
	 * Token reference is the SDK card id, which is how every SDK callback finds its local row.
	 */
	public WalletCard getCardByTokenReference(String tokenReference) throws WalletDatabaseException {
        return this.databaseManager.getCardDao().getCardByTokenReference(tokenReference);
    }
	
	/**
	 * Copies only the expiry date and masked PAN. All other columns of the row are left untouched.
	 */
	public boolean updateCardData(final String instrumentId, final WalletCard walletCard) {
        LOGGER.debug("updateCardData instrumentId: {} ;  walletCard: {}", instrumentId, walletCard);
        CardTable.CardValues cardValues = new CardTable.CardValues();
        cardValues.addValueForExpiryDate(walletCard.getExpiryDate());
        cardValues.addValueForMaskedPan(walletCard.getMaskedPan());
        return updateCardDataWithValues(instrumentId, cardValues);
    }
    
	/**
	 * An empty value set returns false without touching the database. Otherwise it returns true
	 * unless the update throws.
	 */
	public boolean updateCardDataWithValues(final String instrumentId, final CardTable.CardValues cardValues) {
		LOGGER.debug("updateCardDataWithValues instrumentId: {} ;  values: {}", instrumentId, cardValues);
		try {
			if (cardValues.size() == 0)
				return false;
			this.databaseManager.getCardDao().updateCard(instrumentId, cardValues);
			return true;
		}
		catch (Exception ex) {
			LOGGER.error("updateCardDataWithValues error: {}", ex.getMessage(), ex);
		}
		return false;
	}
	
	/**
	 * Callbacks fired from MpSdk card events
	 */

	@Override
	protected void onCardProvisioned(Card mpCard) {
        LOGGER.debug("onCardProvisioned {}", mpCard);

        if (mpCard == null) {
            return;
        }

        try {
            // Get card from the token ref
            WalletCard walletCard = getCardByTokenReference(mpCard.getCardId());
            if (walletCard == null) {
                LOGGER.error("onCardProvisioned fail: card not found in wallet db");
                return;
            }
            
            mpCard.saveWalletDataForCard(new CardWalletData(walletCard.getInstrumentId()));
            LOGGER.info("saveWalletDataForCard done");
            String maskedPanDigits = mpCard.getDisplayablePanDigits();
            int numberOfAvailableCredentials = mpCard.getNumberOfAvailableCredentials();
            CardTable.CardValues cardValues = new CardTable.CardValues(); 
            cardValues.addValueForDigitizedMaskedPAN(maskedPanDigits);
            cardValues.addValueForCardStatus(WalletCardStatus.Active);
            // The column name "MC_numberOfPaymentLeft" is written here and in onCardReplenished,
            // so both literals must stay identical.
            cardValues.addIntegerValue("MC_numberOfPaymentLeft", numberOfAvailableCredentials);

            this.databaseManager.getCardDao().updateCard(walletCard.getInstrumentId(), cardValues);
            MWalletEventManager.fireCardAdded(walletCard.getInstrumentId());
            LOGGER.debug("onCardProvisioned completed... card updated");
        }
        catch (Exception ex) {
            LOGGER.error("onCardProvisioned error {} {}", ex.getMessage(), ex);
        }
    }

	@Override
	protected void onCardReplenished(Card mpCard, int paymentsLeftToRefill) {
		LOGGER.debug("onCardReplenished {} - {}", mpCard, paymentsLeftToRefill);
		if (mpCard == null) {
            return;
        }
		try {
			WalletCard walletCard = getCardByTokenReference(mpCard.getCardId());
			if (walletCard == null) 
				return;
			
			CardTable.CardValues cardValues = new CardTable.CardValues();
			cardValues.addIntegerValue("MC_numberOfPaymentLeft", mpCard.getNumberOfAvailableCredentials());
			this.databaseManager.getCardDao().updateCard(walletCard.getInstrumentId(), cardValues);
			
			// The token-updated event is fired only after the row has been written, so listeners
			// read the new count.
			MWalletEventManager.fireCardTokenUpdated(walletCard.getInstrumentId());
		} 
		catch (Exception ex) {
			LOGGER.error("onCardReplenished error", ex.getMessage(), ex);
		}
	}

	@Override
	protected void onCardDeleted(String cardId) {
		LOGGER.debug("onCardDeleted cardId:{}", cardId);
        try {
        	WalletCard walletCard = getCardByTokenReference(cardId);
            if (walletCard == null) 
            	return;
            deleteLocalAndDigitalCard(walletCard.getInstrumentId(), walletCard);
        } 
        catch (Exception e) {
            LOGGER.error("onCardDeleted error {} {}", e.getMessage(), e);
        }
	}
	
	/**
	 * Each method asks SmartTaskSupport whether to run in the background. On that path the
	 * listener is wrapped in SmartCardOperationCallback before the handler runs, while the inline
	 * path passes the caller's listener unchanged.
	 */
	private class InternalSmartTaskSupport extends SmartTaskSupport {
		
		InternalSmartTaskSupport(boolean multithread) {
			super(multithread);
		}
		
		/**
		 * Decides where handleEnrollCardSuccess runs; the response and instrument id are captured
		 * as finals for the background runnable.
		 */
		public void smartEnrollCardSuccess(final DEMotifResponse deMotifResponse, final String instrumentId, final CardOperationListener cardListener) {
			if (shouldRunInBackground()) {
				scheduleInBackground(new Runnable() {
					@Override
					public void run() {
						handleEnrollCardSuccess(deMotifResponse, instrumentId, new SmartCardOperationCallback(cardListener));
					}
				});
			}
			else {
				handleEnrollCardSuccess(deMotifResponse, instrumentId, cardListener);
			}
		}
		
		public void smartUnenrollCardSuccess(final String instrumentId, final CardOperationListener cardListener) {
			if (shouldRunInBackground()) {
				scheduleInBackground(new Runnable() {
					@Override
					public void run() {
						handleUnenrollCardSuccess(instrumentId, new SmartCardOperationCallback(cardListener));
					}
				});
			}
			else {
				handleUnenrollCardSuccess(instrumentId, cardListener);
			}
		}
		
		/**
		 * The status, operation tag and error text are forwarded unchanged, so block and unblock
		 * share one scheduling path.
		 */
		public void smartChangeCardStatusSuccess(final WalletCard walletCard, final CardOperationListener cardListener, 
												final WalletCardStatus cardStatus, final CardOperation operation, final String errMsg) {
			if (shouldRunInBackground()) {
				scheduleInBackground(new Runnable() {
					@Override
					public void run() {
						handleChangeCardStatusSuccess(walletCard, new SmartCardOperationCallback(cardListener), 
													cardStatus, operation, errMsg);
					}
				});
			}
			else {
				handleChangeCardStatusSuccess(walletCard, cardListener, cardStatus, operation, errMsg);
			}
		}
		
	}


}
