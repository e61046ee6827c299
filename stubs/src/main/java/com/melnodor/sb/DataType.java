/*
 * Stand-in for the StreamBase runtime's data types, written from what the adapters call.
 */
package com.melnodor.sb;

/**
 * The kinds of value a tuple field can hold.
 */
public enum DataType {
    BOOL, INT, LONG, DOUBLE, STRING, TIMESTAMP, BLOB, TUPLE, LIST;

    /**
     * Whether a Java value may be stored in a field of this type; null fits every type.
     */
    boolean accepts(Object value) {
        switch (this) {
        case BOOL: return value == null || value instanceof Boolean;
        case INT: return value == null || value instanceof Integer;
        case LONG: return value == null || value instanceof Long;
        case DOUBLE: return value == null || value instanceof Double;
        case STRING: return value == null || value instanceof String;
        case TIMESTAMP: return value == null || value instanceof Timestamp;
        case BLOB: return value == null || value instanceof byte[];
        case TUPLE: return value == null || value instanceof Tuple;
        default: return value == null || value instanceof java.util.List;
        }
    }
}
