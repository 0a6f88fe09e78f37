/*
 * Manages the cards held in an MCBP database and handles the results of remote-management
 * requests. Public operations first consult a shared rollover flag, then either change card state
 * and transaction-credential status in the database or hand the request to the remote
 * communication manager. The remote-communication callbacks update the database first (discarding
 * credentials, wiping card data, saving profiles, swapping in replenished credentials) and only
 * then notify the card-manager event listener, so listeners observe the updated state. Card
 * objects are built on demand from stored profile bytes using one shared SessionContext that the
 * constructor fills and getCardById completes for each lookup.
 */
package com.sylatix.mpsdk.implementation;

import android.text.TextUtils;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;
import com.sylatix.mpsdk.card.profile.sdk.DigitizedCardJson;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.CardManager;
import com.sylatix.mpsdk.componentinterface.CredentialsReplenishmentPolicy;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.RolloverInProgressException;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.database.McbpDataBase;
import com.sylatix.mpsdk.componentinterface.database.TransactionCredentialInfo;
import com.sylatix.mpsdk.componentinterface.database.exception.returncodes.ErrorCode;
import com.sylatix.mpsdk.componentinterface.database.state.CardState;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationManager;
import com.sylatix.mpsdk.interfaces.CardManagerEventListener;
import com.sylatix.mpsdk.interfaces.CdCvmStatusProvider;
import com.sylatix.mpsdk.interfaces.McbpV1ToMcbpV2ProfileMappingDefaults;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;
import com.sylatix.mpsdk.utils.TimeUtils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Serves both as the card-management API for callers and as the listener for remote-communication
 * results, so one instance both starts remote requests and reacts to their outcomes.
 */
public class CardManagerImpl implements CardManager, RemoteCommunicationEventListener {

   private LogUtils logger = LogUtils.getInstance("SDK | " + CardManagerImpl.class.getName());

   /**
    * Receives every outcome this class forwards; each forwarding callback notifies it after any
    * database work for that outcome is done.
    */
   private final CardManagerEventListener eventListener;

   /**
    * Only read by getCredentialsReplenishmentPolicy; it is not final, although nothing in this
    * class reassigns it.
    */
   private CredentialsReplenishmentPolicy replenishmentPolicy;
   /**
    * A single context shared by every card this manager builds; getCardById overwrites its
    * digitizedCard and reference on each lookup, so those two fields hold whatever the most recent
    * lookup set.
    */
   private final SessionContext cardConfig;

   /**
    * Package-visible, like rolloverInProgress, so other classes in this package can reach it
    * directly.
    */
   final McbpDataBase dataBase;
   private final RemoteCommunicationManager remoteManager;
   /**
    * True selects wallet-level PIN handling: changeWalletPin, setWalletPin and
    * deleteAllTransactionCredentials throw IllegalStateException when it is false. The same value
    * is also passed to cards as paymentEnabled.
    */
   private final boolean walletPinMode;
   /**
    * Package-visible and never changed by this class; while it is true, every method that calls
    * checkNotInRollover throws instead of touching the database or the remote manager.
    */
   boolean rolloverInProgress = false;

