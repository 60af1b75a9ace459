/*
 * Holds static OneSignal handlers that record state and forward events to native code. The opened
 * and received handlers turn a notification's additional data into a string. Only when
 * GameActivity.I exists with appLaunched set do they post an AsyncEvent that calls the matching
 * native method. The opened handler also keeps that string in deepLink, and the ids handler keeps
 * the player id in userId, so both stay readable even when no event was posted.
 */
package com.brirario.tabbycat;

import android.util.Log;

import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

/**
 * Helper class for OneSignal functionality
 */
public class OneSignalHelper {
    private static final String TAG = "OneSignalHelper";
    public static String userId;
    public static String deepLink;

    /**
     * The `OnNotificationOpened` listener
     */
    public static OneSignal.NotificationOpenedHandler openedHandler = new OneSignal.NotificationOpenedHandler() {
        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
            Log.i(TAG, "Notification opened: " + result);

            String dataPayload = null;

            //Check if custom key-value pairs of the notification are set
            try {
                // Any null link from notification to additionalData leaves dataPayload null
                // instead of failing the handler.
                dataPayload = result.notification.payload.additionalData.toString();
            } catch (NullPointerException ignored) {}

            String idButtonPressed = result.action.actionID;
            // The action type reaches native code as its enum ordinal, its position in the
            // library's declaration.
            final int typeId = result.action.type.ordinal();
            // Set before the launched check, so the payload is kept even when the app is not
            // running and no event is posted.
            deepLink = dataPayload;
            final String payloadData = dataPayload;

            Log.i(TAG, "Notification opened: " + GameActivity.I);

            if (GameActivity.I != null && GameActivity.I.appLaunched) {
                Log.i(TAG, "Calling native ntf callback");
                GameActivity.I.postAsyncEvent(new AsyncEvent() {
                    @Override
                    public void handleAsync() {
                        //Call native function
                        onNotificationOpened(payloadData, typeId, idButtonPressed);
                    }
                });
            }
        }
    };

    /**
     * The `OnNotificationReceived` listener
     */
    public static OneSignal.NotificationReceivedHandler receivedHandler = new OneSignal.NotificationReceivedHandler() {
        @Override
        public void notificationReceived(OSNotification notification) {
            String dataPayload = null;
            try {
                dataPayload = notification.payload.additionalData.toString();
            } catch (NullPointerException e) {

            }
            final String payloadData = dataPayload;
            if (GameActivity.I != null && GameActivity.I.appLaunched) {
                GameActivity.I.postAsyncEvent(new AsyncEvent() {
                    @Override
                    public void handleAsync() {
                        onNotificationReceived(payloadData);
                    }
                });
            }
        }
    };

    /**
     * The `UserIDAvailable` listener
     */
    public static OneSignal.IdsAvailableHandler idHandler = new OneSignal.IdsAvailableHandler() {
        // Stores the player id, overwriting any earlier value.
        @Override
        public void idsAvailable(String playerId, String registrationId) {
            //Save user id
            userId = playerId;
        }
    };

    /**
     * Internal native notification listener
     */
    public static native void onNotificationOpened (String data, int type, String id);
    /**
     * Gets the same payload string the opened callback builds, null when the notification has no
     * additional data.
     */
    public static native void onNotificationReceived (String data);

}
