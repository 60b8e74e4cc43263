package com.elvenor.advlib.__remote__.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

/** Device facts sent with every report; an app makes one ICliFactory at its start. */
public class ICliFactory {

    private static final String NETWORK_TYPE_NONE = "NONE";

    /**
     * These are static, so every new ICliFactory overwrites them for the whole process; until one
     * is made they stay 0 or null.
     */
    public static int dsheight = 0;
    public static int dswidth = 0;
    public static String deviceimei = null;
    public static String deviceimsi = null;
    public static String androidid = null;
    public static String brand = null;
    public static String model = null;

    private static Context appcontext = null;

    @SuppressLint({"HardwareIds", "MissingPermission"})
    public ICliFactory(Context context) {
        // Only the application context is kept in the static field, not the Activity. Until one is
        // made, getNetworkType's call on null throws inside its try and it returns NONE.
        appcontext = context.getApplicationContext();

        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        dsheight = dm.heightPixels;
        dswidth = dm.widthPixels;
        androidid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        brand = Build.BRAND;
        model = Build.MODEL;

        // IMEI and IMSI are read only with READ_PHONE_STATE granted. Otherwise they stay null, or
        // keep what an earlier instance read.
        if (context.checkCallingOrSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            try {
                TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                deviceimei = tm.getDeviceId();
                deviceimsi = tm.getSubscriberId();
            } catch (Exception e) {
                // A failure leaves both identities as they were; it is only logged.
                Log.e("ICliFactory", "cannot read phone identity: " + e);
            }
        }
    }

    /** The active network's type name (WIFI, MOBILE, ...), or NONE; never throws. */
    public static String getNetworkType() {
        try {
            ConnectivityManager cm = (ConnectivityManager) appcontext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                // A null type name falls back to WIFI or MOBILE from the numeric type.
                if (info.getTypeName() != null)
                    return info.getTypeName();
                return info.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE";
            }
        } catch (Exception e) {
            Log.e("ICliFactory", "cannot read network type: " + e);
        }
        return NETWORK_TYPE_NONE;
    }
}