   /**
    * Stores the collaborators and fills the shared SessionContext with everything except
    * digitizedCard and reference, which stay unset until getCardById assigns them.
    */
   public CardManagerImpl(final WalletConsentManager consentManager,
                          final TransactionCrypto transactionCrypto,
                          final McbpDataBase mcbpDataBase,
                          final WalletAdviceManager adviceManager,
                          final RemoteCommunicationManager remoteCommunicationManager,
                          final CardManagerEventListener cardManagerEventListener,
                          final TransactionEventListener transactionEventListener,
                          final boolean walletPinMode,
                          final CredentialsReplenishmentPolicy replenishmentPolicy,
                          final CdCvmStatusProvider cdCvmStatusProvider,
                          final List<DolEntry> secondaryDolEntries,
                          final List<DolEntry> dolEntries,
                          final PinDataProvider pinDataProvider,
                          final McbpV1ToMcbpV2ProfileMappingDefaults mappingDefaults,
                          final AccessibilityPolicies accessibilityPolicies,
                          final boolean isPinInputReadyRfu)
   {

      this.dataBase = mcbpDataBase;
      this.remoteManager = remoteCommunicationManager;
      this.eventListener = cardManagerEventListener;
      this.replenishmentPolicy = replenishmentPolicy;
      this.walletPinMode = walletPinMode;

      final SessionContext context = new SessionContext();

      context.cdCvmStatusProvider = cdCvmStatusProvider;
      // Cards built later receive this manager, so they can call back into it.
      context.cardManager = this;
      context.database = this.dataBase;
      context.remoteCommunicationManager = this.remoteManager;
      context.transactionCrypto = transactionCrypto;
      context.adviceManager = adviceManager;
      context.consentManager = consentManager;

      // the formatted values are built but not logged
      String.format("AccountType= %s", mappingDefaults.getAccountType());
      String.format("ProductType= %s", mappingDefaults.getProductType());
      String.format("UcafVersion= %s", mappingDefaults.getUcafVersion());
      String.format("isTransitSupported= %s", mappingDefaults.isTransitSupported());
      String.format("isUsAipMaskSupported= %s", mappingDefaults.isUsAipMaskSupported());

      context.profileMappingDefaults = mappingDefaults;
      context.secondaryDolEntries = secondaryDolEntries;
      context.dolEntries = dolEntries;
      context.eventListener = transactionEventListener;
      // Cards take their paymentEnabled flag from the wallet-PIN mode rather than from a separate
      // parameter.
      context.paymentEnabled = walletPinMode;
      context.pinDataProvider = pinDataProvider;

      context.accessibilityPolicies = accessibilityPolicies;
      // The isPinInputReadyRfu argument becomes the cards' pinEnabled flag.
      context.pinEnabled = isPinInputReadyRfu;

      this.cardConfig = context;
   }

   /**
    * Guard placed first in most public operations, so that while rollover is flagged they fail
    * before reading or writing anything.
    */
   private void checkNotInRollover() throws RolloverInProgressException {
      if (rolloverInProgress) {
         throw new RolloverInProgressException("Rollover in progress");
      }
   }

   // marks every unused active credential of the card as discarded
   private void discardUnusedCredentials(final String cardId) {
      // Fetches every credential ID of the card. The status is stored as an integer and mapped
      // back to the enum through fromValue.
      final List<String> txCreds = dataBase.getTransactionCredentialIdsForCardId(cardId);

      for (final String txCredId : txCreds) {

         final SingleUseKeyStatus.Status status = SingleUseKeyStatus.Status
               .fromValue(dataBase.getTransactionCredentialStatusForCardId(cardId,
                     txCredId));

         // The blob is read for every credential, but it is parsed only for the ones that get
         // discarded.
         final byte[] txcredBlob = dataBase
               .getTransactionCredentialForCardId(cardId, txCredId);

         // Only UNUSED_ACTIVE credentials change state; used or already discarded ones keep their
         // status and timestamp.
         if (status == SingleUseKeyStatus.Status.UNUSED_ACTIVE) {
            // Parsing is needed because the status update is keyed by the credential's ATC, not by
            // its ID.
            final SingleUseKey singleUseKey = SingleUseKeyParser.parse(txcredBlob);
            // The discard time is stored as the credential's new timestamp.
            final String formattedDate = TimeUtils.getFormattedDate(new Date(System.currentTimeMillis()));

            dataBase.updateTransactionCredentialStatusForCardId(cardId, singleUseKey.getAtc(),
                  SingleUseKeyStatus.Status.UNUSED_DISCARDED.getValue(), formattedDate);
         }
      }
   }

   /**
    * Applies the discard to every stored card; a null or empty card list returns at once with no
    * change.
    */
   private void discardAllCardCredentials() {
      final List<String> cardIds = dataBase.getAllCardIds();

      if (cardIds == null || cardIds.isEmpty()) {
         return;
      }
      for (final String id : cardIds) {
         discardUnusedCredentials(id);
      }
   }

