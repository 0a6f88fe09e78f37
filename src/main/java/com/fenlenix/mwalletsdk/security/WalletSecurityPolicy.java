/*
 * A single check that decides whether a contactless payment may start in the given context.
 */
package com.fenlenix.mwalletsdk.security;

import android.content.Context;

public interface WalletSecurityPolicy {

  boolean canStartContactlessPayment(Context context);


}
