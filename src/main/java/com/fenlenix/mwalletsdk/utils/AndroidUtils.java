package com.fenlenix.mwalletsdk.utils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.cardemulation.CardEmulation;
import android.os.Build;
import android.provider.Settings;

import com.fenlenix.de.utility.logging.impl.DELoggerFactory;
import com.fenlenix.mwalletsdk.hce.NFCStatus;
import com.fenlenix.mwalletsdk.network.DataConnectionType;

import java.util.UUID;

import org.slf4j.Logger;

/**
 * Some utilities used to manage HCE operations on android.
 */
public class AndroidUtils {
    //os logger
    private final static Logger LOGGER = DELoggerFactory.getLogger(AndroidUtils.class);

    /**
     * Gets the current connection status .
     *
     * @param context The application's context used to obtain information about the network.
     * @return {DataConnectionType} the type of the active connection, or NoConnection when there is
     * no connection at all.
     */
    public static DataConnectionType currentDataConnectionType(Context context) {

        int networkType = -1;

        ConnectivityManager connMgr =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A missing connectivity service is reported the same way as having no active network.
        if (connMgr == null){
            return DataConnectionType.NoConnection;
        }

        NetworkInfo activeInfo = connMgr.getActiveNetworkInfo();

        if (activeInfo != null) { // connected to the internet
            networkType = activeInfo.getType();
        }else{
            return DataConnectionType.NoConnection;
        }

        DataConnectionType dataConnectionType = DataConnectionType.OtherConnection;

        // These are the ConnectivityManager type codes TYPE_MOBILE (0) and TYPE_WIFI (1); every
        // other active type, such as ethernet or VPN, stays OtherConnection.
        switch (networkType){

            case 0: // Mobile network
                dataConnectionType = DataConnectionType.CellularDataConnection;
                break;
            case 1: // Wi-Fi type
                dataConnectionType = DataConnectionType.WifiDataConnection;
                break;


        }

        return dataConnectionType;
    }

    /**
     * Opens the payment selection UI.
     * @param context The application's context.
     */
    public static void launchDefaultPaymentUI(Context context, Class serviceClass){

        // launch default payment selection UI screen
        if (getNFCStatus(context) == NFCStatus.NotPresent){
            // Only a missing adapter stops here; with NFC disabled the payment selection screen is
            // still requested.
            return;
        }

        // Any failure, such as no activity handling ACTION_CHANGE_DEFAULT, is only logged, and the
        // caller gets no signal.
        try {

            Intent intent = new Intent();
            // NEW_TASK is needed because the context may not be an Activity, and starting an
            // activity from a non-Activity context without it throws.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            intent.setAction(CardEmulation.ACTION_CHANGE_DEFAULT);
            intent.putExtra(CardEmulation.EXTRA_SERVICE_COMPONENT,
                    new ComponentName(context, serviceClass));
            intent.putExtra(CardEmulation.EXTRA_CATEGORY, CardEmulation.CATEGORY_PAYMENT);
            context.startActivity(intent);

        } catch (Exception ex) {
            LOGGER.error("launchDefaultPaymentUI:", ex.getMessage(),ex);
        }
    }

