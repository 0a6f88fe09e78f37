/*
 * Builds every remote-management command with the same HTTP manager, crypto, listener, wallet
 * data, communication parameters and retry parameters captured at construction. Each command gets
 * a fresh request id from generateRequestId, made of a UTC timestamp followed by a counter owned
 * by this instance. Most methods use the held session holder, while the task-status and
 * provisioning-result methods use the one the caller passes.
 */
package com.sylatix.mpsdk.remotemanagement.commands;

import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.componentinterface.remotemanagement.CommunicationRetryParametersProvider;
import com.sylatix.mpsdk.remotemanagement.command.ChangeMobilePinCommand;
import com.sylatix.mpsdk.remotemanagement.command.ChangePinRequest;
import com.sylatix.mpsdk.remotemanagement.command.DeleteTokenCommand;
import com.sylatix.mpsdk.remotemanagement.command.GetSystemHealthCommand;
import com.sylatix.mpsdk.remotemanagement.command.GetTaskStatusCommand;
import com.sylatix.mpsdk.remotemanagement.command.NotifyProvisioningResultCommand;
import com.sylatix.mpsdk.remotemanagement.command.ProvisionCommand;
import com.sylatix.mpsdk.remotemanagement.command.ReplenishCommand;
import com.sylatix.mpsdk.remotemanagement.command.RequestSessionCommand;
import com.sylatix.mpsdk.remotemanagement.session.SessionHolder;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Factory pattern for remote management commands creation - IMPLEMENTATION
 */

public final class RemoteRequestFactoryImpl implements RemoteRequestFactory {

    private HttpManager httpManager;
    private RemoteManagementCrypto crypto;
    private CommunicationParametersProvider communicationParameters;
    private final RemoteManagementListener listener;
    private final SessionHolder sessionStore;
    private final WalletIdentificationDataProvider walletDataProvider;
    private final CommunicationRetryParametersProvider retryParameters;

    /**
     * Incremented atomically for each id, so ids made in the same millisecond, even on different
     * threads, still differ by their suffix.
     */
    private final AtomicLong requestCounter = new AtomicLong();

    /**
     * Constructor
     *
     * @param httpManager             the http manager
     * @param crypto                  the remote management crypto provider
     * @param listener                the remote management listener
     * @param sessionHolder           the session store
     * @param walletDataProvider      wallet information
     * @param communicationParameters communication parameters
     * @param retryParameters         communication retries parameters
     */
    public RemoteRequestFactoryImpl(HttpManager httpManager,
                                    RemoteManagementCrypto crypto, RemoteManagementListener listener,
                                    SessionHolder sessionHolder,
                                    WalletIdentificationDataProvider walletDataProvider,
                                    CommunicationParametersProvider communicationParameters,
                                    CommunicationRetryParametersProvider retryParameters) {

        // Stores references only; every command created later shares these same objects.
        this.httpManager = httpManager;
        this.crypto = crypto;
        this.sessionStore = sessionHolder;
        this.walletDataProvider = walletDataProvider;
        this.listener = listener;
        this.communicationParameters = communicationParameters;
        this.retryParameters = retryParameters;
    }

    /**
     * Create a request identifier
     *
     * @return the request identifier
     */
    private String generateRequestId() {
        // Builds a 17-digit yyyyMMddHHmmssSSS stamp in UTC and appends the counter. The third id
        // from this factory therefore ends in 3, and ids grow one digit longer once the counter
        // passes 9. A new SimpleDateFormat is made on each call, so no formatter instance is
        // shared between threads.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US);
        return simpleDateFormat.format(calendar.getTime()) + requestCounter.incrementAndGet();
    }

    @Override
    public GetTaskStatusCommand createDigitizedCardRequest(SessionHolder sessionStore,
                                                           String taskId) {
        // Uses the session holder argument, which shadows the field, and passes taskId as the
        // command's specific argument.
        return new GetTaskStatusCommand(this.generateRequestId(), this.httpManager, this.crypto, sessionStore,
                this.walletDataProvider, this.listener, this.communicationParameters, taskId, this.retryParameters);
    }

    @Override
    public NotifyProvisioningResultCommand createDigitizedCardDataRequest(SessionHolder sessionStore,
                                                                          String tokenReference, String provisioningStatus) {
        // Also uses the caller's session holder; tokenReference and provisioningStatus go to the
        // command in that order.
        return new NotifyProvisioningResultCommand(this.generateRequestId(), this.httpManager, this.crypto,
                sessionStore, this.walletDataProvider, this.listener, this.communicationParameters, tokenReference,
                provisioningStatus, this.retryParameters);
    }

    @Override
    public ReplenishCommand createSingleUseKeyUpdateRequest(String tokenUniqueReference,
                                                            SingleUseKeyStatus[] keys) {
        // Builds a ReplenishCommand for the token with the given key statuses, using the factory's
        // own session holder.
        return new ReplenishCommand(this.generateRequestId(), this.httpManager, this.crypto, this.sessionStore,
                this.walletDataProvider, this.listener, this.communicationParameters, tokenUniqueReference,
                keys, this.retryParameters);
    }

    @Override
    public RequestSessionCommand createResetRequest() {
        // RequestSessionCommand takes no command-specific argument.
        return new RequestSessionCommand(this.generateRequestId(), this.httpManager, this.crypto, this.sessionStore,
                this.walletDataProvider, this.listener, this.communicationParameters, this.retryParameters);
    }

    @Override
    public ChangeMobilePinCommand createPinRequest(String tokenUniqueReference,
                                                   PinDataProvider pinDataProvider) {
        // Creates the base PIN command; createChangePinRequest takes the same arguments but yields
        // the ChangePinRequest subclass, which has its own send and error reporting.
        return new ChangeMobilePinCommand(this.generateRequestId(), this.httpManager, this.crypto,
                this.sessionStore, this.walletDataProvider, this.listener, this.communicationParameters,
                tokenUniqueReference, pinDataProvider, this.retryParameters);
    }

    @Override
    public ChangePinRequest createChangePinRequest(String tokenUniqueReference,
                                                   PinDataProvider pinDataProvider) {
        return new ChangePinRequest(this.generateRequestId(), this.httpManager, this.crypto,
                this.sessionStore, this.walletDataProvider, this.listener, this.communicationParameters,
                tokenUniqueReference, pinDataProvider, this.retryParameters);
    }

    @Override
    public DeleteTokenCommand createSingleUseKeyStatusRequest(String tokenUniqueReference,
                                                              SingleUseKeyStatus[] keys) {
        // Builds a DeleteTokenCommand from the token reference and key statuses, using the
        // factory's own session holder.
        return new DeleteTokenCommand(this.generateRequestId(), this.httpManager, this.crypto, this.sessionStore,
                this.walletDataProvider, this.listener, this.communicationParameters,
                tokenUniqueReference, keys, this.retryParameters);
    }

    @Override
    public ProvisionCommand createActivationRequest() {
        // ProvisionCommand takes no command-specific argument.
        return new ProvisionCommand(this.generateRequestId(), this.httpManager, this.crypto, this.sessionStore,
                this.walletDataProvider, this.listener, this.communicationParameters, this.retryParameters);
    }

    @Override
    public GetSystemHealthCommand createDeleteRequest() {

        // Builds a GetSystemHealthCommand with only the shared dependencies.
        return new GetSystemHealthCommand(this.generateRequestId(), this.httpManager, this.crypto, this.sessionStore,
                this.walletDataProvider, this.listener, this.communicationParameters,  this.retryParameters);
    }
}
