// Stand-in for Twitter Kit's TwitterAuthClient. authorize starts action "com.twitter.stub.AUTHORIZE"
// for result with request code 140; RESULT_OK with String extras "token", "secret" (optional "email")
// makes the active session and calls success, anything else calls failure.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterAuthClient {
    public static final int REQUEST_CODE = 140;
    public static final String ACTION_AUTHORIZE = "com.twitter.stub.AUTHORIZE";

    private Callback<TwitterSession> pending;

    public void authorize(Activity activity, Callback<TwitterSession> callback) {
        pending = callback;
        activity.startActivityForResult(new Intent(ACTION_AUTHORIZE), REQUEST_CODE);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || pending == null)
            return;
        Callback<TwitterSession> callback = pending;
        pending = null;
        if (resultCode != Activity.RESULT_OK) {
            callback.failure(new TwitterException("Authorization cancelled"));
            return;
        }
        String token = data == null ? null : data.getStringExtra("token");
        String secret = data == null ? null : data.getStringExtra("secret");
        if (token == null || secret == null) {
            callback.failure(new TwitterException("Authorization returned no token"));
            return;
        }
        TwitterSession session = new TwitterSession(new TwitterAuthToken(token, secret),
                data.getStringExtra("email"));
        TwitterCore.getInstance().getSessionManager().setActiveSession(session);
        callback.success(new Result<TwitterSession>(session));
    }

    /**
     * Answers at once from the e-mail stored in the session, whereas Twitter Kit asks Twitter's
     * API for the address and calls back asynchronously.
     */
    public void requestEmail(TwitterSession session, Callback<String> callback) {
        if (session == null || session.getEmail() == null)
            callback.failure(new TwitterException("No e-mail available for this session"));
        else
            callback.success(new Result<String>(session.getEmail()));
    }
}
