// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), which no registry serves. No crash
// report is sent; log lines go to the Android log.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/**
 * Crash reporting kit. {@link #log} writes to the Android log.
 */
public class Crashlytics extends Kit {

    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
