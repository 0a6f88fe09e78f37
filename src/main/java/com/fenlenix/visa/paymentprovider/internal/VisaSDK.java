/*
 * Wraps one process-wide instance of the payment SDK facade and converts between JSON messages and
 * the facade's data objects. It covers device onboarding, token provisioning, regular and ODA
 * replenishment, token status changes and contactless transaction handling. Callers must call
 * initialize before getInstance, because the constructor sets up the facade that every other
 * method delegates to. Tokens are addressed from outside by a string reference, which is resolved
 * to a TokenKey by scanning all stored token data. Most methods catch exceptions, log them and
 * return null or false, but getReplenishmentRequest and storeReplenish have no try block.
 */
package com.fenlenix.visa.paymentprovider.internal;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.Gson;
import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.model.card.WalletCardStatus;
import com.fenlenix.visa.paymentprovider.error.VisaSDKInitException;
import com.pelvinex.cbp.external.aam.ReplenishAckRequest;
import com.pelvinex.cbp.external.aam.ReplenishRequest;
import com.pelvinex.cbp.external.common.DeviceInfo;
import com.pelvinex.cbp.external.common.EncDevicePersoData;
import com.pelvinex.cbp.external.common.ReplenishODAResponse;
import com.pelvinex.cbp.external.common.TokenInfo;
import com.pelvinex.cbp.external.common.UpdateReason;
import com.pelvinex.cbp.external.enp.ProvisionAckRequest;
import com.pelvinex.cbp.external.enp.ProvisionResponse;
import com.pelvinex.cbp.sdk.facade.VisaPaymentSDK;
import com.pelvinex.cbp.sdk.facade.VisaPaymentSDKImpl;
import com.pelvinex.cbp.sdk.facade.data.ApduResponse;
import com.pelvinex.cbp.sdk.facade.data.CVMPriority;
import com.pelvinex.cbp.sdk.facade.data.CvmMode;
import com.pelvinex.cbp.sdk.facade.data.TokenData;
import com.pelvinex.cbp.sdk.facade.data.TokenKey;
import com.pelvinex.cbp.sdk.facade.data.TokenStatus;
import com.pelvinex.cbp.sdk.facade.exception.VisaPaymentSDKException;
import com.pelvinex.cbp.sdk.facade.util.ContextHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;

public class VisaSDK {
	private static final Logger LOGGER = DELoggerFactory.getLogger(VisaSDK.class);

	/**
	 * Shared wrapper that only initialize and Reinit assign, both synchronized on the class, so
	 * getInstance sees either null or a fully constructed object.
	 */
	private static VisaSDK instance = null;

	/**
	 * Builds the wrapper only on the first successful call, and later calls keep the existing
	 * instance whatever context they pass. If construction throws, instance stays null, so a later
	 * call tries again.
	 */
	public static synchronized void initialize(Context context) throws VisaSDKInitException {
		if (instance == null) {
			instance = new VisaSDK(context);
		}
	}

	/**
	 * Unlike initialize, this always replaces the instance even when one exists. References
	 * obtained earlier from getInstance keep pointing at the previous wrapper object.
	 */
	private static synchronized void Reinit(Context context) throws VisaSDKInitException {
		LOGGER.debug("Reinit called");
		instance = new VisaSDK(context);
	}

	/**
	 * Throws instead of creating lazily because construction needs a Context, which this method
	 * does not receive.
	 */
	public static synchronized VisaSDK getInstance() throws VisaSDKInitException {
		if (instance == null) {
			throw new VisaSDKInitException("instance is null! call initialize before");
		}
		return instance;
	}

	/**
	 * Facade that every SDK method delegates to; it is assigned only in the constructor and is
	 * non-null once construction succeeds.
	 */
	private VisaPaymentSDK visaPaymentSDK = null;

	/**
	 * Passes the application context, not the given one, to both the facade initialization and
	 * ContextHelper. Any exception, including the one thrown for a null facade, is rethrown
	 * wrapped in a new VisaSDKInitException.
	 */
	private VisaSDK(Context context) throws VisaSDKInitException {
		try
		{
			LOGGER.debug("VisaPaymentSDKImpl initialize");
			VisaPaymentSDKImpl.initialize(context.getApplicationContext());
			ContextHelper.getInstance(context.getApplicationContext());
			visaPaymentSDK = VisaPaymentSDKImpl.getInstance();
			if (visaPaymentSDK == null) {
				throw new VisaSDKInitException("visaPaymentSDK init fail");
			}
		}
		catch (Exception ex) {
			throw new VisaSDKInitException(ex);
		}
	}

