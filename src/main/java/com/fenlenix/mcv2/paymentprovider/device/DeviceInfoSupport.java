/*
 * Gathers device identity data into a mutable bean and turns it into JSON or a SHA-256
 * fingerprint. createDeviceInfo is the usual entry point: it checks READ_PHONE_STATE, reads
 * telephony, NFC, Build, screen and configuration values, and fills the fields through the
 * setters, which toJsonString and getDeviceFingerprint then read. getFormFactor sorts the device
 * into PHONE or TABLET by the screen diagonal from getScreenInches. createCompleteDeviceInfoJSON
 * builds a separate, wider JSON straight from Build constants and needs no instance or permission
 * check.
 */
package com.fenlenix.mcv2.paymentprovider.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;

import com.fenlenix.mcv2.paymentprovider.utils.MasterCardConfig;
import com.fenlenix.mwalletsdk.MWallet;
import com.fenlenix.mwalletsdk.errors.PermissionRequiredException;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Support class for retrieving device info.
 */
public class DeviceInfoSupport
{
    /**
     * Diagonal in inches from which getFormFactor reports TABLET; the comparison is >=, so a
     * screen of exactly 6.5 inches counts as a tablet.
     */
    public static final double DE_TABLET_INCHES_LIMIT = 6.5;
    private String deviceName;
    private String serialNumber;
    private String imei;
    private String osName;
    private String osVersion;
    private String msisdn;
    private String nfcCapable;
    private String storageTechnology;

    /**
     * Each constant carries the wire value that createDeviceInfo stores in formFactor; for TABLET
     * that is "TABLET_OR_EREADER", not the constant name, so compare stored values against
     * getValue() and not name().
     */
    public enum FormFactor
    {
        PHONE("PHONE"),
        TABLET("TABLET_OR_EREADER");

        private String value;

        FormFactor(String value)
        {
            this.value = value;
        }

        public String getValue()
        {
            return value;
        }
    }

    private String formFactor;
    private static final String DEFAULT_STORAGE_TECHNOLOGY = "DEVICE_MEMORY";

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getImei() {
        return imei;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public String getMsisdn() {
        return msisdn;
    }

    public void setMsisdn(String msisdn) {
        this.msisdn = msisdn;
    }

    public String getNfcCapable() {
        return nfcCapable;
    }

    public void setNfcCapable(String nfcCapable) {
        this.nfcCapable = nfcCapable;
    }

    public String getFormFactor() {
        return formFactor;
    }

    public void setFormFactor(String formFactor) {
        this.formFactor = formFactor;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public String getStorageTechnology() {
        return storageTechnology;
    }

    public void setStorageTechnology(String storageTechnology) {
        this.storageTechnology = storageTechnology;
    }

    /**
     * Concatenates deviceName, formFactor, imei, msisdn, nfcCapable and osName in that order,
     * hashes the result with SHA-256 and returns 64 lowercase hex characters. serialNumber,
     * osVersion and storageTechnology take no part, so changing them leaves the fingerprint
     * unchanged, while reordering the fields changes every fingerprint. A null field is
     * concatenated as the text "null", so a device without an IMEI still gets a repeatable value.
     */
    public String getDeviceFingerprint() {

        String dataToHash = deviceName
                + formFactor
                + imei
                + msisdn
                + nfcCapable
                + osName;

        // getBytes() encodes with the platform default charset, so non-ASCII device names hash
        // according to that charset.
        byte[] inputBytes = dataToHash.getBytes();

        ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[inputBytes.length]);
        byteBuffer.put(inputBytes);


        MessageDigest messageDigest = null;
        // When SHA-256 is unavailable the method returns null instead of throwing, so callers must
        // handle a null fingerprint.
        try {
            messageDigest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }

        byte[] shaBytes = messageDigest.digest(byteBuffer.array());
        return new String(Hex.encodeHex(shaBytes));
    }


    /**
     * Writes the nine fields under keys named like the fields; org.json drops a key whose value is
     * null, so a missing imei or msisdn is absent from the output rather than written as null.
     */
    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("deviceName", deviceName);
            jsonObject.put("serialNumber", serialNumber);
            jsonObject.put("osVersion", osVersion);
            jsonObject.put("formFactor", formFactor);
            jsonObject.put("osName", osName);
            jsonObject.put("imei", imei);
            jsonObject.put("msisdn", msisdn);
            jsonObject.put("nfcCapable", nfcCapable);
            jsonObject.put("storageTechnology", storageTechnology);

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }

