package com.sysabex.loginsdk.helper;

import android.util.Log;

/**
 * Debug logging of the SDK, written only while CommonVariables.DEBUG_MODE is on.
 */
public class LogUtils {

    public static void logD(String message) {
        if (CommonVariables.DEBUG_MODE) {
            Log.d(CommonVariables.TAG, message);
        }
    }
}
