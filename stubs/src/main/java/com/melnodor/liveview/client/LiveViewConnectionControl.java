/*
 * Stand-in for the LiveView client's view of one connection of a multi-server connection.
 */
package com.melnodor.liveview.client;

public interface LiveViewConnectionControl {
    String getUri();
}
