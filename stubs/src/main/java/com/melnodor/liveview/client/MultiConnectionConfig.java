/*
 * Stand-in for the LiveView client's settings of a multi-server connection: the servers, in order
 * of preference, and the listener of connection changes.
 */
package com.melnodor.liveview.client;

import java.util.List;

public class MultiConnectionConfig {
    private final List<ConnectionConfig> configs;
    private final MultiConnectionListener listener;

    public MultiConnectionConfig(List<ConnectionConfig> configs, MultiConnectionListener listener) {
        this.configs = configs;
        this.listener = listener;
    }

    public List<ConnectionConfig> getConfigs() {
        return configs;
    }

    public MultiConnectionListener getListener() {
        return listener;
    }
}
