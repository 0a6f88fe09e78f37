package com.sylatix.mchipengine.transaction.context;

import com.sylatix.mchipengine.transactiondata.DsrpInputDataImpl;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;

/**
 * The context of a remote payment: the input the wallet gave.
 */
public final class DsrpTransactionEngine extends TransactionContext {

    public DsrpInputDataImpl inputData;

    @Override
    public CredentialsScope getCredentialsScope() {
        return CredentialsScope.DSRP;
    }
}
