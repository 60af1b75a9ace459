// Stand-in for OneSignal's OSNotificationAction: how a push was opened (button id if any).
package com.onesignal;

public class OSNotificationAction {
    public enum ActionType { Opened, ActionTaken }

    public ActionType type;
    public String actionID;
}
