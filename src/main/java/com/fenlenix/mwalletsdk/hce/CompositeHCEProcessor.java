/*
 * Forwards each command APDU to the HCE processor of whichever payment provider plugin is active
 * at call time.
 */
package com.fenlenix.mwalletsdk.hce;

import android.os.Bundle;

import com.fenlenix.mwalletsdk.plugin.PaymentProviderPlugin;
import com.fenlenix.mwalletsdk.provider.MWalletPluginProvider;

public class CompositeHCEProcessor implements HCEProcessor {

    private final MWalletPluginProvider pluginProvider;

    public CompositeHCEProcessor(MWalletPluginProvider provider) {
        pluginProvider = provider;
    }

    @Override
    public byte[] processCommandApdu(byte[] commandApdu, Bundle extras) {
        // Returned as is when no provider plugin is active.
        byte[] res = SW_CONDITIONS_NOT_SATISFIED;
        // Looked up on every APDU, so a change of active provider takes effect on the next
        // command.
        PaymentProviderPlugin plugin = pluginProvider.getActivePaymentProvider();
        if(plugin != null){
            HCEProcessor processor = plugin.getPaymentManager().getHCEProcessor();
            res = processor.processCommandApdu(commandApdu, extras);
        }

        return res;
    }
}
