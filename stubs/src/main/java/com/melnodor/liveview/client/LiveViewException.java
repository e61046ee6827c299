/*
 * Stand-in for the LiveView client's unchecked exception.
 */
package com.melnodor.liveview.client;

public class LiveViewException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    private final LiveViewExceptionType type;

    public LiveViewException(LiveViewExceptionType type, String message) {
        super(message);
        this.type = type;
    }

    public LiveViewExceptionType getType() {
        return type;
    }
}
