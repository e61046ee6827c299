/*
 * Stand-in for the LiveView client's event of a row in a query's results changing. The server
 * sends the new row only; LiveResult fills in the old one.
 */
package com.melnodor.liveview.client;

import com.melnodor.sb.Tuple;

public class TupleUpdatedEvent extends RowEvent {
    private final Tuple old;

    public TupleUpdatedEvent(long key, Tuple tuple, Tuple old) {
        super(key, tuple);
        this.old = old;
    }

    public Tuple getOld() {
        return old;
    }
}
