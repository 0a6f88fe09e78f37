/*
 * Combines the payment service and payment manager contracts into one type and adds no members of
 * its own.
 */
package com.fenlenix.mwalletsdk.payment.internal;

import com.fenlenix.mwalletsdk.payment.PaymentManager;
import com.fenlenix.mwalletsdk.services.PaymentService;

public interface InternalPaymentService extends PaymentService, PaymentManager {

}