	/** SDK METHODS **/

	protected JSONObject getDeviceInfo(String deviceIdentity) {
		try
		{
			// Copies the facade's device information into a flat JSON object under the same field
			// names, and only deviceName is replaced by "unknown" when null or empty. Other null
			// fields are simply absent, since JSONObject.put with a null value stores no mapping.
			// Any failure, including a null DeviceInfo, is logged and yields null.
			DeviceInfo deviceInfo = visaPaymentSDK.getDeviceInfo(deviceIdentity);

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("osType", deviceInfo.getOsType());
			jsonObject.put("osVersion", deviceInfo.getOsVersion());
			jsonObject.put("osBuildID", deviceInfo.getOsBuildID());
			jsonObject.put("deviceType", deviceInfo.getDeviceType());
			jsonObject.put("deviceIDType", deviceInfo.getDeviceIDType());
			jsonObject.put("deviceBrand", deviceInfo.getDeviceBrand());
			jsonObject.put("deviceModel", deviceInfo.getDeviceModel());
			jsonObject.put("deviceName", getUnknownIfValueNullOrEmpty(deviceInfo.getDeviceName()));
			jsonObject.put("hostDeviceID", deviceInfo.getHostDeviceID());
			jsonObject.put("phoneNumber", deviceInfo.getPhoneNumber());

			return jsonObject;
		}
		catch (Exception e)
		{
			LOGGER.error("getDeviceInfo error: ", e.getMessage(), e);
			return null;
		}
	}

	public boolean onBoardDevicePerso(JSONObject pDevicePerso)
	{
		try
		{
			// Returns true only when neither parsing nor the facade call throws;
			// parseDevicePersoData returns null on its own failures, and that value is passed on
			// as it is.
			EncDevicePersoData devicePersoData = parseDevicePersoData(pDevicePerso);
			visaPaymentSDK.onBoardDevicePerso(devicePersoData);
			return true;
		}
		catch (Exception e)
		{
			LOGGER.error("onBoardDevicePerso error: ", e.getMessage(), e);
			return false;
		}
	}

	private EncDevicePersoData parseDevicePersoData(JSONObject pDevicePerso) {
		try
		{
			// Reads the nested "encDevicePerso" object and maps it with Gson, so the JSON field
			// names must match those of EncDevicePersoData. A missing key or a mapping error is
			// logged and gives null.
			JSONObject devicePersoData = pDevicePerso.getJSONObject("encDevicePerso");
			EncDevicePersoData persoData = new Gson().fromJson(devicePersoData.toString(), EncDevicePersoData.class);

			return persoData;
		}
		catch (Exception e) {
			LOGGER.error("parseDevicePersoData error {} {}", e.getMessage(), e);
			return null;
		}
	}

	public TokenKey storeToken(JSONObject jsonProviosionedToken) {
		TokenKey tokenKey = null;

		try {
			// Expects a string "vPanEnrollmentID" and an object "provisionResponse". The response
			// is mapped with Gson and stored under the enrollment id. The returned TokenKey is
			// null when any step throws, including a missing key.
			String vPanEnrollmentID = jsonProviosionedToken.getString("vPanEnrollmentID");
			LOGGER.debug("vPanEnrollmentID {}", vPanEnrollmentID);
			JSONObject _provisionResponse = jsonProviosionedToken.getJSONObject("provisionResponse");
			ProvisionResponse provisionResponse = parseProvisionigResponse(_provisionResponse);

			// The log line reads tokenInfo and its expiration date before storing, so if either is
			// absent it throws, the catch returns null and the token is not stored.
			LOGGER.debug("VISA Storing token with last 4: " + provisionResponse.getTokenInfo().getLast4() + " expiry:"
					+ provisionResponse.getTokenInfo().getExpirationDate().getYear() + "/"
					+ provisionResponse.getTokenInfo().getExpirationDate().getMonth());

			tokenKey = visaPaymentSDK.storeProvisionedToken(provisionResponse, vPanEnrollmentID);
		}
		catch (Exception e)
		{
			LOGGER.error("VISA-SDK: Cannot store provisioned token. Error: {} {}", e.getMessage(), e);
		}
		return tokenKey;
	}

