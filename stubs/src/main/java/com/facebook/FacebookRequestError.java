// Stand-in for the Facebook SDK's FacebookRequestError (not served here): the error a stand-in Graph
// response carries.
package com.facebook;

/**
 * Only code, type and message; the SDK's error also has status and category.
 */
public final class FacebookRequestError {

    private final int errorCode;
    private final String errorType;
    private final String errorMessage;

    FacebookRequestError(int errorCode, String errorType, String errorMessage) {
        this.errorCode = errorCode;
        this.errorType = errorType;
        this.errorMessage = errorMessage;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorType() {
        return errorType;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "{FacebookRequestError errorCode:" + errorCode + " errorType:" + errorType
                + " errorMessage:" + errorMessage + "}";
    }
}
