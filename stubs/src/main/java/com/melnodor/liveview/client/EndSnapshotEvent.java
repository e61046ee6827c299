/*
 * Stand-in for the LiveView client's EndSnapshotEvent, which carries nothing but its kind.
 */
package com.melnodor.liveview.client;

public class EndSnapshotEvent {
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
