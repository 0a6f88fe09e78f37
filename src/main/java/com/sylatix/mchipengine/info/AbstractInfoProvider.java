/*
 * Builds the terminal and transaction descriptions and the CD-CVM assessment that a wallet sees
 * for one transaction, by reading data elements from the shared TransactionContext registry.
 * getTerminalInformation and getTransactionInformation each read the registry, turn a
 * MissingElementException into an UNKNOWN or default value, and wrap the results in TerminalInfo
 * or TransactionInfo. Subclasses supply the conditions of use and the expected user action, and
 * getTransactionInformation folds those into its result. assessCdCvm turns wallet advice and the
 * context's CD-CVM and risk state into a CdCvmAssessment code, and keyTypeFor then picks the UMD
 * key from that code and the host configuration.
 */
package com.sylatix.mchipengine.info;

import com.sylatix.mchipengine.assessment.CdCvmAssessment;
import com.sylatix.mchipengine.data.DataElementRegistry;
import com.sylatix.mchipengine.data.errors.MissingElementException;
import com.sylatix.mchipengine.tlv.AmountAuthorised;
import com.sylatix.mchipengine.tlv.AmountOther;
import com.sylatix.mchipengine.tlv.CvmResults;
import com.sylatix.mchipengine.tlv.MerchantNameLocation;
import com.sylatix.mchipengine.tlv.MobileSupport;
import com.sylatix.mchipengine.tlv.TerminalRiskData;
import com.sylatix.mchipengine.tlv.TerminalType2;
import com.sylatix.mchipengine.tlv.TransactionCurrencyCode;
import com.sylatix.mchipengine.exceptions.MChipEngineException;
import com.sylatix.mchipengine.info.resolver.TransactionTypeResolver;
import com.sylatix.mchipengine.transaction.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.transaction.context.DsrpTransactionEngine;
import com.sylatix.mchipengine.transaction.context.TransactionContext;
import com.sylatix.mchipengine.utils.DebugLog;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLogger;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CdCvmModel;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ConditionsOfUse;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CryptogramDataType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ExpectedUserActionOnPoi;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ExtendedBool;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.HostUmdConfig;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.KeyType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Purpose;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.RichTransactionType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TerminalTechnology;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TerminalType;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.AdviceAndReasons;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TerminalInformation;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TransactionInformation;

import java.util.List;

public abstract class AbstractInfoProvider {
    protected MChipLogger logger;
    /**
     * Every query reads the registry, managers and callback bridge through this context.
     * Subclasses keep their own typed reference to the same object.
     */
    private TransactionContext source;

    public AbstractInfoProvider(final TransactionContext source) {
        this.logger = DebugLog.getLogger();
        this.source = source;
    }

	/**
	 * Picks UMD unless the configuration asks for randomness, or asks for a verified CD-CVM that
	 * was not obtained. && binds before ||, so the assessment matters only under
	 * VALIDATED_ON_CDCVM. Example: VALIDATED_ON_CDCVM with NOT_VERIFIED gives RANDOM, the same
	 * config with WALLET_OVERRIDE gives UMD, and ALWAYS_GENERATE_RANDOM_UMD gives RANDOM whatever
	 * the assessment.
	 */
	public static KeyType keyTypeFor(final int cdCvmAssessment, final HostUmdConfig umdConfig) {
        KeyType keyType;
        keyType = KeyType.UMD;
        // Without an accepted CD-CVM (or when always requested) the UMD is generated from a random key
        if (umdConfig == HostUmdConfig.VALIDATED_ON_CDCVM && cdCvmAssessment != CdCvmAssessment.VERIFIED
                && cdCvmAssessment != CdCvmAssessment.WALLET_OVERRIDE
                || umdConfig == HostUmdConfig.ALWAYS_GENERATE_RANDOM_UMD) {
            keyType = KeyType.RANDOM;
        }
        return keyType;
    }

    /**
     * Decides terminal CD-CVM support in the extended range. A missing MobileSupport falls to
     * UNKNOWN through the outer catch. With both elements present, the result is one of four:
     * flag0 and flag1 set gives YES; flag0 set with risk data whose isNonZero is false gives
     * UNKNOWN; flag0 set with risk bit 2 gives YES; any other combination gives NO.
     */
    private ExtendedBool checkEmvExtended() {
    	ExtendedBool cdCvmSupported;
        final DataElementRegistry registry = source.cardData;
        TerminalRiskData riskData = null;
        try {
            final MobileSupport mobileKernel0 = registry.getMobileSupport();
            try {
                // A missing risk data element is swallowed here so riskData stays null; the null
                // check below then sends the method to UNKNOWN.
                riskData = registry.getTerminalRiskData();
            }
            catch (MissingElementException ex) {}
            if (riskData != null && mobileKernel0 != null) {
                if (mobileKernel0.isFlag0Set()) {
                    if (mobileKernel0.isFlag1Set()) {
                        cdCvmSupported = ExtendedBool.YES;
                        return cdCvmSupported;
                    }
                    if (!riskData.isNonZero()) {
                        cdCvmSupported = ExtendedBool.UNKNOWN;
                        return cdCvmSupported;
                    }
                    if (riskData.isBit2Set()) {
                        return ExtendedBool.YES;
                    }
                }
                // Reached when flag0 is clear, or when flag0 is set with non-zero risk data but
                // neither flag1 nor risk bit 2 is set.
                cdCvmSupported = ExtendedBool.NO;
                return cdCvmSupported;
            }
        }
        catch (MissingElementException ex2) {}
        return ExtendedBool.UNKNOWN;
    }
    
