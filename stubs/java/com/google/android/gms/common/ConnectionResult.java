// Stand-in for Google Play services' ConnectionResult: the error a failed connection reports to an
// OnConnectionFailedListener.
package com.google.android.gms.common;

public final class ConnectionResult {

    private final String errorMessage;

    public ConnectionResult(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
