// Stand-in for Foursquare native OAuth. Connect: action "com.joelapenna.foursquared.CONNECT" (extra
// "client_id"), used only if an activity resolves it, else a market:// Play Store intent; its result
// carries "code" (or "error"). Token exchange: action "com.foursquare.android.nativeoauth.TOKEN_EXCHANGE"
// (extras "client_id", "client_secret", "code"); its result carries "access_token" (or "error").
package com.foursquare.android.nativeoauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.foursquare.android.nativeoauth.model.AccessTokenResponse;
import com.foursquare.android.nativeoauth.model.AuthCodeResponse;

public class FoursquareOAuth {
    public static final String ACTION_CONNECT = "com.joelapenna.foursquared.CONNECT";
    public static final String ACTION_TOKEN_EXCHANGE = "com.foursquare.android.nativeoauth.TOKEN_EXCHANGE";
    private static final String PLAY_STORE_URI = "market://details?id=com.joelapenna.foursquared";

    public static Intent getConnectIntent(Context context, String clientId) {
        Intent intent = new Intent(ACTION_CONNECT).putExtra("client_id", clientId);
        if (context.getPackageManager().resolveActivity(intent, 0) != null)
            return intent;
        return new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_URI));
    }

    public static boolean isPlayStoreIntent(Intent intent) {
        return Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null
                && "market".equals(intent.getData().getScheme());
    }

    public static AuthCodeResponse getAuthCodeFromResult(int resultCode, Intent data) {
        String code = resultExtra(resultCode, data, "code");
        return code != null ? new AuthCodeResponse(code, null)
                : new AuthCodeResponse(null, failure(resultCode, data, "code"));
    }

    public static Intent getTokenExchangeIntent(Context context, String clientId, String clientSecret, String code) {
        return new Intent(ACTION_TOKEN_EXCHANGE).setPackage(context.getPackageName())
                .putExtra("client_id", clientId)
                .putExtra("client_secret", clientSecret)
                .putExtra("code", code);
    }

    public static AccessTokenResponse getTokenFromResult(int resultCode, Intent data) {
        String token = resultExtra(resultCode, data, "access_token");
        return token != null ? new AccessTokenResponse(token, null)
                : new AccessTokenResponse(null, failure(resultCode, data, "access token"));
    }

    private static String resultExtra(int resultCode, Intent data, String name) {
        return resultCode == Activity.RESULT_OK && data != null ? data.getStringExtra(name) : null;
    }

    /**
     * Failures are plain Exceptions told apart only by message; the Foursquare library returns
     * typed ones such as FoursquareCancelException or FoursquareOAuthException.
     */
    private static Exception failure(int resultCode, Intent data, String what) {
        String error = data == null ? null : data.getStringExtra("error");
        if (error != null)
            return new Exception("Foursquare error: " + error);
        if (resultCode != Activity.RESULT_OK)
            return new Exception("Foursquare authorization cancelled");
        return new Exception("Foursquare returned no " + what);
    }
}
