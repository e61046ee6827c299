/*
 * Tests how LiveViewQuery behaves when rows change, when servers go down and when the container is
 * suspended. Each test adds one query operator named q on table T with a single select-everything
 * query, reported as InitialQuery0. It then starts the container and reads statuses on port 0 and
 * results on port 1. A second server is kept in other and stopped after each test, alongside the
 * inherited server.
 */
package com.melnodor.sb.adapter.liveview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.liveview.client.LiveViewServer;
import com.melnodor.sb.Tuple;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * LiveViewQuery with includeOld, across several servers, and suspended.
 */
public class QueryFailoverTest extends LiveViewTestSupport {
    private static final String ROW = "(id int, name string)";

    private LiveViewServer other;

    @AfterEach
    void stopOther() {
        if (other != null) {
            other.stop();
        }
    }

    private LiveViewQuery query(String uri) throws Exception {
        LiveViewQuery q = new LiveViewQuery();
        q.setUri(uri);
        q.setLvTableName("T");
        q.setSchema0(schema(ROW));
        // A single query row made of a select list and a predicate: all columns, every row.
        q.setQueries(new String[][] { { "*", "true" } });
        return container.add("q", q);
    }

    private static void publish(int port, int id, String name) throws Exception {
        publish(port, "T", tuple(schema(ROW), id, name));
    }

    /**
     * Reads the next result on port 1 and checks its scope, its Snapshot flag and its New row.
     */
    private Tuple result(int scope, boolean snapshot, int id, String name) throws Exception {
        Tuple t = next("q", 1);
        assertEquals("InitialQuery0", t.getString("QueryName"), t.toString());
        assertEquals(scope, t.getInt("CQSScopeTransition"), t.toString());
        assertEquals(snapshot, t.getBoolean("Snapshot"), t.toString());
        // New holds the row after the change; callers check Old themselves where it matters.
        assertEquals(id, t.getTuple("New").getInt("id"), t.toString());
        assertEquals(name, t.getTuple("New").getString("name"), t.toString());
        return t;
    }

    @Test
    public void includeOldGivesTheRowAsItWasBeforeAnUpdate() throws Exception {
        server = LiveViewServer.start(25001);
        createTable(25001, "T", ROW);
        publish(25001, 1, "a");
        query(uri(25001)).setIncludeOld(true);
        container.start();
        awaitStatus("q", "CONNECTION", "CONNECTED");
        // The first snapshot row has no earlier version, so Old is null.
        assertNull(result(0, true, 1, "a").getTuple("Old"));
        awaitStatus("q", "QUERY", "SNAPSHOT_END");

        publish(25001, 1, "b");
        // The update after the snapshot is expected with scope 2 and Snapshot false, and Old
        // carries the earlier name a.
        Tuple update = result(2, false, 1, "b");
        assertEquals("a", update.getTuple("Old").getString("name"), update.toString());
    }

    @Test
    public void queriesFailOverToTheOtherServer() throws Exception {
        server = LiveViewServer.start(25003);
        other = LiveViewServer.start(25004);
        createTable(25003, "T", ROW);
        createTable(25004, "T", ROW);
        publish(25003, 1, "a");
        publish(25004, 2, "b");
        // A comma-separated URI list gives the adapter several servers; it reports CONNECTED for
        // each, the first one first.
        query(uri(25003) + "," + uri(25004));
        container.start();
        assertTrue(awaitStatus("q", "CONNECTION", "CONNECTED").getString("Message").contains(uri(25003)));
        assertTrue(awaitStatus("q", "CONNECTION", "CONNECTED").getString("Message").contains(uri(25004)));
        // Results come only from the first server's row, id 1, not from the second's.
        result(0, true, 1, "a");
        awaitStatus("q", "QUERY", "SNAPSHOT_END");

        server.stop();
        String failed = awaitStatus("q", "CONNECTION", "FAILED").getString("Message");
        // Losing the first server gives a FAILED status that names it and ends in failing over.
        // The query then runs again on the second server with a fresh snapshot of that server's
        // row.
        assertTrue(failed.startsWith("Lost connection to " + uri(25003)) && failed.endsWith("failing over"), failed);
        awaitStatus("q", "QUERY", "SNAPSHOT_BEGIN");
        result(0, true, 2, "b");
        awaitStatus("q", "QUERY", "SNAPSHOT_END");
        publish(25004, 3, "c");
        result(0, false, 3, "c");

        other.stop();
        // Once both servers are down, the adapter reports NO_SERVERS_AVAILABLE.
        awaitStatus("q", "CONNECTION", "NO_SERVERS_AVAILABLE");
    }

    @Test
    public void aServerBackAfterAllWereDownRunsTheQueriesAgain() throws Exception {
        server = LiveViewServer.start(25005);
        createTable(25005, "T", ROW);
        // Port 25006 is listed but never started, so only 25005 can serve the query.
        query(uri(25005) + "," + uri(25006));
        container.start();
        awaitStatus("q", "CONNECTION", "CONNECTED");
        awaitStatus("q", "QUERY", "SNAPSHOT_END");

        server.stop();
        awaitStatus("q", "CONNECTION", "NO_SERVERS_AVAILABLE");
        // A server comes back empty; holding it keeps the background retry from connecting
        // before the table is there again.
        server = LiveViewServer.start(25005);
        synchronized (server) {
            createTable(25005, "T", ROW);
            publish(25005, 4, "d");
        }
        assertTrue(awaitStatus("q", "CONNECTION", "CONNECTED").getString("Message").contains(uri(25005)));
        awaitStatus("q", "QUERY", "SNAPSHOT_BEGIN");
        result(0, true, 4, "d");
    }

    @Test
    public void suspendedQueryDropsResultsUntilResumed() throws Exception {
        server = LiveViewServer.start(25007);
        createTable(25007, "T", ROW);
        query(uri(25007));
        container.start();
        awaitStatus("q", "QUERY", "SNAPSHOT_END");

        container.suspend();
        publish(25007, 1, "a");
        // While the container is suspended, results are dropped rather than held: row 1 never
        // appears after resume, and the first result is row 2.
        assertNothing("q", 1, 300);
        container.resume();
        publish(25007, 2, "b");
        result(0, false, 2, "b");
    }
}