    /**
     * Makes the same decision for the contactless EMV path, using CvmResults in place of
     * MobileSupport. A signature-requiring CVM result gives YES at once. Otherwise, risk data
     * whose isNonZero is false gives UNKNOWN, risk bit 2 gives YES and anything else gives NO. A
     * missing CvmResults or a missing risk data element gives UNKNOWN.
     */
    private ExtendedBool checkContactlessExtended() {
        final DataElementRegistry registry = source.cardData;
        TerminalRiskData riskData = null;
        try {
            final CvmResults cvmResults = registry.getCvmResults();
            try {
            	riskData = registry.getTerminalRiskData();
            }
            catch (MissingElementException ex) {}
            if (riskData != null && cvmResults != null) {
            	if (!cvmResults.requiresSignature()) {
            		if (!riskData.isNonZero()) {
            			return ExtendedBool.UNKNOWN;
            		}
            		if (riskData.isBit2Set()) {
            			return ExtendedBool.YES;
            		}
            		return ExtendedBool.NO;
            	}
            	
            	return ExtendedBool.YES;
            	
            }
        }
        catch (MissingElementException ex2) {}
        return ExtendedBool.UNKNOWN;
    }
    
    /**
     * Returns a CdCvmAssessment int code; the checks run in order and the first match wins.
     * Contactless credentials with CD-CVM disabled give DISABLED before the model is looked at.
     * For CARD_LIKE, only the ALWAYS_VALIDATED and VALIDATED_ON_CDCVM configurations continue, and
     * a blocked CD-CVM is reported before the risk manager's active flag is consulted. The other
     * branch reads adviceAndReasons, so it must be non-null there.
     */
    public final int assessCdCvm(final Advice advice, final AdviceAndReasons adviceAndReasons,
            final CdCvmModel cdCvmModel, final HostUmdConfig umdConfig,
            final CredentialsScope credentialsScope) {
        if (credentialsScope == CredentialsScope.CONTACTLESS && !this.source.cdCvmManager.isCdCvmEnabled()) {
            return CdCvmAssessment.DISABLED;
        }
        if (cdCvmModel == CdCvmModel.CARD_LIKE) {
            if (umdConfig != HostUmdConfig.ALWAYS_VALIDATED && umdConfig != HostUmdConfig.VALIDATED_ON_CDCVM) {
            	
                return CdCvmAssessment.DISABLED;
            }
            if (source.cdCvmManager.isCdCvmBlocked()) {
                return CdCvmAssessment.BLOCKED;
            }
            if (!source.riskManager.active) {
            	return CdCvmAssessment.NOT_VERIFIED;
            }
            return CdCvmAssessment.VERIFIED;
        }
        else {
            // The assessor flagged a missing or insufficient CD-CVM and did not advise PROCEED,
            // yet the caller's advice is PROCEED. This test comes before the blocked check, so an
            // override is reported even when CD-CVM is blocked.
            if ((adviceAndReasons.getReasons().contains(Reason.MISSING_CDCVM) || adviceAndReasons.getReasons().contains(Reason.INSUFFICIENT_CDCVM)) && advice == Advice.PROCEED && adviceAndReasons.getAdvice() != Advice.PROCEED) {
                return CdCvmAssessment.WALLET_OVERRIDE;
            }
            if (this.source.cdCvmManager.isCdCvmBlocked()) {
                return CdCvmAssessment.BLOCKED;
            }
            if (adviceAndReasons.getReasons().contains(Reason.INSUFFICIENT_CDCVM)) {
                return CdCvmAssessment.INSUFFICIENT;
            }
            // VERIFIED needs both the absence of a MISSING_CDCVM reason and an active risk
            // manager. For example, an active manager with MISSING_CDCVM present falls through to
            // NOT_VERIFIED.
            if (!adviceAndReasons.getReasons().contains(Reason.MISSING_CDCVM) && source.riskManager.active) {
                return CdCvmAssessment.VERIFIED;
            }
            return CdCvmAssessment.NOT_VERIFIED;
        }
    }
    
