/*
 * Acts as the remote-management front end: it derives and stores the mobile keys during
 * registration, turns push notifications into management sessions, and queues commands for the
 * server, while also receiving command callbacks and relaying them to the app's event listener.
 * initialize must run first, because it builds the shared session holder, the command queue and
 * the request factory that the other methods use. Registration takes two steps:
 * getRegistrationRequestData creates an RGK kept in a field, and setRegistrationResponseData
 * consumes it. Public request methods admit a command only when the queue reports nothing pending,
 * and a push notification sets the session and then asks the queue to run its pending commands.
 */
package com.sylatix.mpsdk.remotemanagement;

import android.text.TextUtils;

import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.CommunicationParametersProvider;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.RemoteManagementCrypto;
import com.sylatix.mpsdk.componentinterface.crypto.SessionData;
import com.sylatix.mpsdk.componentinterface.crypto.WalletIdentificationDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.keys.CmsDPublicKeyEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.DekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RMKekEncryptedMobileKeys;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedData;
import com.sylatix.mpsdk.componentinterface.crypto.keys.RgkEncryptedMobileKeys;
import com.sylatix.mpsdk.componentinterface.http.HttpManager;
import com.sylatix.mpsdk.componentinterface.remotemanagement.CommunicationRetryParametersProvider;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RegistrationRequestParameters;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationEventListener;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationManager;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteManagementException;
import com.sylatix.mpsdk.remotemanagement.command.ChangeMobilePinCommand;
import com.sylatix.mpsdk.remotemanagement.command.ChangePinRequest;
import com.sylatix.mpsdk.remotemanagement.command.DeleteTokenCommand;
import com.sylatix.mpsdk.remotemanagement.command.GetSystemHealthCommand;
import com.sylatix.mpsdk.remotemanagement.command.NotifyProvisioningResultCommand;
import com.sylatix.mpsdk.remotemanagement.command.ProvisionCommand;
import com.sylatix.mpsdk.remotemanagement.command.ReplenishCommand;
import com.sylatix.mpsdk.remotemanagement.command.RequestSessionCommand;
import com.sylatix.mpsdk.remotemanagement.commands.RemoteManagementListener;
import com.sylatix.mpsdk.remotemanagement.commands.RemoteRequest;
import com.sylatix.mpsdk.remotemanagement.commands.RemoteRequestFactory;
import com.sylatix.mpsdk.remotemanagement.commands.RemoteRequestFactoryImpl;
import com.sylatix.mpsdk.remotemanagement.queue.CommandContext;
import com.sylatix.mpsdk.remotemanagement.queue.CommandState;
import com.sylatix.mpsdk.remotemanagement.queue.CommandQueue;
import com.sylatix.mpsdk.remotemanagement.queue.CommandQueueImpl;
import com.sylatix.mpsdk.remotemanagement.session.DefaultSessionHolder;
import com.sylatix.mpsdk.remotemanagement.session.ManagementSession;
import com.sylatix.mpsdk.remotemanagement.session.SessionHolder;
import com.sylatix.mpsdk.remotemanagement.json.encrypted.CmsDPushNotification;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.security.GeneralSecurityException;
import java.util.ArrayList;

/**
 * initialize passes this object to both the command queue and the request factory, so the callback
 * methods below are how those components report back; each callback relays to the event listener
 * set in initialize.
 */
