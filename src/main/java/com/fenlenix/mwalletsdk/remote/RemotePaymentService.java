/*
 * Empty interface with no methods and no contract of its own.
 */
package com.fenlenix.mwalletsdk.remote;

public interface RemotePaymentService {
}
