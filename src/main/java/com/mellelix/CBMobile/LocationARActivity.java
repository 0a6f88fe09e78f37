/*
 * Hosts a Wikitude AR view and opens one of two bundled pages: the direction page when the
 * DirectionGEOPoints preferences hold a DirectionLat value, and otherwise the geo-quest page.
 * onCreate reads stored preferences to build a JavaScript call carrying that data, and
 * onPostCreate loads the page and then runs the call. A JSON object sent by the page becomes the
 * activity result under location_result and closes the screen. Any other exit through finish
 * returns a Back result instead, and the back key is ignored.
 */
package com.mellelix.CBMobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.wikitude.architect.ArchitectJavaScriptInterfaceListener;
import com.wikitude.architect.ArchitectStartupConfiguration;
import com.wikitude.architect.ArchitectView;

import org.json.JSONObject;

public class LocationARActivity extends AppCompatActivity implements ArchitectJavaScriptInterfaceListener  {

	protected ArchitectView architectView;
	/**
	 * Stays true until the page sends a result; while it is true, finish fills in a default Back
	 * result.
	 */
	boolean isBack = true;
	// JavaScript prepared in onCreate and run once the page has been loaded in onPostCreate
	private String pendingJs;
	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		setContentView( R.layout.activity_ar );
		this.architectView = (ArchitectView) this.findViewById( R.id.architectView );
		final ArchitectStartupConfiguration config = new ArchitectStartupConfiguration();
		config.setLicenseKey( this.getString( R.string.wikitude_license_key ) );

		this.architectView.onCreate( config );


		try {

			SharedPreferences preferences = getSharedPreferences("DirectionGEOPoints", Context.MODE_PRIVATE);
			String DLat = preferences.getString("DirectionLat", null);



			// Direction mode: the six stored place values are each escaped so they can sit inside
			// single-quoted JavaScript strings.
			if(DLat != null){

				SharedPreferences preferences1 = getSharedPreferences("CBQUESTDATA", Context.MODE_PRIVATE);
			String lat = preferences1.getString("latitude", null);
			String lon = preferences1.getString("longitude", null);
			String alt = preferences1.getString("altitude", null);
			String Name = preferences1.getString("name", null);
			String SNo = preferences1.getString("sno", null);
			String description = preferences1.getString("place", null);


			pendingJs = "World.getDataFromNative('"+ARActivity.escapeJs(lat)+"', '"+ARActivity.escapeJs(lon)+"', '"+ARActivity.escapeJs(alt)+"', '"+ARActivity.escapeJs(Name)+"', '"+ARActivity.escapeJs(SNo)+"', '"+ARActivity.escapeJs(description)+"');";

            }else {
				// This file name differs from CBQUESTDATA above only in letter case and is opened
				// as a separate preferences file.
				SharedPreferences cbquestPreferences = getSharedPreferences("cbquestdata", Context.MODE_PRIVATE);
				String uname = cbquestPreferences.getString("UserID", null);
				cbquestPreferences.getString("SessionID", null);
				String mqtturl = cbquestPreferences.getString("Mode", null);
				String offerId = cbquestPreferences.getString("OfferId", null);

				if (uname != null) {

					// Example: with uname u1, the URL is the stored mode URL followed by
					// /users/u1/getCBQuestCardOffers/0. If the mode URL was never set, the URL
					// begins with the text null.
					String cbquestModelURL = CBQServerManager.getInstance(getApplicationContext()).getModeURL() + "/users/" + uname + "/getCBQuestCardOffers/0";

					// A Mode value of GetPoints selects the points call, which also passes the
					// offer ID. A missing Mode throws here, the catch below only prints it, and no
					// script is prepared.
					if(mqtturl.equals("GetPoints")){

						pendingJs = "World.getPointsDataFromNative('" + cbquestModelURL + "', '" + offerId + "', '" + uname + "');";
					}else{

						pendingJs = "World.getDataFromNative('" + cbquestModelURL + "', '" + uname + "');";
					}
				} else {
					// Without a stored user, the page still receives a call, with the single
					// argument Error.
					pendingJs = "World.getDataFromNative('Error');";
				}

			}



		} catch(Exception e){
			e.printStackTrace();
		}

		architectView.addArchitectJavaScriptInterfaceListener(this);

	}

	@Override
	protected void onPostCreate( final Bundle savedInstanceState ) {
		super.onPostCreate(savedInstanceState);
		this.architectView.onPostCreate();


		try {
			SharedPreferences preferences = getSharedPreferences("DirectionGEOPoints", Context.MODE_PRIVATE);
			String DLat = preferences.getString("DirectionLat", null);
			// Repeats the onCreate check so that the page loaded matches the script prepared for
			// it.
			if(DLat != null){
				this.architectView.load("file:///android_asset/qy/direction/index.html");
			}else{
				this.architectView.load("file:///android_asset/qy/geocbquest/index.html");

			}
			// pendingJs stays null when preparation failed, and the page then loads without data.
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

		// Skipped after onJSONObjectReceived, so the page's result is not overwritten.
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
		// The cache is cleared before the view is destroyed, and this happens on every destroy.
		architectView.clearCache();
		architectView.onDestroy();
		this.architectView.removeArchitectJavaScriptInterfaceListener(this);
	}

	@Override
	public void onJSONObjectReceived(JSONObject jsonObject) {
		// Cleared before finish so that finish keeps this result instead of replacing it with the
		// Back default.
		isBack = false;

		Intent intent = new Intent();
		intent.putExtra("location_result", jsonObject.toString());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		setResult(RESULT_OK, intent);
		finish();

	}
	@Override
	public void onBackPressed() {
	}


	@Override
	public boolean onSupportNavigateUp() {
		// Reports up navigation as handled without finishing, so the up button does not close the
		// screen either.
		return true;
	}
}
