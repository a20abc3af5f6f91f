package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Play Services' GoogleCloudMessaging (GCM): tells the type of a message intent that
 * GcmReceiver handed on. No push service is reached; tokens come from InstanceID.
 */
public class GoogleCloudMessaging {

    /**
     * The scope of a token that lets a server send GCM messages (InstanceID.getToken).
     */
    public static final String INSTANCE_ID_SCOPE = "GCM";

    /**
     * The type of a regular message, one that carries the sender's data in its extras.
     */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * The "message_type" extra of a received message, MESSAGE_TYPE_MESSAGE when it has none; null
     * for an intent that is no received message.
     */
    public String getMessageType(Intent intent) {
        if (intent == null || !ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return messageType != null ? messageType : MESSAGE_TYPE_MESSAGE;
    }
}
