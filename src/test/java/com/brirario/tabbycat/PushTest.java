/*
 * Checks the push bridge. getNotificationCode returns the player id stored in the "onesignal"
 * preferences. OneSignal.receive and open deliver a payload that also becomes the deep link, and
 * activity.appLaunched decides whether the engine hears of it.
 */
package com.brirario.tabbycat;

import static org.junit.Assert.*;

import com.onesignal.OSNotification;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;

public class PushTest extends GameCase
{
    @Test
    public void playerIdAndNotificationsReachTheEngine() throws Exception
    {
        assertNotNull(GameActivity.getNotificationCode());
        assertEquals(app.getSharedPreferences("onesignal", 0).getString("player_id", null),
            GameActivity.getNotificationCode());

        // Before launch an open only keeps the deep link.
        activity.appLaunched = false;
        OneSignal.open(OneSignal.receive(new JSONObject().put("level", 2)), null);
        assertEquals("{\"level\":2}", GameActivity.getDeepLink());
        // Waiting 200 ms first gives any call time to arrive, so a null from take means no call
        // was made.
        settle(200);
        assertNull(take("onNotification"));

        activity.appLaunched = true;
        OSNotification push = OneSignal.receive(new JSONObject().put("level", 3));
        assertEquals("onNotificationReceived({\"level\":3})", await("onNotificationReceived"));
        OneSignal.open(push, "play");
        // The opened call carries the payload, a 1, and the action given to open.
        assertEquals("onNotificationOpened({\"level\":3}, 1, play)", await("onNotificationOpened"));
        assertEquals("{\"level\":3}", GameActivity.getDeepLink());
    }
}
