/*
 * Stand-in for the LiveView client's event of a row leaving a query's results.
 */
package com.melnodor.liveview.client;

import com.melnodor.sb.Tuple;

public class TupleRemovedEvent extends RowEvent {
    public TupleRemovedEvent(long key, Tuple tuple) {
        super(key, tuple);
    }
}
