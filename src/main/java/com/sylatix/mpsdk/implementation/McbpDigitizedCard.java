/*
 * Wraps one digitized card profile for contactless and DSRP payments. The constructor wires the
 * profile adapter, credentials manager, crypto processor and listeners into an MChipEngine,
 * leaving the engine null if the profile is rejected, which makes both payment paths report
 * unsupported. Contactless APDUs pass through sendCommand to the engine; DSRP goes through
 * processDsrpTransaction, which then runs close for possible replenishment and logs the
 * transaction. Single-use keys live in the database by card id and credential id with a status,
 * and one can be cached per instance via refresh and released via clearSingleUseKey under a lock
 * shared by every instance.
 */
package com.sylatix.mpsdk.implementation;

import android.os.HandlerThread;

import com.sylatix.mchipengine.MChipEngine;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;
import com.sylatix.mchipengine.walletinterface.walletexceptions.InvalidProfileException;
import com.sylatix.mchipengine.walletinterface.walletexceptions.TransactionDeclinedException;
import com.sylatix.mpsdk.componentinterface.CardAccountType;
import com.sylatix.mpsdk.componentinterface.CardCvmModel;
import com.sylatix.mpsdk.componentinterface.CardManager;
import com.sylatix.mpsdk.componentinterface.CardProductType;
import com.sylatix.mpsdk.componentinterface.CardUmdConfig;
import com.sylatix.mpsdk.componentinterface.CardholderValidator;
import com.sylatix.mpsdk.componentinterface.ContactlessPaymentData;
import com.sylatix.mpsdk.componentinterface.ContactlessPaymentNotSupportedException;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.DsrpOutputData;
import com.sylatix.mpsdk.componentinterface.DsrpTransactionContext;
import com.sylatix.mpsdk.componentinterface.DsrpTransactionOutcome;
import com.sylatix.mpsdk.componentinterface.PaymentContext;
import com.sylatix.mpsdk.componentinterface.ProfileVersion;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.componentinterface.database.McbpDataBase;
import com.sylatix.mpsdk.componentinterface.database.TransactionLog;
import com.sylatix.mpsdk.componentinterface.database.WalletData;
import com.sylatix.mpsdk.componentinterface.database.exception.InvalidInput;
import com.sylatix.mpsdk.componentinterface.database.state.CardState;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationManager;
import com.sylatix.mpsdk.interfaces.CdCvmStatusProvider;
import com.sylatix.mpsdk.interfaces.McbpV1ToMcbpV2ProfileMappingDefaults;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;
import com.sylatix.mpsdk.utils.TimeUtils;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * Card backed by an MCBP profile and an MChip engine.
 */
class McbpDigitizedCard implements McbpCard {

    /**
     * Key for every database call this card makes, so credentials, logs, state and wallet data are
     * all scoped to it.
     */
    private final String cardId;

    private final RemoteCommunicationManager remoteCommunicationManager;

    private final TransactionEventListener eventListener;

    private final DigitizedCard digitizedCard;

    private final CardManager cardManager;

    private final McbpDataBase database;

    /**
     * When true, setPin and changePin throw IllegalStateException instead of calling the remote
     * manager.
     */
    private final boolean walletPinMode;

    /**
     * Stays null when the MChipEngine constructor rejects the profile; isEngineReady, and through
     * it the contactless and DSRP support checks, test this before any engine call.
     */
    private MChipEngine engine = null;

    private final McbpV1ToMcbpV2ProfileMappingDefaults profileMappingDefaults;

    private LogUtils logger = LogUtils.getInstance("SDK | " + McbpDigitizedCard.class.getName());

    /**
     * Held per card instance, so a cached key is never shared between cards.
     */
    private SingleUseKey cachedKey = null;

    /**
     * Static, so one monitor is shared by all instances: cache access and key status updates on
     * different cards wait on each other. Java monitors are reentrant, which lets code already
     * holding it call getSingleUseKey.
     */
    private static final Object lock = new Object();

