/*
 * Stand-in for the StreamBase runtime's NullValueException. Thrown when a null field is read as a primitive.
 */
package com.melnodor.sb;

public class NullValueException extends TupleException {
    private static final long serialVersionUID = 1L;

    public NullValueException(String message) {
        super(message);
    }
}
