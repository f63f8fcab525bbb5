// Stand-in for Google Cloud Messaging (com.google.android.gms.gcm.GoogleCloudMessaging from
// play-services-gcm), which no registry serves. Only reads the message type of a delivered intent.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Reads the type of a GCM message from the intent that delivered it.
 */
public class GoogleCloudMessaging {

    /** Type of a plain data message. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    /** Intent extra in which GCM puts the message type; absent on a plain message. */
    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static final GoogleCloudMessaging INSTANCE = new GoogleCloudMessaging();

    private GoogleCloudMessaging() {
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return INSTANCE;
    }

    public String getMessageType(Intent intent) {
        String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return messageType == null ? MESSAGE_TYPE_MESSAGE : messageType;
    }
}
