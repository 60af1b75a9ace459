// Stand-in for the Facebook SDK's FacebookRequestError: the error a Graph Response carries instead of a graph object.
package com.facebook;

/**
 * Offers no getters; the SDK's class has getErrorCode, getErrorType and getErrorMessage.
 */
public class FacebookRequestError {
    private final int errorCode;
    private final String errorType;
    private final String errorMessage;

    FacebookRequestError(int errorCode, String errorType, String errorMessage) {
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError: errorCode: " + errorCode + ", errorType: " + errorType
            + ", errorMessage: " + errorMessage + "}";
    }
}
