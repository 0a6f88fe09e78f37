/*
 * Keeps one shared, lazily created holder of the app's wallet session state and a single Volley
 * request queue, and sends JSON requests to the server through that queue. Screens store values
 * such as the session IDs, the selected address, the current card and the wallet steps with
 * setters, and later read them back from the same instance. Three request helpers build Volley
 * JSON requests, each with a one-minute timeout and no retries. Each helper passes the server's
 * JSON reply or the Volley error to an ICBQServerManagerListener. sendOtp reads the stored session
 * ID, builds the OTP request body and posts it without an authorization header.
 */
package com.mellelix.CBMobile;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.mellelix.CBMobile.models.AddressWrapper;
import com.mellelix.CBMobile.models.TransactionItem;
import com.vinay.stepview.models.Step;
import com.fenlenix.mwalletsdk.model.card.WalletCard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CBQServerManager {

    /**
     * Created on the first getInstance call and kept for the life of the process, so every caller
     * sees the same stored state and the same queue.
     */
    private static CBQServerManager instance = null;

    private String modeURL;
    /**
     * sessionId travels inside the OTP request body built by sendOtp, while cbqSessionId is sent
     * as the Authorization header by getRequestWithAuthorization.
     */
    private String sessionId;
    private String cbqSessionId;
    private AddressWrapper selectedAddress;
    private TransactionItem transactionItem;
    private WalletCard CurrentWalletCard;
    private String language;
    private String checkoutID;
    private String pushPriority;
    /**
     * These boxed flags stay null until set, so unboxing getIsLogged or getIsDigitized into a
     * boolean before its setter has run throws a NullPointerException.
     */
    private Boolean isLogged;
    private Boolean isDigitized;
    private JSONObject localization;
    /**
     * Null until setWalletSteps has been called at least once.
     */
    private List<Step> walletSteps;
    private String userId;
    private String pushToken;


    /**
     * Built once in the constructor; every request sent by this class is added to this queue.
     */
    private RequestQueue requestQueue;


    /**
     * Gets an instance of the class if exists returns it
     * if not creates a new one.
     * @param context
     */
    public static CBQServerManager getInstance(Context context) {
        // Only the context from the first call is used; contexts passed later are ignored because
        // the instance already exists.
        if (instance == null) {
            instance = new CBQServerManager(context);
        }
        return instance;
    }

    private CBQServerManager(Context context) {
        // Volley.newRequestQueue both creates and starts the queue, so requests added later are
        // dispatched without a separate start call.
        requestQueue = Volley.newRequestQueue(context);
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public String getModeURL() {
        return modeURL;
    }

    public void setModeURL(String modeURL) {
        this.modeURL = modeURL;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getCbqSessionId() {
        return cbqSessionId;
    }

    public void setCbqSessionId(String cbqSessionId) {
        this.cbqSessionId = cbqSessionId;
    }

    public AddressWrapper getSelectedAddress() {
        return selectedAddress;
    }

    public void setTransactionItem(TransactionItem transactionItem) {
        this.transactionItem = transactionItem;
    }

    public TransactionItem getTransactionItem() {
        return transactionItem;
    }

    public void setSelectedAddress(AddressWrapper selectedAddress) {
        this.selectedAddress = selectedAddress;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getCheckoutID() {
        return checkoutID;
    }

    public void setCheckoutID(String checkoutID) {
        this.checkoutID = checkoutID;
    }

    public String getPushPriority() {
        return pushPriority;
    }

    public void setPushPriority(String pushPriority) {
        this.pushPriority = pushPriority;
    }

    public Boolean getIsLogged() {
        return isLogged;
    }

    public void setIsLogged(Boolean isLogged) {
        this.isLogged = isLogged;
    }

    public JSONObject getLocalization() {
        return localization;
    }

    public void setLocalization(JSONObject localization) {
        this.localization = localization;
    }

    public Boolean getIsDigitized() {
        return isDigitized;
    }

    public void setIsDigitized(Boolean isDigitized) {
        this.isDigitized = isDigitized;
    }

    /**
     * Rebuilds the list from scratch on each call, dropping any progress recorded on the previous
     * list. The first step starts as CURRENT and the other two as NOT_COMPLETED, with titles read
     * from the context's string resources.
     */
    public void setWalletSteps(Context context) {
        this.walletSteps = new ArrayList<>();

        Step step1 = new Step(context.getResources().getString(R.string.initialize_wallet), Step.State.CURRENT);
        Step step2 = new Step(context.getResources().getString(R.string.add_address), Step.State.NOT_COMPLETED);
        Step step3 = new Step(context.getResources().getString(R.string.digitalize_card), Step.State.NOT_COMPLETED);

        this.walletSteps.add(step1);
        this.walletSteps.add(step2);
        this.walletSteps.add(step3);
    }

    /**
     * Returns the stored list itself, so a change a caller makes to a step's state is seen by
     * every other caller.
     */
    public List<Step> getWalletSteps(){
        return this.walletSteps;
    }


    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getPushToken() {
        return pushToken;
    }

    public void setPushToken(String pushToken) {
        this.pushToken = pushToken;
    }

    public WalletCard getCurrentWalletCard() {
        return CurrentWalletCard;
    }

    public void setCurrentWalletCard(WalletCard currentWalletCard) {
        CurrentWalletCard = currentWalletCard;
    }

    /**
     * Making a basic POST request to the server with Basic authorization.
     * @param url           - the URL of the request
     * @param jsonRequest   - parameters are send in this JSONObject
     * @param listener  - the response listener, can get the data from the server on (success case) and exception in (error case)
     */
    private void postRequestWithAuthorization(String url, JSONObject jsonRequest, final ICBQServerManagerListener listener) {
        Log.d("CBQServerManager", "postRequestWithAuthorization: " + jsonRequest.toString());
        // Volley sends jsonRequest as the body and parses the reply as a JSONObject; a reply that
        // is not a JSON object reaches the error listener instead of onSuccess.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonRequest,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("CBQServerManager", "postRequestWithAuthorization success: " + response.toString());
                        //callback to listener
                        listener.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("CBQLoginService", "postRequestWithAuthorization error: " + error.toString());
                        listener.onError(error);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                // Basic credentials are the user name and password joined by a colon and then
                // Base64-encoded. NO_WRAP keeps the encoded value on one line, because a line
                // break inside a header value would split the header.
                String creds = String.format("%s:%s", "API_USER", "API_PASSWORD");
                String auth = "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
                params.put("Authorization", auth);
                return params;
            }

            @Override
            public String getBodyContentType() {
                // The Content-Type sent with the body is the bare media type, without a charset
                // parameter.
                return "application/json";
            }

        };

        // A 60000 ms timeout with zero retries gives exactly one attempt, so the backoff
        // multiplier has no effect. A slow server shows up as a timeout error after about a
        // minute.
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Making a basic POST request to the server.
     * @param url           - the URL of the request
     * @param jsonRequest   - parameters are send in this JSONObject
     * @param listener  - the response listener, can get the data from the server on (success case) and exception in (error case)
     */
    private void postRequest(String url, JSONObject jsonRequest, final ICBQServerManagerListener listener) {
        // Same flow as postRequestWithAuthorization but with Volley's default headers, so no
        // Authorization header is sent; this method logs the URL rather than the body.
        Log.d("CBQServerManager", "postRequest: " + url);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, jsonRequest,
                new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                Log.d("CBQServerManager", "postRequest success: " + response.toString());
                //callback to listener
                listener.onSuccess(response);
                }
                },
                new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                Log.e("CBQServerManager", "postRequest error: " + error);
                listener.onError(error);
                }
                }
        );

        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Making a basic Get request to the server.
     * @param url       - the URL of the request
     * @param listener  - the response listener, can get the data from the server on (success case) and exception in (error case)
     */
    public void getRequestWithAuthorization(String url, final ICBQServerManagerListener listener) {

        // The session value is read once here and captured by the header override, so a later
        // setCbqSessionId call does not change a request that is already queued.
        final String CBSessionID = getCbqSessionId();

        // A GET carries no body, so the request object is null.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("CBQServerManager", "postRequestWithAuthorization success: " + response.toString());
                        //callback to listener
                        listener.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("CBQLoginService", "postRequestWithAuthorization error: " + error.toString());
                        listener.onError(error);
                    }
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {

                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json");
                // The stored session value is sent unchanged as the Authorization header, with no
                // scheme prefix.
                headers.put("Authorization", CBSessionID);

                return headers;
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }

    /**
     * Requests an OTP for the current session.
     *
     * @param listener  - the response listener, can get the data from the server on (success case) and exception in (error case)
     */
    public void sendOtp(ICBQServerManagerListener listener) {

        String sessionId = getSessionId();

        // The local copy and the field hold the same value here. A missing ID is reported to the
        // listener at once, on the caller's thread, and nothing is sent.
        if (this.sessionId == null) {
            listener.onError(new Exception("No session ID"));
            return;
        }

        // The endpoint can be replaced through the cbq.otpUrl system property; otherwise the
        // built-in default is used.
        String url = System.getProperty("cbq.otpUrl", "https://wallet.example/json");

        // Posted without an authorization header, since the session ID travels inside the body
        // instead.
        JSONObject request = buildMotifSendOTPRequest(sessionId);
        postRequest(url, request, listener);
    }

    /**
     * Build the JSONObject that will be send to the server to send OTP message
     */
    private JSONObject buildMotifSendOTPRequest(String sessionId) {
        // Produces {"req": {"header": {}, "srv": "cbqwallet", "op": "sendOtp", "app": "cbq",
        // "sid": sessionId}}. root stays null if building throws, because the exception is only
        // printed.
        JSONObject root = null;

        try {
            JSONObject req = new JSONObject();

            JSONObject header = new JSONObject();
            req.put("header", header);
            req.put("srv", "cbqwallet");
            req.put("op", "sendOtp");
            req.put("app", "cbq");
            req.put("sid", sessionId);

            root = new JSONObject();
            root.put("req", req);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return root;
    }

    /**
     * Response listener - send back the result of the request
     */
    public interface ICBQServerManagerListener {
        /**
         * Volley calls these on the main thread. onError receives either a VolleyError from the
         * network layer or, from sendOtp, a plain Exception when no session ID is stored.
         */
        void onSuccess(JSONObject response);

        void onError(Exception error);
    }

}
