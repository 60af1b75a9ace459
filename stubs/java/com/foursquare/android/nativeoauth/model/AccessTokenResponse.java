// Stand-in for Foursquare native OAuth's AccessTokenResponse: the token, or the exception of a failed exchange.
package com.foursquare.android.nativeoauth.model;

public class AccessTokenResponse {
    private final String accessToken;
    private final Exception exception;

    public AccessTokenResponse(String accessToken, Exception exception) {
        this.accessToken = accessToken;
        this.exception = exception;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public Exception getException() {
        return exception;
    }
}