   @Override
   public void activateCard(final Card card) throws RolloverInProgressException {
      String.format("cardId= %s", card.getCardId());

      checkNotInRollover();

      dataBase.saveCardStateByCardId(card.getCardId(), CardState.ACTIVATED.getValue());
   }

   @Override
   public String changeWalletPin(final PinDataProvider oldAndNewPinData) throws
         RolloverInProgressException {

      checkNotInRollover();

      if (!walletPinMode) {
         throw new IllegalStateException("Cannot change wallet pin whilst in Card Level Pin Mode");
      }

      return remoteManager.requestChangeWalletPin(oldAndNewPinData);
   }

   @Override
   public void deleteAllTransactionCredentials() throws RolloverInProgressException {

      if (!walletPinMode) {
         throw new IllegalStateException("Cannot delete all transactions whilst in Card Level Pin Mode");
      }
      discardAllCardCredentials();
   }

   @SuppressWarnings("CPD-START")
   @Override
   public String deleteCard(final Card card) throws RolloverInProgressException {
      checkNotInRollover();

      final String cardId = card.getCardId();
      final String sameCardId = card.getCardId();
      final List<String> txCredIds = dataBase.getTransactionCredentialIdsForCardId(sameCardId);
      // Array index i holds the status for txCredIds.get(i).
      final SingleUseKeyStatus[] statuses = new SingleUseKeyStatus[txCredIds.size()];

      for (int i = 0; i < txCredIds.size(); i++) {
         final String txCredId = txCredIds.get(i);
         final byte[] txCredBlob = dataBase.getTransactionCredentialForCardId(sameCardId, txCredId);
         final String timestamp = dataBase.getTransactionCredentialTimeStampForCardId(sameCardId, txCredId);
         // Only the ATC is taken from the parsed key; the blob itself is not kept in the status
         // object.
         final SingleUseKey key = SingleUseKeyParser.parse(txCredBlob);

         // Only the ATC and stored timestamp are captured when the object is built; the status is
         // read lazily.
         statuses[i] = new SingleUseKeyStatus() {

            @Override
            public int getAtc() {
               return key.getAtc();
            }

            @Override
            public String getStatus() {
               return SingleUseKeyStatus.Status.fromValue(
                     dataBase.getTransactionCredentialStatusForCardId(sameCardId, txCredId))
                     .toString();
            }

            @Override
            public String getTimestamp() {
               // An unused active credential, or one without a stored timestamp, reports the
               // current time at the moment of the call. For example, an UNUSED_ACTIVE credential
               // with a stored timestamp still returns "now".
               if (getStatus().equals(SingleUseKeyStatus.Status.UNUSED_ACTIVE.toString())
                     || timestamp == null) {

                  return TimeUtils.getFormattedDate(new Date(System.currentTimeMillis()));
               } else {
                  return timestamp;
               }
            }
         };
      }

      return remoteManager.requestDeleteCard(cardId, statuses);
   }

   @SuppressWarnings("CPD-END")

   @Override
   public List<Card> getAllCards() throws RolloverInProgressException {

      checkNotInRollover();

      final List<String> cardIds = dataBase.getAllCardIds();
      final List<Card> cards = new ArrayList<>();

      for (final String cardId: cardIds) {
         cards.add(getCardById(cardId));
      }

      return cards;
   }

