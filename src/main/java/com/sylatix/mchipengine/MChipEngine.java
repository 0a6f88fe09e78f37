/*
 * Serves as the wallet-facing entry point for card emulation. It checks the callbacks and profile
 * at construction, then runs either a contactless session, fed one APDU at a time through
 * processApdu, or a one-shot DSRP request through processDsrp. Both paths ask the StrategyFactory
 * for a TransactionEngine while the engine is IDLE and keep it in mCurrentTransactionEngine. A
 * contactless session stays BUSY until a TransactionEventListener callback, an abort or a stop
 * returns it to IDLE. Completion, abort and incident events reach the wallet listener on newly
 * started threads. An authentication timer, reset on every APDU, can end a session in which the
 * wallet took no action.
 */
package com.sylatix.mchipengine;

import com.sylatix.mchipengine.apduprocessing.ErrorResponses;
import com.sylatix.mchipengine.apduprocessing.commands.GenerateAcCommand;
import com.sylatix.mchipengine.apduprocessing.commands.GetDataCommand;
import com.sylatix.mchipengine.apduprocessing.commands.ReadRecordCommand;
import com.sylatix.mchipengine.apduprocessing.commands.ReadRecordHandler;
import com.sylatix.mchipengine.apduprocessing.commands.SelectCommandHandler;
import com.sylatix.mchipengine.profile.ProfileConfig;
import com.sylatix.mchipengine.exceptions.DeclinedTransactionException;
import com.sylatix.mchipengine.exceptions.EngineErrorCode;
import com.sylatix.mchipengine.exceptions.EngineInitializationException;
import com.sylatix.mchipengine.exceptions.ErrorCodeException;
import com.sylatix.mchipengine.exceptions.MChipEngineException;
import com.sylatix.mchipengine.exception.ParseException2;
import com.sylatix.mchipengine.transaction.CallbackSet;
import com.sylatix.mchipengine.transaction.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.transaction.context.DsrpTransactionEngine;
import com.sylatix.mchipengine.transactiondata.ContactlessLogData;
import com.sylatix.mchipengine.transactiondata.DsrpInputDataImpl;
import com.sylatix.mchipengine.transactiondata.TapContext;
import com.sylatix.mchipengine.dsrpoutput.BetweenApduProcessor;
import com.sylatix.mchipengine.dsrpoutput.DsrpOutputGenerator;
import com.sylatix.mchipengine.dsrpoutput.StrategyFactory;
import com.sylatix.mchipengine.dsrpoutput.TransactionEngine;
import com.sylatix.mchipengine.utils.AuthenticationTimer;
import com.sylatix.mchipengine.utils.ByteConversion;
import com.sylatix.mchipengine.utils.DebugLog;
import com.sylatix.mchipengine.utils.DefaultContactlessListener;
import com.sylatix.mchipengine.utils.DefaultTransactionCredentialsManager;
import com.sylatix.mchipengine.utils.DefaultWalletAdviceManager;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipDate;
import com.sylatix.mchipengine.utils.MChipLogger;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.McbpCrypto2D;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.TransactionCredentialsManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletCdCvmManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletContactlessTransactionListener;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AbortReason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpInputData;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpOutputData;
import com.sylatix.mchipengine.walletinterface.walletexceptions.InvalidProfileException;
import com.sylatix.mchipengine.walletinterface.walletexceptions.TransactionDeclinedException;
import com.sylatix.mchipengine.walletinterface.walletprofile.MChipEngineProfile;

import java.util.List;

/**
 * This is the main class of MChip SDK, it provides all necessary methods to process the Contactless transaction through a Wallet.
 */

@SuppressWarnings("PMD.TooManyFields")
public class MChipEngine implements TransactionEventListener {

    /**
     * Integer constants for mState; this class only ever assigns IDLE or BUSY to it.
     */
    public static final class State {
        /**
         * State : IDLE
         */
        public static final int IDLE = 1;
        /**
         * State : BUSY
         */
        public static final int BUSY = 2;

