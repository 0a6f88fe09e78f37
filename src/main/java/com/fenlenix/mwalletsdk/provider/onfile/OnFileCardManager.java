/*
 * Sends card-on-file requests to the server and mirrors each result in the local card table. Each
 * operation reads the stored wallet and gets a device token from the wallet's encrypted enforcing
 * key. It then calls INetworkManager with an anonymous INetworkListener. The local card row is
 * inserted, deleted or given a new status only inside that listener's onSuccess, so the database
 * changes only after the server accepts the request. Failures go to the caller's listener through
 * onOperationFail, tagged with the matching CardOperation. They can come from before the request,
 * from the server or from the local write.
 */
package com.fenlenix.mwalletsdk.provider.onfile;

import com.fenlenix.de.motifconnector.nativekit.DEMotifRequest;
import com.fenlenix.de.motifconnector.nativekit.DEMotifResponse;
import com.fenlenix.de.motifconnector.nativekit.error.IDEError;
import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.database.DatabaseManager;
import com.fenlenix.mwalletsdk.database.error.WalletDatabaseException;
import com.fenlenix.mwalletsdk.database.tables.CardTable;
import com.fenlenix.mwalletsdk.errors.WalletErrorBuilder;
import com.fenlenix.mwalletsdk.errors.WalletNotFoundException;
import com.fenlenix.mwalletsdk.listeners.CardOperationListener;
import com.fenlenix.mwalletsdk.model.CardOperation;
import com.fenlenix.mwalletsdk.model.card.CardUtils;
import com.fenlenix.mwalletsdk.model.card.WalletCard;
import com.fenlenix.mwalletsdk.model.card.WalletCardStatus;
import com.fenlenix.mwalletsdk.model.wallet.Wallet;
import com.fenlenix.mwalletsdk.network.INetworkListener;
import com.fenlenix.mwalletsdk.network.INetworkManager;
import com.fenlenix.mwalletsdk.plugin.CardManager;
import com.fenlenix.mwalletsdk.security.DeviceTokenProvider;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class OnFileCardManager implements CardManager {

  /**
   * Key in the server response header whose JSON object describes the enrolled card;
   * getCardByResponse reads it.
   */
  private static final String INSTRUMENT_TAG = "instrument";
  private static final Logger LOGGER = DELoggerFactory.getLogger(OnFileCardManager.class);
  /**
   * Every operation uses all three collaborators: the network manager for the server call, the
   * database manager for the wallet lookup and card rows, and the token provider for the device
   * token sent with each request.
   */
  private final INetworkManager networkManager;
  private final DatabaseManager databaseManager;
  private final DeviceTokenProvider deviceTokenProvider;

  public OnFileCardManager(INetworkManager networkManager, DatabaseManager databaseManager, DeviceTokenProvider deviceTokenProvider) {
    this.networkManager = networkManager;
    this.databaseManager = databaseManager;
    this.deviceTokenProvider = deviceTokenProvider;
  }


  /*
    Operations
   */

  @Override
  public void enrollCard(final WalletCard card, final CardOperationListener listener) {
    // Enrolls using the card's instrument id and original scheme by delegating to the string
    // overload.
    enrollCard(card.getInstrumentId(), card.getOriginalScheme(), listener);
  }

  @Override
  public void enrollCard(String originalCardIdentifier, final String originalCardScheme, final CardOperationListener listener) {
    try {
      LOGGER.debug("start enroll {}", originalCardIdentifier);
      // If the wallet lookup fails, the catch at the end of the method reports an Enroll failure,
      // and no network request is sent.
      Wallet wallet = getWallet();
      final String instrumentId = originalCardIdentifier;
      // The device token is computed before the request is sent, once per call.
      networkManager.digitizeCardOnFile(wallet.getMotifWalletId(),
              deviceTokenProvider.getDeviceToken(wallet.getEncryptedEnforcingKey()),
              instrumentId,
          new INetworkListener() {
            @Override
            public void onSuccess(DEMotifResponse response, DEMotifRequest request) {
              try {
                LOGGER.debug("enroll card on server done");
                // Builds the card to store from the server's response header rather than from the
                // caller's inputs. A missing or malformed "instrument" object throws
                // JSONException, which is reported as an Enroll failure with nothing inserted.
                WalletCard walletCard = getCardByResponse(response.getHeader());
                CardTable.CardValues values = CardTable.CardValues.createDefault(walletCard);
                // If this insert throws, the server has already enrolled the card but the listener
                // still receives an Enroll failure.
                databaseManager.getCardDao().insertCard(values,false);
                listener.onOperationDone();
              } catch (JSONException | WalletDatabaseException e) {
                LOGGER.error("Exception in enrollCard.onSuccess {}", e.getMessage(), e);
                listener.onOperationFail(CardOperation.Enroll, WalletErrorBuilder.fromException(e));
              }
            }

            @Override
            public void onError(IDEError error) {
              LOGGER.error("enrollCard.onError {}", error);
              // Server errors are converted with fromIDEError, while local exceptions go through
              // fromException.
              listener.onOperationFail(CardOperation.Enroll, WalletErrorBuilder.fromIDEError(error));
            }
          });
    } catch (WalletDatabaseException | WalletNotFoundException e) {
      // Covers failures that happen before the request: a missing wallet or a failed wallet query.
      listener.onOperationFail(CardOperation.Enroll, WalletErrorBuilder.fromException(e));
    }
  }

  private WalletCard getCardByResponse(JSONObject headerDict) throws JSONException {
    // org.json's getJSONObject throws JSONException rather than returning null when the key is
    // absent or its value is not an object.
    JSONObject dictValue = headerDict.getJSONObject(INSTRUMENT_TAG);
    WalletCard walletCard = CardUtils.fromJSON(dictValue);
    return walletCard;
  }


  @Override
  public void unEnrollCard(final WalletCard card, final CardOperationListener listener) {
    try {
      Wallet wallet = getWallet();
      // Kept final so the listener can delete the same local row whose id was sent to the server.
      final String instrumentId = card.getInstrumentId();

      networkManager.deleteCardOnFile(wallet.getMotifWalletId(), deviceTokenProvider.getDeviceToken(wallet.getEncryptedEnforcingKey()), instrumentId,
          new INetworkListener() {
            @Override
            public void onSuccess(DEMotifResponse response, DEMotifRequest request) {
              LOGGER.info("unEnrollCard on server done");
              try {
                // The row is removed only after the server confirms the deletion. A database
                // failure here is still reported as a Delete failure.
                databaseManager.getCardDao().deleteCardById(instrumentId);
                listener.onOperationDone();
              } catch (WalletDatabaseException e) {
                LOGGER.error("Exception in enrollCard.onSuccess {}", e.getMessage(), e);
                listener.onOperationFail(CardOperation.Delete, WalletErrorBuilder.fromException(e));
              }
            }

            @Override
            public void onError(IDEError error) {
              LOGGER.error("unEnrollCard.onError {}", error);
              listener.onOperationFail(CardOperation.Delete, WalletErrorBuilder.fromIDEError(error));
            }
          });
    } catch (WalletDatabaseException | WalletNotFoundException e) {
      // Reports wallet lookup failures as Delete failures without contacting the server.
      listener.onOperationFail(CardOperation.Delete, WalletErrorBuilder.fromException(e));
    }
  }

  @Override
  public void blockCard(final WalletCard card, final CardOperationListener listener) {
    try {
      Wallet wallet = getWallet();
      final String instrumentId = card.getInstrumentId();

      networkManager.suspendCardOnFile(wallet.getMotifWalletId(), deviceTokenProvider.getDeviceToken(wallet.getEncryptedEnforcingKey()), instrumentId, new INetworkListener() {
        @Override
        public void onSuccess(DEMotifResponse response, DEMotifRequest request) {
          LOGGER.info("blockCard on server done");
          try {
            // A successful server suspend is recorded locally as the Blocked status.
            databaseManager.getCardDao().updateCardStatus(instrumentId, WalletCardStatus.Blocked);
            listener.onOperationDone();
          } catch (WalletDatabaseException e) {
            LOGGER.error("Exception in blockCard.onSuccess {}", e.getMessage(), e);
            listener.onOperationFail(CardOperation.Block, WalletErrorBuilder.fromException(e));
          }
        }

        @Override
        public void onError(IDEError error) {
          LOGGER.error("blockCard.onError {}", error);
          listener.onOperationFail(CardOperation.Block, WalletErrorBuilder.fromIDEError(error));
        }
      });
    } catch (WalletDatabaseException | WalletNotFoundException e) {
      // Reports wallet lookup failures as Block failures without contacting the server.
      listener.onOperationFail(CardOperation.Block, WalletErrorBuilder.fromException(e));
    }
  }

  @Override
  public void unblockCard(final WalletCard card, final CardOperationListener listener) {
    try {
      Wallet wallet = getWallet();
      final String instrumentId = card.getInstrumentId();

      networkManager.resumeCardOnFile(wallet.getMotifWalletId(), deviceTokenProvider.getDeviceToken(wallet.getEncryptedEnforcingKey()), instrumentId, new INetworkListener() {
        @Override
        public void onSuccess(DEMotifResponse response, DEMotifRequest request) {
          LOGGER.info("unblockCard on server done");
          try {
            // A successful server resume is recorded locally as the Active status, the reverse of
            // blockCard.
            databaseManager.getCardDao().updateCardStatus(instrumentId, WalletCardStatus.Active);
            listener.onOperationDone();
          } catch (WalletDatabaseException e) {
            LOGGER.error("Exception in unblockCard.onSuccess {}", e.getMessage(), e);
            listener.onOperationFail(CardOperation.Unblock, WalletErrorBuilder.fromException(e));
          }
        }

        @Override
        public void onError(IDEError error) {
          LOGGER.error("unblockCard.onError {}", error);
          listener.onOperationFail(CardOperation.Unblock, WalletErrorBuilder.fromIDEError(error));
        }
      });
    } catch (WalletDatabaseException | WalletNotFoundException e) {
      // Reports wallet lookup failures as Unblock failures without contacting the server.
      listener.onOperationFail(CardOperation.Unblock, WalletErrorBuilder.fromException(e));
    }
  }

  /**
   * Takes no id and returns whatever wallet the DAO holds. Every operation works on that wallet,
   * and its exceptions are caught by each caller and turned into listener failures.
   */
  private Wallet getWallet() throws WalletDatabaseException, WalletNotFoundException {
    return databaseManager.getWalletDao().getWallet();
  }

  @Override
  public void setCardAsDefault(WalletCard card) {

  }

}
