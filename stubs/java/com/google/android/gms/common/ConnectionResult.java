/*
 * Stand-in for com.google.android.gms.common.ConnectionResult (Google Play services), written from the
 * app's callers: the Play services client library is only usable with the Play services host app on a
 * device, so here the services are always present and a result only carries its error code.
 */
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