        public static final int MAX_STATE = 3;

        private static final int[] VALUES = {IDLE, BUSY, MAX_STATE};

        protected State() {
            super();
        }
    }

    /**
     * Starts IDLE; processApdu moves it to BUSY when it creates a contactless transaction engine,
     * and onTransactionComplete puts it back to IDLE.
     */
    private int mState = State.IDLE;
    /**
     * The transaction engine of the transaction in progress, or null between transactions;
     * processApdu or processDsrp sets it, and onTransactionComplete or the end of processDsrp
     * clears it.
     */
    private TransactionEngine mCurrentTransactionEngine;
    /**
     * Each engine builds its own timer, and its timeout callback reaches this engine instance.
     */
    private AuthenticationTimer mWaitingForAuthenticationTimer;
    private MChipLogger mChipLogger = DebugLog.getLogger();
    /**
     * A DefaultContactlessListener replaces a null argument, so the event threads below can call
     * it without a null check.
     */
    private WalletContactlessTransactionListener mWalletTransactionListener;
    /**
     * Builds the TYPE_ONE engines used for contactless APDUs and the TYPE_TWO engines used for
     * DSRP.
     */
    private StrategyFactory mTransactionEngineFactory;
    /**
     * Copied from the profile settings at construction and checked first by processApdu, which
     * rejects every APDU when it is false.
     */
    private boolean mIsContactlessSupported;
    /**
     * Copied from the profile settings and checked first by processDsrp.
     */
    private boolean mIsDsrpSupported;

    /**
     * Constructs the instance of MChipEngine
     *
     * @param profile                  MChipEngineProfile for the Card.
     * @param crypto                   mCrypto to be used by MChipEngine.
     * @param credentialsManager       the wallet implementation of transactionCredentialsManager.
     * @param consentManager           the wallet implementation for consentManager.
     * @param cdCvmManager             the wallet implementation for cdCvmManager.
     * @param mWalletTransactionListener the wallet implementation of contactlessTransactionListener
     * @param walletAdviceManager      the wallet implementation for walletAdviceManager.
     * @throws InvalidProfileException the exception which gets thrown by MChipEngine while initializing a profile.
     */
    public MChipEngine(final MChipEngineProfile profile, final McbpCrypto2D crypto,
                       final TransactionCredentialsManager credentialsManager, final WalletConsentManager consentManager,
                       final WalletCdCvmManager cdCvmManager, final WalletContactlessTransactionListener mWalletTransactionListener,
                       final WalletAdviceManager walletAdviceManager, final List<DolEntry> cdol1Entries,
                       final List<DolEntry> cdol2Entries)
            throws InvalidProfileException {

        // Assigned before the try block; the null check inside replaces a missing listener with a
        // default.
        this.mWalletTransactionListener = mWalletTransactionListener;

        // Any MChipEngineException raised in this block, including the
        // EngineInitializationException checks below, is passed to throwIfInvalidProfile in the
        // catch block, which declares InvalidProfileException.
        try {
            // Missing optional callbacks are replaced by default implementations
            TransactionCredentialsManager transactionCredentialsManager = credentialsManager;
            WalletAdviceManager adviceManager = walletAdviceManager;
            // The credentials manager, the advice manager and the listener are optional and get
            // default implementations when null.
            if (transactionCredentialsManager == null) {
                transactionCredentialsManager = new DefaultTransactionCredentialsManager();
            }
            if (adviceManager == null) {
                adviceManager = new DefaultWalletAdviceManager();
            }

            if (this.mWalletTransactionListener == null) {
                this.mWalletTransactionListener = new DefaultContactlessListener();
            }
            // Profile, crypto, consent manager and CDCVM manager are required; a null one ends
            // initialisation with EngineInitializationException before any engine state is built.
            if (profile == null) {
                throw new EngineInitializationException(EngineErrorCode.ERROR_NULL_PROFILE_SUPPLIED);
            }
            if (crypto == null) {
                throw new EngineInitializationException(EngineErrorCode.ERROR_NULL_DATA_SUPPLIED);
            }
            if (consentManager == null) {
                throw new EngineInitializationException(EngineErrorCode.ERROR_NULL_DATA_SUPPLIED);
            }
            if (cdCvmManager == null) {
                throw new EngineInitializationException(EngineErrorCode.ERROR_NULL_DATA_SUPPLIED);
            }

            // ProfileConfig combines the profile with the CDOL1 and CDOL2 entry lists; its
            // settings decide which of the two transaction paths this engine allows.
            ProfileConfig mProfileConfig = new ProfileConfig(profile, cdol1Entries, cdol2Entries);
            this.mIsContactlessSupported = mProfileConfig.settings.contactlessSupported;
            this.mIsDsrpSupported = mProfileConfig.settings.dsrpSupported;
            // The four wallet callbacks are bundled into one CallbackSet that is handed to the
            // factory.
            CallbackSet callbackSet = new CallbackSet(adviceManager, cdCvmManager, consentManager, transactionCredentialsManager);

            mState = State.IDLE;
            // The factory receives this engine as its TransactionEventListener, which is the route
            // by which onTransactionProcessingFinished and onNotReceivedApduWithinTimeLimit can
            // reach this class.
            mTransactionEngineFactory = new StrategyFactory(crypto, callbackSet, mProfileConfig, this);
            initCommandHandlers();

            // Always null in a newly constructed instance, so exactly one timer is built per
            // engine.
            if (mWaitingForAuthenticationTimer == null) {
                // 300000 ms is five minutes; the timer is built with a step of 1000 ms.
                final int FIVE_MINUTES = 300000;
                final long STEP = 1000L;
                mWaitingForAuthenticationTimer = new AuthenticationTimer("AuthenticationTimer", FIVE_MINUTES, STEP, //NOSONAR
                        new AuthenticationTimer.TimeoutListener() {
                            @Override
                            public void onTimeout() {
                                // The callback enters a synchronized method, so a timeout is
                                // serialised with processApdu, processDsrp and
                                // stopContactlessTransaction on this instance.
                                onWaitingForAuthenticationTimedOut();
                            }
                        });
            }

        } catch (MChipEngineException e) {
            e.getMessage();
            e.throwIfInvalidProfile();
        }
    }