    /**
     * Builds terminal details for either the contactless path or the DSRP path, chosen by the
     * context's credentials scope. Merchant name/location and MobileSupport are optional, so a
     * missing element leaves null or UNKNOWN instead of failing the call.
     */
    public final TerminalInformation getTerminalInformation() {
    	
        final DataElementRegistry registry = this.source.cardData;
        ExtendedBool twoTapSupported = ExtendedBool.UNKNOWN;
        MChipByteArray merchantAndLocation = null;
        // The extended range uses the mobile-support check. Otherwise, contactless scope uses the
        // CVM-results check, and any other scope reports UNKNOWN.
        final ExtendedBool cdCvmSupported = (this.source.useExtendedRange ? this.checkEmvExtended() : (source.getCredentialsScope() == CredentialsScope.CONTACTLESS ? this.checkContactlessExtended() : ExtendedBool.UNKNOWN));
        try {
            merchantAndLocation = ((MerchantNameLocation)registry.getElement(MerchantNameLocation.class)).getValue();
        }
        catch (MissingElementException ex2) {
        }
        try {
            final MobileSupport mobileKernel0 = registry.getMobileSupport();
            // Two-tap support mirrors MobileSupport flag0; it stays UNKNOWN only when that element
            // is missing.
            if (mobileKernel0.isFlag0Set()) {
                twoTapSupported = ExtendedBool.YES;
            }
            else {
            	twoTapSupported = ExtendedBool.NO;
            }
        }
        catch (MissingElementException ex4) {
        }
        TerminalTechnology terminalTechnology;
        if (this.source.getCredentialsScope() == CredentialsScope.CONTACTLESS) {
            TerminalType terminalType2;
        	// Unlike the optional reads above, this read is not wrapped in a
        	// MissingElementException catch. The switch maps the byte to a TerminalType, for
        	// example 34 to MERCHANT_ATTENDED_OFFLINE_ONLINE; any byte not listed gives UNKNOWN.
        	final byte value = ((TerminalType2)registry.getOrCreateElement(TerminalType2.class)).getValue();
            switch (value) {
                case 17: {
                    terminalType2 = TerminalType.BANK_ATTENDED_ONLINE;
                    break;
                }
                case 18: {
                    terminalType2 = TerminalType.BANK_ATTENDED_OFFLINE_ONLINE;
                    break;
                }
                case 19: {
                    terminalType2 = TerminalType.BANK_ATTENDED_OFFLINE;
                    break;
                }
                case 20: {
                    terminalType2 = TerminalType.BANK_UNATTENDED_ONLINE;
                    break;
                }
                case 21: {
                    terminalType2 = TerminalType.BANK_UNATTENDED_OFFLINE_ONLINE;
                    break;
                }
                case 22: {
                    terminalType2 = TerminalType.BANK_UNATTENDED_OFFLINE;
                    break;
                }
                case 33: {
                    terminalType2 = TerminalType.MERCHANT_ATTENDED_ONLINE;
                    break;
                }
                case 34: {
                    terminalType2 = TerminalType.MERCHANT_ATTENDED_OFFLINE_ONLINE;
                    break;
                }
                case 35: {
                    terminalType2 = TerminalType.MERCHANT_ATTENDED_OFFLINE;
                    break;
                }
                case 36: {
                    terminalType2 = TerminalType.MERCHANT_UNATTENDED_ONLINE;
                    break;
                }
                case 37: {
                    terminalType2 = TerminalType.MERCHANT_UNATTENDED_OFFLINE_ONLINE;
                    break;
                }
                case 38: {
                    terminalType2 = TerminalType.MERCHANT_UNATTENDED_OFFLINE;
                    break;
                }
                case 52: {
                    terminalType2 = TerminalType.CARDHOLDER_OPERATED_ONLINE;
                    break;
                }
                case 53: {
                    terminalType2 = TerminalType.CARDHOLDER_OPERATED_OFFLINE_ONLINE;
                    break;
                }
                case 54: {
                    terminalType2 = TerminalType.CARDHOLDER_OPERATED_OFFLINE;
                    break;
                }
                default: {
                    terminalType2 = TerminalType.UNKNOWN;
                    break;
                }
            }
            // Within contactless scope, the extended range is reported as contactless magstripe
            // and the rest as contactless EMV.
            if (this.source.useExtendedRange) {
                terminalTechnology = TerminalTechnology.CONTACTLESS_MAGSTRIPE;
            }
            else {
                terminalTechnology = TerminalTechnology.CONTACTLESS_EMV;
            }
            // Contactless scope relies on the context being a ContactlessTransactionContext, since
            // any other type here throws ClassCastException. Its PDOL response, CDOL data and
            // CDOL2 entries go to TerminalInfo so that values can later be looked up by tag.
            final MChipByteArray currentPdolValues = ((ContactlessTransactionContext)this.source).responseData;
            final MChipByteArray currentCdolValues = ((ContactlessTransactionContext)this.source).contactlessData;
            final List<DolEntry> currentCdolEntries = ((ContactlessTransactionContext)this.source).cdol2Entries;
            return new TerminalInfo(terminalType2, twoTapSupported, terminalTechnology, cdCvmSupported, merchantAndLocation, currentPdolValues, currentCdolValues, currentCdolEntries);
        }
        // Any scope other than contactless is treated as DSRP, and this cast requires a
        // DsrpTransactionEngine. This branch reports a cardholder-operated online terminal with
        // two-tap and CD-CVM support UNKNOWN, ignoring the cdCvmSupported computed above. DE55
        // cryptograms map to DSRP_EMV and every other type maps to DSRP_UCAF.
        final CryptogramDataType cryptogramType = ((DsrpTransactionEngine)this.source).inputData.getCryptogramType();
        final TerminalType terminalType = TerminalType.CARDHOLDER_OPERATED_ONLINE;
        final ExtendedBool dsrpTwoTapSupported = ExtendedBool.UNKNOWN;
        if (cryptogramType == CryptogramDataType.DE55) {
            terminalTechnology = TerminalTechnology.DSRP_EMV;
        }
        else {
            terminalTechnology = TerminalTechnology.DSRP_UCAF;
        }
        final ExtendedBool dsrpCdCvmSupported = ExtendedBool.UNKNOWN;
        return new TerminalInfo(terminalType, dsrpTwoTapSupported, terminalTechnology, dsrpCdCvmSupported);
    }
    public abstract ConditionsOfUse getConditionsOfUse();

