/*
 * Stand-in for the LiveView client's settings of one connection of a multi-server connection.
 */
package com.melnodor.liveview.client;

public class ConnectionConfig {
    private String uri;

    public ConnectionConfig setUri(String uri) {
        this.uri = uri;
        return this;
    }

    public String getUri() {
        return uri;
    }
}
