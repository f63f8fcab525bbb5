// Stand-in for Fabric (io.fabric.sdk.android.Fabric), which no registry serves. Nothing is sent
// anywhere; the kits are only logged.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/**
 * Kit starter. Logs the kits it is given.
 */
public class Fabric {

    private static final String LOG_TAG = "Fabric";

    private Fabric() {
    }

    public static void with(Context context, Kit... kits) {
        for (Kit kit : kits) {
            Log.d(LOG_TAG, "Kit started: " + kit.getClass().getSimpleName());
        }
    }
}
