/*
 * Supplies CDCVM status to the payment engine for cards whose model is CDCVM_ALWAYS or CARD_LIKE,
 * judging success by whether the device screen is locked. The inherited init must run before any
 * transaction callback or getTimeOfLastSuccessfulCdCvm, since those call the validator that
 * createValidator builds from the same model. Completed and stopped transactions go to that
 * validator, which for CDCVM_ALWAYS updates the wallet's user auth tracker.
 */
package com.fenlenix.mcv2.paymentprovider.internal.cvm.impl;

import android.app.KeyguardManager;
import android.content.Context;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CdCvmModel;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.fenlenix.mcv2.paymentprovider.internal.cvm.WalletCdCvmHandler;
import com.fenlenix.mcv2.paymentprovider.internal.cvm.validator.AlwaysCdCvmValidator;
import com.fenlenix.mcv2.paymentprovider.internal.cvm.validator.CardLikeCdCvmValidator;
import com.fenlenix.mcv2.paymentprovider.internal.cvm.validator.CdCvmValidator;
import com.fenlenix.mwalletsdk.context.MWalletSdkContext;

import java.lang.ref.WeakReference;

/**
 * Represents locally verified CDCVM method.
 */
public class LocallyVerifiedCdCvmHandler extends WalletCdCvmHandler {

    /** Application's context. */
    private final WeakReference<Context> appRef;

    /**
     * Constructor.
     *
     * @param cardCvmModel Card's CVM model.
     * @param walletSdkContext Wallet SDK context.
     */
    public LocallyVerifiedCdCvmHandler(CdCvmModel cardCvmModel, MWalletSdkContext walletSdkContext) {
        super(cardCvmModel);
        appRef = new WeakReference<>(walletSdkContext.getApplication());
    }

    @Override
    protected CdCvmValidator createValidator() {
        CdCvmValidator validator;

        if (getCardCvmModel() == CdCvmModel.CDCVM_ALWAYS) {
            validator = new AlwaysCdCvmValidator();
        } else if (getCardCvmModel() == CdCvmModel.CARD_LIKE) {
            validator = new CardLikeCdCvmValidator();
        } else {
            // Any other model, including null, fails here, so a handler with such a model cannot
            // be initialised.
            throw new UnsupportedOperationException("Invalid CdCvmModel");
        }

        return validator;
    }

    @Override
    public boolean isCdCvmEnabled() {
        // CARD_LIKE reports CDCVM disabled; CDCVM_ALWAYS reports it enabled.
        return getCardCvmModel() != CdCvmModel.CARD_LIKE;
    }

    private boolean isScreenLocked() {
        KeyguardManager keyguardManager = (KeyguardManager) appRef.get().getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.inKeyguardRestrictedInputMode();
    }

    @Override
    public boolean isCdCvmSuccessful(Card card) {
        if (getCardCvmModel() == CdCvmModel.CARD_LIKE) {
            return false;
        } else {
            // For CDCVM_ALWAYS, CDCVM counts as successful exactly when the keyguard is not
            // showing; for example, a tap while the phone is unlocked succeeds.
            return !isScreenLocked();
        }
    }

    @Override
    public boolean isCdCvmBlocked() {
        return false;
    }

    @Override
    public long getTimeOfLastSuccessfulCdCvm() {
        if (getCardCvmModel() == CdCvmModel.CDCVM_ALWAYS) {
            return getCdCvmValidator().getTimeOfLastSuccessfulCdCvm();
        } else {
            // CARD_LIKE has no CDCVM time and reports 0.
            return 0;
        }
    }

    @Override
    public void onContactlessPaymentCompleted(Card card, ContactlessLog contactlessLog) {
        // Passes the outcome so the validator can reset or count authentication; requires init to
        // have run.
        getCdCvmValidator().onTransactionCompleted(contactlessLog.getTransactionOutcome());
    }

    @Override
    public void onTransactionStopped() {
        getCdCvmValidator().onTransactionStopped();
    }

    @Override
    public PinDataProvider getPinDataProvider() {
        return null;
    }

}