	private ProvisionResponse parseProvisionigResponse(JSONObject pProvisionResponse)
	{
		Gson gson = new Gson();
		// No try here, so Gson errors reach the catch in storeToken.
		ProvisionResponse provisionResponse = gson.fromJson(pProvisionResponse.toString(), ProvisionResponse.class);

		return provisionResponse;
	}


	/**
	 * The key's token id as produced by String.valueOf; this string is the reference format that
	 * getTokenDataFromTokenID compares against.
	 */
	public String getTokenIDFromTokenKey(TokenKey tokenKey) {
		if (tokenKey == null)
			return null;
		else
			return String.valueOf(tokenKey.getTokenId());
	}

	public String getLast4DigitFromTokenKey(TokenKey tokenKey) {
		try {
			// A null TokenData, or a facade exception, is logged and gives null.
			return visaPaymentSDK.getTokenData(tokenKey).getTokenLast4();
		} catch (Exception e) {
			LOGGER.error("VISA-SDK: Cannot get last 4: {} {} ",e.getMessage(),e);
		}
		return null;
	}

	public JSONObject getProvisionAckRequest(String tokenReference) {
		try {
			// Resolves the reference to a key, which may be null, and asks the facade for the
			// provisioning acknowledgement. The JSON holds api and provisioningStatus, and
			// failureReason only when it is present. Any exception yields null.
			TokenKey tokenKey = getTokenKeyFromTokenID(tokenReference);

			LOGGER.debug("TokenKey {}", tokenKey);

			ProvisionAckRequest request = visaPaymentSDK.constructProvisionAck(tokenKey);

			JSONObject obj = new JSONObject();
			obj.put("api", request.getApi());
			obj.put("provisioningStatus", request.getProvisioningStatus());
			if (request.getFailureReason() != null) {
				obj.put("failureReason", request.getFailureReason());
			}
			return obj;

		} catch (Exception e) {
			LOGGER.error("getProvisionAckRequest error", e.getMessage(), e);
			return null;
		}
	}

	public TokenKey getTokenKeyFromTokenID(String tokenReference) {
		// A null reference returns null without reading the token store.
		if (tokenReference == null)
			return null;

		TokenData tokenData = getTokenDataFromTokenID(tokenReference);
		if (tokenData == null)
			return null;

		return tokenData.getTokenKey();
	}

	private TokenData getTokenDataFromTokenID(String tokenReference) {
		try {
			// Linear scan over all stored tokens. The first token whose key id string equals the
			// reference wins, so if two keys gave the same string only the earlier one in the list
			// is found. A null key gives a null id and is skipped. No match, a null list or any
			// exception from the facade all give null.
			List<TokenData> tokenDataList = visaPaymentSDK.getAllTokenData();
			for (TokenData tokenData : tokenDataList) {
				String tokenID = getTokenIDFromTokenKey(tokenData.getTokenKey());
				if (tokenID != null && tokenID.equals(tokenReference)) {
					return tokenData;
				}
			}
			return null;
		} catch (Exception e) {
			LOGGER.error("getTokenDataFromTokenID error {} ", e.getMessage());
			return null;
		}
	}

	/** REPLENISHMENT **/

	public JSONObject getReplenishmentRequest(String tokenReference) throws JSONException {
		// Builds {"signature":{"mac"},"encryptionMetaData" (only if
		// present),"tokenInfo":{"hceData":{"dynParams":{"api","sc","tvl":[...]}}}}. A null request
		// returns null. Null nested parts, such as signature or tvls, throw NullPointerException
		// out to the caller because nothing here catches.
		LOGGER.debug("getReplenishmentRequest tokenId {}", tokenReference);

		TokenKey tokenKey = getTokenKeyFromTokenID(tokenReference);
		ReplenishRequest request = visaPaymentSDK.constructReplenishRequest(tokenKey);
		if (request == null) {
			return null;
		}

		//build json of replenish request
		JSONObject signObject = new JSONObject();
		JSONArray tvsArray = new JSONArray();
		JSONObject dynParamObject = new JSONObject();
		JSONObject hceDataObject = new JSONObject();
		JSONObject tokenInfoObject = new JSONObject();
		JSONObject requestObject = new JSONObject();

		signObject.put("mac", request.getSignature().getMac());
		requestObject.put("signature", signObject);

		if (request.getEncryptionMetaData() != null) {
			requestObject.put("encryptionMetaData", request.getEncryptionMetaData());
		}

		dynParamObject.put("api", request.getTokenInfo().getHceData().getDynParams().getApi());
		dynParamObject.put("sc", request.getTokenInfo().getHceData().getDynParams().getSc());
		// Copies each TVL string in list order into the array stored under the singular key "tvl".
		for (String tvs : request.getTokenInfo().getHceData().getDynParams().getTvls()) {
			tvsArray.put(tvs);
		}
		dynParamObject.put("tvl", tvsArray);
		hceDataObject.put("dynParams", dynParamObject);
		tokenInfoObject.put("hceData", hceDataObject);
		requestObject.put("tokenInfo", tokenInfoObject);

		return requestObject;
	}

