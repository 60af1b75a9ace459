// Stand-in for the Facebook SDK's FacebookException: reports a failed login, permission request or dialog.
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}
