/*
 * Stand-in for the OneSignal push SDK, which no reachable registry serves in a usable form. It has
 * only the members the app calls: it keeps the tags and click listeners it is given, so the host
 * can deliver a notification click to them, and counts permission requests. Nothing is sent.
 */
package com.onesignal;

import android.content.Context;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class OneSignal {
    private static final User USER = new User();
    private static final Notifications NOTIFICATIONS = new Notifications();

    private OneSignal() {}

    /** Nothing to connect to here: the app id is only checked by the app itself. */
    public static void initWithContext(Context context, String appId) {}

    public static User getUser() { return USER; }

    public static Notifications getNotifications() { return NOTIFICATIONS; }

    public interface Notification {
        JSONObject getAdditionalData();
        String getTitle();
        String getBody();
        String getRawPayload();
    }

    public interface ClickEvent { Notification getNotification(); }

    public interface ClickListener { void onClick(ClickEvent event); }

    public static final class User {
        public final Map<String, String> tags = new ConcurrentHashMap<>();
        public void addTag(String key, String value) { tags.put(key, value); }
    }

    public static final class Notifications {
        public final List<ClickListener> clickListeners = new CopyOnWriteArrayList<>();
        public volatile int permissionRequests;
        public void addClickListener(ClickListener listener) { clickListeners.add(listener); }
        /** Records the request; the answer stays the device's, so the callback is told nothing. */
        public void requestPermission(boolean fallbackToSettings, Continue callback) { permissionRequests++; }
    }
}
