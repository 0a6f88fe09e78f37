/*
 * Wires the wallet into the payment SDK by building each collaborator the SDK needs from the
 * wallet context and configuration and passing them to the McbpInitializer builder. It then
 * installs the resulting Mcbp, the PIN provider, the logger and the card selection manager into
 * the MpSdk singleton. The three listener fields are created with this object and handed both to
 * the SDK and to MpSdk, so listeners added later through MpSdk sit on the objects the SDK calls.
 * Within initialize, the CDCVM handler is initialized before its card CVM model is read for the
 * profile mapper, and MpSdk.initialize runs before any MpSdk.getInstance call, which would
 * otherwise throw.
 */
package com.fenlenix.mcv2.paymentprovider.internal;

import android.content.res.AssetManager;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CdCvmModel;
import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.CredentialsReplenishmentPolicy;
import com.sylatix.mpsdk.componentinterface.crypto.McbpCryptoServices;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.httpmanager.MpSdkHttpManager;
import com.sylatix.mpsdk.interfaces.ApduListener;
import com.sylatix.mpsdk.interfaces.Mcbp;
import com.sylatix.mpsdk.interfaces.McbpInitializer;
import com.sylatix.mpsdk.interfaces.McbpV1ToMcbpV2ProfileMappingDefaults;
import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mc.cryptoprovider.CryptoProvider;
import com.fenlenix.mcv2.paymentprovider.internal.apdu.WalletApduListener;
import com.fenlenix.mcv2.paymentprovider.internal.card.WalletCardManagerEventListener;
import com.fenlenix.mcv2.paymentprovider.internal.consent.DefaultWalletConsentManager;
import com.fenlenix.mcv2.paymentprovider.internal.cvm.WalletCdCvmHandler;
import com.fenlenix.mcv2.paymentprovider.internal.cvm.impl.LocallyVerifiedCdCvmHandler;
import com.fenlenix.mcv2.paymentprovider.internal.listeners.WalletKeyRolloverEventListener;
import com.fenlenix.mcv2.paymentprovider.internal.listeners.WalletTransactionEventListener;
import com.fenlenix.mcv2.paymentprovider.internal.pin.WalletPinDataProvider;
import com.fenlenix.mcv2.paymentprovider.internal.profiles.McbpV1ToMcbpV2ProfileMappingImpl;
import com.fenlenix.mcv2.paymentprovider.utils.MasterCardConfig;
import com.fenlenix.mwalletsdk.configuration.MWalletConfiguration;
import com.fenlenix.mwalletsdk.configuration.WalletCdCvmModel;
import com.fenlenix.mwalletsdk.context.MWalletSdkContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

public class MPSDKInitializer {

    private static final Logger LOGGER = DELoggerFactory.getLogger(MPSDKInitializer.class);

    /**
     * Only TLS 1.2 is offered to the SDK's HTTP manager.
     */
    private static final String[] TLS_PROTOCOL = new String[]{"TLSv1.2"};
    /**
     * Registered with the SDK in initialize and also stored in MpSdk, whose add and remove methods
     * attach further listeners to these same objects.
     */
    private final WalletKeyRolloverEventListener mWalletKeyRolloverEventListener = new WalletKeyRolloverEventListener();
    private final WalletTransactionEventListener mWalletTransactionEventListener = new WalletTransactionEventListener();
    private final WalletCardManagerEventListener mWalletCardManagerEventListener = new WalletCardManagerEventListener();