	public boolean storeReplenish(String tokenReference, JSONObject jsonReplenishResponse) {
		LOGGER.debug("storeReplenish tokenId {}", tokenReference);

		// Each missing level — key, replenishResponse, tokenInfo — is logged and returns false.
		// Otherwise the facade's own result is returned. Gson or facade exceptions are not caught
		// and reach the caller.
		TokenKey tokenKey = getTokenKeyFromTokenID(tokenReference);
		if (tokenKey == null) {
			LOGGER.error("TokenKey for tokenId not found");
			return false;
		}

		// Get token info from json
		JSONObject replenishResponse = jsonReplenishResponse.optJSONObject("replenishResponse");
		if (replenishResponse == null) {
			LOGGER.error("VisaSDK: Cannot get replenish response object...");
			return false;
		}
		JSONObject tokenInfo = replenishResponse.optJSONObject("tokenInfo");
		if (tokenInfo == null) {
			LOGGER.error("VisaSDK: Cannot get replenish tokenInfo object...");
			return false;
		}
		TokenInfo newTokenInfo = parseTokenInfoFromJSON(tokenInfo);
		return visaPaymentSDK.processReplenishmentResponse(tokenKey, newTokenInfo);
	}

	private static TokenInfo parseTokenInfoFromJSON(JSONObject tokenInfo) {
		Gson gson = new Gson();
		// Plain Gson mapping; the JSON field names must match TokenInfo.
		TokenInfo _tokenInfo = gson.fromJson(tokenInfo.toString(), TokenInfo.class);

		return _tokenInfo;
	}


	public JSONObject getReplenishmentConfirmRequest(String tokenReference) {
		LOGGER.debug("getReplenishmentConfirmRequest tokenId:{}", tokenReference);

		try {
			// Get tokenKey
			TokenKey tokenKey = getTokenKeyFromTokenID(tokenReference);
			if (tokenKey == null) {
				LOGGER.error("TokenKey not found for tokenId {}", tokenReference);
				return null;
			}
			// Construct replenishConfirm request
			ReplenishAckRequest replenishAckRequest = visaPaymentSDK.constructReplenishAcknowledgementRequest(tokenKey);

			JSONObject dynParamsObject = new JSONObject();
			JSONObject hceDataObject = new JSONObject();
			JSONObject tokenInfoObject = new JSONObject();

			dynParamsObject.put("api", replenishAckRequest.getTokenInfo().getHceData().getDynParams().getApi());
			dynParamsObject.put("sc", replenishAckRequest.getTokenInfo().getHceData().getDynParams().getSc());
			hceDataObject.put("dynParams", dynParamsObject);
			tokenInfoObject.put("hceData", hceDataObject);

			JSONObject requestObject = new JSONObject();
			requestObject.put("tokenInfo", tokenInfoObject);

			return requestObject;
		}
		catch (JSONException e) {
			LOGGER.error("VISA cannot construct replenishment CONFIRM request: {}", e.getMessage(), e);
			return null;
		}
	}



	public TokenData getDigitalCard(String tokenReference) {
		try {
			// Gives null when the reference is unknown or the facade throws.
			TokenKey tokenKey = getTokenKeyFromTokenID(tokenReference);
			if (tokenKey == null) {
				LOGGER.error("getDigitalCard fail: tokenKey is null for tokenReference {}", tokenReference);
				return null;
			}
			return visaPaymentSDK.getTokenData(tokenKey);

		} catch (Exception e) {
			LOGGER.error("getDigitalCard exception: {}", e.getMessage(), e);
		}
		return null;
	}

