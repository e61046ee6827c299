/*
 * Tests connection handling of adapters that run together in one Container. It covers
 * LiveViewReady's status reports while the server goes down and comes back, several adapters
 * following one shared session, the shared connection being reopened after one adapter shuts down,
 * connectInline, and the encapsulating LiveView URI built from system properties. Each test uses
 * its own port. awaitLoss and connectedMessage scan port 0 statuses for the first loss or the
 * first CONNECTED report.
 */
package com.melnodor.sb.adapter.liveview;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.melnodor.liveview.client.LiveViewServer;
import com.melnodor.liveview.client.internal.Util;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Container;
import com.melnodor.sb.operator.Operator;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * LiveViewReady's connection reports, the shared connection, connectInline and
 * the encapsulating LiveView's URI.
 */
public class ConnectionTest extends LiveViewTestSupport {

    /**
     * The encapsulating test sets these JVM-wide properties, so they are cleared after every test
     * to keep them from changing the URIs that later tests build.
     */
    @AfterEach
    void clearProperties() {
        System.clearProperty("liveview.port");
        System.clearProperty("liveview.ssl.only");
        System.clearProperty("liveview.ssl.port");
    }

    private static LiveViewReady ready(String uri) {
        LiveViewReady ready = new LiveViewReady();
        ready.setUri(uri);
        return ready;
    }

    private Schema addDelete(String name, int port, boolean connectInline) {
        LiveViewDelete delete = new LiveViewDelete();
        delete.setUri(uri(port));
        delete.setConnectInline(connectInline);
        // add returns the adapter it registered, and its first proposed input schema is returned
        // so callers can build delete tuples for it.
        return container.add(name, delete, delete.getProposedInputSchemas("d")).getProposedInputSchemas("d")[0];
    }

    /**
     * The first CONNECTION status that is not CONNECTED.
     */
    private Tuple awaitLoss(String op) throws Exception {
        // Skips non-CONNECTION tuples and CONNECTED reports alike; the first FAILED or other lost
        // state ends the loop.
        while (true) {
            Tuple t = next(op, 0);
            if ("CONNECTION".equals(t.getString("Type")) && !"CONNECTED".equals(t.getString("Action"))) {
                return t;
            }
        }
    }

    private static String connectedMessage(BlockingQueue<Tuple> status) throws Exception {
        while (true) {
            // Fails once WAIT_MS passes with no tuple. The message of the CONNECTED status is the
            // URI the adapter actually used.
            Tuple t = status.poll(WAIT_MS, TimeUnit.MILLISECONDS);
            assertNotNull(t, "no CONNECTED status");
            if ("CONNECTED".equals(t.getString("Action"))) {
                return t.getString("Message");
            }
        }
    }

    @Test
    public void readyReportsFailureOnceThenConnectsAndReconnects() throws Exception {
        LiveViewReady ready = ready(uri(23001));
        ready.setShareConnection(false);
        container.add("ready", ready);
        container.start();
        // Nothing listens on 23001 yet, so one FAILED is reported and the adapter then stays
        // silent for 300 ms while it keeps retrying.
        assertStatus(next("ready", 0), "CONNECTION", "FAILED");
        assertNothing("ready", 0, 300);

        server = LiveViewServer.start(23001);
        // Once the server appears, the adapter reconnects by itself; stopping and restarting the
        // server repeats the FAILED then CONNECTED cycle.
        assertEquals(uri(23001), awaitStatus("ready", "CONNECTION", "CONNECTED").getString("Message"));
        server.stop();
        awaitStatus("ready", "CONNECTION", "FAILED");
        server = LiveViewServer.start(23001);
        awaitStatus("ready", "CONNECTION", "CONNECTED");
    }

