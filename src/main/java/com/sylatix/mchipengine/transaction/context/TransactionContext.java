/*
 * Base for transaction contexts, gathering card data, wallet callbacks, crypto helpers and
 * configuration that other components read through public fields. Subclasses report their
 * credentials scope, and getTransactionRange uses it to classify a transaction. DSRP always gives
 * HIGH_VALUE; otherwise the decision comes from CVM results and terminal capabilities in the card
 * data, under one of two rule sets chosen by a flag.
 */
package com.sylatix.mchipengine.transaction.context;

import com.sylatix.mchipengine.TransactionEventListener2;
import com.sylatix.mchipengine.assessment.RuleSetBase;
import com.sylatix.mchipengine.cdcvm.CdCvmSession;
import com.sylatix.mchipengine.cryptogram.CryptogramBuilder;
import com.sylatix.mchipengine.data.DataElementRegistry;
import com.sylatix.mchipengine.tlv.CvmResults;
import com.sylatix.mchipengine.tlv.TerminalCapabilities;
import com.sylatix.mchipengine.data.errors.DataElementException;
import com.sylatix.mchipengine.exceptions.MChipEngineException;
import com.sylatix.mchipengine.info.AbstractInfoProvider;
import com.sylatix.mchipengine.profile.ProfileConfig;
import com.sylatix.mchipengine.transaction.CryptogramCalculator;
import com.sylatix.mchipengine.utils.DebugLog;
import com.sylatix.mchipengine.utils.MChipLogger;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.McbpCrypto2D;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.TransactionCredentialsManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletCdCvmManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionRange;

public abstract class TransactionContext {
    public DataElementRegistry cardData;
    public CdCvmSession riskManager;

    public AbstractInfoProvider callbackBridge;

    public WalletConsentManager consentManager;

    public WalletCdCvmManager cdCvmManager;

    public WalletAdviceManager adviceManager;

    public TransactionEventListener2 listener;

    public ProfileConfig cryptoSession;

    public RuleSetBase assessmentService;

    public CryptogramBuilder notifier;
    public McbpCrypto2D crypto;
    public CryptogramCalculator cryptogramCalculator;
    /**
     * When true, getTransactionRange uses the extended rules below instead of the default ones.
     */
    public boolean useExtendedRange = false;

    public TransactionCredentialsManager credentialsManager;
    protected MChipLogger logger = DebugLog.getLogger();

    /**
     * Fully qualified because it shares the simple name of this class.
     */
    public com.sylatix.mchipengine.data.TransactionContext config;

    public abstract CredentialsScope getCredentialsScope();

    public final TransactionRange getTransactionRange() throws MChipEngineException {
        // UNKNOWN is returned when the needed card data is missing or, under the extended rules,
        // when terminal capabilities are empty.
        TransactionRange transactionRange = TransactionRange.UNKNOWN;
        if (getCredentialsScope() == CredentialsScope.DSRP) {
            return TransactionRange.HIGH_VALUE;
        }
        if (!this.useExtendedRange) {
            CvmResults cvmResults;
            // Default rules: missing CVM results give UNKNOWN, and CVM results that do not require
            // a PIN give HIGH_VALUE.
            try {
                cvmResults = this.cardData.getCvmResults();
            } catch (DataElementException e) {
                return transactionRange;
            }
            // With a PIN required, missing, empty or restricted terminal capabilities give
            // LOW_VALUE; only present, non-empty, unrestricted capabilities reach HIGH_VALUE.
            if (cvmResults.requiresPin()) {
                TerminalCapabilities terminalCapabilities;
                try {
                    terminalCapabilities = this.cardData.getTerminalCapabilities();
                } catch (DataElementException e) {
                    return TransactionRange.LOW_VALUE;
                }
                if (!terminalCapabilities.isNonEmpty()) {
                    return TransactionRange.LOW_VALUE;
                }
                if (terminalCapabilities.isRestricted()) {
                    return TransactionRange.LOW_VALUE;
                }
            }
            return TransactionRange.HIGH_VALUE;
        }

        // CVM information decides first when present; terminal capabilities otherwise
        try {
            // Example: no CVM with a signature required gives HIGH_VALUE, and no CVM alone gives
            // LOW_VALUE. Missing CVM results fall through to the capability checks.
            if (this.cardData.getCvmResults().isNoCvm()) {
                if (this.cardData.getCvmResults().requiresSignature()) {
                    return TransactionRange.HIGH_VALUE;
                }
                return TransactionRange.LOW_VALUE;
            }
        } catch (DataElementException e) {
        }
        try {
            // Capabilities are read again for each check, and a DataElementException from any read
            // gives UNKNOWN.
            if (!this.cardData.getTerminalCapabilities().isNonEmpty()) {
                return transactionRange;
            }
            if (this.cardData.getTerminalCapabilities().isRestricted()) {
                return TransactionRange.LOW_VALUE;
            }
            return TransactionRange.HIGH_VALUE;
        } catch (DataElementException e) {
            return transactionRange;
        }
    }
}
