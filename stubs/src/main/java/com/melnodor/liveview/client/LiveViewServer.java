/*
 * Stand-in for the LiveView server: an in-memory server in this JVM that the LiveView client
 * stand-in reaches at lv://localhost:<port>. It keeps tables with their rows and live queries, the
 * system tables LVTables and LVSessions, and alert rules. Stopping it ends every connection.
 */
package com.melnodor.liveview.client;

import com.melnodor.liveview.client.alert.AlertRule;
import com.melnodor.liveview.client.dynamictables.TableConfig;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LiveViewServer {
    private static final Map<Integer, LiveViewServer> RUNNING = new ConcurrentHashMap<Integer, LiveViewServer>();

    private final int port;
    private final Map<String, ServerTable> tables = new LinkedHashMap<String, ServerTable>();
    private final List<LiveViewConnection> connections = new ArrayList<LiveViewConnection>();
    private final ServerTable lvTables = system("LVTables", "Name", "StatusENUM", "StatusMessage");
    private final ServerTable lvSessions = system("LVSessions", "SID", "ClientInfo");
    final Map<String, AlertRule> alertRules = new LinkedHashMap<String, AlertRule>();
    private long sessions = 0;
    private boolean stopped = false;

    private LiveViewServer(int port) {
        this.port = port;
    }

    /**
     * Opens a server for lv://localhost at the port.
     */
    public static LiveViewServer start(int port) {
        LiveViewServer server = new LiveViewServer(port);
        if (RUNNING.putIfAbsent(port, server) != null) {
            throw LiveViewExceptionType.CONNECTION_FAILED.error("A LiveView server already runs at port " + port);
        }
        return server;
    }

    /**
     * Drops the server: each open query gets exceptionRaised then queryClosed, and later calls on
     * its connections throw.
     */
    public void stop() {
        RUNNING.remove(port, this);
        List<LiveViewConnection> open;
        synchronized (this) {
            stopped = true;
            open = new ArrayList<LiveViewConnection>(connections);
        }
        for (LiveViewConnection c : open) {
            disconnect(c, LiveViewExceptionType.CONNECTION_FAILED.error("LiveView server at port " + port + " stopped"));
        }
    }

    static LiveViewServer at(int port) {
        return RUNNING.get(port);
    }

    private ServerTable system(String name, String... fields) {
        List<Schema.Field> schema = new ArrayList<Schema.Field>();
        for (String f : fields) {
            schema.add(new Schema.Field(f, CompleteDataType.forString()));
        }
        ServerTable table = new ServerTable(name, new Schema(name, schema), Arrays.asList(fields[0]));
        table.status = Table.TableStatus.ENABLED;
        tables.put(name, table);
        return table;
    }

    private static Tuple row(ServerTable table, String... values) {
        Tuple row = table.schema.createTuple();
        try {
            for (int i = 0; i < values.length; i++) {
                row.setField(i, values[i]);
            }
        } catch (TupleException e) {
            throw new IllegalStateException(e);
        }
        return row;
    }

    synchronized LiveViewConnection connect(String uri, String clientInfo) {
        if (stopped) {
            throw LiveViewExceptionType.CONNECTION_FAILED.error("LiveView server at port " + port + " stopped");
        }
        LiveViewConnection c = new LiveViewConnection(this, uri, "S" + (++sessions));
        connections.add(c);
        lvSessions.publish(row(lvSessions, c.sessionId, clientInfo), false);
        return c;
    }

    /**
     * Ends a connection. Its open queries get exceptionRaised with the cause, if there is one,
     * then queryClosed.
     */
    synchronized void disconnect(LiveViewConnection c, LiveViewException cause) {
        if (!connections.remove(c)) {
            return;
        }
        c.open = false;
        lvSessions.publish(row(lvSessions, c.sessionId), true);
        for (ServerQuery q : c.queries) {
            q.table.queries.remove(q);
            if (cause != null) {
                q.send(l -> l.exceptionRaised(new QueryExceptionEvent(cause)));
            }
            q.send(l -> l.queryClosed(new QueryClosedEvent()));
        }
        c.queries.clear();
        c.closed();
    }

    /**
     * Registers a query. Its events come on the connection's thread: problems through
     * exceptionRaised, never thrown from here.
     */
    synchronized Query register(LiveViewConnection c, QueryConfig config, QueryListener listener) {
        c.check();
        ServerQuery q = new ServerQuery(c, config, listener);
        try {
            q.parse(config.getQueryString(), tables);
        } catch (LiveViewException e) {
            q.send(l -> l.exceptionRaised(new QueryExceptionEvent(e)));
            return q;
        }
        if (q.type == LiveViewQueryType.DELETE) {
            q.send(l -> l.deleteBegin(new BeginDeleteEvent()));
            q.table.delete(q);
            q.send(l -> l.deleteEnd(new EndDeleteEvent()));
            q.send(l -> l.queryClosed(new QueryClosedEvent()));
            return q;
        }
        if (q.type != LiveViewQueryType.CONTINUOUS) {
            q.send(l -> l.snapshotBegin(new BeginSnapshotEvent()));
            q.table.snapshot(q);
            q.send(l -> l.snapshotEnd(new EndSnapshotEvent()));
            if (q.type == LiveViewQueryType.SNAPSHOT) {
                q.send(l -> l.queryClosed(new QueryClosedEvent()));
                return q;
            }
        }
        q.table.queries.add(q);
        c.queries.add(q);
        return q;
    }

    synchronized void closeQuery(ServerQuery q) {
        if (q.table != null) {
            q.table.queries.remove(q);
        }
        q.connection.queries.remove(q);
    }

    synchronized ServerTable table(String name) {
        ServerTable table = tables.get(name);
        if (table == null) {
            throw LiveViewExceptionType.INVALID_TABLE.error("Table " + name + " does not exist");
        }
        return table;
    }

    synchronized boolean hasTable(String name) {
        return tables.containsKey(name);
    }

    synchronized ServerTable enabledTable(String name) {
        ServerTable table = table(name);
        if (table.status != Table.TableStatus.ENABLED) {
            throw LiveViewExceptionType.INVALID_TABLE.error("Table " + name + " is not enabled");
        }
        return table;
    }

    synchronized void publish(String table, Tuple tuple, boolean delete) {
        enabledTable(table).publish(tuple, delete);
    }

    /**
     * Adds a DEFINED table with the config's schema, keyed by its first index. A config that can
     * not make a table leaves an ERROR row in LVTables instead.
     */
    synchronized void createTable(TableConfig config) {
        String name = config.getTablename();
        if (tables.containsKey(name)) {
            throw LiveViewExceptionType.INVALID_TABLE.error("Table " + name + " already exists");
        }
        Schema schema = config.getSchema();
        List<String> key = config.getIndices().isEmpty() ? null : config.getIndices().get(0);
        String problem = schema == null ? "The table has no schema"
                : key == null || key.isEmpty() ? "The table has no primary key index" : null;
        for (int i = 0; problem == null && i < key.size(); i++) {
            problem = schema.hasField(key.get(i)) ? null : "Key field " + key.get(i) + " is not in " + schema.toHumanString();
        }
        if (problem != null) {
            lvTables.publish(row(lvTables, name, "ERROR", problem), false);
            return;
        }
        tables.put(name, new ServerTable(name, schema, key));
        lvTables.publish(row(lvTables, name, Table.TableStatus.DEFINED.name()), false);
    }

    synchronized void startTables(String... names) {
        for (String name : names) {
            table(name);
        }
        for (String name : names) {
            table(name).status = Table.TableStatus.ENABLED;
            lvTables.publish(row(lvTables, name, Table.TableStatus.ENABLED.name()), false);
        }
    }

    /**
     * Removes the tables; their queries are closed and their LVTables rows removed.
     */
    synchronized void dropTables(String... names) {
        for (String name : names) {
            table(name);
        }
        for (String name : names) {
            for (ServerQuery q : tables.remove(name).queries) {
                q.connection.queries.remove(q);
                q.send(l -> l.queryClosed(new QueryClosedEvent()));
            }
            lvTables.publish(row(lvTables, name), true);
        }
    }
}