    McbpDigitizedCard(String cardId, CardManager cardManager, McbpDataBase database,
            DigitizedCard card,
            TransactionCrypto crypto, RemoteCommunicationManager remoteCommunicationManager,
            boolean walletPinMode, TransactionEventListener eventListener,
            CdCvmStatusProvider cdCvmStatusProvider, WalletAdviceManager walletAdviceManager,
            WalletConsentManager walletConsentManager,List<DolEntry> cdolEntries, List<DolEntry> pdolEntries,
            PinDataProvider pinDataProvider,
            McbpV1ToMcbpV2ProfileMappingDefaults profileMappingDefaults,
            AccessibilityPolicies accessibilityPolicies, boolean pciMode) {
        this.cardId = cardId;
        // digitizedCard must be set before buildCdolEntries and buildPdolEntries run below,
        // because both read the profile version through getVersion.
        this.digitizedCard = card;
        this.database = database;
        this.cardManager = cardManager;
        this.remoteCommunicationManager = remoteCommunicationManager;
        this.walletPinMode = walletPinMode;
        this.eventListener = eventListener;
        this.profileMappingDefaults = profileMappingDefaults;

        TransactionCredentialsManager credentialsManager = new TransactionCredentialsManager(this, crypto, pinDataProvider, accessibilityPolicies);
        WalletProfileAdapter walletProfileAdapter = new WalletProfileAdapter(card, this.profileMappingDefaults, pciMode);

        // Without contactless data there are no ICC private key components, and the crypto
        // processor receives null.
        LocalDekEncryptedData localDekEmvEncryptedData = card.getContactlessPaymentData() != null
                ? card.getContactlessPaymentData().getIccPrivateKeyCrtComponents() : null;
        McbpCryptoProcessor cryptoProcessor = new McbpCryptoProcessor(crypto, credentialsManager, localDekEmvEncryptedData);

        ContactlessTransactionListenerImpl contactlessTransactionListener = new ContactlessTransactionListenerImpl(this, eventListener);

        try {
            // The CDOL and PDOL lists are built before the engine exists; a non-V2 profile gets
            // default entries merged in.
            engine = new MChipEngine(walletProfileAdapter,
                    cryptoProcessor,
                    credentialsManager,
                    walletConsentManager,
                    new CdCvmManagerAdapter(cdCvmStatusProvider, this),
                    contactlessTransactionListener,
                    walletAdviceManager,
                    buildCdolEntries(cdolEntries),
                    buildPdolEntries(pdolEntries));
        } catch (InvalidProfileException e) {
            // A rejected profile is not rethrown: the card object still exists but reports
            // contactless and DSRP as unsupported.
            engine = null;
        }
    }

    /**
     * Builds the outcome for early returns and failures; its output data is always null, so only
     * the result code carries information.
     */
    private DsrpTransactionOutcome buildDsrpOutcome(final DsrpTransactionOutcome.Result result) {
        DsrpTransactionOutcome outcome = new DsrpTransactionOutcome() {
            @Override
            public DsrpOutputData getDsrpOutputData() {
                return null;
            }

            @Override
            public Result getResult() {
                return result;
            }
        };
        return outcome;
    }

    /**
     * Build the ordered list of pdol entries, adding the default entries where not included.
     * For a V2 profile the original entries are returned unmodified.
     * @param pdolEntries - may be null for V2.
     * @return the list of pdol entries.
     */
    private List<DolEntry> buildPdolEntries(List<DolEntry> pdolEntries) {
        // V2 returns the caller's list as is, null included.
        if (this.getVersion() == ProfileVersion.V2) {
            return pdolEntries;
        }

        // Defaults come first, then the profile's entries.
        List<DolEntry> entries = new ArrayList<>();

        // Default TTQ entry
        entries.add(new DolEntry(ByteArray.of("9F33").getBytes(), (byte) 3));

        // Example: received [A, 9F33/3] drops the equal default and yields [A, 9F33/3]; received
        // [A] alone yields [9F33/3, A]. Equality is as DolEntry defines it. With null or empty
        // input only the default remains.
        if (pdolEntries != null && !pdolEntries.isEmpty()) {
            // Remove from default list any tags that are included in the received pdol entries
            Iterator<DolEntry> entryIt = entries.iterator();
            while(entryIt.hasNext())  {
                DolEntry nextEntry = entryIt.next();
                if (pdolEntries.contains(nextEntry)) {
                    entryIt.remove();
                }
            }
            // Append the values received in the profile
            entries.addAll(pdolEntries);
        }
        return entries;
    }

