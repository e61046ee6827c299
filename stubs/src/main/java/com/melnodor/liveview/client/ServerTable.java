/*
 * Part of the LiveView stand-in's in-memory server: a table's rows, keyed by its primary key, and
 * the live queries on it.
 */
package com.melnodor.liveview.client;

import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ServerTable {

    static final class Row {
        final long id;
        final Tuple tuple;

        Row(long id, Tuple tuple) {
            this.id = id;
            this.tuple = tuple;
        }
    }

    final String name;
    final Schema schema;
    private final List<String> key;
    Table.TableStatus status = Table.TableStatus.DEFINED;
    final Map<List<Object>, Row> rows = new LinkedHashMap<List<Object>, Row>();
    final List<ServerQuery> queries = new ArrayList<ServerQuery>();
    private long nextId = 1;

    ServerTable(String name, Schema schema, List<String> key) {
        this.name = name;
        this.schema = schema;
        this.key = key;
    }

    /**
     * Inserts or updates the row with the input's key, its fields taken by name from the input, or
     * deletes that row; the live queries hear of the change.
     */
    void publish(Tuple input, boolean delete) {
        Tuple row = schema.createTuple();
        List<Object> rowKey = new ArrayList<Object>();
        try {
            for (Schema.Field f : schema) {
                if (input.getSchema().hasField(f.getName())) {
                    row.setField(f.getName(), input.getField(f.getName()));
                }
            }
            for (String k : key) {
                rowKey.add(row.getField(k));
            }
        } catch (TupleException e) {
            throw LiveViewExceptionType.PUBLISH_ERROR.error("Can not publish to " + name + ": " + e.getMessage());
        }
        Row old = delete ? rows.remove(rowKey) : rows.get(rowKey);
        Row now = null;
        if (!delete) {
            now = new Row(old == null ? nextId++ : old.id, row);
            rows.put(rowKey, now);
        }
        for (ServerQuery q : new ArrayList<ServerQuery>(queries)) {
            changed(q, old, now);
        }
    }

    /**
     * Deletes the rows that a DELETE query's predicate matches.
     */
    void delete(ServerQuery query) {
        for (Row row : new ArrayList<Row>(rows.values())) {
            if (query.matches(row.tuple)) {
                publish(row.tuple, true);
            }
        }
    }

    /**
     * Tells a query of a row going from old to now (either may be null): a row entering the
     * predicate is added, one leaving it removed, one staying in it updated.
     */
    private static void changed(ServerQuery q, Row old, Row now) {
        try {
            boolean was = old != null && q.matches(old.tuple);
            boolean is = now != null && q.matches(now.tuple);
            if (is) {
                Tuple t = q.project(now.tuple);
                long id = now.id;
                if (was) {
                    q.send(l -> l.tupleUpdated(new TupleUpdatedEvent(id, t, null)));
                } else {
                    q.send(l -> l.tupleAdded(new TupleAddedEvent(id, t)));
                }
            } else if (was) {
                Tuple t = q.project(old.tuple);
                q.send(l -> l.tupleRemoved(new TupleRemovedEvent(old.id, t)));
            }
        } catch (LiveViewException e) {
            q.send(l -> l.exceptionRaised(new QueryExceptionEvent(e)));
        }
    }

    /**
     * Sends the rows that match the query as tupleAdded events.
     */
    void snapshot(ServerQuery q) {
        for (Row row : rows.values()) {
            changed(q, null, row);
        }
    }
}