    /**
     * Opens the NFC settings from the system preferences UI.
     * @param context The application's context.
     */
    public static void launchNFCSettings(Context context){

        // no NFC settings to show without an NFC adapter
        if (getNFCStatus(context) == NFCStatus.NotPresent){
            return;
        }

        // A failure to open the settings screen is logged and swallowed.
        try {
            context.startActivity(new Intent(Settings.ACTION_NFC_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ex) {
            LOGGER.error("launchNFCSettings:", ex.getMessage(),ex);
        }

    }

    /**
     * Opens the Bluetooth settings from the system preferences UI.
     * @param context The application's context.
     */
    public static void launchBluetoothSettings(Context context){
        try {
            context.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception ex) {
            LOGGER.error("launchBluetoothSettings:", ex.getMessage(),ex);
        }
    }

    /**
     * Leads user to security settings.
     *
     * @param context application context
     */
    public static void launchSecuritySettings(Context context) {
        try {
            context.startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }catch (Exception ex){
            LOGGER.error("launchSecuritySettings:", ex.getMessage(), ex);
        }
    }

    /**
     * Checks if the current application is the default payment app.
     *
     * @param context The application's context.
     * @param serviceClass The class name of the class we need to check the default payment status for.
     *                     This is our HCEService implementation.
     * @return {true| false}.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean isDefaultPaymentApp(Context context, Class serviceClass){

        // Any exception, including a null NfcManager, yields false, so false means either not the
        // default or could not be checked.
        try {

            NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
            NfcAdapter adapter = nfcManager.getDefaultAdapter();
            if (adapter == null)
                return false;

            CardEmulation cardEmulation = CardEmulation.getInstance(adapter);
            ComponentName componentName = new ComponentName(context, serviceClass);
            return (cardEmulation.isDefaultServiceForCategory(componentName, CardEmulation.CATEGORY_PAYMENT));

        } catch (Exception e) {
            LOGGER.error("AndroidUtils problems with NFC isDefaultPaymentApp: ", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Check if the device is locked.
     *
     * @param context the application's context.
     * @return {true | false}.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static boolean isDeviceLocked(Context context) {

        // If the keyguard service cannot be queried, the device is reported as not locked.
        try {
            KeyguardManager kgm = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);

            if (Build.VERSION.SDK_INT >= 16) {

                return kgm.inKeyguardRestrictedInputMode(); // API Level 16+

            } else {
                return kgm.inKeyguardRestrictedInputMode(); // for API Level < 16
            }
        }catch(Exception e){
            LOGGER.error("AndroidUtils isDeviceLocked: ",e.getMessage(), e);
            return false;
        }

    }

    /**
     * Volatile so that a value written inside the lock is seen by callers taking the unlocked fast
     * path.
     */
    protected static volatile String deviceID;
    /**
     * This will handle the device id in order to be treated as a constant value.
     * Method body should execute only once unless there is something wrong with
     * the value of the device id.
     * @param context
     * @return String
     */
    public static String getDeviceUUID(Context context){

        // firstly take the value from cache
        if (deviceID != null){
            return deviceID;
        }

        // if not available in cache take is from system
        if (deviceID == null) {
            synchronized (AndroidUtils.class) {
                if (deviceID != null) {
                    return deviceID;
                }
                String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

                // if there is something wrong in getting the id of the device trying to set it randomly.
                // in case of not being able to retrieve device id return null
                try {
                    // A null or empty ANDROID_ID, or this one fixed value, is not used; a random
                    // UUID replaces it. It is kept only in this static field, so each new process
                    // gets a different one.
                    if (android_id == null || android_id.length() <= 0 || "9774d56d682e549c".equals(android_id)) {
                        deviceID = UUID.randomUUID().toString();
                    } else {
                        deviceID = android_id;
                    }
                }catch (Exception e){
                    return null;
                }
            }
        }
        return deviceID;
    }


    /**
     * Returns the status of the NFC adapter of the device.
     *
     * @param context The application's context.
     * @return {NFCStatus}.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static NFCStatus getNFCStatus(Context context){
        // Any exception is reported as NotPresent, so callers such as launchNFCSettings treat a
        // failed lookup as having no adapter.
        try {

            NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
            NfcAdapter adapter = nfcManager.getDefaultAdapter();
            if (adapter == null)
                return NFCStatus.NotPresent;

            if (adapter.isEnabled()) {
                return NFCStatus.Enabled;
            }else {
                return NFCStatus.Disabled;
            }


        } catch (Exception e) {
            LOGGER.error("AndroidUtils problems with NFC status: ", e.getMessage(),e);
        }
        return NFCStatus.NotPresent;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean setPreferredService(Activity activity, Context context, Class serviceClass){

        // Exceptions are logged at debug level only and give false.
        try {

            // The NFC manager comes from the activity; context is used only to build the service's
            // ComponentName.
            NfcManager nfcManager = (NfcManager) activity.getSystemService(Context.NFC_SERVICE);
            NfcAdapter adapter = nfcManager.getDefaultAdapter();
            if (adapter == null){
                return false;
            }

            // Foreground preference is only available from API 21; below that this returns false
            // without trying.
            if (Build.VERSION.SDK_INT >= 21){
                boolean categoryAllowsForegroundPreference = CardEmulation.getInstance(adapter).categoryAllowsForegroundPreference(CardEmulation.CATEGORY_PAYMENT);
                LOGGER.debug("categoryAllowsForegroundPreference: " + categoryAllowsForegroundPreference);
                // If the payment category does not allow a foreground preference,
                // setPreferredService is never attempted.
                if(!categoryAllowsForegroundPreference){
                    return false;
                }

                // We need to set ourselves as the preferred service
                LOGGER.debug("setting PreferredService...");
                boolean result = CardEmulation.getInstance(adapter).setPreferredService(activity, new ComponentName(context, serviceClass));
                LOGGER.debug("setting PreferredService: " + result);
                return result;
            }

        } catch (Exception e) {
            LOGGER.debug("AndroidUtils problems with setPreferredService: " + e.getMessage());
        }
        return false;
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean unsetPreferredService(Activity activity){

        try {

            NfcManager nfcManager = (NfcManager) activity.getSystemService(Context.NFC_SERVICE);
            NfcAdapter adapter = nfcManager.getDefaultAdapter();
            if (adapter == null){
                return false;
            }

            // Same API 21 and category gate as setPreferredService; otherwise the result is false.
            if (Build.VERSION.SDK_INT >= 21){
                boolean categoryAllowsForegroundPreference = CardEmulation.getInstance(adapter).categoryAllowsForegroundPreference(CardEmulation.CATEGORY_PAYMENT);
                LOGGER.debug("categoryAllowsForegroundPreference: " + categoryAllowsForegroundPreference);
                if(!categoryAllowsForegroundPreference){
                    return false;
                }

                LOGGER.debug("unseting PreferredService...");
                boolean result = CardEmulation.getInstance(adapter).unsetPreferredService(activity);
                LOGGER.debug("unseting PreferredService: " + result);
                return result;
            }

        } catch (Exception e) {
            LOGGER.debug("AndroidUtils problems with unsetPreferredService: " + e.getMessage());
        }
        return false;
    }
}
