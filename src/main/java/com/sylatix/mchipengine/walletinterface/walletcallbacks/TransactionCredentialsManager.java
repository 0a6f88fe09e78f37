/*
 * Answers the engine's questions on transaction credentials: whether valid ones exist for a scope,
 * and whether UMD credentials for an amount range and scope need cardholder verification.
 */
package com.sylatix.mchipengine.walletinterface.walletcallbacks;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionRange;

public interface TransactionCredentialsManager {

    boolean hasValidCredentialsFor(CredentialsScope scope);

    boolean areUmdCredentialsSubjectToCvmFor(TransactionRange range, CredentialsScope scope);
}
