package com.sylatix.mchipengine.cdcvm;

import com.sylatix.mchipengine.transaction.limits.LimitValues;
import com.sylatix.mchipengine.transaction.limits.LimitsHolder;
import com.sylatix.mchipengine.utils.DebugLog;
import com.sylatix.mchipengine.utils.MChipLogger;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletCdCvmManager;

/**
 * Class that contains state variables for a CD CVM session.
 * 
 */
public final class CdCvmSession {

	private MChipLogger logger = DebugLog.getLogger();

	public LimitValues limits;

	public boolean active;

	// Shared by all sessions; created by the first session.
	public static CdCvmCounter counter;
	
	public static long lastSequence = -1;

	public WalletCdCvmManager cdCvmManager;
	
	/**
	 * Constructs the session state
	 * @param wcm Wallet callback manager to be used in this session
	 */
	public CdCvmSession(WalletCdCvmManager wcm) {
		cdCvmManager = wcm;
		limits = new LimitsHolder().limits;
		
		// The counter is static, so only the first session creates it and every later session
		// shares that same instance.
		if (counter == null) {
			counter = new CdCvmCounter();
		}
	}

	/**
	 * Throws NullPointerException if called before any session has been constructed, because the
	 * counter is only created in the constructor.
	 */
	public static void bumpCounter() {
		counter.count++;
		Integer.valueOf(counter.count);
		Integer.valueOf(counter.count);
	}
	
}
