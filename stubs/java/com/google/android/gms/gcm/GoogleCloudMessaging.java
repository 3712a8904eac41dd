/*
 * Stand-in for Google Cloud Messaging (com.google.android.gms:play-services-gcm), which no
 * registry serves: only the members the SDK calls. register makes a registration id for the
 * sender ids; getMessageType reads the message type of a received intent.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class GoogleCloudMessaging {

    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";

    private final Context context;

    private GoogleCloudMessaging(Context context) {
        this.context = context;
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context);
    }

    /**
     * @return a registration id of this application on this device for the sender ids
     */
    public String register(String... senderIds) throws IOException {
        if (senderIds == null || senderIds.length == 0) {
            throw new IOException("INVALID_SENDER");
        }
        // Made locally, without any network call: the same package, device and sender ids always
        // give the same id, where GCM's servers issue real ones.
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update((context.getPackageName() + ":" + device + ":" + String.join(",", senderIds))
                    .getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    public String getMessageType(Intent intent) {
        String type = intent.getStringExtra("message_type");
        return type == null ? MESSAGE_TYPE_MESSAGE : type;
    }
}
