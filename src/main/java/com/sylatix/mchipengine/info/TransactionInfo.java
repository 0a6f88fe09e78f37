/*
 * Carries the transaction details assembled by AbstractInfoProvider.getTransactionInformation and
 * exposes them through TransactionInformation. Currency and amounts are kept as MChipByteArray and
 * returned as bytes. The two ExtendedBool fields become booleans in which only YES counts as true.
 */
package com.sylatix.mchipengine.info;

import com.sylatix.mchipengine.utils.DebugLog;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLogger;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ConditionsOfUse;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ExpectedUserActionOnPoi;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ExtendedBool;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Purpose;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.RichTransactionType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionRange;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TransactionInformation;

public final class TransactionInfo implements TransactionInformation {
	/**
	 * The currency and amount getters dereference these fields without a null check, so they must
	 * be non-null when those getters are called.
	 */
	private MChipByteArray currencyCode;
	private MChipByteArray authorizedAmount;
	private MChipByteArray otherAmount;
	private TransactionRange transactionRange;
	private RichTransactionType richTransactionType;
	private ExpectedUserActionOnPoi expectedUserAction;
	private Purpose purpose;
	private ConditionsOfUse conditionsOfUse;
	private ExtendedBool terminalRequestedCdCvm;
	private ExtendedBool alternateAidUsed;

	/**
	 * Stores every argument as given, with no validation or defaulting; UNKNOWN values come from
	 * the provider that builds this object.
	 */
	public TransactionInfo(final MChipByteArray currencyCode, final MChipByteArray authorizedAmount,
			final MChipByteArray otherAmount, final TransactionRange transactionRange,
			final RichTransactionType richTransactionType, final ExpectedUserActionOnPoi expectedUserAction,
			final Purpose purpose, final ConditionsOfUse conditionsOfUse,
			final ExtendedBool terminalRequestedCdCvm, final ExtendedBool alternateAidUsed) {
		super();
		this.currencyCode = currencyCode;
		this.authorizedAmount = authorizedAmount;
		this.otherAmount = otherAmount;
		this.transactionRange = transactionRange;
		this.richTransactionType = richTransactionType;
		this.expectedUserAction = expectedUserAction;
		this.purpose = purpose;
		this.conditionsOfUse = conditionsOfUse;
		this.terminalRequestedCdCvm = terminalRequestedCdCvm;
		this.alternateAidUsed = alternateAidUsed;
	}

	@Override
	public final byte[] getAuthorizedAmount() {
		return this.authorizedAmount.getBytes();
	}

	@Override
	public final ConditionsOfUse getConditionsOfUse() {
		return this.conditionsOfUse;
	}

	/**
	 * Unlike the amount getters, this one passes the stored currency through MChipByteArray.of
	 * before returning its bytes.
	 */
	@Override
	public final byte[] getCurrencyCode() {
		final MChipByteArray currencyCode = MChipByteArray.of(this.currencyCode);
		return currencyCode.getBytes();
	}

	@Override
	public final ExpectedUserActionOnPoi getExpectedUserActionOnPoi() {
		return this.expectedUserAction;
	}

	@Override
	public final byte[] getOtherAmount() {
		return this.otherAmount.getBytes();
	}

	@Override
	public final Purpose getPurpose() {
		return this.purpose;
	}

	@Override
	public final RichTransactionType getRichTransactionType() {
		return this.richTransactionType;
	}

	@Override
	public final TransactionRange getTransactionRange() {
		return this.transactionRange;
	}

	/**
	 * UNKNOWN and NO both give false, so a missing CvmResults or MobileSupport element reads as no
	 * request.
	 */
	@Override
	public final boolean hasTerminalRequestedCdCvm() {
		return this.terminalRequestedCdCvm == ExtendedBool.YES;
	}

	/**
	 * Only YES gives true. Non-contactless contexts are given UNKNOWN, so they report false.
	 */
	@Override
	public final boolean isAlternateAidUsed() {
		return this.alternateAidUsed == ExtendedBool.YES;
	}

	/**
	 * Returns the fixed string TransactionInformation whatever the field values are.
	 */
	@Override
	public final String toString() {
		final MChipLogger logger = DebugLog.getLogger();
		final MChipByteArray currencyCode = this.currencyCode;
		String s = null;
		if (currencyCode != null) {
			s = this.currencyCode.toHexString();
		}
		String s2 = null;
		if (this.authorizedAmount != null) {
			s2 = this.authorizedAmount.toHexString();
		}
		String s3 = null;
		if (this.otherAmount != null) {
			s3 = this.otherAmount.toHexString();
		}
		final TransactionRange transactionRange = this.transactionRange;
		final RichTransactionType richTransactionType = this.richTransactionType;
		final ExpectedUserActionOnPoi expectedUserAction = this.expectedUserAction;
		final Purpose purpose = this.purpose;
		final ConditionsOfUse conditionsOfUse = this.conditionsOfUse;
		final ExtendedBool terminalRequestedCdCvm = this.terminalRequestedCdCvm;
		final ExtendedBool alternateAidUsed = this.alternateAidUsed;
		return "TransactionInformation";
	}
}
