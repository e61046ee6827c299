/*
 * Stand-in for the LiveView client's event of a publisher's failure.
 */
package com.melnodor.liveview.client;

public class PublisherExceptionEvent {
    private final LiveViewException exception;

    public PublisherExceptionEvent(LiveViewException exception) {
        this.exception = exception;
    }

    public LiveViewException getException() {
        return exception;
    }
}
