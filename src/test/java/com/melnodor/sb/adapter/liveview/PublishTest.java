/*
 * Exercises LiveViewPublish end to end. Each test starts a server on a port of its own, creates
 * tables through the LiveView client and adds one or more publishers to the shared container. It
 * then enqueues tuples on input port 0 and checks the table contents by snapshot and the status
 * tuples on output port 0. When throughPort is set, port 1 is the pass-through output. Tests wait
 * for CONNECTED before enqueueing, because a tuple that arrives without a connection is dropped.
 */
package com.melnodor.sb.adapter.liveview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.liveview.client.LiveViewServer;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * LiveViewPublish in a Container against an in-memory LiveViewServer: what lands in the tables,
 * and the statuses it reports.
 */
public class PublishTest extends LiveViewTestSupport {

    /**
     * Serves both as a table schema and as a matching input schema; id is the key, because
     * createTable indexes the first field.
     */
    private static final String TABLE = "(id int, name string)";

    /**
     * Adds a publisher under the given operator name and returns it, so the caller can set further
     * options before container.start.
     */
    private LiveViewPublish publish(String name, int port, String table, Schema input) {
        LiveViewPublish p = new LiveViewPublish();
        p.setUri(uri(port));
        p.setLvTableName(table);
        return container.add(name, p, input);
    }

    private static void assertMessage(String expected, Tuple status) throws Exception {
        // A substring match, so the test does not depend on the rest of the message text.
        assertTrue(status.getString("Message").contains(expected), status.toString());
    }

    @Test
    public void publishesToStaticTableByNameAndType() throws Exception {
        int port = 21001;
        server = LiveViewServer.start(port);
        createTable(port, "T", "(id int, name string, price double)");
        // The input fields come in another order and add an extra field. price is a string here
        // while the table's price is a double, which tests matching by both name and type.
        Schema input = schema("(name string, id int, price string, extra long)");
        publish("pub", port, "T", input).setThroughPort(true);
        // A second publisher points at a table that does not exist, to check the error statuses.
        publish("missing", port, "Nope", input);
        container.start();

        // The CONNECTED status carries the URI as its message.
        assertEquals(uri(port), awaitStatus("pub", "CONNECTION", "CONNECTED").getString("Message"));
        Tuple first = tuple(input, "a", 1, "9.5", 5L);
        Tuple second = tuple(input, "b", 1, "7.5", 6L);
        container.enqueue("pub", 0, first);
        container.enqueue("pub", 0, second);
        // same key updates the row; price of another type is not copied
        assertEquals(List.of("(id=1, name=b, price=null)"), rows(port, "T"));
        // With throughPort, each input tuple comes out on port 1 unchanged and in the order it was
        // sent.
        assertEquals(first, next("pub", 1));
        assertEquals(second, next("pub", 1));

        // The missing table gives two FAILED errors in this order: first that the table does not
        // exist, then that it is declared dead.
        assertMessage("Table Nope does not exist", awaitStatus("missing", "ERROR", "FAILED"));
        assertMessage("declaring table: Nope as dead", awaitStatus("missing", "ERROR", "FAILED"));
    }

    @Test
    public void tupleWithoutConnectionIsDroppedAndPassedThrough() throws Exception {
        int port = 21002;
        Schema input = schema(TABLE);
        // No server is started on this port, so the connection attempt fails.
        publish("pub", port, "T", input).setThroughPort(true);
        container.start();

        awaitStatus("pub", "CONNECTION", "FAILED");
        Tuple t = tuple(input, 1, "a");
        container.enqueue("pub", 0, t);
        // A tuple sent while unconnected gives a CONNECTION ERROR saying it was dropped, yet it is
        // still passed through on port 1.
        assertMessage("tuple dropped", awaitStatus("pub", "CONNECTION", "ERROR"));
        assertEquals(t, next("pub", 1));
    }

    @Test
    public void deleteFlagRemovesRowByKey() throws Exception {
        int port = 21003;
        server = LiveViewServer.start(port);
        createTable(port, "T", TABLE);
        // A true value in the CQSDelete field deletes the row with that key. The second publisher
        // names its own delete field, gone, instead.
        Schema in = schema("(id int, name string, CQSDelete bool)");
        Schema own = schema("(id int, name string, gone bool)");
        publish("cqs", port, "T", in);
        publish("field", port, "T", own).setDeleteField("gone");
        container.start();
        awaitStatus("cqs", "CONNECTION", "CONNECTED");
        awaitStatus("field", "CONNECTION", "CONNECTED");

        container.enqueue("cqs", 0, tuple(in, 1, "a", false));
        // The flag is left out here. Both false and an unset flag publish the row; only true
        // deletes it.
        container.enqueue("cqs", 0, tuple(in, 2, "b"));
        container.enqueue("cqs", 0, tuple(in, 3, "c"));
        // A delete needs only the key, so name is null. This removes id 1, and the field
        // publisher's gone=true removes id 2, which leaves id 3.
        container.enqueue("cqs", 0, tuple(in, 1, null, true));
        container.enqueue("field", 0, tuple(own, 2, null, true));
        assertEquals(List.of("(id=3, name=c)"), rows(port, "T"));
    }

