package com.brirario.tabbycat;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import io.fabric.sdk.android.Kit;

/**
 * Twitter provides functions to login with ingame Twitter accounts.
 */
public class Twitter extends Callback<TwitterSession>
{

    /**
     * Event ids passed to onEvent.
     */
    public static final int ON_SESSION_AVAILABLE = 0;
    public static final int ON_AUTH_FAIL = 1;

	private static boolean initialized = false;

	private static final String TAG = "Twitter";

	private static Twitter instance;
	private static Activity main = null;

	private static TwitterAuthConfig authConfig;
	private static TwitterCore kit;

	private boolean requestEmailAfterAuth = false;

	private String userEmail = null;
	private TwitterAuthClient authClient;

	private Twitter ()
	{
		authClient = new TwitterAuthClient();
	}

    /**
     * Callback from TwitterAuthClient; every outcome is forwarded to native onEvent through
     * postAsyncEvent.
     */
    public void success(Result<TwitterSession> sessionResult)
    {
		TwitterSession session = sessionResult.data;
		final TwitterAuthToken authToken = session == null ? null : session.getAuthToken();
		// A session without a token still reports ON_SESSION_AVAILABLE, with a null extra.
		if (authToken == null)
		{
			GameActivity.I.postAsyncEvent(new AsyncEvent()
			{
				@Override
				public void handleAsync()
				{
					onEvent(ON_SESSION_AVAILABLE, null);
				}
			});
		}
		else
		{
			// The email result never blocks login: success and failure both continue with the
			// token.
			if (requestEmailAfterAuth)
			{
				requestEmail(new Callback<String>() {
					@Override
					public void success(Result<String> result) {
						userEmail = result.data;
						Log.d(TAG, "User's e-mail address obtained successfully. E-mail: " + userEmail);
						onAuthSucceeded(authToken);
					}

					@Override
					public void failure(TwitterException exception) {
						Log.w(TAG, "Failed to obtain user's e-mail.", exception);
						onAuthSucceeded(authToken);
					}
				});
			}
			else
			{
				onAuthSucceeded(authToken);
			}
		}
    }

    public void failure(final TwitterException exception)
    {
        GameActivity.I.postAsyncEvent(new AsyncEvent()
        {
            @Override
            public void handleAsync()
            {
                onEvent(ON_AUTH_FAIL, exception.getMessage());
            }
        });
    }

	private void onAuthSucceeded(TwitterAuthToken authToken)
	{
		// Sent as "token;secret", e.g. token "abc" and secret "xyz" give "abc;xyz".
		final String tokens = authToken.token.concat(";").concat(authToken.secret);
		GameActivity.I.postAsyncEvent(new AsyncEvent()
		{
			@Override
			public void handleAsync()
			{
				onEvent(ON_SESSION_AVAILABLE, tokens);
			}
		});
	}

	public void authorize()
	{
		// An existing active session skips the authorization screen.
		TwitterAuthToken token = getToken();
		if (token != null)
			onAuthSucceeded(token);
		else
			authClient.authorize(main, this);
	}

	public TwitterAuthClient getAuthClient()
	{
		return authClient;
	}

	public void requestEmail(Callback<String> callback)
	{
		authClient.requestEmail(getCurrentSession(), callback);
	}

	public static Twitter getInstance()
	{
		if (instance == null)
		{
			instance = new Twitter();
		}
		return instance;
	}

	/**
	 * Should be called in <code>Activity.onCreate()</code> method.
	 * @param activity The activity that is running the game.
	 */
	public static Kit init(Activity activity)
	{
		// Later calls return the first kit and keep the first activity.
		if (initialized)
			return kit;

		Twitter.main = activity;

		Twitter.authConfig =  new TwitterAuthConfig("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");

		initialized = true;

		kit = new TwitterCore(authConfig);
		return kit;
	}

	/**
	 * Should be called from Activity's onActivityResult(int, int, Intent)
	 * @param resultCode status code of the result
	 * @param data contains data related to authentication
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results arriving before any instance exists are ignored.
		if (instance != null) {
			instance.getAuthClient().onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Authorizes application to access user's Twitter account.
	 */
	public static void logIn(boolean requestEmail)
	{
		Twitter instance = Twitter.getInstance();
		// Set before authorize because success reads it.
		instance.requestEmailAfterAuth = requestEmail;
		instance.authorize();
	}

	/**
	 * Clears tokens stored by TwitterCore.
	 */
	public static void logOut()
	{
        TwitterCore kit = TwitterCore.getInstance();
        kit.logOut();
	}

	public static TwitterSession getCurrentSession()
	{
		TwitterCore twitter = TwitterCore.getInstance();
		return twitter.getSessionManager().getActiveSession();
	}

	/**
	 *
	 * @return token
	 */
	public static TwitterAuthToken getToken()
	{
		TwitterSession session = getCurrentSession();
		return session == null ? null : session.getAuthToken();
	}

	/**
	 *
	 * @return Access Token acquired in process of logging in to Twitter.
	 */
	public static String getAccessToken()
	{
		TwitterAuthToken token = getToken();
		return token == null ? null : token.token;
	}

	/**
	 *
	 * @return Access Secret acquired in process of logging in to Twitter.
	 */
	public static String getAccessSecret()
	{
		TwitterAuthToken token = getToken();
		return token == null ? null : token.secret;
	}

	/**
	 *
	 * @return E-mail address of current user, or null in case of error, or if there's no current user.
	 */
	public static String getUserEmail()
	{
		Twitter twitter = Twitter.getInstance();
		// Null when no email was obtained during this process.
		return twitter == null ? null : twitter.userEmail;
	}

	/**
	 * Called when event we want to propagate to Haxe gets triggered.
	 * @param eventId Identifier of the event.
	 * @param extra If the event is {@link Twitter#ON_AUTH_FAIL} this will contain the error message, otherwise it will
	 * contain Access Token, consisted of ";" delimited access token and access secret, or null if no token is available.
	 */
	public static native void onEvent(int eventId, String extra);
}
