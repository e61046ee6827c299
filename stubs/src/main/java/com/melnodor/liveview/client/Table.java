/*
 * Stand-in for the LiveView client's handle on a table of the server.
 */
package com.melnodor.liveview.client;

import com.melnodor.sb.Schema;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class Table {

    public enum TableStatus { DEFINED, ENABLED, ERROR }

    private final LiveViewConnection connection;
    private final String name;

    Table(LiveViewConnection connection, String name) {
        this.connection = connection;
        this.name = name;
    }

    public List<Schema.Field> getFields() {
        connection.check();
        return connection.server.table(name).schema.getFields();
    }

    /**
     * The table's fields; the stand-in's tables have no internal fields to leave out.
     */
    public List<Schema.Field> getFields(boolean includeInternal) {
        return getFields();
    }

    public TablePublisher getTablePublisher(String publisherName, int bufferSize, long flushInterval, TimeUnit unit) {
        return getTablePublisher(publisherName, bufferSize, flushInterval, unit, null, null);
    }

    /**
     * A publisher to this table, which must be enabled. Tuples are published as they come, so the
     * buffer size and flush interval change nothing here.
     */
    public TablePublisher getTablePublisher(String publisherName, int bufferSize, long flushInterval, TimeUnit unit,
            PublisherListener listener, PubListenerConfig config) {
        connection.check();
        connection.server.enabledTable(name);
        return new TablePublisher(connection, name, listener, config);
    }
}