   @Override
   public Card getCardById(final String cardId) throws RolloverInProgressException {
      checkNotInRollover();

      Card card = null;
      if (!TextUtils.isEmpty(cardId)) {
         byte[] cardProfile;
         try {
            cardProfile = dataBase.getCardProfileByCardId(cardId);
            if (cardProfile != null) {

               final DigitizedCardJson digitizedCardFactory = new DigitizedCardJson();

               // Parses the stored profile bytes into a card and writes the result into the shared
               // context before validating it.
               cardConfig.digitizedCard = digitizedCardFactory.getCard(cardProfile);
               cardConfig.reference = cardId;

               // secondaryDolEntries, dolEntries, pinDataProvider and accessibilityPolicies are
               // not part of this check, so they may reach the card as null.
               if (cardConfig.digitizedCard == null
                     || cardConfig.database == null
                     || cardConfig.transactionCrypto == null
                     || cardConfig.cardManager == null
                     || cardConfig.consentManager == null
                     || cardConfig.adviceManager == null
                     || cardConfig.reference == null
                     || cardConfig.cdCvmStatusProvider == null
                     || cardConfig.remoteCommunicationManager == null
                     || cardConfig.eventListener == null
                     || cardConfig.profileMappingDefaults == null) {
                  throw new IllegalArgumentException();
               } else {
                  // Each lookup builds a new card object; nothing is cached, so two calls for the
                  // same ID return distinct instances.
                  card = new McbpDigitizedCard(cardConfig.reference, cardConfig.cardManager,
                        cardConfig.database, cardConfig.digitizedCard, cardConfig.transactionCrypto,
                        cardConfig.remoteCommunicationManager, cardConfig.paymentEnabled,
                        cardConfig.eventListener, cardConfig.cdCvmStatusProvider,
                        cardConfig.adviceManager, cardConfig.consentManager, cardConfig.secondaryDolEntries,
                        cardConfig.dolEntries, cardConfig.pinDataProvider,
                        cardConfig.profileMappingDefaults, cardConfig.accessibilityPolicies,
                        cardConfig.pinEnabled);

               }
            }
         } catch (final GeneralSecurityException e) {
            // an unreadable profile yields no card
         }
      }
      return card;
   }

   @Override
   public CredentialsReplenishmentPolicy getCredentialsReplenishmentPolicy() {
      return replenishmentPolicy;
   }

   @Override
   public void onCardPinReset(final String cardId) {
      discardUnusedCredentials(cardId);
      eventListener.onCardMobilePinResetCompleted(cardId);
   }

   @Override
   public void onChangeCardMobilePinStarted(final String reference, final String cardId) {
      eventListener.onChangeCardMobilePinStarted(reference, cardId);
   }

   @Override
   public void onChangeCardPinFailed(final String reference, final int numberOfRemainingRetries,
                                     final String errorData, final String serviceId, final Exception exception) {
      eventListener.onCardPinChangeFailed(reference, numberOfRemainingRetries, errorData,
            serviceId, exception);
   }

   @Override
   public void onChangeCardPinSucceeded(final String reference) {
      discardUnusedCredentials(reference);
      eventListener.onCardPinChangeCompleted(reference);
   }

   @Override
   public void onChangeWalletMobilePinStarted(final String requestId) {
      eventListener.onChangeWalletMobilePinStarted(requestId);
   }

   @Override
   public void onChangeWalletPinFailed(final int numberOfRemainingRetries, final String errorData,
                                       final String methodName, final Exception exception) {
      eventListener.onWalletPinChangeFailed(numberOfRemainingRetries, errorData, methodName,
            exception);
   }

   @Override
   public void onChangeWalletPinSucceeded() {
      discardAllCardCredentials();
      eventListener.onWalletPinChangeCompleted();
   }

   @Override
   public void onDeleteCardFailed(final String reference, final String cardId, final String errorCode,
                                  final String errorMessage, final Exception e) {

      eventListener.onDeleteCardFailed(reference, errorCode, errorMessage, e);
   }

   @Override
   public void onDeleteCardSuccess(final String reference, final String cardId) {

      dataBase.wipeTransactionLogsForCardId(reference);
      dataBase.wipeTransactionCredentialsForCardId(reference);
      dataBase.wipeCardProfileAndRelatedData(reference);

      eventListener.onDeleteCardCompleted(reference);
   }

   @Override
   public void onProvisionFailure(final String reference, final String digitizedCardId,
                                  final String digitizedCardWithKeysBlob, final Exception e) {

      eventListener.onCardProvisionFailure(digitizedCardId, digitizedCardWithKeysBlob, e);
   }

