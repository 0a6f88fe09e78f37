/*
 * Sets up process-wide services at app start: logging, the default font, the banking service mode
 * URL, the MWallet SDK with Mastercard and Visa payment providers, and a local receiver for wallet
 * payment events. initWalletSDK registers this object as a process lifecycle observer, builds the
 * wallet configuration, which also creates and keeps the motif client, and then initializes
 * MWallet. After that, the observer methods toggle default card payment suspension as the whole
 * app enters the foreground or background. SDK failures are logged or printed and not rethrown, so
 * startup continues.
 */
package com.mellelix.CBMobile;

import android.content.IntentFilter;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.multidex.MultiDexApplication;

import com.mellelix.CBMobile.common.WalletService;
import com.mellelix.CBMobile.helper.WalletConfigHelper;
import com.fenlenix.de.motifconnector.config.DEServerConfig;
import com.fenlenix.de.motifconnector.nativekit.IDEMotifClient;
import com.fenlenix.de.motifconnector.nativekit.impl.DEDefaultMotifClient;
import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mcv2.paymentprovider.MastercardPaymentProvider;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.configuration.CheckEnvRequirementsResult;
import com.fenlenix.mwalletsdk.configuration.InvalidConfigurationException;
import com.fenlenix.mwalletsdk.configuration.MWalletConfiguration;
import com.fenlenix.mwalletsdk.errors.DeviceNotSupportedException;
import com.fenlenix.mwalletsdk.errors.InvalidSecurityException;
import com.fenlenix.mwalletsdk.events.MWalletEventManager;
import com.fenlenix.mwalletsdk.plugin.PaymentProviderPlugin;
import com.fenlenix.visa.paymentprovider.VisaPaymentProvider;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class CBQApplication extends MultiDexApplication implements LifecycleObserver {
    private IDEMotifClient motifClient;

    @Override
    public void onCreate() {
        super.onCreate();
        // Enable DELoggerFactory log system.
        DELoggerFactory.init("DEBUG");
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder().setDefaultFontPath("fonts/tanseek_regular.ttf").setFontAttrId(R.attr.fontPath).build());

        // The mode URL is set before wallet initialization. The payment receiver is registered
        // after initWalletSDK returns, whether or not initialization succeeded.
        setMode();
        initWalletSDK();
        // The SDK sends its payment events only locally.
        LocalBroadcastManager.getInstance(this).registerReceiver(new WalletService(), new IntentFilter(MWalletEventManager.ACTION_PAYMENT_MWALLET));
    }

    private void initWalletSDK() {
        Log.i("CBQ", "init wallet sdk");
        try {
            // The observer is added before the SDK is initialized, so it stays registered even
            // when initialization throws below.
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

            PaymentProviderPlugin mcPaymentProvider = getMCPaymentProvider();
            PaymentProviderPlugin visaPaymentProvider = getVisaPaymentProvider();

            // MWallet initialization
            new MWallet.MWalletInitializer(getWalletConfig()).registerProvider(mcPaymentProvider)
                    .registerProvider(visaPaymentProvider).initialize(this);
        } catch (DeviceNotSupportedException e) {
            // NFC / TLS version or API level not supported / valid!
            CheckEnvRequirementsResult deviceInfo = e.getSupportInfo();
            Log.e("Device not supported", "api Level Check: " + deviceInfo.isApiLevelCheckValid() + "; NFC Check: " + deviceInfo.isNfcCheckValid() + "; Tls Version check: " + deviceInfo.isTlsVersionCheckValid());
        } catch (InvalidConfigurationException e) {
            // The three SDK exceptions are caught before the general Exception clause, so each
            // gets its own handling.
            Log.e("Invalid configuration", e.getMessage());
        } catch (InvalidSecurityException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null until getWalletConfig has assigned the client, and stays null if that method
     * fails before the assignment.
     */
    public IDEMotifClient getMotifClient() {
        return motifClient;
    }

    private PaymentProviderPlugin getMCPaymentProvider() {
        return new MastercardPaymentProvider();
    }

    private PaymentProviderPlugin getVisaPaymentProvider() {
        return new VisaPaymentProvider();
    }

    private MWalletConfiguration getWalletConfig() throws InvalidConfigurationException {
        DEServerConfig connectorConfig = WalletConfigHelper.getConnectorConfig();
        // The client is also stored in motifClient, so getMotifClient later returns this same
        // instance.
        motifClient = new DEDefaultMotifClient(connectorConfig, this, "fenlenix", "Default");
        return WalletConfigHelper.getWalletConfiguration(motifClient);
    }

    private void setMode(){
        CBQServerManager serverManager = CBQServerManager.getInstance(getApplicationContext());
        // Every launch sets the service address as the mode URL; the cbq.modeUrl setting can point it elsewhere.
        serverManager.setModeURL(System.getProperty("cbq.modeUrl", "https://mobile.bank.example/mobilebanking/BankService.svc"));
    }

    /**
     * ON_STOP from ProcessLifecycleOwner fires when the whole app leaves the foreground. It calls
     * suspendDefaultCardsPayments with false, while ON_START below passes true.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onAppBackgrounded() {
        Log.i("WalletApplication", "ON_STOP");
        try {
            MWallet.getPaymentService().suspendDefaultCardsPayments(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onAppForegrounded() {
        Log.i("WalletApplication", "ON_START");
        try {
            MWallet.getPaymentService().suspendDefaultCardsPayments(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
