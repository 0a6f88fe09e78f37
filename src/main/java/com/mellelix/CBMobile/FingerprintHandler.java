/*
 * Runs a fingerprint scan with Android's FingerprintManager and reports each outcome to a web page
 * by calling its receivedAuthCallback JavaScript function with 'true' or 'false' plus a message.
 * startListening begins a scan with a fresh cancellation signal, stopListening cancels it, and a
 * successful scan stops listening by itself.
 */
package com.mellelix.CBMobile;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.webkit.WebView;

public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {
    private android.os.CancellationSignal cancellationSignal;
    private boolean mSelfCancelled;

    private Context appContext;
    /**
     * Set only by the two-argument constructor; every callback loads JavaScript into this view, so
     * listening requires that constructor.
     */
    private WebView appwebView;


    //Constructors
    public FingerprintHandler(Context mContext) {
        appContext = mContext;
    }

    public FingerprintHandler(Context mContext, WebView mwebView) {
        appContext = mContext;
        appwebView = mwebView;
    }

    public void startListening(android.hardware.fingerprint.FingerprintManager manager, android.hardware.fingerprint.FingerprintManager.CryptoObject cryptoObject) {
        // A new signal for each scan, because a CancellationSignal that has been cancelled stays
        // cancelled and cannot start another scan.
        cancellationSignal = new android.os.CancellationSignal();
        mSelfCancelled = false;
        manager.authenticate(cryptoObject, cancellationSignal, 0, this, null);

    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        String msgString = "Authentication error." + errString;
        // The framework's error text is escaped before it is placed inside the single-quoted
        // JavaScript string.
        appwebView.loadUrl("javascript:receivedAuthCallback('false','" + ARActivity.escapeJs(msgString) + "')");
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        String msgString = "Authentication help." + helpString;
        appwebView.loadUrl("javascript:receivedAuthCallback('false','" + ARActivity.escapeJs(msgString) + "')");

    }

    @Override
    public void onAuthenticationFailed() {
        String msgString = "Authentication failed.";
        appwebView.loadUrl("javascript:receivedAuthCallback('false','" + msgString + "')");
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        String msgString = "Authentication succeeded." + result;

        appwebView.loadUrl("javascript:receivedAuthCallback('true','" + msgString + "')");
        stopListening();
    }

    public void stopListening() {
        // Clearing the signal after cancelling turns repeated calls into no-ops.
        if (cancellationSignal != null) {
            mSelfCancelled = true;
            cancellationSignal.cancel();
            cancellationSignal = null;
        }
    }
}