   @Override
   public void onProvisionSucceeded(final DigitizedCard digitizedCard, final String cardId) {
      try {
         final DigitizedCardJson digitizedCardJson = new DigitizedCardJson();
         final byte[] content = digitizedCardJson.getContent(digitizedCard);

         dataBase.saveCardProfile(cardId, content, digitizedCard.getVersion().toString());

         eventListener.onCardProvisionCompleted(cardId);

      } catch (final GeneralSecurityException e) {

         eventListener.onCardProvisionFailure(cardId, null, e);
      }
   }

   @Override
   public void onReplenishFailed(final String requestId, final String cardId,
                                 final String errorDataID, final String serviceId, final Exception exception) {
      eventListener.onReplenishFailed(requestId, errorDataID, serviceId, exception);
   }

   @SuppressWarnings("CPD-START")
   @Override
   public void onReplenishSucceeded(final String reference, final String requestId,
                                    final List<SingleUseKey> keys) {
      final List<TransactionCredentialInfo> newTxCreds = new ArrayList<>();
      final List<String> used = new ArrayList<>();
      final List<String> txCreds = dataBase.getTransactionCredentialIdsForCardId(reference);

      for (final String tx: txCreds) {
         // Compares the stored integer status with the integer value of UNUSED_ACTIVE.
         if (dataBase.getTransactionCredentialStatusForCardId(reference, tx)
               != SingleUseKeyStatus.Status.UNUSED_ACTIVE.getValue()) {
            used.add(tx);
         }
      }

      if (null != keys) {
         for (final SingleUseKey key : keys) {
            // For ATC 26 the hex form is "1a".
            final String atcHex = Integer.toHexString(key.getAtc());
            final String pad = "0000";
            // Left-pads to four hex digits: for "1a", pad.substring(2) is "00", giving "001a". A
            // hex form longer than four characters (ATC above 0xFFFF, or a negative ATC) makes
            // substring throw.
            final String atc = pad.substring(atcHex.length()) + atcHex;
            final String protocolV1 = "000000";
            // The ID is the card reference, then the four-digit ATC, then the six-character
            // suffix; for reference "C1" and ATC 26 it is "C1001a000000".
            final String transactionCredentialId = reference + atc + protocolV1;
            // One timestamp is shared by the wrapper key and its database record.
            final String formattedDate = TimeUtils.getFormattedDate(new Date(System.currentTimeMillis()));

            // Wraps the received key: the ATC, IDN, status setter and all key material delegate to
            // it, while the ID, info, hash and timestamp are replaced with the values above, and
            // wipe does nothing.
            final SingleUseKey txCred = new SingleUseKey() {

               @Override
               public int getAtc() {
                  return key.getAtc();
               }

               @Override
               public String getId() {
                  return transactionCredentialId;
               }

               @Override
               public byte[] getIdn() {
                  return key.getIdn();
               }

               @Override
               public byte[] getInfo() {
                  return ByteArray.of("56").getBytes();
               }

               @Override
               public void setStatus(final int value) {
                  key.setStatus(value);
               }

               @Override
               public byte[] getSukRemotePaymentUmd() {
                  return key.getSukRemotePaymentUmd();
               }

               @Override
               public byte[] getSukContactlessUmd() {
                  return key.getSukContactlessUmd();
               }

               @Override
               public byte[] getHash() {
                  return ByteArray.of("0000").getBytes();
               }

               @Override
               public String getTimestamp() {
                  return formattedDate;
               }

               @Override
               public byte[] getSessionKeyRemotePaymentUmd() {
                  return key.getSessionKeyRemotePaymentUmd();
               }

               @Override
               public byte[] getSessionKeyRemotePaymentMd() {
                  return key.getSessionKeyRemotePaymentMd();
               }

               @Override
               public byte[] getSessionKeyContactlessUmd() {
                  return key.getSessionKeyContactlessUmd();
               }

               @Override
               public byte[] getSessionKeyContactlessMd() {
                  return key.getSessionKeyContactlessMd();
               }

               @Override
               public void wipe() {

               }
            };

            // Describes the new credential to the database; its status is always UNUSED_ACTIVE and
            // its card ID is the reference.
            newTxCreds.add(new TransactionCredentialInfo() {

               @Override
               public String getTransactionCredentialId() {
                  return transactionCredentialId;
               }

               @Override
               public String getTimeStamp() {
                  return formattedDate;
               }

               @Override
               public String getCardId() {
                  return reference;
               }

               @Override
               public int getTransactionCredentialStatus() {
                  return SingleUseKeyStatus.Status.UNUSED_ACTIVE.getValue();
               }

               @Override
               public int getAtc() {
                  return txCred.getAtc();
               }

               @Override
               public byte[] getSerializedTransactionCredential() {
                  // Serialization happens when the database asks for it and uses the wrapper, so
                  // the stored form carries the wrapper's ID, info, hash and timestamp.
                  return SingleUseKeyParser.serialize(txCred);
               }
            });
         }

         // The profile version is read once, after all records are built, and applies to the whole
         // batch.
         final String profileVersion = dataBase.getCardProfileVersionByCardId(reference);

         dataBase.wipeOldAndSaveNewTransactionCredentialsForCardId(reference,
               used, profileVersion, newTxCreds);

      }
      // The count is the number of keys received, not the number of credentials stored; it is 0
      // when keys is null.
      eventListener.onReplenishCompleted(reference, keys == null ? 0 : keys.size());
   }