    @Test
    public void dynamicTableNameComesFromFieldZero() throws Exception {
        int port = 21004;
        server = LiveViewServer.start(port);
        createTable(port, "A", TABLE);
        createTable(port, "B", TABLE);
        Schema input = schema("(TableName string, id int, name string)");
        // With dynamicTableName the table name is null, and each tuple's first field names the
        // table it goes to.
        publish("pub", port, null, input).setDynamicTableName(true);
        container.start();
        awaitStatus("pub", "CONNECTION", "CONNECTED");

        container.enqueue("pub", 0, tuple(input, "A", 1, "a"));
        container.enqueue("pub", 0, tuple(input, "B", 2, "b"));
        // A null table name gives a PUBLISH ERROR and the tuple is not published.
        container.enqueue("pub", 0, tuple(input, null, 3, "c"));
        assertMessage("The first field can not be null", awaitStatus("pub", "PUBLISH", "ERROR"));
        // A name of a table that does not exist gives ERROR FAILED, while A and B each keep only
        // their own row.
        container.enqueue("pub", 0, tuple(input, "C", 4, "d"));
        assertMessage("Table C does not exist", awaitStatus("pub", "ERROR", "FAILED"));
        assertEquals(List.of("(id=1, name=a)"), rows(port, "A"));
        assertEquals(List.of("(id=2, name=b)"), rows(port, "B"));
    }

    @Test
    public void adHocPublishesJsonFieldsToNamedTable() throws Exception {
        int port = 21005;
        server = LiveViewServer.start(port);
        createTable(port, "T", TABLE);
        LiveViewPublish p = new LiveViewPublish();
        p.setUri(uri(port));
        p.setAdHoc(true);
        // In ad hoc mode the adapter proposes its own input schema. The tuples below give a table
        // name and JSON text, and in the last one a third field set to true.
        Schema input = p.getProposedInputSchemas("in")[0];
        container.add("pub", p, input);
        container.start();
        awaitStatus("pub", "CONNECTION", "CONNECTED");

        // This JSON also names a key, other, that T has no column for.
        container.enqueue("pub", 0, tuple(input, "T", "{\"id\": 1, \"name\": \"a\", \"other\": 0}"));
        // Invalid JSON gives a PUBLISH ERROR, and later tuples are still handled.
        container.enqueue("pub", 0, tuple(input, "T", "{oops"));
        assertMessage("AdHoc error publishing", awaitStatus("pub", "PUBLISH", "ERROR"));
        container.enqueue("pub", 0, tuple(input, "T", "{\"id\": 2, \"name\": \"b\"}"));
        // fields the JSON does not name are null, not left from the last JSON for this table
        container.enqueue("pub", 0, tuple(input, "T", "{\"id\": 3}"));
        // The trailing true deletes by key, so row 1 from the first JSON is gone and only ids 2
        // and 3 remain.
        container.enqueue("pub", 0, tuple(input, "T", "{\"id\": 1, \"name\": \"a\"}", true));
        assertEquals(List.of("(id=2, name=b)", "(id=3, name=null)"), rows(port, "T"));
        // No further status is expected on port 0 for 200 ms after the error.
        assertNothing("pub", 0, 200);
    }

    @Test
    public void reliablePublishingAcknowledgesSequenceNumbers() throws Exception {
        int port = 21006;
        server = LiveViewServer.start(port);
        createTable(port, "T", TABLE);
        // seq carries the sequence number and is not a column of T, as the row strings checked
        // below show.
        Schema input = schema("(id int, name string, seq long)");
        LiveViewPublish p = publish("pub", port, "T", input);
        p.setReliablePub(true);
        p.setPubName("p");
        p.setSeqField("seq");
        p.setAckPeriod(100);
        container.start();
        awaitStatus("pub", "CONNECTION", "CONNECTED");

        container.enqueue("pub", 0, tuple(input, 1, "a", 5L));
        // The acknowledge message is two sequence numbers joined by a semicolon; after one tuple
        // with seq 5 both are 5, and after seq 7 both are 7.
        assertEquals("5;5", awaitStatus("pub", "PUBLISH", "ACKNOWLEDGE").getString("Message"));
        container.enqueue("pub", 0, tuple(input, 2, "b", 7L));
        assertEquals("7;7", awaitStatus("pub", "PUBLISH", "ACKNOWLEDGE").getString("Message"));
        // A tuple with a null seq is refused with a PUBLISH ERROR and is not written. No
        // acknowledgement follows within 300 ms, and T ends with ids 1 and 2 only.
        container.enqueue("pub", 0, tuple(input, 3, "c"));
        assertMessage("Sequence number field seq can not be null", awaitStatus("pub", "PUBLISH", "ERROR"));
        assertNothing("pub", 0, 300);
        assertEquals(List.of("(id=1, name=a)", "(id=2, name=b)"), rows(port, "T"));
    }

