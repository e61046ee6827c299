/*
 * Stand-in for the LiveView client's QueryClosedEvent, which carries nothing but its kind.
 */
package com.melnodor.liveview.client;

public class QueryClosedEvent {
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
