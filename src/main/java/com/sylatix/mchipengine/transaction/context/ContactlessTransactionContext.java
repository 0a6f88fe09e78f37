/*
 * Holds the state of a contactless transaction: two DOL entry lists, raw data buffers and a
 * purpose. It also holds a process-wide TapContext slot managed through static methods, and its
 * scope is always CONTACTLESS.
 */
package com.sylatix.mchipengine.transaction.context;

import com.sylatix.mchipengine.transactiondata.TapContext;
import com.sylatix.mchipengine.utils.DebugLog;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Purpose;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;

import java.util.List;

public final class ContactlessTransactionContext extends TransactionContext {
    public List<DolEntry> cdol1Entries;
    public List<DolEntry> cdol2Entries;
    public MChipByteArray contactlessData;
    /**
     * The field is static, so one slot serves every context in the process.
     */
    public static TapContext sharedInstance;

    public MChipByteArray responseData;

    // Keeps the first registered instance until it is cleared
    public static void setSharedInstance(TapContext tapContext) {
        DebugLog.getLogger();
        if (sharedInstance == null) {
            sharedInstance = tapContext;
        }
    }

    /**
     * After this call, the next setSharedInstance call takes effect again.
     */
    public static void clearSharedInstance() {
        sharedInstance = null;
        DebugLog.getLogger();
    }

    public Purpose purpose = Purpose.UNKNOWN;

    @Override
    public final CredentialsScope getCredentialsScope() {
        return CredentialsScope.CONTACTLESS;
    }
  }
