/*
 * Supplies the contactless answers for conditions of use and expected user action by reading the
 * context's card data registry. It also carries the public enabled flag, which
 * AbstractInfoProvider.getTransactionInformation reads through the callback bridge as whether an
 * alternate AID was used.
 */
package com.sylatix.mchipengine.info;

import com.sylatix.mchipengine.data.errors.MissingElementException;
import com.sylatix.mchipengine.tlv.MobileSupport;
import com.sylatix.mchipengine.tlv.TerminalCountryCode;
import com.sylatix.mchipengine.transaction.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.utils.DebugLog;
import com.sylatix.mchipengine.utils.MChipLogger;
import com.sylatix.mchipengine.utils.NumberCodec;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ConditionsOfUse;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ExpectedUserActionOnPoi;

public final class EmvInfoProvider extends AbstractInfoProvider {
	private final MChipLogger logger2;
	private ContactlessTransactionContext source2;
	/**
	 * getTransactionInformation reads this as alternate-AID usage; it is false until something
	 * sets it.
	 */
	public boolean enabled;

	public EmvInfoProvider(final ContactlessTransactionContext context) {
		super(context);
		this.source2 = context;
		this.logger2 = DebugLog.getLogger();
	}

	/**
	 * Makes the same comparison as the DSRP provider, but against keyA and without checking the
	 * input data for a country code first. A missing terminal country code gives UNKNOWN.
	 */
	@Override
	public final ConditionsOfUse getConditionsOfUse() {
		try {
			final TerminalCountryCode countryCode = source2.cardData.getTerminalCountryCode();
			long computedValue = NumberCodec.decodeLong(source2.cryptoSession.keyA.key.getBytes());
			countryCode.getValue();
			Long.valueOf(computedValue);
			
			if (countryCode.getValue().longValue() != computedValue) {
				return ConditionsOfUse.INTERNATIONAL;
			}
			return ConditionsOfUse.DOMESTIC;

		} catch (MissingElementException e1) {
			return ConditionsOfUse.UNKNOWN;
		}
		
	}

	/**
	 * The extended range calls forMagstripe with MobileSupport and the terminal risk data;
	 * otherwise forMChip is called with the CVM results. MobileSupport is read first, so its
	 * absence gives UNKNOWN even on the non-extended path, as does any other missing element.
	 */
	@Override
	public final ExpectedUserActionOnPoi getExpectedUserAction() {
		try {
			final MobileSupport mobileSupport = source2.cardData.getMobileSupport();
			if (source2.useExtendedRange) {
				return ExpectedUserActionOnPoi.forMagstripe(mobileSupport, source2.cardData.getTerminalRiskData());
			}else {
				return ExpectedUserActionOnPoi.forMChip(source2.cardData.getCvmResults());
			}
			 
		}catch (final MissingElementException e) {
			
			return ExpectedUserActionOnPoi.UNKNOWN;
		}
	}

}
