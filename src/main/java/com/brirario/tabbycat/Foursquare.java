/*
 * Runs the two-step native OAuth flow of the Foursquare Android library and reports the outcome to
 * native code. nativeLogin saves the client credentials and launches the connect activity, and
 * onActivityResult dispatches on the request code. An auth code then leads to a token-exchange
 * activity, and the token, or an error message, goes to haxeOnAuthEvent. init must run first, and
 * the host activity must forward onActivityResult here.
 */
package com.brirario.tabbycat;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.foursquare.android.nativeoauth.FoursquareOAuth;
import com.foursquare.android.nativeoauth.model.AccessTokenResponse;
import com.foursquare.android.nativeoauth.model.AuthCodeResponse;

public class Foursquare {
    private static final String TAG = "Foursquare";

    private static Activity activity;

    /**
     * Request codes that let onActivityResult tell the connect result from the token-exchange
     * result; other codes are ignored.
     */
    private static final int RC_CONNECT = 900;
    private static final int RC_TOKEN_EXC = 901;

    /**
     * Event codes sent to haxeOnAuthEvent; on success the message is the access token, on failure
     * the exception's localized text.
     */
    private static final int EVENT_AUTH_SUCCEEDED = 0;
    private static final int EVENT_AUTH_FAILED = 1;

    /**
     * Saved by nativeLogin and used later in performTokenExchange, so the exchange uses the
     * credentials of the last login call.
     */
    private static String clientId = null;
    private static String clientSecret = null;

    public static void init (Activity activity) {
        Foursquare.activity = activity;
    }

    public static void onActivityResult (int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RC_CONNECT:
                onConnectResult(resultCode, data);
                break;
            case RC_TOKEN_EXC:
                onAuthResult(resultCode, data);
                break;
        }
    }

    /**
     * Starts the second step; its result comes back through onActivityResult with RC_TOKEN_EXC.
     */
    private static void performTokenExchange (String code) {
        Intent intent = FoursquareOAuth.getTokenExchangeIntent(activity.getApplicationContext(), 
            clientId, clientSecret, code);
        activity.startActivityForResult(intent, RC_TOKEN_EXC);
    }

    /**
     * A valid code goes straight on to token exchange without an event; only failures are reported
     * at this step.
     */
    private static void onConnectResult (int resultCode, Intent data) {
        Log.i(TAG, "Connecttion result with resultCode: " + resultCode + ", data: " + data);
        AuthCodeResponse codeResponse = FoursquareOAuth.getAuthCodeFromResult(resultCode, data);
        Exception exception = codeResponse.getException();
        if (exception == null) {
            String code = codeResponse.getCode();
            performTokenExchange(code);
        } else {
            haxeOnAuthEvent(EVENT_AUTH_FAILED, exception.getLocalizedMessage());
        }
    }

    private static void onAuthResult (int resultCode, Intent data) {
        Log.i(TAG, "Auth result with resultCode: " + resultCode + ", data: " + data);
        AccessTokenResponse tokenResponse = 
            FoursquareOAuth.getTokenFromResult(resultCode, data);
        Exception exception = tokenResponse.getException();
        if (exception == null) {
            String accessToken = tokenResponse.getAccessToken();
            haxeOnAuthEvent(EVENT_AUTH_SUCCEEDED, accessToken);
        } else {
            haxeOnAuthEvent(EVENT_AUTH_FAILED, exception.getLocalizedMessage());
        }
    }

    private static native void haxeOnAuthEvent(final int eventCode, String message);

    /**
     * Returns false without launching anything when the library hands back a Play Store intent
     * instead of the connect screen; returns true once the connect activity is started.
     */
    public static boolean nativeLogin (String clientId, String clientSecret) {
        Foursquare.clientId = clientId;
        Foursquare.clientSecret = clientSecret;
        Intent intent = FoursquareOAuth.getConnectIntent(activity.getApplicationContext(), clientId);
        if (FoursquareOAuth.isPlayStoreIntent(intent)) {
            return false;
        } else {
            activity.startActivityForResult(intent, RC_CONNECT);
            return true;
        }
    }
}
