/*
 * Runs a LiveViewServer on port 10080, registers the six LiveView adapters in one shared static
 * Container and starts it. It then waits until each adapter reports CONNECTED, and only after that
 * sends a table createstart, a standing query, four publishes, a delete and two alert commands.
 * Last, printAll drains and prints every output port until a full pass finds nothing, and the
 * container is stopped before the server. Adapters must be added before CONTAINER.start().
 * ADAPTERS and OUTPUTS are parallel arrays that printAll reads index by index, so they must stay
 * in step.
 */
package com.melnodor.sb.adapter.liveview.example;

import com.melnodor.liveview.client.LiveViewServer;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.liveview.LiveViewAlerts;
import com.melnodor.sb.adapter.liveview.LiveViewCreateDropTables;
import com.melnodor.sb.adapter.liveview.LiveViewDelete;
import com.melnodor.sb.adapter.liveview.LiveViewPublish;
import com.melnodor.sb.adapter.liveview.LiveViewQuery;
import com.melnodor.sb.adapter.liveview.LiveViewReady;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.operator.Container;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Does the host's part: starts the LiveView server stand-in and a container with every adapter on
 * lv://localhost, feeds them a few tuples and prints what each port sends.
 */
public class Example {
    private static final Container CONTAINER = new Container("example");
    /**
     * Each name must equal the name given to CONTAINER.add, because awaitConnected and printAll
     * look up output queues by these strings; the position of each name selects its port count in
     * OUTPUTS.
     */
    private static final String[] ADAPTERS = { "ready", "tables", "publish", "query", "delete", "alerts" };
    /** The number of output ports of each adapter */
    private static final int[] OUTPUTS = { 1, 2, 1, 2, 1, 2 };

