/*
 * Pairs the engine's recommended advice with the list of reasons behind it; WalletAdviceManager
 * receives it.
 */
package com.sylatix.mchipengine.walletinterface.walletdatatypes;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.List;

public interface AdviceAndReasons {

    Advice getAdvice();

    List<Reason> getReasons();
}
