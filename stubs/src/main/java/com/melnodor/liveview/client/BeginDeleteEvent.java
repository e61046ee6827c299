/*
 * Stand-in for the LiveView client's BeginDeleteEvent, which carries nothing but its kind.
 */
package com.melnodor.liveview.client;

public class BeginDeleteEvent {
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
