/*
 * Stand-in for the LiveView client's publisher status: the last published and persisted sequence
 * numbers.
 */
package com.melnodor.liveview.client;

public class PublisherStatusEvent {
    private final long lastPublishedSN;
    private final long lastPersistedSN;

    public PublisherStatusEvent(long lastPublishedSN, long lastPersistedSN) {
        this.lastPublishedSN = lastPublishedSN;
        this.lastPersistedSN = lastPersistedSN;
    }

    public long getLastPublishedSN() {
        return lastPublishedSN;
    }

    public long getLastPersistedSN() {
        return lastPersistedSN;
    }
}