        return jsonObject.toString();

    }

    /**
     * @param context app context to use to determine inches of the screen
     * @return sqrt of the screen of the device in inches (width*width + height*height)
     */
    public static double getScreenInches(Context context)
    {
        // Divides pixel height and width by densityDpi, the generalized density bucket rather than
        // the measured xdpi/ydpi, to get inches per side, then takes the diagonal by Pythagoras.
        // Example: 1080 x 2400 pixels at 420 dpi gives 2.571 and 5.714 inches, sqrt(6.612 +
        // 32.653) = 6.27 inches, which getFormFactor treats as PHONE.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displaymetrics);

        int height = displaymetrics.heightPixels;
        int width = displaymetrics.widthPixels;

        float heightInDpi = (float) height / displaymetrics.densityDpi;
        float widthInDpi = (float) width / displaymetrics.densityDpi;

        return Math.sqrt(heightInDpi * heightInDpi + widthInDpi * widthInDpi);
    }

    /**
     * Returns form factor based on the screen size. TABLET when inches >= DE_TABLET_INCHES_LIMIT
     * @param context app context to use to determine form factor
     * @return the form factor of the device
     */
    public static FormFactor getFormFactor(Context context)
    {
        FormFactor formFactor;
        try
        {
            // The application context is used for the screen lookup; any exception there is
            // printed and the device falls back to PHONE instead of failing the caller.
            formFactor = getScreenInches(context.getApplicationContext()) >= DE_TABLET_INCHES_LIMIT
                    ? FormFactor.TABLET : FormFactor.PHONE;
        } catch (Exception e)
        {
            e.printStackTrace();
            formFactor = FormFactor.PHONE;
        }
        return formFactor;
    }

    /**
     * Creates device info object based on given context
     * @param context context to use to get the device info
     * @return the device info object
     * @throws PermissionRequiredException if we do not have {@link android.Manifest.permission#READ_PHONE_STATE}
     *                                     permission
     */
    public static DeviceInfoSupport createDeviceInfo(Context context) throws PermissionRequiredException
    {
        DeviceInfoSupport deviceInfo = new DeviceInfoSupport();
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // The permission is checked before any telephony call, and the thrown exception names
        // READ_PHONE_STATE so the caller can request it and call again.
        if (ActivityCompat.checkSelfPermission(context,
                       Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
        {
            throw new PermissionRequiredException("Permission required", Manifest.permission.READ_PHONE_STATE);
        }
        String imei = null;
        try
        {
            imei = telephonyManager.getDeviceId();
        } catch (SecurityException e)
        {
            // Device identifiers are restricted to privileged apps from Android 10, so imei stays null.
            e.printStackTrace();
        }

        // When no line number is available, the Build.DEVICE code name stands in for the MSISDN;
        // either value is then cut to its first 15 characters, so a 16-character value loses its
        // last character.
        String msisdn = telephonyManager.getLine1Number();
        if (msisdn == null)
        {
            msisdn = Build.DEVICE;
        }

        if (msisdn.length() > 15)
        {
            msisdn = msisdn.substring(0, 15);
        }

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();

        // NFC counts as capable whenever a default adapter exists, whether or not NFC is currently
        // switched on.
        NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
        NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
        // Build.MODEL falls back to "unknown" when null or empty, and formFactor stores the enum's
        // wire value rather than its name.
        deviceInfo.setDeviceName(getUnknownIfValueNullOrEmpty(Build.MODEL));
        deviceInfo.setFormFactor(getFormFactor(context).getValue());

        deviceInfo.setImei(imei);
        deviceInfo.setMsisdn(msisdn);
        deviceInfo.setNfcCapable(nfcAdapter == null ? "false" : "true");
        deviceInfo.setOsName("ANDROID");
        deviceInfo.setSerialNumber(Build.SERIAL);
        deviceInfo.setOsVersion(android.os.Build.VERSION.RELEASE);
        deviceInfo.setStorageTechnology(getStorageTechnologyValue());

        return deviceInfo;
    }

    /**
     * Reads the storage technology from the wallet configuration through MasterCardConfig; a null
     * or empty result becomes DEVICE_MEMORY.
     */
    private static String getStorageTechnologyValue() {
        String storageTechnology = MasterCardConfig.with(MWallet.getConfiguration()).getStorageTechnology();
        return storageTechnology != null && !storageTechnology.isEmpty() ? storageTechnology : DEFAULT_STORAGE_TECHNOLOGY;
    }

    private static String getUnknownIfValueNullOrEmpty(String value) {
        return value != null && !value.isEmpty() ? value : "unknown";
    }

    /**
     * Builds a JSON from Build constants, the screen form factor and NFC presence, without a
     * permission check. Any exception while filling it is printed and the partly filled object is
     * returned, so keys after the failing step are missing rather than the call failing.
     */
    public static JSONObject createCompleteDeviceInfoJSON(Context context)
    {
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("os", "android");
            deviceInfo.put("osVersion", android.os.Build.VERSION.RELEASE);
            deviceInfo.put("model.android.build", Build.MODEL);
            deviceInfo.put("model.android.manufacturer", Build.MANUFACTURER);
            deviceInfo.put("model.android.apilevel", Build.VERSION.SDK_INT);
            deviceInfo.put("model.android.device", Build.DEVICE);
            // Combines the kernel version from the os.version system property with the incremental
            // build, in the form kernel(incremental).
            deviceInfo.put("model.android.os", System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL
                    + ")");
            deviceInfo.put("model.android.serial", Build.SERIAL);
            deviceInfo.put("model.android.brand", Build.BRAND);
            deviceInfo.put("model.android.id", Build.ID);
            deviceInfo.put("model.android.product", Build.PRODUCT);
            deviceInfo.put("model.android.hardware", Build.HARDWARE);
            deviceInfo.put("model.android.type", Build.TYPE);
            deviceInfo.put("model.android.formFactor", getFormFactor(context).getValue());

            NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
            NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();

            deviceInfo.put("model.android.setNfcCapable", nfcAdapter == null ? "false" : "true");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return  deviceInfo;
    }
}