    @Test
    public void sharedConnectionIsOneSessionThatAllAdaptersFollow() throws Exception {
        server = LiveViewServer.start(23002);
        container.add("ready", ready(uri(23002)));
        addDelete("delete", 23002, false);
        LiveViewQuery sessions = new LiveViewQuery();
        sessions.setUri(uri(23002));
        // Querying every row of the LVSessions table shows the server's client sessions, which is
        // how this test can count them.
        sessions.setLvTableName("LVSessions");
        sessions.setSchema0(schema("(SID string, ClientInfo string)"));
        sessions.setQueries(new String[][] {{"*", "true"}});
        container.add("sessions", sessions);
        container.start();
        List<String> names = List.of("ready", "delete", "sessions");
        for (String name : names) {
            awaitStatus(name, "CONNECTION", "CONNECTED");
        }
        // A single session row tagged with the shared leader's client info, and nothing more
        // within 200 ms, shows that all three adapters run over one session.
        assertEquals("LiveViewAdapterLeaderV1-test", next("sessions", 1).getTuple("New").getString("ClientInfo"));
        assertNothing("sessions", 1, 200);

        server.stop();
        for (String name : names) {
            awaitLoss(name);
        }
        server = LiveViewServer.start(23002);
        for (String name : names) {
            awaitStatus(name, "CONNECTION", "CONNECTED");
        }
    }

    @Test
    public void sharedConnectionClosedByOneAdaptersShutdownIsReopenedForTheOthers() throws Exception {
        server = LiveViewServer.start(23006);
        createTable(23006, "T", "(id int, name string)");
        Schema in = addDelete("leader", 23006, false);
        LiveViewDelete gone = new LiveViewDelete();
        gone.setUri(uri(23006));
        // "gone" is added with the default sharing setting, so it uses the same connection as
        // "leader".
        container.add("gone", gone, in);
        container.start();
        awaitStatus("leader", "CONNECTION", "CONNECTED");
        awaitStatus("gone", "CONNECTION", "CONNECTED");

        // Shutting down one sharer closes the shared connection. The remaining adapter reports
        // FAILED, reconnects, and can still run a delete.
        gone.shutdown();
        awaitStatus("leader", "CONNECTION", "FAILED");
        awaitStatus("leader", "CONNECTION", "CONNECTED");
        container.enqueue("leader", 0, tuple(in, "T", "id == 1", "q1"));
        assertStatus(next("leader", 0), "QUERY", "DELETE_BEGIN");
    }

    @Test
    public void connectInlineConnectsOnTheTuplesThread() throws Exception {
        server = LiveViewServer.start(23003);
        createTable(23003, "T", "(id int, name string)");
        container.add("ready", ready(uri(23003)));
        // The same tuple is fed to a delete adapter with inline connecting off and to one with it
        // on.
        Tuple delete = tuple(addDelete("plain", 23003, false), "T", "id == 1", "q1");
        addDelete("inline", 23003, true);
        // Fed before the adapters' threads start, so only the tuple's own thread can connect.
        container.add("feed", new Operator() {
            @Override
            public void init() throws StreamBaseException {
                container.enqueue("plain", 0, delete);
                container.enqueue("inline", 0, delete);
            }
        });
        container.start();
        // The plain adapter is not yet connected when the tuple arrives and answers with QUERY
        // ERROR. The inline adapter connects on that thread and starts the delete, and its status
        // message repeats the id q1.
        assertStatus(next("plain", 0), "QUERY", "ERROR");
        assertStatus(next("inline", 0), "QUERY", "DELETE_BEGIN");
        assertEquals("q1", next("inline", 0).getString("Message"));
    }

    @Test
    public void encapsulatingLVConnectsThroughTheUriBuiltFromSystemProperties() throws Exception {
        String host = Util.getHostName();
        server = LiveViewServer.start(23004);
        System.setProperty("liveview.port", "23004");
        System.setProperty("liveview.ssl.port", "23005");
        LiveViewReady plain = container.add("ready", ready("lv://localhost:23005"));
        plain.setEncapsulatingLV(true);
        container.start();
        assertEquals("lv://" + host + ":23004", connectedMessage(container.output("ready", 0)));

        // With liveview.ssl.only set, the URI uses the lvs scheme and takes its port from
        // liveview.ssl.port, which is now 23004. A second container is needed because the first
        // one is already running, and it is stopped in the finally block.
        System.setProperty("liveview.ssl.only", "true");
        System.setProperty("liveview.port", "23005");
        System.setProperty("liveview.ssl.port", "23004");
        Container tls = new Container("tls");
        try {
            tls.add("ready", ready("lv://localhost:23005")).setEncapsulatingLV(true);
            tls.start();
            assertEquals("lvs://" + host + ":23004", connectedMessage(tls.output("ready", 0)));
        } finally {
            tls.stop();
        }
    }
}
