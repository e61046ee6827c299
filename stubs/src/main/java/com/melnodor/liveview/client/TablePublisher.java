/*
 * Stand-in for the LiveView client's table publisher. Each tuple is applied to the in-memory
 * table at once, which counts as persisted too.
 */
package com.melnodor.liveview.client;

import com.melnodor.sb.Tuple;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class TablePublisher {
    public static final TimeUnit PUBLISH_INTERVAL_TIME_UNIT_DEFAULT = TimeUnit.MILLISECONDS;

    private final LiveViewConnection connection;
    private final String table;
    private final PublisherListener listener;
    private final ScheduledFuture<?> statusTask;
    private volatile Long lastPublished = null;
    private Long lastReported = null;

    /**
     * With a listener, a status event goes to it every callBackTime milliseconds once something is
     * published, or only when the sequence number changed if the config asks for that.
     */
    TablePublisher(LiveViewConnection connection, String table, PublisherListener listener, PubListenerConfig config) {
        this.connection = connection;
        this.table = table;
        this.listener = listener;
        this.statusTask = listener == null ? null : connection.every(config.getCallBackTime(), () -> {
            Long published = lastPublished;
            if (published != null && !(config.getOnlyChanges() && published.equals(lastReported))) {
                lastReported = published;
                listener.statusEvent(new PublisherStatusEvent(published, published));
            }
        });
    }

    /**
     * Inserts or updates the row with the tuple's key; with cqsDelete true, deletes it.
     */
    public void publish(long sequence, Boolean cqsDelete, Tuple tuple) {
        try {
            connection.check();
            connection.server.publish(table, tuple, Boolean.TRUE.equals(cqsDelete));
            lastPublished = sequence;
        } catch (LiveViewException e) {
            if (listener != null) {
                connection.post(() -> listener.exceptionRaised(new PublisherExceptionEvent(e)));
            }
            throw e;
        }
    }

    public void close() {
        if (statusTask != null) {
            statusTask.cancel(false);
        }
    }
}
