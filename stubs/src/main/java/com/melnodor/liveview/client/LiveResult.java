/*
 * Stand-in for the LiveView client's LiveResult: a listener that keeps the rows it has seen by key
 * and hands every event on, with the old row filled in on updates.
 */
package com.melnodor.liveview.client;

import com.melnodor.sb.Tuple;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LiveResult extends ForwardingQueryListener {
    private final Map<Long, Tuple> rows = new ConcurrentHashMap<Long, Tuple>();

    public LiveResult(QueryListener listener) {
        super(listener);
    }

    @Override
    public void tupleAdded(TupleAddedEvent event) {
        rows.put(event.getKey(), event.getTuple());
        super.tupleAdded(event);
    }

    @Override
    public void tupleUpdated(TupleUpdatedEvent event) {
        Tuple old = rows.put(event.getKey(), event.getTuple());
        super.tupleUpdated(new TupleUpdatedEvent(event.getKey(), event.getTuple(), old));
    }

    @Override
    public void tupleRemoved(TupleRemovedEvent event) {
        rows.remove(event.getKey());
        super.tupleRemoved(event);
    }

    /**
     * A new snapshot starts the kept rows afresh.
     */
    @Override
    public void snapshotBegin(BeginSnapshotEvent event) {
        rows.clear();
        super.snapshotBegin(event);
    }
}
