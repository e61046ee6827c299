/*
 * Stand-in for the LiveView client's connection to one server. Query and publisher events are
 * handed to listeners in order on the connection's own thread.
 */
package com.melnodor.liveview.client;

import com.melnodor.liveview.client.alert.AlertManager;
import com.melnodor.liveview.client.internal.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiveViewConnection {
    private static final Logger LOGGER = LoggerFactory.getLogger(LiveViewConnection.class);

    final LiveViewServer server;
    final String sessionId;
    private final String uri;
    /** The open continuous queries, guarded by the server. */
    final List<ServerQuery> queries = new ArrayList<ServerQuery>();
    private final ScheduledExecutorService events;
    /** Cleared by the server before it tells the queries that the connection is gone. */
    volatile boolean open = true;

    LiveViewConnection(LiveViewServer server, String uri, String sessionId) {
        this.server = server;
        this.uri = uri;
        this.sessionId = sessionId;
        this.events = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread thread = new Thread(r, "LiveView connection " + sessionId);
            thread.setDaemon(true);
            return thread;
        });
    }

    public String getVersion() {
        check();
        return "1.0 in-memory stand-in";
    }

    public void close() {
        server.disconnect(this, null);
    }

    public Table getTable(String name) {
        check();
        server.table(name);
        return new Table(this, name);
    }

    public Query registerQuery(QueryConfig config, QueryListener listener) {
        return server.register(this, config, listener);
    }

    public TableAdminManager getTableAdminManager() {
        check();
        return new TableAdminManager(this);
    }

    public AlertManager getAlertManager() {
        check();
        return new AlertManager(server.alertRules, server::hasTable);
    }

    void check() {
        if (!open) {
            throw LiveViewExceptionType.CONNECTION_FAILED.error("Connection to " + Util.getSanitizedURI(uri) + " is closed");
        }
    }

    void post(Runnable event) {
        try {
            events.execute(() -> {
                try {
                    event.run();
                } catch (RuntimeException e) {
                    LOGGER.warn("Listener of " + Util.getSanitizedURI(uri) + " failed", e);
                }
            });
        } catch (RejectedExecutionException e) {
            // closed: nothing more is delivered
        }
    }

    ScheduledFuture<?> every(long millis, Runnable task) {
        return events.scheduleAtFixedRate(task, millis, millis, TimeUnit.MILLISECONDS);
    }

    /**
     * Stops the event thread; events already handed on are still delivered.
     */
    void closed() {
        events.shutdown();
    }
}