    public abstract ExpectedUserActionOnPoi getExpectedUserAction();

    /**
     * Each call creates a new TransactionTypeResolver over the same context.
     */
    public final TransactionTypeResolver createAssessor() {
        return new TransactionTypeResolver(this.source);
    }

    /**
     * Combines currency and amounts from the registry, the resolved transaction type, the callback
     * bridge's expected user action and the subclass's conditions of use into one TransactionInfo.
     */
    public final TransactionInformation getTransactionInformation() throws MChipEngineException {
        final DataElementRegistry registry = this.source.cardData;
        final ExpectedUserActionOnPoi expectedUserAction = this.source.callbackBridge.getExpectedUserAction();
        Purpose purpose = Purpose.AUTHORIZE;
        ExtendedBool terminalRequestedCdCvm = ExtendedBool.UNKNOWN;
        RichTransactionType transactionType = RichTransactionType.UNKNOWN;
        // A missing element leaves any value not yet assigned at UNKNOWN. For example, if the type
        // resolves but CvmResults is missing, the type is kept and terminalRequestedCdCvm stays
        // UNKNOWN.
        try {
            transactionType = this.createAssessor().getTransactionType();
            final DataElementRegistry registry2 = this.source.cardData;
            // The extended range reads the request from MobileSupport flag1; otherwise it comes
            // from whether CvmResults requires a signature.
            final boolean b = this.source.useExtendedRange ? registry2.getMobileSupport().isFlag1Set() : registry2.getCvmResults().requiresSignature();
            terminalRequestedCdCvm = (b ? ExtendedBool.YES : ExtendedBool.NO);
        }
        catch (MissingElementException ex) {}
        ExtendedBool alternateAidUsed = ExtendedBool.UNKNOWN;
        // Only contactless contexts report an alternate AID and a purpose, and this requires the
        // callback bridge to be an EmvInfoProvider, whose enabled flag gives the answer. Other
        // contexts keep AUTHORIZE and UNKNOWN.
        if (this.source instanceof ContactlessTransactionContext) {
            alternateAidUsed = (((EmvInfoProvider)this.source.callbackBridge).enabled ? ExtendedBool.YES : ExtendedBool.NO);
            purpose = ((ContactlessTransactionContext)this.source).purpose;
        }
        // Currency and amounts are read with getOrCreateElement outside the try block above, so
        // its catch does not cover them.
        return new TransactionInfo(((TransactionCurrencyCode)registry.getOrCreateElement(TransactionCurrencyCode.class)).getRaw(), ((AmountAuthorised)registry.getOrCreateElement(AmountAuthorised.class)).getRaw(), ((AmountOther)registry.getOrCreateElement(AmountOther.class)).getRaw(), this.source.getTransactionRange(), transactionType, expectedUserAction, purpose, this.getConditionsOfUse(), terminalRequestedCdCvm, alternateAidUsed);
    }
}
