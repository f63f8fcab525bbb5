// Stand-in for the AppRater library (org.codechimp.apprater.AppRater), which no registry serves.
// Counts launches and days in SharedPreferences and offers a plain rate / later / never dialog.
package org.codechimp.apprater;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

/**
 * "Rate this app" prompt. Arguments of {@link #app_launched}, in order (HomeFragment calls it with
 * 3, 7, 3, 7): days since the first launch before the first prompt, launches before the first
 * prompt, days since "later" before prompting again, launches since "later" before prompting
 * again. Both numbers of a pair must be reached. "Rate" opens the market page and, like "never",
 * stops further prompts.
 */
public class AppRater {

    private static final String LOG_TAG = "AppRater";

    private static final String PREFS_NAME = "apprater";
    private static final String KEY_LAUNCH_COUNT = "launch_count";
    private static final String KEY_COUNT_START = "count_start_date";
    private static final String KEY_REMINDED = "later_pressed";
    private static final String KEY_DONT_SHOW_AGAIN = "dont_show_again";

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private AppRater() {
    }

    public static void app_launched(Context context, int daysUntilPrompt, int launchesUntilPrompt,
                                    int daysUntilPromptAgain, int launchesUntilPromptAgain) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_DONT_SHOW_AGAIN, false)) {
            return;
        }

        long now = System.currentTimeMillis();
        long launchCount = prefs.getLong(KEY_LAUNCH_COUNT, 0) + 1;
        long countStart = prefs.getLong(KEY_COUNT_START, 0);
        SharedPreferences.Editor editor = prefs.edit();
        if (countStart == 0) {
            countStart = now;
            editor.putLong(KEY_COUNT_START, countStart);
        }
        editor.putLong(KEY_LAUNCH_COUNT, launchCount);
        editor.apply();

        boolean reminded = prefs.getBoolean(KEY_REMINDED, false);
        int days = reminded ? daysUntilPromptAgain : daysUntilPrompt;
        int launches = reminded ? launchesUntilPromptAgain : launchesUntilPrompt;
        if (launchCount >= launches && now - countStart >= days * DAY_MILLIS) {
            showRateDialog(context, prefs);
        }
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
        new AlertDialog.Builder(context)
                .setTitle("Rate " + appName)
                .setMessage("If you enjoy using " + appName + ", please take a moment to rate it.")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
                        try {
                            context.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + context.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            Log.e(LOG_TAG, "No market app to open: " + e);
                        }
                    }
                })
                .setNeutralButton("Later", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Counting starts again from now, against the "again" thresholds.
                        prefs.edit()
                                .putBoolean(KEY_REMINDED, true)
                                .putLong(KEY_LAUNCH_COUNT, 0)
                                .putLong(KEY_COUNT_START, System.currentTimeMillis())
                                .apply();
                    }
                })
                .setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean(KEY_DONT_SHOW_AGAIN, true).apply();
                    }
                })
                .show();
    }
}
