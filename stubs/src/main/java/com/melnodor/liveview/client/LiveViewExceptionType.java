/*
 * Stand-in for the LiveView client's kinds of error.
 */
package com.melnodor.liveview.client;

public enum LiveViewExceptionType {
    INVALID_CONNECT_URI, CONNECTION_FAILED, INVALID_TABLE, INVALID_QUERY, PUBLISH_ERROR, ALERT_VALIDATION_ERROR;

    public LiveViewException error(String message) {
        return new LiveViewException(this, message);
    }
}