    /**
     * Build the ordered list of cdol entries, adding the default entries where not included.
     * For a V2 profile the original entries are returned unmodified.
     * @param cdolEntries - may be null for V2.
     * @return the list of cdol entries.
     */
    private List<DolEntry> buildCdolEntries(List<DolEntry> cdolEntries) {
        if (this.getVersion() == ProfileVersion.V2) {
            return cdolEntries;
        }

        List<DolEntry> entries = new ArrayList<>();

        // Two default tags of 8 and 1 bytes, kept ahead of the profile's entries unless the
        // profile lists an equal entry.
        entries.add(new DolEntry(ByteArray.of("9F1D").getBytes(), (byte) 8));
        entries.add(new DolEntry(ByteArray.of("9F7E").getBytes(), (byte) 1));

        // Same merge as buildPdolEntries: received [9F7E/1, X] removes that default and yields
        // [9F1D/8, 9F7E/1, X].
        if (cdolEntries != null && !cdolEntries.isEmpty()) {
            // Remove from default list any tags that are included in the received cdol entries
            Iterator<DolEntry> entryIt = entries.iterator();
            while(entryIt.hasNext())  {
                DolEntry nextEntry = entryIt.next();
                if (cdolEntries.contains(nextEntry)) {
                    entryIt.remove();
                }
            }
            // Append the values received in the profile
            entries.addAll(cdolEntries);
        }
        return entries;
    }

    /**
     * Engine presence is the only readiness test; no other state is checked.
     */
    private boolean isEngineReady() {
        return engine != null;
    }

    @Override
    public SingleUseKey getSingleUseKey() {
        // Returns this card's cached key when one is set. Otherwise it
        // parses the first UNUSED_ACTIVE credential, or returns null if there is none, and does
        // not fill the cache itself.
        synchronized (lock) {
            // A cached key set by refresh is returned without consulting the database, even if its
            // stored status has changed since.
            if (cachedKey != null) {
                return cachedKey;
            }

            // The database decides which matching credential counts as first.
            String transactionCredentialId = database.getFirstTransactionCredentialIdForCardIdWithStatus(getCardId(),
                    SingleUseKeyStatus.Status.UNUSED_ACTIVE.getValue());

            if (transactionCredentialId == null) {
                return null;
            }

            byte[] transactionCredential = database.getTransactionCredentialForCardId(getCardId(), transactionCredentialId);

            // Parsing runs under the lock, so markSingleUseKeyStatus cannot interleave with this
            // read.
            SingleUseKey key = SingleUseKeyParser.parse(transactionCredential);
            return key;
        }
    }

    @Override
    public void markSingleUseKeyStatus(int atc, SingleUseKeyStatus.Status status) {
        // Credentials are addressed by ATC, not by credential id; the timestamp is taken before
        // waiting on the lock.
        String timestamp = TimeUtils.getFormattedDate(new Date(System.currentTimeMillis()));
        synchronized (lock) {
            database.updateTransactionCredentialStatusForCardId(getCardId(), atc, status.getValue(), timestamp);
        }
    }

    @Override
    public void storeTransactionLog(TransactionLog transactionLog) throws InvalidInput {
        // A log for another card is rejected before anything is written, so one card's history
        // cannot hold another card's entries.
        if (!this.getCardId().equals(transactionLog.getCardId())) {
            throw new InvalidInput("Card Id does not match Card Id of TransactionLog");
        }

        // Transaction id bytes become the hex log id; the save time is stored as epoch
        // milliseconds in decimal, unlike the formatted dates used for credentials.
        ByteArray logId = ByteArray.of(transactionLog.getTransactionId());
        String ts = Long.toString(System.currentTimeMillis());
        database.saveTransactionLogForCardId(getCardId(),
                logId != null ? logId.toHexString() : null,
                "2.0",
                ts,
                TransactionLogImpl.serialize(transactionLog));
    }

