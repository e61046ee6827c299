/*
 * Tests LiveViewAlerts against a LiveViewServer. Each test starts its own server port, creates an
 * Orders table, adds the adapter as "al" and waits for CONNECTED. Commands go in on port 0 as a
 * command string plus a rule tuple. Errors come back as status tuples on port 0, and results come
 * back on port 1 as tuples holding Command and AlertRuleList. The helpers build nested rule tuples
 * from name and value pairs, and send checks that the result repeats the command it answers.
 */
package com.melnodor.sb.adapter.liveview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melnodor.liveview.client.LiveViewServer;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * LiveViewAlerts creates, updates, lists and deletes alert rules on command.
 */
public class AlertsTest extends LiveViewTestSupport {
    /**
     * Set by start, so start must run before any helper that builds or sends tuples.
     */
    private Schema input;
    private Schema rule;

    private void start(int port) throws Exception {
        server = LiveViewServer.start(port);
        createTable(port, "Orders", "(id int, name string)");
        LiveViewAlerts adapter = new LiveViewAlerts();
        adapter.setUri(uri(port));
        input = adapter.getProposedInputSchemas("x")[0];
        rule = input.getField("AlertRule").getSchema();
        container.add("al", adapter, input);
        container.start();
        awaitStatus("al", "CONNECTION", "CONNECTED");
    }

    /**
     * A tuple of the schema, or of its field's schema (the element schema for a list field), set
     * from name, value pairs.
     */
    private static Tuple set(Schema schema, String field, Object... namesAndValues) throws Exception {
        if (field != null) {
            // For a tuple field such as QueryConfig, getSchema gives the nested schema. When it
            // returns null, as for the list field AlertActionEmail, the schema of the list's
            // element type is used instead.
            schema = schema.getField(field).getSchema() != null ? schema.getField(field).getSchema()
                    : schema.getField(field).getCompleteDataType().getElementType().getSchema();
        }
        Tuple t = schema.createTuple();
        // Arguments are read as name, value pairs; an odd count makes namesAndValues[i + 1] run
        // past the end and throw.
        for (int i = 0; i < namesAndValues.length; i += 2) {
            t.setField((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return t;
    }

    private void enqueue(String command, Object... ruleNamesAndValues) throws Exception {
        // The command and the built rule tuple are handed to tuple in that order, which must match
        // the input schema's first two fields.
        container.enqueue("al", 0, tuple(input, command, set(rule, null, ruleNamesAndValues)));
    }

    private List<Tuple> send(String command, Object... ruleNamesAndValues) throws Exception {
        enqueue(command, ruleNamesAndValues);
        Tuple result = next("al", 1);
        assertEquals(command, result.getString("Command"));
        return result.getList("AlertRuleList");
    }

    private static List<String> names(List<Tuple> rules) throws Exception {
        List<String> names = new ArrayList<String>();
        for (Tuple r : rules) {
            names.add(r.getString("AlertName"));
        }
        return names;
    }

    private static void assertStored(List<Tuple> rules, String id, String name) throws Exception {
        // Exactly one rule must come back; the list is printed when the count differs.
        assertEquals(1, rules.size(), rules.toString());
        Tuple r = rules.get(0);
        assertEquals(id, r.getString("AlertID"));
        assertEquals(name, r.getString("AlertName"));
        assertEquals("Orders", r.getTuple("QueryConfig").getString("TableName"));
        assertEquals("id > 10", r.getTuple("QueryConfig").getString("Predicate"));
        assertEquals(List.of("ops@example.com"), r.<Tuple> getList("AlertActionEmail").get(0).getList("To"));
        assertEquals(List.of("audit@example.com"), r.<Tuple> getList("AlertActionEmail").get(0).getList("BCC"));
        assertEquals("big order", r.<Tuple> getList("AlertActionEmail").get(0).getString("Subject"));
        assertEquals("echo big", r.<Tuple> getList("AlertActionOS").get(0).getString("Command"));
    }

    @Test
    public void createUpdateGetAndDeleteAlertRules() throws Exception {
        start(24011);
        // The result list holds the stored rule with a newly assigned AlertID, which later
        // commands use to address it.
        List<Tuple> created = send("createalertrule", "AlertName", "big", "User", "ann",
                "QueryConfig", set(rule, "QueryConfig", "TableName", "Orders", "Predicate", "id > 10"),
                "AlertActionEmail", List.of(set(rule, "AlertActionEmail", "To", List.of("ops@example.com"),
                        "BCC", List.of("audit@example.com"), "Subject", "big order")),
                "AlertActionOS", List.of(set(rule, "AlertActionOS", "Command", "echo big")));
        String id = created.get(0).getString("AlertID");
        assertNotNull(id);
        assertStored(created, id, "big");

        // The update sends only AlertID and the new name, yet assertStored still finds the query,
        // email and OS settings, so fields left out of an update keep their stored values.
        assertStored(send("updatealertrule", "AlertID", id, "AlertName", "bigger"), id, "bigger");
        // A second rule, triggered by a cron string instead of a query, gives the filters below
        // something to tell apart.
        send("createalertrule", "AlertName", "nightly", "User", "bob", "CronString", "0 0 * * *");

        // getalertrules filters by AlertID, or by User, or with neither set returns all rules; a
        // Set is compared for the full list because its order is not asserted.
        assertStored(send("getalertrules", "AlertID", id), id, "bigger");
        assertEquals(List.of("bigger"), names(send("getalertrules", "User", "ann")));
        assertEquals(Set.of("bigger", "nightly"), Set.copyOf(names(send("getalertrules"))));

        send("deletealertrule", "AlertID", id);
        // After deleting by id, only the cron rule is left.
        assertEquals(List.of("nightly"), names(send("getalertrules")));
    }

    @Test
    public void bothTriggersAreRefused() throws Exception {
        start(24012);
        // A rule that has both a CronString and a QueryConfig gives an ALERT_SET ERROR status, and
        // no result reaches port 1 within 100 ms.
        enqueue("createalertrule", "AlertName", "both", "CronString", "0 0 * * *",
                "QueryConfig", set(rule, "QueryConfig", "TableName", "Orders"));
        assertStatus(next("al", 0), "ALERT_SET", "ERROR");
        assertNothing("al", 1, 100);
    }

    @Test
    public void emailWithoutToOrUnknownQueryTypeIsAnErrorAndNothingIsStored() throws Exception {
        start(24013);
        // An email action without a To list is refused with an ERROR status, and an unknown
        // QueryType gives ALERT_SET ERROR; the final empty listing shows that neither rule was
        // stored.
        enqueue("createalertrule", "AlertName", "mail", "CronString", "0 0 * * *",
                "AlertActionEmail", List.of(set(rule, "AlertActionEmail", "Subject", "no one")));
        assertStatus(next("al", 0), "ERROR", "ERROR");
        enqueue("createalertrule", "AlertName", "hourly",
                "QueryConfig", set(rule, "QueryConfig", "TableName", "Orders", "QueryType", "hourly"));
        assertStatus(next("al", 0), "ALERT_SET", "ERROR");
        assertTrue(send("getalertrules").isEmpty());
    }

    @Test
    public void getAlertRulesRefusesBothIdAndUser() throws Exception {
        start(24014);
        // Filtering by both AlertID and User at once is refused with an error, and no result is
        // sent.
        enqueue("getalertrules", "AlertID", "some-id", "User", "ann");
        assertStatus(next("al", 0), "ERROR", "ERROR");
        assertNothing("al", 1, 100);
    }
}
