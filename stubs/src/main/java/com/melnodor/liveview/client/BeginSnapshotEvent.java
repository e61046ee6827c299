/*
 * Stand-in for the LiveView client's BeginSnapshotEvent, which carries nothing but its kind.
 */
package com.melnodor.liveview.client;

public class BeginSnapshotEvent {
    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
