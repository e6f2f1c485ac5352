/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage, read from the push's extras: "from", the
 * notification part as "notification.title" and "notification.body", every other key as data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    public String getFrom() {
        return extras.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            if (!key.equals("from") && !key.startsWith("notification.")) {
                data.put(key, extras.getString(key));
            }
        }
        return data;
    }

    public Notification getNotification() {
        return extras.containsKey("notification.title") || extras.containsKey("notification.body")
                ? new Notification() : null;
    }

    public class Notification {
        public String getTitle() {
            return extras.getString("notification.title");
        }

        public String getBody() {
            return extras.getString("notification.body");
        }
    }
}
