/*
 * Stand-in for the LiveView client's query types.
 */
package com.melnodor.liveview.client;

public enum LiveViewQueryType {
    SNAPSHOT, CONTINUOUS, SNAPSHOT_AND_CONTINUOUS, DELETE
}
