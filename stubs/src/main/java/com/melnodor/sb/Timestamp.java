/*
 * Stand-in for the StreamBase runtime's Timestamp: a point in time in epoch milliseconds.
 */
package com.melnodor.sb;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Timestamp implements Comparable<Timestamp> {
    private final long millis;

    public Timestamp(Date date) {
        this(date.getTime());
    }

    public Timestamp(long millis) {
        this.millis = millis;
    }

    @Override
    public int compareTo(Timestamp other) {
        return Long.compare(millis, other.millis);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Timestamp && ((Timestamp) o).millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }

    @Override
    public String toString() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ").format(new Date(millis));
    }
}
