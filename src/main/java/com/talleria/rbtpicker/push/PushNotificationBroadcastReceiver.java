package com.talleria.rbtpicker.push;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Receives GCM messages and hands each one to PushNotificationIntentService while holding a wake
 * lock; the service releases it with completeWakefulIntent when it is done.
 */
public class PushNotificationBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The received intent itself goes to the service, so its extras and GCM message type
        // arrive unchanged.
        ComponentName comp = new ComponentName(context.getPackageName(),
                PushNotificationIntentService.class.getName());
        startWakefulService(context, intent.setComponent(comp));
        setResultCode(Activity.RESULT_OK);
    }
}