    @Override
    public byte[] sendCommand(byte[] apdu) throws
            ContactlessPaymentNotSupportedException {
        // State is read from the database on every call, so a card whose state changes stops
        // answering at the next APDU. The listener is told of the abort before the exception is
        // thrown.
        if (getCardState() != CardState.ACTIVATED) {
            ContactlessPaymentNotSupportedException abortException = new ContactlessPaymentNotSupportedException("Card not active");
            eventListener.onContactlessPaymentAborted(this, AbortReason.CARD_ERROR, abortException);
            throw abortException;
        }

        // This check also ensures engine is non-null before processApdu below.
        if (!isContactlessSupported()) {
            ContactlessPaymentNotSupportedException abortException = new ContactlessPaymentNotSupportedException("Card not active");
            eventListener.onContactlessPaymentAborted(this, AbortReason.CARD_ERROR, abortException);
            throw abortException;
        }

        // The engine's response bytes go back to the caller for the terminal.
        byte[] response = engine.processApdu(apdu);
        return response;
    }

    @Override
    public void close() {
        // lets see if we should request for credentials
        if (cardManager.getCredentialsReplenishmentPolicy().shouldRequestNewCredentials(this)) {
            this.replenishCredentials();
        }
    }

    @Override
    public void refresh() {
        // Each call starts a new thread and the cache fill happens asynchronously, so
        // getSingleUseKey keeps reading the database until that thread has run.
        new KeyPrefetchThread().start();
    }

    private class KeyPrefetchThread extends HandlerThread {
        KeyPrefetchThread() {
            super(KeyPrefetchThread.class.getSimpleName(), 10);
        }

        @Override
        public void onLooperPrepared() {
            // If a key is already cached it is kept, since getSingleUseKey returns it unchanged.
            // quitSafely then ends the looper, so the thread exits after this single task.
            Thread.yield();
            synchronized (lock) {
                cachedKey = getSingleUseKey();
            }
            this.quitSafely();
        }
    }


    @Override
    public String changePin(PinDataProvider pinDataProvider) {
        // Wallet level PIN mode blocks a card PIN change; otherwise the request goes to the remote
        // manager with this card's id and its returned string is passed back.
        if (walletPinMode) {
            throw new IllegalStateException("Cannot change card pin whilst in Wallet Level Pin Mode");
        }
        return remoteCommunicationManager.requestChangePin(getCardId(), pinDataProvider);
    }

    @Override
    public void clearSingleUseKey() {
        synchronized (lock) {
            if (cachedKey != null) {
                // Clears this card's cached key.
                cachedKey.wipe();   // Wipe the key before losing reference to it.
            }
            // Setting null after wiping makes the next getSingleUseKey read the database again.
            cachedKey = null;
        }
    }

    @Override
    public void deleteTransactionCredentials() {
        String cardId = this.getCardId();
        SingleUseKeyStatus.Status status;
        SingleUseKey key;
        // Every credential is read, but only UNUSED_ACTIVE ones are parsed and changed; others
        // keep their status. Each update is addressed by the parsed key's ATC with its own
        // timestamp. An empty list does nothing.
        List<String> transactionCredentialIds = database.getTransactionCredentialIdsForCardId(cardId);

        // set all UNUSED_ACTIVE to UNUSED_DISCARDED
        for (String transactionCredentialId : transactionCredentialIds) {
            status = SingleUseKeyStatus.Status.fromValue(database.getTransactionCredentialStatusForCardId(cardId, transactionCredentialId));
            byte[] transactionCredential = database.getTransactionCredentialForCardId(cardId, transactionCredentialId);
            if (status == SingleUseKeyStatus.Status.UNUSED_ACTIVE) {
                key = SingleUseKeyParser.parse(transactionCredential);
                String timeStamp = TimeUtils.getFormattedDate(new Date(System.currentTimeMillis()));
                database.updateTransactionCredentialStatusForCardId(cardId, key.getAtc(), SingleUseKeyStatus.Status.UNUSED_DISCARDED.getValue(), timeStamp);
            }
        }
    }

    @Override
    public CardAccountType getAccountType() {
        CardAccountType cardAccountType;

        // Only V1 uses the mapping defaults; any other version takes the account type from the
        // profile's wallet data.
        if (digitizedCard.getVersion() == ProfileVersion.V1) {
            switch (profileMappingDefaults.getAccountType()) {
                case CREDIT:
                    cardAccountType = CardAccountType.CREDIT;
                    break;
                case DEBIT:
                    cardAccountType = CardAccountType.DEBIT;
                    break;
                default:
                // Mapped account types other than CREDIT and DEBIT become UNKNOWN.
                cardAccountType = CardAccountType.UNKNOWN;
            }
        } else {
            cardAccountType = digitizedCard.getWalletData().getAccountType();
        }
        return cardAccountType;
    }

