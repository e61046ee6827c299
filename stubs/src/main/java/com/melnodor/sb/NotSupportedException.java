/*
 * Stand-in for the StreamBase runtime's NotSupportedException. Thrown for a value or operation that is not supported.
 */
package com.melnodor.sb;

public class NotSupportedException extends StreamBaseException {
    private static final long serialVersionUID = 1L;

    public NotSupportedException(String message) {
        super(message);
    }
}
