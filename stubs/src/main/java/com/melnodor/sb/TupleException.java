/*
 * Stand-in for the StreamBase runtime's TupleException. Thrown for a field that is missing or of another type.
 */
package com.melnodor.sb;

public class TupleException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public TupleException(String message) {
        super(message);
    }
}
