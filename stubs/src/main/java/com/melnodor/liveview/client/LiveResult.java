/*
 * Stand-in for the LiveView client's LiveResult: a listener that keeps the rows it has seen by key
 * and hands every event on, with the old row filled in on updates.
 */
package com.melnodor.liveview.client;

import com.melnodor.sb.Tuple;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LiveResult implements QueryListener {
    private final QueryListener listener;
    private final Map<Long, Tuple> rows = new ConcurrentHashMap<Long, Tuple>();

    public LiveResult(QueryListener listener) {
        this.listener = listener;
    }

    public void tupleAdded(TupleAddedEvent event) {
        rows.put(event.getKey(), event.getTuple());
        listener.tupleAdded(event);
    }

    public void tupleUpdated(TupleUpdatedEvent event) {
        Tuple old = rows.put(event.getKey(), event.getTuple());
        listener.tupleUpdated(new TupleUpdatedEvent(event.getKey(), event.getTuple(), old));
    }

    public void tupleRemoved(TupleRemovedEvent event) {
        rows.remove(event.getKey());
        listener.tupleRemoved(event);
    }

    /**
     * A new snapshot starts the kept rows afresh.
     */
    public void snapshotBegin(BeginSnapshotEvent event) {
        rows.clear();
        listener.snapshotBegin(event);
    }

    public void snapshotEnd(EndSnapshotEvent event) {
        listener.snapshotEnd(event);
    }

    public void deleteBegin(BeginDeleteEvent event) {
        listener.deleteBegin(event);
    }

    public void deleteEnd(EndDeleteEvent event) {
        listener.deleteEnd(event);
    }

    public void exceptionRaised(QueryExceptionEvent event) {
        listener.exceptionRaised(event);
    }

    public void queryClosed(QueryClosedEvent event) {
        listener.queryClosed(event);
    }
}
