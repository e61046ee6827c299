/*
 * Stand-in for the LiveView client's listener of a multi-server connection's changes.
 */
package com.melnodor.liveview.client;

public interface MultiConnectionListener {
    void connectionEstablished(LiveViewConnectionControl connection, boolean isCurrent);

    /** The current server was lost and queries moved to another. */
    void smoothFailover(LiveViewConnectionControl failedConnection, LiveViewConnectionControl connection);

    /** The current server was lost and no other is up. */
    void roughFailover(LiveViewConnectionControl failedConnection);

    void secondaryConnectionLost(LiveViewConnectionControl lostConnection);

    void reconnectFailed(LiveViewConnectionControl failedConnection, int failureCount);

    class MultiConnectionListenerBase implements MultiConnectionListener {
        public void connectionEstablished(LiveViewConnectionControl connection, boolean isCurrent) {
        }

        public void smoothFailover(LiveViewConnectionControl failedConnection, LiveViewConnectionControl connection) {
        }

        public void roughFailover(LiveViewConnectionControl failedConnection) {
        }

        public void secondaryConnectionLost(LiveViewConnectionControl lostConnection) {
        }

        public void reconnectFailed(LiveViewConnectionControl failedConnection, int failureCount) {
        }
    }
}
