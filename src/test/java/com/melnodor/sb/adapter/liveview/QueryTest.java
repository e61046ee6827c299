/*
 * Tests LiveViewQuery against a single server: queries set as properties, queries registered and
 * unregistered through input port 0, and results that come as JSON. Each test creates and fills
 * tables with the client helpers, adds the adapter and starts the container. It then checks status
 * tuples on port 0 and result tuples on port 1, or JSON results on port 2 when the operator has a
 * table name. Each result carries QueryName, CQSScopeTransition and Snapshot, with New or Old
 * rows.
 */
package com.melnodor.sb.adapter.liveview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.liveview.client.LiveViewServer;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

import org.junit.jupiter.api.Test;

/**
 * LiveViewQuery in a Container: static queries, the query port, and the JSON port.
 */
public class QueryTest extends LiveViewTestSupport {
    static final String COLUMNS = "(id int, name string)";

    /**
     * A tuple of the two-column row schema that can be compared by equals with a result's New or
     * Old tuple.
     */
    static Tuple row(int id, String name) throws Exception {
        return tuple(schema(COLUMNS), id, name);
    }

    /**
     * A query operator on one table, with the row schema as schema0; each test sets the queries or
     * the query port itself.
     */
    static LiveViewQuery query(int port, String table) throws Exception {
        LiveViewQuery q = new LiveViewQuery();
        q.setUri(uri(port));
        q.setLvTableName(table);
        q.setSchema0(schema(COLUMNS));
        return q;
    }

    /**
     * The next result on the port, checked for its QueryName, CQSScopeTransition and Snapshot.
     */
    Tuple result(String op, int port, String queryName, int scope, boolean snapshot) throws Exception {
        Tuple r = next(op, port);
        // One joined string lets a failure show all three values at once.
        assertEquals(queryName + " " + scope + " " + snapshot,
                r.getString("QueryName") + " " + r.getInt("CQSScopeTransition") + " " + r.getBoolean("Snapshot"), r.toString());
        return r;
    }

    @Test
    public void staticQueryStreamsSnapshotThenLiveChanges() throws Exception {
        int port = 22001;
        server = LiveViewServer.start(port);
        createTable(port, "T", COLUMNS);
        publish(port, "T", row(1, "a"), row(2, "b"));
        LiveViewQuery q = query(port, "T");
        // One query with select * and a predicate that rows named out fail.
        q.setQueries(new String[][] {{"*", "name != 'out'"}});
        container.add("q", q);
        container.start();

        assertEquals("InitialQuery0", awaitStatus("q", "QUERY", "SNAPSHOT_BEGIN").getString("Message"));
        Tuple first = result("q", 1, "InitialQuery0", LiveViewQuery.SCOPE_ADD, true);
        assertEquals(row(1, "a"), first.getTuple("New"));
        assertEquals(2, result("q", 1, "InitialQuery0", LiveViewQuery.SCOPE_ADD, true).getTuple("New").getInt("id"));
        assertEquals("InitialQuery0", awaitStatus("q", "QUERY", "SNAPSHOT_END").getString("Message"));

        publish(port, "T", row(1, "c"));
        Tuple update = result("q", 1, "InitialQuery0", LiveViewQuery.SCOPE_UPDATE, false);
        assertEquals(row(1, "c"), update.getTuple("New"));
        // An update keeps the CQSInternalID of the row's earlier result, so the two results can be
        // matched.
        assertEquals(first.getLong("CQSInternalID"), update.getLong("CQSInternalID"));

        // A row leaving the predicate is removed from the query, and one entering it is added.
        publish(port, "T", row(2, "out"));
        // Row 2 renamed to out leaves the predicate, which gives a delete with the old row b in
        // Old.
        assertEquals(row(2, "b"), result("q", 1, "InitialQuery0", LiveViewQuery.SCOPE_DELETE, false).getTuple("Old"));
        publish(port, "T", row(2, "in"));
        // Renamed to in, the row enters the query again as an add outside the snapshot.
        assertEquals(row(2, "in"), result("q", 1, "InitialQuery0", LiveViewQuery.SCOPE_ADD, false).getTuple("New"));
    }

