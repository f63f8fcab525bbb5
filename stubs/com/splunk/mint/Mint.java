// Stand-in for Splunk Mint (com.splunk.mint.Mint), which no registry serves. No session is sent
// anywhere; the start is logged.
package com.splunk.mint;

import android.content.Context;
import android.util.Log;

/**
 * Crash and usage reporting. Logs the session start.
 */
public class Mint {

    private static final String LOG_TAG = "Mint";

    private Mint() {
    }

    public static void initAndStartSession(Context context, String apiKey) {
        Log.d(LOG_TAG, "Session started for " + context.getPackageName());
    }
}
