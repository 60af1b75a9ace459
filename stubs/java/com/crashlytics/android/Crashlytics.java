// Stand-in for Crashlytics: logException writes the throwable (with its stack and the user id)
// to android.util.Log under tag "Crashlytics"; getLastException() gives back the latest one.
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static String userIdentifier;
    private static Throwable lastException;

    public static void setUserIdentifier(String id) {
        userIdentifier = id;
    }

    /**
     * Only logs; real Crashlytics also reports it as a non-fatal issue.
     */
    public static void logException(Throwable throwable) {
        lastException = throwable;
        Log.e("Crashlytics", "user " + userIdentifier, throwable);
    }

    public static Throwable getLastException() {
        return lastException;
    }
}
