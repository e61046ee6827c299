/*
 * Gives the adapter tests a shared harness, in which each test owns one Container and may start a
 * LiveViewServer into server. stopAll tears both down after every test, the container first. The
 * static helpers each open a short-lived LiveView client connection to create a table, publish
 * rows or take a snapshot, and always close it in finally, so they can be used before, during or
 * after the container runs. The instance helpers read the container's output ports with a WAIT_MS
 * timeout, so a test fails when output is missing instead of blocking forever. awaitStatus builds
 * on next to skip unrelated status tuples on port 0.
 */
package com.melnodor.sb.adapter.liveview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.liveview.client.AbstractQueryListener;
import com.melnodor.liveview.client.EndSnapshotEvent;
import com.melnodor.liveview.client.LiveViewConnection;
import com.melnodor.liveview.client.LiveViewConnectionFactory;
import com.melnodor.liveview.client.LiveViewQueryType;
import com.melnodor.liveview.client.LiveViewServer;
import com.melnodor.liveview.client.QueryConfig;
import com.melnodor.liveview.client.TableAdminManager;
import com.melnodor.liveview.client.TablePublisher;
import com.melnodor.liveview.client.TupleAddedEvent;
import com.melnodor.liveview.client.dynamictables.TableConfig;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.operator.Container;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;

/**
 * Runs adapters in a Container against an in-memory LiveViewServer, as the host would, and reads
 * what their ports send.
 */
abstract class LiveViewTestSupport {
    /**
     * Upper bound for every blocking wait here, in milliseconds: a test that expects output fails
     * after 5000 ms instead of hanging.
     */
    static final long WAIT_MS = 5000;

    protected final Container container = new Container("test");
    /**
     * Left null by tests that need no server, such as one that checks a failed connection, which
     * is why stopAll tests it. Subclasses may replace it when they restart a server on the same
     * port.
     */
    protected LiveViewServer server;

    @AfterEach
    void stopAll() throws Exception {
        // Stopping the container before the server means the adapters are no longer running when
        // their server goes away.
        container.stop();
        if (server != null) {
            server.stop();
        }
    }

    static String uri(int port) {
        return "lv://localhost:" + port;
    }

    static Schema schema(String text) throws Exception {
        return ExprUtil.parseSchema(text);
    }

    /**
     * Values are set by position starting at field 0, so their order must follow the schema.
     * Fields past the last value are not set here; for example, tuple(schema, 2, "b") on (id,
     * name, CQSDelete) leaves CQSDelete untouched.
     */
    static Tuple tuple(Schema schema, Object... values) throws Exception {
        Tuple t = schema.createTuple();
        for (int i = 0; i < values.length; i++) {
            t.setField(i, values[i]);
        }
        return t;
    }

    /**
     * Creates and starts a table keyed by its first field, through the LiveView client.
     */
    static void createTable(int port, String name, String schemaText) throws Exception {
        LiveViewConnection c = LiveViewConnectionFactory.getConnection(uri(port));
        try {
            TableAdminManager admin = c.getTableAdminManager();
            Schema schema = schema(schemaText);
            // The single index is the first field's name, so rows whose first field repeats
            // replace each other. The update and delete tests rely on this when they key rows by
            // id.
            TableConfig config = admin.createTableConfig(name).setSchema(schema)
                    .setIndices(List.of(List.of(schema.getField(0).getName())));
            admin.createTable(config);
            // The table is started here, so callers need no further step before publishing to it.
            admin.startTables(name);
        } finally {
            c.close();
        }
    }

    /**
     * Publishes the rows to the table through a LiveView client of its own.
     */
    static void publish(int port, String table, Tuple... rows) throws Exception {
        LiveViewConnection c = LiveViewConnectionFactory.getConnection(uri(port));
        try {
            TablePublisher p = c.getTable(table).getTablePublisher("p", 1, 0, TablePublisher.PUBLISH_INTERVAL_TIME_UNIT_DEFAULT);
            for (Tuple row : rows) {
                p.publish(0, false, row);
            }
        } finally {
            c.close();
        }
    }

    /**
     * The table's rows, read with a snapshot query through a LiveView client of its own.
     */
    static List<String> rows(int port, String table) throws Exception {
        List<String> rows = new ArrayList<String>();
        CountDownLatch end = new CountDownLatch(1);
        LiveViewConnection c = LiveViewConnectionFactory.getConnection(uri(port));
        try {
            // A snapshot query delivers the current rows and then ends. The listener collects each
            // added row's toString and counts the latch down at snapshotEnd.
            c.registerQuery(new QueryConfig().setQuery(table, null).setQueryType(LiveViewQueryType.SNAPSHOT),
                    new AbstractQueryListener() {
                        @Override
                        public void tupleAdded(TupleAddedEvent event) {
                            rows.add(event.getTuple().toString());
                        }

                        @Override
                        public void snapshotEnd(EndSnapshotEvent event) {
                            end.countDown();
                        }
                    });
            // Fails the test if the snapshot has not ended within WAIT_MS. The list is only
            // returned after the end, so it holds the whole table as it was at that moment.
            assertTrue(end.await(WAIT_MS, TimeUnit.MILLISECONDS));
        } finally {
            c.close();
        }
        return rows;
    }

    Tuple next(String op, int port) throws Exception {
        // poll returns null on timeout, and the assertion turns that into a failure naming the
        // operator and port.
        Tuple t = container.output(op, port).poll(WAIT_MS, TimeUnit.MILLISECONDS);
        assertNotNull(t, "nothing came from " + op + " port " + port);
        return t;
    }

    /**
     * Skips status tuples until one with this Type and Action comes, and returns it.
     */
    Tuple awaitStatus(String op, String type, String action) throws Exception {
        // Status tuples arrive on port 0. Each one that does not match is consumed and lost, so a
        // later awaitStatus for an earlier kind will not see it. The loop ends only on a match, or
        // when next fails after WAIT_MS with nothing.
        while (true) {
            Tuple t = next(op, 0);
            if (type.equals(t.getString("Type")) && action.equals(t.getString("Action"))) {
                return t;
            }
        }
    }

    void assertNothing(String op, int port, long millis) throws Exception {
        // Passes only if the port stays empty for the whole period; a tuple that arrives later
        // goes unnoticed.
        assertNull(container.output(op, port).poll(millis, TimeUnit.MILLISECONDS));
    }

    static void assertStatus(Tuple status, String type, String action) throws Exception {
        // Type and Action are compared as one space-joined string, so a failure shows both at
        // once, with the whole tuple as its message.
        assertEquals(type + " " + action, status.getString("Type") + " " + status.getString("Action"), status.toString());
    }
}
