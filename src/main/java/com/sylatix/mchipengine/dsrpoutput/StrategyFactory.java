/*
 * Creates a transaction engine for an integer strategy type and builds a fresh context for it.
 * TYPE_ONE pairs a contactless context, ContactlessRuleSet and EmvInfoProvider with a
 * BetweenApduProcessor; TYPE_TWO pairs a DsrpTransactionEngine context, StandardRuleSet and
 * DsrpInfoProvider with a DsrpOutputGenerator. After the switch, every context gets the factory's
 * crypto, listener, profile and callback managers, plus its own data registry and card session.
 * Those two are handed to a new CryptogramBuilder, so cryptogram input is read from the same
 * objects that the engine writes.
 */
package com.sylatix.mchipengine.dsrpoutput;

import com.sylatix.mchipengine.TransactionEventListener2;
import com.sylatix.mchipengine.assessment.ContactlessRuleSet;
import com.sylatix.mchipengine.assessment.StandardRuleSet;
import com.sylatix.mchipengine.cdcvm.CdCvmSession;
import com.sylatix.mchipengine.cryptogram.CryptogramBuilder;
import com.sylatix.mchipengine.data.DataElementRegistry;
import com.sylatix.mchipengine.info.DsrpInfoProvider;
import com.sylatix.mchipengine.info.EmvInfoProvider;
import com.sylatix.mchipengine.profile.ProfileConfig;
import com.sylatix.mchipengine.transaction.CallbackSet;
import com.sylatix.mchipengine.transaction.CryptogramCalculator;
import com.sylatix.mchipengine.transaction.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.transaction.context.DsrpTransactionEngine;
import com.sylatix.mchipengine.transaction.context.TransactionContext;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.McbpCrypto2D;

/**
 * Creates transaction engines together with their transaction contexts.
 */
public final class StrategyFactory {
    private McbpCrypto2D crypto;
    private CallbackSet settings;
    private ProfileConfig sessionData;
    private TransactionEventListener2 registry;

    /**
     * Instantiates a new strategy factory.
     *
     * @param crypto      the crypto
     * @param settings    the settings
     * @param sessionData the session data
     * @param registry    the listener
     */
    public StrategyFactory(McbpCrypto2D crypto, CallbackSet settings,
                           ProfileConfig sessionData, TransactionEventListener2 registry) {
        this.crypto = crypto;
        this.settings = settings;
        this.sessionData = sessionData;
        this.registry = registry;
    }

    /**
     * Creates a new Processor object.
     *
     * @param type the type
     * @return the transaction engine
     */
    public final TransactionEngine createProcessor(int type) {
        TransactionEngine transactionEngine = null;
        TransactionContext context = null;

        switch (type) {
            case StrategyType.TYPE_ONE:
                context = new ContactlessTransactionContext();
                context.assessmentService = new ContactlessRuleSet();
                context.callbackBridge = new EmvInfoProvider((ContactlessTransactionContext) context);
                transactionEngine = new BetweenApduProcessor(context);
                break;

            case StrategyType.TYPE_TWO:
                context = new DsrpTransactionEngine();
                context.assessmentService = new StandardRuleSet();
                context.callbackBridge = new DsrpInfoProvider(
                        (DsrpTransactionEngine) context);
                transactionEngine = new DsrpOutputGenerator(context);
                break;
            default:
                break;

        }
        // The wiring from here on is the same for both strategy types.
        context.listener = this.registry;
        context.cryptoSession = this.sessionData;
        context.credentialsManager = this.settings.credentialsManager;
        context.cardData = new DataElementRegistry();
        context.config = new com.sylatix.mchipengine.data.TransactionContext();
        // Each context gets its own CdCvmSession, which wraps the cdCvmManager shared through the
        // callback set.
        context.riskManager = new CdCvmSession(this.settings.cdCvmManager);
        context.consentManager = this.settings.consentManager;
        context.cdCvmManager = this.settings.cdCvmManager;
        context.adviceManager = this.settings.adviceManager;
        context.crypto = this.crypto;
        // Built after cardData and config are assigned, because the builder is given those same
        // two objects.
        context.notifier = new CryptogramBuilder(context.cardData, context.config);
        // The calculator's setting comes from the profile's shared data, so every engine created
        // by one factory uses the same setting.
        context.cryptogramCalculator = new CryptogramCalculator(this.sessionData.sharedData.calculatorSetting);

        return transactionEngine;
    }

    /**
     * Strategy types.
     */
    public static final class StrategyType {
        /**
         * Constant TYPE definition: TYPE_ONE.
         */
        public static final int TYPE_ONE = 1;

        /**
         * Constant TYPE definition: TYPE_TWO.
         */
        public static final int TYPE_TWO = 2;

        /**
         * Holds both constants in declaration order: TYPE_ONE, then TYPE_TWO.
         */
        private static final int[] VALUES = new int[]{TYPE_ONE, TYPE_TWO};

        /**
         * Returns all strategy types.
         *
         * @return a copy of the strategy types
         */
        public static int[] values() {
            // Returns a clone so that callers cannot change the shared VALUES array.
            return (int[]) VALUES.clone();
        }

        /**
         * Instantiates a new strategy type.
         */
        protected StrategyType() {
        }
    }
}
