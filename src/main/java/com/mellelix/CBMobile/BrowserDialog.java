/*
 * Opens a full screen dialog with a JavaScript-enabled WebView, shows a progress bar for a fixed
 * ten seconds and then reveals the page. Back presses and outside touches do not close it, but the
 * close button cancels it.
 */
package com.mellelix.CBMobile;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;

/**
 * Shows a web page in a full screen dialog.
 */
class BrowserDialog {
    Dialog dialog;
    WebView webV;
    ProgressBar browserProgress;

    public void showDialog(Activity activity, String url){
        // The handler is bound to the calling thread's Looper, so showDialog must run on a thread
        // that has one, normally the UI thread.
        Handler handler = new Handler();
        dialog = new Dialog(activity,  android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.browserdialog);
        dialog.setCanceledOnTouchOutside(false);

        Button closeBtn = dialog.findViewById(R.id.browserCloseBtn);
        closeBtn.setTextSize(27);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
        browserProgress = dialog.findViewById(R.id.browserProgressBar);
        browserProgress.setVisibility(View.VISIBLE);
        // hide the progress bar and show the page after a delay
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                browserProgress.setVisibility(View.INVISIBLE);
                webV.setVisibility(View.VISIBLE);
            }
        }, 10000);

        webV = dialog.findViewById(R.id.browser_view);
        webV.getSettings().setJavaScriptEnabled(true);
        webV.loadUrl(url);
        dialog.show();
    }
}
