/*
 * Gathers device facts for reporting: build properties, NFC presence and a phone or tablet form
 * factor. The form factor comes from the screen diagonal in inches, compared against a fixed
 * limit.
 */
package com.fenlenix.mwalletsdk.utils;

import android.content.Context;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import org.json.JSONObject;

public class DeviceUtils {

	/**
	 * A diagonal of 6.5 inches or more counts as a tablet; anything smaller is a phone.
	 */
	public static final double DE_TABLET_INCHES_LIMIT = 6.5d;

	public static JSONObject createCompleteDeviceInfoJSON(Context context) {
		JSONObject jsonObject = new JSONObject();

		try {

			jsonObject.put("os", "android");
			jsonObject.put("osVersion", android.os.Build.VERSION.RELEASE);
			
			
			jsonObject.put("model.android.build", android.os.Build.MODEL);
			jsonObject.put("model.android.manufacturer", Build.MANUFACTURER);
			jsonObject.put("model.android.apilevel", android.os.Build.VERSION.SDK_INT);
			jsonObject.put("model.android.device", Build.DEVICE);
			// Combines the kernel version with the build's incremental number, for example
			// "4.9.0(12345)".
			jsonObject.put("model.android.os", System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")");
			jsonObject.put("model.android.serial", Build.SERIAL);
			jsonObject.put("model.android.brand", Build.BRAND);
			jsonObject.put("model.android.id", Build.ID);
			jsonObject.put("model.android.product", Build.PRODUCT);
			jsonObject.put("model.android.hardware", Build.HARDWARE);
			jsonObject.put("model.android.type", Build.TYPE);
			// Goes through getFormFactor, which falls back to PHONE if measuring the screen
			// throws.
			jsonObject.put("model.android.formFactor",getFormFactor(context).getValue());


			NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
			NfcAdapter adapter = nfcManager.getDefaultAdapter();
			// A null default adapter means the device has no NFC hardware; a present but disabled
			// adapter still reports "true".
			if (adapter == null){
				jsonObject.put("model.android.setNfcCapable", "false");
			}
			else {
				jsonObject.put("model.android.setNfcCapable", "true");
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonObject;
	}

    public static FormFactor getFormFactor(Context context){
        try {
            // Uses the application context so that the screen lookup does not depend on the
            // caller's context.
            double inches = getScreenInches(context.getApplicationContext());
            if(inches >= DeviceUtils.DE_TABLET_INCHES_LIMIT){
                return FormFactor.TABLET;
            }          
        } catch (Exception e) {
            e.printStackTrace();

        }
        return FormFactor.PHONE;
    }

    /**
     * Example: 1080×1920 pixels at 480 dpi gives 2.25 by 4.0 inches, a diagonal of about 4.59, so
     * PHONE.
     */
    public static double getScreenInches(Context context){
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);

        int height = displayMetrics.heightPixels;
        int width = displayMetrics.widthPixels;

        // Held as a float so that the divisions below are floating point rather than integer.
        float density = displayMetrics.densityDpi;

        float heightInches = height / density;
        float widthInches = width / density;

        double diagonalInches = Math.sqrt(heightInches * heightInches + widthInches * widthInches);

        return diagonalInches;
    }

    public enum FormFactor{
        PHONE("PHONE"),
        TABLET("TABLET");

        private String value;

        FormFactor(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
