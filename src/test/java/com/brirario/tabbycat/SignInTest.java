/*
 * Runs the sign-in bridges for Twitter, Google, the +1 button and Foursquare through their SDKs'
 * activity contracts. Each login starts an activity for a result. started and answer pick that
 * activity up from the shadow and feed back a result intent, and the outcome reaches the engine as
 * an onEvent or haxeOnAuthEvent call. reset points the static state of Twitter and GooglePlus at
 * this test's activity and logs out, so no session carries over from an earlier test.
 */
package com.brirario.tabbycat;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.plus.PlusOneButton;
import com.foursquare.android.nativeoauth.FoursquareOAuth;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

public class SignInTest extends GameCase
{
    /** The singletons keep the activity of the test that made them: point them at this one. */
    private void reset() throws Exception
    {
        // The fields are private and static, so they are reached by reflection and set with a null
        // receiver.
        Field f = Twitter.class.getDeclaredField("main");
        f.setAccessible(true);
        f.set(null, activity);
        f = GooglePlus.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        // Drops any token kept from an earlier test.
        Twitter.logOut();
    }

    /** The screen started for a result (waiting for it if started on the GL thread). */
    private Intent started(String action)
    {
        IntentForResult next;
        // Polls in 10 ms steps for up to 5 s, since a start made from the GL thread can arrive
        // later.
        long end = System.currentTimeMillis() + 5000;
        while ((next = shadowOf(activity).getNextStartedActivityForResult()) == null
            && System.currentTimeMillis() < end)
            settle(10);
        assertEquals(action, next.intent.getAction());
        return next.intent;
    }

    private void answer(String action, int code, Intent data)
    {
        shadowOf(activity).receiveResult(started(action), code, data);
    }

    @Test
    public void twitterLogInWithEmailReusesTheSessionAndLogsOut() throws Exception
    {
        reset();
        // true asks for the email, which comes back in the result's extras.
        Twitter.logIn(true);
        answer(TwitterAuthClient.ACTION_AUTHORIZE, RESULT_OK, new Intent()
            .putExtra("token", "tk").putExtra("secret", "sc").putExtra("email", "a@b.c"));
        // Success is code 0, with the token and secret joined by ";".
        assertEquals("Twitter.onEvent(0, tk;sc)", await("Twitter.onEvent"));
        assertEquals("a@b.c", Twitter.getUserEmail());
        assertEquals("tk", Twitter.getAccessToken());
        assertEquals("sc", Twitter.getAccessSecret());
        // With a session kept, logIn answers at once from it and starts no activity.
        Twitter.logIn(false);
        assertEquals("Twitter.onEvent(0, tk;sc)", await("Twitter.onEvent"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        Twitter.logOut();
        assertNull(Twitter.getAccessToken());
        assertNull(Twitter.getAccessSecret());
    }

    @Test
    public void twitterFailureIsHeardOnceOnTheGlThread() throws Exception
    {
        reset();
        Twitter.logIn(false);
        answer(TwitterAuthClient.ACTION_AUTHORIZE, RESULT_CANCELED, null);
        String[] call = awaitCall("Twitter.onEvent");
        // A cancel gives code 1 with a message on the GL thread. The settle and take after it show
        // the engine hears it only once.
        assertEquals("Twitter.onEvent(1, Authorization cancelled)", call[0]);
        assertTrue(call[1], call[1].startsWith("GLThread"));
        settle(300);
        assertNull(take("Twitter.onEvent"));
    }

    @Test
    public void googleSignInGivesTheAuthCodeOrTheError() throws Exception
    {
        reset();
        GooglePlus.logIn();
        // The result extras carry the account and the server auth code, and success reports the
        // code.
        answer(GoogleSignInApi.SIGN_IN_ACTION, RESULT_OK, new Intent()
            .putExtra("account", "a@b.c").putExtra("serverAuthCode", "c0de"));
        assertEquals("GooglePlus.onEvent(0, c0de)", await("GooglePlus.onEvent"));
        assertEquals("c0de", GooglePlus.getAuthCode());
        GooglePlus.logIn();
        // Failure reports statusMessage and keeps statusCode as the last error code.
        answer(GoogleSignInApi.SIGN_IN_ACTION, RESULT_CANCELED, new Intent()
            .putExtra("statusCode", 7).putExtra("statusMessage", "Network error"));
        assertEquals("GooglePlus.onEvent(1, Network error)", await("GooglePlus.onEvent"));
        assertEquals(7, GooglePlus.getLastErrorCode());
        GooglePlus.logOut();
        assertNull(Auth.GoogleSignInApi.getSignedInAccount());
    }

    @Test
    public void plusOneButtonShowsAndGoesAway()
    {
        GameActivity.googlePlusButtonStart();
        settle(0);
        // The static button field is read after settle has let the UI work run.
        PlusOneButton button = DigiplayGooglePlusButton.pButtonDynamic;
        assertTrue(button.isShown());
        assertEquals(DigiplayGooglePlusButton.APP_URL, button.getUrl());
        GameActivity.googlePlusButtonFinish();
        settle(0);
        // Finishing detaches the same button object.
        assertFalse(button.isAttachedToWindow());
    }

    @Test
    public void foursquareExchangesTheCodeForAToken()
    {
        // A handler for ACTION_CONNECT makes the Foursquare app appear installed. Without it,
        // nativeLogin returns false and starts nothing, as the last test shows.
        ResolveInfo app4sq = new ResolveInfo();
        app4sq.activityInfo = new ActivityInfo();
        app4sq.activityInfo.packageName = "com.joelapenna.foursquared";
        app4sq.activityInfo.name = "Connect";
        shadowOf(app.getPackageManager())
            .addResolveInfoForIntent(new Intent(FoursquareOAuth.ACTION_CONNECT), app4sq);
        assertTrue(Foursquare.nativeLogin("id", "secret"));
        answer(FoursquareOAuth.ACTION_CONNECT, RESULT_OK, new Intent().putExtra("code", "c1"));
        // After the connect code comes back, a token exchange is started with the code and the
        // client secret as extras.
        Intent exchange = started(FoursquareOAuth.ACTION_TOKEN_EXCHANGE);
        assertEquals("c1", exchange.getStringExtra("code"));
        assertEquals("secret", exchange.getStringExtra("client_secret"));
        shadowOf(activity).receiveResult(exchange, RESULT_OK, new Intent().putExtra("access_token", "tok"));
        assertEquals("haxeOnAuthEvent(0, tok)", await("haxeOnAuthEvent"));

        assertTrue(Foursquare.nativeLogin("id", "secret"));
        // A cancel at connect fails with no exchange. An error extra from the exchange is reported
        // after the prefix "Foursquare error:".
        answer(FoursquareOAuth.ACTION_CONNECT, RESULT_CANCELED, null);
        assertEquals("haxeOnAuthEvent(1, Foursquare authorization cancelled)", await("haxeOnAuthEvent"));
        assertTrue(Foursquare.nativeLogin("id", "secret"));
        answer(FoursquareOAuth.ACTION_CONNECT, RESULT_OK, new Intent().putExtra("code", "c2"));
        answer(FoursquareOAuth.ACTION_TOKEN_EXCHANGE, RESULT_OK, new Intent().putExtra("error", "invalid_grant"));
        assertEquals("haxeOnAuthEvent(1, Foursquare error: invalid_grant)", await("haxeOnAuthEvent"));
    }

    @Test
    public void foursquareWithoutTheAppStartsNothing()
    {
        assertFalse(Foursquare.nativeLogin("id", "secret"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
