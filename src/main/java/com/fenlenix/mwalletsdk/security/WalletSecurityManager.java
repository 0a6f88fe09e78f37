/*
 * Collects security policies and decides, per payment type, whether a payment proceeds, needs user
 * authentication, or is rejected.
 */
package com.fenlenix.mwalletsdk.security;

import android.content.Context;

import com.fenlenix.mwalletsdk.payment.PaymentType;

public interface WalletSecurityManager {

  enum ConsentResult {
    CAN_PROCEED_WITH_PAYMENT, USER_AUTH_REQUIRED, REJECTED
  }

  void addWalletSecurityPolicy(WalletSecurityPolicy policy);

  ConsentResult getConsentResult(Context context, PaymentType paymentType);
}
