package com.talleria.rbtpicker.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.sysabex.loginsdk.helper.CommonFunctions;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Device, network and input helpers used across the app. Network and validation checks reuse the
 * login SDK's CommonFunctions.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Returns whether a network connection is up. When it is not, onOffline (if given) runs on the
     * activity's UI thread. A null callback only checks, as CustomOkClient does from its network
     * thread.
     */
    public static boolean checkNetworkConnection(Activity activity, Runnable onOffline) {
        boolean isConnected = CommonFunctions.checkInternetConnection(activity);
        if (!isConnected && activity != null && onOffline != null) {
            activity.runOnUiThread(onOffline);
        }
        return isConnected;
    }

    /**
     * Pixels to dp at the screen density: 240 px at 240 dpi (density 1.5) gives 160 dp.
     */
    public static float convertPixelsToDp(Context context, float px) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return px / (metrics.densityDpi / 160f);
    }

    /**
     * The Android release with its code name and API level, e.g. "7.1.1 N_MR1 (API 25)". The code
     * name is the Build.VERSION_CODES constant whose value is the running API level; it is left
     * out when none matches.
     */
    public static String getAndroidSDKName() {
        String codeName = "";
        for (Field field : Build.VERSION_CODES.class.getFields()) {
            try {
                if (field.getType() == int.class && field.getInt(null) == Build.VERSION.SDK_INT) {
                    codeName = field.getName() + " ";
                }
            } catch (IllegalAccessException e) {
                RDALogger.error("cannot read " + field.getName() + ": " + e);
            }
        }
        return Build.VERSION.RELEASE + " " + codeName + "(API " + Build.VERSION.SDK_INT + ")";
    }

    /**
     * The versionName of this app's package, or "" when the package cannot be read.
     */
    public static String getAppVersionName(Context context) {
        try {
            String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return versionName != null ? versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            RDALogger.error("package not found: " + e);
            return "";
        }
    }

    /**
     * The language code of the device's default locale, e.g. "tr".
     */
    public static String getDeviceLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * The name of the mobile network the device is registered on; "" without one.
     */
    public static String getOperatorName(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager.getNetworkOperatorName();
    }

    /**
     * The e-mail of a Google account on the device, or null when there is none or the
     * GET_ACCOUNTS permission is missing.
     */
    public static String getFirstDefaultAccountEmail(Context context) {
        return CommonFunctions.getUserEmailAddress(context);
    }

    /**
     * True when traffic goes over mobile data, with Wi-Fi neither connected nor connecting.
     */
    public static boolean is3G(Context context) {
        return CommonFunctions.connectionIs3G(context);
    }

    public static boolean isEmailValid(String email) {
        return CommonFunctions.isValidEmail(email);
    }

    /**
     * 10 or 11 characters of a phone number, and an 11-character number starts with '0'.
     */
    public static boolean isMsisdnValid(String msisdn) {
        return CommonFunctions.isMsisdnValid(msisdn);
    }
}