    @Override
    public String getCardId() {
        return cardId;
    }

    @Override
    public CardState getCardState() {
        // No caching: each call reads the stored state value.
        CardState cardState = CardState.fromValue(database.getCardStateByCardId(getCardId()));
        return cardState;
    }

    @Override
    public CardholderValidator getCardholderValidator() {
        CardholderValidator cardholderValidator = digitizedCard.getWalletData().getCardholderValidator();
        return cardholderValidator;
    }

    @Override
    public CardCvmModel getCdCvmModel(PaymentContext paymentContext) {
        CardCvmModel cardCvmModel;

        // Implicit in v1 is that CVM always applies.
        if (digitizedCard.getVersion() == ProfileVersion.V1) {
            cardCvmModel = CardCvmModel.CDCVM_ALWAYS;
        } else if (paymentContext == PaymentContext.CONTACTLESS && isContactlessSupported()) {
            cardCvmModel = digitizedCard.getContactlessPaymentData().getCvmModel();
        } else if (paymentContext == PaymentContext.DSRP && isDsrpSupported()) {
            cardCvmModel = digitizedCard.getDsrpData().getCvmModel();
        } else {
            cardCvmModel = CardCvmModel.UNKNOWN;
        }
        return cardCvmModel;
    }

    @Override
    public int getCvmResetTimeout() {
        return digitizedCard.getWalletData().getCvmResetTimeout();
    }

    @Override
    public String getDigitizedCardId() {
        // The digitized card id bytes are rendered as hex, the form getDisplayablePanDigits passes
        // on to Utils.
        ByteArray byteArray = ByteArray.of(digitizedCard.getDigitizedCardId());
        return byteArray.toHexString();
    }

    @Override
    public String getDisplayablePanDigits() {
        // last 4 digits of devicePAN
        String devicePan = Utils.retrieveDevicePanFromDigitizedCardId(this.getDigitizedCardId());
        // The device PAN must have at least four characters, otherwise substring throws
        // StringIndexOutOfBoundsException.
        return devicePan.substring(devicePan.length() - 4);
    }

    @Override
    public int getDualTapResetTimeout() {
        return digitizedCard.getWalletData().getDualTapResetTimeout();
    }

    @Override
    public CardUmdConfig getHostUmdConfig(PaymentContext paymentContext) {
        CardUmdConfig hostUmdConfig;

        // V1 profiles are always treated as validated
        if (digitizedCard.getVersion() == ProfileVersion.V1) {
            hostUmdConfig = CardUmdConfig.ALWAYS_VALIDATED;
        } else if (paymentContext == PaymentContext.CONTACTLESS && isContactlessSupported()) {
            hostUmdConfig = digitizedCard.getContactlessPaymentData().getUmdGeneration();
        } else if (paymentContext == PaymentContext.DSRP && isDsrpSupported()) {
            hostUmdConfig = digitizedCard.getDsrpData().getUmdGeneration();
        } else {
            hostUmdConfig = CardUmdConfig.UNKNOWN;
        }
        return hostUmdConfig;
    }

    @Override
    public int getNumberOfAvailableCredentials() {
        int count = 0;
        SingleUseKeyStatus.Status status;
        // One status query per credential id, and an empty list yields 0. Only UNUSED_ACTIVE
        // counts, the same status getSingleUseKey picks from.
        List<String> transactionCredentialIds = database.getTransactionCredentialIdsForCardId(getCardId());

        for (String transactionCredentialId: transactionCredentialIds) {
            status = SingleUseKeyStatus.Status.fromValue(database.getTransactionCredentialStatusForCardId(getCardId(), transactionCredentialId));
            if (status == SingleUseKeyStatus.Status.UNUSED_ACTIVE) {
                count++;
            }
        }
        return count;
    }

