/*
 * Gathers a payment session's collaborators and per-session values into one mutable holder. The
 * collaborators are the wallet consent and advice managers, database, crypto, PIN provider, card
 * manager, event listener and policies. There is no constructor logic and no accessor, so code in
 * this package assigns and reads the package-private fields directly.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;
import com.sylatix.mpsdk.componentinterface.CardManager;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.database.McbpDataBase;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationManager;
import com.sylatix.mpsdk.interfaces.CdCvmStatusProvider;
import com.sylatix.mpsdk.interfaces.McbpV1ToMcbpV2ProfileMappingDefaults;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.util.List;

/**
 * Holds together the components and settings used by the payment
 * implementation.
 */
public class SessionContext {

    private LogUtils log = LogUtils.getInstance("SDK | " + SessionContext.class.getName());

    /**
     * Package-private and unset until code in this package assigns them, so each starts as null.
     */
    WalletConsentManager consentManager;
    McbpDataBase database;
    TransactionCrypto transactionCrypto;
    RemoteCommunicationManager remoteCommunicationManager;
    CdCvmStatusProvider cdCvmStatusProvider;
    TransactionEventListener eventListener;
    CardManager cardManager;
    AccessibilityPolicies accessibilityPolicies;
    WalletAdviceManager adviceManager;
    PinDataProvider pinDataProvider;
    McbpV1ToMcbpV2ProfileMappingDefaults profileMappingDefaults;
    DigitizedCard digitizedCard;

    /**
     * These start as null until assigned, so code reading them must allow for a missing reference
     * or DOL list.
     */
    String reference = null;
    List<DolEntry> dolEntries = null;
    List<DolEntry> secondaryDolEntries = null;

    /**
     * Both default to false until set.
     */
    boolean pinEnabled, paymentEnabled;
}
