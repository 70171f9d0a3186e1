// Stand-in for com.google.android.gms.common.api.ApiException (Google Play services): a failure with a status code.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    /** CommonStatusCodes.SIGN_IN_REQUIRED: the stand-ins answer this for every call needing an account. */
    public static final int SIGN_IN_REQUIRED = 4;

    private final int statusCode;

    public ApiException(int statusCode) {
        super(statusCode + ": no Google account is signed in (Google Play services are not in this build)");
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
