/*
 * Part of the LiveView client stand-in: a listener that hands every event on to another one.
 */
package com.melnodor.liveview.client;

class ForwardingQueryListener implements QueryListener {
    private final QueryListener listener;

    ForwardingQueryListener(QueryListener listener) {
        this.listener = listener;
    }

    public void tupleAdded(TupleAddedEvent event) {
        listener.tupleAdded(event);
    }

    public void tupleUpdated(TupleUpdatedEvent event) {
        listener.tupleUpdated(event);
    }

    public void tupleRemoved(TupleRemovedEvent event) {
        listener.tupleRemoved(event);
    }

    public void snapshotBegin(BeginSnapshotEvent event) {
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
