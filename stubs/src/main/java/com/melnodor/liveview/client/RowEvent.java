/*
 * Base of the LiveView stand-in's row events: the row id and the row.
 */
package com.melnodor.liveview.client;

import com.melnodor.sb.Tuple;

abstract class RowEvent {
    private final long key;
    private final Tuple tuple;

    RowEvent(long key, Tuple tuple) {
        this.key = key;
        this.tuple = tuple;
    }

    /**
     * The row's id, assigned by the server and kept across updates.
     */
    public long getKey() {
        return key;
    }

    public Tuple getTuple() {
        return tuple;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + key + " " + tuple;
    }
}