   @Override
   public void onRequestSessionFailure(final String reference, final String serviceId,
                                       final Exception e) {

      eventListener.onRequestSessionFailed(reference, serviceId, e);
   }

   @Override
   public void onRequestSessionSuccess() {

      eventListener.onRequestSessionCompleted();
   }

   @Override
   public void onSetCardPinFailed(final String reference, final int numberOfRemainingRetry,
                                  final String errorData, final String serviceId, final Exception exception) {
      eventListener.onCardPinSetFailed(reference, numberOfRemainingRetry, errorData,
            serviceId, exception);
   }

   @Override
   public void onSetCardPinSucceeded(final String reference) {
      discardUnusedCredentials(reference);
      eventListener.onCardPinSetCompleted(reference);
   }

   @Override
   public void onSetWalletPinFailed(final int numberOfRemainingRetry, final String errorData,
                                    final String serviceId, final Exception exception) {
      eventListener.onSetWalletPinFailed(numberOfRemainingRetry, errorData, serviceId, exception);
   }

   @Override
   public void onSetWalletPinSucceeded() {
      discardAllCardCredentials();
      eventListener.onSetWalletPinCompleted();
   }

   @Override
   public void onSystemHealthCompleted() {
      eventListener.onSystemHealthCompleted();
   }

   @Override
   public void onSystemHealthFailure(final String reference, final String serviceId,
                                     final Exception exception) {
      eventListener.onSystemHealthFailure(reference, serviceId, exception);
   }

   @Override
   public void onTaskStatusReceived(final String taskStatus) {
      eventListener.onTaskStatusCompleted(taskStatus);
   }

   @Override
   public void onTaskStatusReceivedFailure(final String reference, final String serviceId,
                                           final Exception exception) {
      eventListener.onTaskStatusFailed(reference, serviceId, exception);
   }

   @Override
   public void onWalletPinReset() {

      discardAllCardCredentials();
      eventListener.onWalletMobilePinResetCompleted();
   }

   @Override
   public String setWalletPin(final PinDataProvider newPinAndConfirmPinData) throws
         RolloverInProgressException {

      checkNotInRollover();

      if (!walletPinMode) {
         throw new IllegalStateException("Cannot change wallet pin whilst in Card Level Pin Mode");
      }

      return remoteManager.requestSetWalletPin(newPinAndConfirmPinData);
   }

   @Override
   public void suspendCard(final Card card) throws RolloverInProgressException {
      String.format("cardId= %s", card.getCardId());

      checkNotInRollover();

      dataBase.saveCardStateByCardId(card.getCardId(), CardState.SUSPENDED.getValue());
   }
}
