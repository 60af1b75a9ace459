/*
 * Drives the Facebook bridge through login, logout, a restart with a cached token, friend lists,
 * app requests, publishing and photo uploads. For each one it checks the lines told to the engine
 * and the objects posted to Request.GRAPH. Every test starts with no active session and an empty
 * graph. answer() plays the login screen that each permission request opens, and await and take
 * from GameCase read the engine lines in the order they arrived. Matching on EVENT plus an event
 * code, as EVENT + "4,", lets events with other codes interleave without upsetting the order a
 * test expects.
 */
package com.brirario.tabbycat;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import com.brirario.bendostum.MainActivity;
import com.facebook.Request;
import com.facebook.Session;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class FacebookTest extends GameCase
{
    /**
     * Every Facebook callback to the engine starts with this text; adding a code and a comma
     * narrows a match to one kind of event.
     */
    private static final String EVENT = "Facebook.haxeOnEvent(";

    /** The active session and the graph are static: start each test without them. */
    @Before
    @Override
    public void startGame()
    {
        // The session and graph are cleared before super.startGame builds MainActivity, because
        // that start can already open a session (see cachedTokenOpensTheSessionOfTheNextStart).
        Session.setActiveSession(null);
        // graph() reads GRAPH under this same lock, so the clear takes it too.
        synchronized (Request.GRAPH)
        {
            Request.GRAPH.clear();
        }
        super.startGame();
    }

    /** Answers the login screen the session started; gives back the permissions it asked. */
    private String[] answer(int code, Intent data)
    {
        // The next activity started for a result must be the login action; receiveResult then
        // hands code and data back as if the login screen had returned.
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Session.LOGIN_ACTION, asked.getAction());
        shadowOf(activity).receiveResult(asked, code, data);
        // Gives back the permissions that were asked for, e.g. "email,user_friends" arrives as
        // {"email", "user_friends"}.
        return asked.getStringArrayExtra(Session.EXTRA_PERMISSIONS);
    }

    private void logIn(String permissions)
    {
        Facebook.login(permissions);
        answer(RESULT_OK, null);
        // Only OPENED is consumed; the OPENING line stays in the list for tests that take it.
        await(EVENT + "0, OPENED)");
    }

    /** The objects posted to a graph path, once there are n of them. */
    private static List<JSONObject> graph(String path, int n)
    {
        // Polls for up to 5 s, running the main looper about 10 ms per round, until at least n
        // objects exist; graph("me/photos", 3) waits for the third photo.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; settle(10))
        {
            synchronized (Request.GRAPH)
            {
                List<JSONObject> posted = Request.GRAPH.get(path);
                if (posted != null && posted.size() >= n)
                    return new ArrayList<>(posted);
            }
        }
        // fail always throws; the return after it is never reached.
        fail("Nothing posted to " + path);
        return null;
    }

    @Test
    public void loginOpensTheSessionAndLogoutClearsTheToken()
    {
        Facebook.login("email,user_friends");
        assertArrayEquals(new String[] {"email", "user_friends"},
            answer(RESULT_OK, new Intent().putExtra(Session.EXTRA_ACCESS_TOKEN, "tok1")));
        assertEquals(EVENT + "0, OPENING)", await(EVENT));
        assertEquals(EVENT + "0, OPENED)", await(EVENT));
        assertEquals("tok1", Facebook.getAccessToken());
        Facebook.logout();
        assertEquals(EVENT + "0, CLOSED)", await(EVENT));
        assertNull(Facebook.getAccessToken());

        // Null permissions with a cancelled result give OPENING and then CLOSED_LOGIN_FAILED, and
        // no token.
        Facebook.login(null);
        answer(RESULT_CANCELED, null);
        assertEquals(EVENT + "0, OPENING)", await(EVENT));
        assertEquals(EVENT + "0, CLOSED_LOGIN_FAILED)", await(EVENT));
        assertNull(Facebook.getAccessToken());
    }

    @Test
    public void cachedTokenOpensTheSessionOfTheNextStart()
    {
        logIn("email");
        // The first start's OPENING is discarded so the awaits below only see lines from the new
        // activity.
        take(EVENT + "0, OPENING)");
        controller.pause().stop().destroy();
        // With the in-memory session dropped, the new start opens one without any login answer, so
        // the token must have been kept across starts.
        Session.setActiveSession(null);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(EVENT + "0, OPENING)", await(EVENT));
        assertEquals(EVENT + "0, OPENED)", await(EVENT));
    }

    @Test
    public void friendListsAskForUserFriendsFirst() throws Exception
    {
        // The graph is preloaded with what the two friend requests read.
        Request.GRAPH.put("me/invitable_friends", List.of(new JSONObject().put("name", "Ann")));
        Request.GRAPH.put("me/friends", List.of(new JSONObject().put("name", "Bob")));
        logIn("email");
        Facebook.getInvitableFriendList();
        // logIn granted only email, so the first list asks for user_friends in a new login; code 1
        // carries the list as a JSON array.
        assertArrayEquals(new String[] {"user_friends"}, answer(RESULT_OK, null));
        assertEquals(EVENT + "1, [{\"name\":\"Ann\"}])", await(EVENT + "1,"));
        Facebook.getInAppFriendList();
        assertEquals(EVENT + "5, [{\"name\":\"Bob\"}])", await(EVENT + "5,"));
        // The second list (code 5) starts no login and updates no token, so the permission granted
        // a moment ago is kept.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(take(EVENT + "0, OPENED_TOKEN_UPDATED)"));
    }

    @Test
    public void sentAppRequestIsReportedAndCancelIsNot()
    {
        Facebook.sendApplicationRequest("42", "Join", "Play with me");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // After a cancel, no event of any code arrives within 200 ms.
        settle(200);
        assertNull(take(EVENT));
        Facebook.sendApplicationRequest("42", "Join", "Play with me");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(EVENT + "2, success)", await(EVENT));
    }

    @Test
    public void publishPermissionRunsThePendingPostOrIsDenied() throws Exception
    {
        logIn("email");
        // The post is queued before publish permission exists; it runs only after ACCEPT (code 3)
        // and then reports its key with code 4.
        Facebook.postStatusUpdate("hello", "k1");
        Facebook.checkPublishPermission();
        assertArrayEquals(new String[] {"publish_actions"}, answer(RESULT_OK, null));
        assertEquals(EVENT + "3, ACCEPT)", await(EVENT + "3,"));
        assertEquals(EVENT + "4, k1)", await(EVENT + "4,"));
        assertEquals("hello", graph("me/feed", 1).get(0).getString("message"));

        // Publish permission is already held, so the post goes out at once; "111,222" adds one
        // sharePhotoOnPage event per page id, and one await is spent on each.
        Facebook.postStatusUpdate("again", "k2", "111,222");
        assertEquals(EVENT + "4, k2)", await(EVENT + "4, k2"));
        await(EVENT + "4, sharePhotoOnPage)");
        await(EVENT + "4, sharePhotoOnPage)");
        assertEquals("again", graph("222/feed", 1).get(0).getString("message"));

        // After a new login the publish permission is gone again, so performPublish asks for it; a
        // cancel gives DENY and the post never reports code 4.
        Facebook.logout();
        logIn("email");
        Facebook.performPublish("late", "k3");
        answer(RESULT_CANCELED, null);
        assertEquals(EVENT + "3, DENY)", await(EVENT + "3,"));
        settle(200);
        assertNull(take(EVENT + "4,"));
    }

    @Test
    public void photosAreUploadedSharedAndPostedToTheGroupWall() throws Exception
    {
        logIn("publish_actions");
        File photo = new File(app.getCacheDir(), "p.jpg");
        Files.write(photo.toPath(), new byte[5]);
        // The content URI is never posted: the first photo in me/photos is the file, and only
        // three photos are there at the end.
        Facebook.uploadPhoto("content://media/1", "refused");
        Facebook.uploadPhoto(photo.getPath(), "cap");
        assertEquals(EVENT + "4, sharePhoto)", await(EVENT + "4,"));
        Facebook.uploadPhoto("https://example.com/p.jpg", "web");
        await(EVENT + "4, sharePhoto)");
        List<JSONObject> photos = graph("me/photos", 2);
        // 5 matches the five bytes written to the file; the web URL is posted as "url" instead of
        // as data.
        assertEquals(5, photos.get(0).getInt("picture"));
        assertEquals("cap", photos.get(0).getString("caption"));
        assertEquals("https://example.com/p.jpg", photos.get(1).getString("url"));

        // The shared photo is posted with no_story, and its id is then attached to the user's feed
        // and to page 333's feed.
        Facebook.sharePhoto("file://" + photo.getPath(), "look", "333");
        await(EVENT + "4, sharePhoto)");
        await(EVENT + "4, sharePhotoOnPage)");
        JSONObject shared = graph("me/photos", 3).get(2);
        assertTrue(shared.getBoolean("no_story"));
        assertEquals(shared.getString("id"), graph("me/feed", 1).get(0).getString("object_attachment"));
        assertEquals(shared.getString("id"), graph("333/feed", 1).get(0).getString("object_attachment"));

        // A group-wall photo goes only to g1/photos, holding the file data as "source"; me/photos
        // still has 3 entries.
        Facebook.sharePhotoOnGroupWall("file://" + photo.getPath(), "to all", "g1");
        JSONObject wall = graph("g1/photos", 1).get(0);
        assertEquals(5, wall.getInt("source"));
        assertEquals("to all", wall.getString("message"));
        assertEquals(3, graph("me/photos", 3).size());
    }
}