public class RemoteCommunicationManagerImpl implements RemoteCommunicationManager, RemoteManagementListener,
		CommandContext {
	/**
	 * Sdk logger.
	 */
	private final LogUtils logger =
			LogUtils.getInstance("REMOTE MANAGEMENT | " + RemoteCommunicationManagerImpl.class.getName());
	/**
	 * Remote management crypto.
	 * RemoteManagementCrypto provides the cryptographic operations the SDK needs to perform
	 * while processing remote management commands.
	 */
	private RemoteManagementCrypto remoteManagementCrypto;
	/**
	 * RGK encrypted data.
	 */
	private RMKekEncryptedData encryptedRgk;

	/**
	 * Communication event listener.
	 */
	private RemoteCommunicationEventListener eventListener;

	/**
	 * Communication parameters provider.
	 * CommunicationParametersProvider provides and stores the RMKEK-encrypted DEK,
	 * the RMKEK-encrypted MAC Key, and the RMKEK-encrypted Transport Key (together
	 * known as the RMKEK-encrypted Mobile Keys), and the Wallet ID.
	 */
	private CommunicationParametersProvider communicationParametersProvider;
	/**
	 * wallet identification Data provider.
	 */
	private WalletIdentificationDataProvider walletIdProvider;
	/**
	 * Session holder.
	 */
	SessionHolder queue;
	/**
	 * Pending request id.
	 */
	private String pendingRequestId;
	/**
	 * Digitized card.
	 */
	private DigitizedCard digitizedCard;

	/**
	 * Built in initialize from the HTTP manager, crypto, providers, the shared session holder and
	 * this object; each request method below gets its command from here.
	 */
	RemoteRequestFactory requestBuilder;
	/**
	 * Created in initialize with this object and the session holder; its pending count decides in
	 * enqueueRequest whether a new request is accepted.
	 */
	CommandQueue responseProcessor;
	/**
	 * Gets the same crypto and communication parameters provider whose mobile keys
	 * setRegistrationResponseData stores; processNotificationData uses it to turn a push payload
	 * into a session.
	 */
	PushNotificationDecryptor helper;

	/**
	 * Each relay below calls one event listener method with no state of its own, so the pairing of
	 * queue callback to listener method is fixed entirely in this class; changing either side
	 * means checking these pairings.
	 */
	@Override
	public final void onFinished() {
		this.eventListener.onSetWalletPinSucceeded();
	}

	@Override
	public final void onProgress(String requestId) {
		this.eventListener.onChangeWalletMobilePinStarted(requestId);
	}

	@Override
	public final void onCancelled() {
		this.eventListener.onChangeWalletPinSucceeded();
	}

	@Override
	public final void onQueueEmpty() {
		this.eventListener.onSystemHealthCompleted();
	}

	@Override
	public final void onRequestFailed(int retryAfter, String errorCode,
								String description, Exception e) {
		this.eventListener.onSetWalletPinFailed(retryAfter, errorCode, description, e);
	}

	@Override
	public final void onCardUpdated(DigitizedCard digitizedCard, String requestId) {
		// Sending a notification that the digitized card information was received by the SDK.
		this.digitizedCard = digitizedCard;
		// Both values wait here for onRequestStarted, which clears the id but not the card.
		this.pendingRequestId = requestId;

		NotifyProvisioningResultCommand notifyProvisioningResultCommand =
				requestBuilder.createDigitizedCardDataRequest(queue, requestId,
						"SUCCESS");
		// Enqueued straight on the queue rather than through enqueueRequest, so it is accepted
		// even while other commands are pending.
		responseProcessor.enqueue(notifyProvisioningResultCommand);
	}

	@Override
	public final void onRequestCompleted(RemoteRequest successRequest, String subStatus) {
		// The request id reported to the listener is taken from the request object, not passed in
		// separately.
		this.eventListener.onDeleteCardSuccess(subStatus, successRequest.getRequestId());
	}

	@Override
	public final void onRequestError(RemoteRequest errorRequest, String errorCode,
							   String description, String subStatus, Exception exception) {
		this.eventListener.onDeleteCardFailed(errorCode, errorRequest.getRequestId(), description, subStatus, exception);
	}

	@Override
	public final void onInfo(String errorCode) {
		eventListener.onTaskStatusReceived(errorCode);
	}

	@Override
	public final void onHttpError(String requestId, int retryAfter, String errorCode,
							String description, Exception e) {
		this.eventListener.onChangeCardPinFailed(requestId, retryAfter, errorCode, description, e);
	}

	@Override
	public final void onSuccess(String subStatus, String appId) {
		this.eventListener.onChangeCardMobilePinStarted(subStatus, appId);
	}

	@Override
	public final void onFailure(String subStatus, String appId, Exception exception) {
		this.eventListener.onSystemHealthFailure(subStatus, appId, exception);
	}

	/**
	 * Uses the same listener method as onSessionError, passing a null exception because this
	 * callback has none.
	 */
	@Override
	public final void onStatusChanged(String subStatus, String appId, String sessionId) {
		this.eventListener.onProvisionFailure(subStatus, appId, sessionId, null);
	}

	/**
	 * The four values are passed in the same positions that onStatusChanged uses for subStatus,
	 * appId and sessionId.
	 */
	@Override
	public final void onSessionError(String appId, String message, String reason, Exception exception) {
		this.eventListener.onProvisionFailure(appId, message, reason, exception);
	}

	@Override
	public final void onSingleUseKeysReceived(String subStatus, String appId, ArrayList<SingleUseKey> result) {
		this.eventListener.onReplenishSucceeded(subStatus, appId, result);
	}

	@Override
	public final void onRequestStarted() {
		// Example: onCardUpdated(card, "r1") followed by onRequestStarted reports
		// onProvisionSucceeded(card, "r1"); a second onRequestStarted without a new card update
		// reports nothing, because the id is now null even though the card is still held.
		if (!TextUtils.isEmpty(pendingRequestId) && digitizedCard != null) {
			this.eventListener.onProvisionSucceeded(digitizedCard, pendingRequestId);
		}
		// Cleared whether or not success was reported, so each onCardUpdated yields at most one
		// provisioning success.
		pendingRequestId = null;
	}

	@Override
	public final void onRetryFailed(int retryAfter, String errorCode,
							  String description, Exception e) {
		this.eventListener.onChangeWalletPinFailed(retryAfter, errorCode, description, e);
	}

	@Override
	public final void onRequestRetryFailed(RemoteRequest request, String description,
									 String errorCode, String requestId, Exception exception) {
		// Two ids reach the listener: the request object's own id in the second position and the
		// requestId argument in the fourth.
		this.eventListener.onReplenishFailed(description, request.getRequestId(), errorCode, requestId, exception);
	}

	@Override
	public final void onWarning(String tokenRef) {
		this.eventListener.onChangeCardPinSucceeded(tokenRef);
	}

	@Override
	public final void onHttpRetryError(String requestId, int retryAfter,
								 String errorCode, String description, Exception e) {
		this.eventListener.onSetCardPinFailed(requestId, retryAfter, errorCode, description, e);
	}

	@Override
	public final void onRetryFailure(String subStatus, String appId, Exception exception) {
		this.eventListener.onTaskStatusReceivedFailure(subStatus, appId, exception);
	}

	@Override
	public final void onCompleted() {
		this.eventListener.onRequestSessionSuccess();
	}

	@Override
	public final void onPinUpdated(String tokenRef) {
		this.eventListener.onSetCardPinSucceeded(tokenRef);
	}

	@Override
	public final void onStepFailed(String errorCode, String description,
							 Exception e) {
		eventListener.onRequestSessionFailure(errorCode, description, e);
	}

	@Override
	public void initialize(final RemoteManagementCrypto remoteManagementCrypto,
						   final HttpManager httpManager,
						   final RemoteCommunicationEventListener eventListener,
						   final CommunicationParametersProvider communicationParametersProvider,
						   final WalletIdentificationDataProvider walletIdentificationDataProvider,
						   final CommunicationRetryParametersProvider communicationRetryParametersProvider) {
		// The holder is created first because the queue and the factory both take it; sharing this
		// one instance lets commands see the session that processNotificationData stores.
		queue = new DefaultSessionHolder();
		responseProcessor = new CommandQueueImpl(this, queue);
		this.communicationParametersProvider = communicationParametersProvider;

		this.remoteManagementCrypto = remoteManagementCrypto;
		this.walletIdProvider = walletIdentificationDataProvider;
		this.eventListener = eventListener;
		this.helper = new PushNotificationDecryptor(remoteManagementCrypto, communicationParametersProvider);
		this.requestBuilder = new RemoteRequestFactoryImpl(httpManager, remoteManagementCrypto,
				this, queue, walletIdentificationDataProvider,
				communicationParametersProvider, communicationRetryParametersProvider);
	}

	@Override
	public RegistrationRequestParameters getRegistrationRequestData(final byte[] publicKey,
																	final PinDataProvider pinDataProvider)
			throws GeneralSecurityException {
		try {
			// Each call replaces the stored RGK, so the response later given to
			// setRegistrationResponseData must answer the most recent request; the earlier RGK is
			// no longer available.
			encryptedRgk = remoteManagementCrypto.generateEncryptedRgk();

			final CmsDPublicKeyEncryptedData signedRgk =
					remoteManagementCrypto.createSignedRgk(encryptedRgk, publicKey);

			RgkEncryptedData tempEncData = null;
			// Without a PIN provider no PIN block is encrypted and getNewMobilePin returns null.
			if (pinDataProvider != null) {
				tempEncData = remoteManagementCrypto.
						encryptPinBlockWithRgk(encryptedRgk, walletIdProvider,
								pinDataProvider.getEncryptedNewPin());
			}

			final RgkEncryptedData newMobilePin = tempEncData;
			return new RegistrationRequestParameters() {
				@Override
				public CmsDPublicKeyEncryptedData getRandomGeneratedKey() {
					return signedRgk;
				}

				@Override
				public RgkEncryptedData getNewMobilePin() {
					if (newMobilePin == null) {
						return null;
					}
					return newMobilePin;
				}

			};
		} catch (GeneralSecurityException e) {
			// Any crypto failure is rethrown as the same exception type with the cause kept and
			// the error code appended to the message text.
			throw new GeneralSecurityException("Failed to get registration request parameters "
					+ "SDK_CRYPTO_OPERATION_FAILED",
					e);
		}
	}

	@Override
	public void setRegistrationResponseData(RgkEncryptedMobileKeys encryptedMobileKeysRgkEncrypted, String encWalletId)
			throws GeneralSecurityException {
		// Read before the RGK check, so a null argument throws NullPointerException here rather
		// than the GeneralSecurityException below.
		final String keySetId = encryptedMobileKeysRgkEncrypted.getKeySetId();
		// Requires a prior successful getRegistrationRequestData on this instance; otherwise there
		// is no RGK to unwrap the server's keys with.
		if (encryptedRgk == null || encryptedRgk.getEncryptedData() == null) {
			throw new GeneralSecurityException("Unable to retrieve RGK "
					+ "SDK_CRYPTO_OPERATION_FAILED");
		}

		try {
			// Each of the three keys is re-wrapped from the RGK to the RMKEK with the same RGK; if
			// any exchange throws, nothing is stored, because storing happens only after all three
			// succeed.
			final RMKekEncryptedData dekRmKekEncrypted =
					remoteManagementCrypto.exchangeRgkForRmKek(
							encryptedRgk, encryptedMobileKeysRgkEncrypted.getEncryptedDek());

			final RMKekEncryptedData macRmKekEncrypted =
					remoteManagementCrypto.exchangeRgkForRmKek(
							encryptedRgk, encryptedMobileKeysRgkEncrypted.getEncryptedMacKey());

			final RMKekEncryptedData transportRmKekEncrypted =
					remoteManagementCrypto.exchangeRgkForRmKek(
							encryptedRgk, encryptedMobileKeysRgkEncrypted.getEncryptedTransportKey());

			RMKekEncryptedMobileKeys encryptedMobileKeysRmKekEncrypted = new RMKekEncryptedMobileKeys() {
				@Override
				public String getKeySetId() {
					return keySetId;
				}

				@Override
				public RMKekEncryptedData getEncryptedDek() {
					return dekRmKekEncrypted;
				}

				@Override
				public RMKekEncryptedData getEncryptedMacKey() {
					return macRmKekEncrypted;
				}

				@Override
				public RMKekEncryptedData getEncryptedTransportKey() {
					return transportRmKekEncrypted;
				}
			};

			// The key set id, the three converted keys and the encrypted wallet id are stored
			// together in one call.
			communicationParametersProvider.
					setCommunicationParameters(encryptedMobileKeysRmKekEncrypted,
							encWalletId);
		} catch (GeneralSecurityException e) {
			throw new GeneralSecurityException("Failed to get registration request parameters "
					+ "SDK_CRYPTO_OPERATION_FAILED",
					e);
		}
	}

	@Override
	public DekEncryptedData getSetPinRequestData(PinDataProvider pinDataProvider)
			throws GeneralSecurityException {

		// If no communication parameters are stored, there is no DEK to encrypt with and the
		// method throws instead.
		if (communicationParametersProvider.hasCommunicationParameters()) {
			DekEncryptedData tempEncData;
			try {
				RMKekEncryptedData dekRmKekEncrypted = communicationParametersProvider.
						getEncryptedMobileKeys().getEncryptedDek();
				tempEncData = remoteManagementCrypto.
						encryptPinBlockWithDek(dekRmKekEncrypted,
								walletIdProvider, pinDataProvider.
										getEncryptedNewPin());
			} catch (GeneralSecurityException e) {
				throw new GeneralSecurityException(
						"Failed to get registration request parameters "
								+ "SDK_CRYPTO_OPERATION_FAILED",
						e);
			}
			return tempEncData;
		} else {
			throw new GeneralSecurityException("Communication parameters are missing "
					+ "SDK_CRYPTO_OPERATION_FAILED");
		}
	}

	@Override
	public WalletIdentificationDataProvider getWalletIdentificationDataProvider() {
		return walletIdProvider;
	}

	@Override
	public void processNotificationData(final String notificationData)
			throws RemoteManagementException {
		ManagementSession managementSession;
		// An empty string is rejected the same way as null, before any parsing.
		if (notificationData == null || notificationData.length() == 0) {
			throw new RemoteManagementException("Push notification data is null or zero length",
					"SDK_INVALID_INPUTS");
		}

		try {
			final CmsDPushNotification cmsDPushNotification =
					CmsDPushNotification.valueOf(notificationData);
			new StringBuilder("cmsDPushNotification= ").append(cmsDPushNotification.toString());
			managementSession = helper.decryptPushNotification(cmsDPushNotification);
			// The session must be stored before executePendingRequests so that queued commands run
			// with the freshly decrypted session.
			this.queue.setSession(managementSession);
			// poll pending requests
			this.responseProcessor.executePendingRequests();
		} catch (RemoteManagementException e) {
			new StringBuilder("Unable to parse push notification data: ").append(e.getMessage())
					.append(e.getErrorCode());
			// Keeps the original error code and only prefixes the message.
			throw new RemoteManagementException("Unable to parse push notification data: "
					+ e.getMessage(), e.getErrorCode());
		} catch (Exception e) {
			new StringBuilder("Unable to parse push notification data: ").append(e.getMessage())
					.append("SDK_INVALID_INPUTS");
			// Any other failure, including runtime exceptions from parsing or decryption, is
			// reported with SDK_INVALID_INPUTS.
			throw new RemoteManagementException("Unable to parse push notification data: "
					+ e.getMessage(),
					"SDK_INVALID_INPUTS");
		}

		// Reached only when parsing and decryption succeeded; it reads the session just stored.
		if (queue.getSession() != null && queue.getSession().sessionData != null) {
			SessionData sessionData = queue.getSession().sessionData;
			if (sessionData.getPendingAction() != null) {
				ProvisionCommand toBeEnqueued;
				switch (sessionData.getPendingAction()) {
					case "PROVISION":
						// The activation command is enqueued directly after the pending requests
						// were asked to run, bypassing enqueueRequest's busy check.
						toBeEnqueued = requestBuilder.createActivationRequest();
						break;
					// A token unique reference in the session selects the card-level reset event;
					// without one the wallet-level event is sent, and in both cases cancelAll is
					// then called on the queue.
					case "RESET_MOBILE_PIN":
						toBeEnqueued = null;
						if (queue.getSession().sessionData.getTokenUniqueReference() != null) {
							eventListener.onCardPinReset(queue.getSession().
									sessionData.getTokenUniqueReference());
						} else {
							eventListener.onWalletPinReset();
						}
						// clear pending requests if any
						this.responseProcessor.cancelAll();
						break;
					// Any other pending action leaves the queue untouched and enqueues nothing.
					default:
						toBeEnqueued = null;
						new StringBuilder("Default pending action= ").append(
								sessionData.getPendingAction());
						break;
				}

				if (toBeEnqueued != null) {
					responseProcessor.enqueue(toBeEnqueued);
				}
			}
		}
	}

	@Override
	public boolean cancelPendingRequests() {
		// Returns true whatever the queue held, including when it was already empty.
		this.responseProcessor.cancelAll();
		return true;
	}

	@Override
	public String getCurrentRequestId() {
		return responseProcessor.getCurrentRequestId();
	}

	@Override
	public final RequestSessionCommand createRequestSessionCommand() {
		// Built by createResetRequest and returned without being enqueued, so the caller decides
		// when it runs.
		RequestSessionCommand request = requestBuilder.createResetRequest();
		new StringBuilder("creating a requestSessionCommand request ID= ").append(request.getRequestId());
		return request;
	}

	@Override
	public String requestChangePin(String cardId, PinDataProvider pinDataProvider) {
		ChangePinRequest changePinRequest = requestBuilder.createChangePinRequest(cardId, pinDataProvider);
		// The id is returned even when enqueueRequest rejected the command, so callers learn of a
		// rejection only through the command's status.
		enqueueRequest(changePinRequest);
		return changePinRequest.getRequestId();
	}

	@Override
	public String requestChangeWalletPin(PinDataProvider pinDataProvider) {
		// A null card id is what makes this the wallet-level variant of the same change-PIN
		// request.
		ChangePinRequest changePinRequest = requestBuilder.createChangePinRequest(null, pinDataProvider);
		enqueueRequest(changePinRequest);
		return changePinRequest.getRequestId();
	}

	@Override
	public String requestDeleteCard(String cardId, SingleUseKeyStatus[] singleUseKeyStatus) {
		DeleteTokenCommand deleteTokenCommand =
				requestBuilder.createSingleUseKeyStatusRequest(cardId, singleUseKeyStatus);
		enqueueRequest(deleteTokenCommand);
		return deleteTokenCommand.getRequestId();
	}

	@Override
	public String requestReplenish(String cardId, SingleUseKeyStatus[] singleUseKeyStatus) {
		ReplenishCommand replenishCommand = requestBuilder.createSingleUseKeyUpdateRequest(cardId, singleUseKeyStatus);
		enqueueRequest(replenishCommand);
		return replenishCommand.getRequestId();
	}

	@Override
	public String requestSetPin(String cardId, PinDataProvider pinDataProvider) {
		ChangeMobilePinCommand mobilePinCommand =
				requestBuilder.createPinRequest(cardId, pinDataProvider);
		enqueueRequest(mobilePinCommand);
		return mobilePinCommand.getRequestId();
	}

	@Override
	public String requestSetWalletPin(PinDataProvider pinDataProvider) {
		ChangeMobilePinCommand mobilePinCommand =
				requestBuilder.createPinRequest(null, pinDataProvider);
		enqueueRequest(mobilePinCommand);
		return mobilePinCommand.getRequestId();
	}

	@Override
	public String requestSystemHealth() {
		GetSystemHealthCommand getSystemHealthCommand =
				requestBuilder.createDeleteRequest();
		enqueueRequest(getSystemHealthCommand);
		return getSystemHealthCommand.getRequestId();
	}

	@Override
	public void requestTaskStatusUpdate(String requestId) {
		// Returns no id, so a rejection by enqueueRequest is visible only through the command's
		// status and cancellation.
		enqueueRequest(requestBuilder.createDigitizedCardRequest(queue, requestId));
	}

	// Rejects the request while another one is still being processed.
	private void enqueueRequest(RemoteRequest request) {
		// Example: with one command still pending, the count is 1, so the new request gets
		// ALREADY_IN_PROCESS and is cancelled; only at a count of 0 is it enqueued. Commands
		// enqueued directly by onCardUpdated and processNotificationData skip this check.
		if (responseProcessor.getPendingCount() > 0) {
			RemoteRequest currentRequest = responseProcessor.getCurrentRequest();
			new StringBuilder("ALREADY_IN_PROCESS ").append((currentRequest == null) ? "NULL" : currentRequest.getUrl());
			request.setStatusCode(CommandState.ALREADY_IN_PROCESS);
			request.cancel();
		} else {
			responseProcessor.enqueue(request);
		}
	}
}