    @Test
    public void queryPortRegistersAndUnregistersQueries() throws Exception {
        int port = 22002;
        server = LiveViewServer.start(port);
        createTable(port, "T", COLUMNS);
        publish(port, "T", row(1, "a"), row(2, "b"));
        LiveViewQuery q = query(port, "T");
        q.setHasQueryPort(true);
        Schema in = q.getProposedInputSchemas("q")[0];
        container.add("q", q, in);
        container.start();
        awaitStatus("q", "CONNECTION", "CONNECTED");

        // The query-port fields come in this order: query name, select list, predicate,
        // snapshot-only, unregister. The REGISTER_QUERY message is expected to contain select name
        // from T where id == 1.
        container.enqueue("q", 0, tuple(in, "n", "name", "id == 1", false, false));
        assertTrue(awaitStatus("q", "QUERY", "REGISTER_QUERY").getString("Message").contains("select name from T where id == 1"));
        Tuple projected = result("q", 1, "n", LiveViewQuery.SCOPE_ADD, true).getTuple("New");
        assertEquals("a", projected.getString("name"));
        // Only name is selected, so id in New is null.
        assertTrue(projected.isNull("id"));
        awaitStatus("q", "QUERY", "SNAPSHOT_END");
        publish(port, "T", row(1, "c"));
        assertEquals("c", result("q", 1, "n", LiveViewQuery.SCOPE_UPDATE, false).getTuple("New").getString("name"));

        container.enqueue("q", 0, tuple(in, "n", "*", "true", false, false));
        // Registering a name that is already in use gives a QUERY ERROR.
        assertTrue(awaitStatus("q", "QUERY", "ERROR").getString("Message").contains("already in use"));
        // A final field of true unregisters by name, and the other fields may be null.
        container.enqueue("q", 0, tuple(in, "n", null, null, null, true));
        assertEquals("n", awaitStatus("q", "QUERY", "UNREGISTER_QUERY").getString("Message"));
        // Unregistering an unknown name gives an error that names it.
        container.enqueue("q", 0, tuple(in, "nope", null, null, null, true));
        assertTrue(awaitStatus("q", "QUERY", "ERROR").getString("Message").contains("unknown query id: nope"));

        // Select and Query default to * and true; a snapshot-only query ends with its snapshot.
        container.enqueue("q", 0, tuple(in, "s", null, null, true, false));
        result("q", 1, "s", LiveViewQuery.SCOPE_ADD, true);
        // The two rows in T give two snapshot adds before the end.
        result("q", 1, "s", LiveViewQuery.SCOPE_ADD, true);
        awaitStatus("q", "QUERY", "SNAPSHOT_END");
        publish(port, "T", row(1, "d"));
        // After its snapshot, the query receives no live update.
        assertNothing("q", 1, 300);

        // A null query name makes enqueue throw a StreamBaseException instead of reporting a
        // status.
        assertThrows(StreamBaseException.class, () -> container.enqueue("q", 0, tuple(in, null, "*", "true", false, false)));
    }

