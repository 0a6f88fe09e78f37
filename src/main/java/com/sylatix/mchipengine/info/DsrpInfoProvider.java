/*
 * Supplies the DSRP answers for conditions of use and expected user action on top of
 * AbstractInfoProvider, and keeps a DsrpTransactionEngine-typed reference to the same context it
 * passes to the superclass.
 */
package com.sylatix.mchipengine.info;

import com.sylatix.mchipengine.data.errors.MissingElementException;
import com.sylatix.mchipengine.tlv.TerminalCountryCode;
import com.sylatix.mchipengine.transaction.context.DsrpTransactionEngine;
import com.sylatix.mchipengine.utils.NumberCodec;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ConditionsOfUse;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ExpectedUserActionOnPoi;

public final class DsrpInfoProvider extends AbstractInfoProvider {
	private DsrpTransactionEngine source;

	public DsrpInfoProvider(final DsrpTransactionEngine source) {
		super(source);
		this.source = source;
	}

	/**
	 * With no country code in the input data the result is UNKNOWN. Otherwise the registry's
	 * terminal country code is compared with a long decoded from keyB's bytes: equal gives
	 * DOMESTIC and different gives INTERNATIONAL. A missing terminal country code element gives
	 * UNKNOWN.
	 */
	@Override
	public final ConditionsOfUse getConditionsOfUse() {
		try {
			if (source.inputData.getCountryCode() == null || source.inputData.getCountryCode().length == 0) {
				return ConditionsOfUse.UNKNOWN;
			}else {
				TerminalCountryCode countryCode;
				countryCode = this.source.cardData.getTerminalCountryCode();
				long computedValue = NumberCodec.decodeLong(source.cryptoSession.keyB.key.getBytes());
				countryCode.getValue();
				Long.valueOf(computedValue);
				
				if (countryCode.getValue().longValue() != computedValue) {
					return ConditionsOfUse.INTERNATIONAL;
				}
				return ConditionsOfUse.DOMESTIC;
			}
		} catch (MissingElementException e) {
			return ConditionsOfUse.UNKNOWN;
		}
	}

	/**
	 * Delegates to ExpectedUserActionOnPoi.forDsrp and reads no card data.
	 */
	@Override
	public final ExpectedUserActionOnPoi getExpectedUserAction() {

		return ExpectedUserActionOnPoi.forDsrp();
	}

}
