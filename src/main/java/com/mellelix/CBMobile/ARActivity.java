/*
 * Hosts a Wikitude ArchitectView that loads a bundled AR page and passes it scan parameters read
 * from the cbquestdata preferences. Any JSON object the page sends back is returned to the calling
 * activity as its result. onCreate builds the JavaScript call from the stored values, and
 * onPostCreate loads the page and runs that call. Each lifecycle callback is forwarded to the view
 * so the AR engine starts, pauses and tears down with the activity.
 */
package com.mellelix.CBMobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.wikitude.architect.ArchitectJavaScriptInterfaceListener;
import com.wikitude.architect.ArchitectStartupConfiguration;
import com.wikitude.architect.ArchitectView;

import org.json.JSONObject;

public class ARActivity extends AppCompatActivity implements ArchitectJavaScriptInterfaceListener {

    protected ArchitectView architectView;

    // JavaScript prepared in onCreate and run once the page has been loaded in onPostCreate
    private String pendingJs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ar);

        architectView = findViewById(R.id.architectView);
        final ArchitectStartupConfiguration config = new ArchitectStartupConfiguration();
        config.setLicenseKey(getString(R.string.wikitude_license_key));
        // The view must receive its startup configuration, including the license key, before the
        // page is loaded in onPostCreate.
        architectView.onCreate(config);

        try{
            SharedPreferences prefs = getSharedPreferences("cbquestdata", Context.MODE_PRIVATE);
            String CbScanARUrl = prefs.getString("CbScanARUrl", null);
            String mode = prefs.getString("Mode", null);
            String userId = prefs.getString("UserID", null);
            String latitude = prefs.getString("Lat", null);
            String longitude = prefs.getString("Long", null);

            // Without a URL, pendingJs stays null and the page loads with no data call. Mode
            // GetPoints selects the call that also passes latitude and longitude, and any other
            // mode sends only the URL and user ID.
            if(CbScanARUrl!=null) {
                if (mode.equals("GetPoints")) {
                    pendingJs = "World.getPointsDataFromNative('" + escapeJs(CbScanARUrl) + "', '" + escapeJs(userId) + "', '" + escapeJs(latitude) + "', '" + escapeJs(longitude) + "');";
                } else {
                    pendingJs = "World.getDataFromNative('" + escapeJs(CbScanARUrl) + "', '" + escapeJs(userId) + "');";
                }
            }else{
                final String error = "CB Scan AR Url Not Found!";
                Log.e("ARActivity", error);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Registers this activity so that JSON objects sent from the page reach
        // onJSONObjectReceived.
        architectView.addArchitectJavaScriptInterfaceListener(this);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    static String escapeJs(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first so that the backslashes added for quotes and line breaks
        // are not escaped a second time. For example, it's becomes it\'s.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        architectView.onPostCreate();
        try {
            this.architectView.load("file:///android_asset/qy/cbquest/index.html");
            if (pendingJs != null) {
                this.architectView.callJavascript(pendingJs);
            }
        } catch (Exception e) {
            final String error = "CB Scan AR Url Not Found!";
            Log.e("ARActivity", error);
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
    protected void onDestroy() {
        super.onDestroy();
        this.architectView.removeArchitectJavaScriptInterfaceListener(this);
        this.architectView.clearCache();
        this.architectView.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        return true;
    }

    @Override
    public void onJSONObjectReceived(JSONObject jsonObject) {
        Intent intent = new Intent();
        // The received object is serialized under scan_result and set with RESULT_OK, and finish()
        // then delivers it to the activity that started this one for a result.
        intent.putExtra("scan_result", jsonObject.toString());
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        setResult(RESULT_OK, intent);
        finish();
    }
}