	public boolean deleteDigitalCard(String tokenReference) {
		// Deletion is a status update to DELETED on the facade. The method returns false for a
		// null reference, an unknown token or an exception.
		if (tokenReference == null)
			return false;
		try {
			TokenKey tokenKey = getTokenKeyFromTokenID(tokenReference);
			if (tokenKey == null) {
				LOGGER.debug("VISAHCEHelper tokenKey is null");
				return false;
			}
			visaPaymentSDK.updateTokenStatus(tokenKey, TokenStatus.DELETED);
			LOGGER.debug("deleteDigitalCard tokenId:{}",tokenReference);
			return true;

		} catch (Exception e) {
			LOGGER.error("deleteDigitalCard exception ", e.getMessage(), e);
		}
		return false;

	}

	public boolean blockUnblockDigitalCard(String tokenReference, WalletCardStatus cardStatus) {

		try {
			if (tokenReference == null) {
				LOGGER.error("blockUnblockDigitalCard fail: tokenId is null");
				return false;
			}

			// Get tokenKey
			TokenKey tokenKey = getTokenKeyFromTokenID(tokenReference);
			if (tokenKey == null) {
				LOGGER.error("blockUnblockDigitalCard fail: tokenKey is null");
				return false;
			}

			UpdateReason updateReason = new UpdateReason();
			updateReason.setReasonCode("CUSTOMER_CONFIRMED");

			// Blocked maps to SUSPENDED and Active maps to RESUME. Any other status, including
			// null, returns false without calling the facade.
			if (cardStatus == WalletCardStatus.Blocked) {
				updateReason.setReasonDesc("Blocked from customer app");
				visaPaymentSDK.updateTokenStatus(tokenKey, TokenStatus.SUSPENDED);
				LOGGER.debug("Blocked VISA card: {}", tokenReference);
			} else if (cardStatus == WalletCardStatus.Active) {
				updateReason.setReasonDesc("Unblocked from customer app");
				visaPaymentSDK.updateTokenStatus(tokenKey, TokenStatus.RESUME);
				LOGGER.debug("unblocked VISA card: {}", tokenReference);
			} else {
				LOGGER.error("blockUnblockDigitalCard fail: cardStatus is null or invalid: {}", cardStatus);
				return false;
			}
			return true;
		}
		catch (Exception e) {
			LOGGER.error("blockUnblockDigitalCard exception ", e.getMessage(), e);
		}
		return false;
	}

	public void selectCard(TokenKey tokenKey)
	{
		visaPaymentSDK.selectCard(tokenKey);
	}

	public void deselectCard()
	{
		visaPaymentSDK.deselectCard();
	}

	public void applyCVMSettings(boolean result, CvmMode cvmMode, CVMPriority cvmPriority) {
		LOGGER.debug("applyCVMSettings cvmVerified: {}; cvmMode {}", result, cvmMode);
		// A failure to set the priority list is only logged. The verified flag and the mode are
		// still applied, in that order.
		if (!visaPaymentSDK.setCVMPriorityList(cvmPriority)) {
			LOGGER.debug("applyCVMSettings priority set fail");
		}
		visaPaymentSDK.setCvmVerified(result);
		visaPaymentSDK.setCvmVerificationMode(cvmMode);
	}

	public ApduResponse processCommandApdu(byte[] commandApdu, Bundle bundle)
	{
		// Passes the facade's current verified flag, so applyCVMSettings must run before the
		// command APDU arrives for the result to count in this transaction.
		return visaPaymentSDK.processCommandApdu(commandApdu, bundle, visaPaymentSDK.isCvmVerified());
	}

	public boolean processTransactionComplete(TokenKey tokenKey)
	{
		// Delegates directly; the facade's result is returned unchanged and nothing is caught.
		return visaPaymentSDK.processTransactionComplete(tokenKey);
	}

	/**
	 * Reset and Reinit the SDK.
	 */
	public synchronized boolean resetAndReinit(Context context) {
		LOGGER.debug("resetAndReinit");
		// Resets the facade held by this wrapper, then Reinit builds a new shared instance. If
		// reset throws, Reinit is skipped and the old instance stays shared. This method locks the
		// wrapper object while Reinit locks the class. It returns true only when both steps
		// succeed.
		try {
			visaPaymentSDK.reset(context);
			Reinit(context);
			return true;
		} catch (VisaPaymentSDKException e) {
			LOGGER.error("resetAndReinit fail {}", e);
		} catch (VisaSDKInitException e) {
			LOGGER.error("reinit fail {}", e.getMessage(), e);
		} catch (Exception e) {
			LOGGER.error("unexpected reset fail {}", e.getMessage(), e);
		}
		return false;
	}







