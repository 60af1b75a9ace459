// Stand-in for OneSignal. idsAvailable answers with a random player id kept in SharedPreferences
// "onesignal" (key "player_id") and a null registration id. A run or test delivers a push with
// receive(additionalData) (-> received handler) and opens it with open(notification, actionId).
package com.onesignal;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.UUID;

public class OneSignal {
    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    public interface NotificationReceivedHandler {
        void notificationReceived(OSNotification notification);
    }

    public interface IdsAvailableHandler {
        void idsAvailable(String playerId, String registrationId);
    }

    public static class Builder {
        private final Context context;
        private NotificationOpenedHandler openedHandler;
        private NotificationReceivedHandler receivedHandler;

        Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            openedHandler = handler;
            return this;
        }

        public Builder setNotificationReceivedHandler(NotificationReceivedHandler handler) {
            receivedHandler = handler;
            return this;
        }

        public void init() {
            OneSignal.context = context;
            OneSignal.openedHandler = openedHandler;
            OneSignal.receivedHandler = receivedHandler;
        }
    }

    private static Context context;
    private static NotificationOpenedHandler openedHandler;
    private static NotificationReceivedHandler receivedHandler;

    public static Builder startInit(Context context) {
        return new Builder(context);
    }

    /**
     * Answers synchronously with a locally made id, unlike OneSignal, which calls back once the
     * device has registered with its service and has a registration id.
     */
    public static void idsAvailable(IdsAvailableHandler handler) {
        SharedPreferences prefs = context.getSharedPreferences("onesignal", Context.MODE_PRIVATE);
        String playerId = prefs.getString("player_id", null);
        if (playerId == null) {
            playerId = UUID.randomUUID().toString();
            prefs.edit().putString("player_id", playerId).apply();
        }
        handler.idsAvailable(playerId, null);
    }

    /**
     * receive and open have no counterpart in OneSignal's public API, where pushes arrive from the
     * service itself.
     */
    public static OSNotification receive(JSONObject additionalData) {
        OSNotification notification = new OSNotification();
        notification.payload = new OSNotificationPayload();
        notification.payload.additionalData = additionalData;
        if (receivedHandler != null)
            receivedHandler.notificationReceived(notification);
        return notification;
    }

    public static void open(OSNotification notification, String actionId) {
        OSNotificationOpenResult result = new OSNotificationOpenResult();
        result.notification = notification;
        result.action = new OSNotificationAction();
        result.action.actionID = actionId;
        result.action.type = actionId == null ? OSNotificationAction.ActionType.Opened
                : OSNotificationAction.ActionType.ActionTaken;
        if (openedHandler != null)
            openedHandler.notificationOpened(result);
    }
}
