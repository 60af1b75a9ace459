// Stand-in for Twitter Kit's TwitterCore: the kit holding the session manager; getInstance()
// is the TwitterCore that Fabric.with was given (null before that).
package com.twitter.sdk.android.core;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class TwitterCore extends Kit {
    private final SessionManager<TwitterSession> sessionManager = new SessionManager<TwitterSession>();

    /**
     * Ignores the config, which Twitter Kit uses to sign its requests.
     */
    public TwitterCore(TwitterAuthConfig authConfig) {
    }

    public static TwitterCore getInstance() {
        return Fabric.getKit(TwitterCore.class);
    }

    public SessionManager<TwitterSession> getSessionManager() {
        return sessionManager;
    }

    public void logOut() {
        sessionManager.clearActiveSession();
    }
}
