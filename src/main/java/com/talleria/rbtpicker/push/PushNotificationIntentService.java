/*
 * Receives GCM payloads from a wakeful broadcast receiver and handles each one on the
 * IntentService worker thread. A non-empty data message with no CMD extra is first re-sent inside
 * the app as a local broadcast under NOTIFICATION_INTENT_EVENT. Only when nothing in the app
 * receives that broadcast does createNotification post a status bar notification that opens
 * MainActivity with the same extras. The handler ends by releasing the receiver's wake lock.
 */
package com.talleria.rbtpicker.push;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talleria.rbtpicker.MainActivity;
import com.talleria.rbtpicker.R;

public class PushNotificationIntentService extends IntentService {
    public static final String GCM_COLLAPSE_KEY = "collapse_key";
    public static final String NOTIFICATION_INTENT_EVENT = "NOTIFICATION_INTENT_EVENT";
    public static final String PUSH_NOTIFICATION_PARAM_KEY_REDIRECT_PARAMETER = "redirectParameter";
    private static final String BUNDLE_CONTAINER_CMD_KEY = "CMD";

    private NotificationManager notificationManager;

    private int notificationId;

    public PushNotificationIntentService() {
        super("PushNotificationIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);
        // All three conditions must hold. Empty bundles, send-error or deleted-message types, and
        // any payload carrying a CMD key are dropped without a broadcast or a notification.
        if (!extras.isEmpty() && GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType) && !extras.containsKey
                (BUNDLE_CONTAINER_CMD_KEY)) {
            Intent customIntent = new Intent(NOTIFICATION_INTENT_EVENT);
            customIntent.putExtras(extras);
            // sendBroadcast returns false when no registered receiver matches the action, so a
            // notification is posted only when no in-app screen is listening.
            if (!LocalBroadcastManager.getInstance(this).sendBroadcast(customIntent)) {
                createNotification(extras);
            }
        }
        // Releases the wake lock held for this intent, whether or not the message was used.
        PushNotificationBroadcastReceiver.completeWakefulIntent(intent);
    }

    private void createNotification(Bundle extras) {

        // The notification text is taken from the collapse_key extra.
        String message = extras.getString(PushNotificationIntentService.GCM_COLLAPSE_KEY);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, MainActivity.class);

        notificationIntent.putExtras(extras);

        String redirectParam = extras.getString(PUSH_NOTIFICATION_PARAM_KEY_REDIRECT_PARAMETER);

        notificationIntent.getExtras().putString(PushNotificationIntentService.PUSH_NOTIFICATION_PARAM_KEY_REDIRECT_PARAMETER, redirectParam);
        // With request code 0 and FLAG_UPDATE_CURRENT, each new notification reuses one
        // PendingIntent and overwrites its extras with the latest payload.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getApplication().getString(R.string.app_name)).setContentText(message);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.build();
        notificationBuilder.setContentIntent(contentIntent);
        // The fixed id 1 makes each notification replace the previous one instead of stacking.
        notificationManager.notify(1, notificationBuilder.build());
    }
}
