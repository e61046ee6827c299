/*
 * Tests LiveViewDelete with a LiveViewQuery named "watch" on the same table, whose port 1 reports
 * each removed row. One delete adapter has the proposed schema with an id field, and another has
 * only a table name and a predicate, which shows what each status message carries. The second test
 * covers the not-connected and unknown-table errors.
 */
package com.melnodor.sb.adapter.liveview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.liveview.client.LiveViewServer;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import org.junit.jupiter.api.Test;

/**
 * LiveViewDelete in a Container, with a LiveViewQuery on the same table to see the rows go.
 */
public class DeleteTest extends LiveViewTestSupport {

    private static LiveViewDelete delete(int port) {
        LiveViewDelete d = new LiveViewDelete();
        d.setUri(uri(port));
        return d;
    }

    private void assertRemoved(int id) throws Exception {
        Tuple removed = next("watch", 1);
        // A removal arrives as a scope transition equal to SCOPE_DELETE, and the removed row is
        // held in the Old tuple.
        assertEquals(LiveViewQuery.SCOPE_DELETE, removed.getInt("CQSScopeTransition"));
        assertEquals(id, removed.getTuple("Old").getInt("id"));
    }

    @Test
    public void deleteRemovesMatchingRowsAndReportsItsId() throws Exception {
        int port = 22011;
        server = LiveViewServer.start(port);
        createTable(port, "T", QueryTest.COLUMNS);
        publish(port, "T", QueryTest.row(1, "a"), QueryTest.row(2, "b"), QueryTest.row(3, "c"));
        LiveViewQuery watch = QueryTest.query(port, "T");
        watch.setQueries(new String[][] {{"*", "true"}});
        container.add("watch", watch);
        Schema withId = new LiveViewDelete().getProposedInputSchemas("d")[0];
        // Without an id field, the DELETE_BEGIN and DELETE_END messages carry the predicate
        // instead, as the checks on "id == 3" show.
        Schema withoutId = schema("(TableName string, Predicate string)");
        container.add("d", delete(port), withId);
        container.add("p", delete(port), withoutId);
        container.start();
        awaitStatus("d", "CONNECTION", "CONNECTED");
        awaitStatus("p", "CONNECTION", "CONNECTED");
        // The initial snapshot rows also arrive on port 1, so the queue is cleared after
        // SNAPSHOT_END to keep them from being read as removals.
        awaitStatus("watch", "QUERY", "SNAPSHOT_END");
        container.output("watch", 1).clear();

        // "id < 3" matches rows 1 and 2. Both statuses repeat the id d1, and the watch sees row 1
        // removed before row 2.
        container.enqueue("d", 0, tuple(withId, "T", "id < 3", "d1"));
        assertEquals("d1", awaitStatus("d", "QUERY", "DELETE_BEGIN").getString("Message"));
        assertEquals("d1", awaitStatus("d", "QUERY", "DELETE_END").getString("Message"));
        assertRemoved(1);
        assertRemoved(2);

        container.enqueue("p", 0, tuple(withoutId, "T", "id == 3"));
        assertEquals("id == 3", awaitStatus("p", "QUERY", "DELETE_BEGIN").getString("Message"));
        assertEquals("id == 3", awaitStatus("p", "QUERY", "DELETE_END").getString("Message"));
        assertRemoved(3);
    }

    @Test
    public void deleteReportsNoConnectionAndUnknownTableAsErrors() throws Exception {
        int port = 22012;
        Schema in = new LiveViewDelete().getProposedInputSchemas("d")[0];
        container.add("d", delete(port), in);
        container.start();
        // No server is running, so the adapter reports FAILED, and a delete sent then is answered
        // with an error whose message mentions "Not connected".
        awaitStatus("d", "CONNECTION", "FAILED");
        container.enqueue("d", 0, tuple(in, "T", "true", "d1"));
        assertTrue(awaitStatus("d", "QUERY", "ERROR").getString("Message").contains("Not connected"));

        server = LiveViewServer.start(port);
        awaitStatus("d", "CONNECTION", "CONNECTED");
        container.enqueue("d", 0, tuple(in, "Nope", "true", "d2"));
        // Once connected, deleting from a table that does not exist gives a QUERY ERROR whose
        // message names the missing table.
        assertTrue(awaitStatus("d", "QUERY", "ERROR").getString("Message").contains("Nope does not exist"));
    }
}
