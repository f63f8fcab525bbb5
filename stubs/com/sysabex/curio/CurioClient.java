// Stand-in for the Curio analytics client (com.sysabex.curio.CurioClient), which no registry
// serves. Nothing is sent anywhere: sessions, screens, events and user tags are logged, and
// sendUserTags answers its listener at once.
package com.sysabex.curio;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Map;

/**
 * Analytics client, one per process. Logs what the app reports.
 */
public class CurioClient {

    private static final String LOG_TAG = "CurioClient";

    private static CurioClient instance;

    private CurioClient() {
    }

    public static synchronized CurioClient getInstance(Context context) {
        if (instance == null) {
            instance = new CurioClient();
        }
        return instance;
    }

    public void startSession() {
        Log.d(LOG_TAG, "Session started");
    }

    public void endSession() {
        Log.d(LOG_TAG, "Session ended");
    }

    public void startScreen(Context context, String title, String path) {
        Log.d(LOG_TAG, "Screen started: " + title + " (" + path + ")");
    }

    public void endScreen(String path) {
        Log.d(LOG_TAG, "Screen ended: " + path);
    }

    public void sendEvent(String eventKey, String eventValue) {
        Log.d(LOG_TAG, "Event: " + eventKey + " = " + eventValue);
    }

    public void sendUserTags(Map<String, String> tags, IUserTagsResponseListener listener) {
        Log.d(LOG_TAG, "User tags: " + tags);
        listener.onSendUserTagsResponse(true, 200);
    }

    public void getPushData(Intent intent) {
        Log.d(LOG_TAG, "Push data: " + intent.getExtras());
    }
}
