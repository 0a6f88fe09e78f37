/*
 * Registry of payment provider plugins. A plugin can be looked up by scheme name, by class, or as
 * the active provider, or reached by walking all registered providers with an iterator.
 */
package com.fenlenix.mwalletsdk.provider;

import com.fenlenix.mwalletsdk.plugin.PaymentProviderPlugin;

import java.util.Iterator;

public interface MWalletPluginProvider {

    void registerProvider(PaymentProviderPlugin provider);

    PaymentProviderPlugin getProviderByScheme(String schemeName);

    PaymentProviderPlugin getActivePaymentProvider();

    <T>T getPluginByClass(Class<T> clz);

    Iterator<PaymentProviderPlugin> providersIterator();
}
