/*
 * Stand-in for the LiveView client's event of a row entering a query's results.
 */
package com.melnodor.liveview.client;

import com.melnodor.sb.Tuple;

public class TupleAddedEvent extends RowEvent {
    public TupleAddedEvent(long key, Tuple tuple) {
        super(key, tuple);
    }
}
