/*
 * Supplies the payment engine with transaction credentials drawn from the card's current single
 * use key. hasValidCredentialsFor loads that key from the SessionCard into mSingleUseKey and
 * checks the fields the chosen scope needs. getCredentials picks the UMD session key by cardholder
 * validator and CDCVM model, marks the key used on a short-lived background thread, and passes
 * both keys to buildTransactionCredentials, which wipes the key and clears it from the card.
 * Because the key is shared state, hasValidCredentialsFor has to run before each getCredentials
 * call. getDummyCredentials builds random credentials without touching the card.
 */
package com.sylatix.mpsdk.implementation;

import android.os.HandlerThread;
import android.os.Process;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionRange;
import com.sylatix.mpsdk.componentinterface.CardCvmModel;
import com.sylatix.mpsdk.componentinterface.PaymentContext;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.keys.LocalDekEncryptedData;
import com.sylatix.mpsdk.interfaces.TransactionCredentialManager;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.bytes.ByteArrayUtils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;

/**
 * Provides transaction credentials built from the card's single use keys.
 */
public class TransactionCredentialsManager
        implements com.sylatix.mchipengine.walletinterface.walletcallbacks.TransactionCredentialsManager,
        TransactionCredentialManager {

    /**
     * Marks one single use key as used, by its ATC, off the caller's thread. A Thread can be
     * started only once, so getCredentials creates a new instance for each key.
     */
    private class StatusUpdateThread extends HandlerThread {

        private CredentialsScope scope;
        private SessionCard mCard;
        private int mAtc;

        /**
         * Simple constructor to initialize fields.
         *
         * @param card         the card instance
         * @param atcContactless the atc value for the single use key
         */
        StatusUpdateThread(SessionCard card, int atcContactless) {
            super(StatusUpdateThread.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
            this.mCard = card;
            this.mAtc = atcContactless;
        }

        /**
         * The scope is stored before start(), so onLooperPrepared, which runs on the new thread,
         * sees it.
         */
        final void launchFor(CredentialsScope scope) {
            this.scope = scope;
            this.start();
        }

        /**
         * Runs once on the new thread: CONTACTLESS gives USED_FOR_CONTACTLESS and every other
         * scope gives USED_FOR_DSRP. The references are then dropped and the looper quits, which
         * ends the thread.
         */
        @Override
        public void onLooperPrepared() {
            Thread.yield();
            if (scope == CredentialsScope.CONTACTLESS) {
                mCard.markSingleUseKeyStatus(mAtc, SingleUseKeyStatus.Status.USED_FOR_CONTACTLESS);
            } else {
                mCard.markSingleUseKeyStatus(mAtc, SingleUseKeyStatus.Status.USED_FOR_DSRP);
            }
            mCard = null;
            mAtc = 0;
            quitSafely();
        }
    }

    private final TransactionCrypto mTransactionCrypto;
    private PinDataProvider mPinDataProvider;
    private AccessibilityPolicies mCredentialsAccessibilityPolicies;
    final SessionCard mCard;
    /**
     * Set by hasValidCredentialsFor, read by getCredentials and set back to null by
     * buildTransactionCredentials, so one loaded key yields at most one set of credentials.
     */
    protected SingleUseKey mSingleUseKey = null;

    private LogUtils mLogUtils = LogUtils.getInstance("SDK | " + TransactionCredentialsManager.class.getName());

    /**
     * Simple constructor to initialize fields.
     *
     * @param card                         the card instance
     * @param credentialsAccessibilityPolicies an instance describing the credentials
     *                                     accessibility policies
     */
    public TransactionCredentialsManager(
            SessionCard card,
            TransactionCrypto transactionCrypto,
            PinDataProvider pinDataProvider,
            AccessibilityPolicies credentialsAccessibilityPolicies) {
        mTransactionCrypto = transactionCrypto;
        mCard = card;
        mPinDataProvider = pinDataProvider;
        mCredentialsAccessibilityPolicies = credentialsAccessibilityPolicies;
    }

    private boolean isValidCredentials(byte[] credentials) {
        return credentials != null && credentials.length != 0;
    }

    /**
     * Left-pads the ATC's hex digits to four before ByteArray.of converts them, e.g. ATC 26 gives
     * "1a", padded to "001a". A value above 0xFFFF, or a negative one, has more than four hex
     * digits and makes substring throw.
     */
    private byte[] prepareAtc(int atcContactless) {
        final String paddingPattern = "0000";
        final String atcHex = Integer.toHexString(atcContactless);
        final String paddedAtcHexValue = paddingPattern.substring(atcHex.length()) + atcHex;
        return ByteArray.of(paddedAtcHexValue).getBytes();
    }

    /**
     * The answer is false for every transaction range and scope.
     */
    @Override
    public boolean areUmdCredentialsSubjectToCvmFor(TransactionRange transactionRange, CredentialsScope credentialsScope) {
        mCredentialsAccessibilityPolicies.isAvailable();
        return false;
    }

    /**
     * Wraps the session keys together with the ATC and IDN of the current
     * single use key, which is then wiped and cleared from the card.
     */
    TransactionCredentials buildTransactionCredentials(LocalDekEncryptedData mdSessionKey, LocalDekEncryptedData umdSessionKey) {
        StringBuilder sb = new StringBuilder("mdSessionKey=");
        sb.append(Utils.fromByteArrayToHexString(umdSessionKey.getEncryptedData()));
        sb = new StringBuilder("umdSessionKey= ");
        sb.append(Utils.fromByteArrayToHexString(umdSessionKey.getEncryptedData()));
        // With no key loaded, e.g. when hasValidCredentialsFor was not called or found none,
        // random dummy credentials are returned and the card is left untouched.
        if (mSingleUseKey == null) {
            return getDummyCredentials();
        }
        TransactionCredentials credentials = new TransactionCredentials(
                prepareAtc(mSingleUseKey.getAtc()),
                mSingleUseKey.getIdn(),
                mdSessionKey.getEncryptedData(),
                umdSessionKey.getEncryptedData()
        );
        // The key is wiped and cleared, here and on the card, only after the credentials are built
        // from it. A later call needs hasValidCredentialsFor to load the next key.
        mSingleUseKey.wipe();
        mSingleUseKey = null;
        mCard.clearSingleUseKey();
        return credentials;
    }

    /*
     * Derives the session key from the single use key with the encrypted PIN,
     * when one is available.
     */
    LocalDekEncryptedData fromSingleUseKeyToSessionKey(LocalDekEncryptedData encryptedSingleUseKey) {
        StringBuilder sb = new StringBuilder("encryptedSingleUseKey= ");
        sb.append(Utils.fromByteArrayToHexString(encryptedSingleUseKey.getEncryptedData()));
        if (encryptedSingleUseKey == null) {
            return new LocalDekEncryptedData(ByteArrayUtils.getRandomByteArray(16));
        } else if (!isEncryptedPinAvailable()) {
            return encryptedSingleUseKey;
        }
        LocalDekEncryptedData sessionKey;
        // A GeneralSecurityException yields null, which getCredentials treats as a missing UMD key
        // and answers with null credentials.
        try {
            sessionKey = mTransactionCrypto
                    .deriveSessionKeyFromSingleUseKey(mPinDataProvider, encryptedSingleUseKey);
        } catch (GeneralSecurityException e) {
            return null;
        }
        sb = new StringBuilder("sessionKey= ");
        sb.append(Utils.fromByteArrayToHexString(sessionKey.getEncryptedData()));
        return sessionKey;
    }

    /**
     * Every branch dereferences mSingleUseKey, so hasValidCredentialsFor must have loaded a key
     * first. CONTACTLESS uses the contactless key fields; every other scope uses the remote
     * payment fields.
     */
    @Override
    public TransactionCredentials getCredentials(CredentialsScope credentialsScope) {
        LocalDekEncryptedData encryptedUmd;
        LocalDekEncryptedData sessionKeyMd;
        StringBuilder sb = new StringBuilder("CredentialsScope= ");
        sb.append(credentialsScope);

        if (credentialsScope == CredentialsScope.CONTACTLESS) {
            switch (mCard.getCardholderValidator()) {
                case MOBILE_PIN:
                    LocalDekEncryptedData singleUseKeyContactlessUmd = new LocalDekEncryptedData(
                            mSingleUseKey.getSukContactlessUmd());
                    // For a CARD_LIKE CDCVM model, the stored UMD session key is used when
                    // present, otherwise a random 16-byte key encrypted by TransactionCrypto.
                    // Other models derive the key from the UMD single use key, e.g. with no
                    // encrypted PIN the single use key itself becomes encryptedUmd.
                    if (mCard.getCdCvmModel(PaymentContext.CONTACTLESS) == CardCvmModel.CARD_LIKE)
                        if (isValidCredentials(mSingleUseKey.getSessionKeyContactlessUmd()))
                            encryptedUmd = new LocalDekEncryptedData(mSingleUseKey.getSessionKeyContactlessUmd());
                        else
                            encryptedUmd = mTransactionCrypto.encryptSessionKey(ByteArrayUtils.getRandomByteArray(16));
                    else encryptedUmd = fromSingleUseKeyToSessionKey(singleUseKeyContactlessUmd);
                    break;

                case LOCALLY_VERIFIED_CDCVM:
                    encryptedUmd = new LocalDekEncryptedData(
                            mSingleUseKey.getSessionKeyContactlessUmd());
                    break;

                default:
                    encryptedUmd = null;
            }
            // The key is marked used before the null check, so it counts as spent even when no
            // credentials are returned.
            new StatusUpdateThread(mCard, mSingleUseKey.getAtc()).launchFor(CredentialsScope.CONTACTLESS);

            // Null here means an unsupported validator or a failed PIN derivation; mSingleUseKey
            // then stays loaded and is not wiped.
            if (encryptedUmd == null)
                return null;

            sessionKeyMd = new LocalDekEncryptedData(mSingleUseKey.getSessionKeyContactlessMd());
        } else {
            switch (mCard.getCardholderValidator()) {
                // Remote payment has no CARD_LIKE case, so MOBILE_PIN always derives from the
                // remote payment UMD single use key.
                case MOBILE_PIN:
                    LocalDekEncryptedData singleUseKeyRemotePaymentUmd = new LocalDekEncryptedData(
                            mSingleUseKey.getSukRemotePaymentUmd());
                    encryptedUmd = fromSingleUseKeyToSessionKey(singleUseKeyRemotePaymentUmd);
                    break;

                case LOCALLY_VERIFIED_CDCVM:
                    encryptedUmd = new LocalDekEncryptedData(mSingleUseKey.getSessionKeyRemotePaymentUmd());
                    break;

                default:
                    encryptedUmd = null;
            }
            new StatusUpdateThread(mCard, mSingleUseKey.getAtc()).launchFor(CredentialsScope.DSRP);

            if (encryptedUmd == null)
                return null;

            sessionKeyMd = new LocalDekEncryptedData(mSingleUseKey.getSessionKeyRemotePaymentMd());
        }
        // The MD key goes first and the UMD key second; building the credentials also wipes and
        // clears the single use key.
        return buildTransactionCredentials(sessionKeyMd, encryptedUmd);
    }

    /**
     * Random 16-byte MD and UMD keys and a random 8-byte IDN are each encrypted through
     * TransactionCrypto, with a fixed ATC of {0x00, 0x01}. Neither mSingleUseKey nor the card is
     * touched.
     */
    @Override
    public TransactionCredentials getDummyCredentials() {
        LocalDekEncryptedData sessionKeyMd = mTransactionCrypto.encryptSessionKey(ByteArrayUtils.getRandomByteArray(16));
        LocalDekEncryptedData sessionKeyUmd = mTransactionCrypto.encryptSessionKey(ByteArrayUtils.getRandomByteArray(16));
        LocalDekEncryptedData singleUseKeyIdn = mTransactionCrypto.encryptSessionKey(ByteArrayUtils.getRandomByteArray(8));
        byte[] atc = {0, 1};
        return new TransactionCredentials(atc, singleUseKeyIdn.getEncryptedData(),
                sessionKeyMd.getEncryptedData(), sessionKeyUmd.getEncryptedData());
    }

    /**
     * Loads the card's current key into mSingleUseKey, replacing any earlier one, so this check
     * also prepares the state getCredentials reads.
     */
    @Override
    public boolean hasValidCredentialsFor(CredentialsScope credentialsScope) {
        StringBuilder sb = new StringBuilder("credentialsScope= ");
        sb.append(credentialsScope);
        mSingleUseKey = mCard.getSingleUseKey();

        if (mSingleUseKey == null) {
            return false;
        }
        switch (credentialsScope) {
            case CONTACTLESS:
                // A CARD_LIKE contactless card needs only the MD session key, whatever the
                // validator.
                if (mCard.getCdCvmModel(PaymentContext.CONTACTLESS) == CardCvmModel.CARD_LIKE) {
                    return (isValidCredentials(mSingleUseKey.getSessionKeyContactlessMd()));
                }

                switch (mCard.getCardholderValidator()) {
                    // MOBILE_PIN needs the UMD single use key, from which getCredentials derives
                    // the session key. LOCALLY_VERIFIED_CDCVM needs the stored UMD session key.
                    case MOBILE_PIN:
                        return isValidCredentials(mSingleUseKey.getSessionKeyContactlessMd())
                                && isValidCredentials(mSingleUseKey.getSukContactlessUmd());
                    case LOCALLY_VERIFIED_CDCVM:
                        return isValidCredentials(mSingleUseKey.getSessionKeyContactlessMd())
                                && isValidCredentials(mSingleUseKey.getSessionKeyContactlessUmd());

                    default:
                        return false;
                }
            case DSRP:
                // DSRP applies the same rules to the remote payment fields, without the CARD_LIKE
                // shortcut.
                switch (mCard.getCardholderValidator()) {
                    case MOBILE_PIN:
                        return isValidCredentials(mSingleUseKey.getSessionKeyRemotePaymentMd())
                                && isValidCredentials(mSingleUseKey.getSukRemotePaymentUmd());
                    case LOCALLY_VERIFIED_CDCVM:
                        return isValidCredentials(mSingleUseKey.getSessionKeyRemotePaymentMd())
                                && isValidCredentials(mSingleUseKey.getSessionKeyRemotePaymentUmd());
                    default:
                        return false;
                }
            default:
                return false;
        }
    }

    /**
     * True only when a PinDataProvider is set and reports an encrypted current PIN; otherwise
     * fromSingleUseKeyToSessionKey skips derivation.
     */
    boolean isEncryptedPinAvailable() {
        return mPinDataProvider != null && mPinDataProvider.getEncryptedCurrentPin() != null;
    }
}