    /**
     * Creates the command handlers for processing the APDU Commands
     */
    private void initCommandHandlers() {
        // The created handlers are not stored in this class, so any effect they have comes from
        // their constructors.
        new SelectCommandHandler();
        new GetDataCommand();
        new ReadRecordHandler();
        new ReadRecordCommand();
        new GenerateAcCommand();
    }


    /**
     * It does the following
     * 1. Set the state to idle.
     * 2. Release the resource on TransactionEngine and reset mCurrentTransactionEngine to null.
     * 3. If log data is given, generate a new thread to handle the CONTACTLESS_TRANSACTION_COMPLETED event
     */
    @SuppressWarnings("PMD.AccessorMethodGeneration")
    private void onTransactionComplete(final ContactlessLogData logData) {
        // Returning to IDLE means the next processApdu or processDsrp call creates a fresh
        // transaction engine.
        mState = State.IDLE;

        // The null check lets this run again after the engine has been cleared, for example when a
        // timeout follows a stop, with only the state reset taking effect.
        if (mCurrentTransactionEngine != null) {
            mCurrentTransactionEngine.release();
        }
        mCurrentTransactionEngine = null;
        // Abort paths pass null, so only real completions reach onContactlessTransactionCompleted.
        if (logData != null) {
            onTransactionCompleteAsync(logData);
        }

    }

