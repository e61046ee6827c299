/*
 * Stand-in for the LiveView client's handle on a registered query.
 */
package com.melnodor.liveview.client;

public interface Query {
    /**
     * Ends the query; its listener hears nothing more.
     */
    void close();
}
