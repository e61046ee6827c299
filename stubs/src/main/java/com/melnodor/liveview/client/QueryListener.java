/*
 * Stand-in for the LiveView client's query listener: the events of one query, in order.
 */
package com.melnodor.liveview.client;

public interface QueryListener {
    void tupleAdded(TupleAddedEvent event);

    void tupleUpdated(TupleUpdatedEvent event);

    void tupleRemoved(TupleRemovedEvent event);

    void snapshotBegin(BeginSnapshotEvent event);

    void snapshotEnd(EndSnapshotEvent event);

    void deleteBegin(BeginDeleteEvent event);

    void deleteEnd(EndDeleteEvent event);

    void exceptionRaised(QueryExceptionEvent event);

    void queryClosed(QueryClosedEvent event);
}