    @Test
    public void reliableAdHocTakesTheSequenceNumberFromTheJson() throws Exception {
        int port = 21009;
        server = LiveViewServer.start(port);
        // Here the table itself holds seq, and the input's seq field stays null. The
        // acknowledgement of 9 shows the number is read from the JSON.
        createTable(port, "S", "(id int, name string, seq long)");
        Schema input = schema("(TableName string, JSONData string, seq long)");
        LiveViewPublish p = publish("pub", port, null, input);
        p.setAdHoc(true);
        p.setReliablePub(true);
        p.setPubName("p");
        p.setSeqField("seq");
        p.setAckPeriod(100);
        container.start();
        awaitStatus("pub", "CONNECTION", "CONNECTED");

        container.enqueue("pub", 0, tuple(input, "S", "{\"id\": 1, \"name\": \"a\", \"seq\": 9}"));
        assertEquals("9;9", awaitStatus("pub", "PUBLISH", "ACKNOWLEDGE").getString("Message"));
    }

    @Test
    public void strictSchemaDeclaresTableWithOtherFieldsDead() throws Exception {
        int port = 21007;
        server = LiveViewServer.start(port);
        createTable(port, "T", TABLE);
        Schema same = schema("(id int, name string, CQSDelete bool)");
        // Under strictSchema, the table's own fields plus CQSDelete are accepted and deletes still
        // work. A schema with other fields, or with fewer fields, makes the table dead for that
        // publisher.
        publish("same", port, "T", same).setStrictSchema(true);
        publish("other", port, "T", schema("(id int, price double)")).setStrictSchema(true);
        publish("fewer", port, "T", schema("(id int)")).setStrictSchema(true);
        container.start();

        awaitStatus("same", "CONNECTION", "CONNECTED");
        container.enqueue("same", 0, tuple(same, 1, "a", false));
        container.enqueue("same", 0, tuple(same, 2, "b"));
        container.enqueue("same", 0, tuple(same, 1, null, true));
        assertEquals(List.of("(id=2, name=b)"), rows(port, "T"));

        assertMessage("does not match table schema", awaitStatus("other", "ERROR", "FAILED"));
        assertMessage("declaring table: T as dead", awaitStatus("other", "ERROR", "FAILED"));
        // The field count is checked: 1 input field against the table's 2.
        assertMessage("has 1 fields while table schema has 2", awaitStatus("fewer", "ERROR", "FAILED"));
        assertMessage("declaring table: T as dead", awaitStatus("fewer", "ERROR", "FAILED"));
    }

    @Test
    public void failedPublishClosesConnectionAndReconnects() throws Exception {
        int port = 21008;
        server = LiveViewServer.start(port);
        createTable(port, "T", TABLE);
        Schema input = schema("(TableName string, id int, name string)");
        publish("pub", port, null, input).setDynamicTableName(true);
        container.start();
        awaitStatus("pub", "CONNECTION", "CONNECTED");
        container.enqueue("pub", 0, tuple(input, "T", 1, "a"));

        // With the server stopped, the next publish fails and the adapter reports a CONNECTION
        // ERROR. Once a new server is up on the same port, it connects again on its own.
        server.stop();
        container.enqueue("pub", 0, tuple(input, "T", 2, "b"));
        assertMessage("Error publishing", awaitStatus("pub", "CONNECTION", "ERROR"));
        server = LiveViewServer.start(port);
        // The restarted server starts empty, so the table is created again. Row 1 from before is
        // gone and tuple 2 was lost, which leaves only id 3.
        createTable(port, "T", TABLE);
        awaitStatus("pub", "CONNECTION", "CONNECTED");
        container.enqueue("pub", 0, tuple(input, "T", 3, "c"));
        assertEquals(List.of("(id=3, name=c)"), rows(port, "T"));
    }
}