	// *************************************************************************
	// ODA REPLENISHMENT
	// *************************************************************************

	/**
	 * Replenish token from ODA Replenish Response
	 */
	public boolean storeReplenishODA(String tokenId, JSONObject requestReplenishODAResponse) {


		// Unlike storeReplenish, the whole JSON object is mapped, not a nested field. The method
		// returns false for an unknown token, a parse failure or a facade exception, and true
		// otherwise.
		TokenKey tokenKey = getTokenKeyFromTokenID(tokenId);
		if (tokenKey == null) {
			LOGGER.error("storeReplenishODA fail: tokenKey not found");
			return false;
		}
		ReplenishODAResponse replenishODAResponse = parseReplenishODAResponse(requestReplenishODAResponse);
		if (replenishODAResponse == null) {
			LOGGER.error("parseReplenishODAResponse fail");
			return false;
		}

		try {
			visaPaymentSDK.processODAReplenishResponse(tokenKey, replenishODAResponse);
			return true;
		} catch (Exception e) {
			LOGGER.error("processODAReplenishResponse fail:", e.getMessage(), e);
			return false;
		}
	}

	private ReplenishODAResponse parseReplenishODAResponse(JSONObject _replenishODAResponse){
		try {
			Gson gson = new Gson();
			// Gson mapping of the whole object; any mapping error is logged and gives null.
			ReplenishODAResponse replenishODAResponse = gson.fromJson(_replenishODAResponse.toString(), ReplenishODAResponse.class);
			return replenishODAResponse;
		} catch (Exception e) {
			LOGGER.error("parseReplenishODAResponse", e.getMessage(), e);
			return null;
		}
	}

	public static String getUnknownIfValueNullOrEmpty(String value) {
		// For example, null gives "unknown" and "" gives "unknown", while " " is returned
		// unchanged because whitespace is not trimmed.
		if (value == null || value.isEmpty())
			return "unknown";

		return value;
	}

	/**
	 * Returns the keys of all tokens with ACTIVE status, or null on failure.
	 */
	public List<TokenKey> getAllActiveTokensKey(Context context) {
		LOGGER.debug("Try to get all keys of active tokens");
		List<TokenKey> tokenKeys = null;
		try {
			// Uses the context overload of getAllTokenData. Returns null if it returns null, and
			// an empty list if no token is active.
			List<TokenData> tokens = visaPaymentSDK.getAllTokenData(context); //get all tokens from Visa SDK
			if (tokens == null)
				return null;

			tokenKeys = new ArrayList<>();

			for(TokenData token : tokens) {
				String status = token.getTokenStatus();
				// Keep only tokens with ACTIVE status
				if (status != null && status.equals("ACTIVE")) {
					tokenKeys.add(token.getTokenKey());
				}
				else
				{
					LOGGER.error("Skip token with key {} :  invalid status {}", token.getTokenKey(), status);
				}
			}
		}
		catch (Exception e) {
			LOGGER.error("getAllTokens fails: {}", e.getMessage(), e);
			return null;
		}
		return tokenKeys;
	}

	public List<TokenKey> getTokensKeysToReplenish(Context context) {
		List<TokenKey> tokensToReplenish = null;
		try {
			// Returns the facade's list unchanged, or null if the facade throws.
			tokensToReplenish =  visaPaymentSDK.getListOfTokensForReplenishment(context);
		} catch (Exception e) {
			LOGGER.error("getTokensKeysToReplenish fails: {}", e.getMessage(), e);
		}
		return tokensToReplenish;
	}

	public List<TokenKey> getTokensKeysToODAReplenish(Context context) {
		List<TokenKey> tokensToReplenish = null;
		try {
			// Same pattern for ODA tokens: the facade's list, or null on an exception.
			tokensToReplenish =  visaPaymentSDK.getListOfODATokensForReplenishment(context);
		} catch (Exception e) {
			LOGGER.error("getTokensKeysToODAReplenish fails: {}", e.getMessage(), e);
		}
		return tokensToReplenish;
	}

}
