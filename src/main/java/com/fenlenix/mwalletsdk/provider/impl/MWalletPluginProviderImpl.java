/*
 * Keeps payment provider plugins in a list in the order they were registered. Every lookup scans
 * that list from the front and returns the first match or null, and duplicates are not rejected,
 * so an earlier plugin for a scheme hides any later plugin registered for the same scheme.
 */
package com.fenlenix.mwalletsdk.provider.impl;

import com.fenlenix.mwalletsdk.plugin.PaymentProviderPlugin;
import com.fenlenix.mwalletsdk.provider.MWalletPluginProvider;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MWalletPluginProviderImpl implements MWalletPluginProvider {

    private List<PaymentProviderPlugin> plugins = new ArrayList();

    @Override
    public void registerProvider(PaymentProviderPlugin plugin) {
        plugins.add(plugin);

    }

    @Override
    public PaymentProviderPlugin getProviderByScheme(String schemeName) {
        for (PaymentProviderPlugin plugin : plugins) {
            if (plugin.getSchemeName().equals(schemeName)) {
                return plugin;
            }
        }
        return null;
    }

    @Override
    public PaymentProviderPlugin getActivePaymentProvider() {
        for (PaymentProviderPlugin plugin : plugins) {
            // A plugin counts as active only if it has a payment manager and that manager reports
            // payment as initialised.
            if (plugin.getPaymentManager() != null &&
                plugin.getPaymentManager().isPaymentInitialized()) {
                return plugin;
            }
        }
        return null;
    }

    @Override
    public Iterator<PaymentProviderPlugin> providersIterator() {
        return plugins.iterator();
    }

    @Override
    public <T> T getPluginByClass(Class<T> clazz) {
        for (PaymentProviderPlugin plugin : plugins) {
            // isInstance also matches subclasses and implementations, so the first plugin
            // assignable to clazz is returned.
            if (clazz.isInstance(plugin)) {
                return (T) plugin;
            }
        }
        return null;
    }
}