    /**
     * Generate a new thread to handle the CONTACTLESS_TRANSACTION_COMPLETED event
     * @param logData the summary of Contactless Transaction.
     */
    @SuppressWarnings("PMD.AccessorMethodGeneration")
    private void onTransactionCompleteAsync(final ContactlessLogData logData) {
        // Each event gets its own thread, so wallet listener code never runs while this engine's
        // lock is held. Because separate threads carry the events, their order of delivery to the
        // wallet is not fixed.
        Thread myThread;
        myThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mWalletTransactionListener.onContactlessTransactionCompleted(logData);
            }
        });
        myThread.start();
    }

    /**
     * Generate a new thread to handle the CONTACTLESS_TRANSACTION_ERROR event
     * @param abortReason the abort reason during Contactless Transaction
     * @param exception   the contactless exception during Contactless Transaction
     */
    @SuppressWarnings("PMD.AccessorMethodGeneration")
    private void onTransactionErrorAsync(final AbortReason abortReason, final Exception exception) {
        Thread myThread;
        myThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mWalletTransactionListener.onContactlessTransactionAbort(abortReason, exception);
            }
        });
        myThread.start();
    }

    /**
     * Generate a new thread to handle the CONTACTLESS_TRANSACTION_INCIDENT event
     * @param exception the contactless exception during Contactless Transaction
     */
    @SuppressWarnings("PMD.AccessorMethodGeneration")
    private void onTransactionIncidentAsync(final Exception exception) {
        Thread myThread;
        myThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mWalletTransactionListener.onContactlessTransactionIncident(exception);
            }
        });
        myThread.start();
    }

    /**
     * The method to handle the actions - needed for TimeOut event
     */
    @SuppressWarnings("PMD.AccessorMethodGeneration")
    private synchronized void onWaitingForAuthenticationTimedOut() {
        // Ends the session first, then reports CARD_ERROR with TRANSACTION_STOPPED_BY_WALLET to
        // the listener.
        onTransactionComplete(null);
        onTransactionErrorAsync(AbortReason.CARD_ERROR, new ErrorCodeException(EngineErrorCode.TRANSACTION_STOPPED_BY_WALLET));
    }

    /**
     * Method to handle the action -needed by no apdu received event
     */
    @Override
    @SuppressWarnings("PMD.AccessorMethodGeneration")
    public synchronized void onNotReceivedApduWithinTimeLimit() {
        // Reached through TransactionEventListener; handled like the authentication timeout but
        // reported as TERMINAL_ERROR with TERMINAL_INACTIVITY_TIMEOUT.
        onTransactionComplete(null);
        onTransactionErrorAsync(AbortReason.TERMINAL_ERROR, new ErrorCodeException(EngineErrorCode.TERMINAL_INACTIVITY_TIMEOUT));
    }


    /**
     * Starts waiting for authentication when a wallet action is required, otherwise resets the timer,
     * and completes the transaction.
     * @param transactionData the summary of Contactless Transaction.
     */
    @Override
    public void onTransactionProcessingFinished(final ContactlessLogData transactionData) {

        // transactionData is dereferenced here, so it must not be null. WALLET_ACTION_REQUIRED
        // starts the five-minute wait, and any other outcome resets the countdown. Unlike the
        // other entry points, this method is not synchronized.
        if (transactionData.getTransactionOutcome() == TransactionOutcome.WALLET_ACTION_REQUIRED) {
            mWaitingForAuthenticationTimer.startAuthenticationWait();
        } else {
            mWaitingForAuthenticationTimer.resetTimer();
        }
        // Passing non-null log data makes onTransactionComplete also send the completion event to
        // the wallet on a separate thread.
        onTransactionComplete(transactionData);
    }

    /**
     * Processing APDU command received from the wallet
     * @param input the apdu to be processed
     * @return the response apdu
     */
    public synchronized byte[] processApdu(final byte[] input) {
        try {
            // The resulting ErrorCodeException takes the abort path in the catch block, and the
            // terminal still gets an error response.
            if (!mIsContactlessSupported) {
                throw new ErrorCodeException(EngineErrorCode.ERROR_PROFILE_DOES_NOT_SUPPORT_CONTACTLESS_TRANSACTIONS);
            }
            // reset the authentication wait timer
            mWaitingForAuthenticationTimer.resetTimer();

            // On the first APDU of a session, a TYPE_ONE engine is created and initialized, the
            // state becomes BUSY, and that same APDU is passed to it. Later APDUs arrive in BUSY
            // and go straight to the stored engine.
            if (mState == State.IDLE) {
                mCurrentTransactionEngine = mTransactionEngineFactory.createProcessor(StrategyFactory.StrategyType.TYPE_ONE);
                mCurrentTransactionEngine.initialize();
                mState = State.BUSY;
                // The TYPE_ONE engine must implement BetweenApduProcessor, or this cast throws
                // ClassCastException, which the catch below does not handle.
                BetweenApduProcessor caller = (BetweenApduProcessor) mCurrentTransactionEngine;
                return caller.processApdu(input);
            } else if (mState == State.BUSY) {
                BetweenApduProcessor caller = (BetweenApduProcessor) mCurrentTransactionEngine;
                return caller.processApdu(input);
            } else {
                throw new ErrorCodeException(EngineErrorCode.CONTACTLESS_TRANSACTION_NOT_POSSIBLE_BECAUSE_TRANSACTION_MANAGER_IS_BUSY);
            }
        } catch (MChipEngineException e) {

            // An ErrorCodeException ends the session, releasing the engine and returning to IDLE,
            // and reports an abort with the exception's own reason. Any other MChipEngineException
            // is reported as an incident, and the session and state stay as they were.
            if (e instanceof ErrorCodeException) {
                // report abort event
                onTransactionComplete(null);
                onTransactionErrorAsync(e.getAbortReason(), e);
            } else {
                // report incident event
                onTransactionIncidentAsync(e);
            }
            e.getMessage();
            // In both cases the terminal receives the status response that ErrorResponses maps
            // from the error code, not an exception.
            return ErrorResponses.forStatus(e.getErrorCode()).data.getBytes();
        }
    }

    @SuppressWarnings("PMD.CollapsibleIfStatements")
    public synchronized DsrpOutputData processDsrp(final DsrpInputData dsrpData)
            throws TransactionDeclinedException, InvalidProfileException {

        try {
            // This DeclinedTransactionException reaches the wallet as TransactionDeclinedException
            // through throwIfDeclined in the catch block.
            if (!this.mIsDsrpSupported) {
                throw new DeclinedTransactionException(EngineErrorCode.ERROR_PROFILE_DOES_NOT_SUPPORT_DSRP_TRANSACTIONS);
            }
            // DSRP runs only while no contactless session is BUSY. It never sets BUSY itself,
            // because the whole request completes within this call.
            if (mState == State.IDLE) {

                // TYPE_TWO yields the DSRP strategy; its DsrpTransactionEngine receives the input
                // fields copied below.
                mCurrentTransactionEngine = mTransactionEngineFactory.createProcessor(StrategyFactory.StrategyType.TYPE_TWO);

                DsrpTransactionEngine dsrpCurrentTransactionEngine =
                        (DsrpTransactionEngine) mCurrentTransactionEngine.getDsrpTransactionEngine();

                try {
                // These conversions serve only as checks, so their results are discarded. Any
                // ParseException2 they raise for the amount, currency code, date, transaction type
                // or unpredictable number becomes IllegalArgumentException. The country code is
                // optional and is checked only when present.
                MChipByteArray.of(dsrpData.getAmount());

                if (dsrpData.getCountryCode() != null) {
                    MChipByteArray.of(dsrpData.getCountryCode());
                }
                dsrpData.getCryptogramType();

                MChipByteArray.of(dsrpData.getCurrencyCode());

                new MChipDate(dsrpData.getTransactionDate());
                MChipByteArray.of(dsrpData.getTransactionType());
                MChipByteArray.of(dsrpData.getUnpredictableNumber());

                    // ByteConversion.validate adds further checks on the currency code and on the
                    // byte forms of the unpredictable number and the amount.
                    ByteConversion.validate(dsrpData.getCurrencyCode());
                    ByteConversion.validate(MChipByteArray.of(dsrpData.getUnpredictableNumber()).getBytes());
                    ByteConversion.validate(MChipByteArray.of(dsrpData.getAmount()).getBytes());
                    new MChipDate(dsrpData.getTransactionDate());
                } catch (ParseException2 pe) {
                    // IllegalArgumentException is not an MChipEngineException, so it skips the
                    // first catch block and is rethrown unchanged by the second.
                    throw new IllegalArgumentException(pe.getMessage());
                }

                // The wallet's input is copied field by field into a new DsrpInputDataImpl before
                // initialize is called.
                dsrpCurrentTransactionEngine.inputData = new DsrpInputDataImpl();
                dsrpCurrentTransactionEngine.inputData.amount = dsrpData.getAmount();
                dsrpCurrentTransactionEngine.inputData.currencyCode = dsrpData.getCurrencyCode();
                dsrpCurrentTransactionEngine.inputData.transactionType = dsrpData.getTransactionType();

                dsrpCurrentTransactionEngine.inputData.unpredictableNumber = dsrpData.getUnpredictableNumber();
                dsrpCurrentTransactionEngine.inputData.transactionDate = dsrpData.getTransactionDate();
                dsrpCurrentTransactionEngine.inputData.countryCode = dsrpData.getCountryCode();
                dsrpCurrentTransactionEngine.inputData.cryptogramType = dsrpData.getCryptogramType();
                DsrpInputDataImpl testDsrpInputData = dsrpCurrentTransactionEngine.inputData;
                // A false result from initialize is reported to the caller as an
                // IllegalArgumentException with no message.
                boolean status = mCurrentTransactionEngine.initialize();
                if (!status) {
                    throw new IllegalArgumentException();
                }
                // The TYPE_TWO engine must also implement DsrpOutputGenerator. Its buildOutputData
                // result is returned to the wallet, and the engine reference is cleared because no
                // session continues.
                DsrpOutputGenerator sample = (DsrpOutputGenerator) mCurrentTransactionEngine;
                DsrpOutputData dsrpOutputData = sample.buildOutputData();
                mCurrentTransactionEngine = null;
                return dsrpOutputData;


            } else {
                throw new DeclinedTransactionException(
                        EngineErrorCode.DSRP_NOT_POSSIBLE_BECAUSE_TRANSACTION_MANAGER_IS_BUSY);
            }
        } catch (MChipEngineException e) {

            // The engine reference is dropped. throwIfDeclined can raise the declared
            // TransactionDeclinedException, and if it returns instead, the caller gets null rather
            // than output data.
            mCurrentTransactionEngine = null;
            e.getMessage();
            e.throwIfDeclined();
            return null;

        } catch (Exception ex) {
            // Every other exception, such as the IllegalArgumentException from the input checks,
            // is rethrown unchanged.
            ex.getMessage();
            throw ex;
        }
    }

    /**
     * Package-private. The tap context is stored by a static call on
     * ContactlessTransactionContext, so it is not held in this engine instance.
     */
    void setPreviousTapContext(final TapContext tapContext) {
        // TapContext is stored in ContactlessTransactionContext
        ContactlessTransactionContext.setSharedInstance(tapContext);
    }

    /**
     * stopContactlessTransaction - Tell MChipEngine to stop the transaction.
     */
    public synchronized void stopContactlessTransaction() {
        // While BUSY, a stop ends the session, reports WALLET_CANCEL_REQUEST to the listener and
        // resets the authentication countdown.
        if (mState == State.BUSY) {
            onTransactionComplete(null);
            onTransactionErrorAsync(AbortReason.WALLET_CANCEL_REQUEST, new ErrorCodeException(EngineErrorCode.TRANSACTION_STOPPED_BY_WALLET));
            mWaitingForAuthenticationTimer.resetTimer();
        } else if (mState == State.IDLE) {
            // While IDLE there is no session to abort, so the shared tap context is cleared and no
            // event is sent; onTransactionComplete(null) here only resets state.
            ContactlessTransactionContext.clearSharedInstance();
            onTransactionComplete(null);
            mWaitingForAuthenticationTimer.resetTimer();
        }
    }
}
