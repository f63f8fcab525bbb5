// Stand-in for the updater library's UpdaterDialogManager (tr.com.turkcellteknoloji.turkcellupdater),
// which no registry serves. Fetches the update configuration
// {"latestVersionCode": <int>, "message": <string or null>, "forceUpdate": <bool>} from the given
// URL and reports the outcome to the listener; it shows no dialog of its own.
package tr.com.turkcellteknoloji.turkcellupdater;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Update check: compares the configuration's latestVersionCode with the app's versionCode.
 * Nothing newer, or no configuration: onUpdateCheckCompleted. Newer: onDisplayMessage with the
 * configuration's message, then onExitApplication when forceUpdate is set, otherwise
 * onUpdateCheckCompleted. The download runs on its own thread; the listener is called on the
 * main thread.
 */
public class UpdaterDialogManager {

    private static final String LOG_TAG = "UpdaterDialogManager";

    private final String url;

    public UpdaterDialogManager(String url) {
        this.url = url;
    }

    public void startUpdateCheck(final Activity activity, final UpdaterUiListener listener) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable outcome;
                try {
                    int versionCode = activity.getPackageManager()
                            .getPackageInfo(activity.getPackageName(), 0).versionCode;
                    JSONObject config = new JSONObject(download());
                    int latestVersionCode = config.getInt("latestVersionCode");
                    Log.d(LOG_TAG, "Version " + versionCode + ", latest " + latestVersionCode);
                    if (latestVersionCode > versionCode) {
                        final Message message = new Message();
                        final boolean forceUpdate = config.optBoolean("forceUpdate");
                        outcome = new Runnable() {
                            @Override
                            public void run() {
                                listener.onDisplayMessage(message);
                                if (forceUpdate) {
                                    listener.onExitApplication();
                                } else {
                                    listener.onUpdateCheckCompleted();
                                }
                            }
                        };
                    } else {
                        outcome = completed(listener);
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Update check failed: " + e);
                    outcome = completed(listener);
                }
                mainHandler.post(outcome);
            }
        }).start();
    }

    private static Runnable completed(final UpdaterUiListener listener) {
        return new Runnable() {
            @Override
            public void run() {
                listener.onUpdateCheckCompleted();
            }
        };
    }

    private String download() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder body = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                body.append(line).append('\n');
            }
            reader.close();
            return body.toString();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Outcome of an update check.
     */
    public interface UpdaterUiListener {

        void onUpdateCheckCompleted();

        boolean onDisplayMessage(Message message);

        void onExitApplication();
    }
}
