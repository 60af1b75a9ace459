// Stand-in for Twitter Kit's TwitterSession: the token of a sign-in and the e-mail that came
// with it (null if none).
package com.twitter.sdk.android.core;

public class TwitterSession {
    private final TwitterAuthToken authToken;
    private final String email;

    public TwitterSession(TwitterAuthToken authToken, String email) {
        this.authToken = authToken;
        this.email = email;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }

    public String getEmail() {
        return email;
    }
}
