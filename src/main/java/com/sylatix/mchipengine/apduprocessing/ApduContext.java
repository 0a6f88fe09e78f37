/*
 * Carries the transaction context and between-APDU processor that CommandRegistry.dispatch passes
 * to each handler's process call.
 */
package com.sylatix.mchipengine.apduprocessing;

import com.sylatix.mchipengine.transaction.context.TransactionContext;
import com.sylatix.mchipengine.dsrpoutput.BetweenApduProcessor;

/**
 * Class that contains contextual info for ApduHandler.
 * 
 */
public final class ApduContext {

	public TransactionContext profile;
	public BetweenApduProcessor config;

	
	/**
	 * Stores both references as given; neither is checked for null.
	 */
	public ApduContext(TransactionContext profile, BetweenApduProcessor config) {
		this.profile = profile;
		this.config = config;
	}


}