    @Override
    public CardProductType getProductType() {
        CardProductType cardProductType;

        // V1 profiles take the product type from the mapping defaults
        if (digitizedCard.getVersion() == ProfileVersion.V1) {
            switch (profileMappingDefaults.getProductType()) {
                case CREDIT:
                    cardProductType = CardProductType.CREDIT;
                    break;
                case COMMERCIAL:
                    cardProductType = CardProductType.COMMERCIAL;
                    break;
                case DEBIT:
                    cardProductType = CardProductType.DEBIT;
                    break;
                case PREPAID:
                    cardProductType = CardProductType.PREPAID;
                    break;
                // Any other mapped product type becomes UNKNOWN.
                default:
                    cardProductType = CardProductType.UNKNOWN;
            }
        } else {
            cardProductType = digitizedCard.getWalletData().getProductType();
        }
        return cardProductType;
    }

    @Override
    public Iterator<String> getSupportedAids() {
        List<String> aids = new ArrayList<>();
        String hexAid;
        // Without contactless data the iterator is empty; otherwise the primary AID comes first
        // and the alternate, if present, second, so there are at most two entries.
        if (digitizedCard.getContactlessPaymentData() == null) {
            return aids.iterator();
        }

        ContactlessPaymentData contactlessPaymentData = digitizedCard.getContactlessPaymentData();

        hexAid = ByteArray.of(contactlessPaymentData.getAid()).toHexString();
        aids.add(hexAid);

        if (contactlessPaymentData.getAlternateContactlessPaymentData() != null) {
            hexAid = ByteArray.of(contactlessPaymentData.getAlternateContactlessPaymentData().getAid()).toHexString();
            aids.add(hexAid);
        }

        return aids.iterator();
    }

    @Override
    public Iterator<TransactionLog> getTransactionLog() {
        List<TransactionLog> transactionLogList = new ArrayList<>();
        // Logs come back in the order the database returns their ids, each fetched and
        // deserialised with its own query.
        List<Integer> transactionLogIds = database.getTransactionLogIdsForCardId(getCardId());
        for (int transactionLogId : transactionLogIds) {
            byte[] serialisedTransactionLog = database.getTransactionLogByIdForCardId(getCardId(), transactionLogId);
            transactionLogList.add(TransactionLogImpl.fromValue(serialisedTransactionLog));
        }
        return transactionLogList.iterator();
    }

    @Override
    public ProfileVersion getVersion() {
        ProfileVersion version = digitizedCard.getVersion();

        return version;
    }

    @Override
    public WalletData getWalletDataForCard() {
        WalletData walletData = database.getWalletDataForCardId(getCardId());

        return walletData;
    }

    @Override
    public boolean isContactlessSupported() {
        // Both the engine and contactless data must be present; isDsrpSupported applies the same
        // rule to DSRP data.
        return isEngineReady() && digitizedCard.getContactlessPaymentData() != null;
    }

    @Override
    public boolean isDsrpSupported() {
        return isEngineReady() && digitizedCard.getDsrpData() != null;
    }

    @Override
    public boolean isOnDeviceCvmSupported() {
        if (!isContactlessSupported())
            return false;
        // Checks bit 0x02 of the two bytes at offset 4 of the GPO response
        byte[] app = digitizedCard.getContactlessPaymentData().getGpoResponse();
        byte[] ttq = new byte[2];
        // The GPO response must hold at least six bytes, or arraycopy throws.
        System.arraycopy(app, 4, ttq, 0, 2);
        return (ttq[0] & 0x02) == 0x02;
    }

