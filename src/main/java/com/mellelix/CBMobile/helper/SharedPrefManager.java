/*
 * Stores and reads a device token, the latest notification's title, message and on/off state, and
 * a list of Message objects serialised with Gson, all in one private SharedPreferences file.
 * getInstance creates the single instance lazily and keeps the first Context it receives in a
 * static field; later calls ignore their context argument. Each method reopens the preferences by
 * name, so writers and readers share data only through the stored keys.
 */
package com.mellelix.CBMobile.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.mellelix.CBMobile.models.Message;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SharedPrefManager {

    private static final String SHARED_PREF_NAME = "FCMSharedPref";
    private static final String TAG_TOKEN = "tagtoken";
    private static final String TAG_NOTIFI_TITLE = "tag_notification_title";
    private static final String TAG_NOTIFI_MESSAGE = "tag_notification_message";
    private static final String TAG_NOTIFI_STATE = "tag_notification_state";
    private static final String TAG_MESSAGE_LIST = "tag_contacts_with_chats_list";

    private static SharedPrefManager mInstance;
    /**
     * Static and set only by the constructor, so it stays whatever Context was passed on the very
     * first getInstance call.
     */
    private static Context mCtx;

    private SharedPrefManager(Context context) {
        mCtx = context;
    }

    /**
     * synchronized so that two threads calling this for the first time cannot create two
     * instances.
     */
    public static synchronized SharedPrefManager getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new SharedPrefManager(context);
        }
        return mInstance;
    }

    //this method will save the device token to shared preferences
    public boolean saveDeviceToken(String token){
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(TAG_TOKEN, token);
        // apply updates the in-memory values at once and writes to disk in the background, so the
        // true returned next does not report whether the disk write succeeded.
        editor.apply();
        return true;
    }

    public boolean saveNotificationdetails(String title,String message){
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(TAG_NOTIFI_TITLE, title);
        editor.putString(TAG_NOTIFI_MESSAGE, message);
        editor.apply();
        return true;
    }

    public boolean saveNotificationstate(boolean status){
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(TAG_NOTIFI_STATE, status);
        editor.apply();
        return true;
    }


    /* Message Array list */
    public void saveMessageArrayList(List<Message> _data) {
        // The anonymous TypeToken keeps the generic List<Message> type, which a plain class
        // literal would lose, so Gson handles each element as a Message.
        Type the_type = new TypeToken<List<Message>>() {
        }.getType();
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Gson gson = new Gson();
        String json_data = gson.toJson(_data, the_type);
        editor.putString(TAG_MESSAGE_LIST, json_data);
        // commit writes synchronously, unlike the apply used by the other setters, so the list is
        // on disk when this method returns.
        editor.commit();
    }

    public ArrayList<Message> getMessageArrayList() {
        Type the_type = new TypeToken<List<Message>>() {
        }.getType();
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // If no list was ever saved this is null, and Gson's fromJson returns null for null input,
        // so callers get null rather than an empty list.
        String json_data = sharedPreferences.getString(TAG_MESSAGE_LIST, null);
        return gson.fromJson(json_data, the_type);
    }


    public String getDeviceToken(){
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Returns null until saveDeviceToken has stored a value.
        return sharedPreferences.getString(TAG_TOKEN, null);
    }

    public String getNotifiTitle(){
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(TAG_NOTIFI_TITLE, null);
    }

    public String getNotifiMessage(){
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(TAG_NOTIFI_MESSAGE, null);
    }

    public boolean getNotifiState(){
        SharedPreferences sharedPreferences = mCtx.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        // Defaults to false when no state has been saved.
        return sharedPreferences.getBoolean(TAG_NOTIFI_STATE, false);
    }

}