    public void initialize(McbpInitializer initializer, MWalletSdkContext mWalletSdkContext, MWalletConfiguration config) {
        LOGGER.debug("initialize mcbp services");

        // Tagged "MP-SDK"; the same logger goes to the SDK as an optional component and is set on
        // MpSdk after initialization.
        DefaultMcbpLogger mcbpLogger = new DefaultMcbpLogger("MP-SDK", null);

        MasterCardConfig mcConfig = MasterCardConfig.with(config);

        // mcbp core module
        HttpManager httpManager = createHttpManager(mWalletSdkContext, mcConfig);
        WalletConsentManager consentManager = createWalletConsentManager(mWalletSdkContext, mcConfig);
        CardSelectionManager activeCardProvider = createActiveCardProvider(mWalletSdkContext, mcConfig);
        WalletCdCvmHandler cdCvmStatusProvider = createCdCvmStatusProvider(mWalletSdkContext, mcConfig);
        // Called here, before getCardCvmModel is read for the profile mapper and before the
        // handler reaches the SDK.
        cdCvmStatusProvider.init();
        WalletIdentificationDataProvider identificationDataProvider = createWalletIdentificationDataProvider(mWalletSdkContext, mcConfig);
        CredentialsReplenishmentPolicy replenishmentPolicy = createReplenishmentPolicy(mcConfig);

        // MP-SDK crypto module
        McbpCryptoServices cryptoEngine = createCryptoEngine(mWalletSdkContext, mcConfig);

        // Transaction APDU listener
        ApduListener apduListener = createApduListener(mWalletSdkContext, mcConfig);
        // The advice manager takes the CDCVM model straight from the wallet configuration and the
        // decline-for-advice flag from mcConfig.
        WalletAdviceManager adviceManager = createWalletAdviceManager(mWalletSdkContext, mcConfig, config.getWalletCdCvmModel());
        // The same object also goes to MpSdk, which passes it along when building registration
        // request data.
        WalletPinDataProvider walletPinDataProvider = createOptionalPinProvider(mWalletSdkContext, mcConfig);
        McbpV1ToMcbpV2ProfileMappingDefaults mcbpV1ToMcbpV2ProfileMapping = createOptionalProfileMapper(mWalletSdkContext, mcConfig, cdCvmStatusProvider.getCardCvmModel());

        // Added to the transaction listener before the SDK is built, so it is already in place
        // when the SDK starts reporting transactions.
        InternalTransactionEventListener internalTransactionEventListener = new InternalTransactionEventListener(cdCvmStatusProvider);
        this.mWalletTransactionEventListener.addListener(internalTransactionEventListener);

        LOGGER.debug("initialize mcbp interface...");
        // A single pin provider serves both transactions and key rollover. When surrogate PIN is
        // disabled, it is null.
        Mcbp mcbp = initializer
                .withWalletConsentManager(consentManager)
                .withHttpManager(httpManager)
                .withCdCvmStatusProvider(cdCvmStatusProvider)
                .withActiveCardProvider(activeCardProvider)
                .withWalletIdentificationDataProvider(identificationDataProvider)
                .withCryptoEngine(cryptoEngine)
                .withKeyRolloverEventListener(mWalletKeyRolloverEventListener)
                .withCardManagerEventListener(mWalletCardManagerEventListener)
                .withTransactionEventListener(mWalletTransactionEventListener)
                .usingOptionalAdviceManager(adviceManager)
                .usingOptionalMcbpLogger(mcbpLogger)
                .usingOptionalCredentialsReplenishmentPolicy(replenishmentPolicy)
                .usingOptionalTransactionApduListener(apduListener)
                .usingOptionalPinDataProviderForTransactions(walletPinDataProvider)
                .usingOptionalPinDataProviderForKeyRollover(walletPinDataProvider)
                .usingOptionalDefaultDataForMcbpV1ProfileMapping(mcbpV1ToMcbpV2ProfileMapping)
                .initialize();


        LOGGER.debug("Mcbp initialize end: install components on MpSdk instance");
        // Replaces any earlier MpSdk instance; the setters and listener installation that follow
        // come after it because getInstance throws until initialize has run.
        MpSdk.initialize(mcbp, walletPinDataProvider);
        MpSdk.getInstance().setLogger(mcbpLogger);
        MpSdk.getInstance().setCardSelectionManager(activeCardProvider);

        // After this, MpSdk's add and remove listener methods work on the same objects the SDK
        // notifies.
        MpSdk.getInstance().installMultiListenersSupport(mWalletKeyRolloverEventListener, mWalletCardManagerEventListener, mWalletTransactionEventListener);
    }

    private WalletAdviceManager createWalletAdviceManager(MWalletSdkContext context, MasterCardConfig mcConfig, WalletCdCvmModel model) {
        boolean declineAdvice = mcConfig.getDeclineDoubleTapForAdvice();
        return new DefaultWalletAdviceManager(declineAdvice, model);
    }

    /**
     * Hands the SDK HTTP manager a list of five allowed hostnames, the certificate bytes read from
     * the app assets and the TLS protocol list.
     */
    private HttpManager createHttpManager(MWalletSdkContext mWalletSdkContext, MasterCardConfig mcConfig) {
        List<String> hostnameWhiteList = new ArrayList<>();
        hostnameWhiteList.add("ws.sylatix.com");
        hostnameWhiteList.add("www.sylatix.com");
        hostnameWhiteList.add("services.sylatix.com");
        hostnameWhiteList.add("stl.services.sylatix.com");
        hostnameWhiteList.add("ksc.services.sylatix.com");
        byte[] serverCertificate = getMastercardAuthorityCertificate(mWalletSdkContext);
        return new MpSdkHttpManager(hostnameWhiteList, serverCertificate, TLS_PROTOCOL);
    }