    @Test
    public void projectionsAndOtherTablesComeAsJson() throws Exception {
        int port = 22003;
        server = LiveViewServer.start(port);
        createTable(port, "T", COLUMNS);
        createTable(port, "U", COLUMNS);
        publish(port, "T", row(1, "a"));
        publish(port, "U", row(7, "u"));
        LiveViewQuery q = query(port, "T");
        q.setHasQueryPort(true);
        LiveViewQuery any = new LiveViewQuery();
        any.setUri(uri(port));
        any.setHasQueryPort(true);
        Schema in = q.getProposedInputSchemas("q")[0];
        container.add("q", q, in);
        container.add("any", any, in);
        container.start();
        awaitStatus("q", "CONNECTION", "CONNECTED");
        awaitStatus("any", "CONNECTION", "CONNECTED");

        // A computed column does not fit schema0, so the result comes as JSON on port 2.
        container.enqueue("q", 0, tuple(in, "big", "id * 10 AS big", "id == 1", false, false));
        assertEquals("{\"big\":10}", result("q", 2, "big", LiveViewQuery.SCOPE_ADD, true).getString("NewJSON"));
        // A seventh field names another table; its rows also come as JSON, because that table is
        // not lvTableName.
        container.enqueue("q", 0, tuple(in, "u", null, "name == 'u'", false, false, "U"));
        assertEquals("{\"id\":7,\"name\":\"u\"}", result("q", 2, "u", LiveViewQuery.SCOPE_ADD, true).getString("NewJSON"));
        publish(port, "U", row(7, "x"));
        // Republishing id 7 with name x leaves the predicate, which gives a delete whose OldJSON
        // holds the old row.
        assertEquals("{\"id\":7,\"name\":\"u\"}", result("q", 2, "u", LiveViewQuery.SCOPE_DELETE, false).getString("OldJSON"));
        // A zero wait checks at once that these queries put nothing on port 1.
        assertNothing("q", 1, 0);

        // Without lvTableName, the JSON port is port 1 and every query must name its table.
        container.enqueue("any", 0, tuple(in, "t", "name", "true", false, false, "T"));
        assertEquals("{\"name\":\"a\"}", result("any", 1, "t", LiveViewQuery.SCOPE_ADD, true).getString("NewJSON"));
        // With no table name, neither in the tuple nor on the operator, registration fails with
        // Type REGISTER_QUERY and Action ERROR.
        container.enqueue("any", 0, tuple(in, "none", "*", "true", false, false));
        awaitStatus("any", "REGISTER_QUERY", "ERROR");
        container.enqueue("any", 0, tuple(in, "bad", "*", "true", false, false, "Nope"));
        assertTrue(awaitStatus("any", "QUERY", "ERROR").getString("Message").contains("Nope does not exist"));
    }

    @Test
    public void eachQueryKeepsItsOwnJsonSchema() throws Exception {
        int port = 22004;
        server = LiveViewServer.start(port);
        createTable(port, "T", COLUMNS);
        publish(port, "T", row(1, "a"));
        Schema in = new LiveViewQuery().getProposedInputSchemas("q")[0];
        for (String name : new String[] {"with", "without"}) {
            LiveViewQuery q = new LiveViewQuery();
            q.setUri(uri(port));
            q.setHasQueryPort(true);
            // Only the with operator sets includeInputTuple; both share one proposed input schema.
            q.setIncludeInputTuple(name.equals("with"));
            container.add(name, q, in);
        }
        container.start();
        for (String name : new String[] {"with", "without"}) {
            awaitStatus(name, "CONNECTION", "CONNECTED");
            container.enqueue(name, 0, tuple(in, name, "*", "true", true, false, "T"));
        }
        // With includeInputTuple the result carries the query tuple as InputTuple, and without it
        // the row comes as NewJSON, so each operator keeps its own result schema.
        assertEquals("with", result("with", 1, "with", LiveViewQuery.SCOPE_ADD, true).getTuple("InputTuple").getString("QueryName"));
        assertEquals("{\"id\":1,\"name\":\"a\"}", result("without", 1, "without", LiveViewQuery.SCOPE_ADD, true).getString("NewJSON"));
    }

    @Test
    public void snapshotOnlyQueryNameIsFreeOnceItEnds() throws Exception {
        int port = 22005;
        server = LiveViewServer.start(port);
        createTable(port, "T", COLUMNS);
        LiveViewQuery q = query(port, "T");
        q.setHasQueryPort(true);
        Schema in = q.getProposedInputSchemas("q")[0];
        container.add("q", q, in);
        container.start();
        awaitStatus("q", "CONNECTION", "CONNECTED");

        // A query on an empty table may end before registerQuery returns; its name is freed all the same.
        for (int round = 0; round < 2; round++) {
            // Round two reuses the names once0 to once49, which succeeds only if round one freed
            // them.
            for (int i = 0; i < 50; i++) {
                container.enqueue("q", 0, tuple(in, "once" + i, "*", "true", true, false));
            }
            // Each snapshot-only query is expected to end with an UNREGISTER_QUERY status. The
            // loop counts 50 of them and fails on any ERROR, such as a name still being in use in
            // round two.
            for (int ended = 0; ended < 50; ) {
                Tuple status = next("q", 0);
                assertNotEquals("ERROR", status.getString("Action"), status.toString());
                ended += status.getString("Action").equals("UNREGISTER_QUERY") ? 1 : 0;
            }
        }
    }
}