    @Override
    public DsrpTransactionOutcome processDsrpTransaction(DsrpTransactionContext dsrpTransactionContext) {
        DsrpTransactionOutcome.Result result;
        DsrpTransactionOutcome outcome;
        com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpOutputData data;

        // State is checked before profile support, so an inactive card without DSRP reports
        // ERROR_WRONG_STATE.
        if (this.getCardState() != CardState.ACTIVATED) {
            result = DsrpTransactionOutcome.Result.ERROR_WRONG_STATE;
            return buildDsrpOutcome(result);
        } else if (!this.isDsrpSupported()) {
            result = DsrpTransactionOutcome.Result.ERROR_INCOMPATIBLE_PROFILE;
            return buildDsrpOutcome(result);
        }

        MPSdkDsrpInputData dsrpInputData = new MPSdkDsrpInputData(dsrpTransactionContext);

        try {
            // After the engine succeeds, close may request replenishment, then the outcome is
            // built and the transaction logged. An exception from close or storeTransactionLog
            // reaches the final catch and becomes INTERNAL_ERROR, even though the engine already
            // returned data.
            data = engine.processDsrp(dsrpInputData);
            this.close();
            result = DsrpTransactionOutcome.Result.OK;

            outcome = new DsrpOutcomeImpl(this, result, data);

            // Logs the transaction for the history.
            TransactionLog transactionLog = new TransactionLogImpl(this.getCardId(), dsrpInputData, data.getTransactionId());
            this.storeTransactionLog(transactionLog);

            return outcome;
        } catch (IllegalArgumentException illegalArgumentException) {
            return buildDsrpOutcome(DsrpTransactionOutcome.Result.ERROR_INVALID_INPUT);
        } catch (TransactionDeclinedException transactionDeclinedException) {
            return buildDsrpOutcome(DsrpTransactionOutcome.Result.DECLINED);
        } catch (InvalidProfileException invalidProfileException) {
            return buildDsrpOutcome(DsrpTransactionOutcome.Result.ERROR_INCOMPATIBLE_PROFILE);
        } catch (Exception exception) {
            return buildDsrpOutcome(DsrpTransactionOutcome.Result.INTERNAL_ERROR);
        }
    }

    @Override
    public String replenishCredentials() {
        // Every credential, whatever its status, is reported, so the remote side sees the full
        // set.
        List<String> transactionCredentialIds = database.getTransactionCredentialIdsForCardId(getCardId());
        List<SingleUseKeyStatus> keyStatuses = new ArrayList<>();

        for (String transactionCredentialId : transactionCredentialIds) {
            byte[] transactionCredential = database.getTransactionCredentialForCardId(getCardId(), transactionCredentialId);
            final String timestamp = database.getTransactionCredentialTimeStampForCardId(getCardId(), transactionCredentialId);
            final SingleUseKey key = SingleUseKeyParser.parse(transactionCredential);
            keyStatuses.add(new SingleUseKeyStatus() {
                @Override
                public String getStatus() {
                    // Status is read from the database on each call, not when the list is built,
                    // so it reflects any update made before the remote manager reads it.
                    int status = database.getTransactionCredentialStatusForCardId(McbpDigitizedCard.this.getCardId(), transactionCredentialId);
                    return SingleUseKeyStatus.Status.fromValue(status).toString();
                }

                @Override
                public int getAtc() {
                    return key.getAtc();
                }

                @Override
                public String getTimestamp() {
                    // Example: an UNUSED_ACTIVE key, or one with no stored timestamp, reports the
                    // current time; a key with any other status reports its stored timestamp. This
                    // calls getStatus, which queries the database again.
                    if (this.getStatus().equals(SingleUseKeyStatus.Status.UNUSED_ACTIVE.toString()) || timestamp == null) {
                        // new creds so use the current time
                        return TimeUtils.getFormattedDate(new Date(System.currentTimeMillis()));
                    } else {
                        // used credentials. Use timestamp from db
                        return timestamp;
                    }
                }
            });
        }
        // The list is copied into a pre-sized array for requestReplenish, whose returned string is
        // passed back to the caller.
        SingleUseKeyStatus[] statuses = new SingleUseKeyStatus[keyStatuses.size()];
        return remoteCommunicationManager.requestReplenish(this.getCardId(),
                keyStatuses.toArray(statuses));
    }

    @Override
    public void saveWalletDataForCard(WalletData walletData) {
        // Wallet data is stored by card id; getWalletDataForCard reads it back by the same card
        // id.
        database.saveWalletDataForCardId(getCardId(), walletData);
    }

    @Override
    public String setPin(PinDataProvider pinDataProvider) {
        if (walletPinMode) {
            throw new IllegalStateException("Cannot set card pin whilst in Wallet Level Pin Mode");
        }
        return remoteCommunicationManager.requestSetPin(getCardId(), pinDataProvider);
    }

    @Override
    public void stopContactlessTransaction() {
        // Without an engine there is nothing to stop, yet the listener is still notified.
        if (isEngineReady()) {
            engine.stopContactlessTransaction();
        }
        eventListener.onTransactionStopped();
    }
}
