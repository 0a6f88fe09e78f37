/*
 * Shows a Wikitude AR page of nearby offers, fed with the language, service URL and mode saved in
 * the ShowOffersData preferences. onCreate prepares a single JavaScript call from those values and
 * fixes the screen to portrait. onPostCreate then loads the bundled range page and runs the call.
 * A JSON object sent by the page is returned as the activity result under show_offers. Any other
 * exit through finish returns a Back result under location_result, so a caller must check both
 * extras.
 */
package com.mellelix.CBMobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.wikitude.architect.ArchitectJavaScriptInterfaceListener;
import com.wikitude.architect.ArchitectStartupConfiguration;
import com.wikitude.architect.ArchitectView;

import org.json.JSONObject;

public class LocationShowOffersActivity extends AppCompatActivity implements ArchitectJavaScriptInterfaceListener {

    protected ArchitectView architectView;
    boolean isBack = true;
    // JavaScript prepared in onCreate and run once the page has been loaded in onPostCreate
    private String pendingJs;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ar);
        this.architectView = (ArchitectView) this.findViewById(R.id.architectView);
        final ArchitectStartupConfiguration config = new ArchitectStartupConfiguration();
        config.setLicenseKey(this.getString(R.string.wikitude_license_key));

        this.architectView.onCreate(config);

        try {
            SharedPreferences preferences = getSharedPreferences("ShowOffersData", Context.MODE_PRIVATE);
            // Only Language decides between the data call and the Error call. A null ServiceURL or
            // Mode is still passed, and appears in the script as the text null.
            String Language = preferences.getString("Language", null);
            String uname = preferences.getString("ServiceURL", null);
            String Mode = preferences.getString("Mode", null);

            if (Language != null) {

                pendingJs = "World.getDataFromNative('" + Language + "', '" + uname + "', '" + Mode + "');";
            }else{
                pendingJs = "World.getDataFromNative('Error');";
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        architectView.addArchitectJavaScriptInterfaceListener(this);

        // Fixes this screen to portrait whatever the device's orientation setting.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        this.architectView.onPostCreate();

        try {
            this.architectView.load("file:///android_asset/qy/rangeshowoffers/index.html");
            // No call is made if preparing pendingJs threw in onCreate, and any exception from
            // loading or calling here is ignored silently.
            if (pendingJs != null) {
                this.architectView.callJavascript(pendingJs);
            }
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        this.architectView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.architectView.onPause();
    }

    @Override
    public void finish() {

        // The Back result holds an empty offerID and mode Back. It is sent under location_result,
        // not under the show_offers key used for page results.
        if (isBack) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("offerID", "");
                jsonObject.put("mode", "Back");
                Intent intent = new Intent();
                intent.putExtra("location_result", jsonObject.toString());
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                setResult(RESULT_OK, intent);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        architectView.clearCache();
        architectView.onDestroy();
        this.architectView.removeArchitectJavaScriptInterfaceListener(this);
    }

    @Override
    public void onJSONObjectReceived(JSONObject jsonObject) {
        // Must be cleared before finish runs, or finish would replace this result with the Back
        // default.
        isBack = false;

        Intent intent = new Intent();
        intent.putExtra("show_offers", jsonObject.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        setResult(RESULT_OK, intent);
        finish();

    }

    @Override
    public void onBackPressed() {
    }

    @Override
    public boolean onSupportNavigateUp() {
        return true;
    }

}
