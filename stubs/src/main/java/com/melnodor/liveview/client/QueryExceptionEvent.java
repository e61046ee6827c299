/*
 * Stand-in for the LiveView client's event of a query's failure.
 */
package com.melnodor.liveview.client;

public class QueryExceptionEvent {
    private final LiveViewException exception;

    public QueryExceptionEvent(LiveViewException exception) {
        this.exception = exception;
    }

    public LiveViewException getException() {
        return exception;
    }
}
