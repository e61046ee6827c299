/*
 * Stand-in for the LiveView client's query listener with empty methods.
 */
package com.melnodor.liveview.client;

public abstract class AbstractQueryListener implements QueryListener {
    public void tupleAdded(TupleAddedEvent event) {
    }

    public void tupleUpdated(TupleUpdatedEvent event) {
    }

    public void tupleRemoved(TupleRemovedEvent event) {
    }

    public void snapshotBegin(BeginSnapshotEvent event) {
    }

    public void snapshotEnd(EndSnapshotEvent event) {
    }

    public void deleteBegin(BeginDeleteEvent event) {
    }

    public void deleteEnd(EndDeleteEvent event) {
    }

    public void exceptionRaised(QueryExceptionEvent event) {
    }

    public void queryClosed(QueryClosedEvent event) {
    }
}
