/*
 * Stand-in for the LiveView client's EndDeleteEvent, which carries nothing but its kind.
 */
package com.melnodor.liveview.client;

public class EndDeleteEvent {
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
