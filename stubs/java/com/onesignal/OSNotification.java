// Stand-in for OneSignal's OSNotification: a received push.
package com.onesignal;

public class OSNotification {
    public OSNotificationPayload payload;
}