    public static void main(String[] args) throws Exception {
        LiveViewServer server = LiveViewServer.start(10080);
        CONTAINER.add("ready", new LiveViewReady());
        LiveViewCreateDropTables tables = new LiveViewCreateDropTables();
        Schema tablesIn = tables.getProposedInputSchemas("tables")[0];
        CONTAINER.add("tables", tables, tablesIn);
        LiveViewPublish publish = new LiveViewPublish();
        // With a dynamic table name the first input field names the target table, which is why
        // publishIn starts with TableName and every publish tuple starts with "Items".
        publish.setDynamicTableName(true);
        Schema publishIn = ExprUtil.parseSchema("(TableName string, id int, name string, price double)");
        CONTAINER.add("publish", publish, publishIn);
        LiveViewQuery query = new LiveViewQuery();
        // Turning on the query port gives LiveViewQuery an input port, whose proposed schema then
        // carries the "cheap" query tuple enqueued below.
        query.setHasQueryPort(true);
        Schema queryIn = query.getProposedInputSchemas("query")[0];
        CONTAINER.add("query", query, queryIn);
        LiveViewDelete delete = new LiveViewDelete();
        Schema deleteIn = delete.getProposedInputSchemas("delete")[0];
        CONTAINER.add("delete", delete, deleteIn);
        LiveViewAlerts alerts = new LiveViewAlerts();
        Schema alertsIn = alerts.getProposedInputSchemas("alerts")[0];
        CONTAINER.add("alerts", alerts, alertsIn);
        CONTAINER.start();
        // Enqueuing only after every adapter is connected keeps the commands from meeting an
        // unconnected adapter, which answers with a QUERY ERROR instead of acting (see
        // DeleteTest).
        for (String name : ADAPTERS) {
            awaitConnected(name);
        }

        Tuple create = tablesIn.createTuple();
        // createstart both defines and enables the table, so one command yields a TABLE_CREATE and
        // then a TABLE_START status.
        create.setString("Command", "createstart");
        create.setString("TableName", "Items");
        create.setString("Schema", "(id int, name string, price double)");
        // Indices is a list of column lists, here a single index on id.
        create.setList("Indices", List.of(List.of("id")));
        create.setBoolean("Synchronous", true);
        CONTAINER.enqueue("tables", 0, create);

        // tuple fills fields by position, so these values must follow queryIn's field order
        // exactly.
        CONTAINER.enqueue("query", 0, tuple(queryIn, "cheap", "*", "price < 10.0", false, false, "Items"));
        CONTAINER.enqueue("publish", 0, tuple(publishIn, "Items", 1, "pen", 2.5));
        CONTAINER.enqueue("publish", 0, tuple(publishIn, "Items", 2, "book", 12.0));
        CONTAINER.enqueue("publish", 0, tuple(publishIn, "Items", 3, "cup", 4.0));
        CONTAINER.enqueue("publish", 0, tuple(publishIn, "Items", 3, "cup", 5.0));
        // The third value is an id that the delete adapter repeats in its DELETE_BEGIN and
        // DELETE_END status messages.
        CONTAINER.enqueue("delete", 0, tuple(deleteIn, "Items", "id == 1", "delete-pen"));

        // The alert rule is a nested tuple whose schema is taken from the AlertRule field of the
        // alerts input schema.
        Schema ruleSchema = alertsIn.getField("AlertRule").getSchema();
        // Only the leading fields are filled by position; the rest are set by name on the lines
        // that follow.
        Tuple rule = tuple(ruleSchema, "Expensive items", true);
        rule.setString("AlertName", "expensive");
        rule.setString("User", "example");
        rule.setTuple("QueryConfig", tuple(ruleSchema.getField("QueryConfig").getSchema(), "price > 100.0", null, "Items"));
        // AlertActionEmail is a list field, so the action schema comes from the list's element
        // type rather than from getSchema.
        Schema email = ruleSchema.getField("AlertActionEmail").getCompleteDataType().getElementType().getSchema();
        Tuple action = tuple(email, "Mail the buyer", true, "Expensive item", "An item costs more than 100");
        action.setList("To", List.of("buyer@example.com"));
        rule.setList("AlertActionEmail", List.of(action));
        CONTAINER.enqueue("alerts", 0, tuple(alertsIn, "createalertrule", rule));
        // An empty rule tuple carries no AlertID or User filter, so getalertrules answers with
        // every stored rule.
        CONTAINER.enqueue("alerts", 0, tuple(alertsIn, "getalertrules", ruleSchema.createTuple()));

        printAll();
        CONTAINER.stop();
        server.stop();
    }

    /**
     * Fields are set from index 0 in the order given; schema fields past the last value are left
     * unset.
     */
    private static Tuple tuple(Schema schema, Object... values) throws Exception {
        Tuple t = schema.createTuple();
        for (int i = 0; i < values.length; i++) {
            t.setField(i, values[i]);
        }
        return t;
    }

    private static void print(String name, int port, Tuple t) {
        System.out.println(name + " port " + port + ": " + t);
    }

    private static void awaitConnected(String name) throws Exception {
        Tuple t;
        do {
            // poll gives null once 10 seconds pass with nothing sent; earlier statuses such as
            // FAILED are printed and the loop keeps waiting.
            t = CONTAINER.output(name, 0).poll(10, TimeUnit.SECONDS);
            if (t == null) {
                throw new IllegalStateException(name + " did not connect");
            }
            print(name, 0, t);
        } while (!"CONNECTED".equals(t.getString("Action")));
    }

    /**
     * Prints what each port sent until every port has been quiet for half a second.
     */
    private static void printAll() throws Exception {
        // A pass that reads no tuple ends the loop. It waits 100 ms on each of the 9 ports
        // (1+2+1+2+1+2), so the final quiet pass takes about 900 ms.
        boolean quiet = false;
        while (!quiet) {
            quiet = true;
            for (int i = 0; i < ADAPTERS.length; i++) {
                for (int port = 0; port < OUTPUTS[i]; port++) {
                    Tuple t;
                    while ((t = CONTAINER.output(ADAPTERS[i], port).poll(100, TimeUnit.MILLISECONDS)) != null) {
                        print(ADAPTERS[i], port, t);
                        quiet = false;
                    }
                }
            }
        }
    }
}
