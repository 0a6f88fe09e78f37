/*
 * The transaction as read from the terminal's data: amounts and currency as raw bytes, plus
 * interpreted values such as conditions of use, purpose, rich type, amount range, and whether
 * CDCVM was requested or the alternate AID used.
 */
package com.sylatix.mchipengine.walletinterface.walletdatatypes;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ConditionsOfUse;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ExpectedUserActionOnPoi;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Purpose;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.RichTransactionType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionRange;

public interface TransactionInformation {

    byte[] getAuthorizedAmount();

    ConditionsOfUse getConditionsOfUse();

    byte[] getCurrencyCode();

    /**
     * Derived per channel by the ExpectedUserActionOnPoi factories: NONE for DSRP, from the CVM
     * results on M/Chip, and from mobile support and risk data on magstripe.
     */
    ExpectedUserActionOnPoi getExpectedUserActionOnPoi();

    byte[] getOtherAmount();

    Purpose getPurpose();

    RichTransactionType getRichTransactionType();

    TransactionRange getTransactionRange();

    boolean hasTerminalRequestedCdCvm();

    boolean isAlternateAidUsed();
}
