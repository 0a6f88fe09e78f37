/*
 * Builds a full-screen, non-cancelable, indeterminate spinner ProgressDialog that the caller must
 * show and dismiss.
 */
package com.mellelix.CBMobile.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;

import com.mellelix.CBMobile.R;

public class DialogUtils {

    public static ProgressDialog showProgressDialog(Context context, String message) {
        // The anonymous subclass applies the custom layout and window settings in onCreate, which
        // runs when the dialog is first created.
        ProgressDialog pd = new ProgressDialog(context, R.style.full_screen_dialog) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                // Replaces the default progress layout with fill_dialog, then stretches the window
                // to the full screen with a transparent background.
                setContentView(R.layout.fill_dialog);
                getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        };

        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pd.setIndeterminate(true);

        // A null message leaves the dialog's message unset.
        if (message != null) {
            pd.setMessage(message);
        }

        pd.setCancelable(false);

        // Returned unshown; the caller decides when to call show().
        return pd;
    }



}
