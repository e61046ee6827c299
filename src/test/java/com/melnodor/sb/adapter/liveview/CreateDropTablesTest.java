/*
 * Tests LiveViewCreateDropTables against a LiveViewServer. start launches the server, adds the
 * adapter as "cd" and waits for CONNECTED. Commands are enqueued on port 0. Each command produces
 * status tuples on port 0, typed TABLE_CREATE, TABLE_START, TABLE_DROP or TABLE with an action
 * such as COMPLETED, FAILED or ERROR. Every input tuple is also passed on unchanged to port 1.
 */
package com.melnodor.sb.adapter.liveview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.melnodor.liveview.client.LiveViewServer;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * LiveViewCreateDropTables creates, starts and drops tables on command.
 */
public class CreateDropTablesTest extends LiveViewTestSupport {
    private Schema input;

    private void start(int port) throws Exception {
        server = LiveViewServer.start(port);
        LiveViewCreateDropTables adapter = new LiveViewCreateDropTables();
        adapter.setUri(uri(port));
        input = adapter.getProposedInputSchemas("x")[0];
        container.add("cd", adapter, input);
        container.start();
        awaitStatus("cd", "CONNECTION", "CONNECTED");
    }

    /**
     * Every command tuple carries the same two-column schema and an index on id, and runs
     * synchronously with WaitTime 3000.
     */
    private Tuple command(String command, String tableName) throws Exception {
        Tuple t = input.createTuple();
        t.setField("Command", command);
        t.setField("TableName", tableName);
        t.setField("Schema", "(id int, name string)");
        t.setField("Indices", List.of(List.of("id")));
        t.setField("Synchronous", true);
        t.setField("WaitTime", 3000);
        return t;
    }

    private void assertCompleted(String type, String message) throws Exception {
        Tuple status = next("cd", 0);
        assertStatus(status, type, "COMPLETED");
        assertEquals(message, status.getString("Message"));
    }

    private static Schema element(Schema schema, String listField) throws Exception {
        // Follows a list field to the schema of its element tuples.
        return schema.getField(listField).getCompleteDataType().getElementType().getSchema();
    }

    /**
     * A TableConfig with a variable and a field rule whose default case and cases hold
     * assignments.
     */
    private Tuple tableConfig() throws Exception {
        Schema config = input.getField("TableConfig").getSchema();
        Schema fieldRule = element(config, "FieldRules");
        Schema ruleCase = fieldRule.getField("DefaultCase").getSchema();
        // Filled by position, so the values must follow the assignment schema's field order.
        Tuple assignment = tuple(element(ruleCase, "InsertAssignments"), "name", "v", "'x'");
        Tuple t = config.createTuple();
        t.setList("Variables", List.of(tuple(element(config, "Variables"), "v", "int", "0", "1")));
        // The field rule holds a name, a default case whose first field is null, and one case with
        // the condition "id > 0"; each case holds assignment lists built from the same assignment
        // tuple.
        t.setList("FieldRules", List.of(tuple(fieldRule, "rule",
                tuple(ruleCase, null, List.of(assignment)),
                List.of(tuple(ruleCase, "id > 0", List.of(assignment), List.of(assignment))))));
        return t;
    }

    @Test
    public void createStartCreateStartAndDropTables() throws Exception {
        start(24001);
        container.enqueue("cd", 0, command("create", "a"));
        assertCompleted("TABLE_CREATE", "Table: a Status: DEFINED");
        container.enqueue("cd", 0, command("start", "a"));
        assertCompleted("TABLE_START", "Table: a Status: ENABLED");

        // A single createstart command gives two statuses in order, TABLE_CREATE and then
        // TABLE_START.
        Tuple createStart = command("createstart", "b");
        createStart.setTuple("TableConfig", tableConfig());
        container.enqueue("cd", 0, createStart);
        assertCompleted("TABLE_CREATE", "Table: b Status: DEFINED");
        assertCompleted("TABLE_START", "Table: b Status: ENABLED");

        // Publishing a row and reading it back shows that table b, created with the TableConfig,
        // accepts and stores data.
        publish(24001, "b", tuple(schema("(id int, name string)"), 7, "seven"));
        assertEquals(List.of("(id=7, name=seven)"), rows(24001, "b"));

        // The table name may list several tables separated by commas; each table gets its own
        // TABLE_DROP status in list order, and no further status follows within 200 ms.
        container.enqueue("cd", 0, command("drop", "a,b"));
        assertCompleted("TABLE_DROP", "Table: a Status: REMOVED");
        assertCompleted("TABLE_DROP", "Table: b Status: REMOVED");
        assertNothing("cd", 0, 200);

        // Port 1 passes on each input tuple in the order received, one per command, with
        // "createstart" appearing once.
        for (String cmd : List.of("create", "start", "createstart", "drop")) {
            assertEquals(cmd, next("cd", 1).getString("Command"));
        }
    }

    @Test
    public void unknownCommandFails() throws Exception {
        start(24002);
        // An unknown command gives a TABLE status with action FAILED.
        container.enqueue("cd", 0, command("rename", "a"));
        assertStatus(next("cd", 0), "TABLE", "FAILED");
    }

    @Test
    public void nullCommandIsAnErrorAndStillPassesThrough() throws Exception {
        start(24003);
        // A null command gives a TABLE ERROR, yet the tuple still reaches port 1 with its Command
        // field still null.
        container.enqueue("cd", 0, command(null, "a"));
        assertStatus(next("cd", 0), "TABLE", "ERROR");
        assertNull(next("cd", 1).getField("Command"));
    }

    @Test
    public void createWithUnreadableSchemaFails() throws Exception {
        start(24004);
        Tuple create = command("create", "a");
        // A schema string that cannot be parsed makes the create fail with TABLE_CREATE FAILED.
        create.setField("Schema", "(id nosuchtype)");
        container.enqueue("cd", 0, create);
        assertStatus(next("cd", 0), "TABLE_CREATE", "FAILED");
    }
}
