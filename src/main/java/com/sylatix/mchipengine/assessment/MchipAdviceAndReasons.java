package com.sylatix.mchipengine.assessment;

import com.sylatix.mchipengine.utils.DebugLog;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.AdviceAndReasons;

import java.util.List;

/**
 * Holds an {@code Advice} and the {@code Reason}s behind it.
 */
public class MchipAdviceAndReasons
  implements AdviceAndReasons {

  /**
   * Advice result. Cannot be multi-valued.
   */
  private Advice mAdvice;

  /**
   * Reasons for this advice. It can be multi-valued.
   */
  private List<Reason> mReasons;

  /**
   * Builds an {@code AdviceAndReasons} object from the {@code Advice} and the {@code Reason}s why
   * it shall be returned.
   *
   * @param advice {@code Advice} to return.
   * @param reasons {@code List<Reason>} explaining the assessor's choice.
   */
  public MchipAdviceAndReasons(
    final Advice advice,
    final List<Reason> reasons) {
    super();
    this.mAdvice = advice;
    // The list is stored as given, not copied, so later changes by the caller show through
    // getReasons.
    this.mReasons = reasons;
  }

  @Override
  public Advice getAdvice() {
    return this.mAdvice;
  }

  @Override
  public List<Reason> getReasons() {
    return this.mReasons;
  }

  @Override
  public String toString() {
    DebugLog.getLogger();
    // Returns a fixed name, so advice and reasons never appear in logs through toString.
    return "MchipAdviceAndReasons";
  }

}