    /**
     * If opening or reading the asset fails, the stack trace is printed and null is returned, so
     * the HTTP manager is then built with a null certificate; try-with-resources closes the stream
     * either way.
     */
    private byte[] getMastercardAuthorityCertificate(MWalletSdkContext mWalletSdkContext) {
        byte[] cert = null;
        try (InputStream certificateStream = readCertificate(mWalletSdkContext)) {
            cert = toByteArray(certificateStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cert;
    }


    private InputStream readCertificate(MWalletSdkContext mWalletSdkContext) throws IOException {
        AssetManager assetManager = mWalletSdkContext.getApplication().getAssets();
        return assetManager.open("EntrustCertificationAuthority-L1K.crt");
    }

    /**
     * Copies the stream one byte at a time until read returns -1; closing is left to the caller.
     */
    private byte[] toByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        int data = inputStream.read();
        while (data != -1) {
            output.write(data);
            data = inputStream.read();
        }
        return output.toByteArray();
    }

    private McbpCryptoServices createCryptoEngine(MWalletSdkContext mWalletSdkContext, MasterCardConfig mcConfig) {
        return CryptoProvider.getCryptoEngine(mWalletSdkContext.getApplication());
    }

    private WalletIdentificationDataProvider createWalletIdentificationDataProvider(MWalletSdkContext mWalletSdkContext, MasterCardConfig mcConfig) {
        return new IdentificationDataProvider(mWalletSdkContext);
    }

    private CardSelectionManager createActiveCardProvider(MWalletSdkContext mWalletSdkContext, MasterCardConfig mcConfig) {
        return new CardSelectionManager(mWalletSdkContext);
    }

    private WalletCdCvmHandler createCdCvmStatusProvider(MWalletSdkContext mWalletSdkContext, MasterCardConfig mcConfig) {
        // WalletCdCvmModel.ALWAYS maps to CDCVM_ALWAYS; any other value, null included, maps to
        // CARD_LIKE.
        CdCvmModel cdCvmModel = mcConfig.getWalletConfiguration().getWalletCdCvmModel() == WalletCdCvmModel.ALWAYS ? CdCvmModel.CDCVM_ALWAYS : CdCvmModel.CARD_LIKE;
        return new LocallyVerifiedCdCvmHandler(cdCvmModel, mWalletSdkContext);
    }

    private WalletConsentManager createWalletConsentManager(MWalletSdkContext mWalletSdkContext, MasterCardConfig mcConfig) {
        return new DefaultWalletConsentManager(mWalletSdkContext.getApplication(), mWalletSdkContext.getAuthenticationService());
    }

    private CredentialsReplenishmentPolicy createReplenishmentPolicy(MasterCardConfig mcConfig) {
        // Read once here; the anonymous policy keeps this value for its whole lifetime.
        final int replenishThreshold = mcConfig.getReplenishThreshold();
        return new CredentialsReplenishmentPolicy() {

            @Override
            public boolean shouldRequestNewCredentials(Card card) {
                // A threshold of zero or below asks for new credentials on every check; otherwise
                // only when fewer remain than the threshold, e.g. with 3, a card holding 2
                // credentials triggers a request and one holding 3 does not.
                if (replenishThreshold <= 0) {
                    return true;
                } else {
                    return card.getNumberOfAvailableCredentials() < replenishThreshold;
                }
            }
        };
    }

    private ApduListener createApduListener(MWalletSdkContext context, MasterCardConfig mcConfig) {
        return new WalletApduListener(context);
    }

    private McbpV1ToMcbpV2ProfileMappingDefaults createOptionalProfileMapper(MWalletSdkContext context, MasterCardConfig mcConfig, CdCvmModel cdCvmModel) {
        // Given whatever the surrogate PIN setting: the payment library builds no card without it.
        McbpV1ToMcbpV2ProfileMappingImpl profileMapper = new McbpV1ToMcbpV2ProfileMappingImpl();
        // The CVM model comes from the CDCVM handler, which initialize has already set up with
        // init.
        profileMapper.setCdCvmModel(cdCvmModel);
        return profileMapper;
    }

    private WalletPinDataProvider createOptionalPinProvider(MWalletSdkContext context, MasterCardConfig mcConfig) {
        // The setting is a Boolean, and null is treated like false, so no provider is created.
        Boolean supportPin = mcConfig.isAllowsV1ProfileWithSurrogatePin();
        // a PinProvider needs to be available whenever surrogate pin is set to true
        if (supportPin != null && supportPin) {
            return new WalletPinDataProvider(context.getApplication());
        }
        //optional
        return null;
    }

}
